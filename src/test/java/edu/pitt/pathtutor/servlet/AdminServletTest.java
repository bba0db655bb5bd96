/*
 * Checks AdminServlet's update_cvs and update_svn actions against real repositories built under
 * target/admin-RUN with the cvs, svn and svnadmin command-line tools, which must be on the PATH.
 * Each test makes two working copies of one repository, commits a new file from the first, asks
 * the servlet to update the second, and then checks that the page lists the file and that it
 * exists on disk. A last test checks the refusal pages for an unknown or missing action.
 */
package edu.pitt.pathtutor.servlet;

import static edu.pitt.pathtutor.TestSupport.*;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.BeforeClass;
import org.junit.Test;

public class AdminServletTest {
	/**
	 * Made absolute because relativize in dir needs both paths absolute.
	 */
	static File top = new File("target/admin-" + RUN).getAbsoluteFile();

	@BeforeClass
	public static void folders() {
		top.mkdirs();
	}

	/** The dir parameter: the folder, relative to the webapp's root. */
	static String dir(File f) {
		// For a webapp root /p/src/main/webapp and folder /p/target/admin-k/cvs2 this gives
		// ../../../target/admin-k/cvs2.
		return new File("src/main/webapp").getAbsoluteFile().toPath().relativize(f.toPath()).toString();
	}

	static void write(File f) throws Exception {
		try (FileWriter w = new FileWriter(f)) {
			w.write("changed\n");
		}
	}

	/** Commits a new file from working copy <tool>1; the action must bring it into <tool>2. */
	static void commitFromOneUpdateTheOther(String tool, String quiet, String action) throws Exception {
		File wc1 = new File(top, tool + "1");
		write(new File(wc1, "added.txt"));
		run(wc1, tool, quiet, "add", "added.txt");
		run(wc1, tool, quiet, "commit", "-m", "add a file");

		// The page must list the file, which holds the tool's output for the update.
		String page = get("/AdminServlet?action=" + action + "&dir=" + dir(new File(top, tool + "2")));
		assertTrue(page, page.contains("added.txt"));
		assertTrue(new File(top, tool + "2/added.txt").exists());
	}

	@Test
	public void updateCvsBringsInACommittedChange() throws Exception {
		String root = new File(top, "cvsroot").getPath();
		File src = new File(top, "cvs-src");
		src.mkdirs();
		write(new File(src, "first.txt"));
		run(top, "cvs", "-d", root, "init");
		// Import makes the module from cvs-src; the two checkouts become the working copies cvs1
		// and cvs2 used by the shared helper.
		run(src, "cvs", "-Q", "-d", root, "import", "-m", "start", "mod", "vendor", "start");
		run(top, "cvs", "-Q", "-d", root, "checkout", "-d", "cvs1", "mod");
		run(top, "cvs", "-Q", "-d", root, "checkout", "-d", "cvs2", "mod");
		commitFromOneUpdateTheOther("cvs", "-Q", "update_cvs");
	}

	@Test
	public void updateSvnBringsInACommittedChange() throws Exception {
		run(top, "svnadmin", "create", "svnrepo");
		String url = new File(top, "svnrepo").toURI().toString().replace("file:/", "file:///");
		run(top, "svn", "-q", "checkout", url, "svn1");
		run(top, "svn", "-q", "checkout", url, "svn2");
		commitFromOneUpdateTheOther("svn", "-q", "update_svn");
	}

	@Test
	public void unknownOrMissingActionIsRefused() throws Exception {
		assertTrue(get("/AdminServlet?action=delete").contains("Unrecognized action"));
		// A request with no action parameter gets a different message from one with an unknown
		// action.
		assertTrue(get("/AdminServlet").contains("Unrecognized parameter"));
	}
}
