/*
 * Drives a robotic cup arm, lift and cup dispenser through an HTTP service at the configured base
 * URL. Each command posts a request and checks the JSON reply for a failure status. It then polls
 * the node's "<node>/left/state" endpoint every half second until that node reports ready or
 * failure, or the timeout passes. Separately, a background watcher thread started by open() polls
 * all three nodes and caches their statuses and the link state in volatile fields that the status
 * getters read. A Swing panel edits the single URL setting.
 */
package net.garvetra.tso.hw.cups.drivers;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.config.app.Configurator;
import net.garvetra.tso.config.app.DeviceConfigPanel;
import net.garvetra.tso.config.jaxb.main.XmlCupsDispenser;
import net.garvetra.tso.hw.ConfigurableDevice;
import net.garvetra.tso.hw.DeviceNotFoundException;
import net.garvetra.tso.hw.cups.CupDispenseException;
import net.garvetra.tso.hw.cups.CupsDispenser;
import net.garvetra.tso.hw.cups.RoboArm;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class T800 implements CupsDispenser, ConfigurableDevice, RoboArm {

	/**
	 * Per-instance logger named after the runtime class; it also records every request URL and
	 * response body at trace level.
	 */
	private Logger logger = LoggerFactory.getLogger(getClass());
	private static final Charset UTF8 = Charset.forName("UTF-8");
	/**
	 * Polling deadlines for doTask, in milliseconds: 20 s for ordinary moves and 60 s for the park
	 * calibration.
	 */
	private static final long DEFAULT_TIMEOUT = 20000;
	private static final long CALIBRATION_TIMEOUT = 60000;
	
	private XmlCupsDispenser config;
	private Watcher watcher;
	/**
	 * Written only by the watcher thread and read by callers on other threads, so volatile is
	 * needed for the new values to become visible.
	 */
	private volatile State state = State.NO_LINK;
	
	private volatile NodeStatus armStatus = NodeStatus.unknown;
	private volatile NodeStatus liftStatus = NodeStatus.unknown;
	private volatile NodeStatus cupsStatus = NodeStatus.unknown;
	
	public T800(XmlCupsDispenser config) {
		this.config = config;
	}
	
	@Override
	public boolean isSystemCompatible(String os, String arch) {
		//All platforms are supported
		return true;
	}

	@Override
	public void open() throws DeviceNotFoundException {
		// Only a null URL is rejected here; the service is not contacted until the watcher's first
		// pass.
		if(config.getUrl() == null) {
			throw new DeviceNotFoundException();
		}
		startWatcher();
	}

	@Override
	public String getModelName() {
		return "T800 Robo-arm";
	}

	@Override
	public boolean dispenseCup() throws CupDispenseException {
		return false;
	}

	@Override
	public synchronized void moveArmTo(ArmTarget target, ArmStateListener listener) throws RoboArmException {
	
		Map<String, String> m = new HashMap<String, String>();
		if(target == ArmTarget.park) {
			 // Parking sends no parameters and uses the longer calibration timeout.
			 doTask("arm", "arm/left/calibration", m, listener, CALIBRATION_TIMEOUT);
		} else {		
			// Every other target is sent to the same move endpoint, with the trajectory name as
			// its only query parameter.
			switch(target) {
			case cups:
				m.put("trajectory", "get_cup_l");
				break;
			case take_cup:
				m.put("trajectory", "put_cup_to_machin_l");
				break;
			case coffee:
				m.put("trajectory", "put_cup_to_machin_l2");
				break;
			case take_coffee:
				m.put("trajectory", "give_a_coffee_l");
				break;
			case lift:
				m.put("trajectory", "give_a_coffee_l2");
				break;
			default:
				throw new RoboArmException();
			}
			doTask("arm", "arm/left/move", m, listener);
		}
	}

	@Override
	public void moveLift(LiftPosition target, ArmStateListener listener) throws RoboArmException {
		switch(target) {
		case up:
			doTask("lift", "lift/left/moveup", new HashMap<String, String>(), listener);
			break;
		case down:
			doTask("lift", "lift/left/movedown", new HashMap<String, String>(), listener);
			break;
		default:
			throw new RoboArmException();
		}
	}

	@Override
	public void dispenseCup(ArmStateListener listener, int sizeType) throws RoboArmException {
		// sizeType 0 selects "small", and any other value selects "big". The size goes in the
		// path, so the empty map adds no "?" but still makes the request a POST.
		doTask("dispenser", "dispenser/left/give?Size=" + (sizeType == 0 ? "small" : "big"), new HashMap<String, String>(), listener);
	}

	private void doTask(String node, String path, Map<String, String> params, ArmStateListener listener) throws RoboArmException {
		doTask(node, path, params, listener, DEFAULT_TIMEOUT);
	}
	
	private void doTask(String node, String path, Map<String, String> params, ArmStateListener listener, long timeout) throws RoboArmException {
		// The status is read before the command is sent, so the listener is called only when a
		// poll sees a different value.
		NodeStatus oldStatus = getNodeStatus(node);
		try {
			Map<String, Object> response = sendJsonRequest(path, params);
			// A reply without a "status" key makes this call throw a NullPointerException, which
			// the RuntimeException handler turns into "Incorrect response".
			if(response.get("status").equals("failure")) {
				throw new RoboArmException((String)response.get("error"));
			}
		} catch(IOException e) {
			throw new RoboArmException("Communication error");
		} catch(RuntimeException e)  {
			throw new RoboArmException("Incorrect response");
		}
		
		long start = System.currentTimeMillis();
		// Unknown statuses, including failed polls, keep the loop going. For example, with the 20
		// s default the loop makes about 40 polls, 500 ms apart, before it reports a timeout.
		do {
			NodeStatus status = getNodeStatus(node);
			if(status != oldStatus) {
				if(listener != null) {
					listener.onNodeState(status);
				}
				oldStatus = status;
			}
			if(status == NodeStatus.ready) {
				return;
			}
			if(status == NodeStatus.failure) {
				throw new RoboArmException();
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				// Restores the interrupt flag so that code higher up can still see the
				// interruption.
				Thread.currentThread().interrupt();
				throw new RoboArmException("Operation interrupted");
			}
		} while(System.currentTimeMillis() - start < timeout);
		throw new RoboArmException("Operation timed out");
	}
	
	@Override
	public LiftPosition getLiftPosition() throws RoboArmException {
		try {
			String r = sendStringRequest("lift/left/position");
			// The unquoted body must exactly match a LiftPosition constant name; otherwise valueOf
			// throws IllegalArgumentException, which is reported as "Incorrect response".
			return LiftPosition.valueOf(r);
		} catch(IOException e) {
			throw new RoboArmException("Communication error");
		} catch(RuntimeException e)  {
			throw new RoboArmException("Incorrect response");
		}
	}

	@Override
	public boolean getCupSensorState() throws RoboArmException {
		try {
			String resp = sendStringRequest("lift/left/sensor");
			// parseBoolean never throws: any body other than "true", ignoring case, reads as
			// false.
			return Boolean.parseBoolean(resp);
		} catch(IOException e) {
			throw new RoboArmException("No response");
		} catch(RuntimeException e) {
			throw new RoboArmException("Incorrect reply");
		}
	}

	@Override
	public int getLiftWeight() throws RoboArmException {
		try {
			String resp = sendStringRequest("lift/left/weight");
			return Integer.parseInt(resp);
		} catch(IOException e) {
			throw new RoboArmException("No response");
		} catch(RuntimeException e) {
			throw new RoboArmException("Incorrect reply");
		}
	}

	@Override
	public NodeStatus getArmStatus() {
		return armStatus;
	}

	@Override
	public NodeStatus getCupStatus() {
		return cupsStatus;
	}

	@Override
	public NodeStatus getLiftStatus() {
		return liftStatus;
	}

	private void startWatcher() {
		watcher = new Watcher();
		// The handler runs on the dying watcher thread. It waits 5 s and then starts a new
		// watcher, so a watcher that fails keeps being replaced.
		watcher.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				logger.error("Uncaught exception in T800 watcher", e);
				//Trying to restart watcher after 5 second delay
				try {
					Thread.sleep(5000);
					startWatcher();
				} catch(InterruptedException e1) {
					//Interrupting thread would allow us to stop the endless retries
				}
			}
		});
		watcher.start();
	}

	@Override
	public void close() {
		if(watcher != null && watcher.isAlive()) {
			// The watcher ends when the interrupt wakes its 30 s sleep with InterruptedException.
			watcher.interrupt();
		}
	}

	@Override
	public State getDeviceState() {
		return state;
	}

	@Override
	public DeviceConfigPanel getConfigPanel() {
		return new T800ConfigDialog();
	}

	private Map<String, Object> sendJsonRequest(String path, Map<String, String> queryParameters) throws IOException {
		Gson gson = new Gson();
		String response = sendRequestInternal(path, queryParameters);
		// The reply is parsed into an untyped map, so the "status" and "error" values read by
		// doTask are whatever JSON types the service sent.
		return gson.fromJson(response, Map.class);
	}
	
	private String sendStringRequest(String path) throws IOException {
		String response = sendRequestInternal(path, null);
		// Strips one layer of JSON string quoting: a body of "ready" in quotes becomes ready. A
		// body with only a leading quote gives lastIndexOf equal to indexOf, so substring throws
		// StringIndexOutOfBoundsException, and callers treat that as a bad reply.
		if(response.startsWith("\"")) {
			return response.substring(response.indexOf('\"') + 1, response.lastIndexOf('\"'));
		} else {
			return response;
		}
	}
	
	private String sendRequestInternal(String path, Map<String, String> queryParameters) throws IOException {
		String urlString = config.getUrl();
		// Ensures exactly one separator: a base URL with or without a trailing slash plus
		// "arm/left/move" gives the same result.
		if(!urlString.endsWith("/")) {
			urlString += "/";
		}
		urlString += path;
		if(queryParameters != null && !queryParameters.isEmpty()) {
			urlString += "?";
			
			for(Map.Entry<String, String> e : queryParameters.entrySet()) {
				if(!urlString.endsWith("?")) {
					urlString += "&";
				}
				urlString += URLEncoder.encode(e.getKey(), "UTF8");
				urlString += "=";
				urlString += URLEncoder.encode(e.getValue(), "UTF8");
			}
		}
		
		HttpURLConnection connection = null;
		try {
			logger.trace("ROBOARM <- {}", urlString);
			connection = (HttpURLConnection)new URL(urlString).openConnection();
			// The 1 s connect and read limits keep each poll short compared with the 500 ms poll
			// interval and the task timeouts.
			connection.setConnectTimeout(1000);
			connection.setReadTimeout(1000);
			connection.setDoInput(true);
			// A non-null map, even an empty one, marks a command and selects POST; the state and
			// sensor reads pass null and use GET.
			if(queryParameters != null) {
				connection.setRequestMethod("POST");
			} else {
				connection.setRequestMethod("GET");
			}
			
			InputStream is = connection.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] byteBuf = new byte[4096];
			int nRead;
			while((nRead = is.read(byteBuf)) > 0) {
				buf.write(byteBuf, 0, nRead);
			}
			String strResponse = new String(buf.toByteArray(), UTF8);
			logger.trace("ROBOARM -> {}", strResponse);
			return strResponse;
		} catch(IOException e) {
			if(connection != null)  {
				int responseCode = connection.getResponseCode();
				InputStream errorStream = connection.getErrorStream();
				if(errorStream != null) {
					ByteArrayOutputStream errBuf = new ByteArrayOutputStream();
					int b;
					while((b = errorStream.read()) > 0) {
						errBuf.write(b);
					}
					logger.debug("Server response HTTP {}:\n {}", responseCode, new String(errBuf.toByteArray(), "UTF-8"));
					// 4xx replies are rethrown with the message only, without the original
					// exception as the cause; other codes keep it.
					if(responseCode < 500 && responseCode >= 400) {
						throw new IOException(e.getMessage());
					} else {
						throw new IOException(e);
					}
				}
				if(responseCode < 500 && responseCode >= 400) {
					throw new IOException(e.getMessage());
				} else {
					throw e;
				}
			}
			// Reached when the URL could not be built or opened, so there is no connection to
			// query for a response code.
			logger.trace("ROBOARM -> {}", e.getMessage());
			throw e;
		} finally {
			if(connection != null) {
				connection.disconnect();
			}
		}
	}
	
	/**
	 * Any communication or parse error maps to unknown instead of throwing, so the polling loop
	 * and the watcher keep running through brief outages.
	 */
	private NodeStatus getNodeStatus(String node) {
		try {
			String response = sendStringRequest(node + "/left/state");
			return NodeStatus.valueOf(response);
		} catch (IOException | RuntimeException e) {
			logger.warn("Error: {}", e.getMessage());
			return NodeStatus.unknown;
		}
	}
	
	/**
	 * Refreshes the cached statuses every 30 s, so the status getters may return values up to that
	 * old. All three read unknown, and the state NO_LINK, until the first pass ends.
	 */
	private class Watcher extends Thread {
		public void run() {
			try {
				while(!isInterrupted()) {
					// The three nodes are polled in turn, and the link state is updated only after
					// all three have answered or failed.
					armStatus = getNodeStatus("arm");
					cupsStatus = getNodeStatus("dispenser");
					liftStatus = getNodeStatus("lift");
					// The link is up while the dispenser answers with its state.
					state = cupsStatus == NodeStatus.unknown ? CupsDispenser.State.NO_LINK : CupsDispenser.State.READY;
					Thread.sleep(30000);
				}
			} catch (InterruptedException e) {
				//We're quitting
			}
		}
	}
	
	private class T800ConfigDialog extends DeviceConfigPanel {
		private JTextField tfURL;
		
		public T800ConfigDialog() {
			super(new MigLayout());
			
			add(new JLabel(Configurator.getString("captions.roboarm.url")), "wrap");
			
			tfURL = new JTextField(40);
			add(tfURL, "wrap 0");
			
			if(config != null && config.getUrl() != null) {
				tfURL.setText(config.getUrl());
			}
		}
		
		@Override
		public void saveChanges(Object config) throws ConfigurationException {
			if(tfURL.getText().trim().isEmpty()) {
				throw new ConfigurationException(Configurator.getString("msg.enter_url"));
			}
			((XmlCupsDispenser)config).setUrl(tfURL.getText().trim());
		}
		
		@Override
		public void applyDetectedSettings(Object config) {
		
		}
	}
}
