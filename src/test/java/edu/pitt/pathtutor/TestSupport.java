/*
 * Shared helpers for the integration tests: one embedded Jetty server running the webapp from
 * src/main/webapp, started on first use and kept for the rest of the JVM, plus plain JDBC access
 * to the MariaDB database the webapp uses. Tests reach the servlets through get and post, which
 * both go through webapp(), and check results with column, value and update. Every helper throws
 * on failure, so a test fails at the first broken call.
 */
package edu.pitt.pathtutor;

import static org.junit.Assert.assertEquals;

import edu.pitt.pathtutor.servlet.protocol.DBTool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/** The webapp in an embedded Jetty, and the database that web.xml names. */
public class TestSupport {
	/**
	 * The sql_mode session variable in the URL applies to every connection opened with it, both
	 * here and in the DBTool that dbTool builds.
	 */
	public static final String DB_URL = "jdbc:mariadb://localhost:3306/pathtutor?sessionVariables=sql_mode=ORACLE";
	/**
	 * Base-36 text of the start time in milliseconds, appended to user names, case names and
	 * folders so each run's rows and files stay apart from earlier runs' in the shared database;
	 * for example 46656 ms would give "1000".
	 */
	public static final String RUN = Long.toString(System.currentTimeMillis(), 36);
	/**
	 * Root URL of the running server, null until the first webapp() call.
	 */
	private static String base;

	/**
	 * Synchronized so that tests calling at the same time start a single server; port 0 lets the
	 * system choose a free port, and the real one is then read from the first connector.
	 */
	public static synchronized String webapp() throws Exception {
		if (base == null) {
			Server server = new Server(0);
			WebAppContext context = new WebAppContext("src/main/webapp", "/");
			// Loads classes from the test classpath before the webapp's own, so the servlets and
			// the tests share one copy of classes such as DBTool.
			context.setParentLoaderPriority(true);
			server.setHandler(context);
			server.start();
			base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		}
		return base;
	}

	public static String get(String pathAndQuery) throws Exception {
		return read(new URL(webapp() + pathAndQuery).openStream());
	}

	/** Posts the name/value pairs as a form and answers the page's text. */
	public static String post(String path, String... params) throws Exception {
		StringBuilder form = new StringBuilder();
		// Parameters come in name, value pairs; only values are URL-encoded, so names must already
		// be form-safe, and an odd count throws ArrayIndexOutOfBoundsException on the last name.
		for (int i = 0; i < params.length; i += 2)
			form.append(i == 0 ? "" : "&").append(params[i]).append('=')
				.append(URLEncoder.encode(params[i + 1], "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL(webapp() + path).openConnection();
		// Enabling output makes HttpURLConnection send the request as a POST.
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		// HttpURLConnection throws an IOException here for an error status, so a servlet failure
		// fails the calling test instead of giving a page.
		return read(c.getInputStream());
	}

	public static DBTool dbTool() {
		DBTool db = new DBTool();
		db.init("org.mariadb.jdbc.Driver", DB_URL, "pathtutor", "pathtutor");
		return db;
	}

	/** The first column of each row that the query answers. */
	public static List<String> column(String sql, Object... args) throws Exception {
		try (Connection c = DriverManager.getConnection(DB_URL, "pathtutor", "pathtutor");
				PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			List<String> rows = new ArrayList<String>();
			// execute answers true only when the statement gives a result set, so an INSERT or
			// UPDATE returns an empty list; update relies on this.
			if (ps.execute()) {
				ResultSet rs = ps.getResultSet();
				while (rs.next())
					rows.add(rs.getString(1));
			}
			return rows;
		}
	}

	public static void update(String sql, Object... args) throws Exception {
		column(sql, args);
	}

	public static String value(String sql, Object... args) throws Exception {
		List<String> rows = column(sql, args);
		// Yields null, not an exception, when the query finds no row, which tests use to check
		// that something was not stored.
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** Runs a command in a folder and answers its output; it must succeed. */
	public static String run(File dir, String... command) throws Exception {
		Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		// Output is read to the end before waiting, so a process with a lot of output cannot block
		// on a full pipe; stderr is merged into it.
		String out = read(p.getInputStream());
		// The output is the failure message, so a failing command shows what it printed.
		assertEquals(out, 0, p.waitFor());
		return out;
	}

	static String read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		// read gives -1 at end of stream; with a 4096-byte buffer it never gives 0, so the loop
		// ends only at end of stream.
		for (int n; (n = in.read(b)) > 0;)
			out.write(b, 0, n);
		in.close();
		return out.toString("UTF-8");
	}
}
