// Stand-in for the WebSocket coffee machine controller (PING, PB setup/upload/run) and its MDB sale side (prepay, a drink chosen at the machine, payment, sale result) on loopback only.
package stubs.coffee;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.google.gson.Gson;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Keeps its own state: the uploaded program steps (by PRG number), the boiler temperature, the
 * heating flag and the steps it has run. Replies are JSON maps, as the clients parse them with Gson.
 * Start: {@code java stubs.coffee.WSCoffeeMachine [port]} (default 8765), URL ws://127.0.0.1:port.
 * <p>
 * MDB side: {@code MK_SET_PREPAY} stores the kiosk's credit ({@code SUM}) and is answered {@code MK_EVENT PREPAY};
 * with a credit set, a drink number typed as a line on its standard input is the drink chosen at the machine, reported
 * as {@code MK_EVENT MK_SALE} with that {@code PLU} each second until the kiosk cancels it ({@code MK_CANCEL_VEND}) or
 * pays it ({@code MK_PAYED}): the paid drink is made and reported {@code SALE_RESULT_OK}; a payment with no drink
 * chosen is answered {@code SALE_RESULT_FAILED}.
 */
public class WSCoffeeMachine extends WebSocketServer {
	public static final double SET_POINT = 95;
	public static final double HYSTERESIS = 3;
	private static final long TICK = 100;
	private static final long BREW = 3000;

	private final Gson gson = new Gson();
	private final double heatPerTick;
	private final Map<Integer, Map<String, Object>> program = new TreeMap<>();
	private final List<Integer> executed = new ArrayList<>();
	private double temperature = 20;
	private boolean heating;
	private boolean autoWater;
	private int runningStep;
	private Thread heater;
	private Thread runner;
	private final Object started = new Object();
	private boolean isStarted;
	private int prepay;
	private Integer sale;
	private boolean paid;
	private Thread vend;

	public WSCoffeeMachine(int port, double heatPerTick) {
		super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		this.heatPerTick = heatPerTick;
		setReuseAddr(true);
	}

	/** Starts the server and waits until it listens; port 0 picks a free port. */
	public WSCoffeeMachine startAndWait() throws InterruptedException {
		start();
		synchronized (started) {
			while (!isStarted)
				started.wait();
		}
		return this;
	}

	public String getUrl() {
		return "ws://127.0.0.1:" + getPort();
	}

	public synchronized Map<Integer, Map<String, Object>> getProgram() {
		return new TreeMap<>(program);
	}

	public synchronized List<Integer> getExecutedSteps() {
		return new ArrayList<>(executed);
	}

