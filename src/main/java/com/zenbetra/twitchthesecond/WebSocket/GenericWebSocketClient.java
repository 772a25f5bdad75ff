package com.zenbetra.twitchthesecond.WebSocket;

import com.zenbetra.twitchthesecond.TouchPortal.Logger;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * One WebSocket connection (ws or wss, with the JVM's default TLS settings) that reports to a
 * WebSocketEventListener. A connect that fails reaches the listener as an error whose message
 * contains "Connection failed", then as a close. A close asked for through close() is not
 * reported, since the owner already knows of it.
 */
public class GenericWebSocketClient {

	private final WebSocketEventListener listener;
	private WebSocketClient client = null;
	private volatile boolean wasOpened = false;
	private volatile boolean isClosedByOwner = false;

	public GenericWebSocketClient(WebSocketEventListener listener) {
		this.listener = listener;
	}

	public void connectToServer(URI uri) {
		client = new WebSocketClient(uri) {
			@Override
			public void onOpen(ServerHandshake handshake) {
				wasOpened = true;
				listener.onOpen();
			}

			@Override
			public void onMessage(String message) {
				listener.onMessage(message);
			}

			@Override
			public void onError(Exception ex) {
				if (isClosedByOwner) {
					return;
				}
				String reason = ex.getMessage() == null ? ex.toString() : ex.getMessage();
				listener.onError(new Exception(wasOpened ? reason : "Connection failed: " + reason, ex));
			}

			@Override
			public void onClose(int code, String reason, boolean remote) {
				if (isClosedByOwner == false) {
					listener.onClose(reason == null ? "" : reason, String.valueOf(code));
				}
			}
		};
		client.connect();
	}

	public void sendMessage(String message) {
		if (client == null || client.isOpen() == false) {
			Logger.get().logWarn("WebSocket is not open, message dropped: " + message);
			return;
		}
		client.send(message);
	}

	public void close() {
		isClosedByOwner = true;
		if (client != null) {
			client.close();
		}
	}
}
