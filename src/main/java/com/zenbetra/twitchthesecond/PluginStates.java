package com.zenbetra.twitchthesecond;

/**
 * Fields are never read in this class. Trailing comments give display text, and their $[n] numbers
 * match those used in the event formats.
 */
public class PluginStates {

	private byte param01;
	
	private byte param02; // Chat by parameter
	
	private byte param03; // Moderating > Mod by parameter: @$[3] "WG!" by @$[4]
	
	private byte param04; // Follower by parameter: @$[5] started following
	
	private byte param05; // Cheer by parameter: $[11] by @$[7]
	
	private byte param06; // HypeTrain by parameter: Hype Train is now level $[9]
	
	private byte param07; // Event Log by parameter: Starting subscribers-only
	
	private byte param08; // Special Notification by parameter
	
	private byte param09; // Star Rewards by parameter

}
