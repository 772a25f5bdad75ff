package com.zenbetra.twitchthesecond;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.java_websocket.client.WebSocketClient;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Runs the stand-ins and the plug-in as processes of their own, the plug-in as Touch Portal starts
 * it (through Main), reaching the Twitch stand-in through the hosts file and trust store.
 */
@SuppressWarnings("unchecked")
class StandIns {

	static final String CLASSPATH = String.join(File.pathSeparator, location(Main.class), location(JSONObject.class),
			location(WebSocketClient.class), location(org.slf4j.LoggerFactory.class));

	static Proc twitch = null;

	private static String location(Class<?> type) {
		try {
			return Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The Twitch stand-in, started once for all tests and stopped with the test JVM. */
	static synchronized void startTwitch() {
		if (twitch == null) {
			twitch = new Proc("java", "-cp", CLASSPATH, "stubs/TwitchStandIn.java", "stubs/twitch-data.json");
			twitch.await(line -> line.contains("TwitchStandIn ready"), 60);
			Runtime.getRuntime().addShutdownHook(new Thread(twitch::stop));
		}
	}

	static JSONObject twitchState() {
		return (JSONObject) parse(http("GET", "/state", null));
	}

	/** Whether a chat connection of this login has joined the channel. */
	static boolean joined(String login, String channel) {
		JSONArray logins = (JSONArray) ((JSONObject) twitchState().get("chat_joins")).get(channel);
		return logins != null && logins.contains(login);
	}

	static JSONObject trigger(String json) {
		return (JSONObject) parse(http("POST", "/trigger", json));
	}

	private static String http(String method, String path, String body) {
		try {
			HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:8089" + path))
					.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)).build();
			return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static Object parse(String json) {
		try {
			return new JSONParser().parse(json);
		} catch (Exception e) {
			return null;
		}
	}

	/** Retries until the supplier gives a value other than null and false, or fails after the time. */
	static <T> T eventually(Supplier<T> check, int seconds, String what) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			T value = null;
			try {
				value = check.get();
			} catch (RuntimeException ignored) {}
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			sleep(200);
		}
		return fail("Timed out waiting for " + what);
	}

	static String read(Path file) {
		try {
			return Files.readString(file);
		} catch (Exception e) {
			return null;
		}
	}

