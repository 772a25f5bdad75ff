package com.zenbetra.twitchthesecond;

/**
 * Empty methods whose names mirror the 501–512 channel-targeted actions. Trailing comments hold
 * format text with numbered $[n] placeholders.
 */
public class PluginActionsMods {

	public void actionSendChatMessage() {} //  $[1]Try Message on Channel $[2]!$[3] as user.
	
	public void actionClearChat() {} // $[1]Clear Entire Channel Chat on $[2]
	
	public void actionRemoveMessage() {} // $[1]Remove specific Message on $[2] with ID $[3]
	
	/**
	 * $[4] is the channel here, and $[1] opens every format in this class.
	 */
	public void actionBanUser() {} // $[1]$[2] $[3] from $[4] with reason $[5].

	public void actionMakeAnnouncement() {} // $[1]Broadcast Announcement on $[2] with $[3] text: $[4]
	
	public void actionTimeoutUser() {} // $[1]$[2] $[3] on $[4] for $[5] seconds with reason $[6].

	public void actionSlowChat() {} // $[1]$[2] Slow Chat on $[3] with $[4] seconds.
	
	public void actionUniqueChat() {} // $[1]$[2] Unique-Chat on $[3]
	
	public void actionEmoteOnlyChat() {} // $[1]$[2] Emote-Only-Chat on $[3]
	
	public void actionFollowerOnlyChat() {} // $[1]$[2] Follower-Only-Chat on $[3] with $[4] minutes needed.
	
	public void actionSubscribersOnlyChat() {} // $[1]$[2] Subscribers-Only-Chat on $[3]
	
	public void actionshoutOut() {} // $[1] Shoutout To $[2] FROM $[3]
}
