/*
 * Runs one plug-in against StandIns' Twitch server for the whole class, logged in as zensecond
 * with bigstreamer as the moderated channel, and checks each job either in twitchState() after an
 * action or in the events and states the plug-in sends to Touch Portal after a trigger(). All
 * tests share that one plug-in and one Twitch state, so most tests take a mark of the Touch Portal
 * messages, the plug-in log or the Twitch request log before acting and pass it to the await
 * calls, which keeps them from matching what an earlier test left behind.
 */
package com.zenbetra.twitchthesecond;

import static com.zenbetra.twitchthesecond.StandIns.eventually;
import static com.zenbetra.twitchthesecond.StandIns.trigger;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs of one running plug-in, set up with zensecond's token and "bigstreamer" as moderated
 * channel: each action as a button sends it, checked in the Twitch stand-in's state, and each
 * thing Twitch sends, checked in the events the plug-in sends to Touch Portal.
 */
class PluginJobsTest {

	/**
	 * Created once in start() and shared by every test; stop() closes it.
	 */
	private static StandIns.Plugin tp;

	@BeforeAll
	static void start() {
		StandIns.startTwitch();
		tp = new StandIns.Plugin(StandIns.Plugin.settings("tok-zensecond", "bigstreamer", "", "on"));
		// 19 is the count checked in detail below: four raid subscriptions and fifteen other
		// types, all in the newest EventSub session.
		eventually(() -> subscriptions().size() == 19, 60, "the EventSub subscriptions");
		// The account's own chat and the moderated channel's chat must both be joined as zensecond
		// before actions that write to chat can pass.
		eventually(() -> StandIns.joined("zensecond", "zensecond") && StandIns.joined("zensecond", "bigstreamer"), 30, "the chat joins");
	}

	@AfterAll
	static void stop() {
		tp.close();
	}

	/**
	 * The newest session's subscriptions, or an empty array while there is no session yet, so the
	 * startup check sees 0 instead of failing on an empty list.
	 */
	private static JSONArray subscriptions() {
		JSONArray sessions = (JSONArray) StandIns.twitchState().get("eventsub_sessions");
		return sessions.isEmpty() ? new JSONArray() : (JSONArray) ((JSONObject) sessions.get(sessions.size() - 1)).get("subscriptions");
	}

	/**
	 * Channels in the Twitch state are keyed by login name.
	 */
	private static JSONObject channel(String login) {
		return (JSONObject) ((JSONObject) StandIns.twitchState().get("channels")).get(login);
	}

	/**
	 * Newest entry of one of the channel's lists, or null when the list is empty; the until checks
	 * test for null before reading a field.
	 */
	private static JSONObject last(String login, String list) {
		JSONArray items = (JSONArray) channel(login).get(list);
		return items.isEmpty() ? null : (JSONObject) items.get(items.size() - 1);
	}

	private static Object chatSetting(String login, String setting) {
		return ((JSONObject) channel(login).get("chat_settings")).get(setting);
	}

	/**
	 * Every action's effect here is awaited for up to 10 seconds.
	 */
	private static void until(java.util.function.Supplier<Boolean> check, String what) {
		eventually(check, 10, what);
	}

	/**
	 * Builds the trigger JSON by plain concatenation, so fields must be empty or begin with a
	 * comma and no argument may hold a quote; for example ("chat", "viewerone", "zensecond",
	 * ",\"text\":\"hi\"") gives
	 * {"kind":"chat","user":"viewerone","channel":"zensecond","text":"hi"}.
	 */
	private static JSONObject event(String kind, String user, String channel, String fields) {
		return trigger("{\"kind\":\"" + kind + "\",\"user\":\"" + user + "\",\"channel\":\"" + channel + "\"" + fields + "}");
	}

	/**
	 * Matches request-log lines such as "HELIX POST /helix/moderation/bans", with the method and
	 * path passed as start.
	 */
	private static Predicate<String> request(String start) {
		return line -> line.startsWith("HELIX " + start);
	}

	// Jobs 1 and 2: paired with its id, the account resolved, counter states made for the moderated
	// channel, chats joined (before all) and every EventSub type subscribed.
	@Test
	void pairingResolvesTheAccountAndSubscribesEverything() {
		// Mark 0 is the start of the session, and its first message must be the pair.
		JSONObject pair = tp.awaitMessage(0, m -> true, 10);
		assertEquals(List.of("pair", Main.PLUGIN_ID), List.of(pair.get("type"), pair.get("id")));
		// Awaited from mark 0 because these states were sent during start-up, before any test ran.
		assertEquals("1001", tp.awaitState(0, "Twitch2ndAccountId", 10).get("value"));
		assertEquals("ZenSecond", tp.awaitState(0, "Twitch2ndAccountName", 10).get("value"));
		assertEquals("zensecond", tp.awaitState(0, "Twitch2ndAccountLoginname", 10).get("value"));
		// The moderated channel's counter states are created with its login appended to the id, as
		// in tw2ndViewerCountbigstreamer.
		tp.awaitMessage(0, m -> "createState".equals(m.get("type")) && "tw2ndViewerCountbigstreamer".equals(m.get("id")), 10);
		List<String> subscribed = new ArrayList<>();
		for (Object subscription : subscriptions()) {
			// Each entry is the type, a space and the condition's JSON text, so the raid check
			// below matches on that text.
			subscribed.add(((JSONObject) subscription).get("type") + " " + ((JSONObject) subscription).get("condition"));
		}
		// Raids are subscribed in both directions for both accounts, 1001 (zensecond) and 1002
		// (bigstreamer), which makes four subscriptions of the one type.
		for (String raid : List.of("to_broadcaster_user_id\":\"1001", "from_broadcaster_user_id\":\"1001", "to_broadcaster_user_id\":\"1002", "from_broadcaster_user_id\":\"1002")) {
			assertTrue(subscribed.stream().anyMatch(s -> s.startsWith("channel.raid") && s.contains(raid)), raid);
		}
		for (String type : List.of("channel.prediction.begin", "channel.prediction.progress", "channel.prediction.lock", "channel.prediction.end",
				"channel.ad_break.begin", "channel.poll.begin", "channel.poll.progress", "channel.poll.end", "channel.bits.use", "channel.subscribe",
				"channel.subscription.end", "channel.follow", "user.whisper.message", "channel.channel_points_custom_reward_redemption.add",
				"channel.channel_points_automatic_reward_redemption.add")) {
			// The trailing space makes each type match only as a whole, not as the start of a
			// longer type name.
			assertTrue(subscribed.stream().anyMatch(s -> s.startsWith(type + " ")), type);
		}
	}

