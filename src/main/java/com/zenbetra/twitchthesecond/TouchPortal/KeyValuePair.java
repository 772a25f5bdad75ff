package com.zenbetra.twitchthesecond.TouchPortal;

/**
 * One key and its value, as a list change message carries them.
 */
public class KeyValuePair {

	public final String key;
	public final String value;

	public KeyValuePair(String key, String value) {
		this.key = key;
		this.value = value;
	}
}
