/*
 * TwitchStandIn: a stand-in of Twitch's servers (the Helix API, IRC chat over WebSocket and EventSub
 * over WebSocket) for running and testing the TwitchTheSecond plug-in on a machine that cannot reach
 * Twitch. It is NOT Twitch: it knows only the calls the plug-in makes, keeps its own small state
 * (loaded from stubs/twitch-data.json) and computes every answer from that state.
 *
 *   Helix     https://api.twitch.tv/helix/...     on 127.0.0.2:443 (TLS)
 *   Chat      wss://irc-ws.chat.twitch.tv:443     on 127.0.0.3:443 (TLS)
 *   EventSub  wss://eventsub.wss.twitch.tv/ws     on 127.0.0.4:443 (TLS)
 *   Control   http://127.0.0.1:8089               GET /state, POST /trigger (plain HTTP, for a person or a test)
 *
 * Run it from the repository root, as root (port 443), with Java 17's source launcher:
 *   java -cp <json-simple, Java-WebSocket and slf4j-api jars> stubs/TwitchStandIn.java [stubs/twitch-data.json]
 * It serves TLS with stubs/twitch-standin.p12 (password "standin").
 * The plug-in's JVM reaches it with -Djdk.net.hosts.file=stubs/hosts and trusts it with that key store
 * as its trust store (-Djavax.net.ssl.trustStore=stubs/twitch-standin.p12 -Djavax.net.ssl.trustStorePassword=standin
 * -Djavax.net.ssl.trustStoreType=PKCS12).
 */

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.*;
import javax.net.ssl.*;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.*;
import org.json.simple.*;
import org.json.simple.parser.JSONParser;

@SuppressWarnings("unchecked")
public class TwitchStandIn {
	// All state lives below and is only touched while holding LOCK.
	static final Object LOCK = new Object();
	static JSONArray users;
	static JSONObject channels;
	static final JSONArray whispers = new JSONArray();
	static long pongsReceived = 0;
	static final List<Irc> ircConns = new ArrayList<>();
	static final Map<String, Session> sessions = new LinkedHashMap<>();
	static final Map<String, Function<Req, Resp>> routes = new HashMap<>();