	// Job 6
	@Test
	void countersArriveEveryFiveSeconds() {
		JSONObject own = channel("zensecond"), big = channel("bigstreamer");
		JSONObject subscriptions = (JSONObject) own.get("subscriptions");
		int mark = tp.touchPortal.mark();
		// 7 seconds leaves room for one five-second round; the expected values are read from the
		// state before waiting.
		assertEquals(String.valueOf(own.get("viewer_count")), tp.awaitState(mark, "Twitch2ndViewerCount", 7).get("value"));
		assertEquals(String.valueOf(((JSONArray) own.get("followers")).size()), tp.awaitState(mark, "Twitch2ndFollowCount", 7).get("value"));
		// The chatter count is the number of distinct entries among the chat joins recorded for
		// zensecond.
		assertEquals(String.valueOf(((JSONArray) ((JSONObject) StandIns.twitchState().get("chat_joins")).get("zensecond")).stream().distinct().count()),
				tp.awaitState(mark, "Twitch2ndChatterCount", 7).get("value"));
		assertEquals(String.valueOf(subscriptions.get("total")), tp.awaitState(mark, "Twitch2ndSubscriberCount", 7).get("value"));
		assertEquals(String.valueOf(subscriptions.get("points")), tp.awaitState(mark, "Twitch2ndSubscriberPoint", 7).get("value"));
		assertEquals(String.valueOf(big.get("viewer_count")), tp.awaitState(mark, "tw2ndViewerCountbigstreamer", 7).get("value"));
		assertEquals(String.valueOf(((JSONArray) big.get("followers")).size()), tp.awaitState(mark, "tw2ndFollowCountbigstreamer", 7).get("value"));
		assertEquals("1", tp.awaitState(mark, "tw2ndChatterCountbigstreamer", 7).get("value"));
		// A second mark taken after the first round must see another update, which shows the
		// counters repeat rather than arrive once.
		int second = tp.touchPortal.mark();
		tp.awaitState(second, "Twitch2ndViewerCount", 7);
	}

	// Job 7
	@Test
	void sendsChatMessages() {
		// Actions numbered 0xx act on the own channel; the 5xx ones here also carry twChannel and
		// act on that moderated channel.
		tp.action("tpTwitchTheSecondAction001", "twChatMessage", "hello from the button");
		tp.action("tpTwitchTheSecondAction501", "twChannel", "bigstreamer", "twChatMessage", "hello as moderator");
		until(() -> "hello from the button".equals(last("zensecond", "chat_log").get("text")), "the own chat line");
		until(() -> "hello as moderator".equals(last("bigstreamer", "chat_log").get("text")), "the moderated chat line");
		// In the moderated chat the line is sent as zensecond, the moderator account.
		assertEquals("zensecond", last("bigstreamer", "chat_log").get("sender"));
	}

	// Job 8
	@Test
	void sendsAWhisper() {
		tp.action("tpTwitchTheSecondAction002", "twWhisperRecipient", "viewerone", "twWhisperMessage", "psst");
		// The recipient's login must be resolved to viewerone's id, 1003, before the whisper is
		// sent.
		until(() -> ((JSONArray) StandIns.twitchState().get("whispers")).stream()
				.anyMatch(w -> "psst".equals(((JSONObject) w).get("message")) && "1003".equals(((JSONObject) w).get("to_user_id"))), "the whisper");
	}

	// Job 9
	@Test
	void clearsTheChat() {
		// Counts taken before acting, so each chat must be cleared exactly once more.
		long own = (Long) channel("zensecond").get("chat_cleared"), big = (Long) channel("bigstreamer").get("chat_cleared");
		tp.action("tpTwitchTheSecondAction003");
		tp.action("tpTwitchTheSecondAction502", "twChannel", "bigstreamer");
		until(() -> (Long) channel("zensecond").get("chat_cleared") == own + 1 && (Long) channel("bigstreamer").get("chat_cleared") == big + 1, "both chats cleared");
	}

