// Stand-in for the app's market web service (not the real one). It does the real work on in-memory
// data: users, tokens, devices, ratings and contact messages live in maps, and the regions and markets
// come from markets.json on the classpath. Mail cannot be sent, so it is printed and kept in outbox.
package marketservice;

import static org.cyvemex.androidlibrary.web.WebServiceResponseConstant.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

public class MarketService {

	private static final double EARTH_RADIUS_M = 6371000;
	private static final int MAX_COMMENT = 4000;
	private static final Map<Integer, String> STATUS = Map.of(INT_SUCCESS, STR_SUCCESS, INT_LOGIN_FAILED, STR_LOGIN_FAILED,
			INT_LOGIN_OTP, STR_LOGIN_OTP, INT_EMAIL_EXISTS, STR_EMAIL_EXISTS, INT_USERNAME_EXISTS, STR_USERNAME_EXISTS,
			INT_CHECK_OTP_FAIL, STR_CHECK_OTP_FAIL, INT_BAD_REQUEST, STR_BAD_REQUEST, INT_UNAUTHORIZED, STR_UNAUTHORIZED,
			INT_NOT_FOUND, STR_NOT_FOUND, INT_USERNAME_NOT_EXISTS, STR_USERNAME_NOT_EXISTS);

	/** Every mail "sent", as "to: text". */
	public final List<String> outbox = Collections.synchronizedList(new ArrayList<>());

	private final HttpServer server;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, BiFunction<JsonObject, User, JsonElement>> routes = new HashMap<>();
	private final JsonArray regions;
	private final Map<Integer, JsonObject> markets = new LinkedHashMap<>();
	private final Map<Integer, User> users = new LinkedHashMap<>();
	private final Map<String, Integer> tokens = new HashMap<>();
	private final Map<Integer, Map<Integer, JsonObject>> ratings = new HashMap<>(); // market -> user -> rating
	private final List<JsonObject> contacts = new ArrayList<>();
	private int nextUserId = 1;

	private static final class User {
		int id, otp;
		String username, email, password;
		boolean confirmed;
		final JsonObject profile = new JsonObject(); // telephonNumber, address, ..., region as login returns them
		final Set<String> devices = new LinkedHashSet<>();
	}

	/** Ends a request with a non-success status code. */
	private static final class Fail extends RuntimeException {
		final int code;

		Fail(int code, String message) {
			super(message, null, false, false);
			this.code = code;
		}
	}

