/*
 * Plain bean of five optional string properties, all null until set. ProtocolReaderTest fills only
 * type, label and id and leaves agentDescription and parent null, so code reading a description
 * must allow those two to be absent.
 */
package edu.pitt.pathtutor.agent;

/**
 * Describes the interface object or tutor agent that a message is about.
 */
public class AgentDescription {
	private String type;
	private String label;
	private String id;
	private String agentDescription;
	/**
	 * Kept as a string, not as another AgentDescription, so a parent is named rather than linked
	 * to an object.
	 */
	private String parent;

	public AgentDescription() {
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAgentDescription() {
		return agentDescription;
	}

	public void setAgentDescription(String agentDescription) {
		this.agentDescription = agentDescription;
	}

	public String getParent() {
		return parent;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}
}