	// Job 10
	@Test
	void removesOneMessage() {
		// trigger() returns the new chat line's message_id, which the action then passes as
		// twMessageId.
		String own = (String) event("chat", "viewerone", "zensecond", ",\"text\":\"remove me\"").get("message_id");
		String big = (String) event("chat", "viewerone", "bigstreamer", ",\"text\":\"remove me too\"").get("message_id");
		tp.action("tpTwitchTheSecondAction004", "twMessageId", own);
		tp.action("tpTwitchTheSecondAction503", "twChannel", "bigstreamer", "twMessageId", big);
		until(() -> Boolean.TRUE.equals(last("zensecond", "chat_log").get("deleted")) && Boolean.TRUE.equals(last("bigstreamer", "chat_log").get("deleted")), "both removed");
	}

	private static JSONObject ban(String login, String userId) {
		return (JSONObject) ((JSONObject) channel(login).get("bans")).get(userId);
	}

	// Job 11: "ban" bans, any other option unbans.
	@Test
	void bansAndUnbans() {
		tp.action("tpTwitchTheSecondAction005", "twBanAction", "ban", "twBanUser", "viewerone", "twBanReason", "spam");
		tp.action("tpTwitchTheSecondAction504", "twChannel", "bigstreamer", "twBanAction", "ban", "twBanUser", "viewerone", "twBanReason", "");
		until(() -> ban("zensecond", "1003") != null && ban("bigstreamer", "1003") != null, "both bans");
		// The own ban keeps its reason, while the moderated ban gets no duration, which makes it a
		// ban rather than a timeout.
		assertEquals("spam", ban("zensecond", "1003").get("reason"));
		assertNull(ban("bigstreamer", "1003").get("duration"));
		// "unban" stands for any option other than "ban".
		tp.action("tpTwitchTheSecondAction005", "twBanAction", "unban", "twBanUser", "viewerone", "twBanReason", "");
		tp.action("tpTwitchTheSecondAction504", "twChannel", "bigstreamer", "twBanAction", "unban", "twBanUser", "viewerone", "twBanReason", "");
		until(() -> ban("zensecond", "1003") == null && ban("bigstreamer", "1003") == null, "both unbanned");
	}

	// Job 12
	@Test
	void makesAnnouncements() {
		tp.action("tpTwitchTheSecondAction006", "twAnnounceMessage", "own news", "twAnnounceColor", "Blue");
		tp.action("tpTwitchTheSecondAction505", "twChannel", "bigstreamer", "twAnnounceMessage", "big news", "twAnnounceColor", "Purple");
		until(() -> last("zensecond", "announcements") != null && "own news".equals(last("zensecond", "announcements").get("message")), "the own announcement");
		// The colour is sent as "Blue" and stored as "blue", so the plug-in lowercases it.
		assertEquals("blue", last("zensecond", "announcements").get("color"));
		until(() -> last("bigstreamer", "announcements") != null && "purple".equals(last("bigstreamer", "announcements").get("color")), "the moderated announcement");
	}

	// Job 13: "timeout" times out, any other option cancels.
	@Test
	void timesOutAndCancels() {
		// " 600 " with spaces must still give a duration of 600, so the time is trimmed before it
		// is parsed.
		tp.action("tpTwitchTheSecondAction007", "twTimeOutAction", "timeout", "twTimeOutUser", "viewerone", "twTimeoutReason", "calm down", "twTimeOutTime", " 600 ");
		tp.action("tpTwitchTheSecondAction506", "twChannel", "bigstreamer", "twTimeOutAction", "timeout", "twTimeOutUser", "viewerone", "twTimeoutReason", "", "twTimeOutTime", "60");
		until(() -> ban("zensecond", "1003") != null && ban("bigstreamer", "1003") != null, "both timeouts");
		// Numbers read back from the JSON state are Long, hence 600L.
		assertEquals(600L, ban("zensecond", "1003").get("duration"));
		assertEquals(60L, ban("bigstreamer", "1003").get("duration"));
		// Cancelling needs no time, so an empty twTimeOutTime must be accepted.
		tp.action("tpTwitchTheSecondAction007", "twTimeOutAction", "cancel", "twTimeOutUser", "viewerone", "twTimeoutReason", "", "twTimeOutTime", "");
		tp.action("tpTwitchTheSecondAction506", "twChannel", "bigstreamer", "twTimeOutAction", "cancel", "twTimeOutUser", "viewerone", "twTimeoutReason", "", "twTimeOutTime", "");
		until(() -> ban("zensecond", "1003") == null && ban("bigstreamer", "1003") == null, "both timeouts cancelled");
	}

	// Job 14
	@Test
	void startsAndCancelsARaid() {
		tp.action("tpTwitchTheSecondAction008", "twRaidOption", "start", "twRaidUser", "viewerone");
		until(() -> channel("zensecond").get("pending_raid") != null, "the raid");
		// The target login viewerone must become its id, 1003, in the pending raid.
		assertEquals("1003", ((JSONObject) channel("zensecond").get("pending_raid")).get("to_broadcaster_id"));
		tp.action("tpTwitchTheSecondAction008", "twRaidOption", "cancel", "twRaidUser", "viewerone");
		// Cancelling clears the pending raid so the next raid test starts from none.
		until(() -> channel("zensecond").get("pending_raid") == null, "the raid cancelled");
	}