	public MarketService(int port) throws IOException {
		try (Reader in = new InputStreamReader(
				MarketService.class.getResourceAsStream("markets.json"), StandardCharsets.UTF_8)) {
			JsonObject data = JsonParser.parseReader(in).getAsJsonObject();
			regions = data.getAsJsonArray("regions");
			for (JsonElement m : data.getAsJsonArray("markets")) {
				markets.put(m.getAsJsonObject().get("mercatoId").getAsInt(), m.getAsJsonObject());
			}
		}
		// An endpoint returns its reply set; null is sent as "set":null.
		routes.put("/geo/get-regions", (b, me) -> regions.deepCopy());
		routes.put("/user/register", (b, me) -> register(b));
		routes.put("/user/login", (b, me) -> login(b));
		routes.put("/user/check-otp", (b, me) -> checkOtp(b));
		routes.put("/user/forgot-password", (b, me) -> forgotPassword(b));
		routes.put("/user/delete", (b, me) -> deleteUser(me));
		routes.put("/device/register", (b, me) -> {
			me.devices.add(required(b, "token"));
			return null;
		});
		routes.put("/device/unregister", (b, me) -> {
			me.devices.remove(required(b, "token"));
			return null;
		});
		routes.put("/markets/get-by-position", (b, me) -> nearby(b, false));
		routes.put("/markets/get-by-day", (b, me) -> nearby(b, true));
		routes.put("/markets/get-detail", this::detail);
		routes.put("/markets/rate", this::rate);
		routes.put("/markets/get-rating", (b, me) -> ratingsOf(b));
		routes.put("/utils/contact", (b, me) -> contact(b));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public static void main(String[] args) throws IOException {
		MarketService service = new MarketService(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		service.start();
		System.out.println("MarketService listening on http://127.0.0.1:" + service.getPort());
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		int code = INT_SUCCESS;
		String error = "";
		JsonElement set = null;
		synchronized (this) {
			try {
				set = dispatch(ex, text);
			} catch (Fail f) {
				code = f.code;
				error = f.getMessage();
			} catch (RuntimeException e) {
				code = INT_SERVICE_ERROR;
				error = "Unexpected error: " + e;
			}
		}
		JsonObject result = new JsonObject();
		result.addProperty("statusCode", code);
		result.addProperty("status", STATUS.getOrDefault(code, STR_SERVICE_ERROR));
		result.addProperty("errorMsg", error);
		result.add("set", set);
		JsonObject root = new JsonObject();
		root.add("result", result);
		byte[] out = root.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private JsonElement dispatch(HttpExchange ex, String text) {
		String path = ex.getRequestURI().getPath();
		BiFunction<JsonObject, User, JsonElement> endpoint = routes.get(path);
		if (endpoint == null || !"POST".equals(ex.getRequestMethod())) throw new Fail(INT_NOT_FOUND, "No such endpoint");
		User me = null;
		if (path.startsWith("/markets/") || path.startsWith("/device/") || path.equals("/user/delete")) {
			Integer id = tokens.get(ex.getRequestHeaders().getFirst("auth-token"));
			if (id == null) throw new Fail(INT_UNAUTHORIZED, "Missing or unknown auth-token");
			me = users.get(id);
		}
		JsonObject body;
		try {
			body = JsonParser.parseString(text).getAsJsonObject();
		} catch (JsonParseException | IllegalStateException e) {
			throw new Fail(INT_BAD_REQUEST, "Body is not a JSON object");
		}
		try {
			return endpoint.apply(body, me);
		} catch (NumberFormatException | UnsupportedOperationException | IllegalStateException e) {
			throw new Fail(INT_BAD_REQUEST, "Bad parameter type");
		}
	}

	// ---- users ----

	private JsonElement register(JsonObject b) {
		String username = required(b, "username"), email = required(b, "email"), password = required(b, "password");
		if (findByEmail(email) != null) throw new Fail(INT_EMAIL_EXISTS, "Email already registered");
		if (users.values().stream().anyMatch(u -> u.username.equalsIgnoreCase(username))) {
			throw new Fail(INT_USERNAME_EXISTS, "Username already taken");
		}
		User u = new User();
		u.username = username;
		u.email = email;
		u.password = password;
		u.profile.addProperty("telephonNumber", text(b, "telephoneNumber"));
		for (String key : List.of("address", "city", "province", "country", "zipCode")) {
			u.profile.addProperty(key, text(b, key));
		}
		u.profile.addProperty("region", b.has("region") && !b.get("region").isJsonNull() ? integer(b, "region") : 0);
		u.otp = newOtp();
		u.id = nextUserId++;
		users.put(u.id, u);
		mail(email, "Welcome " + username + ", your confirmation code (OTP) is " + u.otp);
		JsonObject set = new JsonObject();
		set.addProperty("token", newToken(u));
		set.addProperty("userId", u.id);
		return set;
	}

	private JsonElement login(JsonObject b) {
		User u = findByEmail(text(b, "email"));
		if (u == null || !u.password.equals(text(b, "password"))) throw new Fail(INT_LOGIN_FAILED, "Wrong email or password");
		if (!u.confirmed) throw new Fail(INT_LOGIN_OTP, "Confirm the OTP sent by mail first");
		JsonObject set = new JsonObject();
		set.addProperty("token", newToken(u));
		set.addProperty("userId", u.id);
		set.addProperty("username", u.username);
		u.profile.entrySet().forEach(e -> set.add(e.getKey(), e.getValue()));
		return set;
	}

	private JsonElement checkOtp(JsonObject b) {
		int otp = integer(b, "otp");
		User u = users.values().stream().filter(x -> !x.confirmed && x.otp == otp).findFirst()
				.orElseThrow(() -> new Fail(INT_CHECK_OTP_FAIL, "No pending registration with this OTP"));
		u.confirmed = true;
		return null;
	}

	private JsonElement forgotPassword(JsonObject b) {
		User u = findByEmail(required(b, "email"));
		String newPassword = required(b, "newPassword");
		if (u == null) throw new Fail(INT_USERNAME_NOT_EXISTS, "No user with this email");
		u.password = newPassword;
		mail(u.email, "Hello " + u.username + ", your password has been changed.");
		return null;
	}

	private JsonElement deleteUser(User me) {
		users.remove(me.id);
		tokens.values().removeIf(id -> id == me.id);
		return null;
	}

	private User findByEmail(String email) {
		return users.values().stream().filter(u -> u.email.equalsIgnoreCase(email)).findFirst().orElse(null);
	}

	private String newToken(User u) {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		String token = HexFormat.of().formatHex(bytes);
		tokens.put(token, u.id);
		return token;
	}

	/** A random 6-digit OTP that no other unconfirmed user holds. */
	private int newOtp() {
		while (true) {
			int otp = 100000 + random.nextInt(900000);
			if (users.values().stream().noneMatch(u -> !u.confirmed && u.otp == otp)) return otp;
		}
	}

	// ---- markets ----

	/** Markets within distance metres of the point, nearest first; byDay keeps only those of the given day. */
	private JsonElement nearby(JsonObject b, boolean byDay) {
		Integer day = byDay ? integer(b, "day") : null;
		double lat = number(b, "latitude"), lon = number(b, "longitude");
		int distance = integer(b, "distance");
		if (day != null && (day < 1 || day > 8)) throw new Fail(INT_BAD_REQUEST, "day must be 1..8");
		if (Math.abs(lat) > 90 || Math.abs(lon) > 180) throw new Fail(INT_BAD_REQUEST, "Coordinates out of range");
		List<JsonObject> found = new ArrayList<>();
		for (JsonObject m : markets.values()) {
			if (metres(lat, lon, m) <= distance && (!byDay || m.get("day").getAsInt() == day)) found.add(m);
		}
		found.sort(Comparator.comparingDouble(m -> metres(lat, lon, m)));
		JsonArray set = new JsonArray();
		for (JsonObject m : found) {
			JsonObject o = new JsonObject();
			for (String key : List.of("mercatoId", "latitude", "longitude", "localita", "comune", "tipologiaId")) {
				o.add(key, m.get(key));
			}
			set.add(o);
		}
		return set;
	}

	/** Great-circle (haversine) distance in metres from the point to market m. */
	private static double metres(double lat, double lon, JsonObject m) {
		double lat2 = m.get("latitude").getAsDouble(), lon2 = m.get("longitude").getAsDouble();
		double h = Math.pow(Math.sin(Math.toRadians(lat2 - lat) / 2), 2) + Math.cos(Math.toRadians(lat))
				* Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lon2 - lon) / 2), 2);
		return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	private JsonObject market(JsonObject b) {
		JsonObject m = markets.get(integer(b, "mercatoId"));
		if (m == null) throw new Fail(INT_NOT_FOUND, "Unknown market");
		return m;
	}

	private JsonElement detail(JsonObject b, User me) {
		JsonObject m = market(b);
		JsonObject set = new JsonObject();
		for (String key : List.of("mercatoId", "localita", "tipologiaId", "periodoDescription", "provinciaDescription",
				"regioneDescription", "banchiAlimMisti", "banchiNonAlim", "banchiProduttoriAgricoli", "note")) {
			set.add(key, m.get(key));
		}
		set.addProperty("tipologiaDescription", m.get("tipologiaId").getAsInt() == 2 ? "Mercatino di Natale" : "Mercato");
		set.add("comuneDescription", m.get("comune"));
		set.addProperty("nationDescription", "Italia");
		Map<Integer, JsonObject> rated = ratings.getOrDefault(m.get("mercatoId").getAsInt(), Map.of());
		set.addProperty("numComment", rated.size());
		set.addProperty("hasCommented", rated.containsKey(me.id));
		return set;
	}

	private JsonElement rate(JsonObject b, User me) {
		int id = market(b).get("mercatoId").getAsInt();
		int rating = integer(b, "rating");
		String comment = text(b, "comment");
		if (rating < 0 || rating > 5) throw new Fail(INT_BAD_REQUEST, "rating must be 0..5");
		if (comment.length() > MAX_COMMENT) throw new Fail(INT_BAD_REQUEST, "Comment longer than " + MAX_COMMENT + " characters");
		JsonObject r = new JsonObject();
		r.addProperty("username", me.username);
		r.addProperty("rating", rating);
		r.addProperty("comment", comment);
		// One rating per user and market: rating again replaces the earlier one.
		ratings.computeIfAbsent(id, k -> new LinkedHashMap<>()).put(me.id, r);
		return null;
	}

	private JsonElement ratingsOf(JsonObject b) {
		JsonArray list = new JsonArray();
		ratings.getOrDefault(market(b).get("mercatoId").getAsInt(), Map.of()).values().forEach(list::add);
		JsonObject set = new JsonObject();
		set.addProperty("rateCount", list.size());
		set.add("rate", list.deepCopy());
		return set;
	}

	// ---- contact and mail ----

	private JsonElement contact(JsonObject b) {
		JsonObject message = new JsonObject();
		for (String key : List.of("name", "mail", "subject", "text", "contactType")) {
			message.addProperty(key, required(b, key));
		}
		contacts.add(message);
		mail("staff", "contact message " + message);
		return null;
	}

	/** Stands in for sending a mail: prints it and keeps it in the outbox. */
	private void mail(String to, String text) {
		System.out.println("MAIL to " + to + ": " + text);
		outbox.add(to + ": " + text);
	}

	// ---- body helpers (a value of the wrong JSON type ends in 400 via dispatch) ----

	/** The string under key, or "" when it is missing or null. */
	private static String text(JsonObject b, String key) {
		JsonElement e = b.get(key);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	/** The non-blank string under key; 400 otherwise. */
	private static String required(JsonObject b, String key) {
		String s = text(b, key);
		if (s.isBlank()) throw new Fail(INT_BAD_REQUEST, key + " is required");
		return s;
	}

	/** The finite number under key; 400 when it is missing or not a number. */
	private static double number(JsonObject b, String key) {
		JsonElement e = b.get(key);
		if (e == null || e.isJsonNull()) throw new Fail(INT_BAD_REQUEST, key + " is required");
		double d = e.getAsDouble();
		if (!Double.isFinite(d)) throw new Fail(INT_BAD_REQUEST, key + " is not a number");
		return d;
	}

	private static int integer(JsonObject b, String key) {
		return (int) number(b, key);
	}
}
