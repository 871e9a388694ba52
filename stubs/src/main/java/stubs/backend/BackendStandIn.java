// Back-end stand-in: a small HTTP server on loopback that answers the kiosk's and the Configurator's back-end requests.
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Back-end stand-in for the kiosk (net.garvetra.tso.Main) and the Configurator.
 * <p>
 * Accepted merchant credentials: login "kiosk", password "kiosk" (the {@code merchant} section of the data
 * file; 009_tso/home/config/main.xml names the same).
 * <p>
 * Wire format: POST (or GET) to {@code <base>/<command url>}; parameters as a query string, an
 * application/x-www-form-urlencoded body, a multipart/form-data body or a JSON object body; a parameter whose
 * value is a JSON object or array is read as JSON. The access token comes as "Authorization: Bearer &lt;token&gt;"
 * or as the access_token parameter. Replies are JSON {@code {"status":true,"user_msg":null,"result":...}};
 * an error reply has status false and result {title, params, code, error{message}} (HTTP 401 when the
 * token is missing or unknown). The catalog zip (iretail/catalog/download-actual-zip) comes as application/zip.
 * <p>
 * Usage: {@code BackendStandIn <port> [data file]}; the default data file is the classpath resource
 * /stubs/backend/catalog.json.
 */
public class BackendStandIn {

	public static final String DEFAULT_DATA = "/stubs/backend/catalog.json";

	/** An error the reply reports to the client. */
	static class Failure extends Exception {
		final int code;
		final int httpCode;

		Failure(int code, String message) {
			// This form answers with HTTP 200, so the error shows only as status false in the
			// JSON. Only the three-argument form sets another HTTP code: 404 for an unknown
			// command, 401 for a token, 400 for a body that is not JSON.
			this(code, 200, message);
		}

		Failure(int code, int httpCode, String message) {
			super(message);
			this.code = code;
			this.httpCode = httpCode;
		}
	}

	/** The catalog zip, sent as it is. */
	static class Binary {
		final byte[] data;

		Binary(byte[] data) {
			this.data = data;
		}
	}

	/** A reply whose fields stand beside status instead of in result (the PIPO login). */
	static class TopLevel {
		final JsonObject fields;

		TopLevel(JsonObject fields) {
			this.fields = fields;
		}
	}

	/** Parameters of one request. */
	static class Params {
		final Map<String, String> values = new LinkedHashMap<>();
		String login;

		String str(String name) {
			return values.get(name);
		}

		String required(String name) throws Failure {
			String v = values.get(name);
			if (v == null || v.isEmpty())
				throw new Failure(422, "Parameter " + name + " is required");
			return v;
		}

		int integer(String name, int def) throws Failure {
			String v = values.get(name);
			if (v == null || v.isEmpty())
				return def;
			try {
				// intValueExact accepts "12.0" as 12. A fraction such as "12.5", or a value
				// outside the int range, throws ArithmeticException and ends as a 422 Failure.
				return new BigDecimal(v).intValueExact();
			} catch (ArithmeticException | NumberFormatException e) {
				throw new Failure(422, "Parameter " + name + " is not a number: " + v);
			}
		}

		BigDecimal decimal(String name) throws Failure {
			try {
				return new BigDecimal(required(name));
			} catch (NumberFormatException e) {
				throw new Failure(422, "Parameter " + name + " is not a number: " + values.get(name));
			}
		}

		JsonElement json(String name) throws Failure {
			String v = values.get(name);
			if (v == null || v.isEmpty())
				return null;
			try {
				return JsonParser.parseString(v);
			} catch (RuntimeException e) {
				throw new Failure(422, "Parameter " + name + " is not JSON");
			}
		}
	}

	interface Route {
		Object answer(Params p) throws Failure, IOException;
	}

	/**
	 * serializeNulls makes a null result come out as "result":null instead of the key being left
	 * out.
	 */
	private final Gson gson = new GsonBuilder().serializeNulls().create();
	private final JsonObject data;
	private long dataTime;
	private final Map<String, Route> routes = new LinkedHashMap<>();
	/**
	 * Commands answered without a bearer token; registerRoutes fills this set.
	 */
	private final Set<String> noAuth = new HashSet<>();

	// accounts and sessions
	private final Map<String, String> passwords = new HashMap<>();
	private final Map<String, String> accessTokens = new HashMap<>();
	private final Map<String, String> refreshTokens = new HashMap<>();
	// devices, shifts, orders, receipts, stock, logs
	private final Map<String, Integer> devices = new LinkedHashMap<>();
	private final Map<Integer, JsonObject> shifts = new LinkedHashMap<>();
	private final Map<Integer, Integer> currentShift = new HashMap<>();
	private final Map<String, JsonObject> orders = new LinkedHashMap<>();
	private final List<JsonObject> receipts = new ArrayList<>();
	private final Map<String, BigDecimal> stock = new HashMap<>();
	private final List<JsonObject> deviceLog = new ArrayList<>();
	private final Map<Integer, JsonObject> deviceInfo = new HashMap<>();
	private final Set<String> enabledOffers = new HashSet<>();
	// the PIPO side: api keys of its logins, the news read
	private final Map<String, String> pipoKeys = new HashMap<>();
	private final Set<String> readNews = new HashSet<>();

	private HttpServer server;

	public BackendStandIn(JsonObject data, long dataTime) {
		this.data = data;
		this.dataTime = dataTime;
		JsonObject merchant = data.getAsJsonObject("merchant");
		passwords.put(merchant.get("login").getAsString(), merchant.get("password").getAsString());
		// Stock is kept only for offers whose data has a stock field; offerJson counts every other
		// offer as available.
		for (JsonObject o : offers())
			if (o.has("stock"))
				stock.put(o.get("id").getAsString(), o.get("stock").getAsBigDecimal());
		registerRoutes();
	}

	public static BackendStandIn fromFile(File file) throws IOException {
		try (Reader r = file == null ? new InputStreamReader(BackendStandIn.class.getResourceAsStream(DEFAULT_DATA), StandardCharsets.UTF_8)
				: Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			JsonObject d = JsonParser.parseReader(r).getAsJsonObject();
			// dataTime becomes the offers' time_create and time_update and the answer of
			// get-time-update. With the default resource it is the start time.
			return new BackendStandIn(d, file == null ? System.currentTimeMillis() : file.lastModified());
		}
	}

	public static void main(String[] args) throws IOException {
		// start(0) would take a free port and return it.
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8480;
		BackendStandIn backend = fromFile(args.length > 1 ? new File(args[1]) : null);
		backend.start(port);
	}

