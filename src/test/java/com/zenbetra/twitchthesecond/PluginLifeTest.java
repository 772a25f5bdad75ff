/*
 * Runs one plug-in process against a Twitch server process and a Touch Portal process, all started
 * through StandIns, and takes it through its life in the fixed order the Order annotations set.
 * Each test sends settings or action messages from the Touch Portal side, then checks the
 * plug-in's messages, its log lines and the chat joins the Twitch side reports. The tests rely on
 * the state that earlier ones leave, so none can run alone or out of order.
 */
package com.zenbetra.twitchthesecond;

import static com.zenbetra.twitchthesecond.StandIns.eventually;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The plug-in's life: paired with no access token, then set up and changed through settings
 * messages as Touch Portal sends them, then closed.
 */
@TestMethodOrder(OrderAnnotation.class)
class PluginLifeTest {

	/**
	 * Shared by all tests: created once in start and normally closed by the last test.
	 */
	private static StandIns.Plugin tp;

	@BeforeAll
	static void start() {
		StandIns.startTwitch();
		// The moderator channels carry blanks and an empty entry, so the first test can check that
		// they are trimmed and dropped.
		tp = new StandIns.Plugin(StandIns.Plugin.settings("", " bigstreamer, ,viewerone ", "", "off"));
	}

	@AfterAll
	static void stop() {
		// The last test normally closes the plug-in already; this only cleans up after an earlier
		// failure.
		if (tp.plugin.process.isAlive()) {
			tp.close();
		}
	}

	/**
	 * json is one or more one-entry objects joined by commas, such as {"Access Token":"x"}, the
	 * shape Touch Portal uses for settings.
	 */
	private static void settings(String json) {
		tp.touchPortal.send("{\"type\":\"settings\",\"values\":[" + json + "]}");
	}

	@Test
	@Order(1)
	void withoutTokenOffersTheTrimmedChannelsAndConnectsNothing() {
		JSONObject choices = tp.awaitMessage(0, m -> "choiceUpdate".equals(m.get("type")), 30);
		assertEquals("twChannel", choices.get("id"));
		assertEquals(List.of("bigstreamer", "viewerone"), choices.get("value"));
		tp.plugin.await(line -> line.contains("The plug-in is currently not yet set up"), 10);
		// Marked before the ban, so only Helix requests caused by it count; the Twitch process
		// logs each one as a line starting with HELIX.
		int mark = StandIns.twitch.mark();
		tp.action("tpTwitchTheSecondAction005", "twBanAction", "ban", "twBanUser", "viewerone", "twBanReason", "");
		tp.plugin.await(line -> line.contains("Failed to ban a user"), 10);
		assertFalse(StandIns.twitch.has(mark, line -> line.startsWith("HELIX")));
		assertFalse(tp.touchPortal.has(0, line -> line.contains("Twitch2ndAccountId")));
	}

	@Test
	@Order(2)
	void newTokenResolvesTheAccountAndConnectsWithTheTokenMasked() {
		// Marks past the pairing messages, so the states and choices below must come from the new
		// settings.
		int mark = tp.touchPortal.mark();
		settings("{\"Access Token\":\"tok-zensecond\"},{\"Moderator Channels\":\"bigstreamer\"},{\"Enable Extended logging\":\"on\"}");
		assertEquals("1001", tp.awaitState(mark, "Twitch2ndAccountId", 20).get("value"));
		assertEquals("ZenSecond", tp.awaitState(mark, "Twitch2ndAccountName", 5).get("value"));
		assertEquals("zensecond", tp.awaitState(mark, "Twitch2ndAccountLoginname", 5).get("value"));
		assertEquals(List.of("bigstreamer"), tp.awaitMessage(mark, m -> "choiceUpdate".equals(m.get("type")), 5).get("value"));
		// With no listen channel set, the own chat is expected in the account's own channel, plus
		// each moderator channel.
		eventually(() -> StandIns.joined("zensecond", "zensecond") && StandIns.joined("zensecond", "bigstreamer"), 30, "chat joins");
		tp.plugin.await(line -> line.contains("Getting settings: ") && line.contains("\"Access Token\":\"*****\""), 5);
		assertFalse(tp.plugin.has(0, line -> line.contains("tok-zensecond")));
	}

	@Test
	@Order(3)
	void sameTokenAgainDoesNotReconnect() {
		int mark = tp.plugin.mark();
		settings("{\"Access Token\":\"tok-zensecond\"}");
		tp.plugin.await(mark, line -> line.contains("Getting settings: "), 10);
		// A reconnect would be logged after the settings line; one second gives it time to show.
		StandIns.sleep(1000);
		assertFalse(tp.plugin.has(mark, line -> line.contains("Settings are changed")));
	}

	@Test
	@Order(4)
	void listenOnChatChannelMovesTheOwnChat() {
		settings("{\"Listen on Chat Channel\":\"viewerone\"}");
		eventually(() -> StandIns.joined("zensecond", "viewerone"), 30, "the own chat in #viewerone");
	}

	@Test
	@Order(5)
	void extendedLoggingSwitchesTheCounterLines() {
		settings("{\"Enable Extended logging\":\"off\"}");
		// Lets the switch take effect before marking, so the next six seconds only hold lines
		// logged with extended logging off.
		StandIns.sleep(1000);
		int mark = tp.plugin.mark();
		StandIns.sleep(6000);
		assertFalse(tp.plugin.has(mark, line -> line.contains("GET https://api.twitch.tv/helix/streams")));
		settings("{\"Enable Extended logging\":\"on\"}");
		tp.plugin.await(mark, line -> line.contains("GET https://api.twitch.tv/helix/streams"), 10);
	}

	@Test
	@Order(6)
	void triggerAuthenticationOpensTheAuthorizePage() {
		settings("{\"Trigger Authentication\":\"on\"}");
		// read gives null until the xdg-open script on the plug-in's PATH has written the file, so
		// eventually keeps retrying.
		String opened = eventually(() -> StandIns.read(tp.opened), 10, "the browser");
		assertTrue(opened.startsWith("https://id.twitch.tv/oauth2/authorize?client_id="), opened);
	}

	@Test
	@Order(7)
	void failedChatLoginClosesChatUntilTheTokenChanges() {
		int mark = tp.touchPortal.mark();
		settings("{\"Access Token\":\"tok-viewerone\"}");
		assertEquals("1003", tp.awaitState(mark, "Twitch2ndAccountId", 20).get("value"));
		// Helix still resolves this token to account 1003, but the Twitch side refuses its chat
		// login.
		tp.plugin.await(line -> line.contains("Chat Authentication failed"), 30);
		StandIns.sleep(1000);
		int failed = tp.plugin.mark();
		// Five seconds with no new chat authentication attempt show that the chat stays closed.
		StandIns.sleep(5000);
		assertFalse(tp.plugin.has(failed, line -> line.contains("processing authentication")));
		settings("{\"Access Token\":\"tok-zensecond\"}");
		// The chat returns to #viewerone, the listen channel set in order 4, and to #bigstreamer.
		eventually(() -> StandIns.joined("zensecond", "viewerone") && StandIns.joined("zensecond", "bigstreamer"), 30, "the chats joined again");
	}

	@Test
	@Order(8)
	void closePluginEndsTheProcess() {
		// close is true only if the process ended within 20 seconds of closePlugin.
		assertTrue(tp.close());
	}
}
