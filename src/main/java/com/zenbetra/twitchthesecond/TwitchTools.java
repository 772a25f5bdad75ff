package com.zenbetra.twitchthesecond;

import com.zenbetra.twitchthesecond.TouchPortal.Logger;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * The Helix requests, each sent with the access token and the client id as Twitch.getUserInfo
 * sends them. The request methods return the response body ("" when there is none), Twitch's
 * error body for a failed request, and null when no answer came.
 */
public class TwitchTools {

	private static final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

	/**
	 * The user id of a login name, or "" when Twitch knows no such user.
	 */
	public static String getUserIdByLoginName(String loginName) {
		String result = doGet("https://api.twitch.tv/helix/users?login=" + URLEncoder.encode(String.valueOf(loginName), StandardCharsets.UTF_8), true);
		try {
			JSONArray data = (JSONArray) ((JSONObject) new JSONParser().parse(result)).get("data");
			if (data != null && data.size() > 0) {
				return (String) ((JSONObject) data.get(0)).get("id");
			}
		} catch (Exception e) {
			Logger.get().logError("Could not look up the user '" + loginName + "': " + result);
		}
		return "";
	}

	/**
	 * isExtensiveLog : true logs the answer only while extensive logging is on, as the counters
	 *                  poll every few seconds.
	 */
	public static String doGet(String url, boolean isExtensiveLog) {
		return send("GET", url, null, isExtensiveLog);
	}

	public static String doPost(String url, String body) {
		return send("POST", url, body, true);
	}

	public static String doPatch(String url, String body) {
		return send("PATCH", url, body, true);
	}

	public static String doDelete(String url, String body) {
		return send("DELETE", url, body, true);
	}

	private static String send(String method, String url, String body, boolean isExtensiveLog) {
		try {
			HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
					.timeout(Duration.ofSeconds(10))
					.header("Authorization", "Bearer " + Twitch.accessToken)
					.header("Client-ID", Twitch.CLIENTID);
			if (body != null) {
				request.header("Content-Type", "application/json");
			}
			request.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
			HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
			Logger.get().log(method + " " + url + " (" + response.statusCode() + "): " + response.body(), isExtensiveLog);
			return response.body();
		} catch (Exception e) {
			Logger.get().logError(method + " " + url + " got no answer: " + e);
			return null;
		}
	}

	/**
	 * True when the request succeeded. Otherwise logs what failed with Twitch's message and
	 * returns false.
	 */
	public static boolean handleApiResult(String result, String what) {
		if (result == null) {
			Logger.get().logError(what + " failed: Twitch did not answer.");
			return false;
		}
		try {
			Object json = new JSONParser().parse(result);
			if (json instanceof JSONObject && ((JSONObject) json).containsKey("error")) {
				JSONObject error = (JSONObject) json;
				Logger.get().logError(what + " failed (" + error.get("status") + " " + error.get("error") + "): " + error.get("message"));
				return false;
			}
		} catch (Exception e) {
			// Not JSON, such as the empty body of 204: only an error body is JSON with "error".
		}
		Logger.get().log(what + " succeeded.", true);
		return true;
	}
}
