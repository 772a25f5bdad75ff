package com.zenbetra.twitchthesecond;

public class PluginSettings {

	/**
	 * The quoted names match setting keys in Main. "Listen on Chat Channel" and "Enable Extended
	 * logging" are handled there but have no entry here.
	 */
	public void funcAuth() {} 		   // "Trigger Authentication"
	public void funcAccessToken() {}   // "Access Token"
	public void funcModChannels() {}   // "Moderator Channels"
	public void bogusLogFunction5() {}
}
