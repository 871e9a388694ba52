/*
 * Drives a microwave controller over a WebSocket, sending Request maps as JSON objects and reading
 * replies back as Response maps. Nearly every public command first calls checkConnection, which
 * opens a new client when the link is down or probes an open one with a diagnostic request, so
 * each command can cost a full round trip. WSClient's socket thread parses each incoming message
 * into a blocking queue, and the calling thread drains that queue through receive. heatOn blocks
 * its caller for the whole heating run and reports start, ticks and finish to the listener.
 */
package net.garvetra.tso.hw.heater.drivers;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.config.app.Configurator;
import net.garvetra.tso.config.app.DeviceConfigPanel;
import net.garvetra.tso.config.jaxb.main.XmlHeater;
import net.garvetra.tso.hw.ConfigurableDevice;
import net.garvetra.tso.hw.DeviceNotFoundException;
import net.garvetra.tso.hw.heater.FoodHeater;
import net.garvetra.tso.hw.heater.HeaterException;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Microwave oven
 */
public class MicrowaveTcpIp implements FoodHeater, ConfigurableDevice {
	/**
	 * 5000 ms, the longest wait for a heat start confirmation, or for each message while probing
	 * the link.
	 */
	private static final long TIMEOUT = 1000 * 5;
	private XmlHeater config;
	private Logger logger = LoggerFactory.getLogger(getClass());
	private static Charset UTF8 = Charset.forName("UTF-8");
	/**
	 * Replaced by checkConnection whenever the link is not open; every method that uses it calls
	 * checkConnection first.
	 */
	private WSClient wsClient;
	private HeaterListener listener;

	
	public MicrowaveTcpIp(XmlHeater config) {
		this.config = config;
	}
	
	@Override
	public boolean isSystemCompatible(String os, String arch) {
		return true;
	}

	@Override
	public void open() throws DeviceNotFoundException {
		// Succeeds only if a connection can be opened, or an open one answers the diagnostic
		// probe.
		if (!checkConnection())
			throw new DeviceNotFoundException("Couldn't connect to the heater");
		logger.info("Microwave heater found");
	}

	@Override
	public void close() {
		if (wsClient != null) {
			try {
				// closeBlocking waits for the close handshake; if interrupted, it falls back to a
				// non-blocking close.
				wsClient.closeBlocking();
			} catch (InterruptedException e) {
				if (wsClient != null) wsClient.close();
			}
		}
		
	}

	@Override
	public State getState() {
		// Not a cached flag: each call may reconnect or send a probe.
		return checkConnection() ? State.READY : State.NO_LINK;
	}

	@Override
	public String getModelName() {
		return "Microwave v.0";
	}

	@Override
	public void turnOnLight(int seconds) throws HeaterException {
		if (!checkConnection())
			throw new HeaterException("No connection");
		wsClient.send(Request.lamp(seconds));
	}

	@Override
	public void turnOffLight() throws HeaterException {
		if (!checkConnection())
			throw new HeaterException("No connection");
		wsClient.send(Request.lamp(0));
	}

	@Override
	public void turnOnFan(int seconds) throws HeaterException {
		if (!checkConnection())
			throw new HeaterException("No connection");
		wsClient.send(Request.fan(seconds));
	}

	@Override
	public void turnOffFan() throws HeaterException {
		if (!checkConnection())
			throw new HeaterException("No connection");
		wsClient.send(Request.fan(0));
	}

