package com.zenbetra.twitchthesecond.TouchPortal;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes the plug-in's log lines to standard output, each with the time and the level. Lines
 * marked as extensive are written only while extensive logging is on.
 */
public class Logger {

	private static final Logger instance = new Logger();

	private volatile boolean extensiveLogging = false;

	private Logger() {}

	public static Logger get() {
		return instance;
	}

	public void setExtensiveLogging(boolean isOn) {
		extensiveLogging = isOn;
	}

	public void log(String message) {
		log(message, false);
	}

	public void log(String message, boolean isExtensive) {
		if (isExtensive == false || extensiveLogging) {
			write("INFO", message);
		}
	}

	public void logWarn(String message) {
		write("WARN", message);
	}

	public void logError(String message) {
		write("ERROR", message);
	}

	private synchronized void write(String level, String message) {
		System.out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " [" + level + "] " + message);
	}
}
