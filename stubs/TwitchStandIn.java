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
 * It serves TLS with stubs/twitch-standin.p12 (password "standin"; -Dstandin.keystore=FILE picks another).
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
import java.time.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.*;
import javax.net.ssl.*;
import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.*;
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
	static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
	static final Map<String, Route> routes = new HashMap<>();
	static final int RAID_COUNTDOWN_SECONDS = 90, KEEPALIVE_SECONDS = 10;
	static final List<String> AUTOMATIC_REWARDS = List.of("single_message_bypass_sub_mode", "send_highlighted_message",
		"random_sub_emote_unlock", "chosen_sub_emote_unlock", "chosen_modified_sub_emote_unlock", "message_effect",
		"gigantify_an_emote", "celebration");
	// EventSub types the stand-in sends: type, version, required condition keys ("-": exactly one of
	// from_/to_broadcaster_user_id), accepted scopes ("-": none), condition key that must be the token's user.
	static final String[] EVENT_TYPES = {
		"channel.prediction.begin 1 broadcaster_user_id channel:read:predictions|channel:manage:predictions broadcaster_user_id",
		"channel.prediction.progress 1 broadcaster_user_id channel:read:predictions|channel:manage:predictions broadcaster_user_id",
		"channel.prediction.lock 1 broadcaster_user_id channel:read:predictions|channel:manage:predictions broadcaster_user_id",
		"channel.prediction.end 1 broadcaster_user_id channel:read:predictions|channel:manage:predictions broadcaster_user_id",
		"channel.poll.begin 1 broadcaster_user_id channel:read:polls|channel:manage:polls broadcaster_user_id",
		"channel.poll.progress 1 broadcaster_user_id channel:read:polls|channel:manage:polls broadcaster_user_id",
		"channel.poll.end 1 broadcaster_user_id channel:read:polls|channel:manage:polls broadcaster_user_id",
		"channel.ad_break.begin 1 broadcaster_user_id channel:read:ads broadcaster_user_id",
		"channel.bits.use 1 broadcaster_user_id bits:read broadcaster_user_id",
		"channel.subscribe 1 broadcaster_user_id channel:read:subscriptions broadcaster_user_id",
		"channel.subscription.end 1 broadcaster_user_id channel:read:subscriptions broadcaster_user_id",
		"channel.follow 2 broadcaster_user_id,moderator_user_id moderator:read:followers moderator_user_id",
		"user.whisper.message 1 user_id user:read:whispers|user:manage:whispers user_id",
		"channel.channel_points_custom_reward_redemption.add 1 broadcaster_user_id channel:read:redemptions|channel:manage:redemptions broadcaster_user_id",
		"channel.channel_points_automatic_reward_redemption.add 2 broadcaster_user_id channel:read:redemptions|channel:manage:redemptions broadcaster_user_id",
		"channel.raid 1 - - -",
	};

	public static void main(String[] args) throws Exception {
		JSONObject data = (JSONObject) new JSONParser().parse(Files.readString(Path.of(args.length > 0 ? args[0] : "stubs/twitch-data.json")));
		users = (JSONArray) data.get("users");
		channels = data.get("channels") != null ? (JSONObject) data.get("channels") : new JSONObject();
		for (Object u : users) fillChannel((JSONObject) u);
		helixRoutes();

		char[] password = "standin".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(System.getProperty("standin.keystore", "stubs/twitch-standin.p12"))) {
			ks.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpsServer helix = HttpsServer.create(new InetSocketAddress("127.0.0.2", 443), 0);
		helix.setHttpsConfigurator(new HttpsConfigurator(ssl));
		helix.createContext("/", ex -> answer(ex, "HELIX", in -> helix(ex, in), TwitchStandIn::helixError));
		HttpServer control = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("standin.controlPort", 8089)), 0);
		control.createContext("/", ex -> answer(ex, "CONTROL", in -> control(ex, in), (status, message) -> obj("ok", false, "error", message)));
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
		timer.scheduleAtFixedRate(() -> {
			synchronized (LOCK) {
				for (Session s : sessions.values()) s.send("session_keepalive", null, null, new JSONObject());
			}
		}, 8, 8, TimeUnit.SECONDS);
		System.out.println("TwitchStandIn ready");
	}

	// Every user has a channel; fields missing from the data file start empty.
	static void fillChannel(JSONObject u) {
		u.putIfAbsent("scopes", new JSONArray());
		JSONObject ch = (JSONObject) channels.get(u.get("login"));
		if (ch == null) channels.put(u.get("login"), ch = new JSONObject());
		Object[] defaults = { "broadcaster_id", u.get("id"), "title", "", "game_name", "", "game_id", "", "language", "en",
			"tags", new JSONArray(), "viewer_count", null, "followers", new JSONArray(),
			"subscriptions", obj("total", 0L, "points", 0L), "gift_counts", new JSONObject(), "moderators", new JSONArray(),
			"vips", new JSONArray(), "chat_settings", obj("slow_mode", false, "slow_mode_wait_time", null, "follower_mode", false,
				"follower_mode_duration", null, "subscriber_mode", false, "emote_mode", false, "unique_chat_mode", false),
			"bans", new JSONObject(), "chat_log", new JSONArray(), "chat_cleared", 0L, "announcements", new JSONArray(),
			"shoutouts", new JSONArray(), "commercials", new JSONArray(), "markers", new JSONArray(), "clips", new JSONArray(),
			"ad_schedule", obj("snooze_count", 3L, "snoozes_used", 0L, "next_ad_at", plus(now(), 1200)),
			"pending_raid", null, "raids_started", new JSONArray(), "raids_received", new JSONArray(), "polls", new JSONArray(),
			"predictions", new JSONArray(), "bits_total", 0L, "rewards", new JSONObject(), "redemptions", new JSONArray() };
		for (int i = 0; i < defaults.length; i += 2) if (!ch.containsKey(defaults[i])) ch.put(defaults[i], defaults[i + 1]);
		((JSONObject) ch.get("subscriptions")).putIfAbsent("subscribers", new JSONArray());
		if (live(ch)) {
			ch.putIfAbsent("live_since", now());
			ch.putIfAbsent("stream_id", String.valueOf(40000000000L + Math.abs(UUID.randomUUID().getLeastSignificantBits() % 1000000000L)));
		}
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
	static boolean past(Object isoTime) { return Instant.parse(str(isoTime)).isBefore(Instant.now()); }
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
	// IRC tag values may not hold ";" or spaces: Twitch escapes them.
	static String esc(String v) { return v.replace("\\", "\\\\").replace(";", "\\:").replace(" ", "\\s"); }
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
	static boolean hasScope(JSONObject u, String alternatives) {
		for (String s : alternatives.split("\\|")) if (list(u, "scopes").contains(s)) return true;
		return false;
	}
	static boolean isMod(JSONObject ch, String userId) { return ch.get("broadcaster_id").equals(userId) || list(ch, "moderators").contains(userId); }

	static class ApiError extends RuntimeException {
		final int status;
		ApiError(int status, String message) { super(message); this.status = status; }
	}
	static ApiError bad(String message) { return new ApiError(400, message); }

	// A whole number in [min, max]; JSON numbers arrive as Long.
	static long num(Object v, String field, long min, long max) {
		if (v == null) throw bad("Missing required field \"" + field + "\".");
		if (!(v instanceof Long)) throw bad("The value in " + field + " must be a whole number.");
		if ((Long) v < min || (Long) v > max) throw bad("The value in " + field + " must be between " + min + " and " + max + ".");
		return (Long) v;
	}
	static boolean bool(Object v, String field, boolean def) {
		if (v != null && !(v instanceof Boolean)) throw bad("The value in " + field + " must be true or false.");
		return v == null ? def : (Boolean) v;
	}
	static String text(Object v, String field, int maxLength) {
		if (!(v instanceof String) || ((String) v).isBlank()) throw bad("Missing required field \"" + field + "\".");
		if (((String) v).length() > maxLength) throw bad("The value in " + field + " may have at most " + maxLength + " characters.");
		return (String) v;
	}
	static String opt(Object v) { return v == null ? "" : str(v); }
	static long tierPoints(String tier) {  // what one subscription of the tier counts in points
		int i = List.of("1000", "2000", "3000").indexOf(tier);
		if (i < 0) throw bad("tier must be \"1000\", \"2000\" or \"3000\".");
		return new long[] { 1, 2, 6 }[i];
	}
	static JSONObject addSubs(JSONObject subs, long count, String tier) {
		subs.put("total", lng(subs.get("total")) + count);
		subs.put("points", lng(subs.get("points")) + count * tierPoints(tier));
		return obj("total", subs.get("total"), "points", subs.get("points"));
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

	// A ban, or a timeout that has not run out yet (run-out timeouts are dropped here).
	static JSONObject ban(JSONObject ch, String userId) {
		JSONObject b = (JSONObject) bans(ch).get(userId);
		if (b == null || b.get("end_time") == null || !past(b.get("end_time"))) return b;
		bans(ch).remove(userId);
		return null;
	}
	static String banText(JSONObject b, String channel) {
		if (b.get("end_time") == null) return "You are permanently banned from talking in " + channel + ".";
		return "You are timed out for " + (Duration.between(Instant.now(), Instant.parse(str(b.get("end_time")))).getSeconds() + 1) + " more seconds.";
	}
	// The pending raid; one whose countdown has run out is moved to raids_started as completed.
	static JSONObject pendingRaid(JSONObject ch) {
		JSONObject p = (JSONObject) ch.get("pending_raid");
		if (p == null || !past(p.get("executes_at"))) return p;
		p.put("status", "completed");
		list(ch, "raids_started").add(p);
		ch.put("pending_raid", null);
		return null;
	}

	// ---------------------------------------------------------------- HTTP (Helix and control)

	static class Req {
		final Map<String, List<String>> query = new HashMap<>();
		JSONObject body, me;
		List<String> all(String n) { return query.getOrDefault(n, List.of()); }
		String q(String n) { return all(n).isEmpty() ? null : all(n).get(0); }
		Object f(String n) { return body == null ? null : body.get(n); }
	}
	record Resp(int status, JSONObject body) {}
	record Route(String scope, Function<Req, Resp> handler) {}
	static Resp ok(JSONObject body) { return new Resp(200, body); }
	static Resp noContent() { return new Resp(204, null); }
	static void route(String key, String scope, Function<Req, Resp> handler) { routes.put(key, new Route(scope, handler)); }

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
		String reason = Map.of(400, "Bad Request", 401, "Unauthorized", 403, "Forbidden", 404, "Not Found", 409, "Conflict",
			422, "Unprocessable Entity", 429, "Too Many Requests").getOrDefault(status, "Internal Server Error");
		return obj("error", reason, "status", (long) status, "message", message);
	}

	static Resp helix(HttpExchange ex, byte[] in) {
		Headers h = ex.getRequestHeaders();
		String auth = h.getFirst("Authorization");
		if (empty(auth)) throw new ApiError(401, "OAuth token is missing");
		JSONObject me = auth.startsWith("Bearer ") ? find("token", auth.substring(7).trim()) : null;
		if (me == null) throw new ApiError(401, "Invalid OAuth token");
		if (empty(h.getFirst("Client-Id"))) throw new ApiError(401, "Client-Id header is required");
		String path = ex.getRequestURI().getPath();
		Route route = path.startsWith("/helix/") ? routes.get(ex.getRequestMethod() + " " + path.substring(7)) : null;
		if (route == null) throw new ApiError(404, "Not Found");
		if (route.scope() != null && !hasScope(me, route.scope())) throw new ApiError(401, "Missing scope: " + route.scope().split("\\|")[0]);
		Req r = new Req();
		r.me = me;
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null) for (String kv : raw.split("&")) {
			int i = kv.indexOf('=');
			if (kv.isEmpty()) continue;
			String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8);
			r.query.computeIfAbsent(k, x -> new ArrayList<>()).add(i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
		if (in.length > 0) {
			String type = h.getFirst("Content-Type");
			if (type == null || !type.toLowerCase().startsWith("application/json")) throw bad("The Content-Type header must be application/json.");
			Object body = parseJson(in, "The request body");
			if (body != null && !(body instanceof JSONObject)) throw bad("The request body must be a JSON object.");
			r.body = (JSONObject) body;
		}
		return route.handler().apply(r);
	}

	static JSONObject needUser(Object id, String param) {
		if (empty(id)) throw bad("Missing required parameter \"" + param + "\".");
		JSONObject u = userById(str(id));
		if (u == null) throw bad("The ID in " + param + " is not valid.");
		return u;
	}
	// Broadcaster-only actions: the id must be the token's user.
	static JSONObject self(Req r, Object id, String param) {
		JSONObject u = needUser(id, param);
		if (u != r.me) throw new ApiError(403, "The ID in " + param + " must match the user ID in the access token.");
		return u;
	}
	// Moderator actions: moderator_id must be the token's user and a moderator of the broadcaster.
	static JSONObject mod(Req r, String broadcasterParam) {
		JSONObject b = needUser(r.q(broadcasterParam), broadcasterParam);
		needUser(r.q("moderator_id"), "moderator_id");
		if (!r.q("moderator_id").equals(id(r.me))) throw new ApiError(403, "The ID in moderator_id must match the user ID in the access token.");
		if (!isMod(chan(b), id(r.me))) throw new ApiError(403, "The user in moderator_id is not one of the broadcaster's moderators.");
		return b;
	}

	static void helixRoutes() {
		route("GET users", null, r -> {
			JSONArray data = new JSONArray();
			if (r.all("id").isEmpty() && r.all("login").isEmpty()) data.add(r.me);
			for (String key : List.of("id", "login")) for (String v : r.all(key)) {
				if (v.isBlank()) throw bad("Invalid login names, emails or IDs in request.");
				if (find(key, v) != null) data.add(find(key, v));
			}
			JSONArray shown = new JSONArray();
			for (Object o : data) {
				JSONObject u = new JSONObject((JSONObject) o);
				u.keySet().removeAll(List.of("token", "scopes"));
				shown.add(u);
			}
			return ok(obj("data", shown));
		});

		route("GET channels", null, r -> {
			if (empty(r.q("broadcaster_id"))) throw bad("Missing required parameter \"broadcaster_id\".");
			JSONArray data = new JSONArray();
			for (String id : r.all("broadcaster_id")) {
				JSONObject u = userById(id), ch = u == null ? null : chan(u);
				if (u != null) data.add(who(obj("broadcaster_language", ch.get("language"), "game_id", ch.get("game_id"), "game_name", ch.get("game_name"),
					"title", ch.get("title"), "delay", 0L, "tags", ch.get("tags"), "content_classification_labels", new JSONArray(),
					"is_branded_content", false), "broadcaster_", u));
			}
			return ok(obj("data", data));
		});

		route("GET streams", null, r -> {
			JSONArray data = new JSONArray();
			for (String id : r.all("user_id")) {
				JSONObject u = userById(id), ch = u == null ? null : chan(u);
				if (u == null || !live(ch)) continue;
				JSONArray tags = new JSONArray();
				for (Object t : list(ch, "tags")) tags.add(t instanceof JSONObject ? ((JSONObject) t).get("name") : t);
				data.add(who(obj("id", ch.get("stream_id"), "game_id", ch.get("game_id"), "game_name", ch.get("game_name"), "type", "live",
					"title", ch.get("title"), "tags", tags, "viewer_count", ch.get("viewer_count"), "started_at", ch.get("live_since"),
					"language", ch.get("language"), "is_mature", false,
					"thumbnail_url", "https://static-cdn.jtvnw.net/previews-ttv/live_user_" + login(u) + "-{width}x{height}.jpg"), "user_", u));
			}
			return ok(obj("data", data, "pagination", new JSONObject()));
		});

		// The total is public; the list only for the broadcaster and its moderators.
		route("GET channels/followers", null, r -> {
			JSONObject ch = chan(needUser(r.q("broadcaster_id"), "broadcaster_id"));
			JSONArray followers = list(ch, "followers");
			boolean mayList = isMod(ch, id(r.me)) && hasScope(r.me, "moderator:read:followers");
			return ok(obj("data", mayList ? followers : new JSONArray(), "total", (long) followers.size(), "pagination", new JSONObject()));
		});

		// The chatters are the users whose IRC connections have joined the channel.
		route("GET chat/chatters", "moderator:read:chatters", r -> {
			JSONObject b = mod(r, "broadcaster_id");
			Set<String> logins = new TreeSet<>();
			for (Irc c : ircConns) if (c.login != null && c.channels.contains(login(b))) logins.add(c.login);
			JSONArray data = new JSONArray();
			for (String l : logins) data.add(who(new JSONObject(), "user_", userByLogin(l)));
			return ok(obj("data", data, "total", (long) data.size(), "pagination", new JSONObject()));
		});

		route("GET subscriptions", "channel:read:subscriptions", r -> {
			JSONObject b = self(r, r.q("broadcaster_id"), "broadcaster_id"), subs = (JSONObject) chan(b).get("subscriptions");
			JSONArray data = new JSONArray();
			for (Object o : list(subs, "subscribers")) {
				JSONObject s = who(new JSONObject((JSONObject) o), "broadcaster_", b);
				s.put("plan_name", "Channel Subscription (" + name(b) + ")");
				data.add(s);
			}
			return ok(obj("data", data, "total", subs.get("total"), "points", subs.get("points"), "pagination", new JSONObject()));
		});

		route("POST whispers", "user:manage:whispers", r -> {
			JSONObject from = self(r, r.q("from_user_id"), "from_user_id"), to = needUser(r.q("to_user_id"), "to_user_id");
			if (from == to) throw bad("The sender and the recipient may not be the same user.");
			whisper(from, to, text(r.f("message"), "message", 10000));
			return noContent();
		});

		// Without message_id the whole chat is cleared.
		route("DELETE moderation/chat", "moderator:manage:chat_messages", r -> {
			JSONObject b = mod(r, "broadcaster_id"), ch = chan(b);
			if (r.q("message_id") == null) {
				for (Object m : list(ch, "chat_log")) ((JSONObject) m).put("deleted", true);
				ch.put("chat_cleared", lng(ch.get("chat_cleared")) + 1);
				return noContent();
			}
			JSONObject m = first(list(ch, "chat_log"), "id", r.q("message_id"));
			if (m == null || Boolean.TRUE.equals(m.get("deleted"))) throw new ApiError(404, "The ID in message_id was not found.");
			String sender = str(m.get("sender_id"));
			if (!sender.equals(id(r.me)) && !id(r.me).equals(id(b)) && isMod(ch, sender))
				throw bad(sender.equals(id(b)) ? "You may not delete the broadcaster's messages." : "You may not delete another moderator's messages.");
			m.put("deleted", true);
			return noContent();
		});

		// A ban, or with a duration a timeout.
		route("POST moderation/bans", "moderator:manage:banned_users", r -> {
			JSONObject b = mod(r, "broadcaster_id"), ch = chan(b);
			if (!(r.f("data") instanceof JSONObject)) throw bad("Missing required field \"data\".");
			JSONObject d = (JSONObject) r.f("data"), u = needUser(d.get("user_id"), "user_id");
			if (isMod(ch, id(u))) throw bad("The user specified in the user_id field may not be banned.");
			Long duration = d.get("duration") == null ? null : num(d.get("duration"), "duration", 1, 1209600);
			Object reason = d.get("reason") == null ? "" : d.get("reason");
			if (!(reason instanceof String) || ((String) reason).length() > 500) throw bad("The value in reason is not valid.");
			JSONObject old = ban(ch, id(u));
			if (old != null && old.get("end_time") == null) throw bad("The user specified in the user_id field is already banned.");
			String at = now(), end = duration == null ? null : plus(at, duration);
			bans(ch).put(id(u), obj("user_id", id(u), "user_login", login(u), "moderator_id", id(r.me), "reason", reason,
				"duration", duration, "created_at", at, "end_time", end));
			return ok(obj("data", arr(obj("broadcaster_id", id(b), "moderator_id", id(r.me), "user_id", id(u), "created_at", at, "end_time", end))));
		});
		route("DELETE moderation/bans", "moderator:manage:banned_users", r -> {
			JSONObject ch = chan(mod(r, "broadcaster_id")), u = needUser(r.q("user_id"), "user_id");
			if (ban(ch, id(u)) == null) throw bad("The user specified in the user_id field is not banned.");
			bans(ch).remove(id(u));
			return noContent();
		});

		route("POST chat/announcements", "moderator:manage:announcements", r -> {
			JSONObject b = mod(r, "broadcaster_id");
			String message = text(r.f("message"), "message", 500);
			Object color = r.f("color") == null ? "primary" : r.f("color");
			if (!List.of("blue", "green", "orange", "purple", "primary").contains(color)) throw bad("The value in color is not valid.");
			list(chan(b), "announcements").add(obj("moderator_id", id(r.me), "message", message, "color", color, "sent_at", now()));
			return noContent();
		});

		// The raid stays pending (cancellable) for RAID_COUNTDOWN_SECONDS; channel.raid is sent when it starts.
		route("POST raids", "channel:manage:raids", r -> {
			JSONObject from = self(r, r.q("from_broadcaster_id"), "from_broadcaster_id"), ch = chan(from);
			JSONObject to = needUser(r.q("to_broadcaster_id"), "to_broadcaster_id");
			if (to == from) throw bad("The broadcaster may not raid themselves.");
			if (pendingRaid(ch) != null) throw new ApiError(409, "The broadcaster is already in the process of raiding another channel.");
			String at = now();
			long viewers = live(ch) ? lng(ch.get("viewer_count")) : 0;
			ch.put("pending_raid", obj("to_broadcaster_id", id(to), "to_broadcaster_login", login(to), "viewers", viewers,
				"created_at", at, "executes_at", plus(at, RAID_COUNTDOWN_SECONDS), "status", "pending"));
			notify("channel.raid", who(who(obj("viewers", viewers), "from_broadcaster_user_", from), "to_broadcaster_user_", to));
			return ok(obj("data", arr(obj("created_at", at, "is_mature", false))));
		});
		route("DELETE raids", "channel:manage:raids", r -> {
			JSONObject ch = chan(self(r, r.q("broadcaster_id"), "broadcaster_id")), p = pendingRaid(ch);
			if (p == null) throw new ApiError(404, "The broadcaster doesn't have a pending raid to cancel.");
			p.put("status", "canceled");
			list(ch, "raids_started").add(p);
			ch.put("pending_raid", null);
			return noContent();
		});

		route("POST channels/ads/schedule/snooze", "channel:manage:ads", r -> {
			JSONObject ch = chan(self(r, r.q("broadcaster_id"), "broadcaster_id")), ads = (JSONObject) ch.get("ad_schedule");
			if (!live(ch)) throw bad("The channel is not currently live.");
			if (lng(ads.get("snooze_count")) <= 0) throw new ApiError(429, "The broadcaster has no snoozes left.");
			ads.putAll(obj("snooze_count", lng(ads.get("snooze_count")) - 1, "snoozes_used", lng(ads.get("snoozes_used")) + 1,
				"next_ad_at", plus(ads.get("next_ad_at"), 300)));
			return ok(obj("data", arr(obj("snooze_count", ads.get("snooze_count"), "snooze_refresh_at", plus(now(), 3600), "next_ad_at", ads.get("next_ad_at")))));
		});

		route("PATCH chat/settings", "moderator:manage:chat_settings", r -> {
			JSONObject b = mod(r, "broadcaster_id"), settings = (JSONObject) chan(b).get("chat_settings");
			if (r.body == null || r.body.isEmpty()) throw bad("The request body must change at least one setting.");
			JSONObject s = new JSONObject(settings);  // everything is checked before the state changes
			for (String k : List.of("slow_mode", "follower_mode", "subscriber_mode", "emote_mode", "unique_chat_mode"))
				if (r.body.containsKey(k)) s.put(k, bool(r.f(k), k, false));
			if (r.f("slow_mode_wait_time") != null) s.put("slow_mode_wait_time", num(r.f("slow_mode_wait_time"), "slow_mode_wait_time", 3, 120));
			if (r.f("follower_mode_duration") != null) s.put("follower_mode_duration", num(r.f("follower_mode_duration"), "follower_mode_duration", 0, 129600));
			for (String[] k : new String[][] { { "slow_mode", "slow_mode_wait_time", "30" }, { "follower_mode", "follower_mode_duration", "0" } }) {
				if (!Boolean.TRUE.equals(s.get(k[0]))) s.put(k[1], null);  // a mode that is off has no duration,
				else if (s.get(k[1]) == null) s.put(k[1], Long.valueOf(k[2]));  // one that is on has a default
			}
			settings.putAll(s);
			s.putAll(obj("broadcaster_id", id(b), "moderator_id", id(r.me)));
			return ok(obj("data", arr(s)));
		});

		route("POST channels/vips", "channel:manage:vips", r -> {
			JSONObject b = self(r, r.q("broadcaster_id"), "broadcaster_id"), ch = chan(b), u = needUser(r.q("user_id"), "user_id");
			if (u == b) throw bad("The broadcaster may not be their own VIP.");
			if (list(ch, "moderators").contains(id(u))) throw new ApiError(422, "The user is a moderator. To make them a VIP, you must first remove them as a moderator.");
			if (list(ch, "vips").contains(id(u))) throw new ApiError(422, "The user in user_id is already a VIP.");
			list(ch, "vips").add(id(u));
			return noContent();
		});
		route("DELETE channels/vips", "channel:manage:vips", r -> {
			JSONObject ch = chan(self(r, r.q("broadcaster_id"), "broadcaster_id")), u = needUser(r.q("user_id"), "user_id");
			if (!list(ch, "vips").remove(id(u))) throw new ApiError(422, "The user in user_id is not a VIP in the broadcaster's channel.");
			return noContent();
		});

		route("POST moderation/moderators", "channel:manage:moderators", r -> {
			JSONObject b = self(r, r.q("broadcaster_id"), "broadcaster_id"), ch = chan(b), u = needUser(r.q("user_id"), "user_id");
			if (u == b) throw bad("The broadcaster is always a moderator of their own channel.");
			if (list(ch, "vips").contains(id(u))) throw new ApiError(422, "The user is a VIP. To make them a moderator, you must first remove them as a VIP.");
			if (list(ch, "moderators").contains(id(u))) throw bad("The user in user_id is already a moderator.");
			if (ban(ch, id(u)) != null) throw bad("The user in user_id is banned from the channel.");
			list(ch, "moderators").add(id(u));
			return noContent();
		});
		route("DELETE moderation/moderators", "channel:manage:moderators", r -> {
			JSONObject ch = chan(self(r, r.q("broadcaster_id"), "broadcaster_id")), u = needUser(r.q("user_id"), "user_id");
			if (!list(ch, "moderators").remove(id(u))) throw bad("The user in user_id is not a moderator.");
			return noContent();
		});

		route("POST chat/shoutouts", "moderator:manage:shoutouts", r -> {
			JSONObject from = mod(r, "from_broadcaster_id"), to = needUser(r.q("to_broadcaster_id"), "to_broadcaster_id"), ch = chan(from);
			if (to == from) throw bad("The broadcaster may not give themselves a Shoutout.");
			if (!live(ch) || lng(ch.get("viewer_count")) < 1) throw bad("The broadcaster is not streaming live or does not have one or more viewers.");
			list(ch, "shoutouts").add(obj("to_broadcaster_id", id(to), "to_broadcaster_login", login(to), "moderator_id", id(r.me), "sent_at", now()));
			return noContent();
		});

		route("POST channels/commercial", "channel:edit:commercial", r -> {
			JSONObject b = self(r, r.f("broadcaster_id"), "broadcaster_id"), ch = chan(b);
			long length = Math.min(180, num(r.f("length"), "length", 1, Integer.MAX_VALUE));  // Twitch plays at most 180 s
			if (!live(ch)) throw bad("The broadcaster is not streaming live.");
			String at = now();
			list(ch, "commercials").add(obj("length", length, "started_at", at));
			notify("channel.ad_break.begin", who(who(obj("duration_seconds", length, "started_at", at, "is_automatic", false),
				"broadcaster_user_", b), "requester_user_", r.me));
			return ok(obj("data", arr(obj("length", length, "message", "", "retry_after", 480L))));
		});

		route("POST streams/markers", "channel:manage:broadcast", r -> {
			JSONObject ch = chan(self(r, r.f("user_id"), "user_id"));
			Object description = r.f("description") == null ? "" : r.f("description");
			if (!(description instanceof String) || ((String) description).length() > 140) throw bad("The description may have at most 140 characters.");
			if (!live(ch)) throw new ApiError(404, "The user in user_id is not streaming live.");
			JSONObject m = obj("id", uuid(), "created_at", now(), "description", description,
				"position_seconds", Duration.between(Instant.parse(str(ch.get("live_since"))), Instant.now()).getSeconds());
			list(ch, "markers").add(m);
			return ok(obj("data", arr(m)));
		});

		// Twitch reads broadcaster_id from the query; the plug-in sends it in the JSON body, so both are read.
		route("POST clips", "clips:edit", r -> {
			JSONObject b = needUser(r.q("broadcaster_id") != null ? r.q("broadcaster_id") : r.f("broadcaster_id"), "broadcaster_id"), ch = chan(b);
			if (!live(ch)) throw new ApiError(404, "The broadcaster in broadcaster_id is not live; only live streams can be clipped.");
			String clipId = "StandInClip" + uuid().replace("-", "").substring(0, 12), editUrl = "https://clips.twitch.tv/" + clipId + "/edit";
			list(ch, "clips").add(obj("id", clipId, "edit_url", editUrl, "creator_id", id(r.me), "created_at", now()));
			return new Resp(202, obj("data", arr(obj("id", clipId, "edit_url", editUrl))));
		});

		// A poll ends by itself (COMPLETED) after its duration.
		route("POST polls", "channel:manage:polls", r -> {
			JSONObject b = self(r, r.f("broadcaster_id"), "broadcaster_id"), ch = chan(b);
			String title = text(r.f("title"), "title", 60);
			long duration = num(r.f("duration"), "duration", 15, 1800);
			JSONArray choices = new JSONArray();
			for (Object c : items(r.f("choices"), "choices", 2, 5))
				choices.add(obj("id", uuid(), "title", text(c instanceof JSONObject ? ((JSONObject) c).get("title") : null, "choices.title", 25),
					"votes", 0L, "channel_points_votes", 0L, "bits_votes", 0L));
			boolean pointsVoting = bool(r.f("channel_points_voting_enabled"), "channel_points_voting_enabled", false);
			long perVote = pointsVoting ? num(r.f("channel_points_per_vote"), "channel_points_per_vote", 1, 1000000) : 0;
			if (first(list(ch, "polls"), "status", "ACTIVE") != null) throw bad("The broadcaster already has an active poll.");
			JSONObject p = who(obj("id", uuid(), "title", title, "choices", choices, "bits_voting_enabled", false, "bits_per_vote", 0L,
				"channel_points_voting_enabled", pointsVoting, "channel_points_per_vote", perVote, "status", "ACTIVE",
				"duration", duration, "started_at", now(), "ended_at", null), "broadcaster_", b);
			list(ch, "polls").add(p);
			later(duration, () -> { if ("ACTIVE".equals(p.get("status"))) endPoll(p, "COMPLETED"); });
			notify("channel.poll.begin", pollEvent(p));
			return ok(obj("data", arr(p)));
		});
		route("PATCH polls", "channel:manage:polls", r -> {
			JSONObject ch = chan(self(r, r.f("broadcaster_id"), "broadcaster_id"));
			JSONObject p = first(list(ch, "polls"), "id", text(r.f("id"), "id", 100));
			if (p == null) throw bad("The ID in id is not one of the broadcaster's polls.");
			String status = text(r.f("status"), "status", 20);
			if (!List.of("TERMINATED", "ARCHIVED").contains(status)) throw bad("The value in status must be TERMINATED or ARCHIVED.");
			if (status.equals("TERMINATED") && !"ACTIVE".equals(p.get("status")) || "ARCHIVED".equals(p.get("status")))
				throw bad("The poll is " + p.get("status") + " and can't be set to " + status + ".");
			endPoll(p, status);
			return ok(obj("data", arr(p)));
		});

		// A prediction locks by itself after its prediction window.
		route("POST predictions", "channel:manage:predictions", r -> {
			JSONObject b = self(r, r.f("broadcaster_id"), "broadcaster_id"), ch = chan(b);
			String title = text(r.f("title"), "title", 45);
			long window = num(r.f("prediction_window"), "prediction_window", 30, 1800);
			JSONArray in = items(r.f("outcomes"), "outcomes", 2, 10), outcomes = new JSONArray();
			for (Object o : in)  // with two outcomes Twitch colours the second PINK, all others are BLUE
				outcomes.add(obj("id", uuid(), "title", text(o instanceof JSONObject ? ((JSONObject) o).get("title") : null, "outcomes.title", 25),
					"users", 0L, "channel_points", 0L, "top_predictors", new JSONArray(), "color", in.size() == 2 && outcomes.size() == 1 ? "PINK" : "BLUE"));
			if (first(list(ch, "predictions"), "status", "ACTIVE", "LOCKED") != null) throw bad("The broadcaster already has an active or locked prediction.");
			JSONObject p = who(obj("id", uuid(), "title", title, "winning_outcome_id", null, "outcomes", outcomes, "prediction_window", window,
				"status", "ACTIVE", "created_at", now(), "ended_at", null, "locked_at", null), "broadcaster_", b);
			list(ch, "predictions").add(p);
			later(window, () -> { if ("ACTIVE".equals(p.get("status"))) lockPrediction(p); });
			notify("channel.prediction.begin", predictionEvent(p, "begin"));
			return ok(obj("data", arr(p)));
		});
		route("PATCH predictions", "channel:manage:predictions", r -> {
			JSONObject ch = chan(self(r, r.f("broadcaster_id"), "broadcaster_id"));
			JSONObject p = first(list(ch, "predictions"), "id", text(r.f("id"), "id", 100));
			if (p == null) throw bad("The ID in id is not one of the broadcaster's predictions.");
			String status = text(r.f("status"), "status", 20), current = str(p.get("status"));
			if (!List.of("RESOLVED", "CANCELED", "LOCKED").contains(status)) throw bad("The value in status must be RESOLVED, CANCELED or LOCKED.");
			if (!(current.equals("ACTIVE") || current.equals("LOCKED") && !status.equals("LOCKED")))
				throw bad("The prediction is " + current + " and can't be set to " + status + ".");
			if (status.equals("LOCKED")) {
				lockPrediction(p);
				return ok(obj("data", arr(p)));
			}
			if (status.equals("RESOLVED")) {
				if (first(list(p, "outcomes"), "id", r.f("winning_outcome_id")) == null) throw bad("winning_outcome_id must be the ID of one of the prediction's outcomes.");
				p.put("winning_outcome_id", r.f("winning_outcome_id"));
			}
			p.putAll(obj("status", status, "ended_at", now()));
			notify("channel.prediction.end", predictionEvent(p, "end"));
			return ok(obj("data", arr(p)));
		});

		// The subscription lives as long as the EventSub session it names.
		route("POST eventsub/subscriptions", null, r -> {
			String type = text(r.f("type"), "type", 200), version = text(r.f("version"), "version", 10);
			String[] spec = null;
			for (String s : EVENT_TYPES) if (s.startsWith(type + " " + version + " ")) spec = s.split(" ");
			if (spec == null) throw bad("The combination of values in the type and version fields is not valid.");
			if (!(r.f("condition") instanceof JSONObject)) throw bad("Missing required field \"condition\".");
			JSONObject cond = (JSONObject) r.f("condition");
			if (spec[2].equals("-")) {
				boolean to = !empty(cond.get("to_broadcaster_user_id"));
				if (to == !empty(cond.get("from_broadcaster_user_id"))) throw bad("The condition must name exactly one of from_broadcaster_user_id and to_broadcaster_user_id.");
				needUser(cond.get(to ? "to_broadcaster_user_id" : "from_broadcaster_user_id"), "condition");
			} else for (String k : spec[2].split(",")) needUser(cond.get(k), "condition." + k);
			JSONObject transport = r.f("transport") instanceof JSONObject ? (JSONObject) r.f("transport") : new JSONObject();
			if (!"websocket".equals(transport.get("method"))) throw bad("The transport method must be websocket.");
			Session s = sessions.get(str(transport.get("session_id")));
			if (s == null) throw bad("The websocket transport session does not exist or has already disconnected.");
			if (!spec[3].equals("-") && !hasScope(r.me, spec[3]) || !spec[4].equals("-") && !id(r.me).equals(cond.get(spec[4]))
				|| cond.get("moderator_user_id") != null && !isMod(chan(userById(str(cond.get("broadcaster_user_id")))), id(r.me)))
				throw new ApiError(403, "subscription missing proper authorization");
			for (Object o : s.subs) {
				JSONObject old = (JSONObject) o;
				if (type.equals(old.get("type")) && version.equals(old.get("version")) && cond.equals(old.get("condition"))) throw new ApiError(409, "subscription already exists");
			}
			JSONObject sub = obj("id", uuid(), "status", "enabled", "type", type, "version", version, "condition", cond, "created_at", now(),
				"transport", obj("method", "websocket", "session_id", s.id, "connected_at", s.connectedAt), "cost", 0L);
			s.subs.add(sub);
			long total = 0;
			for (Session x : sessions.values()) total += x.subs.size();
			return new Resp(202, obj("data", arr(sub), "total", total, "total_cost", 0L, "max_total_cost", 10L));
		});
	}

	static JSONArray items(Object v, String field, int min, int max) {
		if (!(v instanceof JSONArray) || ((JSONArray) v).size() < min || ((JSONArray) v).size() > max)
			throw bad("The " + field + " field must hold " + min + " to " + max + " entries.");
		return (JSONArray) v;
	}
	static void later(long seconds, Runnable task) {
		timer.schedule(() -> {
			synchronized (LOCK) {
				task.run();
			}
		}, seconds, TimeUnit.SECONDS);
	}

	static void endPoll(JSONObject p, String status) {
		p.put("status", status);
		if (p.get("ended_at") == null) p.put("ended_at", now());
		JSONObject e = pollEvent(p);
		e.putAll(obj("status", status.toLowerCase(), "ended_at", p.get("ended_at")));
		notify("channel.poll.end", e);
	}
	static JSONObject pollEvent(JSONObject p) {
		return who(obj("id", p.get("id"), "title", p.get("title"), "choices", p.get("choices"),
			"bits_voting", obj("is_enabled", p.get("bits_voting_enabled"), "amount_per_vote", p.get("bits_per_vote")),
			"channel_points_voting", obj("is_enabled", p.get("channel_points_voting_enabled"), "amount_per_vote", p.get("channel_points_per_vote")),
			"started_at", p.get("started_at"), "ends_at", plus(p.get("started_at"), lng(p.get("duration")))),
			"broadcaster_user_", userById(str(p.get("broadcaster_id"))));
	}
	static void lockPrediction(JSONObject p) {
		p.putAll(obj("status", "LOCKED", "locked_at", now()));
		notify("channel.prediction.lock", predictionEvent(p, "lock"));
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
		final String id = uuid(), connectedAt = now();
		final WebSocket ws;
		final JSONArray subs = new JSONArray();
		Session(WebSocket ws) { this.ws = ws; }
		void send(String messageType, String subType, Object version, JSONObject payload) {
			JSONObject meta = obj("message_id", uuid(), "message_type", messageType, "message_timestamp", now());
			if (subType != null) meta.putAll(obj("subscription_type", subType, "subscription_version", version));
			if (!messageType.equals("session_keepalive")) System.out.println("EVENTSUB -> " + id + ": " + messageType + (subType == null ? "" : " " + subType));
			if (ws.isOpen()) ws.send(obj("metadata", meta, "payload", payload).toJSONString());
		}
	}

	// Sends the event to every subscription whose type matches and whose condition's values all equal
	// the event's fields (moderator_user_id is not in events; a whisper's user_id is its recipient).
	// A whisper is kept and sent to its recipient's user.whisper.message subscriptions.
	static long whisper(JSONObject from, JSONObject to, String message) {
		String whisperId = uuid();
		whispers.add(obj("id", whisperId, "from_user_id", id(from), "from_login", login(from), "to_user_id", id(to),
			"to_login", login(to), "message", message, "sent_at", now()));
		return notify("user.whisper.message", who(who(obj("whisper_id", whisperId, "whisper", obj("text", message)), "from_user_", from), "to_user_", to));
	}

	static int notify(String type, JSONObject event) {
		int sent = 0;
		for (Session s : sessions.values()) for (Object o : s.subs) {
			JSONObject sub = (JSONObject) o, cond = (JSONObject) sub.get("condition");
			boolean match = type.equals(sub.get("type"));
			for (Object k : cond.keySet()) {
				if (empty(cond.get(k)) || k.equals("moderator_user_id")) continue;
				match &= str(cond.get(k)).equals(event.get(type.equals("user.whisper.message") && k.equals("user_id") ? "to_user_id" : k));
			}
			if (!match) continue;
			s.send("notification", type, sub.get("version"), obj("subscription", sub, "event", event));
			sent++;
		}
		return sent;
	}

	static class EventSubServer extends WebSocketServer {
		final CountDownLatch started;
		EventSubServer(CountDownLatch started) { super(new InetSocketAddress("127.0.0.4", 443)); this.started = started; }
		@Override public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket ws, Draft draft, ClientHandshake request) throws InvalidDataException {
			if (!request.getResourceDescriptor().split("\\?")[0].equals("/ws")) throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "Not Found: EventSub is served on /ws");
			return super.onWebsocketHandshakeReceivedAsServer(ws, draft, request);
		}
		@Override public void onOpen(WebSocket ws, ClientHandshake handshake) {
			synchronized (LOCK) {
				Session s = new Session(ws);
				ws.setAttachment(s);
				sessions.put(s.id, s);
				s.send("session_welcome", null, null, obj("session", obj("id", s.id, "status", "connected",
					"keepalive_timeout_seconds", (long) KEEPALIVE_SECONDS, "reconnect_url", null, "connected_at", s.connectedAt)));
				// Twitch closes a connection that has no subscription 10 seconds after the welcome.
				later(KEEPALIVE_SECONDS, () -> { if (s.subs.isEmpty() && sessions.containsKey(s.id)) closeLater(ws, 4003, "connection unused"); });
			}
		}
		@Override public void onClose(WebSocket ws, int code, String reason, boolean remote) {
			synchronized (LOCK) {
				Session s = ws.getAttachment();
				if (s != null && sessions.remove(s.id) != null)
					System.out.println("EVENTSUB session " + s.id + " closed (" + code + " " + reason + "), " + s.subs.size() + " subscriptions dropped");
			}
		}
		@Override public void onMessage(WebSocket ws, String message) {  // clients may not send anything
			System.out.println("EVENTSUB <- " + message);
			ws.close(4001, "client sent inbound traffic");
		}
		@Override public void onError(WebSocket ws, Exception e) { failed(ws, e); }
		@Override public void onStart() { started.countDown(); }
	}

	// Closing calls back into onClose, which takes LOCK: so close outside of LOCK, on the timer thread.
	static void closeLater(WebSocket ws, int code, String reason) { timer.execute(() -> ws.close(code, reason)); }
	static void failed(WebSocket ws, Exception e) {
		System.out.println("WebSocket error: " + e);
		if (ws == null) System.exit(1);  // the server itself failed, e.g. could not bind
	}

	// ---------------------------------------------------------------- Chat (IRC over WebSocket)

	static class Irc {
		final WebSocket ws;
		String pass, nick, login;
		boolean tags, commands;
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
		switch (verb) {
			case "PASS": c.pass = rest.trim(); return;
			case "PONG": pongsReceived++; return;
			case "PING": c.send(":tmi.twitch.tv PONG tmi.twitch.tv :" + rest.replaceFirst("^:", "")); return;
			case "NICK": {
				c.nick = rest.trim().toLowerCase();
				JSONObject u = c.pass != null && c.pass.startsWith("oauth:") ? find("token", c.pass.substring(6)) : null;
				if (u == null || !hasScope(u, "chat:read") || !login(u).equals(c.nick)) {
					c.send(":tmi.twitch.tv NOTICE * :Login authentication failed");
					closeLater(c.ws, CloseFrame.NORMAL, "");
					return;
				}
				c.login = c.nick;
				for (String w : new String[] { "001 %s :Welcome, GLHF!", "002 %s :Your host is tmi.twitch.tv", "003 %s :This server is rather new",
						"004 %s :-", "375 %s :-", "372 %s :You are in a great big world.", "376 %s :>" })
					c.send(":tmi.twitch.tv " + String.format(w, c.login));
				return;
			}
			case "CAP": {  // CAP REQ :twitch.tv/tags twitch.tv/commands
				if (!rest.startsWith("REQ")) return;
				String caps = rest.substring(3).trim().replaceFirst("^:", "");
				boolean known = List.of("twitch.tv/tags", "twitch.tv/commands", "twitch.tv/membership").containsAll(List.of(caps.split(" ")));
				c.tags |= known && caps.contains("twitch.tv/tags");
				c.commands |= known && caps.contains("twitch.tv/commands");
				c.send(":tmi.twitch.tv CAP * " + (known ? "ACK" : "NAK") + " :" + caps);
				return;
			}
		}
		if (c.login == null) return;  // nothing else is served before the login
		if (verb.equals("JOIN")) for (String target : rest.split(",")) {
			String n = target.trim().replaceFirst("^#", "").toLowerCase();
			if (!channels.containsKey(n)) c.send("@msg-id=msg_channel_suspended :tmi.twitch.tv NOTICE #" + n + " :This channel does not exist or has been suspended.");
			else {
				c.channels.add(n);
				c.send(":" + c.login + "!" + c.login + "@" + c.login + ".tmi.twitch.tv JOIN #" + n);
			}
		}
		else if (verb.equals("PRIVMSG")) {  // PRIVMSG #channel :text
			int i = rest.indexOf(" :");
			String n = (i < 0 ? rest : rest.substring(0, i)).trim().replaceFirst("^#", "").toLowerCase(), text = i < 0 ? "" : rest.substring(i + 2);
			JSONObject channelUser = userByLogin(n), sender = userByLogin(c.login), b = channelUser == null ? null : ban(chan(channelUser), id(sender));
			if (channelUser == null || text.isEmpty()) return;
			if (b != null) c.send("@msg-id=" + (b.get("end_time") == null ? "msg_banned" : "msg_timedout") + " :tmi.twitch.tv NOTICE #" + n + " :" + banText(b, n));
			else say(channelUser, sender, text, c);
		}
		else c.send(":tmi.twitch.tv 421 " + c.login + " " + verb + " :Unknown command");
	}

	// A chat message: kept in the channel's chat log and sent to every other connection joined to it.
	static JSONObject say(JSONObject channelUser, JSONObject sender, String text, Irc from) {
		JSONObject ch = chan(channelUser);
		String messageId = uuid(), at = now(), l = login(sender), channel = login(channelUser), senderId = id(sender);
		list(ch, "chat_log").add(obj("id", messageId, "sender", l, "sender_id", senderId, "text", text, "sent_at", at, "deleted", false));
		boolean mod = list(ch, "moderators").contains(senderId), sub = subscriber(ch, senderId) != null;
		List<String> badges = new ArrayList<>();
		if (senderId.equals(id(channelUser))) badges.add("broadcaster/1");
		if (mod) badges.add("moderator/1");
		if (list(ch, "vips").contains(senderId)) badges.add("vip/1");
		if (sub) badges.add("subscriber/0");
		// The parsed tags (display-name, id) are followed by more tags, so that each ends with ";".
		String tags = "@badge-info=;badges=" + String.join(",", badges) + ";color=;display-name=" + esc(name(sender)) + ";emotes=;first-msg=0;flags=;id=" + messageId
			+ ";mod=" + (mod ? 1 : 0) + ";returning-chatter=0;room-id=" + id(channelUser) + ";subscriber=" + (sub ? 1 : 0) + ";tmi-sent-ts="
			+ Instant.parse(at).toEpochMilli() + ";turbo=0;user-id=" + senderId + ";user-type=" + (mod ? "mod" : "") + " ";
		String line = ":" + l + "!" + l + "@" + l + ".tmi.twitch.tv PRIVMSG #" + channel + " :" + text;
		long sent = 0;
		for (Irc c : ircConns) if (c != from && c.channels.contains(channel)) {
			c.send(c.tags ? tags + line : line);
			sent++;
		}
		return obj("message_id", messageId, "chat_connections", sent);
	}

	// A USERNOTICE (gift bomb, raid) goes to the connections joined to the channel that asked for commands.
	static long userNotice(JSONObject u, JSONObject channelUser, String msgId, String params, String systemMsg) {
		String tags = "@badge-info=;badges=;color=;display-name=" + esc(name(u)) + ";emotes=;flags=;id=" + uuid() + ";login=" + login(u) + ";mod=0;msg-id=" + msgId
			+ ";" + params + "room-id=" + id(channelUser) + ";subscriber=0;system-msg=" + esc(systemMsg) + ";tmi-sent-ts=" + System.currentTimeMillis()
			+ ";user-id=" + id(u) + ";user-type= ";
		long sent = 0;
		for (Irc c : ircConns) if (c.commands && c.channels.contains(login(channelUser))) {
			c.send((c.tags ? tags : "") + ":tmi.twitch.tv USERNOTICE #" + login(channelUser));
			sent++;
		}
		return sent;
	}

	// ---------------------------------------------------------------- Control endpoint

	static Resp control(HttpExchange ex, byte[] in) {
		String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
		if (method.equals("GET") && path.equals("/state")) return ok(state());
		if (!method.equals("POST") || !path.equals("/trigger")) throw new ApiError(404, "Use GET /state or POST /trigger.");
		Object body = parseJson(in, "The body");
		if (!(body instanceof JSONObject)) throw bad("The body must be a JSON object.");
		JSONObject result = trigger((JSONObject) body);
		result.put("ok", true);
		return ok(result);
	}

	static JSONObject state() {
		for (Object o : channels.values()) {  // drop run-out raids and timeouts first
			pendingRaid((JSONObject) o);
			for (Object userId : new ArrayList<>(bans((JSONObject) o).keySet())) ban((JSONObject) o, str(userId));
		}
		JSONArray connections = new JSONArray(), eventsub = new JSONArray();
		JSONObject joins = new JSONObject();
		for (Object n : channels.keySet()) joins.put(n, new JSONArray());
		for (Irc c : ircConns) {
			connections.add(obj("login", c.login, "nick", c.nick, "tags", c.tags, "commands", c.commands, "channels", arr(c.channels.toArray())));
			for (String n : c.channels) ((JSONArray) joins.get(n)).add(c.login);
		}
		for (Session s : sessions.values()) eventsub.add(obj("id", s.id, "connected_at", s.connectedAt, "subscriptions", s.subs));
		return obj("users", users, "channels", channels, "whispers", whispers, "chat_connections", connections, "chat_joins", joins,
			"pongs_received", pongsReceived, "eventsub_sessions", eventsub);
	}

	// What only viewers cause: {"kind", "user": login of the viewer, "channel": login of the channel, ...fields}
	static JSONObject trigger(JSONObject t) {
		String kind = opt(t.get("kind"));
		JSONObject res = obj("kind", kind);
		if (kind.equals("ping")) {
			for (Irc c : ircConns) c.send("PING :tmi.twitch.tv");
			res.put("chat_connections", (long) ircConns.size());
			return res;
		}
		JSONObject u = userByLogin(str(t.get("user"))), channelUser = userByLogin(str(t.get("channel")));
		if (u == null || channelUser == null) throw bad("\"user\" and \"channel\" must be logins of known users.");
		JSONObject ch = chan(channelUser), subs = (JSONObject) ch.get("subscriptions"), b = ban(ch, id(u));
		JSONObject event = who(who(new JSONObject(), "broadcaster_user_", channelUser), "user_", u);
		String channel = login(channelUser), at = now(), tier = t.get("tier") == null ? "1000" : str(t.get("tier"));
		String type = kind;
		switch (kind) {
			case "whisper":
				if (u == channelUser) throw bad("The sender and the recipient may not be the same user.");
				res.put("eventsub_notifications", whisper(u, channelUser, text(t.get("text"), "text", 10000)));
				return res;
			case "chat":
				if (b != null) throw bad(login(u) + " may not chat in #" + channel + ": " + banText(b, channel));
				res.putAll(say(channelUser, u, text(t.get("text"), "text", 500), null));
				return res;
			case "giftbomb": {
				long count = num(t.get("count"), "count", 1, 100), before = lng(((JSONObject) ch.get("gift_counts")).getOrDefault(login(u), 0L));
				long total = t.get("total") == null ? before + count : num(t.get("total"), "total", before + count, Long.MAX_VALUE);
				res.put("subscriptions", addSubs(subs, count, tier));
				((JSONObject) ch.get("gift_counts")).put(login(u), total);
				res.put("chat_connections", userNotice(u, channelUser, "submysterygift", "msg-param-mass-gift-count=" + count + ";msg-param-origin-id=" + uuid()
					+ ";msg-param-sender-count=" + total + ";msg-param-sub-plan=" + tier + ";", name(u) + " is gifting " + count + " Tier " + tier.charAt(0)
					+ " Subs to " + name(channelUser) + "'s community! They've gifted a total of " + total + " in the channel!"));
				return res;
			}
			case "follow":
				if (first(list(ch, "followers"), "user_id", id(u)) != null) throw bad(login(u) + " already follows " + channel + ".");
				list(ch, "followers").add(who(obj("followed_at", at), "user_", u));
				event.put("followed_at", at);
				res.put("followers", (long) list(ch, "followers").size());
				type = "channel.follow";
				break;
			case "subscribe": {
				boolean gift = bool(t.get("is_gift"), "is_gift", false);
				if (subscriber(ch, id(u)) != null) throw bad(login(u) + " is already subscribed to " + channel + ".");
				res.put("subscriptions", addSubs(subs, 1, tier));
				list(subs, "subscribers").add(who(obj("tier", tier, "is_gift", gift, "gifter_id", "", "gifter_login", "", "gifter_name", ""), "user_", u));
				event.putAll(obj("tier", tier, "is_gift", gift));
				type = "channel.subscribe";
				break;
			}
			case "subscription_end": {
				JSONObject s = subscriber(ch, id(u));
				if (s == null) throw bad(login(u) + " is not subscribed to " + channel + ".");
				list(subs, "subscribers").remove(s);
				res.put("subscriptions", addSubs(subs, -1, str(s.get("tier"))));
				event.putAll(obj("tier", s.get("tier"), "is_gift", s.get("is_gift")));
				type = "channel.subscription.end";
				break;
			}
			case "bits": {
				long bits = num(t.get("bits"), "bits", 1, 10000000);
				ch.put("bits_total", lng(ch.get("bits_total")) + bits);
				event.putAll(obj("bits", bits, "type", "cheer", "power_up", null, "message", obj("text", opt(t.get("text")),
					"fragments", arr(obj("type", "text", "text", opt(t.get("text")), "cheermote", null, "emote", null)))));
				type = "channel.bits.use";
				break;
			}
			case "redemption": {  // a custom reward, made on its first redemption
				String title = text(t.get("reward"), "reward", 45), redemptionId = uuid();
				JSONObject rewards = (JSONObject) ch.get("rewards"), reward = (JSONObject) rewards.get(title);
				if (reward == null) rewards.put(title, reward = obj("id", uuid(), "title", title, "cost", num(t.get("cost"), "cost", 1, Integer.MAX_VALUE), "prompt", ""));
				else if (t.get("cost") != null) reward.put("cost", num(t.get("cost"), "cost", 1, Integer.MAX_VALUE));
				if (t.get("prompt") != null) reward.put("prompt", str(t.get("prompt")));
				list(ch, "redemptions").add(obj("id", redemptionId, "user_id", id(u), "user_login", login(u), "reward", title,
					"cost", reward.get("cost"), "user_input", opt(t.get("input")), "redeemed_at", at));
				event.putAll(obj("id", redemptionId, "user_input", opt(t.get("input")), "status", "unfulfilled", "reward", new JSONObject(reward), "redeemed_at", at));
				type = "channel.channel_points_custom_reward_redemption.add";
				break;
			}
			case "automatic_redemption": {
				String reward = str(t.get("reward")), redemptionId = uuid();
				if (!AUTOMATIC_REWARDS.contains(reward)) throw bad("\"reward\" must be one of " + AUTOMATIC_REWARDS + ".");
				long cost = num(t.get("cost"), "cost", 1, Integer.MAX_VALUE);
				list(ch, "redemptions").add(obj("id", redemptionId, "user_id", id(u), "user_login", login(u), "reward", reward,
					"cost", cost, "user_input", opt(t.get("text")), "redeemed_at", at, "automatic", true));
				event.putAll(obj("id", redemptionId, "reward", obj("type", reward, "channel_points", cost, "emote", null), "redeemed_at", at,
					"message", obj("text", opt(t.get("text")), "fragments", arr(obj("type", "text", "text", opt(t.get("text")), "emote", null)))));
				type = "channel.channel_points_automatic_reward_redemption.add";
				break;
			}
			case "poll_vote": {
				JSONObject p = first(list(ch, "polls"), "status", "ACTIVE");
				if (p == null) throw bad("#" + channel + " has no active poll.");
				JSONObject choice = pick(list(p, "choices"), t.get("choice"), "choice");
				long votes = t.get("votes") == null ? 1 : num(t.get("votes"), "votes", 0, 1000000);
				long pointVotes = t.get("channel_points_votes") == null ? 0 : num(t.get("channel_points_votes"), "channel_points_votes", 0, 1000000);
				if (pointVotes > 0 && !Boolean.TRUE.equals(p.get("channel_points_voting_enabled"))) throw bad("The poll does not take channel point votes.");
				choice.putAll(obj("votes", lng(choice.get("votes")) + votes + pointVotes, "channel_points_votes", lng(choice.get("channel_points_votes")) + pointVotes));
				res.put("choice", choice);
				return sent(res, notify("channel.poll.progress", pollEvent(p)));
			}
			case "prediction_bet": {  // a viewer bets on one outcome only
				JSONObject p = first(list(ch, "predictions"), "status", "ACTIVE");
				if (p == null) throw bad("#" + channel + " has no prediction that takes bets.");
				JSONObject outcome = pick(list(p, "outcomes"), t.get("outcome"), "outcome"), bet = null;
				long points = num(t.get("points"), "points", 1, 250000);
				for (Object o : list(p, "outcomes")) {
					JSONObject mine = first(list((JSONObject) o, "top_predictors"), "user_id", id(u));
					if (mine != null && o != outcome) throw bad(login(u) + " already bet on another outcome.");
					if (mine != null) bet = mine;
				}
				if (bet == null) {
					list(outcome, "top_predictors").add(bet = who(obj("channel_points_used", 0L, "channel_points_won", null), "user_", u));
					outcome.put("users", lng(outcome.get("users")) + 1);
				}
				bet.put("channel_points_used", lng(bet.get("channel_points_used")) + points);
				outcome.put("channel_points", lng(outcome.get("channel_points")) + points);
				res.put("outcome", outcome);
				return sent(res, notify("channel.prediction.progress", predictionEvent(p, "progress")));
			}
			case "raid": {  // user's channel raids channel: its viewers arrive
				if (u == channelUser) throw bad("A channel can't raid itself.");
				long viewers = t.get("viewers") != null ? num(t.get("viewers"), "viewers", 0, 10000000) : live(chan(u)) ? lng(chan(u).get("viewer_count")) : 1;
				if (live(ch)) ch.put("viewer_count", lng(ch.get("viewer_count")) + viewers);
				list(ch, "raids_received").add(obj("from_broadcaster_id", id(u), "from_broadcaster_login", login(u), "viewers", viewers, "arrived_at", at));
				res.put("chat_connections", userNotice(u, channelUser, "raid", "msg-param-displayName=" + esc(name(u)) + ";msg-param-login=" + login(u)
					+ ";msg-param-viewerCount=" + viewers + ";", viewers + " raiders from " + name(u) + " have joined!"));
				return sent(res, notify("channel.raid", who(who(obj("viewers", viewers), "from_broadcaster_user_", u), "to_broadcaster_user_", channelUser)));
			}
			default:
				throw bad("Unknown kind; use chat, giftbomb, follow, subscribe, subscription_end, bits, redemption, automatic_redemption, poll_vote, prediction_bet, raid or ping.");
		}
		return sent(res, notify(type, event));
	}
	static JSONObject sent(JSONObject res, int notifications) {
		res.put("eventsub_notifications", (long) notifications);
		return res;
	}
}
