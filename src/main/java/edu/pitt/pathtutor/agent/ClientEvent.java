package edu.pitt.pathtutor.agent;

import java.util.List;

/**
 * A student's action in the client, with the ids of the interface events that led to it.
 */
public class ClientEvent extends Message {
	/**
	 * A raw List; the tests put the message ids of InterfaceEvents in it.
	 */
	private List interfaceIds;

	public ClientEvent() {
	}

	public List getInterfaceIds() {
		return interfaceIds;
	}

	public void setInterfaceIds(List interfaceIds) {
		this.interfaceIds = interfaceIds;
	}
}