	@Override
	public void heatOn(int power, int seconds) throws HeaterException {
		if (!checkConnection())
			throw new HeaterException("No connection");
		// MAG carries the duration and power, and startPushData makes the controller stream status
		// messages for the loops below to read.
		wsClient.send(Request.mag(power, seconds));
		wsClient.send(Request.push(true));

		boolean heating = false;
		boolean wasErrors = false;
		Main.logger.debug("Start to heat food");
		Response response;
		try {
			// The 5 s wait covers the whole confirmation, however many messages arrive.
			long deadline = System.currentTimeMillis() + TIMEOUT;
			long wait;
			while ((wait = deadline - System.currentTimeMillis()) > 0
					&& (response = wsClient.receive(wait)) != null) {
				// getMag uses toString, so both a JSON boolean true and the string "TRUE" match.
				// Any other message is skipped, but the time spent on it still counts against the
				// deadline.
				if ("true".equalsIgnoreCase(response.getMag())) {
					heating = true;
					break;
				}
			}
			if (!heating) {
				// heating is set before the throw so that the finally block sends CANCEL to a
				// controller that may have started without confirming.
				heating = true;
				wasErrors = true;
				throw new HeaterException("No confirmation from controller");				
			}
			heating = true;
			if (listener != null) listener.heatStarted();

			int left = seconds;
			// Allows 1.5 times the requested time for the controller to report MAG false. For
			// example, seconds=10 gives 15 passes of about one second each: left counts down from
			// 10 to 0 and then stays at 0.
			for (int i = 0; i < seconds * 15 / 10; i++) {
				if (listener != null) listener.heatTick(left);
				// Drains the queue without blocking. MAG "false" ends heating normally. An error
				// is checked only on messages whose MAG is not "false", and it aborts with an
				// exception.
				while ((response = wsClient.receive(0)) != null) {
					if ("false".equalsIgnoreCase(response.getMag())) {
						heating = false;
						break;
					} else if (response.getError() != null) {
						wasErrors = true;
						Main.logger.error("Heater error code {}", response.getError());
						throw new HeaterException(response.getError());
					}
				}
				if (!heating) break;
				// An interrupt restores the interrupt flag and leaves the loop; the finally block
				// still cancels.
				try {Thread.sleep(1000);
				} catch (InterruptedException e) {Thread.currentThread().interrupt(); break;}
				left = Math.max(0, left - 1);
			}
		} finally {
			// CANCEL is sent unless the controller reported MAG false, which covers a missing
			// confirmation, a controller error, an interrupt and the 1.5× limit running out.
			if (heating)
				wsClient.send(Request.cancel());
			
			Main.logger.debug("End to heat food");
			// Reached once confirmation waiting has begun. wasErrors is true only for a missing
			// confirmation or a controller error.
			if (listener != null) listener.heatFinished(wasErrors);
		}
	}

	@Override
	public void heatOff() {
		// Never throws; a missing link or a failed send is only logged.
		if (!checkConnection())
			logger.warn("Coulnd't stop heater - no connection!");
		else
			try {
				wsClient.send(Request.cancel());
			} catch (HeaterException e) {
				logger.warn("Coulnd't stop heater - no connection!");
			}
	}

	@Override
	public void setListener(HeaterListener listener) {
		this.listener = listener;
	}

	@Override
	public void removeListener() {
		this.listener = null;
	}

