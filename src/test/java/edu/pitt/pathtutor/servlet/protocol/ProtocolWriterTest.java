/*
 * Tests that a ProtocolWriter, listening on a PropertyChangeSupport, writes a session's events as
 * XML. Finishing the session should replace the working file with a finished one, after which each
 * user should be offered the next case in the cases list. Class setup writes the cases file and
 * another user's finished protocol before the test runs.
 */
package edu.pitt.pathtutor.servlet.protocol;

import static edu.pitt.pathtutor.TestSupport.RUN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.pitt.pathtutor.agent.ACLMessageWrapper;
import edu.pitt.pathtutor.agent.ClientEvent;
import edu.pitt.pathtutor.agent.ElementBean;

import java.beans.PropertyChangeSupport;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ProtocolWriterTest {
	static final File CASES = new File("cases.txt").getAbsoluteFile();
	static final String OTHER = "other" + RUN;
	/**
	 * True only when setup created the cases file, so cleanup deletes only what it made.
	 */
	static boolean wroteCases;
	static List<String> cases;
	static File otherFinished;

	/** ProtocolWriter reads both once, when it is first loaded. */
	@BeforeClass
	public static void writeCasesAndAnotherUsersFinishedFile() throws Exception {
		if (!CASES.exists()) {
			Files.write(CASES.toPath(), Arrays.asList("AP_21", "AP_22", "AP_23"));
			wroteCases = true;
		}
		cases = Files.readAllLines(CASES.toPath());
		// An empty finished protocol for OTHER on the first case, so that user counts as having
		// done cases.get(0).
		otherFinished = new File(OTHER + "-1-1-" + cases.get(0) + "-protocol.finished.xml").getAbsoluteFile();
		Files.write(otherFinished.toPath(), new byte[0]);
	}

	@AfterClass
	public static void removeThem() {
		otherFinished.delete();
		if (wroteCases)
			CASES.delete();
	}

	@Test
	public void writesTheProtocolFinishesItAndPicksTheNextCase() throws Exception {
		String user = "writer" + RUN;
		File file = new File("target/protocols/" + user + "-1-2").getAbsoluteFile();
		ProtocolWriter writer = new ProtocolWriter(file);
		writer.setCaseName(cases.get(1));
		PropertyChangeSupport tutor = new PropertyChangeSupport(new Object());
		tutor.addPropertyChangeListener(writer);

		ClientEvent event = new ClientEvent();
		event.setAction("identify");
		ElementBean input = new ElementBean();
		input.put("finding", "blister");
		event.setInput(input);
		ACLMessageWrapper message = new ACLMessageWrapper();
		message.setUserName(user);
		message.setContent(event);
		// The old value is null, so PropertyChangeSupport delivers the event to the writer.
		tutor.firePropertyChange("PROTOCOLEVENT", null, message);
		String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		assertTrue(xml, xml.contains("identify") && xml.contains("blister") && xml.contains(user));

		ACLMessageWrapper end = new ACLMessageWrapper();
		end.setUserName(user);
		end.setContent("finished");
		writer.finishSession(end);
		// Finishing should remove the working file and leave one named after the path plus the
		// case name.
		assertFalse(file.exists());
		File finished = new File(file.getPath() + "-" + cases.get(1) + "-protocol.finished.xml");
		assertTrue(new String(Files.readAllBytes(finished.toPath()), StandardCharsets.UTF_8).endsWith("</java>\n"));
		// The writer finished cases.get(1), so it expects cases.get(2); a user with no finished
		// files expects cases.get(0); OTHER finished cases.get(0), so it expects cases.get(1).
		assertEquals(cases.get(2), writer.getNextCase(user, null));
		assertEquals(cases.get(0), writer.getNextCase("new" + RUN, null));
		assertEquals(cases.get(1), writer.getNextCase(OTHER, null));
	}
}
