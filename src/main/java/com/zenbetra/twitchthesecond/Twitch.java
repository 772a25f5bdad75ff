package com.zenbetra.twitchthesecond;

import com.zenbetra.twitchthesecond.TouchPortal.Logger;
import com.zenbetra.twitchthesecond.TouchPortal.TouchPortalCommunicator;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Holds only static state and static methods. All callers share one token, one user identity, one
 * scheduler and one set of mod channel clients.
 */
public class Twitch {
	 // Global constants
    public static final String URL_WS_CHAT         				= "wss://irc-ws.chat.twitch.tv:443";
	public static final String URL_WS_EVENTSUB     				= "wss://eventsub.wss.twitch.tv/ws";
	public static final String CLIENTID            				= "YOUR_TWITCH_CLIENT_ID";

	// Url to the online web hook service that takes in the call back from Twitch
	public static final String CALLBACK_URL     				= "https://www.callback-host.example/twitchcallback/index.php";

	public static final AtomicBoolean toggleAuth  				= new AtomicBoolean(false);

	// Authentication info
	public static String accessToken				= "";
	/**
	 * userId, userName and userLogin are filled by updateUserInfo. The action methods use userId
	 * as the broadcaster and moderator id.
	 */
	public static String userId						= "";
	public static String userName					= "";
	public static String userLogin					= "";
	public static String modChannels				= "";
	public static String chatChannelForMods			= "";

	// Websocket chat clients per mod channel
	private static final Map<String, WebSocketChatModChannel> modClients = new ConcurrentHashMap<>();
	/**
	 * Holds prediction outcome ids keyed as "<predictionId>_<outcomeTitle>". This class only adds
	 * entries and never removes them, so the map grows with every created prediction.
	 */
	private static Map<String,String> predictionIds = new ConcurrentHashMap	<String,String>();

	private static TwitchEventListener twitchListener = null; 