	/**
	 * Synchronized so that concurrent callers cannot each replace wsClient.
	 */
	private synchronized boolean checkConnection() {
		// A missing or closed client is closed and replaced by a new one for the configured URL.
		// The result of connectBlocking is returned without a probe.
		if (wsClient == null || !wsClient.isOpen()) {
			if (wsClient != null) {
				try {
					wsClient.closeBlocking();
				} catch (InterruptedException e) {
					if (wsClient != null) wsClient.close();
				}
			}
			try {
				wsClient = new WSClient(new URI(config.getUrl()));
				logger.info("Connecting to the {}...", config.getUrl());
				return wsClient.connectBlocking();
			} catch (URISyntaxException e) {
				// A malformed URL counts as no connection.
				logger.warn("Error connectint to heater", e);
				return false;
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		} else {
			try {
				// On an open link, any probe failure closes the client, so the next call
				// reconnects.
				getDiagnosticData();
			} catch (IOException | HeaterException e) {
				try {
					wsClient.closeBlocking();
					return false;
				} catch (InterruptedException e1) {
					if (wsClient != null) wsClient.close();
					return false;
				}				
			}
			return true;
		}
	}

	private void getDiagnosticData() throws IOException, HeaterException {
		if (wsClient == null)
			throw new IOException("Not connected");
		// send clears the queue first, so only replies that arrive after this request are
		// examined.
		wsClient.send(Request.getDiagnosticData());
		Response r;
		// skip empty responses until a non-empty one or timeout
		while ((r = wsClient.receive(TIMEOUT)) != null) {
			if (!r.isEmpty())
				break;
		}
		if (r == null)
			throw new IOException("No response");
	}

	private class WSClient extends WebSocketClient {
		/**
		 * Set only in onMessage, when the controller sends its "Connected" marker; send waits on
		 * it.
		 */
		private boolean connected;
		/**
		 * Filled by the WebSocket thread and drained by the thread that issued the request.
		 */
		private BlockingQueue<Response> responses = new LinkedBlockingQueue<>();
		
		public WSClient(URI serverUri) {
			super(serverUri);
		}
		
		/** timeout 0 means no waiting */
		public Response receive(long timeout) {
			if (timeout == 0)
				return responses.poll();
			try {
				return responses.poll(timeout, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				// An interrupt returns null, the same as a timeout, so callers treat it as no
				// reply.
				return null;
			}
		}

		@Override
		public void onClose(int code, String reason, boolean remote) {
			logger.trace("Connection to the heater was closed by {}. Code: {}, Reason: {}",
						(remote ? "remote peer" : "us"), code, reason);
		}

		@Override
		public void onError(Exception ex) {
			logger.trace("Exception in ws link to the heater", ex);
		}

		@Override
		public void onOpen(ServerHandshake handshakedata) {
			logger.trace("Connected to the heater");
		}

		@Override
		public void onMessage(String message) {
			logger.trace("Heater -> {}", message);
			// Drops anything after the last '}', for example a trailing newline, so that Gson sees
			// one JSON object.
			int tail = message.lastIndexOf('}');
			if (tail != -1 && tail != message.length() - 1)
				message = message.substring(0, tail + 1);
			// Gson maps JSON into strings, booleans, Doubles and nested maps.
			Map<String, Object> r = new Gson().fromJson(message, Map.class);
			// a message with a "Connected" value marks the link as established
			if (r.get("Connected") != null) {
				connected = true;
				logger.trace("Now connected established");
				synchronized (this) {
					// Wakes a send that is waiting for the connection.
					this.notifyAll();
				}
			}
			// Every message is queued, including the connection marker.
			responses.add(new Response(r));
		}
		
		public void send(Request request) throws HeaterException {
			// wait connection up to 5s (default timeout)
			synchronized (this) {
				// Waits at most once, for 5 s; after that the request is not sent and
				// HeaterException is thrown.
				if (!connected) {
					// Waits at most once; a notify or a timeout falls through to the check below.
					try {this.wait(TIMEOUT); } catch (InterruptedException e) {Thread.currentThread().interrupt();}
				}
				if (!connected) {
					throw new HeaterException("Can't send request to the machine - not connected yet");
				}
			}
			// Discards queued replies, so earlier messages are not read as answers to this
			// request.
			responses.clear();
			String req = new Gson().toJson(request);
			logger.trace("Heater <- {}", req);
			synchronized (this) {
				super.send(req);
			}
		}
		
	}
	
	/**
	 * Each factory builds a small map that Gson serializes as one JSON object. For example,
	 * mag(80, 30) yields keys MAG=30 and MagDuty=80. The "off" commands reuse lamp and fan with 0
	 * seconds.
	 */
	private static class Request extends HashMap<String, Object> {
		public static Request fan(int sec) {
			Request r = new Request();
			r.put("FAN", sec);
			return r;
		}

		public static Request getDiagnosticData() {
			Request r = new Request();
			r.put("function", "getDiagnosticData");
			return r;
		}

		public static Request lamp(int sec) {
			Request r = new Request();
			r.put("LAMP", sec);
			return r;
		}
		
		public static Request mag(int power, int sec) {
			Request r = new Request();
			r.put("MAG", sec);
			r.put("MagDuty", power);
			return r;
		}

		public static Request cancel() {
			Request r = new Request();
			r.put("CMD", "CANCEL");
			return r;
		}

		public static Request push(boolean start) {
			Request r = new Request();
			r.put("function", start ? "startPushData" : "stopPushData");
			return r;
		}
	}
	
	public static class Response extends HashMap<String, Object> {
		public Response(Map<String, Object> m) {
			super(m);
		}

		public String getMag() {
			// Returns the value's text, or null when the key is absent.
			Object o = get("MAG");
			return o == null ? null : o.toString();
		}
		
		public String getError() {
			// Null when the key is absent.
			return (String) get("EROOR");
		}
	}

	@Override
	public DeviceConfigPanel getConfigPanel() {
		return new MicrowaveConfigPanel();
	}
	
	/**
	 * Shows the configured URL. saveChanges rejects a blank entry with a ConfigurationException;
	 * otherwise it stores the trimmed text on the given XmlHeater.
	 */
	public class MicrowaveConfigPanel extends DeviceConfigPanel {
		private static final long serialVersionUID = 1L;
		private JTextField tfURL;
		
		public MicrowaveConfigPanel() {
			super(new MigLayout(""));
			add(new JLabel(Configurator.getString("captions.heater_url")), "wrap");
			tfURL = new JTextField(40);
			add(tfURL, "wrap 0, push");
			if (config != null && config.getUrl() != null)
				tfURL.setText(config.getUrl());
		}
		
		@Override
		public void saveChanges(Object device) throws ConfigurationException {
			if (tfURL.getText().trim().isEmpty()) {
				throw new ConfigurationException(Configurator.getString("msg.enter_url"));
			}
			((XmlHeater)device).setUrl(tfURL.getText().trim());
		}

		@Override
		public void applyDetectedSettings(Object config) {}
	}
	
}
