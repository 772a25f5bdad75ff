package com.zenbetra.twitchthesecond;

/**
 * Empty methods whose trailing comments hold event format text with numbered $[n] placeholders, up
 * to $[12] for the cleared-chat event.
 */
public class PluginEvents {

	public static void func001() {} // 'Chat Message to User: $[1] > Chat > $[2]'
	public static void func002() {} // 'Whisper Message to User: $[1] > Whisper > $[2]'
	public static void func003() {} // 'Message Removed from Channel: $[1] > who $[7] says $[6]'
	public static void func004() {} // 'User Timed Out from Channel: $[1] > $[10] to $[6] > $[7]'
	public static void func005() {} // 'User Banned from Channel: $[1] > $[8] moderated $[2] with reason: $[6]'
	public static void func006() {} // 'Removed Ban/Timeout from User on Channel: $[1] > $[8] moderated $[2]'
	public static void func007() {} // 'Entire Chat Cleared on Channel: Moderator $[12] cleared $[1]'
	/**
	 * 008 and 009 share the same placeholders; 009 is the "Option 2" variant.
	 */
	public static void func008() {} // 'Star Reward Redemption: $[1] > $[3] from $[4]'
	public static void func009() {} // 'Star Reward Redemption Option 2: $[1] > $[3] from $[4]'
	public static void func010() {} // 'Follower on Channel: $[1] > from $[4]'
	public static void func011() {} // 'Bits Cheer on Channel: $[1] > with $[3] from $[4]'
	public static void func012() {} // 'Hype Train Start on Channel: $[1]'
	public static void func013() {} // 'Hype Train in Progress on Channel: $[1]'
	public static void func014() {} // 'Hype Train End on Channel: $[1]'
	public static void func015() {} // 'New Subscription on Channel: $[1] $[3] $[4]'
	/**
	 * From here on, names use four digits, and an "m" suffix marks a second variant sharing the
	 * number before it.
	 */
	public static void func0016() {} // 'Gift Sub(s) sent on Channel: $[1]'
	public static void func0017() {} // 'Star Reward Update: Tier $[1] > $[6]'
	public static void func0018() {} // 'Starred Message Reward: Tier $[1] > $[6]'
	public static void func0018m() {} // 'StarredMessage Reward Redemption: $[1] > $[3] from $[4]'
	public static void func0019() {} // 'Message Send Success: $[1] > $[3] to Message ID $[6]'
	public static void func0019m() {} // 'Message Send Success Option 2: $[1] > $[3]'
	public static void func0020() {} // 'Message Send Error: $[1] > $[6]'
}