	// Scheduler for polling states
	private static final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4);
	/**
	 * Four threads are shared by all counter tasks. Each task makes three to five blocking HTTP
	 * requests per tick, so many monitored channels can delay each other. tasks is keyed by
	 * channel login.
	 */
	private static final ConcurrentHashMap<String, ScheduledFuture<?>> tasks = new ConcurrentHashMap<String, ScheduledFuture<?>>();

	// No constructor, we only use it like a seperate namespace. 
	public static void setAuthToggleState(boolean isOn) {
		// This only records the toggle state and opens no browser. tryAuthenticationFlowStart
		// compares against this value, so syncing it here stops a later request with the same
		// value from opening the authorization page.
		if (toggleAuth.get() != isOn) {
			toggleAuth.set(isOn);
		}
	}

	/**
	 * When the toggle state changes, open the Twitch authorization
	 * page in the browser with all the scopes the plugin needs.
	 * Twitch redirects back to the callback url with the new token.
	 * 
	 * isOn      : The requested toggle state.
	 **/
	public static void tryAuthenticationFlowStart(boolean isOn) {
		Logger.get().log("Checking authentication...");
		// The page opens on any real change of the toggle, turning it off as well as on. Repeating
		// the current value does nothing.
		if (toggleAuth.get() != isOn) {
			toggleAuth.set(isOn);
			Logger.get().log("Requesting authentication endpoint...");
			// With response_type=token, Twitch returns the access token to CALLBACK_URL directly,
			// without a separate code exchange step. Each scope ends with a space, so joining them
			// gives a space-separated list; only the last one has no trailing space.
			String urlAuth = "https://id.twitch.tv/oauth2/authorize?client_id=" + CLIENTID +
					"&redirect_uri=" + CALLBACK_URL +
					"&response_type=token&scope=" +
					"chat:edit " +
					"chat:read " +
					"clips:edit " +
					"user:edit:broadcast " +
					"user:manage:whispers " +
					"user:read:chat " +
					"channel:moderate " +
					"channel:edit:commercial " +
					"channel:manage:broadcast " +
					"channel:manage:videos " +
					"channel:manage:vips " +
					"channel:manage:raids " +
					"channel:manage:moderators " +
					"channel:manage:redemptions " +
					"channel:manage:ads " +
					"channel:manage:polls " +
					"channel:manage:predictions " +
					"channel:read:subscriptions " +
					"channel:read:redemptions " +
					"channel:read:hype_train " +
					"channel:read:goals " +
					"channel:read:charity " +
					"channel:read:predictions " +
					"channel:read:polls " +
					"channel:read:ads " +
					"moderator:manage:announcements " +
					"moderator:manage:shoutouts " +
					"moderator:manage:shield_mode " +
					"moderator:manage:chat_messages " +
					"moderator:manage:chat_settings " +
					"moderator:manage:announcements " +
					"moderator:manage:banned_users " +
					"moderator:manage:shoutouts " +
					"moderator:manage:shield_mode " +
					"moderator:read:chatters " +
					"moderator:read:followers " +
					"moderation:read " +
					"whispers:read " +
					"bits:read";
			Tools.openWebsite(urlAuth);
		}
	}

	/**
	 * Set the access token used to act with the Twitch Server.
	 * 
	 * newToken      : A string containing the new access token
	 *                 that we can use to act with the Twitch Server.
	 **/
	public static void setAccessToken(String newToken) { 
		// Unlike updateAccessToken, this does not refresh the user info, so userId and the other
		// user fields keep their old values.
		accessToken = newToken;
	}
	
	/**
	 * The user info is refreshed only when the token changes. Returns true in that case.
	 */
	public static boolean updateAccessToken(String newToken) {
		if (accessToken.equals(newToken) == false) {
			accessToken = newToken;
			updateUserInfo();
			return true;
		}
		return false;
	}

	/**
	 * Get the user info from the Twitch API and put the
	 * user ID into the data structure so we can use it 
	 * throughout this implementation for our read and 
	 * writes to the Twitch API.
	 **/
	@SuppressWarnings("unchecked")
	public static String updateUserInfo() {
		String result = "";
		// With no token, no request is made and "" is returned.
		if (accessToken != null && accessToken.isEmpty() == false) {
			String data = getUserInfo();
			if (data.trim().isEmpty() == false) {
				try {
					JSONObject msgObject = (JSONObject) new JSONParser().parse(data);
					if (msgObject.containsKey("data")) {
						// The Helix users endpoint called without parameters returns the owner of
						// the token as the first element. An empty array throws here and is caught
						// below, where it is logged with the raw data.
						JSONObject dataObject = (JSONObject) ((JSONArray) msgObject.get("data")).get(0);
						if (dataObject.containsKey("id")) {
							// A field is overwritten only when the key is present. Otherwise the
							// value from a previous call stays in place.
							userId = (String)dataObject.get("id");
							result = userId;
						} else {
							Logger.get().logError("Failed to retrieve user ID from user info");
						}
						if (dataObject.containsKey("display_name")) {
							userName = (String)dataObject.get("display_name");
						}
						if (dataObject.containsKey("login")) {
							userLogin = (String)dataObject.get("login");
						} else {
							Logger.get().logError("Failed to retrieve user Login from user info");
						}
						// The listener is notified even when some fields were missing, so it may
						// receive values left over from earlier calls.
						if (twitchListener != null) {
							twitchListener.onNewUserInfo(userId, userLogin, userName);
						}
					}
				}
				catch (Exception e) {
					Logger.get().logError("Failed to parse the given user raw data (" + e.getMessage() + "): " + data );
				}
				
			} else {
				Logger.get().logError("Could not get user information. Cannot create proper connection. Maybe accesstoken is invalid.");
			}
		}

		// "" means no user could be resolved. tryInitialConnect treats an empty result as an
		// invalid token.
		return result;
	}

	public static String getUserInfo() {
		try {
			URL url = new URL("https://api.twitch.tv/helix/users");
			HttpsURLConnection httpConnection = (HttpsURLConnection)url.openConnection();
			httpConnection.setRequestMethod("GET");
			httpConnection.setRequestProperty("Content-length", "0");
			httpConnection.setRequestProperty("Authorization", "Bearer " + accessToken);
			httpConnection.setRequestProperty("Client-ID", Twitch.CLIENTID);
			httpConnection.setUseCaches(false);
			httpConnection.setAllowUserInteraction(false);
			// Both timeouts are one second. A slower Twitch response throws, is logged below, and
			// makes the method return "".
			httpConnection.setConnectTimeout(1000);
			httpConnection.setReadTimeout(1000);
			httpConnection.connect();

			int status = httpConnection.getResponseCode();

			// Only 200 and 201 return a body. Codes above 400 log their error body. All other
			// codes, including 400 itself, fall through and return "" without a log entry.
			switch (status) {
				case 200:
				case 201:
					{
						BufferedReader br = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));
						StringBuilder sb = new StringBuilder();
						String line;
						while ((line = br.readLine()) != null) {
							// Every line, including the last, gets a trailing "\n". The JSON
							// parser ignores this whitespace.
							sb.append(line+"\n");
							}
						br.close();
						return sb.toString();
					}
				default:
					if (status > 400) {
						BufferedReader br = new BufferedReader(new InputStreamReader(httpConnection.getErrorStream()));
						StringBuilder sb = new StringBuilder();
						String line;
						while ((line = br.readLine()) != null) {
							sb.append(line+"\n");
							}
						br.close();

						Logger.get().log("Failed to get user information (" + status + "): " + sb.toString() );
						}
					break;
				}
			}
		catch (Exception e) {
			Logger.get().logError("Failed to get user information: " + e.getMessage() );
		}
		return "";
	}

	/**
	 * Set the mod channels that the user is a mod of.
	 * 
	 * newModChannels      : A comma separated string list with all the
	 * 						 mod channels to monitor.
	 **/
	public static void setModChannels(String newModChannels) { 
		modChannels = newModChannels;
	}

	/**
	 * The same as the set method.
	 * 
	 * newModChannels      : A comma separated string list with all the
	 * 						 mod channels to monitor.
	 **/
	public static void updateModChannels(String newModChannels) { 
		modChannels = newModChannels;
	}


	/**
	 * Getting the mod channel ids is only needed when we are interacting 
	 * with the chat, because it is defined as a manager to be a moderator
	 * on the broadcasters chat. So we need the broadcaster id, of which we
	 * only have the login name. Therefore we need to find the user id to the
	 * given broadcaster as well.
	 **/
	public static ArrayList<String> getModChannelIds() {
		// The list is comma separated, and each entry is trimmed; blank entries are dropped before
		// any lookup. For example, "alpha, ,beta" gives two lookups, in that order. An empty
		// string gives an empty list. modChannels must not be null, or split throws.
		return new ArrayList<String>(
			Arrays.stream(modChannels.split(","))
			.map(String::trim) // removing extra spaces
			.filter(s -> !s.isEmpty()) // removing empty entries
			.map(TwitchTools::getUserIdByLoginName)
			.collect(Collectors.toList())
		);
	}

	/**
	 * Only change the channel slug over which we want to listen the
	 * chat messages.
	 * 
	 * chatModChannel      : The channel slug to check for particular
	 * 						 sent commands.
	 **/
	public static void setListenToChannel(String chatModChannel) {
		chatChannelForMods = chatModChannel;
	}

	/**
	 * Same as set function but checking the changes.
	 * 
	 * chatModChannel      : The channel slug to check for particular
	 * 						 sent commands.
	 **/
	public static boolean updateListenToChannel(String chatModChannel) {
		// A change in case only, such as "Foo" to "foo", reports false but is still stored. A null
		// argument reports true, but it leaves chatChannelForMods null, so the next call throws.
		boolean result = chatChannelForMods.equalsIgnoreCase(chatModChannel) == false;
		chatChannelForMods = chatModChannel;
		return result;
	}
	

	/**
	 * In this function we will setup the initial connections to the
	 * Twitch sockets.
	 * 
	 **/
	public static void tryInitialConnect() {

		// Sockets are opened only when the token resolves to a user id. An invalid token therefore
		// leaves every connection closed.
		if (accessToken != null && accessToken.trim().isEmpty() == false) {
			// Getting all the user information, needs to be done first.
			String userId = updateUserInfo();

			if (userId != null && userId.trim().isEmpty() == false) {
					
				// Establish the websockets and connect with Twitch using it
				WebSocketChat.get().connect();
				WebSocketEventSub.get().connect();

				// Only mod channel clients already registered through startChatMonitoring are
				// connected here. The map must be filled before this call.
				for (Map.Entry<String, WebSocketChatModChannel> entry: modClients.entrySet()) {	
					WebSocketChatModChannel client = entry.getValue();
					if (client != null) {
						client.connect();
					}
				}
			} else {
				Logger.get().logError("It seems the access tokens are no longer valid. The plugin cannot be setup correctly. Please re-authenticate in the settings to update all the tokens.");
			}
		} else {
			Logger.get().log(Tools.renderBoxedLog(70, "IMPORTANT\nThe plug-in is currently not yet set up. Please go to the settings of the plug-in and follow the process to connect your second account."));
		}

	}

	/**
	 * Send whispers to specific streamers
	 * 
	 * toUserLoginName : The channel slug to send the whisper to.
	 * whisperMessage  : The message to send.
	 **/
	@SuppressWarnings("unchecked")
	public static void doSendWhisperMessage(String toUserLoginName, String whisperMessage) {

		if (accessToken != null && accessToken.trim().isEmpty() == false) {
			String toUserId = TwitchTools.getUserIdByLoginName(toUserLoginName);
			if (toUserId != null && toUserId.trim().isEmpty() == false) {
				JSONObject data = new JSONObject();
				data.put("message", whisperMessage);

				// The whisper is always sent from the plugin user's own id.
				String result = TwitchTools.doPost("https://api.twitch.tv/helix/whispers?to_user_id=" + toUserId + "&from_user_id=" + userId, data.toJSONString());
				TwitchTools.handleApiResult(result, "Sending Whisper");
			} else {
				Logger.get().logError("Could not send the whisper because we could not find a user with the given login name on Twitch. Please check if the name is correct and does not contain any trailing spaces or newline charachters.");
			}

		} else {
			Logger.get().log(Tools.renderBoxedLog(70, "IMPORTANT\n " +
					"\nFailed to do the whisper" +
					"\n " +
					"\nThe plug-in is currently not yet set up. Please go to the settings of the plug-in and follow the process to connect your second account."));
		}
		return;
	}

	/**
	 * Clearing the chat completely or remove specific 
	 * chat messages.
	 * 
	 * channelLoginName : In case you want to clear chat in a different broadcast chat.
	 * messageId        : When you want to remove a single message, instead of the whole chat. 
	 **/
	public static void doClearChat(String channelLoginName, String messageId) {

		if (accessToken != null && accessToken.trim().isEmpty() == false) {
			// A null channel acts on the plugin user's own chat. A null messageId clears the whole
			// chat instead of removing one message.
			if (channelLoginName != null) {
				String toUserId = TwitchTools.getUserIdByLoginName(channelLoginName);
				if (toUserId != null && toUserId.trim().isEmpty() == false) {
					if (messageId != null) {
						removeSingleChatMessage(toUserId, messageId);
					} else {
						clearFullChat(toUserId);
					}
				} else {
					Logger.get().logError("Failed to clear chat or remove a message from chat because the channel you are moderating cannot be found.");
				}
			} else {
				if (messageId != null) {
					// On the plugin user's own channel, that user is both the broadcaster and the
					// moderator.
					removeSingleChatMessage(userId, messageId);
				} else {
					clearFullChat(userId);
				}
			}
		} else {
			Logger.get().log(Tools.renderBoxedLog(70, "IMPORTANT\n " +
					"\nFailed to remove a message or all messages from chat." +
					"\n " +
					"\nThe plug-in is currently not yet set up. Please go to the settings of the plug-in and follow the process to connect your second account."));
		}
	}

	// Clear the chat completely
	private static void clearFullChat(String channelId) {
		String result = TwitchTools.doDelete("https://api.twitch.tv/helix/moderation/chat?broadcaster_id=" + channelId + "&moderator_id=" + userId, null);
		TwitchTools.handleApiResult(result, "Clear Chat");		
	}

	// Remove a single message from the chat
	private static void removeSingleChatMessage(String channelId, String messageId) {
		String result = TwitchTools.doDelete("https://api.twitch.tv/helix/moderation/chat?broadcaster_id=" + channelId + "&moderator_id=" + userId + "&message_id=" + messageId, null);
		TwitchTools.handleApiResult(result, "Remove Single Chat Message");		
	}
	
	/**
	 * Baning / un-banning a user either on the plugin user his chat
	 * or we specify it to be for a mod channel.
	 * 
	 * channelLoginName : In case you want to ban others users in a different broadcast chat.
	 * banOption   : indicating if we want to ban or unban -> [ban/unban]
	 * userlogin   : user name we want to ban/unban
	 * reason      : a meaigful string indicating why you do this.
	 **/
	@SuppressWarnings("unchecked")
	public static void doBanUser(String channelLoginName, String banOption, String userlogin, String reason) {

		if (accessToken != null && accessToken.trim().isEmpty() == false) {
			// Getting the id for the target user
			String targetId = TwitchTools.getUserIdByLoginName(userlogin);
			if (targetId != null && targetId.trim().isEmpty() == false) {
				// A null channelLoginName acts on the plugin user's own channel. banOption is
				// compared without regard to case: "ban" bans, and any other value unbans.
				// banOption must not be null.
				if (channelLoginName != null) {
					String modChannelId = TwitchTools.getUserIdByLoginName(channelLoginName);
					if (modChannelId != null && modChannelId.trim().isEmpty() == false) {
						// first figure out if ban or unban
						if (banOption.equalsIgnoreCase("ban") ) {
	
							JSONObject data = new JSONObject();
							data.put("user_id", targetId);
							// A null or blank reason is left out of the body.
							if (reason != null && reason.trim().isEmpty() == false) {
								data.put("reason", reason);
							}
							JSONObject message = new JSONObject();
							// The ban endpoint expects its fields wrapped in a "data" object.
							message.put("data", data);

							String result = TwitchTools.doPost("https://api.twitch.tv/helix/moderation/bans?broadcaster_id=" + modChannelId + "&moderator_id=" + userId, message.toJSONString());
							TwitchTools.handleApiResult(result, "Ban user (as Moderator)");

						}
						else {
							// default is unban
							String result = TwitchTools.doDelete("https://api.twitch.tv/helix/moderation/bans?broadcaster_id=" + modChannelId + "&moderator_id=" + userId + "&user_id=" + targetId, null );
							TwitchTools.handleApiResult(result, "Unban user (as Moderator)");
						}
	
					} else {
						Logger.get().logError("Failed to ban/unban the given user because we could not retrieve info on the mod channel.");
					}

				} else {
					// first figure out if ban or unban
					if (banOption.equalsIgnoreCase("ban") ) {
		
						JSONObject data = new JSONObject();
						data.put("user_id", targetId);
						if (reason != null && reason.trim().isEmpty() == false) {
							data.put("reason", reason);
						}
						JSONObject message = new JSONObject();
						message.put("data", data);
			
						String result = TwitchTools.doPost("https://api.twitch.tv/helix/moderation/bans?broadcaster_id=" + userId + "&moderator_id=" + userId, message.toJSONString());
						TwitchTools.handleApiResult(result, "Ban user");
					}
					else {
						// default is unban
						String result = TwitchTools.doDelete("https://api.twitch.tv/helix/moderation/bans?broadcaster_id=" + userId + "&moderator_id=" + userId + "&user_id=" + targetId, null );
						TwitchTools.handleApiResult(result, "Unban user");
					}
				}
			} else {
				Logger.get().logError("Failed to ban/unban the given user because we could not retrieve user info.");
			}
		} else {
			Logger.get().log(Tools.renderBoxedLog(70, "IMPORTANT\n " +
					"\nFailed to ban a user" +
					"\n " +
					"\nThe plug-in is currently not yet set up. Please go to the settings of the plug-in and follow the process to connect your second account."));
		}

	}

	/**
	 * Doing an announcement on chat
	 * 
	 * channelLoginName : In case you want to do a announment for a differnt broadcast chat.
	 * message    : The message you want to send using anouncement
	 * color      : The color of the anounchement
	 **/
	@SuppressWarnings("unchecked")
	public static void doAnnouncement(String channelLoginName, String message, String color) {

		if (accessToken != null && accessToken.trim().isEmpty() == false) {
			if (channelLoginName != null) {
				String modChannelId = TwitchTools.getUserIdByLoginName(channelLoginName);
				if (modChannelId != null && modChannelId.trim().isEmpty() == false) {
					JSONObject data = new JSONObject();
					data.put("message", message);
					// The color is lowercased, e.g. "Blue" becomes "blue". color must not be null.
					data.put("color", color.toLowerCase());

					String result = TwitchTools.doPost("https://api.twitch.tv/helix/chat/announcements?broadcaster_id=" + modChannelId + "&moderator_id=" + userId, data.toJSONString() );
					TwitchTools.handleApiResult(result, "Make Accouncement");

				} else {
					Logger.get().logError("Failed to ban/unban the given user because we could not retrieve info on the mod channel.");
				}

			} else {
				JSONObject data = new JSONObject();
				data.put("message", message);
				data.put("color", color.toLowerCase());

				String result = TwitchTools.doPost("https://api.twitch.tv/helix/chat/announcements?broadcaster_id=" + userId + "&moderator_id=" + userId, data.toJSONString() );
				TwitchTools.handleApiResult(result, "Make Accouncement");
			}
		} else {
			Logger.get().log(Tools.renderBoxedLog(70, "IMPORTANT\n " +
					"\nFailed to do an announcement" +
					"\n " +
					"\nThe plug-in is currently not yet set up. Please go to the settings of the plug-in and follow the process to connect your second account."));
		}
	}

	/**
	 * Timeout specific users or unban
	 * 
	 * channelLoginName : In case you want to timeut/un-timout specific chat
	 * option      : Making a timeout or cancel a timeout
	 * userlogin   : The target user we want to timeut
	 * reason      : Specify the reason of the timeout (optional)
	 * time        : In seconds specify the time the time we want to timout a user
	 **/
	@SuppressWarnings("unchecked")
	public static void doTimeout(String channelLoginName, String option, String userlogin, String reason, String time) {

		if (accessToken != null && accessToken.trim().isEmpty() == false) {
			// Getting the id for the target user
			String targetId = TwitchTools.getUserIdByLoginName(userlogin);
			if (targetId != null && targetId.trim().isEmpty() == false) {
				if (channelLoginName != null) {
					String modChannelId = TwitchTools.getUserIdByLoginName(channelLoginName);
					if (modChannelId != null && modChannelId.trim().isEmpty() == false) {
						// first figure out if ban or unban
						if (option.equalsIgnoreCase("timeout") ) {
	
							int duration = 1;
							try {
								// The value is trimmed before parsing, so " 600 " becomes 600. A
								// null or non-numeric time is caught, logged, and ends the call
								// without a request, so the default of 1 is never sent.
								duration = Integer.parseInt(time.trim());
							} 
							catch (Exception e) {
								Logger.get().logError("Failed to timeout user as the time is not in valid seconds.");
								return;
							}
	
							JSONObject data = new JSONObject();
							data.put("user_id", targetId);
							if (reason != null && reason.trim().isEmpty() == false) {
								data.put("reason", reason);
							}
							// A timeout uses the same bans endpoint as a ban. Only the duration
							// field makes it temporary, and a cancelled timeout uses the unban
							// DELETE.
							data.put("duration", duration);

							JSONObject message = new JSONObject();
							message.put("data", data);

							String result = TwitchTools.doPost("https://api.twitch.tv/helix/moderation/bans?broadcaster_id=" + modChannelId + "&moderator_id=" + userId, message.toJSONString());
							TwitchTools.handleApiResult(result, "Timeout user (as Moderator)");
	
						}
						else {
							// default is unban
							String result = TwitchTools.doDelete("https://api.twitch.tv/helix/moderation/bans?broadcaster_id=" + modChannelId + "&moderator_id=" + userId + "&user_id=" + targetId, null );
							TwitchTools.handleApiResult(result, "Cancel Timeout user (as Moderator)");

						}
	
					} else {
						Logger.get().logError("Failed to ban/unban the given user because we could not retrieve info on the mod channel.");
					}

				} else {

					// first figure out if ban or unban
					if (option.equalsIgnoreCase("timeout") ) {
		
						int duration = 1;
						try {
							duration = Integer.parseInt(time.trim());
						} 
						catch (Exception e) {
							Logger.get().logError("Failed to timeout user as the time is not in valid seconds.");
							return;
						}
		
						JSONObject data = new JSONObject();
						data.put("user_id", targetId);
						if (reason != null && reason.trim().isEmpty() == false) {
							data.put("reason", reason);
						}
						data.put("duration", duration);
	
						JSONObject message = new JSONObject();
						message.put("data", data);
			
						String result = TwitchTools.doPost("https://api.twitch.tv/helix/moderation/bans?broadcaster_id=" + userId + "&moderator_id=" + userId, message.toJSONString());
						TwitchTools.handleApiResult(result, "Timeout user");
		
					}
					else {
						// default is unban
						String result = TwitchTools.doDelete("https://api.twitch.tv/helix/moderation/bans?broadcaster_id=" + userId + "&moderator_id=" + userId + "&user_id=" + targetId, null );
						TwitchTools.handleApiResult(result, "Cancel Timeout user");
					}
				}
			} else {
				Logger.get().logError("Failed to timeout/cancel timeout the given user because we could not retrieve user info.");
			}
		} else {
			Logger.get().log(Tools.renderBoxedLog(70, "IMPORTANT\n " +
					"\nFailed to do a timeout" +
					"\n " +
					"\nThe plug-in is currently not yet set up. Please go to the settings of the plug-in and follow the process to connect your second account."));
		}
	}

	/**
	 * Raiding to a certain user id
	 * 
	 * option      : Start or cancel a raid [start/cancel]
	 * userlogin   : The user we want to raid
	 **/
	public static void doRaid(String option, String userlogin) {

		if (accessToken != null && accessToken.trim().isEmpty() == false) {
			// Getting the id for the target user
			String targetId = TwitchTools.getUserIdByLoginName(userlogin);
			if (targetId != null && targetId.trim().isEmpty() == false) {
				// Any option other than "start" (in any case) cancels the raid. The target lookup
				// must still succeed before a cancel is sent, even though the cancel does not use
				// the target id.
				if (option.equalsIgnoreCase("start") ) {
	
					String result = TwitchTools.doPost("https://api.twitch.tv/helix/raids?from_broadcaster_id=" + userId + "&to_broadcaster_id=" + targetId, null );
					TwitchTools.handleApiResult(result, "Start Raid");

				}
				else {
					String result = TwitchTools.doDelete("https://api.twitch.tv/helix/raids?broadcaster_id=" + userId, null );
					TwitchTools.handleApiResult(result, "Cancel Raid");

				}
			} else {
				Logger.get().logError("Failed to raid the given user because we could not retrieve user info.");
			}
		} else {
			Logger.get().log(Tools.renderBoxedLog(70, "IMPORTANT\n " +
					"\nFailed to do a raid." +
					"\n " +
					"\nThe plug-in is currently not yet set up. Please go to the settings of the plug-in and follow the process to connect your second account."));
		}
	}
	
	/**
	 * We can snooze the upcoming ad, so it will not be the next one.
	 **/
	public static void doSnoozeNextAd() {

		if (accessToken != null && accessToken.trim().isEmpty() == false) {
			// Always snoozes on the plugin user's own channel and sends no body.
			String result = TwitchTools.doPost("https://api.twitch.tv/helix/channels/ads/schedule/snooze?broadcaster_id=" + userId, null);
			TwitchTools.handleApiResult(result, "Snooze next Ad");
		} else {
			Logger.get().log(Tools.renderBoxedLog(70, "IMPORTANT\n " +
					"\nFailed to snooze next ad." +
					"\n " +
					"\nThe plug-in is currently not yet set up. Please go to the settings of the plug-in and follow the process to connect your second account."));
		}
	}
	
    // Considering always modearator, since we are expecting to be mod of the chat we are acting on.
	@SuppressWarnings("unchecked")
	private static void sendSlowChat(String broad, String mod, boolean isOn, String time) {
		JSONObject data = new JSONObject();
		// When isOn is false, only slow_mode=false is sent and time is never read, so it may be
		// null.
		data.put("slow_mode", isOn);
		if (isOn) {
			// The -1 is never sent, because a failed parse returns before the request.
			int duration = -1;
			try {
				duration = Integer.parseInt(time.trim());
			} 
			catch (Exception e) {
				Logger.get().logError("Failed to timeout user as the time is not in valid seconds.");
				return;
			}
			data.put("slow_mode_wait_time", duration);
		}

		String result = TwitchTools.doPatch("https://api.twitch.tv/helix/chat/settings?broadcaster_id=" + broad + "&moderator_id=" + mod, data.toJSONString() );
		TwitchTools.handleApiResult(result, "Slow Chat");
	}

	/**
	 * Setting the slow chat command
	 * 
	 * channelLoginName : In case you want to change the slow chat on a different channel
	 * option      : Making a slow chat or cancel it
	 * time        : In seconds specify the duriation in seconds of the slow chat
	 **/
	public static void doSlowChat(String channelLoginName, String option, String time) {

		if (accessToken != null && accessToken.trim().isEmpty() == false) {
			// Only "Turn on" (in any case) enables the mode; any other option disables it. The
			// same rule applies in the unique, emote, followers and subscribers methods below.
			boolean isOn = option.equalsIgnoreCase("Turn on");
			if (channelLoginName != null) {
				String modChannelId = TwitchTools.getUserIdByLoginName(channelLoginName);
				if (modChannelId != null && modChannelId.trim().isEmpty() == false) {
					sendSlowChat(modChannelId, userId, isOn, time);
				} else {
					Logger.get().logError("Failed to set Slow Chat because the broadcaster channel could not be retrieved.");
				}
			} else {
				sendSlowChat(userId, userId, isOn, time);
			}
		} else {
			Logger.get().log(Tools.renderBoxedLog(70, "IMPORTANT\n " +
					"\nFailed to set Slow Chat." +
					"\n " +
					"\nThe plug-in is currently not yet set up. Please go to the settings of the plug-in and follow the process to connect your second account."));
		}
	}
	
    // Considering always modearator, since we are expecting to be mod of the chat we are acting on.
	@SuppressWarnings("unchecked")
	private static void sendUniqueChat(String broad, String mod, boolean isOn) {
		JSONObject data = new JSONObject();
		data.put("unique_chat_mode", isOn);

		String result = TwitchTools.doPatch("https://api.twitch.tv/helix/chat/settings?broadcaster_id=" + broad + "&moderator_id=" + mod, data.toJSONString() );
		TwitchTools.handleApiResult(result, "Unique Chat");
	}


	/**
	 * Setting the unique chat command
	 * 
	 * channelLoginName : In case you want to change the unique chat on a different channel
	 * option      : Making a unique chat or cancel it
	 **/
	public static void doUniqueChat(String channelLoginName, String option) {

		if (accessToken != null && accessToken.trim().isEmpty() == false) {
			boolean isOn = option.equalsIgnoreCase("Turn on");
			if (channelLoginName != null) {
				String modChannelId = TwitchTools.getUserIdByLoginName(channelLoginName);
				if (modChannelId != null && modChannelId.trim().isEmpty() == false) {
					sendUniqueChat(modChannelId, userId, isOn);
				} else {
					Logger.get().logError("Failed to set Unique Chat because the broadcaster channel could not be retrieved.");
				}
			} else {
				sendUniqueChat(userId, userId, isOn);
			}
		} else {
			Logger.get().log(Tools.renderBoxedLog(70, "IMPORTANT\n " +
					"\nFailed to set Unique Chat." +
					"\n " +
					"\nThe plug-in is currently not yet set up. Please go to the settings of the plug-in and follow the process to connect your second account."));
		}
	}
	
	// Considering always modearator, since we are expecting to be mod of the chat we are acting on.
	// Make the chat only usable using emotes
	@SuppressWarnings("unchecked")
	private static void sendEmoteOnlyChat(String broad, String mod, boolean isOn) {
		JSONObject data = new JSONObject();
		data.put("emote_mode", isOn);

		String result = TwitchTools.doPatch("https://api.twitch.tv/helix/chat/settings?broadcaster_id=" + broad + "&moderator_id=" + mod, data.toJSONString() );
		TwitchTools.handleApiResult(result, "Emote Only Chat");
	}


	/**
	 * Setting the emote only chat command
	 * 
	 * channelLoginName : In case you want to change the emote only chat on a different channel
	 * option      : Making a emote only chat and canceling it
	 **/
	public static void doEmoteOnlyChat(String channelLoginName, String option) {

		if (accessToken != null && accessToken.trim().isEmpty() == false) {
			boolean isOn = option.equalsIgnoreCase("Turn on");
			if (channelLoginName != null) {
				String modChannelId = TwitchTools.getUserIdByLoginName(channelLoginName);
				if (modChannelId != null && modChannelId.trim().isEmpty() == false) {
					sendEmoteOnlyChat(modChannelId, userId, isOn);
				} else {
					Logger.get().logError("Failed to set Emote Only Chat because the broadcaster channel could not be retrieved.");
				}
			} else {
				sendEmoteOnlyChat(userId, userId, isOn);
			}
		} else {
			Logger.get().log(Tools.renderBoxedLog(70, "IMPORTANT\n " +
					"\nFailed to set Emote Only Chat." +
					"\n " +
					"\nThe plug-in is currently not yet set up. Please go to the settings of the plug-in and follow the process to connect your second account."));
		}
	}
	
	
    // Considering always modearator, since we are expecting to be mod of the chat we are acting on.
	@SuppressWarnings("unchecked")
	private static void sendFollowersOnlyChat(String broad, String mod, boolean isOn, String time) {
		JSONObject data = new JSONObject();
		data.put("follower_mode", isOn);
		// As with slow mode, the duration is parsed only when turning the mode on, and a parse
		// failure sends nothing.
		if (isOn) {
			int duration = -1;
			try {
				duration = Integer.parseInt(time.trim());
			} 
			catch (Exception e) {
				Logger.get().logError("Failed to timeout user as the time is not in valid seconds.");
				return;
			}
			data.put("follower_mode_duration", duration);
		}

		String result = TwitchTools.doPatch("https://api.twitch.tv/helix/chat/settings?broadcaster_id=" + broad + "&moderator_id=" + mod, data.toJSONString() );
		TwitchTools.handleApiResult(result, "Followers Only Chat");
	}

	/**
	 * Setting the followers only chat command
	 * 
	 * channelLoginName : In case you want to change the followers only chat on a different channel
	 * option      : Making a followers only chat or cancel it
	 * time        : The follow duration used for the followers only chat
	 **/
	public static void doFollowersOnlyChat(String channelLoginName, String option, String time) {

		if (accessToken != null && accessToken.trim().isEmpty() == false) {
			boolean isOn = option.equalsIgnoreCase("Turn on");
			if (channelLoginName != null) {
				String modChannelId = TwitchTools.getUserIdByLoginName(channelLoginName);
				if (modChannelId != null && modChannelId.trim().isEmpty() == false) {
					sendFollowersOnlyChat(modChannelId, userId, isOn, time);
				} else {
					Logger.get().logError("Failed to set Emote Only Chat because the broadcaster channel could not be retrieved.");
				}
			} else {
				sendFollowersOnlyChat(userId, userId, isOn, time);
			}
		} else {
			Logger.get().log(Tools.renderBoxedLog(70, "IMPORTANT\n " +
					"\nFailed to set Emote Only Chat." +
					"\n " +
					"\nThe plug-in is currently not yet set up. Please go to the settings of the plug-in and follow the process to connect your second account."));
		}
	}
	
	
    // Considering always modearator, since we are expecting to be mod of the chat we are acting on.
	@SuppressWarnings("unchecked")
	private static void sendSubscribersOnlyChat(String broad, String mod, boolean isOn) {
		JSONObject data = new JSONObject();
		data.put("subscriber_mode", isOn);

		String result = TwitchTools.doPatch("https://api.twitch.tv/helix/chat/settings?broadcaster_id=" + broad + "&moderator_id=" + mod, data.toJSONString() );
		TwitchTools.handleApiResult(result, "Subscribers Only Chat");
	}


	/**
	 * Setting the subscribers only chat command
	 * 
	 * channelLoginName : In case you want to change the subscribers only chat on a different channel
	 * option      : Making a subscribers only chat or cancel it
	 **/
	public static void doSubscribersOnlyChat(String channelLoginName, String option) {

		if (accessToken != null && accessToken.trim().isEmpty() == false) {
			boolean isOn = option.equalsIgnoreCase("Turn on");
			if (channelLoginName != null) {
				String modChannelId = TwitchTools.getUserIdByLoginName(channelLoginName);
				if (modChannelId != null && modChannelId.trim().isEmpty() == false) {
					sendSubscribersOnlyChat(modChannelId, userId, isOn);
				} else {
					Logger.get().logError("Failed to set Subscriber Only Chat because the broadcaster channel could not be retrieved.");
				}
			} else {
				sendSubscribersOnlyChat(userId, userId, isOn);
			}
		} else {
			Logger.get().log(Tools.renderBoxedLog(70, "IMPORTANT\n " +
					"\nFailed to set Subscriber Only Chat." +
					"\n " +
					"\nThe plug-in is currently not yet set up. Please go to the settings of the plug-in and follow the process to connect your second account."));
		}
	}
	
	/**
	 * Set or unset users to VIP.
	 * 
	 * option   : Adding or deleting the user to be VIP
	 * user     : The user we want to add or remove the VIP status to
	 **/
	public static void doSetVipStatus(String option, String user) {

		if (accessToken != null && accessToken.trim().isEmpty() == false) {
			String targetId = TwitchTools.getUserIdByLoginName(user);
			if (targetId != null && targetId.trim().isEmpty() == false) {
				// Only the exact text "Add as VIP" (in any case) adds the VIP; any other option
				// removes it.
				boolean isOn = option.equalsIgnoreCase("Add as VIP");

				if (isOn) {
					String result = TwitchTools.doPost("https://api.twitch.tv/helix/channels/vips?broadcaster_id=" + userId + "&user_id=" + targetId, null);
					TwitchTools.handleApiResult(result, "Setting VIP");
				}
				else {
					String result = TwitchTools.doDelete("https://api.twitch.tv/helix/channels/vips?broadcaster_id=" + userId + "&user_id=" + targetId, null);
					TwitchTools.handleApiResult(result, "Unsetting VIP");
				}
			} else {
				Logger.get().logError("Failed to set/unset VIP because the target user can't be found.");
			}
		} else {
			Logger.get().log(Tools.renderBoxedLog(70, "IMPORTANT\n " +
					"\nFailed to set/unset VIP status to a user." +
					"\n " +
					"\nThe plug-in is currently not yet set up. Please go to the settings of the plug-in and follow the process to connect your second account."));
		}
	}

	/**
	 * Set or unset users to Mod.
	 * 
	 * option   : Adding or deleting the user to be Mod
	 * user     : The user we want to add or remove the Mod status to
	 **/
	public static void doSetModStatus(String option, String user) {

		if (accessToken != null && accessToken.trim().isEmpty() == false) {
			String targetId = TwitchTools.getUserIdByLoginName(user);
			if (targetId != null && targetId.trim().isEmpty() == false) {
				// Only the exact text "Add as MOD" (in any case) adds the moderator; any other
				// option removes it.
				boolean isOn = option.equalsIgnoreCase("Add as MOD");

				if (isOn) {
					String result = TwitchTools.doPost("https://api.twitch.tv/helix/moderation/moderators?broadcaster_id=" + userId + "&user_id=" + targetId, null);
					TwitchTools.handleApiResult(result, "Setting MOD");
				}
				else {
					String result = TwitchTools.doDelete("https://api.twitch.tv/helix/moderation/moderators?broadcaster_id=" + userId + "&user_id=" + targetId, null);
					TwitchTools.handleApiResult(result, "Unsetting MOD");
				}
			} else {
				Logger.get().logError("Failed to set/unset MOD because the target user can't be found.");
			}
		} else {
			Logger.get().log(Tools.renderBoxedLog(70, "IMPORTANT\n " +
					"\nFailed to set/unset MOD status to a user." +
					"\n " +
					"\nThe plug-in is currently not yet set up. Please go to the settings of the plug-in and follow the process to connect your second account."));
		}
	}

	/**
	 * Get the image of a user, latest profile image or offline
	 * image.
	 * 
	 * option   : The type of image we want
	 * user     : The user we want to get the image
	 * value    : Possible the user value when it is set
	 **/
	public static String doGetImageOfUserToValue(String option, String user, String value) {
		if (accessToken != null && accessToken.trim().isEmpty() == false) {
			String result = TwitchTools.doGet("https://api.twitch.tv/helix/users?login=" + user, false );
			try {
				JSONObject msgObject = (JSONObject) new JSONParser().parse(result);
				if (msgObject.containsKey("data")) {
					JSONArray arr = (JSONArray)msgObject.get("data");
					if (arr.size() > 0) {
						JSONObject userObj = (JSONObject)arr.get(0);
						// Any option other than "Profile Image" returns the offline image URL.
						if (option.equalsIgnoreCase("Profile Image")) {
							if (userObj.containsKey("profile_image_url")) {
								return (String)userObj.get("profile_image_url");
							} else {
								Logger.get().logError("Could not find the profile image in the user data.");
							}
						}
						else {
							if (userObj.containsKey("offline_image_url")) {
								return (String)userObj.get("offline_image_url");
							} else {
								Logger.get().logError("Could not find the offline image in the user data.");
							}
						}
					} else {
						Logger.get().logError("Could not find the any image in the user data.");
					}
				} else {
					Logger.get().logError("Unexpected result from Twitch: " + msgObject.toJSONString());	
				}
			}
			catch (Exception e) {
				Logger.get().logError("Could not get information from Twitch about this users image information: " + e.getMessage());
			}
		} else {
			Logger.get().log(Tools.renderBoxedLog(70, "IMPORTANT\n " +
					"\nFailed to retrieve user images." +
					"\n " +
					"\nThe plug-in is currently not yet set up. Please go to the settings of the plug-in and follow the process to connect your second account."));
		}
		// null is returned on every failure path, including a missing token.
		return null;
	}

	/**
	 * Get information of a channel: the title, the game title,
	 * the game id or the first tag.
	 * 
	 * option   : The type of information we want
	 * user     : The channel we want to get the information of
	 * value    : Possible the user value when it is set
	 **/
	public static String doGetChannelInfoToValue(String option, String user, String value) {

		if (accessToken != null && accessToken.trim().isEmpty() == false) {
			String targetId = TwitchTools.getUserIdByLoginName(user);
			if (targetId != null && targetId.trim().isEmpty() == false) {
				String result = TwitchTools.doGet("https://api.twitch.tv/helix/channels?broadcaster_id=" + targetId, true );
				try {
					JSONObject msgObject = (JSONObject) new JSONParser().parse(result);
					if (msgObject.containsKey("data")) {
						JSONArray arr = (JSONArray)msgObject.get("data");
						if (arr.size() > 0) {
							JSONObject channelObj = (JSONObject)arr.get(0);
							if (option.equalsIgnoreCase("Channel Title")) {
								if (channelObj.containsKey("title")) {
									return (String)channelObj.get("title");
								} else {
									Logger.get().logError("Could not find the title of the channel");
								}
							}
							else if (option.equalsIgnoreCase("Channel Game Title")) {
								if (channelObj.containsKey("game_name")) {
									return (String)channelObj.get("game_name");
								} else {
									Logger.get().logError("Could not find the title of the channels game");
								}
							}
							else if (option.equalsIgnoreCase("Channel Game ID")) {
								if (channelObj.containsKey("game_id")) {
									return (String)channelObj.get("game_id");
								} else {
									Logger.get().logError("Could not find the id of the channels game");
								}
							}
							else {
								// Any option not matched above takes this branch. A channel with
								// an empty tag list returns "", not null.
								if (channelObj.containsKey("tags")) {
									JSONArray tagsArr = (JSONArray)channelObj.get("tags");
									if (tagsArr.size() > 0) {
										return (String)tagsArr.get(0);
									} else {
										return "";
									}
								} else {
									Logger.get().logError("Could not find the offline image in the user data.");
								}
							}
						} else {
							Logger.get().logError("Could not find the any image in the user data.");
						}
					} else {
						Logger.get().logError("Unexpected result from Twitch: " + msgObject.toJSONString());	
					}					
				}
				catch (Exception e) {
					Logger.get().logError("Could not get information from Twitch about this users image information: " + e.getMessage());
				}
					
			} else {
				Logger.get().logError("Could not get information from Twitch about this channel" );
			}
		} else {
			Logger.get().log(Tools.renderBoxedLog(70, "IMPORTANT\n " +
					"\nFailed to retrieve user images." +
					"\n " +
					"\nThe plug-in is currently not yet set up. Please go to the settings of the plug-in and follow the process to connect your second account."));
		}
		return null;
	}

	/**
	 * Do a shout out from a broadcaster, to the other
	 * broadcaster. 
	 * 
	 * from     : Can be empty, also possible to do a shout out from the mod channel
	 * to       : The channel we want to shout out
	 **/
	public static void doShoutOut(String from, String to) {
		if (accessToken != null && accessToken.trim().isEmpty() == false) {
			// A null from shouts out from the plugin user's own channel. An empty string is still
			// looked up, fails, and returns without a request.
			String fromBroadcaster = userId;
			if (from != null) {
				String targetId = TwitchTools.getUserIdByLoginName(from);
				if (targetId != null && targetId.trim().isEmpty() == false) {
					fromBroadcaster = targetId;
				} else {
					Logger.get().logError("Could not do shout out. The from broadcaster could not be found.");
					return;
				}
			}
			String toBroadcaster = TwitchTools.getUserIdByLoginName(to);
			if (toBroadcaster != null && toBroadcaster.trim().isEmpty() == false) {
				JSONObject data = new JSONObject();
				// The body is an empty JSON object, "{}"; every parameter goes in the query
				// string.
				String result = TwitchTools.doPost("https://api.twitch.tv/helix/chat/shoutouts?from_broadcaster_id=" + fromBroadcaster +  "&moderator_id=" + userId + "&to_broadcaster_id=" + toBroadcaster, data.toJSONString() );
				TwitchTools.handleApiResult(result, "Shout Out");
			} else {
				Logger.get().logError("Could not do shout out. The target broadcaster could not be found.");
				return;
			}
		} else {
			Logger.get().log(Tools.renderBoxedLog(70, "IMPORTANT\n " +
					"\nFailed to retrieve user images." +
					"\n " +
					"\nThe plug-in is currently not yet set up. Please go to the settings of the plug-in and follow the process to connect your second account."));
		}
	}

	/**
	 * Start a commercial
	 * 
	 * time     : The length in seconds of the commercial to play
	 **/
	@SuppressWarnings("unchecked")
	public static void doCommercialStart(String time) {
		if (accessToken != null && accessToken.trim().isEmpty() == false) {
			int duration = -1;
			try {
				duration = Integer.parseInt(time.trim());
			} 
			catch (Exception e) {
				Logger.get().logError("Failed to timeout user as the time is not in valid seconds.");
				return;
			}

			JSONObject data = new JSONObject();
			data.put("broadcaster_id", userId);
			data.put("length", duration);

			String result = TwitchTools.doPost("https://api.twitch.tv/helix/channels/commercial", data.toJSONString());
			TwitchTools.handleApiResult(result, "Start Commercial");
		} else {
			Logger.get().log(Tools.renderBoxedLog(70, "IMPORTANT\n " +
					"\nFailed to start commercial." +
					"\n " +
					"\nThe plug-in is currently not yet set up. Please go to the settings of the plug-in and follow the process to connect your second account."));
		}
	}

	/**
	 * Marks in a stream to easily retrieve certain moments.
	 * 
	 * desc		: a description of the marker to highlight.
	 **/
	@SuppressWarnings("unchecked")
	public static void doCreateStreamMarker(String desc) {
		if (accessToken != null && accessToken.trim().isEmpty() == false) {
			JSONObject data = new JSONObject();
			data.put("user_id", userId);
			data.put("description", desc);

			String result = TwitchTools.doPost("https://api.twitch.tv/helix/streams/markers", data.toJSONString());
			TwitchTools.handleApiResult(result, "Start Commercial");
		} else {
			Logger.get().log(Tools.renderBoxedLog(70, "IMPORTANT\n " +
					"\nFailed to create stream marker." +
					"\n " +
					"\nThe plug-in is currently not yet set up. Please go to the settings of the plug-in and follow the process to connect your second account."));
		}
	}
	
	/**
	 * Create a clip and put the link to it into a state. 
	 * 
	 * tpComm     	: The touch portal communication pipeline.
	 **/
	@SuppressWarnings("unchecked")
	public static void doCreateClip(TouchPortalCommunicator tpComm) {
		if (accessToken != null && accessToken.trim().isEmpty() == false) {
			JSONObject data = new JSONObject();
			data.put("broadcaster_id", userId);

			String result = TwitchTools.doPost("https://api.twitch.tv/helix/clips", data.toJSONString());
			// The response is parsed only when handleApiResult reports success.
			if (TwitchTools.handleApiResult(result, "Create Clip")) {
				Logger.get().log("Create Clip Raw Result: " + result);
				try {
					JSONObject json = (JSONObject) new JSONParser().parse(result);
					if (json != null && json.containsKey("data")) {
						// it is a list, to be sure we only pick the first one, if not, we don't care
						JSONArray dataArray = (JSONArray) json.get("data");
						if (dataArray != null && dataArray.size() > 0) {
							JSONObject clipObject = (JSONObject) dataArray.get(0);
							if (clipObject != null && clipObject.containsKey("edit_url")) {
								String urlEdit = (String) clipObject.get("edit_url");
								// Every "/edit" in the URL is removed, e.g. ".../SomeClip/edit"
								// becomes ".../SomeClip". The result is published in the
								// Twitch2ndLastClipUrl state.
								String urlLink = urlEdit.replace("/edit", ""); // remove the edit part, which we don't need.
								tpComm.updateState("Twitch2ndLastClipUrl", urlLink);
							} else {
								Logger.get().logError("The Create Clip did not have the expected result data components. Please contact the developer of the plugin.");
							}
						} else {
							Logger.get().logError("The Create Clip did not have the expected result data array. Please contact the developer of the plugin.");
						}
					}
				} catch(Exception e) {
					Logger.get().logError("Could not parse the return data. Could not make internal references to predictions. Ending predictions will not work using the title because of this.");
				}
			}
		} else {
			Logger.get().log(Tools.renderBoxedLog(70, "IMPORTANT\n " +
					"\nFailed to create clip." +
					"\n " +
					"\nThe plug-in is currently not yet set up. Please go to the settings of the plug-in and follow the process to connect your second account."));
		}
	}

    /**
     * Create a poll on Twitch by passing a set title and duration 
     * together with the options you want to occur on the poll.
     * 
     * title            : The title of the poll you want to put to vote.
     * duration         : The duration in seconds for the poll.
     * option1..5       : Them voting options.
     * cpExtraVote      : the channel points to gain per extra vote.
     **/
    @SuppressWarnings("unchecked")
	public static void doCreatePoll(String title, String duration, String option1, String option2, String option3, String option4, String option5, String cpExtraVote) {
		if (accessToken != null && accessToken.trim().isEmpty() == false) {
			// Grouping all the items seperate, not sure if there are more options left or middle ones are empty
			JSONArray choices = new JSONArray();
			// Blank options are skipped and the order is kept. For example, filling only option1
			// and option3 gives two choices in that order.
			if (option1 != null && option1.trim().isEmpty() == false) {
				JSONObject optionObject = new JSONObject();
				optionObject.put("title", option1);
				choices.add(optionObject);
			}
			if (option2 != null && option2.trim().isEmpty() == false) {
				JSONObject optionObject = new JSONObject();
				optionObject.put("title", option2);
				choices.add(optionObject);
			}
			if (option3 != null && option3.trim().isEmpty() == false) {
				JSONObject optionObject = new JSONObject();
				optionObject.put("title", option3);
				choices.add(optionObject);
			}
			if (option4 != null && option4.trim().isEmpty() == false) {
				JSONObject optionObject = new JSONObject();
				optionObject.put("title", option4);
				choices.add(optionObject);
			}
			if (option5 != null && option5.trim().isEmpty() == false) {
				JSONObject optionObject = new JSONObject();
				optionObject.put("title", option5);
				choices.add(optionObject);
			}

			int dur = 60 * 10;
			try {
				// duration is not trimmed here, so " 60" fails to parse and no poll is created.
				// The default of 600 is never sent.
				dur = Integer.parseInt(duration);
			} catch (Exception ex) {
				Logger.get().logError("The given duration for the poll creation is invalid, please use valid duration between 15 and 1800 seconds.");
				return;
			}

			JSONObject data = new JSONObject();
			data.put("broadcaster_id", userId);
			data.put("title", title);
			data.put("duration", dur);
			data.put("choices", choices);

			// A blank cpExtraVote leaves channel point voting out of the body entirely.
			if (cpExtraVote != null && cpExtraVote.trim().isEmpty() == false) {
				int cpVote = 1;
				try {
					cpVote = Integer.parseInt(cpExtraVote);
				} catch (Exception ex) {
					Logger.get().logError("The given channel points per vote is not specified correctly. Either it should be empty (meaning no additional votes can be done) or it should be between 1 and 1000000.");
					return;
				}
				data.put("channel_points_voting_enabled", true); // if the cpExtraVote is set. We allow voting using channel points.
				data.put("channel_points_per_vote", cpVote);
			}

			String result = TwitchTools.doPost("https://api.twitch.tv/helix/polls", data.toJSONString());
			TwitchTools.handleApiResult(result, "Create Poll");
		} else {
			Logger.get().log(Tools.renderBoxedLog(70, "IMPORTANT\n " +
					"\nFailed to create poll." +
					"\n " +
					"\nThe plug-in is currently not yet set up. Please go to the settings of the plug-in and follow the process to connect your second account."));
		}
	}
	
    /**
     * Ending a poll, we can forcefully end it but also just 
     * archive the poll.
     * 
     * pollId    	: 	The id of the poll we can retrieve from the 
     * 				  	create poll function.
     * 
     * pollEndStatus: 	The status to end the poll with.
     **/
    @SuppressWarnings("unchecked")
	public static void doEndPoll(String pollId, String pollEndStatus) {
		if (accessToken != null && accessToken.trim().isEmpty() == false) {			
			JSONObject data = new JSONObject();
			data.put("broadcaster_id", userId);
			data.put("id", pollId);
			data.put("status", pollEndStatus);

			String result = TwitchTools.doPatch("https://api.twitch.tv/helix/polls", data.toJSONString());
			TwitchTools.handleApiResult(result, "End Poll");
		} else {
			Logger.get().log(Tools.renderBoxedLog(70, "IMPORTANT\n " +
					"\nFailed to end poll." +
					"\n " +
					"\nThe plug-in is currently not yet set up. Please go to the settings of the plug-in and follow the process to connect your second account."));
		}
	}

	@SuppressWarnings("unchecked")
	public static boolean subscribeToEventSub(String sessionId, String type,  String version, JSONObject condition) {
		// Without a token, no request is made and false is returned. sessionId must belong to the
		// current EventSub websocket session, or Twitch rejects the subscription.
		if (accessToken != null && accessToken.trim().isEmpty() == false) {			
			JSONObject transport = new JSONObject();
			transport.put("method", "websocket");
			transport.put("session_id", sessionId);

			JSONObject message = new JSONObject();
			message.put("type", type);
			message.put("version", version);
			message.put("condition", condition);
			message.put("transport", transport);

			String result = TwitchTools.doPost("https://api.twitch.tv/helix/eventsub/subscriptions", message.toJSONString());
			return TwitchTools.handleApiResult(result, "EventSub Subscription (" + type + ")");
		}
		return false;
	}

	/**
	 * Start self monitoring, getting information of the
	 * user we have connected with and look at the state.
	 * 
	 * tpComm		 : The touch portal pipe that we use to 
	 * 				   communicate with touch portal about
	 * 				   our main channel.
	 **/
	public static void startSelfMonitoring(TouchPortalCommunicator tpComm) {
		// This uses userLogin, which updateUserInfo fills. If it is called before a successful
		// updateUserInfo, the channel name is "" and the per-tick id lookup gets an empty login.
		startCounterMonitoring(userLogin, tpComm, true);
	}

	/**
	 * Starting to monitor a channel for its chat and 
	 * its counters.
	 * 
	 * channelName	 : The channel to start monitoring.
	 * tpComm		 : The touch portal pipe that we use to 
	 * 				   communicate with touch portal about
	 * 				   our main channel.
	 * twitchListener: Our main method to relay info from
	 * 				   this method back to the plugin.
	 **/
	public static void startMonitoring(String channelName, TouchPortalCommunicator tpComm, TwitchEventListener twitchListener) {
		// Each call schedules a new counter task, even when chat monitoring for the channel
		// already exists.
		startChatMonitoring(channelName, tpComm, twitchListener);
		startCounterMonitoring(channelName, tpComm, false);
	}
	
	/**
	 * Starting to monitor a channel for viewer count, follow
	 * count and chatters count.
	 * 
	 * channelName	: The channel to start monitoring.
	 * tpComm		: The touch portal pipe that we use to 
	 * 				  communicate with touch portal about
	 * 				  our main channel.
	 * isSelf		: Boolean indicating if this channel is
	 * 				  the main channel or not.
	 **/
	public static void startCounterMonitoring(String channelName, TouchPortalCommunicator tpComm, boolean isSelf) {

		if (isSelf == false) {
			// Only channels other than the plugin user's own get these dynamic states. Each id is
			// the prefix plus the channel login, and each starts at "-1". The plugin user's own
			// channel writes to the fixed Twitch2nd… state ids instead.
			tpComm.createState("tw2ndFollowCount" + channelName, "Follow Count of " + channelName, "-1", channelName);
			tpComm.createState("tw2ndChatterCount" + channelName, "Chatter Count of " + channelName, "-1",channelName);
			tpComm.createState("tw2ndViewerCount" + channelName, "Viewer Count of " + channelName, "-1",channelName);
		}
		
		// Runnable that is only defined on the current state of the channelName 
		Runnable counterUpdater = new Runnable() {
			@Override
			public void run() {
				// The token is checked on every tick rather than once at scheduling, so a task
				// started before authentication simply does nothing until a token is set.
				// channelName and isSelf are fixed when the task is created, but userId is read
				// fresh on every run.
				if (accessToken != null && accessToken.trim().isEmpty() == false) {
					// Getting the id for the target user
					String targetId = TwitchTools.getUserIdByLoginName(channelName);
					if (targetId != null && targetId.trim().isEmpty() == false) {
						JSONObject resultJson;
						String result;

						result = TwitchTools.doGet("https://api.twitch.tv/helix/streams?user_id=" + targetId, true );
						try {
							resultJson = (JSONObject) new JSONParser().parse(result);
							if (resultJson.containsKey("data")) {
								 // When the channel is live, "data" holds one stream object and
								 // resultJson is replaced by it. When the channel is offline, the
								 // array is empty and resultJson stays the outer response. That
								 // response has no viewer_count, so the state falls back to "-1".
								 JSONArray arr =  (JSONArray)resultJson.get("data");
								 if (arr.size() > 0) {
									resultJson = (JSONObject)arr.get(0);
								 }
							}

							if (resultJson.containsKey("viewer_count")) {
								// json-simple parses JSON integers as Long, so the casts here and
								// for "total" and "points" must stay Long. A casting error is
								// caught and logged, and the state keeps its old value.
								long total = (Long)resultJson.get("viewer_count");
								if (isSelf) {
									tpComm.updateState("Twitch2ndViewerCount", String.valueOf(total));
								} else {
									tpComm.updateState("tw2ndViewerCount" + channelName, String.valueOf(total));
								}
							} else {
								if (isSelf) {
									tpComm.updateState("Twitch2ndViewerCount", "-1");
								} else {
									tpComm.updateState("tw2ndViewerCount" + channelName, "-1");
								}
							}
						} catch (Exception e) {
							Logger.get().logError("Updating viewer count for " + channelName + " failed, reason: " + e.getMessage());	
						}


						result = TwitchTools.doGet("https://api.twitch.tv/helix/channels/followers?broadcaster_id=" + targetId, true );
						try {
							resultJson = (JSONObject) new JSONParser().parse(result);
							if (resultJson.containsKey("total")) {
								long total = (Long)resultJson.get("total");
								if (isSelf) {
									tpComm.updateState("Twitch2ndFollowCount", String.valueOf(total));
								} else {
									tpComm.updateState("tw2ndFollowCount" + channelName, String.valueOf(total));
								}
							} else {
								Logger.get().logError("Updating follower count for " + channelName + " failed, result did not have the expected content.");	
							}
						} catch (Exception e) {
							Logger.get().logError("Updating follower count for " + channelName + " failed, reason: " + e.getMessage());	
						}

						// The chatters endpoint requires a moderator id, so the plugin user must
						// moderate the monitored channel. Otherwise the response lacks "total" and
						// an error is logged on every tick.
						result = TwitchTools.doGet("https://api.twitch.tv/helix/chat/chatters?broadcaster_id=" + targetId + "&moderator_id=" + userId, true );
						try {							
							resultJson = (JSONObject) new JSONParser().parse(result);
							if (resultJson.containsKey("total")) {
								long total = (Long)resultJson.get("total");
								if (isSelf) {
									tpComm.updateState("Twitch2ndChatterCount", String.valueOf(total));
								} else {
									tpComm.updateState("tw2ndChatterCount" + channelName, String.valueOf(total));
								}
							} else {
								Logger.get().logError("Updating chatter count for " + channelName + " failed, result did not have the expected content.");	
							}
						} catch (Exception e) {
							Logger.get().logError("Updating chatter count for " + channelName + " failed, reason: " + e.getMessage());	
						}

						// The subscription requests use userId, not targetId. They only run when
						// isSelf is true, where the monitored channel is the plugin user's own.
						if (isSelf) {
							// Updating the subscribers counter
							result = TwitchTools.doGet("https://api.twitch.tv/helix/subscriptions?broadcaster_id=" + userId, true );
							try {
								resultJson = (JSONObject) new JSONParser().parse(result);
								if (resultJson.containsKey("total")) {
									long total = (Long)resultJson.get("total");
									tpComm.updateState("Twitch2ndSubscriberCount", String.valueOf(total));
								} else {
									Logger.get().logError("Updating subscriber count failed, result did not have the expected content.");	
								}
							} catch (Exception e) {
								Logger.get().logError("Updating subscriber count failed, reason: " + e.getMessage());	
							}
							// The "points" value is read from the same subscriptions response that
							// was parsed just above. There is no second request.
							try {
								resultJson = (JSONObject) new JSONParser().parse(result);
								if (resultJson.containsKey("points")) {
									long total = (Long)resultJson.get("points");
									tpComm.updateState("Twitch2ndSubscriberPoint", String.valueOf(total));
								} else {
									Logger.get().logError("Updating subscriber points failed, result did not have the expected content.");	
								}
							} catch (Exception e) {
								Logger.get().logError("Updating subscriber points failed, reason: " + e.getMessage());	
							}
						}
					}
				}
			}
		};

		// Now the task is scheduled, before we only had the runnable. Scheduling it does the trick to run it
		// At a steady state.
		ScheduledFuture<?> future = executor.scheduleAtFixedRate(counterUpdater, 0, 5, TimeUnit.SECONDS);
		// The first run starts at once, and later runs follow every 5 seconds on the shared pool.
		// A run never overlaps the previous one; if it takes longer than the period, the next run
		// starts late. An exception that escapes run() stops all further runs of this task, which
		// is why every request above catches its own errors. tasks keeps only the latest future
		// per channel name, so a second call for the same channel leaves the earlier future out of
		// reach of forceResetCounterUpdaters and shutdown.
		tasks.put(channelName, future);
	}
	
	/**
	 * WebSocket connector for establishing a new message monitor for the given
	 * channel.
	 * 
	 * channelName	: The channel to start monitoring.
	 * tpComm		: The touch portal pipe that we use to 
	 * 				  communicate with touch portal about
	 * 				  our main channel.
	 * twitchListener: Our main method to relay info from
	 * 				   this method back to the plugin.
	 **/
	public static void startChatMonitoring(String channelName, TouchPortalCommunicator tpComm, TwitchEventListener twitchListener) {
		Logger.get().log("Check if we are monitoring chat on " + channelName);

		// Existing clients are reused, so calling this again for the same channel does not open a
		// second connection. Creating a client does not connect it here; tryInitialConnect
		// connects every client in modClients.
		WebSocketChatModChannel client = modClients.get(channelName);
		if (client == null) {
			Logger.get().log("Start chat monitoring for " + channelName);
			client = new WebSocketChatModChannel(channelName);
			modClients.put(channelName, client);
		} 
		// link runs on every call, so the latest tpComm and listener replace the earlier ones for
		// this channel.
		client.link(tpComm, twitchListener);
	}

	/**
	 * Sending messages to one of the mod channels
	 * 
	 * channelName	: The channel to send the message to.
	 * message		: The whole message to send.
	 **/
	public static void doSendModChatMessage(String channelName, String message) {
		// Messages to a channel without a registered client are dropped without a log entry.
		WebSocketChatModChannel client = modClients.get(channelName);
		if (client != null) {
			client.doSendChatMessage(message);
		}
	}

	/**
	 * Force all mod chat connections to refresh and 
	 * reconnect, even when they are up.
	 * 
	 **/
	public static void forceReconnectAllModChatChannels() {
		for (Map.Entry<String, WebSocketChatModChannel> entry: modClients.entrySet()) {	
			WebSocketChatModChannel client = entry.getValue();
			if (client != null) {
				client.forceRefreshAndReconnect();
			}
		}
	}
	
	/**
	 * Cancel all counter timers and restart them for the mod channels.
	 * 
	 * @param tpComm	 : The touch portal pipe that we use to 
	 * 				       communicate with touch portal about
	 * 				       our main channel.
	 **/
	public static void forceResetCounterUpdaters(TouchPortalCommunicator tpComm) {

		// Every scheduled task is cancelled, including the self task started by
		// startSelfMonitoring. Only channels that have a chat client in modClients get a new task
		// below, with isSelf false, so the self counters are not restarted here.
		for (ScheduledFuture<?> future : tasks.values()) { 
			// cancel(true) interrupts a run that is in progress, so a tick can stop between two of
			// its requests.
			future.cancel(true);
		}
		tasks.clear();
		
		
		for (Map.Entry<String, WebSocketChatModChannel> entry: modClients.entrySet()) {	
			startCounterMonitoring(entry.getKey(), tpComm, false);
		}
	}

	public static void shutdown() {
		// closingg all chat clients of all mod channels
		for (Map.Entry<String, WebSocketChatModChannel> entry: modClients.entrySet()) {	
			// The clients are closed but stay in modClients. A later forceResetCounterUpdaters or
			// tryInitialConnect still iterates over them.
			WebSocketChatModChannel client = entry.getValue();
			if (client != null) {
				client.close();
			}
		}

		// closing all timer tasks for the counts.
		for (ScheduledFuture<?> future : tasks.values()) { 
			future.cancel(true);
		}

		// After shutdownNow the executor accepts no new tasks. Any later startCounterMonitoring
		// call would be rejected by scheduleAtFixedRate, so this must be the last call on the
		// class.
		executor.shutdownNow();
		tasks.clear();
	}

    /**
     * Create a prediction on Twitch by passing a set title and duration 
     * together with the options you want to occur on the prediction.
     * 
     * title            : The title of the prediction you want to put to vote.
     * duration         : The duration in seconds for the prediction.
     * prediction[1-10]  : The different choices for the viewers to predict.
     **/
    @SuppressWarnings("unchecked")
	public static void doCreatePrediction(String title, String duration, String prediction1, String prediction2, String prediction3, String prediction4, String prediction5, String prediction6, String prediction7, String prediction8, String prediction9, String prediction10) {
		if (accessToken != null && accessToken.trim().isEmpty() == false) {			
			int dur = 60;
			try {
				dur = Integer.parseInt(duration);
			} catch (Exception ex) {
				Logger.get().logError("The given duration for the prediction creation is invalid, please use valid duration between 30 and 1800 seconds.");
				return;
			}

			// Grouping all the items seperate, not sure if there are more options left or middle ones are empty
			ArrayList<String> predictions = new ArrayList<>(Arrays.asList(prediction1, prediction2, prediction3, prediction4, prediction5, prediction6, prediction7, prediction8, prediction9, prediction10));
			// Null and blank predictions are skipped and the order is kept. Arrays.asList accepts
			// the null entries.
			JSONArray predictionsJsonArray = new JSONArray();
			for (String prediction : predictions) {
				if (prediction != null && prediction.trim().isEmpty() == false) {
					JSONObject item = new JSONObject();
					item.put("title", prediction);
					predictionsJsonArray.add(item);
				}
			}

			JSONObject data = new JSONObject();
			data.put("broadcaster_id", userId);
			data.put("title", title);
			data.put("prediction_window", dur);
			data.put("outcomes", predictionsJsonArray);

			String result = TwitchTools.doPost("https://api.twitch.tv/helix/predictions", data.toJSONString());	
			// The id mapping is stored only after a successful create. Otherwise doEndPrediction
			// cannot resolve winner titles for this prediction.
			if (TwitchTools.handleApiResult(result, "Create Prediction")) {
				Logger.get().log("Prediction Raw Result: " + result);
				try {
					// internal database to map prediction title -> prediction id mapping
					// it is not available in the state 
					JSONObject json = (JSONObject) new JSONParser().parse(result);
					if (json != null && json.containsKey("data")) {
						// it is a list, to be sure we only pick the first one, if not, we don't care
						JSONArray dataArray = (JSONArray) json.get("data");
						if (dataArray != null && dataArray.size() > 0) {
							// When the response has no id, outcomes are stored under the prefix
							// "error_".
							String predictionId = "error";
							JSONObject predictionObject = (JSONObject) dataArray.get(0);
							
							if (predictionObject != null && predictionObject.containsKey("id")) {
								predictionId = (String) predictionObject.get("id");
							}
							if (predictionObject != null && predictionObject.containsKey("outcomes")) {
								JSONArray outcomesArray = (JSONArray) predictionObject.get("outcomes");
								if (outcomesArray != null ) {
									for (int i = 0; i < outcomesArray.size(); i++) {
										JSONObject predictionItem = (JSONObject) outcomesArray.get(i);
										if (predictionItem != null) {
											// An outcome that is missing its title or id becomes
											// "" and is not stored.
											String predictionItemTitle = predictionItem.containsKey("title") ? (String) predictionItem.get("title") : "";
											String predictionItemId = predictionItem.containsKey("id") ? (String) predictionItem.get("id") : "";
					
											if (predictionItemTitle.trim().isEmpty() == false && predictionItemId.trim().isEmpty() == false) {
												// The key is the prediction id, an underscore and
												// the outcome title, e.g. id "abc" with outcome
												// "Yes" gives "abc_Yes". doEndPrediction rebuilds
												// exactly this string from its arguments, so both
												// sides must keep the same format. Two outcomes with
												// the same title in one prediction share a key, and
												// the later id wins.
												predictionIds.put(predictionId + "_" + predictionItemTitle, predictionItemId);
											}
										}
									}
								}
							}
						}
					}
				} catch(Exception e) {
					Logger.get().logError("Could not parse the return data. Could not make internal references to predictions. Ending predictions will not work using the title because of this.");
				}
			}
		} else {
			Logger.get().log(Tools.renderBoxedLog(70, "IMPORTANT\n " +
					"\nFailed to end poll." +
					"\n " +
					"\nThe plug-in is currently not yet set up. Please go to the settings of the plug-in and follow the process to connect your second account."));
		}
	}
	
    /**
     * Ending a prediction, looking up the winning outcome id
     * by its title.
     * 
     * predictionId    	: 	The id of the prediction we can retrieve 	from the create Prediction function.
     * status   		: 	The status to end the prediction with.
     * winnerTitle		:	the title of the selected winner
     **/
    @SuppressWarnings("unchecked")
	public static void doEndPrediction(String predictionId, String status, String winnerTitle) {
		if (accessToken != null && accessToken.trim().isEmpty() == false) {			
			Logger.get().log("Trying to retrieve the winner id for :" + winnerTitle);
			
			Logger.get().log("Internal :" + predictionId + "_" + winnerTitle);

			// This lookup only finds outcomes created by doCreatePrediction in this process,
			// because predictionIds lives in memory. For an unknown id or title the lookup yields
			// null, and winning_outcome_id is then put into the body with a null value.
			String twitchWinnerId = predictionIds.get(predictionId + "_" + winnerTitle);

			Logger.get().log("Internal :" + twitchWinnerId);
			
			JSONObject data = new JSONObject();
			data.put("broadcaster_id", userId);
			data.put("id", predictionId);
			data.put("status", status);
			data.put("winning_outcome_id", twitchWinnerId);
			
			String result = TwitchTools.doPatch("https://api.twitch.tv/helix/predictions", data.toJSONString());
			TwitchTools.handleApiResult(result, "End Prediction");
		} else {
			Logger.get().log(Tools.renderBoxedLog(70, "IMPORTANT\n " +
					"\nFailed to end poll." +
					"\n " +
					"\nThe plug-in is currently not yet set up. Please go to the settings of the plug-in and follow the process to connect your second account."));
		}
	}

	public static void link(TwitchEventListener newListener) {
		// This replaces any earlier listener. A null listener stops updateUserInfo from notifying
		// anyone.
		twitchListener = newListener;
	}
}
