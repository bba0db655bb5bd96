/*
 * Feeds ProtocolReader a session's protocol events through PropertyChangeSupport and checks the
 * rows written to the database. Events must go in order: CREATE_SESSION, then each message as
 * PROTOCOL, then END_SESSION. The reader stores messages on its own ProtocolReader$ProtocolThread
 * workers, so record polls the database for the last client event and then waits for those threads
 * to end after flush. The static user is read by wrap and record, so each test sets it before
 * building its messages.
 */
package edu.pitt.pathtutor.servlet.protocol;

import static edu.pitt.pathtutor.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import edu.pitt.pathtutor.agent.ACLMessageWrapper;
import edu.pitt.pathtutor.agent.AgentDescription;
import edu.pitt.pathtutor.agent.ClientEvent;
import edu.pitt.pathtutor.agent.ElementBean;
import edu.pitt.pathtutor.agent.InterfaceEvent;
import edu.pitt.pathtutor.agent.Message;

import java.beans.PropertyChangeSupport;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ProtocolReaderTest {
	static String user;
	/**
	 * One timestamp shared by every wrapper and message in the run.
	 */
	static final String NOW = "" + System.currentTimeMillis();

	static ACLMessageWrapper wrap(String session, String sender, String receiver, Object content) {
		ACLMessageWrapper w = new ACLMessageWrapper();
		w.setUserName(user);
		w.setPassword("pw");
		w.setSessionID(session);
		w.setSender(sender);
		w.setReceiver(receiver);
		w.setTimeStamp(NOW);
		w.setContent(content);
		return w;
	}

	/**
	 * Input is set only when a name is given, so a null name leaves the message with no input.
	 */
	static <T extends Message> T message(T m, String action, String id, String inputName, String inputValue) {
		AgentDescription agent = new AgentDescription();
		agent.setType("Finding");
		agent.setLabel("blister");
		agent.setId("a-" + id);
		m.setAgent(agent);
		m.setAction(action);
		m.setMessageId(id);
		m.setTimeStamp(NOW);
		if (inputName != null) {
			ElementBean input = new ElementBean();
			input.put(inputName, inputValue);
			m.setInput(input);
		}
		return m;
	}

	/**
	 * The map layout of a node event: type, label and command at the top, with the student model
	 * state and its inputs under skillometer.
	 */
	static Map nodeEvent(String state) {
		Map skillometer = new HashMap();
		skillometer.put("State", state);
		skillometer.put("Input", Collections.singletonMap("probability", "0.9"));
		Map content = new HashMap();
		content.put("NodeEventType", "Finding");
		content.put("NodeEventLabel", "blister");
		content.put("JessCommand", "(assert (finding blister))");
		content.put("skillometer", skillometer);
		return content;
	}

	/** Fires CREATE_SESSION and the messages as PROTOCOL, waits for the last client event, then ends the session. */
	static void record(String session, String lastClientEvent, ACLMessageWrapper... messages) throws Exception {
		assertTrue(dbTool().createStudent(user, "pw", "Deployment", null));
		ProtocolReader reader = new ProtocolReader(dbTool());
		PropertyChangeSupport tutor = new PropertyChangeSupport(new Object());
		tutor.addPropertyChangeListener(reader);
		tutor.firePropertyChange("CREATE_SESSION", null, session);
		for (ACLMessageWrapper m : messages)
			tutor.firePropertyChange("PROTOCOL", null, m);
		// Waits at most 100 times 100 ms, ten seconds, for the last client event's row, since rows
		// are written on another thread.
		for (int i = 0; i < 100 && value("SELECT client_event_id FROM client_event WHERE client_message_id=?", lastClientEvent) == null; i++)
			Thread.sleep(100);
		tutor.firePropertyChange("END_SESSION", null, session);
		reader.flush();
		// Waits at most five seconds for the workers to stop after flush.
		for (int i = 0; i < 50 && workers() > 0; i++)
			Thread.sleep(100);
		assertEquals("flush lets the worker end", 0, workers());
	}

	/**
	 * Counts stack frames of the worker class in all live threads, so a thread with two such
	 * frames counts twice; only zero is checked.
	 */
	static int workers() {
		int n = 0;
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement frame : stack)
				n += frame.getClassName().endsWith("ProtocolReader$ProtocolThread") ? 1 : 0;
		return n;
	}

	@Test
	public void recordsASessionIntoTheDatabase() throws Exception {
		String s = "s1-" + RUN, ce = "ce-" + RUN, tr = "tr-" + RUN;
		user = "reader1" + RUN;
		InterfaceEvent ie = message(new InterfaceEvent(), "click", "ie-" + RUN, "x", "12");
		ClientEvent client = message(new ClientEvent(), "identify", ce, "area", "skin");
		client.setInterfaceIds(Arrays.asList(ie.getMessageId()));
		// The response's content is a list of two messages, and its inReplyTo names the client
		// event it answers.
		ACLMessageWrapper response = wrap(s, "tutor", "client", Arrays.asList(
				message(new Message(), "NEXTSTEP", "m1", "step", "next"), message(new Message(), "HINT", "m2", "hint", "look closer")));
		response.setPerformative("CONFIRM");
		response.setEnvelopeID(tr);
		response.setInReplyTo(ce);
		ACLMessageWrapper node = wrap(s, "tutor", "studentmodel", nodeEvent("known"));
		// Pointing at the response's envelope id ties this node event to that tutor response.
		node.setInReplyTo(tr);
		record(s, ce, wrap(s, "client", "tutor", ie), wrap(s, "client", "tutor", client), response, node);

		List<String> sessions = column("SELECT session_id FROM protocol_session p, student s WHERE p.student_id=s.student_id AND s.username=?", user);
		assertEquals(1, sessions.size());
		String session = sessions.get(0);
		String clientId = value("SELECT client_event_id FROM client_event WHERE client_message_id=? AND session_id=?", ce, session);
		assertEquals("skin", value("SELECT value FROM client_event_input WHERE name='area' AND client_event_id=?", clientId));
		// The interface event row takes its client_event_id from the ClientEvent whose
		// interfaceIds names it.
		assertEquals(clientId, value("SELECT client_event_id FROM interface_event WHERE interface_message_id=?", ie.getMessageId()));
		String responseId = value("SELECT tutor_response_id FROM tutor_response WHERE tutor_message_id=? AND client_event_id=?", tr, clientId);
		// Only the HINT message's input is expected in the response's input rows.
		assertEquals("[hint=look closer]", column("SELECT CONCAT(name,'=',value) FROM tutor_response_input WHERE tutor_response_id=?", responseId).toString());
		String nodeId = value("SELECT node_event_id FROM node_event WHERE tutor_response_id=? AND jess_command='(assert (finding blister))'", responseId);
		String change = value("SELECT student_model_change_id FROM student_model_change WHERE node_event_id=? AND state='known'", nodeId);
		assertEquals("0.9", value("SELECT value FROM student_model_input WHERE name='probability' AND student_model_change_id=?", change));
	}

	@Test
	public void badMessagesAreLoggedAndLaterOnesStored() throws Exception {
		String s = "s2-" + RUN, last = "last-" + RUN;
		user = "reader2" + RUN;
		// A message with no session id and a node event replying to an unknown id are both
		// expected to leave no rows, while the message after them is still stored.
		ACLMessageWrapper noSession = wrap(null, "client", "tutor", message(new ClientEvent(), "identify", "lost-" + RUN, null, null));
		ACLMessageWrapper orphanNode = wrap(s, "tutor", "studentmodel", nodeEvent("orphan"));
		orphanNode.setInReplyTo("unknown-" + RUN);
		record(s, last, noSession, orphanNode, wrap(s, "client", "tutor", message(new ClientEvent(), "identify", last, null, null)));

		assertEquals(null, value("SELECT client_event_id FROM client_event WHERE client_message_id=?", "lost-" + RUN));
		assertNotNull(value("SELECT client_event_id FROM client_event WHERE client_message_id=?", last));
		assertEquals("0", value("SELECT COUNT(*) FROM node_event n, client_event c WHERE n.session_id=c.session_id AND c.client_message_id=?", last));
	}
}