	public int start(int aPort) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), aPort), 0);
		server.createContext("/", this::handle);
		server.createContext("/pictures/", this::picture);
		server.start();
		int port = server.getAddress().getPort();
		System.out.println("Back-end stand-in on http://127.0.0.1:" + port + "/ (" + routes.size() + " commands)");
		return port;
	}

	public void stop() {
		if (server != null)
			server.stop(0);
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) throws IOException {
		// Runs of slashes collapse to one, so "//api//x" is read as "/api/x".
		String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
		String command = findCommand(path);
		Object result;
		int httpCode = 200;
		try {
			if (command == null)
				throw new Failure(404, 404, "Unknown command " + path);
			Params p = readParams(ex);
			if (!noAuth.contains(command))
				p.login = authorise(ex, p);
			// Route bodies run one at a time under the instance lock, the same lock the public
			// getters take. Parameter parsing and the token lookup run before the lock is taken.
			synchronized (this) {
				result = routes.get(command).answer(p);
			}
			System.out.println("Back-end stand-in: " + command + " " + p.values.keySet());
		} catch (Failure f) {
			System.out.println("Back-end stand-in: " + path + " -> " + f.getMessage());
			httpCode = f.httpCode;
			result = f;
		}
		byte[] body;
		if (result instanceof Binary) {
			body = ((Binary) result).data;
			ex.getResponseHeaders().set("Content-Type", "application/zip");
		} else {
			body = gson.toJson(result instanceof Failure ? error((Failure) result) : ok(result)).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		}
		ex.sendResponseHeaders(httpCode, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** An offer's picture (the data folder's pictures/), fetched by the URL its offer names, as a shop's image host serves it. */
	private void picture(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/pictures/".length());
		// A name holding a slash gets a 404, so only files lying directly in the pictures resource
		// folder are served.
		InputStream in = name.contains("/") ? null : BackendStandIn.class.getResourceAsStream("/stubs/backend/pictures/" + name);
		if (in == null) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		byte[] body;
		try (InputStream i = in) {
			body = i.readAllBytes();
		}
		// Every picture is sent as PNG, whatever its file holds.
		ex.getResponseHeaders().set("Content-Type", "image/png");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** The command is the part of the path a route is named by; the system URL may carry a prefix. */
	private String findCommand(String path) {
		String p = path.startsWith("/") ? path.substring(1) : path;
		if (p.endsWith("/"))
			p = p.substring(0, p.length() - 1);
		String best = null;
		// The longest route that the path equals or ends with wins. For example,
		// "/v2/api/user/update-access-token" picks "api/user/update-access-token" over any shorter
		// route that also ends the path.
		for (String c : routes.keySet())
			if ((p.equals(c) || p.endsWith("/" + c)) && (best == null || c.length() > best.length()))
				best = c;
		return best;
	}

	private String authorise(HttpExchange ex, Params p) throws Failure {
		String token = null;
		String header = ex.getRequestHeaders().getFirst("Authorization");
		if (header != null && header.regionMatches(true, 0, "Bearer ", 0, 7))
			token = header.substring(7).trim();
		// Token sources are tried in this order: the bearer header, the access_token parameter,
		// then any parameter whose value is a JSON object holding access_token, such as
		// request={"access_token":"t"}.
		if (token == null)
			token = p.str("access_token");
		if (token == null)
			for (String v : p.values.values())
				if (v != null && v.startsWith("{") && v.contains("access_token")) {
					JsonElement e = JsonParser.parseString(v);
					if (e.isJsonObject() && e.getAsJsonObject().has("access_token") && !e.getAsJsonObject().get("access_token").isJsonNull())
						token = e.getAsJsonObject().get("access_token").getAsString();
				}
		if (token == null)
			throw new Failure(401, 401, "Unauthorized");
		String login = accessTokens.get(token);
		if (login == null)
			throw new Failure(401, 401, "Access token is invalid or expired");
		return login;
	}

	private Params readParams(HttpExchange ex) throws IOException, Failure {
		Params p = new Params();
		String query = ex.getRequestURI().getRawQuery();
		if (query != null)
			parseForm(query, p);
		byte[] body;
		try (InputStream in = ex.getRequestBody()) {
			body = in.readAllBytes();
		}
		// An empty body returns here before gatherBrackets, so bracketed names that come only in
		// the query string stay flat.
		if (body.length == 0)
			return p;
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		type = type == null ? "" : type.toLowerCase();
		String text = new String(body, StandardCharsets.UTF_8);
		// JSON is chosen by its content type, or by a body starting with "{" whatever its type.
		if (type.startsWith("multipart/form-data")) {
			parseMultipart(text, type, p);
		} else if (type.contains("json") || text.trim().startsWith("{")) {
			try {
				JsonElement e = JsonParser.parseString(text);
				if (e.isJsonObject())
					flatten("", e.getAsJsonObject(), p);
			} catch (RuntimeException e) {
				throw new Failure(400, 400, "Body is not JSON");
			}
		} else {
			parseForm(text, p);
		}
		gatherBrackets(p);
		return p;
	}

	/** name[0][field]=v parameters gather into one JSON value under name (arrays where the keys are indexes). */
	private static void gatherBrackets(Params p) {
		Map<String, JsonObject> trees = new LinkedHashMap<>();
		for (Map.Entry<String, String> e : new ArrayList<>(p.values.entrySet())) {
			String name = e.getKey();
			int b = name.indexOf('[');
			if (b <= 0 || !name.endsWith("]"))
				continue;
			// Example: items[0][id]=5 and items[1][id]=6 give the keys ["0","id"] and ["1","id"],
			// which build {"0":{"id":"5"},"1":{"id":"6"}}. toArrays turns this into
			// [{"id":"5"},{"id":"6"}]. The leaf values stay strings.
			String[] keys = name.substring(b + 1, name.length() - 1).split("\\]\\[", -1);
			JsonObject node = trees.computeIfAbsent(name.substring(0, b), k -> new JsonObject());
			for (int i = 0; i < keys.length - 1; i++) {
				if (!node.has(keys[i]) || !node.get(keys[i]).isJsonObject())
					node.add(keys[i], new JsonObject());
				node = node.getAsJsonObject(keys[i]);
			}
			node.addProperty(keys[keys.length - 1], e.getValue());
		}
		// A parameter already sent whole under the base name, as flatten puts it, wins over the
		// gathered tree.
		for (Map.Entry<String, JsonObject> t : trees.entrySet())
			if (!p.values.containsKey(t.getKey()))
				p.values.put(t.getKey(), toArrays(t.getValue()).toString());
	}

	private static JsonElement toArrays(JsonElement e) {
		if (!e.isJsonObject())
			return e;
		JsonObject o = e.getAsJsonObject();
		// An empty object stays an object. All-digit keys become an array sorted by number, so
		// keys "10" and "2" give [v2, v10], and gaps in the numbers close up.
		boolean indexes = o.size() > 0;
		for (String k : o.keySet())
			indexes &= !k.isEmpty() && k.chars().allMatch(Character::isDigit);
		if (!indexes) {
			JsonObject r = new JsonObject();
			for (Map.Entry<String, JsonElement> c : o.entrySet())
				r.add(c.getKey(), toArrays(c.getValue()));
			return r;
		}
		List<Integer> order = new ArrayList<>();
		for (String k : o.keySet())
			order.add(Integer.parseInt(k));
		Collections.sort(order);
		JsonArray a = new JsonArray();
		for (Integer i : order)
			a.add(toArrays(o.get(Integer.toString(i))));
		return a;
	}

	private static void parseForm(String form, Params p) {
		for (String pair : form.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			put(p, name, value);
		}
	}

	private static void put(Params p, String name, String value) {
		if (name.endsWith("[]")) {
			String base = name.substring(0, name.length() - 2);
			// Repeated name[] parameters build a JSON array as text: tags[]=a&tags[]=b gives tags
			// = ["a","b"].
			JsonArray arr = p.values.containsKey(base) ? JsonParser.parseString(p.values.get(base)).getAsJsonArray() : new JsonArray();
			arr.add(value);
			p.values.put(base, arr.toString());
			return;
		}
		p.values.put(name, value);
	}

	private static void flatten(String prefix, JsonObject o, Params p) {
		for (Map.Entry<String, JsonElement> e : o.entrySet()) {
			JsonElement v = e.getValue();
			// A nested object is stored both whole, as JSON text, and field by field as name[key],
			// so routes can read it either way. Arrays are stored only whole, and null members are
			// dropped.
			String name = prefix.isEmpty() ? e.getKey() : prefix + "[" + e.getKey() + "]";
			if (v.isJsonNull())
				continue;
			p.values.put(name, v.isJsonPrimitive() ? v.getAsString() : v.toString());
			if (v.isJsonObject())
				flatten(name, v.getAsJsonObject(), p);
		}
	}

	private static void parseMultipart(String text, String type, Params p) {
		int b = type.indexOf("boundary=");
		if (b < 0)
			return;
		// Quotes around the boundary are removed, and each part is split into head and value at
		// the first blank line. File parts are read as UTF-8 text as well.
		String boundary = "--" + type.substring(b + 9).replace("\"", "").split(";")[0].trim();
		for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
			int headEnd = part.indexOf("\r\n\r\n");
			if (headEnd < 0)
				continue;
			String head = part.substring(0, headEnd);
			int n = head.indexOf("name=\"");
			if (n < 0)
				continue;
			String name = head.substring(n + 6, head.indexOf('"', n + 6));
			String value = part.substring(headEnd + 4);
			// Drops the CRLF that comes before the next boundary.
			if (value.endsWith("\r\n"))
				value = value.substring(0, value.length() - 2);
			put(p, name, value);
		}
	}

	private static JsonObject ok(Object result) {
		JsonObject o = new JsonObject();
		o.addProperty("status", true);
		o.add("user_msg", JsonNull.INSTANCE);
		if (result instanceof TopLevel) {
			for (Map.Entry<String, JsonElement> e : ((TopLevel) result).fields.entrySet())
				o.add(e.getKey(), e.getValue());
			return o;
		}
		// Results that are not JSON become strings, so the Boolean true of
		// set-profile-access-token is sent as "true".
		o.add("result", result instanceof JsonElement ? (JsonElement) result : result == null ? JsonNull.INSTANCE : new JsonPrimitive(result.toString()));
		return o;
	}

	private static JsonObject error(Failure f) {
		JsonObject info = new JsonObject();
		info.addProperty("title", f.getMessage());
		info.add("params", new JsonArray());
		info.addProperty("code", f.code);
		JsonObject err = new JsonObject();
		err.addProperty("message", f.getMessage());
		info.add("error", err);
		JsonObject o = new JsonObject();
		o.addProperty("status", false);
		o.addProperty("user_msg", f.getMessage());
		o.add("result", info);
		return o;
	}

	// ---------------------------------------------------------------- data helpers

	private JsonObject section(String name) {
		return data.getAsJsonObject(name);
	}

	private List<JsonObject> list(String name) {
		List<JsonObject> l = new ArrayList<>();
		if (data.has(name))
			for (JsonElement e : data.getAsJsonArray(name))
				l.add(e.getAsJsonObject());
		return l;
	}

	private static JsonObject byId(List<JsonObject> l, String id, String what) throws Failure {
		// Ids are compared as text, which is why callers pass Integer.toString of numeric ids.
		for (JsonObject o : l)
			if (o.get("id").getAsString().equals(id))
				return o;
		throw new Failure(404, what + " " + id + " not found");
	}

	private static String text(JsonObject o, String name) {
		return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
	}

	private int channelId() {
		return section("channel").get("id").getAsInt();
	}

	private int profileId() {
		return section("profile").get("id").getAsInt();
	}

	private void checkChannel(Params p) throws Failure {
		int c = p.integer("channel_id", channelId());
		if (c != channelId())
			throw new Failure(404, "Channel " + c + " not found");
	}

	private void checkProfile(Params p) throws Failure {
		int id = p.integer("profile_id", profileId());
		if (id != profileId())
			throw new Failure(404, "Profile " + id + " not found");
	}

	/** Every offer of the catalog, each with the ids of the categories it stands in. */
	private List<JsonObject> offers() {
		Map<String, JsonObject> found = new LinkedHashMap<>();
		collectOffers(section("catalog"), found);
		return new ArrayList<>(found.values());
	}

	private static void collectOffers(JsonObject category, Map<String, JsonObject> found) {
		if (category.has("offers"))
			for (JsonElement e : category.getAsJsonArray("offers")) {
				JsonObject o = e.getAsJsonObject();
				// An offer listed in several categories keeps the first copy found, and its
				// categories array collects the id of each category, parsed as int.
				JsonObject offer = found.computeIfAbsent(o.get("id").getAsString(), k -> {
					JsonObject c = o.deepCopy();
					c.add("categories", new JsonArray());
					return c;
				});
				offer.getAsJsonArray("categories").add(Integer.parseInt(category.get("id").getAsString()));
			}
		if (category.has("categories"))
			for (JsonElement e : category.getAsJsonArray("categories"))
				collectOffers(e.getAsJsonObject(), found);
	}

	/** An offer as the catalog readers take it (EntireCatalogResponse.Offer). */
	private JsonObject offerJson(JsonObject o) {
		JsonObject r = new JsonObject();
		r.addProperty("id", text(o, "id"));
		r.addProperty("id_yml", o.has("id_yml") ? text(o, "id_yml") : text(o, "id"));
		r.addProperty("name", text(o, "name"));
		r.addProperty("price", text(o, "price"));
		r.addProperty("old_price", text(o, "old_price"));
		r.addProperty("vendor", text(o, "vendor"));
		r.addProperty("description", text(o, "description"));
		String id = text(o, "id");
		// An offer with no stock entry is available; a stock of zero or below makes it
		// unavailable.
		r.addProperty("available", !stock.containsKey(id) || stock.get(id).signum() > 0);
		// delivery, pickup, status and the free and marked flags: the offer's own, else the data file's defaults for offers
		for (String n : new String[] {"delivery", "pickup", "status_id", "is_free", "is_marked"})
			r.add(n, o.has(n) ? o.get(n) : section("offer_defaults").get(n));
		r.addProperty("type_id", o.has("type_id") ? o.get("type_id").getAsInt() : 1);
		r.addProperty("currency_id", currency());
		r.addProperty("time_create", serverTime(dataTime));
		r.addProperty("time_update", serverTime(dataTime));
		r.add("barcodes", o.has("barcodes") ? o.get("barcodes") : new JsonArray());
		// the data file names an offer's pictures relative to the stand-in; the catalog gives their full URLs
		JsonArray pictures = new JsonArray();
		if (o.has("pictures"))
			for (JsonElement e : o.getAsJsonArray("pictures")) {
				JsonObject pic = new JsonObject();
				// Uses the bound port, so offerJson, and with it every catalog route and
				// catalogZip, needs start() to have run first.
				pic.addProperty("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/" + e.getAsString());
				// date_update is in seconds, unlike the millisecond dataTime.
				pic.addProperty("date_update", dataTime / 1000);
				pictures.add(pic);
			}
		r.add("pictures", pictures);
		r.add("sales_notes", new JsonArray());
		r.addProperty("tax_id", o.has("tax_id") ? o.get("tax_id").getAsInt() : 0);
		r.add("unit_id", o.has("unit_id") ? o.get("unit_id") : JsonNull.INSTANCE);
		for (String n : new String[] {"weight", "quantity_max", "quantity_min", "ratio"})
			r.addProperty(n, o.has(n) ? o.get(n).getAsDouble() : 0);
		// the machine's recipe code, the microwave settings and the ingredients of drinks and ready meals; an offer's
		// modifiers, its SKUs and their modifier values
		for (String n : new String[] {"gcode", "microwave_power", "microwave_time", "nestedOffers", "modifier", "modifiedOption", "valueOption"})
			if (o.has(n))
				r.add(n, o.get(n));
		r.add("categories", o.get("categories"));
		return r;
	}

	/** A category tree without offers (categories.json of the catalog zip). */
	private static JsonObject categoryTree(JsonObject c, boolean withOffers, BackendStandIn b) {
		JsonObject r = new JsonObject();
		for (String n : new String[] {"id", "parent_id", "title", "color", "show_in_catalog"})
			if (c.has(n))
				r.add(n, c.get(n));
		if (withOffers && c.has("offers")) {
			JsonArray offers = new JsonArray();
			// Offers are looked up again through findOffer so that they carry the categories
			// collected for them.
			for (JsonElement e : c.getAsJsonArray("offers"))
				offers.add(b.offerJson(b.findOffer(e.getAsJsonObject().get("id").getAsString())));
			r.add("offers", offers);
		}
		if (c.has("categories")) {
			JsonArray children = new JsonArray();
			for (JsonElement e : c.getAsJsonArray("categories"))
				children.add(categoryTree(e.getAsJsonObject(), withOffers, b));
			r.add("categories", children);
		}
		return r;
	}

	private JsonObject findOffer(String id) {
		for (JsonObject o : offers())
			if (o.get("id").getAsString().equals(id))
				return o;
		return null;
	}

	private String currency() {
		return data.has("currency") ? data.get("currency").getAsString() : "RUB";
	}

	private static JsonObject findCategory(JsonObject c, String id) {
		if (id.equals(text(c, "id")))
			return c;
		if (c.has("categories"))
			for (JsonElement e : c.getAsJsonArray("categories")) {
				JsonObject found = findCategory(e.getAsJsonObject(), id);
				if (found != null)
					return found;
			}
		return null;
	}

	private static String serverTime(long millis) {
		// Formats in the JVM's default time zone, with no zone mark.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
	}

	private JsonObject employeeJson(JsonObject e) {
		JsonObject r = new JsonObject();
		r.add("id", e.get("id"));
		r.add("first_name", e.get("first_name"));
		r.add("last_name", e.get("last_name"));
		r.addProperty("fullName", text(e, "first_name") + " " + text(e, "last_name"));
		r.add("pin", e.get("pin"));
		JsonObject status = new JsonObject();
		status.addProperty("slug", text(e, "status"));
		r.add("status", status);
		r.addProperty("profile_id", profileId());
		r.add("is_merchant", e.get("is_merchant"));
		r.add("roles", e.has("roles") ? e.get("roles") : new JsonArray());
		return r;
	}

	private JsonObject employee(int id, String pin) throws Failure {
		JsonObject e = byId(list("employees"), Integer.toString(id), "Employee");
		// The kiosk sends the PIN as the MD5 of PIN and its salt (PaysManager); the plain PIN is taken too.
		String crypted = net.garvetra.tso.Utils.md5((text(e, "pin") + net.garvetra.tso.core.PasswordsManager.PIN_SALT).getBytes()).toLowerCase();
		// The PIN may come plain or as the MD5 hex digest, compared without regard to case. A null
		// pin skips the check; lookups pass null.
		if (pin != null && !pin.equals(text(e, "pin")) && !pin.equalsIgnoreCase(crypted))
			throw new Failure(403, "Wrong PIN");
		return e;
	}

	private JsonObject commissionOf(int serviceId) throws Failure {
		// Provider services are searched before pay_types.
		for (JsonObject g : list("providers"))
			for (JsonElement s : g.getAsJsonArray("services"))
				if (s.getAsJsonObject().get("id").getAsInt() == serviceId)
					return s.getAsJsonObject();
		return byId(list("pay_types"), Integer.toString(serviceId), "Service");
	}

	private JsonObject issueTokens(String login) {
		String access = UUID.randomUUID().toString();
		String refresh = UUID.randomUUID().toString();
		accessTokens.put(access, login);
		refreshTokens.put(refresh, login);
		JsonObject r = new JsonObject();
		r.addProperty("access_token", access);
		r.addProperty("refresh_token", refresh);
		return r;
	}

	private int deviceId(Params p) throws Failure {
		int id = p.integer("device_id", 0);
		// A device_id that is missing, zero or negative is refused with 422.
		if (id <= 0)
			throw new Failure(422, "Parameter device_id is required");
		return id;
	}

	// ---------------------------------------------------------------- routes

	private void route(String command, Route r) {
		routes.put(command, r);
	}

	private void registerRoutes() {
		// authentication and accounts
		route("user/authentication", p -> {
			String login = p.required("username");
			String pw = passwords.get(login);
			if (pw == null || !pw.equals(p.required("password")))
				throw new Failure(300, "Wrong login or password");
			return issueTokens(login);
		});
		route("api/user/update-access-token", p -> {
			// Removing the refresh token makes it single-use. The earlier access token stays
			// valid.
			String login = refreshTokens.remove(p.required("refresh_token"));
			if (login == null)
				throw new Failure(401, 401, "Refresh token is invalid");
			return issueTokens(login);
		});
		route("api/profile/set-profile-access-token", p -> {
			checkProfile(p);
			// The refresh token must belong to the caller's own login; it is not consumed here.
			if (!login(refreshTokens.get(p.required("refresh_token")), p))
				throw new Failure(301, "Refresh token is invalid");
			return true;
		});
		noAuth.addAll(Arrays.asList("user/authentication", "api/user/update-access-token", "api/lang/get-lang-data"));
		route("iretail/device/register", p -> {
			String code = p.required("device_code");
			Integer id = devices.get(code);
			if (id == null) {
				// Devices are numbered from 1 in order of registration, and the same code always
				// gets its first id back.
				id = devices.size() + 1;
				devices.put(code, id);
			}
			JsonObject r = new JsonObject();
			r.addProperty("channel_id", channelId());
			r.addProperty("device_id", id);
			r.addProperty("type_slug", text(section("device"), "type_slug"));
			r.addProperty("device_inner_id", id);
			return r;
		});
		route("user/get-data", p -> {
			JsonObject m = section("merchant");
			JsonObject r = new JsonObject();
			r.addProperty("name", p.login.equals(text(m, "login")) ? text(m, "name") : p.login);
			r.addProperty("phone", p.login.equals(text(m, "login")) ? text(m, "phone") : p.login);
			r.addProperty("inner_id", p.login.equals(text(m, "login")) ? m.get("inner_id").getAsInt() : 0);
			return r;
		});
		route("api/user/get-profile-list", p -> {
			JsonObject pr = section("profile");
			JsonObject r = new JsonObject();
			r.add("name", pr.get("name"));
			r.add("description", pr.get("description"));
			r.add("logo", pr.get("logo"));
			r.addProperty("is_default", true);
			r.addProperty("id", profileId());
			JsonArray a = new JsonArray();
			a.add(r);
			return a;
		});
		route("api/lang/get-lang-data", p -> section("localization"));

		// shop and trade point
		route("iretail/channel/get", p -> {
			checkChannel(p);
			JsonObject c = section("channel");
			JsonObject info = new JsonObject();
			info.add("id", section("trade_point").get("id"));
			for (String n : new String[] {"title", "account_id", "address", "description", "inn", "kpp", "online_shop_url"})
				info.add(n, c.get(n));
			JsonObject loyalty = new JsonObject();
			loyalty.addProperty("enable", c.get("loyalty").getAsBoolean());
			info.add("loyaltySetting", loyalty);
			JsonObject ch = new JsonObject();
			ch.addProperty("id", channelId());
			ch.addProperty("profile_id", profileId());
			info.add("channel", ch);
			JsonObject prof = new JsonObject();
			prof.add("name", section("profile").get("name"));
			prof.add("description", section("profile").get("description"));
			JsonObject r = new JsonObject();
			r.addProperty("id", channelId());
			r.addProperty("profile_id", profileId());
			r.add("related", info);
			r.add("related_id", section("trade_point").get("id"));
			r.add("profile", prof);
			return r;
		});
		route("channel/get-channels", p -> {
			checkProfile(p);
			JsonObject c = new JsonObject();
			c.addProperty("id", channelId());
			c.add("title", section("channel").get("title"));
			JsonArray a = new JsonArray();
			a.add(c);
			return a;
		});
		route("iretail/trade-point/get-by-id", p -> {
			JsonObject t = section("trade_point");
			int id = p.integer("trade_point_id", 0);
			if (id != t.get("id").getAsInt())
				throw new Failure(404, "Trade point " + id + " not found");
			return t;
		});
		route("catalog/check-exists", p -> {
			checkChannel(p);
			// True when the catalog holds any offer.
			return new JsonPrimitive(!offers().isEmpty());
		});
		route("iretail/channel/get-time-update", p -> {
			checkChannel(p);
			return new JsonPrimitive(dataTime / 1000);
		});
		route("online-shop/get", p -> {
			checkProfile(p);
			JsonObject s = section("online_shop");
			JsonObject shop = new JsonObject();
			for (String n : new String[] {"is_open", "name", "sub_domain"})
				shop.add(n, s.get(n));
			shop.addProperty("is_own_domain", false);
			JsonObject content = new JsonObject();
			for (String n : new String[] {"slider_novelty", "slider_hits", "slider_popular", "slider_category"})
				content.add(n, s.get(n));
			content.add("logo", section("profile").get("logo"));
			JsonObject r = new JsonObject();
			r.add("id", s.get("id"));
			r.add("onlineShop", shop);
			r.add("onlineShopContent", content);
			return r;
		});
		route("offer/get-units", p -> data.get("units"));

		// catalog
		route("iretail/catalog/download-actual-zip", p -> {
			checkChannel(p);
			return new Binary(catalogZip());
		});
		route("iretail/catalog/get-by-channel", p -> {
			checkChannel(p);
			// Sends the root's child categories, with their offers built in.
			return categoryTree(section("catalog"), true, this).get("categories");
		});
		route("channel/get-categories", p -> {
			checkChannel(p);
			JsonArray a = new JsonArray();
			flatCategories(section("catalog"), "", a);
			return a;
		});
		route("offer/get-by-id", p -> {
			JsonObject o = findOffer(p.required("offer_id"));
			if (o == null)
				throw new Failure(404, "Offer " + p.str("offer_id") + " not found");
			JsonObject r = offerJson(o);
			JsonArray categories = new JsonArray();
			for (JsonElement c : o.getAsJsonArray("categories")) {
				JsonObject cat = new JsonObject();
				cat.add("id", c);
				categories.add(cat);
			}
			r.add("categories", categories);
			// Here currency_id is the ISO 4217 numeric code, 643 for the default RUB, while
			// offerJson sends the letter code.
			r.addProperty("currency_id", java.util.Currency.getInstance(currency()).getNumericCode());
			r.add("price_purchase", o.has("price_purchase") ? o.get("price_purchase") : o.get("price"));
			BigDecimal left = stock.get(text(o, "id"));
			// intValue drops any fraction of the stock.
			r.add("countOnStore", left == null ? JsonNull.INSTANCE : new JsonPrimitive(left.intValue()));
			return r;
		});
		route("offer/get-by-category", p -> {
			checkChannel(p);
			String cat = p.required("category_id");
			JsonArray a = new JsonArray();
			for (JsonObject o : offers())
				for (JsonElement c : o.getAsJsonArray("categories"))
					if (c.getAsString().equals(cat))
						a.add(offerJson(o));
			return a;
		});
		// A barcode that matches no offer gives code 109 with HTTP 200.
		Route byBarcode = p -> {
			String code = p.required("barcode");
			for (JsonObject o : offers())
				if (o.has("barcodes"))
					for (JsonElement b : o.getAsJsonArray("barcodes"))
						if (b.getAsString().equals(code))
							return offerJson(o);
			// the terminal reads code 109 as "no offer with this barcode" (it then looks in the barcode catalog)
			throw new Failure(109, "No offer with barcode " + code);
		};
		route("offer/get-by-barcode", byBarcode);
		route("catalog/get-barcode", p -> {
			String code = p.required("barcode");
			for (JsonObject b : list("barcode_catalog"))
				if (code.equals(text(b, "barcode"))) {
					JsonObject r = b.deepCopy();
					r.remove("barcode");
					return r;
				}
			throw new Failure(404, "Barcode " + code + " is not in the catalog");
		});
		route("offer/create-from-barcode-list", p -> {
			JsonObject b = byId(list("barcode_catalog"), p.required("barcode_id"), "Barcode");
			int tp = p.integer("trade_point_id", 0);
			if (tp != section("trade_point").get("id").getAsInt())
				throw new Failure(404, "Trade point " + tp + " not found");
			// a category matched by name comes as the terminal's category key, the path of ids ("1;12;"): its last id
			String[] path = p.required("category_id").split(";");
			JsonObject category = findCategory(section("catalog"), path[path.length - 1]);
			if (category == null)
				throw new Failure(404, "Category " + p.str("category_id") + " not found");
			for (JsonObject o : offers())
				if (o.has("barcodes") && o.getAsJsonArray("barcodes").contains(new JsonPrimitive(text(b, "barcode"))))
					throw new Failure(409, "An offer with barcode " + text(b, "barcode") + " already exists");
			JsonObject offer = new JsonObject();
			int max = 0;
			// The new id is the highest offer id plus 1, so every offer id must parse as an int
			// here.
			for (JsonObject o : offers())
				max = Math.max(max, Integer.parseInt(text(o, "id")));
			offer.addProperty("id", Integer.toString(max + 1));
			offer.add("name", b.get("title"));
			offer.addProperty("price", p.decimal("price").toPlainString());
			offer.add("description", b.get("description"));
			JsonArray barcodes = new JsonArray();
			barcodes.add(b.get("barcode"));
			offer.add("barcodes", barcodes);
			offer.addProperty("unit_id", 1);
			if (!category.has("offers"))
				category.add("offers", new JsonArray());
			category.getAsJsonArray("offers").add(offer);
			// Moving dataTime forward makes get-time-update report the change.
			dataTime = System.currentTimeMillis();
			return offerJson(findOffer(text(offer, "id")));
		});
		route("offer/enable-for-channel", p -> {
			checkChannel(p);
			if (findOffer(p.required("offer_id")) == null)
				throw new Failure(404, "Offer " + p.str("offer_id") + " not found");
			enabledOffers.add(p.str("offer_id"));
			return null;
		});
		route("online-shop/get-offer-by-type", p -> {
			checkProfile(p);
			int type = p.integer("type", 0);
			String[] names = {"local", "novelty", "hits", "popular", "gift"};
			// Type 0 to 4 pick local, novelty, hits, popular and gift, and -1 picks gifts. Any
			// other type gives "", which matches no offer, since offers without a type give null.
			String name = type == -1 ? "gifts" : type >= 0 && type < names.length ? names[type] : "";
			JsonArray a = new JsonArray();
			for (JsonObject o : offers())
				if (name.equals(text(o, "type"))) {
					JsonObject s = new JsonObject();
					// offerJson sets no url, so url is always null in these short forms.
					JsonObject full = offerJson(o);
					for (String n : new String[] {"id", "name", "price", "pictures", "url", "time_create", "time_update", "currency_id"})
						s.add(n, full.has(n) ? full.get(n) : JsonNull.INSTANCE);
					a.add(s);
				}
			JsonObject r = new JsonObject();
			r.add("offers", a);
			r.addProperty("enable", a.size() > 0);
			return r;
		});
		route("online-shop/get-pages", p -> {
			checkProfile(p);
			JsonArray a = new JsonArray();
			for (JsonObject pg : list("pages")) {
				JsonObject c = pg.deepCopy();
				c.add("shop_online_id", section("online_shop").get("id"));
				a.add(c);
			}
			return a;
		});

		// payments, references, taxes, discounts
		route("iretail/channel/get-available-services-in", p -> {
			checkChannel(p);
			JsonArray services = new JsonArray();
			for (JsonObject t : list("pay_types")) {
				JsonObject s = new JsonObject();
				for (String n : new String[] {"id", "slug", "title", "icon"})
					s.add(n, t.get(n));
				JsonObject settings = new JsonObject();
				settings.add("enable", t.get("enable"));
				s.add("settings", settings);
				JsonObject c = new JsonObject();
				c.add("percent", t.get("percent"));
				c.add("fix", t.get("fix"));
				c.add("top_summ", JsonNull.INSTANCE);
				// The status is 1 when the pay type is enabled, else 0.
				c.addProperty("status", t.get("enable").getAsBoolean() ? 1 : 0);
				c.addProperty("id_currency", java.util.Currency.getInstance(currency()).getNumericCode());
				JsonArray cs = new JsonArray();
				cs.add(c);
				s.add("commissions", cs);
				services.add(s);
			}
			JsonObject r = new JsonObject();
			r.add("services", services);
			return r;
		});
		route("reference/get-order-statuses", p -> data.get("order_statuses"));
		route("reference/get-order-payment-status", p -> data.get("payment_statuses"));
		route("reference/get-correction-reason", p -> {
			JsonArray a = new JsonArray();
			for (JsonObject r : list("correction_reasons")) {
				JsonObject c = r.deepCopy();
				c.addProperty("slug", text(r, "title").toLowerCase());
				a.add(c);
			}
			return a;
		});
		route("iretail/device/get-device-info", p -> {
			deviceId(p);
			JsonObject d = section("device");
			JsonObject r = new JsonObject();
			r.add("own_orders", d.get("own_orders"));
			r.add("description", d.get("description"));
			return r;
		});
		route("iretail/tax/get", p -> {
			checkProfile(p);
			JsonObject r = new JsonObject();
			r.add("tax", data.get("taxes"));
			return r;
		});
		route("iretail/discount/get-by-device", p -> {
			deviceId(p);
			JsonArray a = new JsonArray();
			for (JsonObject d : list("discounts")) {
				JsonObject r = new JsonObject();
				for (String n : new String[] {"id", "type_id", "to_cart", "to_position", "max_rate_to_position", "max_rate_to_cart"})
					r.add(n, d.get(n));
				r.addProperty("profile_id", profileId());
				JsonArray channels = new JsonArray();
				for (JsonElement c : d.getAsJsonArray("channels")) {
					JsonObject ch = new JsonObject();
					ch.add("id", c);
					channels.add(ch);
				}
				r.add("channels", channels);
				JsonArray emps = new JsonArray();
				for (JsonElement e : d.getAsJsonArray("employees"))
					emps.add(employeeJson(employee(e.getAsInt(), null)));
				r.add("employees", emps);
				a.add(r);
			}
			return a;
		});
		route("api/iretail/markup/calc", p -> {
			checkChannel(p);
			JsonObject s = commissionOf(p.integer("service_id", 0));
			BigDecimal amount = p.decimal("amount");
			// Example: amount 100 at 2 percent with fix 5 gives 100 + 2 + 5 = 107.
			BigDecimal percent = new BigDecimal(text(s, "percent"));
			BigDecimal fix = new BigDecimal(text(s, "fix"));
			// the amount the customer pays so that the given amount reaches the service
			return new JsonPrimitive(amount.add(amount.multiply(percent).divide(BigDecimal.valueOf(100))).add(fix).doubleValue());
		});
		route("api/iretail/markup/calc-back", p -> {
			checkChannel(p);
			JsonObject s = commissionOf(p.integer("service_id", 0));
			BigDecimal amount = p.decimal("amount");
			BigDecimal percent = new BigDecimal(text(s, "percent"));
			BigDecimal fix = new BigDecimal(text(s, "fix"));
			// the part of a paid amount that reaches the service
			BigDecimal rest = amount.subtract(fix).multiply(BigDecimal.valueOf(100)).divide(BigDecimal.valueOf(100).add(percent), 3, RoundingMode.HALF_EVEN);
			return new JsonPrimitive(rest.max(BigDecimal.ZERO).doubleValue());
		});
		route("api/markup/get", p -> {
			checkChannel(p);
			JsonArray groups = new JsonArray();
			for (JsonObject g : list("providers")) {
				JsonObject gr = new JsonObject();
				for (String n : new String[] {"id", "title", "name"})
					gr.add(n, g.get(n));
				JsonArray services = new JsonArray();
				for (JsonElement se : g.getAsJsonArray("services")) {
					JsonObject s = se.getAsJsonObject();
					JsonObject r = new JsonObject();
					for (String n : new String[] {"id", "name", "top", "enable", "amount_before"})
						r.add(n, s.get(n));
					r.addProperty("big_icon", "");
					JsonObject c = new JsonObject();
					c.add("percent", s.get("percent"));
					c.add("fix", s.get("fix"));
					c.addProperty("id_currency", java.util.Currency.getInstance(currency()).getNumericCode());
					r.add("commission", c);
					JsonArray fields = new JsonArray();
					for (JsonElement fe : s.getAsJsonArray("fields")) {
						JsonObject f = fe.getAsJsonObject();
						JsonObject fr = new JsonObject();
						for (String n : new String[] {"id", "field_name", "keyboard_type", "description", "example"})
							fr.add(n, f.get(n));
						JsonObject v = new JsonObject();
						v.add("reg", f.get("reg"));
						v.add("error_msg", f.get("error_msg"));
						// error_code is the fixed value 1 for every validator.
						v.addProperty("error_code", 1);
						JsonObject w = new JsonObject();
						w.add("validator", v);
						JsonArray vs = new JsonArray();
						vs.add(w);
						fr.add("validators", vs);
						fields.add(fr);
					}
					r.add("fields", fields);
					services.add(r);
				}
				gr.add("services", services);
				groups.add(gr);
			}
			return groups;
		});

		// employees
		Route findEmployees = p -> {
			checkProfile(p);
			// conditions[channel_id] comes from a bracketed form name or a flattened JSON body. It
			// falls back to channel_id, then to the data file's channel.
			int channel = p.integer("conditions[channel_id]", p.integer("channel_id", channelId()));
			JsonArray a = new JsonArray();
			for (JsonObject e : list("employees"))
				for (JsonElement c : e.getAsJsonArray("channels"))
					if (c.getAsInt() == channel)
						a.add(employeeJson(e));
			JsonObject r = new JsonObject();
			r.add("employees", a);
			return r;
		};
		route("employee/find", findEmployees);
		route("iretail/employee/get-by-shop", p -> {
			int tp = p.integer("trade_point_id", 0);
			if (tp != section("trade_point").get("id").getAsInt())
				throw new Failure(404, "Trade point " + tp + " not found");
			JsonArray a = new JsonArray();
			for (JsonObject e : list("employees"))
				a.add(employeeJson(e));
			JsonObject r = new JsonObject();
			r.add("employees", a);
			return r;
		});
		route("employee/get-by-id", p -> employeeJson(employee(p.integer("employee_id", 0), null)));

		// shifts
		route("iretail/shift/get-current", p -> {
			Integer id = currentShift.get(deviceId(p));
			if (id == null)
				return null;
			// Works on a copy, so removing the inner fields leaves the stored shift whole.
			JsonObject s = shifts.get(id).deepCopy();
			s.remove("employee_id");
			s.remove("device_id");
			return s;
		});
		route("iretail/shift/open-shift", p -> {
			int device = deviceId(p);
			employee(p.integer("employee_id", 0), p.str("pin"));
			if (currentShift.containsKey(device))
				throw new Failure(409, "Shift is already open");
			JsonObject s = new JsonObject();
			// The id counts shifts on all devices; number counts the earlier shifts of this device
			// plus one.
			s.addProperty("id", shifts.size() + 1);
			s.addProperty("number", (int) shifts.values().stream().filter(x -> x.get("device_id").getAsInt() == device).count() + 1);
			s.addProperty("status_id", 3);
			// Unlike serverTime, this time carries the zone offset.
			s.addProperty("time_opening", new SimpleDateFormat("yyyy-MM-dd HH:mm:ssX").format(new Date()));
			s.addProperty("activeShiftMoreOneDay", false);
			s.addProperty("device_id", device);
			s.addProperty("employee_id", p.integer("employee_id", 0));
			shifts.put(s.get("id").getAsInt(), s);
			currentShift.put(device, s.get("id").getAsInt());
			return null;
		});
		route("iretail/shift/close-shift", p -> {
			int device = deviceId(p);
			employee(p.integer("employee_id", 0), p.str("pin"));
			Integer open = currentShift.get(device);
			// shift_id defaults to the open shift; any other id is refused with 404.
			int id = p.integer("shift_id", open == null ? 0 : open);
			if (open == null || open != id)
				throw new Failure(404, "Shift " + id + " is not open on device " + device);
			JsonObject s = shifts.get(id);
			s.addProperty("status_id", 4);
			s.addProperty("time_closing", serverTime(System.currentTimeMillis()));
			JsonElement ops = p.json("operations");
			if (ops != null)
				s.add("operations", ops);
			currentShift.remove(device);
			return null;
		});

		// orders and receipts
		route("iretail/order/synchronize", p -> {
			// The order list is looked for in turn: the request parameter; any parameter whose
			// JSON object holds "orders"; then a bare orders parameter, with device_id added when
			// it is given.
			JsonElement req = p.json("request");
			JsonObject info = req != null && req.isJsonObject() ? req.getAsJsonObject() : null;
			for (Map.Entry<String, String> e : p.values.entrySet())
				if (info == null && e.getValue().startsWith("{") && e.getValue().contains("\"orders\"")) {
					JsonElement j = p.json(e.getKey());
					if (j.isJsonObject() && j.getAsJsonObject().has("orders"))
						info = j.getAsJsonObject();
				}
			if (info == null && p.json("orders") != null) {
				info = new JsonObject();
				info.add("orders", p.json("orders"));
				if (p.str("device_id") != null)
					info.addProperty("device_id", p.integer("device_id", 0));
			}
			if (info == null)
				throw new Failure(422, "Parameter request is required");
			if (info.has("orders") && info.get("orders").isJsonArray())
				for (JsonElement o : info.getAsJsonArray("orders")) {
					JsonObject order = o.getAsJsonObject();
					String number = text(order, "order_number");
					if (number == null)
						throw new Failure(422, "Order without order_number");
					JsonObject old = orders.get(number);
					// Sending an order_number again keeps its id and replaces the stored order.
					order.addProperty("id", old != null ? old.get("id").getAsInt() : orders.size() + 1);
					if (info.has("device_id") && !order.has("device_id"))
						order.add("device_id", info.get("device_id"));
					orders.put(number, order);
					if (order.has("products"))
						for (JsonElement pe : order.getAsJsonArray("products")) {
							String offer = text(pe.getAsJsonObject(), "offer_id");
							// Stock goes down only the first time an order number arrives, so a
							// resent order is not counted twice.
							if (old == null && offer != null && stock.containsKey(offer) && pe.getAsJsonObject().has("quantity"))
								stock.put(offer, stock.get(offer).subtract(pe.getAsJsonObject().get("quantity").getAsBigDecimal()));
						}
				}
			return null;
		});
		route("iretail/check/send", p -> {
			String number = p.required("order_number");
			if (!orders.containsKey(number))
				throw new Failure(404, "Order " + number + " not found");
			JsonObject r = new JsonObject();
			r.addProperty("order_number", number);
			r.addProperty("phone", p.str("phone"));
			r.addProperty("email", p.str("email"));
			r.addProperty("time", serverTime(System.currentTimeMillis()));
			receipts.add(r);
			System.out.println("Back-end stand-in: receipt of order " + number + " sent to " + (p.str("email") != null && !p.str("email").isEmpty() ? p.str("email") : p.str("phone")));
			return null;
		});
		route("order/get", p -> {
			checkProfile(p);
			List<JsonObject> found = new ArrayList<>();
			for (JsonObject o : orders.values())
				if (matches(o, p))
					found.add(o);
			Collections.reverse(found);
			// Without page_size the whole list is one page (size 1 when nothing matched). Example:
			// page_size 10 and page_number 1 give matches 10 to 19, counted newest first after the
			// reverse.
			int size = p.integer("page_size", found.size() == 0 ? 1 : found.size());
			// pages count from 0 (the kiosk's orders list asks for page loaded rows / page size)
			int page = p.integer("page_number", 0);
			BigDecimal total = BigDecimal.ZERO;
			JsonArray a = new JsonArray();
			for (int i = 0; i < found.size(); i++) {
				// total_sum adds up every match, not only those on the page.
				total = total.add(sum(found.get(i)));
				if (i >= page * size && i < (page + 1) * size)
					a.add(orderInfo(found.get(i)));
			}
			JsonObject r = new JsonObject();
			r.add("orders", a);
			r.addProperty("count", found.size());
			r.addProperty("total_sum", total.toPlainString());
			return r;
		});
		route("order/get-by-id", p -> {
			int id = p.integer("order_id", 0);
			for (JsonObject o : orders.values())
				if (o.get("id").getAsInt() == id)
					return orderInfo(o);
			throw new Failure(404, "Order " + id + " not found");
		});
		route("iretail/order/get-one", p -> {
			JsonObject o = orders.get(p.required("order_number"));
			if (o == null)
				throw new Failure(404, "Order " + p.str("order_number") + " not found");
			return orderInfo(o);
		});
		route("iretail/order/get-payment-data", p -> {
			JsonObject o = orders.get(p.required("order_number"));
			if (o == null)
				throw new Failure(404, "Order " + p.str("order_number") + " not found");
			JsonObject r = new JsonObject();
			r.addProperty("order_id", o.get("id").getAsString());
			r.addProperty("order_status_id", o.has("order_status_id") ? o.get("order_status_id").getAsInt() : 1);
			r.addProperty("payment_status_id", o.has("payment_status_id") ? o.get("payment_status_id").getAsInt() : 1);
			r.addProperty("payment_in_id", o.get("id").getAsLong());
			r.addProperty("payment_link", "http://127.0.0.1/pay/" + text(o, "order_number"));
			r.addProperty("qr_code", "http://127.0.0.1/pay/" + text(o, "order_number"));
			return r;
		});
		route("iretail/order/get-last-offline-order-number", p -> {
			int device = deviceId(p);
			String date = p.str("date");
			int last = 0;
			// Only the first ten characters of date are compared, as a prefix of time_create.
			// Orders without time_create count whatever the date.
			for (JsonObject o : orders.values())
				if (o.has("device_id") && o.get("device_id").getAsInt() == device && o.has("number_to_day")
						&& (date == null || text(o, "time_create") == null || text(o, "time_create").startsWith(date.length() >= 10 ? date.substring(0, 10) : date)))
					last = Math.max(last, o.get("number_to_day").getAsInt());
			return new JsonPrimitive(last);
		});
		route("order/get-summary-by-services-in", p -> {
			checkChannel(p);
			String start = p.str("start_date");
			String end = p.str("end_date");
			Map<String, BigDecimal> sums = new LinkedHashMap<>();
			for (JsonObject o : orders.values()) {
				String t = text(o, "time_create");
				// start is compared with the whole time text, but end only with as many characters
				// as it has, so an end given as a date alone takes in the whole of that day.
				if (t != null && ((start != null && !start.isEmpty() && t.compareTo(start) < 0) || (end != null && !end.isEmpty() && t.substring(0, Math.min(t.length(), end.length())).compareTo(end) > 0)))
					continue;
				String slug = text(o, "service_in_slug");
				// what the order paid: its sum after its discount, a refund (type 3) taken back
				BigDecimal paid = text(o, "discount_sum") == null ? sum(o) : sum(o).subtract(new BigDecimal(text(o, "discount_sum")));
				// Example: sum 100 with discount_sum 10 adds 90, or -90 for a refund.
				sums.merge(slug == null ? "" : slug, o.has("type_id") && o.get("type_id").getAsInt() == 3 ? paid.negate() : paid, BigDecimal::add);
			}
			JsonArray a = new JsonArray();
			for (Map.Entry<String, BigDecimal> e : sums.entrySet()) {
				JsonObject s = new JsonObject();
				s.addProperty("sum", e.getValue());
				s.addProperty("currency_id", java.util.Currency.getInstance(currency()).getNumericCode());
				s.addProperty("service_in_slug", e.getKey());
				a.add(s);
			}
			return a;
		});

		// stock
		route("iretail/storage/acceptance/create", p -> {
			checkChannel(p);
			employee(p.integer("employee_id", 0), null);
			JsonElement items = p.json("offers_data");
			if (items == null || !items.isJsonArray())
				throw new Failure(422, "Parameter offers_data is required");
			for (JsonElement e : items.getAsJsonArray())
				addStock(e.getAsJsonObject(), false);
			return null;
		});
		route("storage/remainder/correction-add", p -> {
			checkChannel(p);
			// Each value is stored as text; addStock parses the quantity as a number.
			JsonObject c = new JsonObject();
			for (String n : new String[] {"offer_id", "quantity", "reason_id"})
				c.addProperty(n, p.required(n));
			addStock(c, true);
			return null;
		});
		route("storage/remainder/correction-add-multiple", p -> {
			checkChannel(p);
			JsonElement items = p.json("corrections");
			if (items == null || !items.isJsonArray())
				throw new Failure(422, "Parameter corrections is required");
			for (JsonElement e : items.getAsJsonArray())
				addStock(e.getAsJsonObject(), true);
			return null;
		});

		// loyalty
		route("coupon/get-loyalty-settings", p -> {
			checkProfile(p);
			JsonObject r = new JsonObject();
			r.addProperty("id", profileId());
			r.addProperty("profile_id", profileId());
			r.add("login", section("merchant").get("login"));
			r.addProperty("active", section("channel").get("loyalty").getAsBoolean());
			JsonObject settings = new JsonObject();
			settings.addProperty("active", section("channel").get("loyalty").getAsBoolean());
			settings.addProperty("currency", currency());
			// the merchant's programme (cashback, coupons for new customers, registration bonus)
			if (data.has("loyalty_settings"))
				for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("loyalty_settings").entrySet())
					settings.add(e.getKey(), e.getValue());
			// settings goes out as JSON text, not as a nested object.
			r.addProperty("settings", settings.toString());
			r.addProperty("settingsForShop", settings.toString());
			return r;
		});
		route("online-shop/sync-loyalty-settings", p -> {
			checkProfile(p);
			return null;
		});
		route("coupon/get", p -> {
			checkProfile(p);
			JsonArray a = new JsonArray();
			for (JsonObject c : list("clients"))
				for (JsonElement k : c.getAsJsonArray("coupons"))
					a.add(couponJson(c, k.getAsJsonObject()));
			JsonObject r = new JsonObject();
			r.add("coupons", a);
			r.addProperty("count", a.size());
			r.addProperty("countAll", a.size());
			return r;
		});
		route("coupon/get-by-id", p -> {
			String id = p.required("coupon_id");
			for (JsonObject c : list("clients"))
				for (JsonElement k : c.getAsJsonArray("coupons"))
					if (text(k.getAsJsonObject(), "id").equals(id))
						return couponJson(c, k.getAsJsonObject());
			throw new Failure(404, "Coupon " + id + " not found");
		});
		route("coupon/get-coupons-by-token", p -> {
			String token = p.required("token");
			for (JsonObject c : list("clients"))
				for (JsonElement k : c.getAsJsonArray("coupons"))
					// a coupon is asked for by any of its codes: the shared one or the client's own (promo code)
					if (token.equals(text(k.getAsJsonObject(), "token")) || token.equals(text(k.getAsJsonObject(), "merchantToken"))
							|| token.equals(text(k.getAsJsonObject(), "merchantShareToken"))) {
						JsonObject r = new JsonObject();
						r.add("coupon", couponJson(c, k.getAsJsonObject()));
						r.addProperty("token", token);
						r.add("id", k.getAsJsonObject().get("id"));
						r.add("email", c.get("email"));
						r.add("phone", c.get("phone"));
						r.addProperty("new_user", false);
						r.add("client", bonusClient(c));
						return r;
					}
			throw new Failure(404, "Coupon " + token + " not found");
		});
		route("iretail/client/get-coupons-and-balance", p -> {
			checkChannel(p);
			JsonObject c = client(p.str("phone"), p.str("email"));
			JsonArray coupons = new JsonArray();
			for (JsonElement k : c.getAsJsonArray("coupons"))
				coupons.add(couponJson(c, k.getAsJsonObject()));
			JsonObject amount = new JsonObject();
			amount.add("amount", c.get("balance"));
			// The currency here is the fixed "PTS"; bonusClient uses the data file's currency.
			amount.addProperty("currency", "PTS");
			amount.addProperty("notFirstOrder", clientOrders(c) > 0);
			JsonArray amounts = new JsonArray();
			amounts.add(amount);
			JsonObject r = new JsonObject();
			r.add("coupons", coupons);
			r.add("amount", amounts);
			return r;
		});
		route("ibonus/client/get-new", p -> {
			checkChannel(p);
			// external_id wins when it is given. client() then matches the ident against phone,
			// email or external_id.
			String ident = p.str("external_id") != null && !p.str("external_id").isEmpty() ? p.str("external_id") : p.required("ident");
			return bonusClient(client(ident, ident));
		});
		route("ibonus/client/get", p -> {
			checkChannel(p);
			String ident = p.required("ident");
			JsonArray a = new JsonArray();
			for (JsonObject c : list("clients"))
				if (ident.equals(text(c, "phone")) || ident.equals(text(c, "email")) || ident.equals(text(c, "external_id")))
					a.add(bonusClient(c));
			return a;
		});

		// device
		route("iretail/device/ping", p -> {
			int device = deviceId(p);
			JsonObject info = deviceInfo.computeIfAbsent(device, k -> new JsonObject());
			info.addProperty("last_ping", serverTime(System.currentTimeMillis()));
			JsonElement telemetry = p.json("telemetry");
			if (telemetry != null)
				info.add("telemetry", telemetry);
			JsonObject r = new JsonObject();
			// Commands queued by add-command-send-log are handed out once: this ping removes them.
			r.add("commands", info.has("commands") ? info.remove("commands") : new JsonArray());
			return r;
		});
		route("iretail/device/logging", p -> {
			JsonObject e = new JsonObject();
			e.addProperty("device_id", deviceId(p));
			for (String n : new String[] {"source_slug", "date_time", "event_slug", "condition_slug", "additional_data"})
				e.addProperty(n, p.str(n));
			deviceLog.add(e);
			return null;
		});
		route("iretail/device/update-info", p -> {
			JsonObject info = deviceInfo.computeIfAbsent(deviceId(p), k -> new JsonObject());
			// Every parameter is stored, device_id and any access_token included.
			for (Map.Entry<String, String> e : p.values.entrySet())
				info.addProperty(e.getKey(), e.getValue());
			return null;
		});
		route("iretail/device/locked-screen-notify", p -> {
			JsonObject info = deviceInfo.computeIfAbsent(deviceId(p), k -> new JsonObject());
			info.addProperty("block_reason", p.str("block_reason"));
			return null;
		});
		route("api/admin/device/add-command-send-log", p -> {
			JsonObject info = deviceInfo.computeIfAbsent(deviceId(p), k -> new JsonObject());
			JsonArray commands = info.has("commands") ? info.getAsJsonArray("commands") : new JsonArray();
			JsonObject c = new JsonObject();
			// Command ids count within the device's waiting list and start again at 1 once a ping
			// has emptied it.
			c.addProperty("id", commands.size() + 1);
			JsonObject type = new JsonObject();
			type.addProperty("slug", "send_log");
			c.add("type", type);
			commands.add(c);
			info.add("commands", commands);
			return null;
		});

		// news and events: the PIPO side, with its own login; its requests carry api_key and id_user
		route("ajax/action_user/login", p -> {
			String login = p.required("login");
			String pw = passwords.get(login);
			if (pw == null || !pw.equals(p.required("password")))
				throw new Failure(300, "Wrong login or password");
			String key = UUID.randomUUID().toString();
			pipoKeys.put(key, login);
			JsonObject r = new JsonObject();
			r.add("id_user", section("merchant").get("inner_id"));
			r.addProperty("api_key", key);
			// TopLevel puts id_user and api_key beside status instead of inside result.
			return new TopLevel(r);
		});
		route("news/get-unread-count", p -> {
			pipoUser(p);
			int unread = 0;
			for (JsonObject n : list("news"))
				if (!readNews.contains(text(n, "id")))
					unread++;
			return new JsonPrimitive(unread);
		});
		route("news/get-by-user", p -> {
			pipoUser(p);
			JsonArray a = new JsonArray();
			for (JsonObject n : page(newestFirst(list("news"), "date"), p)) {
				JsonObject r = n.deepCopy();
				r.addProperty("is_readed", readNews.contains(text(n, "id")));
				a.add(r);
			}
			JsonObject r = new JsonObject();
			r.add("newsline", a);
			return r;
		});
		route("news/set-as-readed-by-user", p -> {
			pipoUser(p);
			for (JsonObject n : list("news"))
				readNews.add(text(n, "id"));
			return null;
		});
		route("ajax/action_lenta/get_events", p -> {
			pipoUser(p);
			JsonArray a = new JsonArray();
			for (JsonObject e : page(newestFirst(list("events"), "crtime"), p))
				a.add(e);
			return a;
		});
		// These commands skip the bearer check; each calls pipoUser instead.
		noAuth.addAll(Arrays.asList("ajax/action_user/login", "news/get-unread-count", "news/get-by-user", "news/set-as-readed-by-user",
				"ajax/action_lenta/get_events"));
	}

	private String pipoUser(Params p) throws Failure {
		String login = pipoKeys.get(p.required("api_key"));
		// id_user must equal the merchant's inner_id as text. The 401 is only the JSON code; the
		// HTTP status is 200.
		if (login == null || !p.required("id_user").equals(text(section("merchant"), "inner_id")))
			throw new Failure(401, "Wrong api key");
		return login;
	}

	/** News and events by their time (dd.MM.yyyy HH:mm:ss), newest first. */
	private static List<JsonObject> newestFirst(List<JsonObject> l, String time) throws Failure {
		SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		Map<JsonObject, Date> t = new HashMap<>();
		try {
			for (JsonObject o : l)
				t.put(o, f.parse(text(o, time)));
		} catch (java.text.ParseException e) {
			throw new Failure(500, "Bad time in data: " + e.getMessage());
		}
		// Sorts in place, which leaves the data file alone because list() returns a fresh list.
		l.sort((a, b) -> t.get(b).compareTo(t.get(a)));
		return l;
	}

	/** The page asked for (page from 1, pageSize). */
	private static List<JsonObject> page(List<JsonObject> l, Params p) throws Failure {
		int size = Math.max(1, p.integer("pageSize", 10));
		// Example: page 2 with pageSize 10 starts at index 10; a start past the end gives an empty
		// list.
		int from = (Math.max(1, p.integer("page", 1)) - 1) * size;
		return from >= l.size() ? new ArrayList<>() : l.subList(from, Math.min(l.size(), from + size));
	}

	private JsonObject client(String phone, String email) throws Failure {
		// Returns the first client matching the phone, else the email, against any of the three
		// fields.
		for (JsonObject c : list("clients"))
			for (String id : new String[] {phone, email})
				if (id != null && !id.isEmpty() && (id.equals(text(c, "phone")) || id.equals(text(c, "email")) || id.equals(text(c, "external_id"))))
					return c;
		throw new Failure(404, "Client not found");
	}

	private int clientOrders(JsonObject c) {
		int n = 0;
		// An order counts for the client by equal phone or by equal client_id.
		for (JsonObject o : orders.values())
			if ((text(c, "phone") != null && text(c, "phone").equals(text(o, "phone")))
					|| (o.has("client_id") && o.get("client_id").getAsInt() == c.get("id").getAsInt()))
				n++;
		return n;
	}

	private JsonObject couponJson(JsonObject client, JsonObject k) {
		JsonObject r = k.deepCopy();
		r.addProperty("profile_id", profileId());
		r.add("clientId", client.get("id"));
		r.addProperty("deleted", false);
		return r;
	}

	private JsonObject bonusClient(JsonObject c) {
		JsonObject r = new JsonObject();
		r.add("id", c.get("id"));
		r.add("externalId", c.get("external_id"));
		r.add("email", c.get("email"));
		r.add("phone", c.get("phone"));
		r.add("name", c.get("name"));
		r.addProperty("source", "kiosk");
		r.addProperty("status", "active");
		r.addProperty("numberOfOrders", clientOrders(c));
		JsonObject balance = new JsonObject();
		balance.add("amount", c.get("balance"));
		balance.addProperty("currency", currency());
		r.add("balance", balance);
		JsonArray balances = new JsonArray();
		balances.add(balance);
		r.add("balances", balances);
		return r;
	}

	private boolean login(String login, Params p) {
		return login != null && login.equals(p.login);
	}

	private static BigDecimal sum(JsonObject o) {
		try {
			return o.has("sum") && !o.get("sum").isJsonNull() ? o.get("sum").getAsBigDecimal() : BigDecimal.ZERO;
		} catch (NumberFormatException e) {
			return BigDecimal.ZERO;
		}
	}

	private boolean matches(JsonObject o, Params p) throws Failure {
		String number = p.str("order_number") != null ? p.str("order_number") : p.str("number");
		if (number != null && !number.isEmpty() && !number.equals(text(o, "order_number")))
			return false;
		String shortNumber = p.str("short_number");
		if (shortNumber != null && !shortNumber.isEmpty() && !shortNumber.equals(text(o, "short_number")))
			return false;
		String search = p.str("search_string");
		if (search != null && !search.isEmpty() && !o.toString().toLowerCase().contains(search.toLowerCase()))
			return false;
		// inList passes when the parameter is absent, the order lacks the field, or the list is
		// empty. A single value is treated as a one-item list.
		if (!inList(p, "order_statuses_id", o, "order_status_id") || !inList(p, "payment_statuses_id", o, "payment_status_id")
				|| !inList(p, "devices_id", o, "device_id") || !inList(p, "channels_id", o, "channel_id"))
			return false;
		int device = p.integer("device_id", 0);
		if (device > 0 && o.has("device_id") && o.get("device_id").getAsInt() != device)
			return false;
		String t = text(o, "time_create");
		String begin = p.str("date_add_begin");
		String end = p.str("date_add_end");
		if (t != null && begin != null && !begin.isEmpty() && t.compareTo(begin) < 0)
			return false;
		// Times are compared as text, with the end taken in. Orders without time_create pass the
		// date filter.
		return t == null || end == null || end.isEmpty() || t.compareTo(end) <= 0;
	}

	private static boolean inList(Params p, String param, JsonObject o, String field) throws Failure {
		JsonElement l = p.json(param);
		if (l == null || !o.has(field))
			return true;
		JsonArray arr = l.isJsonArray() ? l.getAsJsonArray() : new JsonArray();
		if (!l.isJsonArray())
			arr.add(l);
		if (arr.size() == 0)
			return true;
		for (JsonElement e : arr)
			if (e.getAsString().equals(o.get(field).getAsString()))
				return true;
		return false;
	}

	/** A stored order as OrderStatusResponse.OrderInfo. */
	private JsonObject orderInfo(JsonObject o) throws Failure {
		JsonObject r = new JsonObject();
		r.add("id", o.get("id"));
		r.addProperty("order_number", text(o, "order_number"));
		r.addProperty("short_number", text(o, "short_number"));
		r.addProperty("sum", sum(o).toPlainString());
		r.addProperty("discount_sum", text(o, "discount_sum"));
		r.addProperty("currency_id", o.has("currency_id") ? o.get("currency_id").getAsInt() : 0);
		r.addProperty("time_create_from_device", text(o, "time_create"));
		r.addProperty("channel_id", o.has("channel_id") ? o.get("channel_id").getAsInt() : channelId());
		r.addProperty("device_id", o.has("device_id") ? o.get("device_id").getAsInt() : 0);
		r.addProperty("service_in_slug", text(o, "service_in_slug"));
		r.add("orderStatus", status(list("order_statuses"), o, "order_status_id"));
		r.add("paymentStatus", status(list("payment_statuses"), o, "payment_status_id"));
		if (o.has("client") && o.get("client").isJsonObject())
			r.add("client", o.get("client"));
		r.addProperty("client_id", o.has("client_id") ? o.get("client_id").getAsInt() : 0);
		if (o.has("employee_id") && o.get("employee_id").getAsInt() > 0) {
			JsonObject e = employee(o.get("employee_id").getAsInt(), null);
			JsonObject c = new JsonObject();
			c.add("first_name", e.get("first_name"));
			c.add("last_name", e.get("last_name"));
			r.add("cashier", c);
		}
		for (JsonObject pt : list("pay_types"))
			if (pt.get("slug").getAsString().equals(text(o, "service_in_slug"))) {
				JsonObject s = new JsonObject();
				s.add("id", pt.get("id"));
				s.add("title", pt.get("title"));
				r.add("serviceIn", s);
			}
		JsonArray products = new JsonArray();
		BigDecimal total = BigDecimal.ZERO, tax = BigDecimal.ZERO;
		if (o.has("products") && o.get("products").isJsonArray())
			for (JsonElement pe : o.getAsJsonArray("products")) {
				JsonObject src = pe.getAsJsonObject();
				JsonObject pr = new JsonObject();
				for (String n : new String[] {"offer_id", "price", "base_price", "quantity", "tax_rate", "tax_included_in_price", "modifier_option_id", "discount_sum", "price_purchase"})
					if (src.has(n))
						pr.add(n, src.get(n));
				JsonObject offer = src.has("offer_id") ? findOffer(text(src, "offer_id")) : null;
				JsonObject oi = new JsonObject();
				oi.addProperty("name", offer != null ? text(offer, "name") : text(src, "name"));
				oi.addProperty("price", text(src, "price"));
				pr.add("offer", oi);
				products.add(pr);
				if (src.has("price") && src.has("quantity")) {
					BigDecimal line = src.get("price").getAsBigDecimal().multiply(src.get("quantity").getAsBigDecimal());
					total = total.add(line);
					// the line's tax at its rate: a part of the price when the price includes it, else on top of it
					BigDecimal rate = src.has("tax_rate") ? src.get("tax_rate").getAsBigDecimal() : BigDecimal.ZERO;
					// Example: price 120, quantity 1, rate 20: tax included gives 120 * 20 / 120 =
					// 20.00, tax on top gives 120 * 20 / 100 = 24.00.
					BigDecimal base = src.has("tax_included_in_price") && src.get("tax_included_in_price").getAsBoolean() ? rate.add(BigDecimal.valueOf(100)) : BigDecimal.valueOf(100);
					tax = tax.add(line.multiply(rate).divide(base, 2, RoundingMode.HALF_EVEN));
				}
			}
		r.add("products", products);
		// Both keys get the same array.
		r.add("productsAndDiscount", products);
		r.add("services", o.has("services") && o.get("services").isJsonArray() ? o.get("services") : new JsonArray());
		JsonObject summary = new JsonObject();
		summary.addProperty("priceSumTotal", total.doubleValue());
		BigDecimal discount = text(o, "discount_sum") == null ? BigDecimal.ZERO : new BigDecimal(text(o, "discount_sum"));
		summary.addProperty("discountSumTotal", discount.doubleValue());
		summary.addProperty("total", sum(o).doubleValue());
		summary.addProperty("taxSumTotal", tax.doubleValue());
		r.add("summary", summary);
		r.add("orderStatusHistory", history(o, "status_history", "order_statuses", "order_status_id", "orderStatus"));
		// The order's rrn is put on every payment history entry.
		JsonArray payHistory = history(o, "payment_status_history", "payment_statuses", "payment_status_id", "paymentStatus");
		// the operation of a card payment is its RRN
		for (JsonElement h : payHistory)
			h.getAsJsonObject().addProperty("operation_number", text(o, "rrn"));
		r.add("paymentStatusHistory", payHistory);
		return r;
	}

	/** The status history the terminal sent with the order, each entry with its status from the data file. */
	private JsonArray history(JsonObject o, String field, String statuses, String statusField, String name) {
		JsonArray a = new JsonArray();
		if (o.has(field) && o.get(field).isJsonArray())
			for (JsonElement e : o.getAsJsonArray(field)) {
				JsonObject h = new JsonObject();
				h.addProperty("id", a.size() + 1);
				h.add("time_create", e.getAsJsonObject().get("time_create"));
				h.add(name, status(list(statuses), e.getAsJsonObject(), statusField));
				a.add(h);
			}
		return a;
	}

	private static JsonElement status(List<JsonObject> statuses, JsonObject o, String field) {
		if (!o.has(field))
			return JsonNull.INSTANCE;
		for (JsonObject s : statuses)
			if (s.get("id").getAsInt() == o.get(field).getAsInt()) {
				JsonObject r = s.deepCopy();
				r.add("lang_data", JsonNull.INSTANCE);
				return r;
			}
		JsonObject r = new JsonObject();
		// A status id that is not in the data comes back as {"id": n} alone.
		r.add("id", o.get(field));
		return r;
	}

	private void addStock(JsonObject item, boolean correction) throws Failure {
		String offer = text(item, "offer_id");
		if (offer == null || findOffer(offer) == null)
			throw new Failure(404, "Offer " + offer + " not found");
		BigDecimal q;
		try {
			q = item.get("quantity").getAsBigDecimal();
		} catch (RuntimeException e) {
			throw new Failure(422, "Wrong quantity for offer " + offer);
		}
		// An acceptance (correction false) adds the quantity as given, sign included.
		if (correction && item.has("reason_id")) {
			JsonObject reason = byId(list("correction_reasons"), text(item, "reason_id"), "Correction reason");
			// a reason that is not negative (the inventory) sets the counted quantity, the others write items off
			if (!reason.get("negative").getAsBoolean()) {
				stock.put(offer, q);
				return;
			}
			// Whatever sign is sent, a write-off lowers the stock.
			q = q.abs().negate();
		}
		// An offer with no stock entry starts at the quantity given.
		stock.merge(offer, q, BigDecimal::add);
	}

	private void flatCategories(JsonObject c, String path, JsonArray out) {
		if (!c.has("categories"))
			return;
		for (JsonElement e : c.getAsJsonArray("categories")) {
			JsonObject child = e.getAsJsonObject();
			String p = path.isEmpty() ? text(child, "title") : path + "/" + text(child, "title");
			JsonObject r = new JsonObject();
			// The category id is sent as id_yml. catPath joins the titles from the top, such as
			// "Drinks/Coffee".
			r.addProperty("id_yml", Integer.parseInt(text(child, "id")));
			r.addProperty("parent_id", Integer.parseInt(text(child, "parent_id")));
			r.addProperty("title", text(child, "title"));
			r.addProperty("catPath", p);
			out.add(r);
			flatCategories(child, p, out);
		}
	}

	/** The catalog zip: categories.json (the root category with its tree) and offers_1.json ({"offers": [...]}). */
	byte[] catalogZip() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("categories.json"));
			// categories.json has no offers; each offer appears once, in offers_1.json.
			zip.write(gson.toJson(categoryTree(section("catalog"), false, this)).getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
			JsonArray offers = new JsonArray();
			for (JsonObject o : offers())
				offers.add(offerJson(o));
			JsonObject file = new JsonObject();
			file.add("offers", offers);
			zip.putNextEntry(new ZipEntry("offers_1.json"));
			zip.write(gson.toJson(file).getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		return bytes.toByteArray();
	}

	/** Orders received by order sync, by order number. */
	public synchronized Map<String, JsonObject> getOrders() {
		// The map is new, but the order objects in it are the live ones, unlike getDeviceInfo,
		// which deep-copies.
		return new LinkedHashMap<>(orders);
	}

	/** Receipts sent by check/send. */
	public synchronized List<JsonObject> getReceipts() {
		return new ArrayList<>(receipts);
	}

	/** Device events sent by iretail/device/logging. */
	public synchronized List<JsonObject> getDeviceLog() {
		return new ArrayList<>(deviceLog);
	}

	/** What a device sent by ping and update-info (null if it sent nothing). */
	public synchronized JsonObject getDeviceInfo(int device) {
		return deviceInfo.containsKey(device) ? deviceInfo.get(device).deepCopy() : null;
	}
}
