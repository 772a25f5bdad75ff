package com.zenbetra.twitchthesecond;

import com.zenbetra.twitchthesecond.TouchPortal.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Hands each received message to its consumer on one worker thread, in the order received, so the
 * socket's thread never waits on the handling.
 */
public class WebSocketMessageProcessor {

	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private final Consumer<String> consumer;

	public WebSocketMessageProcessor(Consumer<String> consumer) {
		this.consumer = consumer;
	}

	public void enqueue(String message) {
		worker.execute(() -> {
			try {
				consumer.accept(message);
			} catch (Exception e) {
				Logger.get().logError("Processing a WebSocket message failed (" + e + "): " + message);
			}
		});
	}
}