	static void sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ignored) {}
	}

	/** A process whose output lines are kept for the test to look through. */
	static class Proc {
		final Process process;
		final List<String> lines = new ArrayList<>();
		private final Writer input;

		Proc(String... command) {
			this(new ProcessBuilder(command));
		}

		Proc(ProcessBuilder builder) {
			try {
				process = builder.redirectErrorStream(true).start();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			input = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
			Thread reader = new Thread(() -> {
				try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
					String line;
					while ((line = out.readLine()) != null) {
						synchronized (lines) {
							lines.add(line);
						}
					}
				} catch (Exception ignored) {}
			});
			reader.setDaemon(true);
			reader.start();
		}

		int mark() {
			synchronized (lines) {
				return lines.size();
			}
		}

		/** The first line from index "from" on that matches, waiting for it up to the given time. */
		String await(int from, Predicate<String> match, int seconds) {
			return eventually(() -> {
				synchronized (lines) {
					return lines.subList(Math.min(from, lines.size()), lines.size()).stream().filter(match).findFirst().orElse(null);
				}
			}, seconds, "a line in the output of " + Arrays.toString(process.info().arguments().orElse(new String[0])));
		}

		String await(Predicate<String> match, int seconds) {
			return await(0, match, seconds);
		}

		boolean has(int from, Predicate<String> match) {
			synchronized (lines) {
				return lines.subList(Math.min(from, lines.size()), lines.size()).stream().anyMatch(match);
			}
		}

		void send(String line) {
			try {
				input.write(line + "\n");
				input.flush();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		void stop() {
			process.destroy();
			try {
				process.waitFor();
			} catch (InterruptedException ignored) {}
		}
	}

	/**
	 * The Touch Portal stand-in with a settings file, and the plug-in paired with it. The plug-in's
	 * PATH starts with a folder whose xdg-open writes the address it is given to the file "opened".
	 */
	static class Plugin {
		final Proc touchPortal;
		final Proc plugin;
		final Path opened;

		Plugin(JSONObject settings) {
			try {
				Path file = Files.createTempFile("settings", ".json");
				Files.writeString(file, settings.toJSONString());
				touchPortal = new Proc("java", "-cp", CLASSPATH, "stubs/TouchPortalStandIn.java", file.toString());
				touchPortal.await(line -> line.contains("listening on 127.0.0.1:12136"), 60);
				Path bin = Files.createTempDirectory("bin");
				opened = bin.resolve("opened");
				Path browser = Files.writeString(bin.resolve("xdg-open"), "#!/bin/sh\necho \"$1\" >> " + opened + "\n");
				browser.toFile().setExecutable(true);
				ProcessBuilder builder = new ProcessBuilder("java", "-Djdk.net.hosts.file=stubs/hosts", "-Djavax.net.ssl.trustStore=stubs/twitch-standin.p12",
						"-Djavax.net.ssl.trustStorePassword=standin", "-Djavax.net.ssl.trustStoreType=PKCS12",
						"-cp", CLASSPATH, "com.zenbetra.twitchthesecond.Main");
				builder.environment().put("PATH", bin + File.pathSeparator + System.getenv("PATH"));
				plugin = new Proc(builder);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		static JSONObject settings(String token, String modChannels, String listenChannel, String extendedLogging) {
			JSONObject settings = new JSONObject();
			settings.put("Trigger Authentication", "off");
			settings.put("Access Token", token);
			settings.put("Moderator Channels", modChannels);
			settings.put("Listen on Chat Channel", listenChannel);
			settings.put("Enable Extended logging", extendedLogging);
			return settings;
		}

		/** The first message from the plug-in, from index "from" on, that matches. */
		JSONObject awaitMessage(int from, Predicate<JSONObject> match, int seconds) {
			return (JSONObject) parse(touchPortal.await(from, line -> line.startsWith("{") && match.test((JSONObject) parse(line)), seconds));
		}

		JSONObject awaitState(int from, String id, int seconds) {
			return awaitMessage(from, m -> "stateUpdate".equals(m.get("type")) && id.equals(m.get("id")), seconds);
		}

		JSONObject awaitEvent(int from, String eventId, int seconds) {
			JSONObject message = awaitMessage(from, m -> "triggerEvent".equals(m.get("type")) && ("com.zenbetra.twitchthesecond." + eventId).equals(m.get("eventId")), seconds);
			return (JSONObject) message.get("states");
		}

		/** Sends an action message as a button press does, with data id and value pairs. */
		void message(String type, String actionId, String... idsAndValues) {
			JSONArray data = new JSONArray();
			for (int i = 0; i < idsAndValues.length; i += 2) {
				JSONObject entry = new JSONObject();
				entry.put("id", idsAndValues[i]);
				entry.put("value", idsAndValues[i + 1]);
				data.add(entry);
			}
			JSONObject message = new JSONObject();
			message.put("type", type);
			message.put("pluginId", Main.PLUGIN_ID);
			message.put("actionId", actionId);
			message.put("refId", "ref-" + actionId);
			message.put("data", data);
			touchPortal.send(message.toJSONString());
		}

		void action(String actionId, String... idsAndValues) {
			message("action", actionId, idsAndValues);
		}

		/** closePlugin, then waits for the plug-in's process to end; stops the stand-in. */
		boolean close() {
			touchPortal.send("{\"type\":\"closePlugin\"}");
			boolean ended = false;
			try {
				ended = plugin.process.waitFor(20, java.util.concurrent.TimeUnit.SECONDS);
			} catch (InterruptedException ignored) {}
			plugin.stop();
			touchPortal.stop();
			return ended;
		}
	}
}