	public static void main(String[] args) throws Exception {
		JSONObject data = (JSONObject) new JSONParser().parse(Files.readString(Path.of(args.length > 0 ? args[0] : "stubs/twitch-data.json")));
		users = (JSONArray) data.get("users");
		channels = data.get("channels") != null ? (JSONObject) data.get("channels") : new JSONObject();
		for (Object u : users) fillChannel((JSONObject) u);
		helixRoutes();

		char[] password = "standin".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream("stubs/twitch-standin.p12")) {
			ks.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpsServer helix = HttpsServer.create(new InetSocketAddress("127.0.0.2", 443), 0);
		helix.setHttpsConfigurator(new HttpsConfigurator(ssl));
		helix.createContext("/", ex -> answer(ex, "HELIX", in -> helix(ex, in), TwitchStandIn::helixError));
		HttpServer control = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
		control.createContext("/", ex -> answer(ex, "CONTROL", in -> control(ex, in), (status, message) -> obj("error", message)));
		for (HttpServer server : List.of(helix, control)) {
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
		CountDownLatch started = new CountDownLatch(2);
		for (WebSocketServer server : List.of(new ChatServer(started), new EventSubServer(started))) {
			server.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ssl));
			server.setReuseAddr(true);
			server.start();
		}
		started.await();
		System.out.println("TwitchStandIn ready");
	}

	// Every user has a channel; fields missing from the data file start empty.
	static void fillChannel(JSONObject u) {
		JSONObject ch = (JSONObject) channels.get(u.get("login"));
		if (ch == null) channels.put(u.get("login"), ch = new JSONObject());
		Object[] defaults = { "broadcaster_id", u.get("id"), "title", "", "game_name", "", "game_id", "", "tags", new JSONArray(),
			"viewer_count", null, "followers", new JSONArray(), "subscriptions", obj("total", 0L, "points", 0L),
			"gift_counts", new JSONObject(), "moderators", new JSONArray(), "vips", new JSONArray(), "chat_settings", new JSONObject(),
			"bans", new JSONObject(), "chat_log", new JSONArray(), "chat_cleared", 0L, "announcements", new JSONArray(),
			"shoutouts", new JSONArray(), "commercials", new JSONArray(), "markers", new JSONArray(), "clips", new JSONArray(),
			"ad_schedule", obj("snoozes_used", 0L), "pending_raid", null, "polls", new JSONArray(), "predictions", new JSONArray(),
			"rewards", new JSONObject() };
		for (int i = 0; i < defaults.length; i += 2) if (!ch.containsKey(defaults[i])) ch.put(defaults[i], defaults[i + 1]);
		((JSONObject) ch.get("subscriptions")).putIfAbsent("subscribers", new JSONArray());
	}

	// ---------------------------------------------------------------- small helpers

	static JSONObject obj(Object... kv) {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) o.put(kv[i], kv[i + 1]);
		return o;
	}
	static JSONArray arr(Object... items) { JSONArray a = new JSONArray(); a.addAll(List.of(items)); return a; }
	static String now() { return Instant.now().toString(); }
	static String plus(Object isoTime, long seconds) { return Instant.parse(str(isoTime)).plusSeconds(seconds).toString(); }
	static String uuid() { return UUID.randomUUID().toString(); }
	static String str(Object o) { return o == null ? null : o.toString(); }
	static boolean empty(Object o) { return o == null || o.toString().isEmpty(); }
	static long lng(Object o) { return ((Number) o).longValue(); }
	static JSONArray list(JSONObject o, String key) { return (JSONArray) o.get(key); }
	static String id(JSONObject u) { return str(u.get("id")); }
	static String login(JSONObject u) { return str(u.get("login")); }
	static String name(JSONObject u) { return str(u.get("display_name")); }
	static JSONObject chan(JSONObject u) { return (JSONObject) channels.get(login(u)); }
	static JSONObject bans(JSONObject ch) { return (JSONObject) ch.get("bans"); }
	static boolean live(JSONObject ch) { return ch.get("viewer_count") != null; }
	// Puts <prefix>id, <prefix>login and <prefix>name of a user, e.g. "broadcaster_user_" or "from_user_".
	static JSONObject who(JSONObject o, String prefix, JSONObject u) {
		o.putAll(obj(prefix + "id", id(u), prefix + "login", login(u), prefix + "name", name(u)));
		return o;
	}

	static JSONObject find(String key, String value) {
		if (value != null) for (Object o : users) {
			String v = str(((JSONObject) o).get(key));
			if (key.equals("login") ? value.equalsIgnoreCase(v) : value.equals(v)) return (JSONObject) o;
		}
		return null;
	}
	static JSONObject userById(String id) { return find("id", id); }
	static JSONObject userByLogin(String login) { return find("login", login); }
	static boolean isMod(JSONObject ch, String userId) { return ch.get("broadcaster_id").equals(userId) || list(ch, "moderators").contains(userId); }

	static class ApiError extends RuntimeException {
		final int status;
		ApiError(int status, String message) { super(message); this.status = status; }
	}
	static ApiError bad(String message) { return new ApiError(400, message); }

	// A whole number; JSON numbers arrive as Long.
	static long num(Object v, String field) {
		if (!(v instanceof Long)) throw bad("The value in " + field + " must be a whole number.");
		return (Long) v;
	}
	static String text(Object v, String field) {
		if (!(v instanceof String) || ((String) v).isBlank()) throw bad("Missing required field \"" + field + "\".");
		return (String) v;
	}
	static String opt(Object v) { return v == null ? "" : str(v); }
	static long tierPoints(String tier) {  // what one subscription of the tier counts in points
		int i = List.of("1000", "2000", "3000").indexOf(tier);
		if (i < 0) throw bad("tier must be \"1000\", \"2000\" or \"3000\".");
		return new long[] { 1, 2, 6 }[i];
	}
	static void addSubs(JSONObject subs, long count, String tier) {
		subs.put("total", lng(subs.get("total")) + count);
		subs.put("points", lng(subs.get("points")) + count * tierPoints(tier));
	}
	static JSONObject first(JSONArray items, String key, Object... values) {
		for (Object o : items) if (Arrays.asList(values).contains(((JSONObject) o).get(key))) return (JSONObject) o;
		return null;
	}
	static JSONObject subscriber(JSONObject ch, String userId) { return first(list((JSONObject) ch.get("subscriptions"), "subscribers"), "user_id", userId); }
	// A choice/outcome by 1-based index (number) or by title (text).
	static JSONObject pick(JSONArray items, Object sel, String field) {
		if (sel instanceof Long && (Long) sel >= 1 && (Long) sel <= items.size()) return (JSONObject) items.get((int) (long) (Long) sel - 1);
		if (sel instanceof String) for (Object o : items) if (((String) sel).equalsIgnoreCase(str(((JSONObject) o).get("title")))) return (JSONObject) o;
		throw bad("\"" + field + "\" must be a 1-based index or the title of one of " + items.size() + " entries.");
	}

	// ---------------------------------------------------------------- HTTP (Helix and control)

	static class Req {
		final Map<String, String> query = new HashMap<>();
		JSONObject body, me;
		String q(String n) { return query.get(n); }
		Object f(String n) { return body == null ? null : body.get(n); }
	}
	record Resp(int status, JSONObject body) {}
	static Resp ok(JSONObject body) { return new Resp(200, body); }
	static Resp noContent() { return new Resp(204, null); }
	static void route(String key, Function<Req, Resp> handler) { routes.put(key, handler); }

	// Answers one HTTP request: "handler" runs under LOCK; an ApiError becomes its status and "error"'s body.
	static void answer(HttpExchange ex, String tag, Function<byte[], Resp> handler, BiFunction<Integer, String, JSONObject> error) throws IOException {
		int status;
		String out;
		try {
			byte[] in = ex.getRequestBody().readAllBytes();
			synchronized (LOCK) {
				Resp resp = handler.apply(in);
				status = resp.status();
				out = resp.body() == null ? null : resp.body().toJSONString();
			}
		} catch (ApiError e) {
			status = e.status;
			out = error.apply(status, e.getMessage()).toJSONString();
		} catch (Exception e) {
			e.printStackTrace(System.out);
			status = 500;
			out = error.apply(status, String.valueOf(e)).toJSONString();
		}
		System.out.println(tag + " " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
		byte[] bytes = out == null ? null : out.getBytes(StandardCharsets.UTF_8);
		if (bytes != null) ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, bytes == null ? -1 : bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			if (bytes != null) os.write(bytes);
		}
	}

	static Object parseJson(byte[] in, String what) {
		try {
			return new JSONParser().parse(new String(in, StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw bad(what + " is not valid JSON.");
		}
	}

	// Twitch's error body, e.g. {"error":"Unauthorized","status":401,"message":"Invalid OAuth token"}
	static JSONObject helixError(int status, String message) {
		String reason = Map.of(400, "Bad Request", 401, "Unauthorized", 403, "Forbidden", 404, "Not Found").getOrDefault(status, "Internal Server Error");
		return obj("error", reason, "status", (long) status, "message", message);
	}

	static Resp helix(HttpExchange ex, byte[] in) {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		JSONObject me = auth != null && auth.startsWith("Bearer ") ? find("token", auth.substring(7).trim()) : null;
		// Only the Bearer token is checked here; Twitch's Helix also rejects requests without a
		// Client-Id header matching the token, and checks the token's scopes for each endpoint,
		// which this stub never does.
		if (me == null) throw new ApiError(401, "Invalid OAuth token");
		String path = ex.getRequestURI().getPath();
		Function<Req, Resp> route = path.startsWith("/helix/") ? routes.get(ex.getRequestMethod() + " " + path.substring(7)) : null;
		if (route == null) throw new ApiError(404, "Not Found");
		Req r = new Req();
		r.me = me;
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null) for (String kv : raw.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) r.query.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
		if (in.length > 0) r.body = (JSONObject) parseJson(in, "The request body");
		return route.apply(r);
	}

	static JSONObject needUser(Object id, String param) {
		if (empty(id)) throw bad("Missing required parameter \"" + param + "\".");
		JSONObject u = userById(str(id));
		if (u == null) throw bad("The ID in " + param + " is not valid.");
		return u;
	}
	// Moderator actions: moderator_id must be a moderator of the broadcaster.
	static JSONObject mod(Req r, String broadcasterParam) {
		JSONObject b = needUser(r.q(broadcasterParam), broadcasterParam);
		if (!isMod(chan(b), r.q("moderator_id"))) throw new ApiError(403, "The user in moderator_id is not one of the broadcaster's moderators.");
		return b;
	}

	static void helixRoutes() {
		route("GET users", r -> {
			for (String key : List.of("id", "login")) if (r.q(key) != null && r.q(key).isBlank()) throw bad("Invalid login names, emails or IDs in request.");
			JSONObject u = r.q("id") != null ? userById(r.q("id")) : r.q("login") != null ? userByLogin(r.q("login")) : r.me;
			JSONArray data = new JSONArray();
			if (u != null) {
				u = new JSONObject(u);
				u.keySet().removeAll(List.of("token", "scopes"));
				data.add(u);
			}
			return ok(obj("data", data));
		});

		route("GET channels", r -> {
			JSONObject u = userById(r.q("broadcaster_id")), ch = u == null ? null : chan(u);
			JSONArray data = new JSONArray();
			if (u != null) data.add(obj("title", ch.get("title"), "game_name", ch.get("game_name"), "game_id", ch.get("game_id"), "tags", ch.get("tags")));
			return ok(obj("data", data));
		});

		route("GET streams", r -> {
			JSONObject u = userById(r.q("user_id"));
			JSONArray data = new JSONArray();
			// Twitch's stream objects carry many more fields, such as id, user_login and
			// started_at; this stub returns only viewer_count.
			if (u != null && live(chan(u))) data.add(obj("viewer_count", chan(u).get("viewer_count")));
			return ok(obj("data", data));
		});

		// Twitch also returns a data list of followers and pagination; this stub answers with the
		// total alone.
		route("GET channels/followers", r -> ok(obj("total", (long) list(chan(needUser(r.q("broadcaster_id"), "broadcaster_id")), "followers").size())));

		// The chatters are the users whose IRC connections have joined the channel.
		route("GET chat/chatters", r -> {
			JSONObject b = mod(r, "broadcaster_id");
			Set<String> logins = new HashSet<>();
			for (Irc c : ircConns) if (c.login != null && c.channels.contains(login(b))) logins.add(c.login);
			// Twitch also returns the chatters themselves in a data list; this stub gives only the
			// total.
			return ok(obj("total", (long) logins.size()));
		});

		route("GET subscriptions", r -> {
			JSONObject subs = (JSONObject) chan(needUser(r.q("broadcaster_id"), "broadcaster_id")).get("subscriptions");
			// Twitch also lists the subscriptions in data; this stub gives only total and points.
			return ok(obj("total", subs.get("total"), "points", subs.get("points")));
		});

		route("POST whispers", r -> {
			JSONObject from = needUser(r.q("from_user_id"), "from_user_id"), to = needUser(r.q("to_user_id"), "to_user_id");
			if (from == to) throw bad("The sender and the recipient may not be the same user.");
			whisper(from, to, text(r.f("message"), "message"));
			return noContent();
		});

		// Without message_id the whole chat is cleared.
		route("DELETE moderation/chat", r -> {
			JSONObject b = mod(r, "broadcaster_id"), ch = chan(b);
			if (r.q("message_id") == null) {
				for (Object m : list(ch, "chat_log")) ((JSONObject) m).put("deleted", true);
				ch.put("chat_cleared", lng(ch.get("chat_cleared")) + 1);
				return noContent();
			}
			JSONObject m = first(list(ch, "chat_log"), "id", r.q("message_id"));
			if (m == null || Boolean.TRUE.equals(m.get("deleted"))) throw new ApiError(404, "The ID in message_id was not found.");
			String sender = id(userByLogin(str(m.get("sender"))));
			if (!sender.equals(id(r.me)) && !id(r.me).equals(id(b)) && isMod(ch, sender))
				throw bad(sender.equals(id(b)) ? "You may not delete the broadcaster's messages." : "You may not delete another moderator's messages.");
			m.put("deleted", true);
			return noContent();
		});

		// A ban, or with a duration a timeout.
		route("POST moderation/bans", r -> {
			JSONObject ch = chan(mod(r, "broadcaster_id"));
			if (!(r.f("data") instanceof JSONObject)) throw bad("Missing required field \"data\".");
			JSONObject d = (JSONObject) r.f("data"), u = needUser(d.get("user_id"), "user_id");
			if (isMod(ch, id(u))) throw bad("The user specified in the user_id field may not be banned.");
			// Any duration is accepted here, while Twitch rejects timeouts outside 1 to 1209600
			// seconds.
			bans(ch).put(id(u), obj("reason", opt(d.get("reason")), "duration", d.get("duration") == null ? null : num(d.get("duration"), "duration")));
			return noContent();
		});
		route("DELETE moderation/bans", r -> {
			JSONObject ch = chan(mod(r, "broadcaster_id")), u = needUser(r.q("user_id"), "user_id");
			if (bans(ch).remove(id(u)) == null) throw bad("The user specified in the user_id field is not banned.");
			return noContent();
		});

		route("POST chat/announcements", r -> {
			JSONObject b = mod(r, "broadcaster_id");
			list(chan(b), "announcements").add(obj("message", text(r.f("message"), "message"), "color", r.f("color") == null ? "primary" : r.f("color")));
			return noContent();
		});

		// The raid stays pending until it is cancelled; channel.raid is sent when it starts.
		route("POST raids", r -> {
			JSONObject from = needUser(r.q("from_broadcaster_id"), "from_broadcaster_id"), ch = chan(from);
			JSONObject to = needUser(r.q("to_broadcaster_id"), "to_broadcaster_id");
			if (to == from) throw bad("The broadcaster may not raid themselves.");
			ch.put("pending_raid", obj("to_broadcaster_id", id(to)));
			notify("channel.raid", who(who(obj("viewers", live(ch) ? lng(ch.get("viewer_count")) : 0), "from_broadcaster_user_", from), "to_broadcaster_user_", to));
			return noContent();
		});
		route("DELETE raids", r -> {
			JSONObject ch = chan(needUser(r.q("broadcaster_id"), "broadcaster_id"));
			if (ch.get("pending_raid") == null) throw new ApiError(404, "The broadcaster doesn't have a pending raid to cancel.");
			ch.put("pending_raid", null);
			return noContent();
		});

		route("POST channels/ads/schedule/snooze", r -> {
			JSONObject ads = (JSONObject) chan(needUser(r.q("broadcaster_id"), "broadcaster_id")).get("ad_schedule");
			ads.put("snoozes_used", lng(ads.get("snoozes_used")) + 1);
			// Twitch answers a snooze with 200 and data about the snooze count and next ad; this
			// stub gives 204 with no body.
			return noContent();
		});

		route("PATCH chat/settings", r -> {
			JSONObject settings = (JSONObject) chan(mod(r, "broadcaster_id")).get("chat_settings");
			settings.putAll(r.body);
			for (String[] k : new String[][] { { "slow_mode", "slow_mode_wait_time", "30" }, { "follower_mode", "follower_mode_duration", "0" } }) {
				if (!Boolean.TRUE.equals(settings.get(k[0]))) settings.put(k[1], null);  // a mode that is off has no duration,
				else if (settings.get(k[1]) == null) settings.put(k[1], Long.valueOf(k[2]));  // one that is on has a default
			}
			// Twitch answers 200 with the updated settings in data; this stub gives 204.
			return noContent();
		});

		route("POST channels/vips", r -> {
			JSONObject b = needUser(r.q("broadcaster_id"), "broadcaster_id"), u = needUser(r.q("user_id"), "user_id");
			if (u == b) throw bad("The broadcaster may not be their own VIP.");
			list(chan(b), "vips").add(id(u));
			return noContent();
		});
		route("DELETE channels/vips", r -> {
			JSONObject ch = chan(needUser(r.q("broadcaster_id"), "broadcaster_id")), u = needUser(r.q("user_id"), "user_id");
			if (!list(ch, "vips").remove(id(u))) throw new ApiError(422, "The user in user_id is not a VIP in the broadcaster's channel.");
			return noContent();
		});

		route("POST moderation/moderators", r -> {
			JSONObject b = needUser(r.q("broadcaster_id"), "broadcaster_id"), ch = chan(b), u = needUser(r.q("user_id"), "user_id");
			if (u == b) throw bad("The broadcaster is always a moderator of their own channel.");
			if (list(ch, "moderators").contains(id(u))) throw bad("The user in user_id is already a moderator.");
			if (bans(ch).get(id(u)) != null) throw bad("The user in user_id is banned from the channel.");
			list(ch, "moderators").add(id(u));
			return noContent();
		});
		route("DELETE moderation/moderators", r -> {
			JSONObject ch = chan(needUser(r.q("broadcaster_id"), "broadcaster_id")), u = needUser(r.q("user_id"), "user_id");
			if (!list(ch, "moderators").remove(id(u))) throw bad("The user in user_id is not a moderator.");
			return noContent();
		});

		route("POST chat/shoutouts", r -> {
			JSONObject from = mod(r, "from_broadcaster_id"), to = needUser(r.q("to_broadcaster_id"), "to_broadcaster_id");
			if (to == from) throw bad("The broadcaster may not give themselves a Shoutout.");
			list(chan(from), "shoutouts").add(obj("to_broadcaster_id", id(to), "moderator_id", id(r.me)));
			return noContent();
		});

		route("POST channels/commercial", r -> {
			JSONObject b = needUser(r.f("broadcaster_id"), "broadcaster_id");
			// Twitch answers 200 with length, message and retry_after, and refuses a commercial
			// while one is too recent; this stub always answers 204.
			long length = Math.min(180, num(r.f("length"), "length"));  // Twitch plays at most 180 s
			list(chan(b), "commercials").add(obj("length", length));
			notify("channel.ad_break.begin", who(obj("duration_seconds", length, "is_automatic", false), "broadcaster_user_", b));
			return noContent();
		});

		route("POST streams/markers", r -> {
			// Twitch refuses a marker when the user is not live and answers 200 with the marker;
			// this stub accepts any user and answers 204.
			list(chan(needUser(r.f("user_id"), "user_id")), "markers").add(obj("description", opt(r.f("description"))));
			return noContent();
		});

		// Twitch reads broadcaster_id from the query; the plug-in sends it in the JSON body, so both are read.
		route("POST clips", r -> {
			JSONObject b = needUser(r.q("broadcaster_id") != null ? r.q("broadcaster_id") : r.f("broadcaster_id"), "broadcaster_id");
			String clipId = "StandInClip" + uuid().replace("-", "").substring(0, 12), editUrl = "https://clips.twitch.tv/" + clipId + "/edit";
			list(chan(b), "clips").add(obj("id", clipId, "edit_url", editUrl));
			return new Resp(202, obj("data", arr(obj("id", clipId, "edit_url", editUrl))));
		});

		route("POST polls", r -> {
			JSONObject b = needUser(r.f("broadcaster_id"), "broadcaster_id"), ch = chan(b);
			JSONArray choices = new JSONArray();
			// No count or range checks: Twitch requires two to five choices and a duration of 15
			// to 1800 seconds.
			for (Object c : (JSONArray) r.f("choices"))
				choices.add(obj("id", uuid(), "title", text(((JSONObject) c).get("title"), "choices.title"), "votes", 0L, "channel_points_votes", 0L, "bits_votes", 0L));
			if (first(list(ch, "polls"), "status", "ACTIVE") != null) throw bad("The broadcaster already has an active poll.");
			boolean pointsVoting = Boolean.TRUE.equals(r.f("channel_points_voting_enabled"));
			JSONObject p = obj("id", uuid(), "broadcaster_id", id(b), "title", text(r.f("title"), "title"), "choices", choices, "channel_points_voting_enabled", pointsVoting,
				"channel_points_per_vote", pointsVoting ? num(r.f("channel_points_per_vote"), "channel_points_per_vote") : 0L, "status", "ACTIVE",
				"duration", num(r.f("duration"), "duration"), "started_at", now());
			list(ch, "polls").add(p);
			notify("channel.poll.begin", pollEvent(p));
			return ok(obj("data", arr(p)));
		});
		route("PATCH polls", r -> {
			JSONObject p = first(list(chan(needUser(r.f("broadcaster_id"), "broadcaster_id")), "polls"), "id", r.f("id"));
			if (p == null) throw bad("The ID in id is not one of the broadcaster's polls.");
			String status = text(r.f("status"), "status");
			if (status.equals("TERMINATED") && !"ACTIVE".equals(p.get("status")) || "ARCHIVED".equals(p.get("status")))
				throw bad("The poll is " + p.get("status") + " and can't be set to " + status + ".");
			p.put("status", status);
			JSONObject e = pollEvent(p);
			e.put("status", str(p.get("status")).toLowerCase());
			notify("channel.poll.end", e);
			// Twitch answers 200 with the updated poll; this stub gives 204.
			return noContent();
		});

		route("POST predictions", r -> {
			JSONObject b = needUser(r.f("broadcaster_id"), "broadcaster_id"), ch = chan(b);
			JSONArray in = (JSONArray) r.f("outcomes"), outcomes = new JSONArray();
			// The number of outcomes is not checked here; Twitch rejects fewer than two.
			for (Object o : in)  // with two outcomes Twitch colours the second PINK, all others are BLUE
				outcomes.add(obj("id", uuid(), "title", text(((JSONObject) o).get("title"), "outcomes.title"),
					"users", 0L, "channel_points", 0L, "top_predictors", new JSONArray(), "color", in.size() == 2 && outcomes.size() == 1 ? "PINK" : "BLUE"));
			if (first(list(ch, "predictions"), "status", "ACTIVE", "LOCKED") != null) throw bad("The broadcaster already has an active or locked prediction.");
			JSONObject p = obj("id", uuid(), "broadcaster_id", id(b), "title", text(r.f("title"), "title"), "winning_outcome_id", null, "outcomes", outcomes,
				"prediction_window", num(r.f("prediction_window"), "prediction_window"), "status", "ACTIVE", "created_at", now());
			list(ch, "predictions").add(p);
			notify("channel.prediction.begin", predictionEvent(p, "begin"));
			return ok(obj("data", arr(p)));
		});
		route("PATCH predictions", r -> {
			JSONObject p = first(list(chan(needUser(r.f("broadcaster_id"), "broadcaster_id")), "predictions"), "id", r.f("id"));
			if (p == null) throw bad("The ID in id is not one of the broadcaster's predictions.");
			String status = text(r.f("status"), "status"), current = str(p.get("status"));
			if (!(current.equals("ACTIVE") || current.equals("LOCKED") && !status.equals("LOCKED")))
				throw bad("The prediction is " + current + " and can't be set to " + status + ".");
			if (status.equals("RESOLVED") && first(list(p, "outcomes"), "id", r.f("winning_outcome_id")) == null)
				throw bad("winning_outcome_id must be the ID of one of the prediction's outcomes.");
			if (status.equals("LOCKED")) {
				p.putAll(obj("status", "LOCKED", "locked_at", now()));
				notify("channel.prediction.lock", predictionEvent(p, "lock"));
				return noContent();
			}
			p.putAll(obj("status", status, "winning_outcome_id", r.f("winning_outcome_id"), "ended_at", now()));
			notify("channel.prediction.end", predictionEvent(p, "end"));
			// Twitch answers 200 with the updated prediction; this stub gives 204.
			return noContent();
		});

		// The subscription lives as long as the EventSub session it names.
		route("POST eventsub/subscriptions", r -> {
			Session s = sessions.get(str(((JSONObject) r.f("transport")).get("session_id")));
			if (s == null) throw bad("The websocket transport session does not exist or has already disconnected.");
			JSONObject sub = obj("id", uuid(), "type", text(r.f("type"), "type"), "version", r.f("version"), "condition", r.f("condition"));
			s.subs.add(sub);
			// Twitch's subscription object also carries status, cost, created_at and transport,
			// and Twitch refuses a duplicate subscription; this stub does neither.
			return new Resp(202, obj("data", arr(sub)));
		});
	}

	static JSONObject pollEvent(JSONObject p) {
		return who(obj("id", p.get("id"), "title", p.get("title"), "choices", p.get("choices"), "bits_voting", obj("amount_per_vote", 0L),
			"channel_points_voting", obj("amount_per_vote", p.get("channel_points_per_vote")),
			"started_at", p.get("started_at"), "ends_at", plus(p.get("started_at"), lng(p.get("duration")))),
			"broadcaster_user_", userById(str(p.get("broadcaster_id"))));
	}
	// kind: begin/progress (with locks_at), lock (with locked_at) or end.
	static JSONObject predictionEvent(JSONObject p, String kind) {
		JSONArray outcomes = new JSONArray();
		for (Object o : list(p, "outcomes")) {
			JSONObject x = new JSONObject((JSONObject) o);
			x.put("color", str(x.get("color")).toLowerCase());
			outcomes.add(x);
		}
		JSONObject e = who(obj("id", p.get("id"), "title", p.get("title"), "outcomes", outcomes, "started_at", p.get("created_at")),
			"broadcaster_user_", userById(str(p.get("broadcaster_id"))));
		if (kind.equals("lock")) e.put("locked_at", p.get("locked_at"));
		else if (kind.equals("end")) e.putAll(obj("winning_outcome_id", p.get("winning_outcome_id"), "status", str(p.get("status")).toLowerCase(), "ended_at", p.get("ended_at")));
		else e.put("locks_at", plus(p.get("created_at"), lng(p.get("prediction_window"))));
		return e;
	}

	// ---------------------------------------------------------------- EventSub

	static class Session {
		final String id = uuid();
		final WebSocket ws;
		final JSONArray subs = new JSONArray();
		Session(WebSocket ws) { this.ws = ws; }
		void send(String messageType, String subType, JSONObject payload) {
			System.out.println("EVENTSUB -> " + id + ": " + messageType + (subType == null ? "" : " " + subType));
			// Twitch's metadata also holds message_id and message_timestamp, plus
			// subscription_type and subscription_version on notifications; this stub sends only
			// message_type.
			if (ws.isOpen()) ws.send(obj("metadata", obj("message_type", messageType), "payload", payload).toJSONString());
		}
	}

	// A whisper is kept and sent to its recipient's user.whisper.message subscriptions.
	static void whisper(JSONObject from, JSONObject to, String message) {
		whispers.add(obj("from_user_id", id(from), "to_user_id", id(to), "message", message));
		notify("user.whisper.message", who(who(obj("whisper", obj("text", message)), "from_user_", from), "to_user_", to));
	}

	// Sends the event to every subscription whose type matches and whose condition's values all equal
	// the event's fields (moderator_user_id is not in events; a whisper's user_id is its recipient).
	static void notify(String type, JSONObject event) {
		for (Session s : sessions.values()) for (Object o : s.subs) {
			JSONObject sub = (JSONObject) o, cond = (JSONObject) sub.get("condition");
			boolean match = type.equals(sub.get("type"));
			for (Object k : cond.keySet()) {
				if (empty(cond.get(k)) || k.equals("moderator_user_id")) continue;
				match &= str(cond.get(k)).equals(event.get(type.equals("user.whisper.message") && k.equals("user_id") ? "to_user_id" : k));
			}
			if (match) s.send("notification", type, obj("subscription", sub, "event", event));
		}
	}

	static class EventSubServer extends WebSocketServer {
		final CountDownLatch started;
		EventSubServer(CountDownLatch started) { super(new InetSocketAddress("127.0.0.4", 443)); this.started = started; }
		@Override public void onOpen(WebSocket ws, ClientHandshake handshake) {
			synchronized (LOCK) {
				Session s = new Session(ws);
				ws.setAttachment(s);
				sessions.put(s.id, s);
				// Twitch's welcome also carries status, keepalive_timeout_seconds and
				// connected_at. It then sends session_keepalive messages and closes a session with
				// no subscription after about ten seconds; this stub does none of that.
				s.send("session_welcome", null, obj("session", obj("id", s.id)));
			}
		}
		@Override public void onClose(WebSocket ws, int code, String reason, boolean remote) {
			synchronized (LOCK) {
				Session s = ws.getAttachment();
				if (s != null && sessions.remove(s.id) != null)
					System.out.println("EVENTSUB session " + s.id + " closed (" + code + " " + reason + "), " + s.subs.size() + " subscriptions dropped");
			}
		}
		@Override public void onMessage(WebSocket ws, String message) {}
		@Override public void onError(WebSocket ws, Exception e) { failed(ws, e); }
		@Override public void onStart() { started.countDown(); }
	}

	static void failed(WebSocket ws, Exception e) {
		System.out.println("WebSocket error: " + e);
		if (ws == null) System.exit(1);  // the server itself failed, e.g. could not bind
	}

	// ---------------------------------------------------------------- Chat (IRC over WebSocket)

	static class Irc {
		final WebSocket ws;
		String pass, nick, login;
		boolean tags;
		final Set<String> channels = new LinkedHashSet<>();
		Irc(WebSocket ws) { this.ws = ws; }
		String who() { return login != null ? login : "(not logged in)"; }
		void send(String line) {  // one IRC line per WebSocket frame
			System.out.println("CHAT -> " + who() + ": " + line);
			if (ws.isOpen()) ws.send(line + "\r\n");
		}
	}

	static class ChatServer extends WebSocketServer {
		final CountDownLatch started;
		ChatServer(CountDownLatch started) { super(new InetSocketAddress("127.0.0.3", 443)); this.started = started; }
		@Override public void onOpen(WebSocket ws, ClientHandshake handshake) {
			synchronized (LOCK) {
				ws.setAttachment(new Irc(ws));
				ircConns.add(ws.getAttachment());
			}
			System.out.println("CHAT connection opened from " + ws.getRemoteSocketAddress());
		}
		@Override public void onClose(WebSocket ws, int code, String reason, boolean remote) {
			synchronized (LOCK) {
				Irc c = ws.getAttachment();
				ircConns.remove(c);
				System.out.println("CHAT connection of " + (c == null ? "?" : c.who()) + " closed (" + code + ")");
			}
		}
		@Override public void onMessage(WebSocket ws, String message) {
			for (String line : message.split("\r?\n")) if (!line.isBlank()) synchronized (LOCK) {
				ircLine(ws.getAttachment(), line);
			}
		}
		@Override public void onError(WebSocket ws, Exception e) { failed(ws, e); }
		@Override public void onStart() { started.countDown(); }
	}

	static void ircLine(Irc c, String line) {
		System.out.println("CHAT <- " + c.who() + ": " + line);
		String[] parts = line.split(" ", 2);
		String verb = parts[0].toUpperCase(), rest = parts.length > 1 ? parts[1] : "";
		// Twitch answers a client PING with PONG; this stub ignores PING and any other unlisted
		// command.
		switch (verb) {
			case "PASS": c.pass = rest.trim(); return;
			case "PONG": pongsReceived++; return;
			case "NICK": {
				c.nick = rest.trim().toLowerCase();
				JSONObject u = c.pass != null && c.pass.startsWith("oauth:") ? find("token", c.pass.substring(6)) : null;
				if (u == null || !list(u, "scopes").contains("chat:read") || !login(u).equals(c.nick)) {
					c.send(":tmi.twitch.tv NOTICE * :Login authentication failed");
					new Thread(() -> c.ws.close()).start();  // closing calls onClose, which takes LOCK: so not under LOCK
					return;
				}
				c.login = c.nick;
				// Twitch sends the numerics 001 to 004, 375, 372 and 376 after a login; this stub
				// sends only 376.
				c.send(":tmi.twitch.tv 376 " + c.login + " :>");
				return;
			}
			case "CAP": {  // CAP REQ :twitch.tv/tags twitch.tv/commands
				String caps = rest.replaceFirst("^REQ :?", "");
				c.tags |= caps.contains("twitch.tv/tags");
				c.send(":tmi.twitch.tv CAP * ACK :" + caps);
				return;
			}
		}
		if (c.login == null) return;  // nothing else is served before the login
		if (verb.equals("JOIN")) {
			String n = rest.trim().replaceFirst("^#", "").toLowerCase();
			if (channels.containsKey(n)) {
				c.channels.add(n);
				// Twitch follows a JOIN with the 353 and 366 names lines; this stub sends only the
				// JOIN echo and says nothing for an unknown channel.
				c.send(":" + c.login + "!" + c.login + "@" + c.login + ".tmi.twitch.tv JOIN #" + n);
			}
		}
		else if (verb.equals("PRIVMSG")) {  // PRIVMSG #channel :text
			int i = rest.indexOf(" :");
			String n = (i < 0 ? rest : rest.substring(0, i)).trim().replaceFirst("^#", "").toLowerCase(), text = i < 0 ? "" : rest.substring(i + 2);
			JSONObject channelUser = userByLogin(n);
			if (channelUser != null && !text.isEmpty()) say(channelUser, userByLogin(c.login), text, c);
		}
	}

	// A chat message: kept in the channel's chat log and sent to every other connection joined to it.
	static String say(JSONObject channelUser, JSONObject sender, String text, Irc from) {
		String messageId = uuid(), l = login(sender);
		list(chan(channelUser), "chat_log").add(obj("id", messageId, "sender", l, "text", text, "deleted", false));
		// The plug-in reads the id from ";id=" to the next ";": so another tag comes first and a ";" ends it.
		String tags = "@display-name=" + name(sender) + ";id=" + messageId + "; ";
		String line = ":" + l + "!" + l + "@" + l + ".tmi.twitch.tv PRIVMSG #" + login(channelUser) + " :" + text;
		for (Irc c : ircConns) if (c != from && c.channels.contains(login(channelUser))) c.send(c.tags ? tags + line : line);
		return messageId;
	}

	// ---------------------------------------------------------------- Control endpoint

	static Resp control(HttpExchange ex, byte[] in) {
		String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
		if (method.equals("GET") && path.equals("/state")) return ok(state());
		if (!method.equals("POST") || !path.equals("/trigger")) throw new ApiError(404, "Use GET /state or POST /trigger.");
		Object body = parseJson(in, "The body");
		if (!(body instanceof JSONObject)) throw bad("The body must be a JSON object.");
		return ok(trigger((JSONObject) body));
	}

	static JSONObject state() {
		JSONArray eventsub = new JSONArray();
		JSONObject joins = new JSONObject();
		for (Object n : channels.keySet()) joins.put(n, new JSONArray());
		for (Irc c : ircConns) for (String n : c.channels) ((JSONArray) joins.get(n)).add(c.login);
		for (Session s : sessions.values()) eventsub.add(obj("subscriptions", s.subs));
		return obj("users", users, "channels", channels, "whispers", whispers, "chat_joins", joins, "pongs_received", pongsReceived, "eventsub_sessions", eventsub);
	}

	// What only viewers cause: {"kind", "user": login of the viewer, "channel": login of the channel, ...fields}
	static JSONObject trigger(JSONObject t) {
		String kind = opt(t.get("kind"));
		if (kind.equals("ping")) {
			// Twitch's server sends PING on its own, about every five minutes; this stub does so
			// only when triggered.
			for (Irc c : ircConns) c.send("PING :tmi.twitch.tv");
			return obj("chat_connections", (long) ircConns.size());
		}
		JSONObject u = userByLogin(str(t.get("user"))), channelUser = userByLogin(str(t.get("channel")));
		if (u == null || channelUser == null) throw bad("\"user\" and \"channel\" must be logins of known users.");
		JSONObject ch = chan(channelUser), subs = (JSONObject) ch.get("subscriptions");
		JSONObject event = who(who(new JSONObject(), "broadcaster_user_", channelUser), "user_", u);
		String channel = login(channelUser), tier = t.get("tier") == null ? "1000" : str(t.get("tier"));
		String type = kind;
		switch (kind) {
			case "whisper":
				whisper(u, channelUser, text(t.get("text"), "text"));
				return new JSONObject();
			case "chat":
				return obj("message_id", say(channelUser, u, text(t.get("text"), "text"), null));
			case "giftbomb": {  // a USERNOTICE to the connections joined to the channel
				long count = num(t.get("count"), "count");
				long total = t.get("total") != null ? num(t.get("total"), "total") : lng(((JSONObject) ch.get("gift_counts")).getOrDefault(login(u), 0L)) + count;
				addSubs(subs, count, tier);
				((JSONObject) ch.get("gift_counts")).put(login(u), total);
				String tags = "@display-name=" + name(u) + ";msg-id=submysterygift;msg-param-mass-gift-count=" + count + ";msg-param-sender-count=" + total
					+ ";msg-param-sub-plan=" + tier + "; ";
				for (Irc c : ircConns) if (c.channels.contains(channel)) c.send((c.tags ? tags : "") + ":tmi.twitch.tv USERNOTICE #" + channel);
				return new JSONObject();
			}
			case "follow":
				list(ch, "followers").add(who(new JSONObject(), "user_", u));
				type = "channel.follow";
				break;
			case "subscribe":
				addSubs(subs, 1, tier);
				list(subs, "subscribers").add(obj("user_id", id(u), "tier", tier, "is_gift", Boolean.TRUE.equals(t.get("is_gift"))));
				event.putAll(obj("tier", tier, "is_gift", Boolean.TRUE.equals(t.get("is_gift"))));
				type = "channel.subscribe";
				break;
			case "subscription_end": {
				JSONObject s = subscriber(ch, id(u));
				if (s == null) throw bad(login(u) + " is not subscribed to " + channel + ".");
				list(subs, "subscribers").remove(s);
				addSubs(subs, -1, str(s.get("tier")));
				event.putAll(obj("tier", s.get("tier"), "is_gift", s.get("is_gift")));
				type = "channel.subscription.end";
				break;
			}
			case "bits":
				event.putAll(obj("bits", num(t.get("bits"), "bits"), "message", obj("text", opt(t.get("text")))));
				type = "channel.bits.use";
				break;
			case "redemption": {  // a custom reward, made on its first redemption
				String title = text(t.get("reward"), "reward");
				JSONObject rewards = (JSONObject) ch.get("rewards"), reward = (JSONObject) rewards.get(title);
				if (reward == null) rewards.put(title, reward = obj("id", uuid(), "title", title));
				reward.putAll(obj("cost", t.get("cost"), "prompt", opt(t.get("prompt"))));
				event.putAll(obj("user_input", opt(t.get("input")), "reward", new JSONObject(reward)));
				type = "channel.channel_points_custom_reward_redemption.add";
				break;
			}
			case "automatic_redemption":
				event.putAll(obj("reward", obj("type", str(t.get("reward")), "channel_points", t.get("cost")), "message", obj("text", opt(t.get("text")))));
				type = "channel.channel_points_automatic_reward_redemption.add";
				break;
			case "poll_vote": {
				JSONObject p = first(list(ch, "polls"), "status", "ACTIVE");
				if (p == null) throw bad("#" + channel + " has no active poll.");
				JSONObject choice = pick(list(p, "choices"), t.get("choice"), "choice");
				choice.put("votes", lng(choice.get("votes")) + (t.get("votes") == null ? 1 : num(t.get("votes"), "votes")));
				notify("channel.poll.progress", pollEvent(p));
				return new JSONObject();
			}
			case "prediction_bet": {
				JSONObject p = first(list(ch, "predictions"), "status", "ACTIVE");
				if (p == null) throw bad("#" + channel + " has no prediction that takes bets.");
				JSONObject outcome = pick(list(p, "outcomes"), t.get("outcome"), "outcome"), bet = first(list(outcome, "top_predictors"), "user_id", id(u));
				long points = num(t.get("points"), "points");
				if (bet == null) {
					list(outcome, "top_predictors").add(bet = who(obj("channel_points_used", 0L), "user_", u));
					outcome.put("users", lng(outcome.get("users")) + 1);
				}
				bet.put("channel_points_used", lng(bet.get("channel_points_used")) + points);
				outcome.put("channel_points", lng(outcome.get("channel_points")) + points);
				notify("channel.prediction.progress", predictionEvent(p, "progress"));
				return new JSONObject();
			}
			case "raid": {  // user's channel raids channel: its viewers arrive
				long viewers = t.get("viewers") != null ? num(t.get("viewers"), "viewers") : live(chan(u)) ? lng(chan(u).get("viewer_count")) : 1;
				if (live(ch)) ch.put("viewer_count", lng(ch.get("viewer_count")) + viewers);
				notify("channel.raid", who(who(obj("viewers", viewers), "from_broadcaster_user_", u), "to_broadcaster_user_", channelUser));
				return new JSONObject();
			}
			default:
				throw bad("Unknown kind; use chat, giftbomb, follow, subscribe, subscription_end, bits, redemption, automatic_redemption, poll_vote, prediction_bet, raid, whisper or ping.");
		}
		notify(type, event);
		return new JSONObject();
	}
}
