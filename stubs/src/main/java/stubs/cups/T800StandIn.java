// Stand-in for the robotic cup dispenser (T800): a small HTTP server on loopback with the arm, lift and cup dispenser the kiosk's T800 driver drives.
package stubs.cups;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers the paths the T800 driver sends under its URL. Commands (POST; reply {@code {"status":"ok"}}, or
 * {@code {"status":"failure","error":..}} when refused): {@code arm/left/calibration} parks the arm,
 * {@code arm/left/move?trajectory=..} moves it along one of the driver's trajectories, {@code lift/left/moveup},
 * {@code lift/left/movedown}, {@code dispenser/left/give?Size=small|big} drops a cup of that size from its stock.
 * A command keeps its node {@code in_process} for {@link #MOVE_MS}, then {@code ready}. Reads (GET):
 * {@code arm|lift|dispenser/left/state}, {@code lift/left/position} ({@code up|down}), {@code lift/left/sensor} (a cup
 * on the lift), {@code lift/left/weight} (grams on the lift). The cup goes along the trajectories: dropped at the
 * dispenser, taken by the arm ({@code get_cup_l}), put into the coffee machine ({@code put_cup_to_machin_l},
 * {@code put_cup_to_machin_l2}), taken out ({@code give_a_coffee_l}), put on the lift ({@code give_a_coffee_l2}),
 * taken off the lift once the lift goes up to the customer and back down.
 * <p>
 * Start: {@code T800StandIn <port> [<small cups> [<big cups>]]} (default 20 each); main.xml
 * {@code <cups driver="T800" isEnabled="true"><url>http://127.0.0.1:<port>/</url></cups>}.
 */
public class T800StandIn {
	private static final long MOVE_MS = 1000;
	private static final List<String> TRAJECTORIES = Arrays.asList("get_cup_l", "put_cup_to_machin_l",
			"put_cup_to_machin_l2", "give_a_coffee_l", "give_a_coffee_l2");

	private final Map<String, Integer> cups = new HashMap<>();
	private final Map<String, Long> busyUntil = new HashMap<>();
	/** Where the cup is (dispenser, arm, machine, lift) and its size; null: no cup out. */
	private String cupAt, cupSize;
	private String armAt = "park";
	private boolean liftUp;
	private HttpServer server;

	public T800StandIn(int small, int big) {
		cups.put("small", small);
		cups.put("big", big);
	}

	public static void main(String[] args) throws IOException {
		int port = new T800StandIn(args.length > 1 ? Integer.parseInt(args[1]) : 20, args.length > 2 ? Integer.parseInt(args[2]) : 20)
				.start(args.length > 0 ? Integer.parseInt(args[0]) : 8200);
		System.out.println("T800 stand-in on http://127.0.0.1:" + port + "/");
	}

	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized int getCups(String size) {
		return cups.get(size);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().replaceFirst("^/", "");
		String query = ex.getRequestURI().getQuery();
		String reply;
		int status = 200;
		synchronized (this) {
			if (ex.getRequestMethod().equals("POST")) {
				String error = command(path, query == null ? "" : query.replaceFirst("^[^=]*=", ""));
				reply = error == null ? "{\"status\":\"ok\"}" : "{\"status\":\"failure\",\"error\":\"" + error + "\"}";
				System.out.println(path + (query == null ? "" : "?" + query) + " -> " + reply + "; cup at " + cupAt + ", arm at " + armAt);
			} else if (path.endsWith("/left/state"))
				reply = "\"" + (busyUntil.getOrDefault(path.split("/")[0], 0L) > System.currentTimeMillis() ? "in_process" : "ready") + "\"";
			else if (path.equals("lift/left/position"))
				reply = "\"" + (liftUp ? "up" : "down") + "\"";
			else if (path.equals("lift/left/sensor"))
				reply = Boolean.toString("lift".equals(cupAt));
			else if (path.equals("lift/left/weight"))
				reply = Integer.toString("lift".equals(cupAt) ? ("small".equals(cupSize) ? 4 : 6) : 0);
			else {
				status = 404;
				reply = "\"no such path\"";
			}
		}
		byte[] out = reply.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	/** Carries a command out; the reason it can't, or null. */
	private String command(String path, String value) {
		String node = path.split("/")[0];
		if (busyUntil.getOrDefault(node, 0L) > System.currentTimeMillis())
			return "The " + node + " is busy";
		if (path.equals("dispenser/left/give")) {
			if (!cups.containsKey(value))
				return "Unknown cup size " + value;
			if (cupAt != null)
				return "A cup is out already";
			if (cups.get(value) == 0)
				return "No " + value + " cups left";
			cups.merge(value, -1, Integer::sum);
			cupAt = "dispenser";
			cupSize = value;
		} else if (path.equals("arm/left/calibration"))
			armAt = "park";
		else if (path.equals("arm/left/move")) {
			if (!TRAJECTORIES.contains(value))
				return "Unknown trajectory " + value;
			armAt = value;
			// the cup follows the arm: taken where the trajectory starts, left where it ends
			if (value.equals("get_cup_l") && "dispenser".equals(cupAt))
				cupAt = "arm";
			else if (value.startsWith("put_cup_to_machin") && "arm".equals(cupAt))
				cupAt = "machine";
			else if (value.equals("give_a_coffee_l") && "machine".equals(cupAt))
				cupAt = "arm";
			else if (value.equals("give_a_coffee_l2") && "arm".equals(cupAt))
				cupAt = "lift";
		} else if (path.equals("lift/left/moveup"))
			liftUp = true;
		else if (path.equals("lift/left/movedown")) {
			// the customer took the cup while the lift was up
			if (liftUp && "lift".equals(cupAt))
				cupAt = null;
			liftUp = false;
		} else
			return "Unknown command " + path;
		busyUntil.put(node, System.currentTimeMillis() + MOVE_MS);
		return null;
	}
}
