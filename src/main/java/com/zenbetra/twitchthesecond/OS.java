package com.zenbetra.twitchthesecond;

/**
 * The operating system the plug-in runs on.
 */
public class OS {

	public static boolean isLinuxOs() {
		return System.getProperty("os.name", "").toLowerCase().contains("linux");
	}
}
