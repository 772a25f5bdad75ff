/*
 * Receives the messages of Touch Portal: TouchPortalCommunicator calls the method matching each
 * message's type on its reading thread, and calls none for an unknown type.
 */
package com.zenbetra.twitchthesecond.TouchPortal;

import java.util.ArrayList;

import org.json.simple.JSONObject;

/**
 * Callbacks for the messages Touch Portal sends, one per message type.
 */
public interface TpMessageListener {
	void onPairedMsgReceived(JSONObject data);
	void onSettingsUpdateReceived(JSONObject json);
	void onCloseMsgReceived();
	void onActionMsgReceived(JSONObject data);
	void onActionToValueMsgReceived(JSONObject data);
	void onConnectorChangeMsgReceived(JSONObject data);
	void onShortConnectorIdMsgReceived(JSONObject data);
	/**
	 * values are the pairs from the message's "values" array, and changedKeys holds only its
	 * listId.
	 */
	void onListChangeMsgReceived(String actionId, String instanceId, ArrayList<KeyValuePair> values, ArrayList<String> changedKeys, JSONObject data);
	void onBroadcastReceived(JSONObject data);
	void onNotificationOptionClickedReceived(JSONObject data);
}