	// Job 15
	@Test
	void snoozesTheNextAd() {
		// Counted before the action, so the snooze must raise it by exactly one.
		long used = (Long) ((JSONObject) channel("zensecond").get("ad_schedule")).get("snoozes_used");
		tp.action("tpTwitchTheSecondAction009");
		until(() -> (Long) ((JSONObject) channel("zensecond").get("ad_schedule")).get("snoozes_used") == used + 1, "the snooze");
	}

	// Jobs 16 to 20: "Turn on" switches a chat mode on, any other option off.
	private static void chatMode(String own, String mod, String setting, String timeId, String time, String timeSetting) {
		tp.action(own, "twOption", "Turn on", timeId, time);
		tp.action(mod, "twChannel", "bigstreamer", "twOption", "Turn on", timeId, time);
		until(() -> Boolean.TRUE.equals(chatSetting("zensecond", setting)) && Boolean.TRUE.equals(chatSetting("bigstreamer", setting)), setting + " on");
		// Modes without a time pass null here and skip the check.
		if (timeSetting != null) {
			assertEquals(Long.valueOf(time), chatSetting("bigstreamer", timeSetting));
		}
		// Turning off needs no time, so the time is sent empty.
		tp.action(own, "twOption", "Turn off", timeId, "");
		tp.action(mod, "twChannel", "bigstreamer", "twOption", "Turn off", timeId, "");
		until(() -> Boolean.FALSE.equals(chatSetting("zensecond", setting)) && Boolean.FALSE.equals(chatSetting("bigstreamer", setting)), setting + " off");
	}

	@Test
	void slowChat() {
		chatMode("tpTwitchTheSecondAction010", "tpTwitchTheSecondAction507", "slow_mode", "twTime", "30", "slow_mode_wait_time");
	}

	@Test
	void uniqueChat() {
		chatMode("tpTwitchTheSecondAction011", "tpTwitchTheSecondAction508", "unique_chat_mode", "twTime", "", null);
	}

	@Test
	void emoteOnlyChat() {
		chatMode("tpTwitchTheSecondAction012", "tpTwitchTheSecondAction509", "emote_mode", "twTime", "", null);
	}

	@Test
	void followersOnlyChat() {
		chatMode("tpTwitchTheSecondAction013", "tpTwitchTheSecondAction510", "follower_mode", "twTime", "10", "follower_mode_duration");
	}

	@Test
	void subscribersOnlyChat() {
		chatMode("tpTwitchTheSecondAction014", "tpTwitchTheSecondAction511", "subscriber_mode", "twTime", "", null);
	}

	// Jobs 21 and 22: a VIP is no moderator, so one after the other.
	@Test
	void addsAndRemovesVipsAndModerators() {
		// The VIP is removed before the moderator is added, and the moderator is removed at the
		// end, so viewerone is left as neither.
		tp.action("tpTwitchTheSecondAction015", "twOption", "Add as VIP", "twUser", "viewerone");
		until(() -> ((JSONArray) channel("zensecond").get("vips")).contains("1003"), "the VIP");
		tp.action("tpTwitchTheSecondAction015", "twOption", "Remove as VIP", "twUser", "viewerone");
		until(() -> !((JSONArray) channel("zensecond").get("vips")).contains("1003"), "the VIP removed");
		tp.action("tpTwitchTheSecondAction016", "twOption", "Add as MOD", "twUser", "viewerone");
		until(() -> ((JSONArray) channel("zensecond").get("moderators")).contains("1003"), "the moderator");
		tp.action("tpTwitchTheSecondAction016", "twOption", "Remove as MOD", "twUser", "viewerone");
		until(() -> !((JSONArray) channel("zensecond").get("moderators")).contains("1003"), "the moderator removed");
	}

	private static JSONObject user(String login) {
		// Throws NoSuchElementException when no user has that login, which fails the test at once.
		return (JSONObject) ((JSONArray) StandIns.twitchState().get("users")).stream().filter(u -> login.equals(((JSONObject) u).get("login"))).findFirst().get();
	}

	private static Object callback(int mark, String actionId) {
		// Matches the callback whose refId is "ref-" followed by the action id and returns its
		// value.
		return tp.awaitMessage(mark, m -> "callback".equals(m.get("type")) && ("ref-" + actionId).equals(m.get("refId")), 10).get("value");
	}

	// Job 23
	@Test
	void userImageToValue() {
		// A new mark before each request, so the second callback cannot match the first one's
		// answer.
		int mark = tp.touchPortal.mark();
		tp.action("tpTwitchTheSecondAction017", "twOption", "Profile Image", "twUser", "bigstreamer", "twValue", "");
		assertEquals(user("bigstreamer").get("profile_image_url"), callback(mark, "tpTwitchTheSecondAction017"));
		mark = tp.touchPortal.mark();
		tp.action("tpTwitchTheSecondAction017", "twOption", "Offline Image", "twUser", "bigstreamer", "twValue", "");
		assertEquals(user("bigstreamer").get("offline_image_url"), callback(mark, "tpTwitchTheSecondAction017"));
	}

