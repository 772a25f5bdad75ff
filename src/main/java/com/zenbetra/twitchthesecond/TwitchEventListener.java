/*
 * Callback pair for delivering chat state objects and user identity details.
 */
package com.zenbetra.twitchthesecond;

import org.json.simple.JSONObject;

public interface TwitchEventListener {
    void onNewChatMessage(JSONObject chatStates);
    void onNewUserInfo(String id, String login, String name);
}
