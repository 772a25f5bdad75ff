/*
 * Starts the plugin: builds the Touch Portal communicator with a listener that applies settings on
 * pairing and on later updates, dispatches action messages to Twitch and WebSocketChat calls by
 * actionId, and closes connections on a close message. The static tpComm and twitchListener are
 * shared by those callbacks and by the Twitch and WebSocket link calls. main creates the
 * communicator, links both listeners, then runs the communicator on a new thread and waits for
 * that thread to end.
 */
package com.zenbetra.twitchthesecond;

import com.zenbetra.twitchthesecond.TouchPortal.KeyValuePair;
import com.zenbetra.twitchthesecond.TouchPortal.Logger;
import com.zenbetra.twitchthesecond.TouchPortal.TouchPortalCommunicator;
import com.zenbetra.twitchthesecond.TouchPortal.TpMessageListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class Main {
 
	public static final String PLUGIN_ID = "com.zenbetra.twitchthesecond";

	/**
	 * Assigned once at the start of main and read by every callback and by twitchListener; it
	 * stays null until main builds the communicator.
	 */
	public static TouchPortalCommunicator tpComm = null;

	public static final String TAG = "Twitch-2nd";
	
	public static void main(String[] args) {
		// Set UTF-8 as default file encoding
		System.setProperty("file.encoding","UTF-8");

		tpComm = new TouchPortalCommunicator(new TpMessageListener() {
			@Override
			public void onPairedMsgReceived(JSONObject data) {
				Logger.get().log("Paired with Touch Portal. Processing settings...", false);
				Logger.get().log(maskAccessToken(data.toJSONString()), true);
				// Without a settings array nothing is applied, and the connect, counter and
				// self-monitoring steps at the end of this block do not run.
				if (data.containsKey("settings")) {
					JSONArray settingsArray = (JSONArray) data.get("settings");
					for (int i = 0; i < settingsArray.size(); i++) {
						JSONObject value = (JSONObject) settingsArray.get(i);
						Set<String> keys = value.keySet();
						for (String key : keys) {
							Object keyValue = value.get(key);
							// Each array entry is an object keyed by setting name; a name not
							// listed here falls to default and is ignored.
							switch (key) {
							case "Trigger Authentication":
								String authOption = (String) keyValue;
								// Only the text "on", in any case, turns the toggle on; any other
								// value, an empty string included, turns it off.
								Twitch.setAuthToggleState(authOption.equalsIgnoreCase("on"));
								break;
							case "Access Token":
								String accessToken = (String) keyValue;
								Twitch.setAccessToken(accessToken);
								break;
							case "Moderator Channels":
								String modChannels = (String) keyValue;
								Twitch.setModChannels(modChannels);

								// Splits on commas, trims, and drops blanks, so " alice, ,bob "
								// becomes [alice, bob].
								ArrayList<String> list = new ArrayList<String>(Arrays.stream(modChannels.split(","))
										.map(String::trim)
										.filter(s -> !s.isEmpty())
										.collect(Collectors.toList()));
								
								// The list becomes the choices for the twChannel field, which the
								// 5xx actions read as their channel argument.
								tpComm.updateChoiceList("twChannel", list);
								
								// On pairing, both chat monitoring and startMonitoring run for
								// each channel; the settings-update path below starts only chat
								// monitoring.
								for (String channelName : list) {
									Twitch.startChatMonitoring(channelName, tpComm, twitchListener);
									Twitch.startMonitoring(channelName, tpComm, twitchListener);
								}
								break;
							case "Listen on Chat Channel":
								String chatModChannel = (String) keyValue;
								Twitch.setListenToChannel(chatModChannel);
								break;
							case "Enable Extended logging":
								String logOption = (String) keyValue;
								if(logOption.equalsIgnoreCase("on")) {
									Logger.get().setExtensiveLogging(true);
								} else {
									Logger.get().setExtensiveLogging(false);
								}
								break;
							default:
								break;
							}
						}
					}
					Logger.get().log("Paired with Touch Portal. Settings Processed.", false);
					
					// Initialize connection.
					Twitch.tryInitialConnect();
					// Forcing the counter update.
					Twitch.forceResetCounterUpdaters(tpComm);
					// Start self monitoring
					Twitch.startSelfMonitoring(tpComm);
				}
			}

			@Override
			public void onSettingsUpdateReceived(JSONObject json) {
				// A bad cast or a failing Twitch call is caught and logged here, and any settings
				// applied before the failure stay applied.
				try {
					Logger.get().log("Getting settings: " + maskAccessToken(json.toJSONString()), false);
					// Gathered across all entries so the reconnect sequence runs at most once per
					// message, and only when updateAccessToken or updateListenToChannel returns
					// true.
					boolean needsReconnectCheck = false;
					if (json.containsKey("values")) {
						JSONArray valuesArray = (JSONArray) json.get("values");
						for (int i = 0; i < valuesArray.size(); i++) {
							JSONObject value = (JSONObject) valuesArray.get(i);
							Set<String> keys = value.keySet();
							for (String key : keys) {
								Object keyValue = value.get(key);
								switch (key) {
								case "Trigger Authentication":
									String authOption = (String) keyValue;
									// Unlike pairing, which only stores the toggle, an update here
									// goes through tryAuthenticationFlowStart.
									Twitch.tryAuthenticationFlowStart(authOption.equalsIgnoreCase("on"));
									break;
								case "Access Token":
									String accessToken = (String) keyValue;
									if(Twitch.updateAccessToken(accessToken)) {
										needsReconnectCheck = true;
									}
									break;
								case "Moderator Channels":
									String modChannels = (String) keyValue;
									Twitch.updateModChannels(modChannels);
									
									ArrayList<String> list = new ArrayList<String>(Arrays.stream(modChannels.split(","))
											.map(String::trim)
											.filter(s -> !s.isEmpty())
											.collect(Collectors.toList()));
									
									tpComm.updateChoiceList("twChannel", list);
									
									for (String channelName : list) {
										Twitch.startChatMonitoring(channelName, tpComm, twitchListener);
									}						
									break;
								case "Listen on Chat Channel":
									String chatModChannel = (String) keyValue;
									if(Twitch.updateListenToChannel(chatModChannel)) {
										needsReconnectCheck = true;
									}
									break;
								case "Enable Extended logging":
									String logOption = (String) keyValue;
									if(logOption.equalsIgnoreCase("on")) {
										Logger.get().setExtensiveLogging(true);
									} else {
										Logger.get().setExtensiveLogging(false);
									}
									break;
								default:
									break;
								}
							}
						}
						// Placed after the loop so every changed value in the message is in place
						// before any reconnect begins; user info is fetched first, ahead of the
						// chat and EventSub reconnects.
						if(needsReconnectCheck) {
							Logger.get().log("Settings are changed. Received new Access Token, forcing reconnect...", false);
							// Settings changed, forcing a reconnect.
							// Reconnect the twitch connection (fetch user information again)
							Twitch.updateUserInfo();
							// Reconnect the WebSocket Chat connection
							WebSocketChat.get().forceRefreshAndReconnect();
							// Reset the WebSocket EventSub connection
							WebSocketEventSub.get().forceRefreshAndReconnect();
							// Forcing Remote chat disconnect reconnect
							Twitch.forceReconnectAllModChatChannels();
							// Forcing the counter update.
							Twitch.forceResetCounterUpdaters(tpComm);
							// Start self monitoring
							Twitch.startSelfMonitoring(tpComm);
						}
					}
				} catch (Exception e) {
					Logger.get().logError("Updating settings failed: " + e.getMessage());
				}
			}

			@Override
			public void onCloseMsgReceived() {
				Logger.get().log("Closing down plugin...");
				// Steps run in order chat, EventSub, then Twitch.shutdown, inside one try, so an
				// exception skips the steps after it.
				try {
					Logger.get().log("Closing down Chat connection...");
					WebSocketChat.get().close();

					Logger.get().log("Closing down EventSub connection...");
					WebSocketEventSub.get().close();

					Logger.get().log("Closing down Moderating Channel Chat Listeners...");
					Twitch.shutdown();
				} catch (Exception e) {
					Logger.get().logError("Error during closing plugin: " + e.getMessage());
				}
				// Logged whether or not a step above threw.
				Logger.get().log("Closing down plugin SUCCESS!");
			}

			@Override
			public void onActionMsgReceived(JSONObject data) {
				Logger.get().log("Action triggered - : " + data.toJSONString());
				// A message with no actionId is only logged as an error and nothing runs.
				if (data.containsKey("actionId")) {
					switch ((String) data.get("actionId")) {
					// The 0xx actions pass null as the channel argument where the matching 5xx
					// actions pass the twChannel value; getData returns "" for any field id absent
					// from the message.
					case "tpTwitchTheSecondAction001":
						// Send Chat Message
						WebSocketChat.get().doSendChatMessage(getData(data, "twChatMessage"));
						break;
					case "tpTwitchTheSecondAction002":
						// Send Whisper Message to X
						Twitch.doSendWhisperMessage(getData(data, "twWhisperRecipient"), getData(data, "twWhisperMessage"));
						break;
					case "tpTwitchTheSecondAction003":
						// Clear Chat
						Twitch.doClearChat(null, null);
						break;
					case "tpTwitchTheSecondAction004":
						// Remove Message
						Twitch.doClearChat(null, getData(data, "twMessageId"));
						break;
					case "tpTwitchTheSecondAction005":
						// Ban User
						Twitch.doBanUser(null, getData(data, "twBanAction"), getData(data, "twBanUser"), getData(data, "twBanReason"));
						break;
					case "tpTwitchTheSecondAction006":
						// Make Announcement
						Twitch.doAnnouncement(null, getData(data, "twAnnounceMessage"), getData(data, "twAnnounceColor"));
						break;
					case "tpTwitchTheSecondAction007":
						// Timeout User
						Twitch.doTimeout(null, getData(data, "twTimeOutAction"), getData(data, "twTimeOutUser"), getData(data, "twTimeoutReason"), getData(data, "twTimeOutTime"));
						break;
					case "tpTwitchTheSecondAction008":
						// Start Raid
						Twitch.doRaid(getData(data, "twRaidOption"), getData(data, "twRaidUser"));
						break;
					case "tpTwitchTheSecondAction009":
						// Snooze Next Ad
						Twitch.doSnoozeNextAd();
						break;
					case "tpTwitchTheSecondAction010":
						// Slow Chat
						Twitch.doSlowChat(null, getData(data, "twOption"), getData(data, "twTime"));
						break;
					case "tpTwitchTheSecondAction011":
						// Toggle Unique Chat
						Twitch.doUniqueChat(null, getData(data, "twOption"));
						break;
					case "tpTwitchTheSecondAction012":
						// Toggle Emote Only Chat
						Twitch.doEmoteOnlyChat(null, getData(data, "twOption"));
						break;
					case "tpTwitchTheSecondAction013":
						// Toggle Follower Only Chat
						Twitch.doFollowersOnlyChat(null, getData(data, "twOption"), getData(data, "twTime"));
						break;
					case "tpTwitchTheSecondAction014":
						// Toggle Subscribers Only Chat
						Twitch.doSubscribersOnlyChat(null, getData(data, "twOption"));
						break;
					case "tpTwitchTheSecondAction015":
						// Add or Remove VIP Status
						Twitch.doSetVipStatus(getData(data, "twOption"), getData(data, "twUser"));
						break;
					case "tpTwitchTheSecondAction016":
						// Add or Remove Moderator Status
						Twitch.doSetModStatus(getData(data, "twOption"), getData(data, "twUser"));
						break;
					case "tpTwitchTheSecondAction017":
						// Image to Value
						String result = Twitch.doGetImageOfUserToValue(getData(data, "twOption"), getData(data, "twUser"), getData(data, "twValue"));
						// The trimmed result goes back to Touch Portal under this message's refId;
						// a null or blank result sends nothing.
						if(result != null && !result.trim().isEmpty()) {
							tpComm.sendCallback((String) data.get("refId"), result.trim());
						}
						break;
					case "tpTwitchTheSecondAction018":
						// Get Channel Info to Value
						String channelInfo = Twitch.doGetChannelInfoToValue(getData(data, "twOption"), getData(data, "twUser"), getData(data, "twValue"));
						if(channelInfo != null && !channelInfo.trim().isEmpty()) {
							tpComm.sendCallback((String) data.get("refId"), channelInfo.trim());
						}
						break;
					case "tpTwitchTheSecondAction019":
						// Shout Out a User
						Twitch.doShoutOut(null, getData(data, "twToBroadcaster"));
						break;
					case "tpTwitchTheSecondAction020":
						// Start Commercial
						Twitch.doCommercialStart(getData(data, "twTime"));
						break;
					case "tpTwitchTheSecondAction021":
						// Create stream marker
						Twitch.doCreateStreamMarker(getData(data, "twDesc"));
						break;
					case "tpTwitchTheSecondAction022":
						// Create a clip
						Twitch.doCreateClip(tpComm);
						break;
					case "tpTwitchTheSecondAction023":
						// Create a poll
						Twitch.doCreatePoll(
							getData(data, "twPollTitle"),
							getData(data, "twPollDuration"),
							getData(data, "twOption1"),
							getData(data, "twOption2"),
							getData(data, "twOption3"),
							getData(data, "twOption4"),
							getData(data, "twOption5"),
							getData(data, "twExtraVote"));
						break;
					case "tpTwitchTheSecondAction024":
						// End a poll
						Twitch.doEndPoll(
							getData(data, "twEndPollId"),
							getData(data, "twEndPollStatus"));
						break;
					case "tpTwitchTheSecondAction025":
						// Create a Prediction
						Twitch.doCreatePrediction(
							getData(data, "twPredictionTitle"),
							getData(data, "twPredictionDuration"),
							getData(data, "twPrediction1"),
							getData(data, "twPrediction2"),
							getData(data, "twPrediction3"),
							getData(data, "twPrediction4"),
							getData(data, "twPrediction5"),
							getData(data, "twPrediction6"),
							getData(data, "twPrediction7"),
							getData(data, "twPrediction8"),
							getData(data, "twPrediction9"),
							getData(data, "twPrediction10"));
						break;
					case "tpTwitchTheSecondAction026":
						// End a Prediction
						Twitch.doEndPrediction(
							getData(data, "twEndPredictionId"),
							getData(data, "twEndPredictionStatus"),
							getData(data, "twEndPredictionWinner"));
						break;
					case "tpTwitchTheSecondAction501":
						// Send Chat Message AS
						Twitch.doSendModChatMessage(getData(data, "twChannel"), getData(data, "twChatMessage"));
						break;
					case "tpTwitchTheSecondAction502":
						// Clear Chat
						Twitch.doClearChat(getData(data, "twChannel"), null);
						break;
					case "tpTwitchTheSecondAction503":
						// Remove Message
						Twitch.doClearChat(getData(data, "twChannel"), getData(data, "twMessageId"));
						break;
					case "tpTwitchTheSecondAction504":
						// Ban User
						Twitch.doBanUser(getData(data, "twChannel"), getData(data, "twBanAction"), getData(data, "twBanUser"), getData(data, "twBanReason"));
						break;
					case "tpTwitchTheSecondAction505":
						// Make Announcement
						Twitch.doAnnouncement(getData(data, "twChannel"), getData(data, "twAnnounceMessage"), getData(data, "twAnnounceColor"));
						break;
					case "tpTwitchTheSecondAction506":
						// Timeout User
						Twitch.doTimeout(getData(data, "twChannel"), getData(data, "twTimeOutAction"), getData(data, "twTimeOutUser"), getData(data, "twTimeoutReason"), getData(data, "twTimeOutTime"));
						break;
					case "tpTwitchTheSecondAction507":
						// Slow Chat
						Twitch.doSlowChat(getData(data, "twChannel"), getData(data, "twOption"), getData(data, "twTime"));
						break;
					case "tpTwitchTheSecondAction508":
						// Toggle Unique Chat
						Twitch.doUniqueChat(getData(data, "twChannel"), getData(data, "twOption"));
						break;
					case "tpTwitchTheSecondAction509":
						// Toggle Emote Only Chat
						Twitch.doEmoteOnlyChat(getData(data, "twChannel"), getData(data, "twOption"));
						break;
					case "tpTwitchTheSecondAction510":
						// Toggle Follower Only Chat
						Twitch.doFollowersOnlyChat(getData(data, "twChannel"), getData(data, "twOption"), getData(data, "twTime"));
						break;
					case "tpTwitchTheSecondAction511":
						// Toggle Subscribers Only Chat
						Twitch.doSubscribersOnlyChat(getData(data, "twChannel"), getData(data, "twOption"));
						break;
					case "tpTwitchTheSecondAction512":
						// Shout Out a User FROM a user
						Twitch.doShoutOut(getData(data, "twFromBroadcaster"), getData(data, "twToBroadcaster"));
						break;
					default:
						// Unknown ids are logged as warnings and otherwise ignored.
						Logger.get().logWarn("Unknown action triggered: " + data.toJSONString());
					}
				} else {
					Logger.get().logError("Incoming action message invalid: " + data.toJSONString());
				}
			}
			
			@Override
			public void onActionToValueMsgReceived(JSONObject data) {
				Logger.get().log("Processing Action (with callback) Trigger: " + data.toJSONString());
				if (data.containsKey("actionId")) {
					switch ((String) data.get("actionId")) {
					// Only action 018 is answered here; any other actionId falls to default and is
					// dropped without a log entry.
					case "tpTwitchTheSecondAction018":
						// Get Channel Info to Value
						String text = Twitch.doGetChannelInfoToValue(getData(data, "twOption"), getData(data, "twUser"), getData(data, "twValue"));
						if(text != null && !text.trim().isEmpty()) {
							tpComm.sendCallback((String) data.get("refId"), text.trim());
						}
						break;
					default:
						break;
					}
				} else {
					Logger.get().logError("Incoming action message invalid: " + data.toJSONString());
				}
			}

			@Override
			public void onConnectorChangeMsgReceived(JSONObject data) {
				// Connector values are logged and not acted on.
				Logger.get().log("(Not Implemented) Incoming Connector Value: " + data.toJSONString(), false);
			}

			@Override
			public void onShortConnectorIdMsgReceived(JSONObject data) {
				Logger.get().log("Ignored incoming Connector Short Connector ids: " + data.toJSONString() + " but no connectors have been implemented.", true);
			}

			@Override
			public void onListChangeMsgReceived(String actionId, String instanceId, ArrayList<KeyValuePair> values, ArrayList<String> changedKeys, JSONObject data) {
				// Not implemented.
			}

			@Override
			public void onBroadcastReceived(JSONObject data) {
				// Ignored broadcast event.
				Logger.get().log("Ignored incoming Broadcast event, no broadcast implementations.", true);
			}

			@Override
			public void onNotificationOptionClickedReceived(JSONObject data) {
				// Ignored clicking a notification event.
				Logger.get().log("Ignored incoming Notification Option clicked event, no notification implementations.", true);
			}
		});

		// Both listeners are wired into Twitch and the two WebSocket singletons before the
		// communicator thread starts.
		Twitch.link(twitchListener);
		
		WebSocketChat.get().link(tpComm, twitchListener);

		WebSocketEventSub.get().link(tpComm, twitchListener);

		Logger.get().log("Plugin Initialized!");
		
		// Receive incoming data in this thread.
		Thread tpThread = new Thread(tpComm);
		// tpComm is run as a Runnable on this thread.
		tpThread.start();
		
		// Allow the main program to wait for this thread.
		try {
			// join blocks main until the communicator's run returns, keeping the process alive
			// while it listens.
			tpThread.join();
		} catch (Exception e) {
			Logger.get().logError("Failing to properly set up the Touch Portal communicator protocol.");
		}
		
	}

	// Masks the access token value before settings are logged.
	private static String maskAccessToken(String jsonText) {
		// Rewrites the compact form json-simple writes, so "Access Token":"abc123" becomes "Access
		// Token":"*****"; the rest of the text is unchanged.
		return jsonText.replaceAll("(\"Access Token\":\")[^\"]*", "$1*****");
	}

	/**
	 * Scans the message's data array for the first entry whose id equals key, ignoring case, and
	 * returns its value, so for data [{"id":"twChatMessage","value":"hi"}] the key "twChatMessage"
	 * gives "hi"; with no such entry or no data array it returns "".
	 */
	protected static String getData(JSONObject data, String key) {
		if (data.containsKey("data")) {
			JSONArray arr = (JSONArray) data.get("data");
			for(int i = 0; i < arr.size(); i++) {
				JSONObject obj = (JSONObject) arr.get(i);
				if(obj.containsKey("id")) {
					String id = (String)obj.get("id");
					if(id.equalsIgnoreCase(key)) {
						return (String)obj.get("value");
					}
				}
			}
		}
		return "";
	}

	/**
	 * As a static field it is set during class initialization, before main runs, so it is non-null
	 * when main links it and when the settings callbacks pass it to the monitoring calls.
	 */
	public static TwitchEventListener twitchListener = new TwitchEventListener() {

		@Override
		public void onNewUserInfo(String id, String loginname, String username) {
			// Pushes the account id, display name and login name into three separate Touch Portal
			// states through tpComm.
			tpComm.updateState("Twitch2ndAccountId", id);
			tpComm.updateState("Twitch2ndAccountName", username);
			tpComm.updateState("Twitch2ndAccountLoginname", loginname);
		}

		@Override
		public void onNewChatMessage(JSONObject localStates) {
			// not used.			
		}
	};
}
