/*
 * Declares one empty, no-argument method for each of the twenty-six actions that Main handles
 * under ids 001 to 026, in the same order. None of the methods has a body or reads state, so
 * calling any of them does nothing.
 */
package com.zenbetra.twitchthesecond;

public class PluginActions {

	public void actionSendChatMessage() {}
	
	public void actionSendWhisperMessage() {}

	public void actionClearChat() {}
	
	public void actionRemoveMessage() {}

	public void actionBanUser() {}
	
	public void actionMakeAnnouncement() {}
	
	public void actionTimeoutUser() {}
	
	public void actionStartRaid() {}
	
	public void actionSnoozeAd() {}
	
	public void actionSlowChat() {}
	
	public void actionUniqueChat() {}
	
	public void actionEmoteOnlyChat() {}
	
	public void actionFollowerOnlyChat() {}
	
	public void actionSubscribersOnlyChat() {}
	
	public void actionVIPStatusChat() {}
	
	public void actionModStatusChat() {}
	
	public void actionImageToValue() {}
	
	public void actionChannelInfoToValue() {}
	
	public void actionshoutOut() {}
	
	public void actionStartCommercials() {}
	
	public void actionCreateStreamMarker() {}
	
	public void actionCreateClip() {}
	
	public void actionCreatePoll() {}
	
	public void actionEndPoll() {}
	
	public void actionCreatePrediction() {}
	
	public void actionEndPrediction() {}
}
