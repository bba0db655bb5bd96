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

import org.junit.Test;

public class ProtocolWriterTest {

	@Test
	public void writesTheProtocolFinishesItAndPicksTheNextCase() throws Exception {
		String user = "writer" + RUN;
		File file = new File("target/protocols/" + user + "-1-2").getAbsoluteFile();
		ProtocolWriter writer = new ProtocolWriter(file);
		writer.setCaseName("AP_21");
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
		tutor.firePropertyChange("PROTOCOLEVENT", null, message);
		String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		assertTrue(xml, xml.contains("identify") && xml.contains("blister") && xml.contains(user));

		ACLMessageWrapper end = new ACLMessageWrapper();
		end.setUserName(user);
		end.setContent("finished");
		writer.finishSession(end);
		assertFalse(file.exists());
		File finished = new File(file.getPath() + "-AP_21-protocol.finished.xml");
		assertTrue(new String(Files.readAllBytes(finished.toPath()), StandardCharsets.UTF_8).endsWith("</java>\n"));
		// without a cases file the one fallback case follows itself
		assertEquals("AP_21", writer.getNextCase(user, null));
	}
}