	@Override
	public void onStart() {
		synchronized (started) {
			isStarted = true;
			started.notifyAll();
		}
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
		Map<String, Object> hello = new HashMap<>();
		hello.put("New client connected", conn.getRemoteSocketAddress().toString());
		hello.put("Connected", conn.getRemoteSocketAddress().toString());
		conn.send(gson.toJson(hello));
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
		ex.printStackTrace();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onMessage(WebSocket conn, String message) {
		Map<String, Object> req;
		try {
			req = gson.fromJson(message, Map.class);
		} catch (RuntimeException e) {
			conn.send(gson.toJson(error("Bad JSON: " + e.getMessage())));
			return;
		}
		Object cmd = req == null ? null : req.get("CMD");
		if ("PING".equals(cmd)) {
			conn.send("{\"result\":\"PONG\"}");
		} else if ("PB".equals(cmd)) {
			if (req.get("PRG") instanceof Number && req.get("SET") instanceof Map) {
				int prg = ((Number) req.get("PRG")).intValue();
				synchronized (this) {
					program.put(prg, (Map<String, Object>) req.get("SET"));
				}
				Map<String, Object> ack = new HashMap<>();
				ack.put("INFO", "Read Dataset");
				ack.put("PRG", prg);
				conn.send(gson.toJson(ack));
			} else if (req.get("SETUP") instanceof Map) {
				setup((Map<String, Object>) req.get("SETUP"));
				Map<String, Object> set = new HashMap<>();
				set.put("ToC_ust", SET_POINT);
				set.put("boilHyster", HYSTERESIS);
				set.put("AutoWater", autoWater);
				set.put("heating", heating);
				conn.send(gson.toJson(map("PB_SET", set)));
			} else if (req.get("PROGRAM_RUN") instanceof Number) {
				int first = ((Number) req.get("PROGRAM_RUN")).intValue();
				synchronized (this) {
					if (!program.containsKey(first)) {
						conn.send(gson.toJson(error("No step " + first)));
						return;
					}
				}
				run(first);
				conn.send(gson.toJson(map("PB_INFO", info())));
			} else {
				conn.send(gson.toJson(map("PB_INFO", info())));
			}
		} else if ("MK_SET_PREPAY".equals(cmd)) {
			synchronized (this) {
				prepay = number(req.get("SUM"));
			}
			conn.send(gson.toJson(event("PREPAY", "SUM", prepay)));
		} else if ("MK_CANCEL_VEND".equals(cmd)) {
			synchronized (this) {
				sale = null;
			}
		} else if ("MK_PAYED".equals(cmd)) {
			synchronized (this) {
				if (sale != null && !paid) {
					paid = true;
					return;
				}
			}
			conn.send(gson.toJson(map("MK_EVENT", "SALE_RESULT_FAILED")));
		} else {
			conn.send(gson.toJson(error("Unknown command: " + cmd)));
		}
	}

	/** A drink chosen at the machine: false with no credit from the kiosk or while another sale is open. */
	public synchronized boolean choose(int plu) {
		if (prepay <= 0 || (vend != null && vend.isAlive()))
			return false;
		sale = plu;
		paid = false;
		vend = new Thread(() -> vend(plu), "coffee-vend");
		vend.setDaemon(true);
		vend.start();
		return true;
	}

	/** Reports the sale each second until it is cancelled or paid; a paid drink is made and its result reported. */
	private void vend(int plu) {
		try {
			for (;;) {
				synchronized (this) {
					if (sale == null)
						return;
					if (paid)
						break;
				}
				broadcast(gson.toJson(event("MK_SALE", "PLU", plu)));
				Thread.sleep(1000);
			}
			Thread.sleep(BREW);
			synchronized (this) {
				sale = null;
			}
			System.out.println("Drink " + plu + " made");
			broadcast(gson.toJson(event("SALE_RESULT_OK", "PLU", plu)));
		} catch (InterruptedException ignore) {
		}
	}

	private synchronized void setup(Map<String, Object> setup) {
		if (setup.get("AutoWater") instanceof Boolean)
			autoWater = (Boolean) setup.get("AutoWater");
		if (setup.get("heating") instanceof Boolean)
			heating = (Boolean) setup.get("heating");
		if (heating && (heater == null || !heater.isAlive())) {
			heater = new Thread(this::heat, "coffee-heater");
			heater.setDaemon(true);
			heater.start();
		}
	}

	/** Raises the temperature each tick up to the set point and reports it to every client. */
	private void heat() {
		try {
			for (;;) {
				synchronized (this) {
					if (!heating)
						return;
					temperature = Math.min(SET_POINT, temperature + heatPerTick);
				}
				broadcast(gson.toJson(map("PB_INFO", info())));
				Thread.sleep(TICK);
			}
		} catch (InterruptedException ignore) {
		}
	}

	/** Runs the stored steps from the given one along NEXT_RUN (0 ends), each for SET_MILIS. */
	private synchronized void run(int first) {
		if (runner != null && runner.isAlive())
			runner.interrupt();
		runner = new Thread(() -> {
			int step = first;
			int left = 1000;
			try {
				while (step != 0 && left-- > 0) {
					Map<String, Object> set;
					synchronized (this) {
						set = program.get(step);
						if (set == null)
							break;
						runningStep = step;
						executed.add(step);
					}
					broadcast(gson.toJson(map("PB_INFO", info())));
					Thread.sleep(number(set.get("SET_MILIS")));
					step = number(set.get("NEXT_RUN"));
				}
			} catch (InterruptedException ignore) {
			} finally {
				synchronized (this) {
					runningStep = 0;
				}
				broadcast(gson.toJson(map("PB_INFO", info())));
			}
		}, "coffee-program");
		runner.setDaemon(true);
		runner.start();
	}

	private synchronized Map<String, Object> info() {
		Map<String, Object> set = runningStep == 0 ? null : program.get(runningStep);
		Map<String, Object> info = new HashMap<>();
		info.put("ToC", temperature);
		info.put("Heating", heating && temperature < SET_POINT ? 1 : 0);
		info.put("Heated", temperature >= SET_POINT - HYSTERESIS ? 1 : 0);
		info.put("Float", autoWater ? 1 : 0);
		info.put("Step", runningStep);
		info.put("FunnelMoving", set != null && number(set.get("SCREW_SPEED")) > 0 ? 1 : 0);
		info.put("Minipump", set != null && number(set.get("WATER_SPEED")) > 0 ? 1 : 0);
		info.put("Valve", set != null && number(set.get("WATER_SPEED")) > 0 ? "Open" : "Closed");
		return info;
	}

	private static int number(Object o) {
		return o instanceof Number ? ((Number) o).intValue() : 0;
	}

	private static Map<String, Object> map(String key, Object value) {
		Map<String, Object> m = new HashMap<>();
		m.put(key, value);
		return m;
	}

	private static Map<String, Object> event(String name, String key, Object value) {
		Map<String, Object> m = map("MK_EVENT", name);
		m.put(key, value);
		return m;
	}

	private static Map<String, Object> error(String text) {
		return map("PB_ERROR", map("error", text));
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		WSCoffeeMachine machine = new WSCoffeeMachine(port, 2).startAndWait();
		System.out.println("Coffee machine stand-in at " + machine.getUrl());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;)
			if (!line.trim().isEmpty())
				System.out.println(machine.choose(Integer.parseInt(line.trim())) ? "Drink " + line.trim() + " chosen"
						: "Drink not chosen: no prepay from the kiosk, or a sale is open");
	}
}
