package com.zenbetra.twitchthesecond.WebSocket;

/**
 * Callbacks of one GenericWebSocketClient. reason, code and the error's message are never null.
 */
public interface WebSocketEventListener {
	void onOpen();
	void onMessage(String message);
	void onError(Throwable error);
	void onClose(String reason, String code);
}