	// Job 24, as an action and as an action-to-value message.
	@Test
	void channelInfoToValue() {
		JSONObject big = channel("bigstreamer");
		// Each option paired with the value it must return, read from the channel state; the first
		// tag is index 0 of tags.
		String[][] options = { { "Channel Title", (String) big.get("title") }, { "Channel Game Title", (String) big.get("game_name") },
				{ "Channel Game ID", (String) big.get("game_id") }, { "Channel First Tag", (String) ((JSONArray) big.get("tags")).get(0) } };
		for (String[] option : options) {
			int mark = tp.touchPortal.mark();
			// Sent as an actionToValue message here, and once as a plain action below, so both
			// paths must answer with a callback.
			tp.message("actionToValue", "tpTwitchTheSecondAction018", "twOption", option[0], "twUser", "bigstreamer", "twValue", "");
			assertEquals(option[1], callback(mark, "tpTwitchTheSecondAction018"));
		}
		int mark = tp.touchPortal.mark();
		tp.action("tpTwitchTheSecondAction018", "twOption", "Channel Title", "twUser", "bigstreamer", "twValue", "");
		assertEquals(big.get("title"), callback(mark, "tpTwitchTheSecondAction018"));
	}

	// Job 25
	@Test
	void shoutsOut() {
		tp.action("tpTwitchTheSecondAction019", "twToBroadcaster", "bigstreamer");
		// Action 512 shouts out from bigstreamer to viewerone, which lands in bigstreamer's list
		// with zensecond (1001) as moderator_id.
		tp.action("tpTwitchTheSecondAction512", "twFromBroadcaster", "bigstreamer", "twToBroadcaster", "viewerone");
		until(() -> last("zensecond", "shoutouts") != null && "1002".equals(last("zensecond", "shoutouts").get("to_broadcaster_id")), "the own shout-out");
		until(() -> last("bigstreamer", "shoutouts") != null && "1003".equals(last("bigstreamer", "shoutouts").get("to_broadcaster_id")), "the shout-out from bigstreamer");
		assertEquals("1001", last("bigstreamer", "shoutouts").get("moderator_id"));
	}

	// Jobs 26 and 37: the commercial, and the ad break it begins.
	@Test
	void startsACommercialAndReportsTheAdBreak() {
		int mark = tp.touchPortal.mark();
		tp.action("tpTwitchTheSecondAction020", "twTime", "30");
		// A 30-second commercial must bring the adbreak_begins event with its duration as the
		// string "30", and a commercial of length 30 in the state.
		JSONObject states = tp.awaitEvent(mark, "adbreak_begins", 10);
		assertEquals("30", states.get("t2ndAdBreakDuration"));
		assertEquals(30L, last("zensecond", "commercials").get("length"));
	}

	// Job 27
	@Test
	void createsAStreamMarker() {
		tp.action("tpTwitchTheSecondAction021", "twDesc", "great moment");
		until(() -> last("zensecond", "markers") != null && "great moment".equals(last("zensecond", "markers").get("description")), "the marker");
	}

	// Job 28
	@Test
	void createsAClipAndPublishesItsLink() {
		int mark = tp.touchPortal.mark();
		tp.action("tpTwitchTheSecondAction022");
		String link = (String) tp.awaitState(mark, "Twitch2ndLastClipUrl", 10).get("value");
		// The published link is the clip's edit_url with "/edit" removed.
		assertEquals(((String) last("zensecond", "clips").get("edit_url")).replace("/edit", ""), link);
	}

	// Jobs 29, 30 and 36: blank options are dropped with their order kept; the poll's events.
	@Test
	void pollsBeginProgressAndEnd() {
		int mark = tp.touchPortal.mark();
		// Options 1 to 5 are "", "Red", " ", "Blue" and "", so the blank and the space-only
		// options are dropped and two choices, Red then Blue, remain.
		tp.action("tpTwitchTheSecondAction023", "twPollTitle", "Which one?", "twPollDuration", "60", "twOption1", "", "twOption2", "Red",
				"twOption3", " ", "twOption4", "Blue", "twOption5", "", "twExtraVote", "10");
		JSONObject begin = tp.awaitEvent(mark, "poll.begin", 10);
		JSONObject poll = last("zensecond", "polls");
		assertEquals("Which one?", poll.get("title"));
		// twExtraVote "10" becomes 10 channel points per vote.
		assertEquals(10L, poll.get("channel_points_per_vote"));
		JSONArray choices = (JSONArray) poll.get("choices");
		assertEquals(List.of("Red", "Blue"), List.of(((JSONObject) choices.get(0)).get("title"), ((JSONObject) choices.get(1)).get("title")));
		assertEquals(poll.get("id"), begin.get("t2ndPollID"));
		assertEquals("2", begin.get("t2ndPollChoiceCount"));
		event("poll_vote", "viewerone", "zensecond", ",\"choice\":\"Blue\",\"votes\":3");
		// Blue is option 2 once the blanks are gone, not option 4, so its 3 votes show as
		// t2ndPollOption2VotesTotal.
		assertEquals("3", String.valueOf(tp.awaitEvent(mark, "poll.progress", 10).get("t2ndPollOption2VotesTotal")));
		tp.action("tpTwitchTheSecondAction024", "twEndPollId", (String) poll.get("id"), "twEndPollStatus", "TERMINATED");
		// The poll ends as "TERMINATED" in the state, but the event's state holds it in lower
		// case.
		assertEquals("terminated", tp.awaitEvent(mark, "poll.end", 10).get("t2ndPollState"));
		assertEquals("TERMINATED", last("zensecond", "polls").get("status"));
	}

