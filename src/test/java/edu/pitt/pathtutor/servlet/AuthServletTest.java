/*
 * Signs in through AuthServlet's form, sending the password as Base64 of its UTF-8 bytes, the
 * encoding that Utils.unencodePassword undoes, and compares the plain-text reply. A student in the
 * Deployment experiment is created once, before the tests.
 */
package edu.pitt.pathtutor.servlet;

import static edu.pitt.pathtutor.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.Test;

public class AuthServletTest {
	static final String USER = "auth" + RUN;

	@BeforeClass
	public static void student() {
		assertTrue(dbTool().createStudent(USER, "s3cret", "Deployment", null));
	}

	static String signIn(String user, String password, String... study) throws Exception {
		String encoded = Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8));
		// The study field is sent only when one is given, so the servlet sees it as absent, not as
		// empty.
		if (study.length == 0)
			return post("/AuthServlet", "username", user, "passwd", encoded).trim();
		return post("/AuthServlet", "username", user, "passwd", encoded, "study", study[0]).trim();
	}

	@Test
	public void signsInWithTheEncodedPassword() throws Exception {
		assertEquals("OK", signIn(USER, "s3cret"));
		assertEquals("Username or password is invalid.", signIn(USER, "wrong"));
	}

	@Test
	public void emptyFieldsHaveTheirOwnErrors() throws Exception {
		assertEquals("Username is empty.", signIn("", "s3cret"));
		assertEquals("Password is empty.", signIn(USER, ""));
	}

	/**
	 * The study field is a comma-separated list of experiment ids: "99,<id>" passes when id is the
	 * student's experiment, while "99" alone gets the same reply as a wrong password.
	 */
	@Test
	public void studyListMustHoldTheStudentsExperiment() throws Exception {
		String experiment = value("SELECT experiment_id FROM student WHERE username=?", USER);
		assertEquals("OK", signIn(USER, "s3cret", "99," + experiment));
		assertEquals("Username or password is invalid.", signIn(USER, "s3cret", "99"));
	}
}
