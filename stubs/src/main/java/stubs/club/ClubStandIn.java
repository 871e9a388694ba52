// Coffee-club loyalty service stand-in: a small HTTP server on loopback that checks members' QR codes and rewards closed orders.
package stubs.club;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the club service as the kiosk's CofixTransactionManager calls it: POST
 * {@code <url>/<command>/<version>} with a JSON body. {@code one-time-salt} issues a salt; {@code qr-code},
 * {@code order-closed} and {@code refund} must carry the headers {@code SaltId} (an issued, unused salt) and
 * {@code AuthorizationToken} = SHA-256 hex of the API key followed by that salt, else they get HTTP 401.
 * {@code qr-code} accepts a member's code and binds the member to the order id; {@code order-closed} rewards the
 * bound member one point per whole unit of the order total and keeps the order; {@code refund} takes the points of a
 * kept order back.
 * <p>
 * Usage: {@code ClubStandIn <port> <api key> <qr code>=<member name>...}.
 */
public class ClubStandIn {

	/** An order closed for a member. */
	public static class ClosedOrder {
		public String orderId;
		public String member;
		public BigDecimal total;
		public int points;
		public boolean refunded;
	}

	private final String apiKey;
	private final Map<String, String> members;
	private final Map<String, Integer> balances = new HashMap<>();
	private final Map<String, String> salts = new HashMap<>();
	private final Map<String, String> orderMembers = new HashMap<>();
	private final List<ClosedOrder> closed = new ArrayList<>();
	private final SecureRandom random = new SecureRandom();
	private HttpServer server;

	public ClubStandIn(String apiKey, Map<String, String> members) {
		this.apiKey = apiKey;
		this.members = members;
	}

	public static void main(String[] args) throws IOException {
		Map<String, String> members = new HashMap<>();
		for (int i = 2; i < args.length; i++)
			members.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
		new ClubStandIn(args.length > 1 ? args[1] : "", members).start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
	}

	public int start(int aPort) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), aPort), 0);
		server.createContext("/", this::handle);
		server.start();
		int port = server.getAddress().getPort();
		System.out.println("Club stand-in on http://127.0.0.1:" + port + "/");
		return port;
	}

	public void stop() {
		if (server != null)
			server.stop(0);
	}

	public synchronized List<ClosedOrder> getClosedOrders() {
		return new ArrayList<>(closed);
	}

	public synchronized int getBalance(String member) {
		return balances.getOrDefault(member, 0);
	}

	private void handle(HttpExchange ex) throws IOException {
		int status = 200;
		JsonObject reply;
		try {
			String[] path = ex.getRequestURI().getPath().split("/");
			String command = path.length > 1 ? path[path.length - 2] : "";
			JsonObject body = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
			synchronized (this) {
				if (command.equals("one-time-salt")) {
					reply = new JsonObject();
					String id = UUID.randomUUID().toString();
					String salt = Long.toHexString(random.nextLong());
					salts.put(id, salt);
					reply.addProperty("saltId", id);
					reply.addProperty("salt", salt);
				} else if (!authorised(ex)) {
					status = 401;
					reply = error(401, "Wrong authorization token");
				} else if (command.equals("qr-code")) {
					reply = qrCode(body);
				} else if (command.equals("order-closed")) {
					reply = orderClosed(body);
				} else if (command.equals("refund")) {
					reply = refund(body);
				} else {
					status = 404;
					reply = error(404, "Unknown command " + command);
				}
			}
		} catch (RuntimeException e) {
			status = 400;
			reply = error(400, String.valueOf(e.getMessage()));
		}
		byte[] out = new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(status, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	/** The salt named by the request is used up whether the token matches or not. */
	private boolean authorised(HttpExchange ex) {
		String salt = salts.remove(String.valueOf(ex.getRequestHeaders().getFirst("SaltId")));
		return salt != null && sha256Hex(apiKey + salt).equals(ex.getRequestHeaders().getFirst("AuthorizationToken"));
	}

	private JsonObject qrCode(JsonObject body) {
		String member = members.get(body.get("qrCode").getAsString());
		if (member == null)
			return error(404, "Unknown club card");
		orderMembers.put(body.get("orderId").getAsString(), member);
		JsonObject reply = new JsonObject();
		reply.addProperty("accepted", true);
		JsonObject client = new JsonObject();
		client.addProperty("loyaltyPlantId", member.hashCode() & 0xFFFF);
		client.addProperty("customerName", member);
		reply.add("client", client);
		reply.addProperty("hasEverRewardedPoints", balances.containsKey(member));
		return reply;
	}

	private JsonObject orderClosed(JsonObject body) {
		String orderId = body.get("orderId").getAsString();
		String member = orderMembers.remove(orderId);
		JsonObject reply = new JsonObject();
		if (member == null) {
			reply.addProperty("accepted", false);
			reply.addProperty("errorCode", 404);
			reply.addProperty("errorText", "No club card for order " + orderId);
			return reply;
		}
		ClosedOrder order = new ClosedOrder();
		order.orderId = orderId;
		order.member = member;
		order.total = body.get("orderTotal").getAsBigDecimal();
		order.points = order.total.setScale(0, RoundingMode.DOWN).intValue();
		closed.add(order);
		balances.merge(member, order.points, Integer::sum);
		reply.addProperty("accepted", true);
		reply.addProperty("pointsReward", order.points);
		reply.addProperty("pointsSpent", 0);
		return reply;
	}

	private JsonObject refund(JsonObject body) {
		String orderId = body.has("orderId") ? body.get("orderId").getAsString() : null;
		JsonObject reply = new JsonObject();
		for (ClosedOrder o : closed)
			if (o.orderId.equals(orderId) && !o.refunded) {
				o.refunded = true;
				balances.merge(o.member, -o.points, Integer::sum);
				reply.addProperty("accepted", true);
				return reply;
			}
		reply.addProperty("accepted", false);
		return reply;
	}

	private static JsonObject error(int code, String text) {
		JsonObject reply = new JsonObject();
		reply.addProperty("accepted", false);
		JsonArray messages = new JsonArray();
		JsonObject m = new JsonObject();
		m.addProperty("type", "error");
		m.addProperty("code", code);
		m.addProperty("text", text);
		messages.add(m);
		reply.add("messages", messages);
		return reply;
	}

	private static String sha256Hex(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