	// Jobs 31, 32 and 35: blank outcomes dropped in order; the winner found by its title.
	@Test
	void predictionsBeginProgressLockAndEndWithTheWinnerByTitle() {
		int mark = tp.touchPortal.mark();
		// Of the ten outcomes only 1, 3 and 10 are filled, so Yes, No and Maybe remain as outcomes
		// 1 to 3.
		tp.action("tpTwitchTheSecondAction025", "twPredictionTitle", "Win?", "twPredictionDuration", "120", "twPrediction1", "Yes", "twPrediction2", "",
				"twPrediction3", "No", "twPrediction4", "", "twPrediction5", "", "twPrediction6", "", "twPrediction7", "", "twPrediction8", "",
				"twPrediction9", "", "twPrediction10", "Maybe");
		JSONObject begin = tp.awaitEvent(mark, "prediction.begin", 10);
		JSONObject prediction = last("zensecond", "predictions");
		JSONArray outcomes = (JSONArray) prediction.get("outcomes");
		assertEquals(3, outcomes.size());
		assertEquals(List.of("Yes", "No", "Maybe"), List.of(((JSONObject) outcomes.get(0)).get("title"), ((JSONObject) outcomes.get(1)).get("title"), ((JSONObject) outcomes.get(2)).get("title")));
		assertEquals(prediction.get("id"), begin.get("t2ndPredictionID"));
		String id = (String) prediction.get("id");
		event("prediction_bet", "viewerone", "zensecond", ",\"outcome\":\"No\",\"points\":500");
		// The 500 points bet on No show in option 2, the position No has once the blanks are gone.
		assertTrue(((String) tp.awaitEvent(mark, "prediction.progress", 10).get("t2ndPredictionOption2")).contains("500"));
		// Locking needs no winner, so it is sent empty.
		tp.action("tpTwitchTheSecondAction026", "twEndPredictionId", id, "twEndPredictionStatus", "LOCKED", "twEndPredictionWinner", "");
		assertEquals(id, tp.awaitEvent(mark, "prediction.lock", 10).get("t2ndPredictionID"));
		// The winner is given by its title, "No", and must be sent as the id of outcome index 1.
		tp.action("tpTwitchTheSecondAction026", "twEndPredictionId", id, "twEndPredictionStatus", "RESOLVED", "twEndPredictionWinner", "No");
		JSONObject end = tp.awaitEvent(mark, "prediction.end", 10);
		assertEquals(((JSONObject) outcomes.get(1)).get("id"), end.get("t2ndPredictionWinningId"));
		assertEquals("RESOLVED", last("zensecond", "predictions").get("status"));
	}

	// Job 33: chat lines, a gift-sub bomb and PING on the own chat.
	@Test
	void ownChatBecomesEvents() {
		int mark = tp.touchPortal.mark();
		// The message_id returned by trigger() must come back as t2ndChatId.
		String id = (String) event("chat", "viewerone", "zensecond", ",\"text\":\"hi there\"").get("message_id");
		JSONObject message = tp.awaitEvent(mark, "newmessage", 10);
		assertEquals(List.of("hi there", "viewerone", id), List.of(message.get("t2ndChatMessage"), message.get("t2ndChatSender"), message.get("t2ndChatId")));
		mark = tp.touchPortal.mark();
		// Text that contains "PING :tmi.twitch.tv" is an ordinary chat line and must still become
		// a newmessage event.
		event("chat", "viewerone", "zensecond", ",\"text\":\"what does PING :tmi.twitch.tv mean?\"");
		assertEquals("what does PING :tmi.twitch.tv mean?", tp.awaitEvent(mark, "newmessage", 10).get("t2ndChatMessage"));
		// A gift bomb of 5 tier-2000 subs with 12 given in all must show those numbers, with the
		// display name ViewerOne.
		event("giftbomb", "viewerone", "zensecond", ",\"count\":5,\"tier\":\"2000\",\"total\":12");
		JSONObject bomb = tp.awaitEvent(mark, "giftsubbomb", 10);
		assertEquals(List.of("ViewerOne", "5", "12", "2000"), List.of(bomb.get("t2ndGiftSubBombName"), bomb.get("t2ndGiftSubBombAmountThisTime"),
				bomb.get("t2ndGiftSubBombAmountAllTime"), bomb.get("t2ndGiftSubBombTierGiftedThisTime")));
		long pongs = (Long) StandIns.twitchState().get("pongs_received");
		// Each chat connection is pinged once, so the PONG count must rise by exactly the number
		// of connections reported.
		long connections = (Long) trigger("{\"kind\":\"ping\"}").get("chat_connections");
		until(() -> (Long) StandIns.twitchState().get("pongs_received") == pongs + connections, "the PONGs");
	}

	// Job 34
	@Test
	void moderatedChannelChatBecomesEvents() {
		int mark = tp.touchPortal.mark();
		event("chat", "viewerone", "bigstreamer", ",\"text\":\"hello big\"");
		// A line in the moderated channel becomes newModChannelmessage, with the channel's login
		// added.
		JSONObject message = tp.awaitEvent(mark, "newModChannelmessage", 10);
		assertEquals(List.of("hello big", "viewerone", "bigstreamer"), List.of(message.get("t2ndModChatMessage"), message.get("t2ndModChatSender"), message.get("t2ndModChatChannel")));
		mark = tp.touchPortal.mark();
		// Text that contains NOTICE and "Login authentication failed" is still just a chat line
		// and must arrive as a message.
		event("chat", "viewerone", "bigstreamer", ",\"text\":\"I got NOTICE * :Login authentication failed again\"");
		assertEquals("I got NOTICE * :Login authentication failed again", tp.awaitEvent(mark, "newModChannelmessage", 10).get("t2ndModChatMessage"));
		event("giftbomb", "viewerone", "bigstreamer", ",\"count\":3");
		JSONObject bomb = tp.awaitEvent(mark, "modgiftsubbomb", 10);
		// The moderated gift bomb carries the channel it happened in.
		assertEquals(List.of("3", "bigstreamer"), List.of(bomb.get("t2ndModGiftSubBombAmountThisTime"), bomb.get("t2ndModGiftSubBombInChatChannel")));
	}

