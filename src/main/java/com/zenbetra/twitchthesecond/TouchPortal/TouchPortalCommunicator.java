/*
 * Connects to Touch Portal over one local socket, sends the pair message, then reads one JSON
 * message per line and hands each, by its "type", to the TpMessageListener until closePlugin
 * arrives or the socket ends, after which the process exits. The outbound methods each build one
 * JSON object and pass it to send(), which may be called from other threads while run() is
 * reading. run() and send() share the writer under this object's monitor, and writer stays null
 * until run() has connected, so anything sent before that is dropped with a warning.
 */
package com.zenbetra.twitchthesecond.TouchPortal;

import com.zenbetra.twitchthesecond.Main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * The link to Touch Portal: one socket to 127.0.0.1:12136 carrying one JSON message a line each
 * way. run() pairs, then reads until Touch Portal says closePlugin or closes the socket, and
 * then ends the process.
 */
@SuppressWarnings("unchecked")
public class TouchPortalCommunicator implements Runnable {

	public static final String TP_HOST = "127.0.0.1";
	public static final int TP_PORT = 12136;

	private final TpMessageListener listener;
	/**
	 * Set only in run(); if the Socket constructor throws, it stays null and the close() below
	 * throws, which its empty catch absorbs.
	 */
	private Socket socket = null;
	/**
	 * Guarded by this object's monitor: assigned in run() and used by the synchronized send().
	 */
	private Writer writer = null;

	public TouchPortalCommunicator(TpMessageListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		try {
			socket = new Socket(TP_HOST, TP_PORT);
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			// Taking the same lock as send() makes the new writer visible to threads that call the
			// outbound methods.
			synchronized (this) {
				writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			}
			JSONObject pair = new JSONObject();
			pair.put("type", "pair");
			pair.put("id", Main.PLUGIN_ID);
			// Pairing goes out before anything is read, and through send() so it is serialised
			// like every other message.
			send(pair);

			String line;
			// readLine returns null when Touch Portal closes the socket; blank lines are skipped
			// without dispatch, and dispatch returning false (closePlugin) ends the loop.
			while ((line = reader.readLine()) != null) {
				if (line.trim().isEmpty() == false && dispatch(line) == false) {
					break;
				}
			}
		} catch (Exception e) {
			// A refused connection lands here as well, so it also falls through to the exit below.
			Logger.get().logError("Touch Portal connection failed: " + e.getMessage());
		}
		Logger.get().log("Touch Portal connection ended, stopping the plug-in.");
		try {
			socket.close();
		} catch (Exception ignored) {}
		// The Twitch connections keep thread pools and timers that are not daemon threads.
		System.exit(0);
	}

	/**
	 * Hands one message to the listener. Returns false once Touch Portal asked the plug-in to
	 * close. A failing callback is logged and reading goes on.
	 */
	private boolean dispatch(String line) {
		try {
			// A line that parses to something other than an object throws ClassCastException,
			// which the catch below logs before reading continues.
			JSONObject data = (JSONObject) new JSONParser().parse(line);
			String type = (String) data.get("type");
			// A missing "type" becomes "", so it reaches the default branch instead of making the
			// string switch throw NullPointerException.
			switch (type == null ? "" : type) {
			case "info":
				listener.onPairedMsgReceived(data);
				break;
			case "settings":
				listener.onSettingsUpdateReceived(data);
				break;
			// The listener runs before false is returned, so its cleanup happens before run()
			// closes the socket and exits.
			case "closePlugin":
				listener.onCloseMsgReceived();
				return false;
			case "action":
				listener.onActionMsgReceived(data);
				break;
			case "actionToValue":
				listener.onActionToValueMsgReceived(data);
				break;
			case "connectorChange":
				listener.onConnectorChangeMsgReceived(data);
				break;
			case "shortConnectorIdNotification":
				listener.onShortConnectorIdMsgReceived(data);
				break;
			case "listChange":
				// Flattens "values" into pairs; for example [{"id":"a","value":"1"}] gives one
				// KeyValuePair("a", "1"), and a missing or non-array "values" gives an empty list.
				ArrayList<KeyValuePair> values = new ArrayList<KeyValuePair>();
				if (data.get("values") instanceof JSONArray) {
					for (Object value : (JSONArray) data.get("values")) {
						JSONObject pair = (JSONObject) value;
						values.add(new KeyValuePair((String) pair.get("id"), (String) pair.get("value")));
					}
				}
				// changedKeys always holds exactly one entry, the message's listId, which is null
				// when the message has none.
				ArrayList<String> changedKeys = new ArrayList<String>();
				changedKeys.add((String) data.get("listId"));
				listener.onListChangeMsgReceived((String) data.get("actionId"), (String) data.get("instanceId"), values, changedKeys, data);
				break;
			case "broadcast":
				listener.onBroadcastReceived(data);
				break;
			case "notificationOptionClicked":
				listener.onNotificationOptionClickedReceived(data);
				break;
			default:
				Logger.get().logWarn("Unknown message from Touch Portal: " + line);
			}
		} catch (Exception e) {
			Logger.get().logError("Handling the Touch Portal message failed (" + e + "): " + line);
		}
		return true;
	}

	public void updateState(String id, String value) {
		JSONObject message = new JSONObject();
		message.put("type", "stateUpdate");
		message.put("id", id);
		message.put("value", value);
		send(message);
	}

	public void createState(String id, String desc, String defaultValue, String parentGroup) {
		JSONObject message = new JSONObject();
		message.put("type", "createState");
		message.put("id", id);
		message.put("desc", desc);
		message.put("defaultValue", defaultValue);
		message.put("parentGroup", parentGroup);
		send(message);
	}

	public void updateChoiceList(String id, ArrayList<String> list) {
		JSONArray value = new JSONArray();
		value.addAll(list);
		JSONObject message = new JSONObject();
		message.put("type", "choiceUpdate");
		message.put("id", id);
		message.put("value", value);
		send(message);
	}

	public void triggerEvent(String eventId, JSONObject states) {
		JSONObject message = new JSONObject();
		message.put("type", "triggerEvent");
		message.put("eventId", eventId);
		message.put("states", states);
		send(message);
	}

	/**
	 * Answers an action that asked for a value: the refId Touch Portal sent, and the value.
	 */
	public void sendCallback(String refId, String value) {
		JSONObject message = new JSONObject();
		message.put("type", "callback");
		message.put("refId", refId);
		message.put("value", value);
		send(message);
	}

	/**
	 * Synchronized so that lines written from different threads never interleave; the trailing
	 * newline ends the message for Touch Portal's line reading, and flush sends it at once. A
	 * write failure is only logged, never thrown to the caller.
	 */
	private synchronized void send(JSONObject message) {
		if (writer == null) {
			Logger.get().logWarn("Not connected to Touch Portal, dropped: " + message.toJSONString());
			return;
		}
		try {
			writer.write(message.toJSONString() + "\n");
			writer.flush();
		} catch (Exception e) {
			Logger.get().logError("Sending to Touch Portal failed: " + e.getMessage());
		}
	}
}
