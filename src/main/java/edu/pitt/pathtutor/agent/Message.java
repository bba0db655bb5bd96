/*
 * Plain bean that ClientEvent and InterfaceEvent extend, so one reader can handle all three kinds
 * by their shared fields. The messageId is what other messages point at, as ClientEvent's
 * interfaceIds and the wrapper's inReplyTo do in ProtocolReaderTest.
 */
package edu.pitt.pathtutor.agent;

/**
 * A message between the client and the tutor: an action on an agent, with its inputs.
 */
public class Message {
	private AgentDescription agent;
	private String action;
	private String timeStamp;
	private String messageId;
	private String relatedTo;
	/**
	 * Stays null when a message has no inputs; ProtocolReaderTest's helper leaves it unset
	 * whenever the input name is null.
	 */
	private ElementBean input;

	public Message() {
	}

	public AgentDescription getAgent() {
		return agent;
	}

	public void setAgent(AgentDescription agent) {
		this.agent = agent;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getRelatedTo() {
		return relatedTo;
	}

	public void setRelatedTo(String relatedTo) {
		this.relatedTo = relatedTo;
	}

	public ElementBean getInput() {
		return input;
	}

	public void setInput(ElementBean input) {
		this.input = input;
	}
}