	// Job 38: the user states of bits and subscriptions are read from the event.
	@Test
	void bitsAndSubscriptionsBecomeEvents() {
		int mark = tp.touchPortal.mark();
		event("bits", "viewerone", "zensecond", ",\"bits\":100,\"text\":\"cheer100 nice\"");
		JSONObject bits = tp.awaitEvent(mark, "newBits", 10);
		// The bits event gives 1003, the login and the display name ViewerOne, and the amount and
		// message as strings.
		assertEquals(List.of("1003", "viewerone", "ViewerOne", "100", "cheer100 nice"), List.of(bits.get("t2ndBitsUserID"), bits.get("t2ndBitsUserLogin"),
				bits.get("t2ndBitsUserName"), bits.get("t2ndBitsAmount"), bits.get("t2ndBitsMessage")));
		event("subscribe", "viewerone", "zensecond", ",\"tier\":\"1000\"");
		JSONObject subscribe = tp.awaitEvent(mark, "newSubscriber", 10);
		// A sub that was not gifted reports t2ndSubIsGift as the string "false".
		assertEquals(List.of("1003", "viewerone", "ViewerOne", "1000", "false"), List.of(subscribe.get("t2ndSubUserID"), subscribe.get("t2ndSubUserLogin"),
				subscribe.get("t2ndSubUserName"), subscribe.get("t2ndSubPlan"), subscribe.get("t2ndSubIsGift")));
		event("subscription_end", "viewerone", "zensecond", "");
		JSONObject end = tp.awaitEvent(mark, "endSubscriber", 10);
		assertEquals(List.of("1003", "viewerone", "ViewerOne", "1000"), List.of(end.get("t2ndSubEndUserID"), end.get("t2ndSubEndUserLogin"),
				end.get("t2ndSubEndUserName"), end.get("t2ndSubEndPlan")));
	}

	// Job 39
	@Test
	void newFollowerBecomesAnEvent() {
		int mark = tp.touchPortal.mark();
		event("follow", "viewerone", "zensecond", "");
		JSONObject follow = tp.awaitEvent(mark, "newFollower", 10);
		assertEquals(List.of("1003", "viewerone", "ViewerOne"), List.of(follow.get("t2ndFollowUserId"), follow.get("t2ndFollowUserLogin"), follow.get("t2ndFollowUserName")));
	}

	// Job 40
	@Test
	void whisperReceivedBecomesAnEvent() {
		int mark = tp.touchPortal.mark();
		// A whisper from bigstreamer must carry its id 1002, its login and its display name.
		event("whisper", "bigstreamer", "zensecond", ",\"text\":\"thanks for modding\"");
		JSONObject whisper = tp.awaitEvent(mark, "newwhisper", 10);
		assertEquals(List.of("thanks for modding", "1002", "bigstreamer", "BigStreamer"), List.of(whisper.get("t2ndWhisperMessage"),
				whisper.get("t2ndWhisperSenderId"), whisper.get("t2ndWhisperSenderLogin"), whisper.get("t2ndWhisperSenderName")));
	}

	// Job 41: custom and automatic rewards.
	@Test
	void channelPointRedemptionsBecomeEvents() {
		int mark = tp.touchPortal.mark();
		event("redemption", "viewerone", "zensecond", ",\"reward\":\"Hydrate\",\"cost\":500,\"prompt\":\"Drink!\",\"input\":\"now\"");
		JSONObject custom = tp.awaitEvent(mark, "channelpointredemption", 10);
		assertEquals(List.of("viewerone", "Hydrate", "Drink!", "500", "now"), List.of(custom.get("t2ndCpSenderLogin"), custom.get("t2ndCpRewardTitle"),
				custom.get("t2ndCpRewardPrompt"), custom.get("t2ndCpRewardCost"), custom.get("t2ndCpSenderInput")));
		mark = tp.touchPortal.mark();
		event("automatic_redemption", "viewerone", "zensecond", ",\"reward\":\"send_highlighted_message\",\"cost\":150,\"text\":\"look at me\"");
		JSONObject automatic = tp.awaitEvent(mark, "channelpointredemption", 10);
		// The automatic reward send_highlighted_message must be shown with the title "Highlight My
		// Message".
		assertEquals(List.of("Highlight My Message", "150", "look at me"), List.of(automatic.get("t2ndCpRewardTitle"), automatic.get("t2ndCpRewardCost"), automatic.get("t2ndCpSenderInput")));
	}

