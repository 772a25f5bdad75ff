/*
 * Wraps one parsed JSON event object and reads values from it, returning a default instead of null
 * when a key is absent. The single-key getters test containsKey on the top level only, while the
 * varargs getters walk nested objects one key at a time through two recursive helpers, one for
 * strings and one for integers.
 */
package com.zenbetra.twitchthesecond;

import org.json.simple.JSONObject;

public class EventSubEventObject {

	private JSONObject json = null;
	
	public EventSubEventObject(JSONObject eventJson) {
		json = eventJson;
	}
	
	public JSONObject get() {
		return json;
	}

	/**
	 * A call with exactly one String argument binds here, not to the varargs overload, because
	 * Java prefers the fixed-arity method.
	 */
	public String getString(String key) {
		if (json.containsKey(key)) {
			return (String)json.get(key);
		}
		return "";
	}
	
	public boolean getBoolean(String key, boolean defValue) {
		if (json.containsKey(key)) {
			return (Boolean)json.get(key);
		}
		return defValue;
	}
	
	public String getString(String...nestedKeys) {
		return findLeaf(json, nestedKeys);
	}
	
	private String findLeaf(JSONObject json, String...nestedKeys) {
		if (nestedKeys.length == 0 || json == null) {
			return "";
		}
		// Keys are consumed front to back: for ("user","name") this reads "user", recurses into
		// that object with ("name"), and returns its string, or "" if a step is missing or not the
		// expected type.
		Object value = json.get(nestedKeys[0]);
		if(nestedKeys.length == 1) {
			return value instanceof String ? (String)value : "";
		}
		if (!(value instanceof JSONObject)) {
			return "";
		}
		String[] remaining = new String[nestedKeys.length - 1];
		System.arraycopy(nestedKeys, 1, remaining, 0, remaining.length);

		// Recursive call
		return findLeaf((JSONObject)value, remaining);
	}
	
	public int getInt(int defaultInt, String...nestedKeys) {
		return findLeafInt(defaultInt, json, nestedKeys);
	}
	
	private int findLeafInt(int defaultInt, JSONObject json, String...nestedKeys) {
		if (nestedKeys.length == 0 || json == null) {
			return defaultInt;
		}
		Object value = json.get(nestedKeys[0]);
		if(nestedKeys.length == 1) {
			// json-simple parses whole numbers as Long, so only a Long leaf counts, and intValue
			// narrows it to int.
			return value instanceof Long ? ((Long)value).intValue() : defaultInt;
		}
		if (!(value instanceof JSONObject)) {
			return defaultInt;
		}
		String[] remaining = new String[nestedKeys.length - 1];
		System.arraycopy(nestedKeys, 1, remaining, 0, remaining.length);

		// Recursive call
		return findLeafInt(defaultInt, (JSONObject)value, remaining);
	}

}
