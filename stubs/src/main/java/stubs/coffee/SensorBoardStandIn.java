// Stand-in for the coffee corner's sensor (telemetry) board: a TCP device that connects to the kiosk and answers the kiosk's sensor, door and LED commands.
package stubs.coffee;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * Speaks the framing the kiosk's CoffeeMaker uses: a frame is {@code @key=value&...#}; the kiosk acknowledges each of
 * the board's frames with {@code !} and sends {@code $} as a keepalive. On connecting the board sends its revision
 * ({@code git=...}); {@code $} is answered {@code ok=1}; {@code rq=<id>} gets {@code value=<reading>&error=0} (or
 * {@code error=1} for a sensor it does not have), sensor 10 (the boiler) gets {@code raw=<hex>}: its temperature
 * times 16, low byte first; {@code dv=<door mask>&dt=<seconds>} (unlock doors) and {@code ld=<mask>} (LEDs) are
 * printed and answered {@code ok=1}. Its state: the readings and the boiler's temperature (92 unless given), changed
 * by lines {@code <id>=<reading>} on its standard input.
 * <p>
 * Start: {@code SensorBoardStandIn <host>:<port> [<id>=<reading> ...]}: the board connects to the kiosk, which listens
 * on the port of main.xml's {@code <coffee><telemetry port="..">} (no address), and connects again whenever the link
 * drops.
 */
public class SensorBoardStandIn {

	private final Map<Integer, Integer> readings = new TreeMap<>();
	private volatile Socket socket;
	private volatile boolean stopped;

	public SensorBoardStandIn(Map<Integer, Integer> readings) {
		this.readings.putAll(readings);
	}

	public static void main(String[] args) throws Exception {
		Map<Integer, Integer> readings = new TreeMap<>();
		for (int i = 1; i < args.length; i++)
			readings.put(Integer.parseInt(args[i].split("=")[0]), Integer.parseInt(args[i].split("=")[1]));
		SensorBoardStandIn board = new SensorBoardStandIn(readings);
		board.connect(args[0].substring(0, args[0].lastIndexOf(':')), Integer.parseInt(args[0].substring(args[0].lastIndexOf(':') + 1)));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;)
			if (line.contains("="))
				board.setReading(Integer.parseInt(line.split("=")[0].trim()), Integer.parseInt(line.split("=")[1].trim()));
	}

	/** Keeps connecting to the kiosk (every second while it can't) until stopped. */
	public void connect(String host, int port) {
		Thread t = new Thread(() -> {
			while (!stopped)
				try {
					socket = new Socket(host, port);
					System.out.println("Sensor board connected to " + host + ":" + port);
					serve(socket);
				} catch (IOException e) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ie) {
						return;
					}
				}
		});
		t.start();
	}

	public void stop() throws IOException {
		stopped = true;
		if (socket != null)
			socket.close();
	}

	public synchronized void setReading(int sensor, int value) {
		readings.put(sensor, value);
		System.out.println("Sensor " + sensor + " reads " + value);
	}

	private void serve(Socket s) {
		try (Socket socket = s) {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			out.write("@git=1.0#".getBytes(StandardCharsets.US_ASCII));
			StringBuilder frame = null;
			for (int b; (b = in.read()) != -1;) {
				if (b == '$' && frame == null)
					out.write("@ok=1#".getBytes(StandardCharsets.US_ASCII));
				else if (b == '@')
					frame = new StringBuilder();
				else if (b == '#' && frame != null) {
					out.write(("@" + answer(frame.toString()) + "#").getBytes(StandardCharsets.US_ASCII));
					frame = null;
				} else if (frame != null)
					frame.append((char) b);
			}
		} catch (IOException e) {
			// the kiosk went away
		}
	}

	/** The answer to one command frame. */
	synchronized String answer(String command) {
		Map<String, String> c = new TreeMap<>();
		for (String kv : command.split("&"))
			c.put(kv.split("=", 2)[0], kv.contains("=") ? kv.split("=", 2)[1] : "");
		if (c.containsKey("rq")) {
			int id = Integer.parseInt(c.get("rq"));
			Integer v = readings.get(id);
			if (id == 10) {
				int raw = (v == null ? 92 : v) * 16;
				return String.format("raw=%02X%02X&error=0", raw & 0xFF, raw >> 8);
			}
			return v == null ? "value=0&error=1" : "value=" + v + "&error=0";
		}
		if (c.containsKey("dv")) {
			System.out.println("Doors " + Integer.toBinaryString(Integer.parseInt(c.get("dv"))) + " unlocked for "
					+ c.getOrDefault("dt", "5") + " s");
			return "ok=1";
		}
		if (c.containsKey("ld")) {
			System.out.println("LEDs " + Integer.toBinaryString(Integer.parseInt(c.get("ld"))) + " on");
			return "ok=1";
		}
		return "error=unknown command";
	}
}
