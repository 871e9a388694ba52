// Cloud cash register stand-in: a small loopback HTTP server for the kiosk's cloud fiscal service requests (login, register info, shifts, tickets, receipts, cash).
package stubs.rekassa;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Cloud cash register stand-in. One register, signed in to with the number, password and API key it is made with;
 * the PIN closes a shift. Routes (JSON bodies, "Authorization: Bearer &lt;token&gt;" after login):
 * POST /api/auth/login?apiKey=..; GET /api/crs/{id}; GET /api/crs/{id}/shifts?includeOpen=..&page=..&size=..;
 * POST /api/crs/{id}/tickets (opens a shift when none is open); POST /api/crs/{id}/tickets/{ticket}/receipts;
 * POST /api/crs/{id}/cash; POST /api/crs/{id}/shifts/{number}/close. Errors come as {code, message}.
 */
public class ReKassaStandIn {

	static final Pattern CRS = Pattern.compile("/api/crs/(\\d+)(/.*)?");
	static final Pattern RECEIPTS = Pattern.compile("/tickets/(\\d+)/receipts");
	static final Pattern CLOSE = Pattern.compile("/shifts/(\\d+)/close");

	private final String number, password, apiKey, pin;
	private final int registerId = 1 + (int) (System.currentTimeMillis() % 1000);
	private String token;
	private HttpServer server;
	/** Shifts, the newest last: number, open, times. */
	private final List<JsonObject> shifts = new ArrayList<>();
	/** The tickets registered, by id: as sent, with the register's numbers. */
	private final Map<Integer, JsonObject> tickets = new LinkedHashMap<>();
	/** The receipts asked for, each with the ticket it is for. */
	private final List<JsonObject> receipts = new ArrayList<>();
	private BigDecimal cash = BigDecimal.ZERO;

	public ReKassaStandIn(String number, String password, String apiKey, String pin) {
		this.number = number;
		this.password = password;
		this.apiKey = apiKey;
		this.pin = pin;
	}

