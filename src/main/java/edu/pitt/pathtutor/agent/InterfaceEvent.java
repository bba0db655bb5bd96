package edu.pitt.pathtutor.agent;

/**
 * A low-level event of the client's interface; relatedTo names its client event.
 */
public class InterfaceEvent extends Message {
	/**
	 * Adds no fields; only its class tells it apart from a plain Message.
	 */
	public InterfaceEvent() {
	}
}
