package edu.pitt.pathtutor.servlet;

import static edu.pitt.pathtutor.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class GeneralServletTest {
	/**
	 * Shared by all tests, so messages from earlier tests stay in it; lookups below pick out their
	 * own mail by address or by subject.
	 */
	static GreenMail mail = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));

	@BeforeClass
	public static void startMail() {
		mail.start();
	}

	@AfterClass
	public static void stopMail() {
		mail.stop();
	}

	/**
	 * The fixed fields come first and any profile name, value pairs are appended after them.
	 */
	static String createUser(String user, String password, String rpassword, String... profile) throws Exception {
		List<String> form = new ArrayList<String>(Arrays.asList("action", "create_user", "username", user,
				"password", password, "rpassword", rpassword));
		form.addAll(Arrays.asList(profile));
		return post("/GeneralServlet", form.toArray(new String[0]));
	}

	@Test
	public void createUserStoresTheStudentAndProfile() throws Exception {
		String user = "new" + RUN;
		// With training set to otherradio, the other field's value is what is stored as training;
		// the blank specialty and the unset fields are expected to leave no row.
		String page = createUser(user, "pw1", "pw1", "affiliation", "Pitt", "training", "otherradio",
				"other", "Nurse", "comment", "hi", "specialty", " ");
		assertTrue(page, page.contains("Thank You"));
		// A new user goes into the Deployment experiment, and the password is stored exactly as
		// posted.
		assertEquals("Deployment", value("SELECT e.experiment_name FROM student s, experiment e "
				+ "WHERE s.experiment_id=e.experiment_id AND s.username=? AND s.password='pw1'", user));
		// Ordered by name so the list reads the same on every run: affiliation, comment, training.
		assertEquals("[affiliation=Pitt, comment=hi, training=Nurse]", column("SELECT CONCAT(i.name,'=',i.value) "
				+ "FROM student_info i, student s WHERE i.student_id=s.student_id AND s.username=? ORDER BY i.name", user)
				.toString());
	}

	@Test
	public void createUserErrorPages() throws Exception {
		String user = "twice" + RUN;
		// Order matters: the mismatch creates nothing, so the second call succeeds and the third
		// then finds the name already taken.
		assertTrue(createUser(user, "a", "b").contains("Passwords do not match"));
		assertTrue(createUser(user, "a", "a").contains("Thank You"));
		assertTrue(createUser(user, "a", "a").contains("already exists"));
		// A username made only of spaces counts as blank.
		assertTrue(createUser("  ", "a", "a").contains("Blank username or password"));
	}

	@Test
	public void sendPasswordMailsTheStoredPassword() throws Exception {
		String user = "forgot" + RUN;
		createUser(user, "remember-me", "remember-me", "email", user + "@localhost");
		String page = post("/GeneralServlet", "action", "send-password", "username", user, "email", "other" + RUN + "@localhost");
		// A wrong address must be refused with no mail sent to it.
		assertTrue(page, page.contains("not the one registered") && !page.contains("has been sent"));
		assertEquals(0, mail.getReceivedMessagesForDomain("other" + RUN + "@localhost").length);
		page = post("/GeneralServlet", "action", "send-password", "username", user, "email", user + "@localhost");
		assertTrue(page, page.contains("Password has been sent"));
		MimeMessage[] got = mail.getReceivedMessagesForDomain(user + "@localhost");
		assertEquals(1, got.length);
		// The mail body is the stored password itself.
		assertEquals("remember-me", GreenMailUtil.getBody(got[0]).trim());

		page = post("/GeneralServlet", "action", "send-password", "username", "nobody" + RUN, "email", "x@localhost");
		assertTrue(page, page.contains("doesn't exists"));
	}

	@Test
	public void sendFeedbackMailsTheContact() throws Exception {
		String subject = "Slow page " + RUN;
		post("/GeneralServlet", "action", "send-feedback", "first_name", "Ann", "last_name", "Lee", "email",
				"ann@localhost", "position", "Resident", "subject", subject, "text", "It is slow.");
		MimeMessage found = null;
		// The subject carries RUN so this run's message is told apart from others sent to the same
		// contact address; the last match is kept.
		for (MimeMessage m : mail.getReceivedMessagesForDomain("contact@localhost"))
			if (m.getSubject().equals("FEEDBACK: " + subject))
				found = m;
		String body = GreenMailUtil.getBody(found);
		// The body lays out the sender's name, email and position on labelled lines, followed by
		// the text.
		assertTrue(body, body.contains("Name:  Ann Lee") && body.contains("Email: ann@localhost")
				&& body.contains("Position: Resident") && body.contains("It is slow."));
	}
}
