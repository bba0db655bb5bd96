package edu.pitt.pathtutor.agent;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named input values of a message, kept in the order they were put.
 */
public class ElementBean {
	/**
	 * LinkedHashMap keeps keys() in put order; a map given to setValues replaces it and brings its
	 * own order.
	 */
	private Map values = new LinkedHashMap();

	public ElementBean() {
	}

	public Object get(String name) {
		return values.get(name);
	}

	public void put(String name, Object value) {
		values.put(name, value);
	}

	public Iterator keys() {
		return values.keySet().iterator();
	}

	public Map getValues() {
		return values;
	}

	public void setValues(Map values) {
		this.values = values;
	}
}