	/** Usage: {@code ReKassaStandIn <port> <register number> <password> <API key> <PIN>}. */
	public static void main(String[] args) throws IOException {
		int port = new ReKassaStandIn(args[1], args[2], args[3], args[4]).start(Integer.parseInt(args[0]));
		System.out.println("Cloud register stand-in on http://127.0.0.1:" + port);
	}

	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		if (server != null)
			server.stop(0);
	}

	public synchronized Map<Integer, JsonObject> getTickets() {
		return new LinkedHashMap<>(tickets);
	}

	public synchronized List<JsonObject> getReceipts() {
		return new ArrayList<>(receipts);
	}

	/** The shifts, the newest last. */
	public synchronized List<JsonObject> getShifts() {
		return new ArrayList<>(shifts);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> query = new LinkedHashMap<>();
		if (ex.getRequestURI().getQuery() != null)
			for (String p : ex.getRequestURI().getQuery().split("&"))
				query.put(p.split("=", 2)[0], p.contains("=") ? p.split("=", 2)[1] : "");
		String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		JsonElement body = text.isEmpty() ? null : JsonParser.parseString(text);
		int status = 200;
		JsonElement reply;
		synchronized (this) {
			Matcher crs = CRS.matcher(path);
			if (path.equals("/api/auth/login") && "POST".equals(ex.getRequestMethod())) {
				JsonObject b = body == null || !body.isJsonObject() ? new JsonObject() : body.getAsJsonObject();
				if (apiKey.equals(query.get("apiKey")) && b.has("number") && number.equals(b.get("number").getAsString())
						&& b.has("password") && password.equals(b.get("password").getAsString())) {
					token = UUID.randomUUID().toString();
					JsonObject r = new JsonObject();
					r.addProperty("id", registerId);
					r.addProperty("token", token);
					r.addProperty("serialNumber", number);
					reply = r;
				} else {
					status = 401;
					reply = error("INVALID_LOGIN_PASSWORD", "Wrong register number, password or API key");
				}
			} else if (!crs.matches()) {
				status = 404;
				reply = error("PROTOCOL_ERROR", "Unknown request " + path);
			} else if (token == null || !("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))
					|| Integer.parseInt(crs.group(1)) != registerId) {
				status = 401;
				reply = error("PERMISSION_ERROR", "Not signed in to register " + crs.group(1));
			} else {
				String sub = crs.group(2) == null ? "" : crs.group(2);
				Matcher receipt = RECEIPTS.matcher(sub), close = CLOSE.matcher(sub);
				if (sub.isEmpty())
					reply = register();
				else if (sub.equals("/shifts"))
					reply = shifts(Boolean.parseBoolean(query.get("includeOpen")), integer(query.get("page"), 0), integer(query.get("size"), 20));
				else if (sub.equals("/tickets"))
					reply = ticket(body.getAsJsonObject());
				else if (receipt.matches() && tickets.containsKey(Integer.valueOf(receipt.group(1)))) {
					JsonObject r = body != null && body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
					r.addProperty("ticket", Integer.valueOf(receipt.group(1)));
					receipts.add(r);
					reply = tickets.get(Integer.valueOf(receipt.group(1))).get("response");
				} else if (sub.equals("/cash"))
					reply = cash(body.getAsJsonObject());
				else if (close.matches())
					reply = close(Integer.parseInt(close.group(1)), ex.getRequestHeaders().getFirst("cash-register-password"));
				else {
					status = 404;
					reply = error("PROTOCOL_ERROR", "Unknown request " + path);
				}
			}
		}
		if (reply.isJsonObject() && reply.getAsJsonObject().has("code") && status == 200)
			status = 400;
		byte[] out = new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(status, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private JsonObject register() {
		JsonObject org = new JsonObject();
		org.addProperty("title", "Register " + number);
		JsonObject regInfo = new JsonObject();
		regInfo.add("org", org);
		JsonObject service = new JsonObject();
		service.add("regInfo", regInfo);
		JsonObject data = new JsonObject();
		data.add("service", service);
		JsonObject r = new JsonObject();
		r.addProperty("id", registerId);
		r.addProperty("serialNumber", number);
		r.addProperty("registrationNumber", String.valueOf(registerId));
		r.add("data", data);
		return r;
	}

	private JsonObject shifts(boolean includeOpen, int page, int size) {
		List<JsonObject> list = new ArrayList<>();
		for (JsonObject s : shifts)
			if (includeOpen || !s.get("open").getAsBoolean())
				list.add(s);
		Collections.reverse(list);
		JsonArray array = new JsonArray();
		for (int i = page * size; i < Math.min(list.size(), (page + 1) * size); i++)
			array.add(list.get(i));
		JsonObject embedded = new JsonObject();
		embedded.add("shifts", array);
		JsonObject p = new JsonObject();
		p.addProperty("size", size);
		p.addProperty("number", page);
		p.addProperty("totalElements", list.size());
		p.addProperty("totalPages", (list.size() + size - 1) / size);
		JsonObject r = new JsonObject();
		r.add("_embedded", embedded);
		r.add("page", p);
		return r;
	}

	private JsonObject openShift() {
		JsonObject last = shifts.isEmpty() ? null : shifts.get(shifts.size() - 1);
		if (last != null && last.get("open").getAsBoolean())
			return last;
		JsonObject s = new JsonObject();
		s.addProperty("shiftNumber", shifts.size() + 1);
		s.addProperty("cashRegister", registerId);
		s.addProperty("open", true);
		s.addProperty("openTime", java.time.Instant.now().toString());
		s.addProperty("shiftDocumentNumber", 0);
		JsonObject data = new JsonObject();
		data.addProperty("shiftNumber", shifts.size() + 1);
		s.add("data", data);
		shifts.add(s);
		return s;
	}

	private JsonObject ticket(JsonObject request) {
		JsonObject shift = openShift();
		int document = shift.get("shiftDocumentNumber").getAsInt() + 1;
		shift.addProperty("shiftDocumentNumber", document);
		int id = tickets.size() + 1;
		JsonObject data = new JsonObject();
		data.add("ticket", request);
		data.addProperty("command", "COMMAND_TICKET");
		JsonObject r = new JsonObject();
		r.addProperty("id", id);
		r.addProperty("command", "COMMAND_TICKET");
		r.addProperty("ticketNumber", registerId + "-" + shift.get("shiftNumber").getAsInt() + "-" + document);
		r.addProperty("qrCode", "http://127.0.0.1/ticket?i=" + id + "&r=" + registerId);
		r.addProperty("shiftNumber", shift.get("shiftNumber").getAsInt());
		r.addProperty("shiftDocumentNumber", document);
		r.add("data", data);
		for (JsonElement p : request.getAsJsonArray("payments"))
			if ("PAYMENT_CASH".equals(p.getAsJsonObject().get("type").getAsString()))
				cash = "OPERATION_SELL".equals(request.get("operation").getAsString()) ? cash.add(money(p.getAsJsonObject().get("sum")))
						: cash.subtract(money(p.getAsJsonObject().get("sum")));
		JsonObject kept = new JsonObject();
		kept.add("request", request);
		kept.add("response", r);
		tickets.put(id, kept);
		return r;
	}

	private JsonObject cash(JsonObject request) {
		BigDecimal sum = money(request.get("sum"));
		boolean withdrawal = "MONEY_PLACEMENT_WITHDRAWAL".equals(request.get("operation").getAsString());
		if (withdrawal && cash.compareTo(sum) < 0)
			return error("NOT_ENOUGH_CASH", "Only " + cash + " in the register");
		JsonObject shift = openShift();
		cash = withdrawal ? cash.subtract(sum) : cash.add(sum);
		JsonObject r = new JsonObject();
		r.addProperty("shiftNumber", shift.get("shiftNumber").getAsInt());
		r.addProperty("command", "COMMAND_MONEY_PLACEMENT");
		return r;
	}

	private JsonObject close(int shiftNumber, String givenPin) {
		if (!pin.equals(givenPin))
			return error("PERMISSION_ERROR", "Wrong register PIN");
		for (JsonObject s : shifts)
			if (s.get("shiftNumber").getAsInt() == shiftNumber && s.get("open").getAsBoolean()) {
				s.addProperty("open", false);
				s.addProperty("closeTime", java.time.Instant.now().toString());
				return s;
			}
		return error("CASH_REGISTER_WRONG_STATUS", "Shift " + shiftNumber + " is not open");
	}

	private static BigDecimal money(JsonElement price) {
		JsonObject p = price.getAsJsonObject();
		return new BigDecimal(p.get("bills").getAsBigInteger()).add(BigDecimal.valueOf(p.get("coins").getAsInt(), 2));
	}

	private static int integer(String value, int def) {
		return value == null || value.isEmpty() ? def : Integer.parseInt(value);
	}

	private static JsonObject error(String code, String message) {
		JsonObject r = new JsonObject();
		r.addProperty("code", code);
		r.addProperty("message", message);
		return r;
	}
}
