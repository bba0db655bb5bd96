/*
 * Plain bean for one protocol message: sign-in details, session id, routing, reply links and a
 * content object of any type. Every field starts null, and restamp false, until its setter runs,
 * so any code that reads a wrapper must allow each field to be missing. In ProtocolReaderTest the
 * content is an InterfaceEvent, a ClientEvent, a List of Messages or a Map of node-event values,
 * so readers have to check its type before casting.
 */
package edu.pitt.pathtutor.agent;

/**
 * Envelope of a protocol message: who sent it to whom, in which session, and its content
 * (a Message, a List of Messages, a Map, or a state).
 */
public class ACLMessageWrapper {
	private String userName;
	private String password;
	private String sessionID;
	private String sender;
	private String receiver;
	private String performative;
	private String errorCode;
	private String timeStamp;
	/**
	 * ProtocolReaderTest sets this on a tutor response, and a later node event quotes the same
	 * value in its inReplyTo to point back at that response.
	 */
	private String envelopeID;
	/**
	 * Links a message to an earlier one: a tutor response carries the client event's messageId
	 * here, and a node event carries the response's envelopeID.
	 */
	private String inReplyTo;
	private boolean restamp;
	private Object content;

	public ACLMessageWrapper() {
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getSessionID() {
		return sessionID;
	}

	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getReceiver() {
		return receiver;
	}

	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}

	public String getPerformative() {
		return performative;
	}

	public void setPerformative(String performative) {
		this.performative = performative;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getEnvelopeID() {
		return envelopeID;
	}

	public void setEnvelopeID(String envelopeID) {
		this.envelopeID = envelopeID;
	}

	public String getInReplyTo() {
		return inReplyTo;
	}

	public void setInReplyTo(String inReplyTo) {
		this.inReplyTo = inReplyTo;
	}

	public boolean isRestamp() {
		return restamp;
	}

	public void setRestamp(boolean restamp) {
		this.restamp = restamp;
	}

	public Object getContent() {
		return content;
	}

	public void setContent(Object content) {
		this.content = content;
	}
}