	// Job 42: each raid reaches the handler of its own subscription.
	@Test
	void raidsToAndFromEachChannelKeepTheirEvents() {
		int mark = tp.touchPortal.mark();
		event("raid", "viewerone", "zensecond", ",\"viewers\":7");
		// A raid into zensecond becomes "raid", a raid into bigstreamer becomes "modraid", and a
		// raid out of bigstreamer becomes "from_modraid".
		assertEquals(List.of("viewerone", "zensecond", "7"), raid(tp.awaitEvent(mark, "raid", 10)));
		event("raid", "viewerone", "bigstreamer", ",\"viewers\":8");
		assertEquals(List.of("viewerone", "bigstreamer", "8"), raid(tp.awaitEvent(mark, "modraid", 10)));
		event("raid", "bigstreamer", "viewerone", ",\"viewers\":9");
		assertEquals(List.of("bigstreamer", "viewerone", "9"), raid(tp.awaitEvent(mark, "from_modraid", 10)));
		tp.action("tpTwitchTheSecondAction008", "twRaidOption", "start", "twRaidUser", "bigstreamer");
		// A raid out of zensecond is started with the action, so only the from and to logins are
		// compared, not the viewer count.
		assertEquals(List.of("zensecond", "bigstreamer"), raid(tp.awaitEvent(mark, "from_raid", 10)).subList(0, 2));
		tp.action("tpTwitchTheSecondAction008", "twRaidOption", "cancel", "twRaidUser", "bigstreamer");
		// The pending raid is cancelled so it does not remain in zensecond's shared state for
		// other tests.
		until(() -> channel("zensecond").get("pending_raid") == null, "the raid cancelled");
	}

	private static List<Object> raid(JSONObject states) {
		return List.of(states.get("t2ndRaidFromLogin"), states.get("t2ndRaidToLogin"), states.get("t2ndRaidViewers"));
	}

	// An unknown login sends nothing and says why.
	@Test
	void unknownLoginSendsNothing() {
		// Two marks: the Twitch request log, to see no ban request went out, and the plug-in's
		// log, for the reason.
		int mark = StandIns.twitch.mark(), log = tp.plugin.mark();
		tp.action("tpTwitchTheSecondAction005", "twBanAction", "ban", "twBanUser", "nosuchuser", "twBanReason", "");
		tp.plugin.await(log, line -> line.contains("Failed to ban/unban the given user because we could not retrieve user info."), 10);
		assertFalse(StandIns.twitch.has(mark, request("POST /helix/moderation/bans")));
	}

	// A duration that is not a number stops the timeout, the slow chat and the poll before any request.
	@Test
	void durationThatIsNotANumberSendsNothing() {
		int log = tp.plugin.mark();
		// Three actions with "ten" as duration: the timeout, the slow chat and the poll.
		tp.action("tpTwitchTheSecondAction007", "twTimeOutAction", "timeout", "twTimeOutUser", "viewerone", "twTimeoutReason", "", "twTimeOutTime", "ten");
		tp.action("tpTwitchTheSecondAction010", "twOption", "Turn on", "twTime", "ten");
		tp.action("tpTwitchTheSecondAction023", "twPollTitle", "Bad", "twPollDuration", "ten", "twOption1", "a", "twOption2", "b",
				"twOption3", "", "twOption4", "", "twOption5", "", "twExtraVote", "");
		// The poll was sent last, so once its log line has appeared the other two have been
		// handled as well.
		tp.plugin.await(log, line -> line.contains("The given duration for the poll creation is invalid"), 10);
		int mark = StandIns.twitch.mark();
		// Exactly two of the lines logged since the mark, those of the timeout and the slow chat,
		// must name invalid seconds.
		assertEquals(2, tp.plugin.lines.subList(log, tp.plugin.mark()).stream().filter(line -> line.contains("the time is not in valid seconds")).count());
		StandIns.sleep(500);
		// After half a second, none of the three requests may appear in the Twitch log past the
		// mark.
		assertFalse(StandIns.twitch.has(mark, request("POST /helix/moderation/bans").or(request("PATCH /helix/chat/settings")).or(request("POST /helix/polls"))));
	}

	// Twitch's 403 for a channel the account does not moderate reaches handleApiResult.
	@Test
	void channelNotModeratedIsRefused() {
		int log = tp.plugin.mark();
		// twChannel viewerone is a channel zensecond does not moderate, so Twitch answers 403 and
		// handleApiResult logs it as an error.
		tp.action("tpTwitchTheSecondAction504", "twChannel", "viewerone", "twBanAction", "ban", "twBanUser", "bigstreamer", "twBanReason", "");
		tp.plugin.await(log, line -> line.contains("[ERROR] Ban user (as Moderator) failed (403"), 10);
		// bigstreamer's id, 1002, must not be banned in viewerone's channel.
		assertNull(ban("viewerone", "1002"));
	}

	// A chat line whose tags hold no id, and one with no tags at all.
	@Test
	void chatLineWithoutIdTag() {
		TwitchChatMessage message = TwitchChatMessage.from("@badge-info=;display-name=ViewerOne;user-id=1003 :viewerone!viewerone@viewerone.tmi.twitch.tv PRIVMSG #zensecond :no id here\r\n");
		// Tags without an id give getId() "", while the sender and text are still read from the
		// line.
		assertEquals(List.of("viewerone", "no id here", ""), List.of(message.getTextSender(), message.getTextMessage(), message.getId()));
		message = TwitchChatMessage.from(":viewerone!viewerone@viewerone.tmi.twitch.tv PRIVMSG #zensecond :no tags here\r\n");
		// A line with no tags at all gives "" as id as well.
		assertEquals(List.of("viewerone", "no tags here", ""), List.of(message.getTextSender(), message.getTextMessage(), message.getId()));
	}
}
