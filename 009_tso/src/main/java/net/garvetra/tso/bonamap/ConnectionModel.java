/*
 * Keeps a WebSocket link to a coffee machine controller open on one daemon worker thread, and
 * uploads and runs step programs over it. connect() and disconnect() set a volatile flag and
 * notify this monitor. run() waits on that flag, opens a WSClient, checks it with a PING, then
 * holds until the flag drops, and closes the socket in a finally block. Incoming messages are
 * parsed and queued in the client; send() clears that queue and receive() polls it with a timeout
 * and a filter. Uploads and runs happen on short-lived threads, and every listener callback is
 * posted to the Swing event thread.
 */
package net.garvetra.tso.bonamap;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import net.garvetra.tso.hw.coffee.drivers.BaseWSCoffee.Request;
import net.garvetra.tso.hw.coffee.drivers.BaseWSCoffee.Response;
import net.garvetra.tso.hw.coffee.drivers.BaseWSCoffee.ResponseFilter;
import net.garvetra.tso.hw.coffee.drivers.impl.bonamat.ActionsSet;
import net.garvetra.tso.hw.coffee.drivers.impl.bonamat.Target;
import net.garvetra.tso.hw.coffee.drivers.impl.bonamat.Target.ValueType;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class ConnectionModel implements Runnable {
	/**
	 * Milliseconds that the PING and each step upload wait for a matching reply.
	 */
	protected static final long TIMEOUT = 5000;
	/**
	 * Assigned by the constructor, so it holds the most recently constructed model.
	 */
	public static ConnectionModel instance;
	/**
	 * The fire methods iterate these sets on the Swing event thread; adding a listener that is
	 * already present has no effect.
	 */
	private Set<ConnectionListener> stateListeners = new HashSet<>();
	private Set<ExecutionListener> execListeners = new HashSet<>();
	private Set<InfoListener> infoListeners = new HashSet<>();
	private volatile ConnectionState conState = ConnectionState.NO_CONNECTION;
	private volatile ExecutionState execState = ExecutionState.STOPPED;
	/**
	 * The requested state that the worker thread waits on. It is cleared again when the socket
	 * closes or when a connection cycle ends.
	 */
	private volatile boolean connect;
	private Thread thread;
	/**
	 * Replaced on each connection attempt and set to null when the attempt ends. The run methods
	 * copy it into a local once and use that copy afterwards.
	 */
	private volatile WSClient wsClient;
	public static String url;

	public static enum ConnectionState {
		NO_CONNECTION,
		CONNECTING,
		CONNECTED
	}
	
	public static enum ExecutionState {
		RUNNING,
		STOPPED
	}
	
	public static interface ConnectionListener {
		void onStateChanged(ConnectionState state);
		void onConnectionError(Exception e);
	}
	
	public static interface ExecutionListener {
		void onRunning(int step);
		void onRunningFailed(String msg);
		void onRunFinished();
	}
	
	public static interface InfoListener {
		void onInfo(Map<String, Object> info);
	}

	/**
	 * The worker thread starts at once and blocks in wait() until connect() is called. Because it
	 * is a daemon, it does not keep the JVM alive.
	 */
	public ConnectionModel() {
		instance = this;
		thread = new Thread(this);
		thread.setDaemon(true);
		thread.start();
	}
	
	public ConnectionState getConnectionState() {
		return conState;
	}
	
	public ExecutionState getExecutionState() {
		return execState;
	}

	public void addListener(ConnectionListener l) {
		stateListeners.add(l);
	}
	
	public void addExecListener(ExecutionListener l) {
		execListeners.add(l);
	}
	
	public void addInfoListener(InfoListener l) {
		infoListeners.add(l);
	}

	/**
	 * Returns early without locking if a connection is already requested. The flag is otherwise
	 * set under the monitor, so the worker's wait loop sees it and wakes.
	 */
	public void connect() {
		if (connect)
			return;
		synchronized (this) {
			connect = true;
			notifyAll();
		}
	}
	
	/**
	 * Wakes the worker from its connected wait loop, which then drops into the finally block that
	 * closes the socket.
	 */
	public void disconnect() {
		if (! connect)
			return;
		synchronized (this) {
			connect = false;
			notifyAll();
		}
	}
	
	/**
	 * conState is read when the posted task runs, not when it is queued, so listeners see the
	 * newest state and may miss states in between.
	 */
	private void fireStateChanged() {
		SwingUtilities.invokeLater(() -> {
			for (ConnectionListener l : stateListeners)
				l.onStateChanged(conState);
		});
	}
	
	private void fireExecStep(int step) {
		SwingUtilities.invokeLater(() -> {
			for (ExecutionListener l : execListeners)
				l.onRunning(step);
		});
	}
	
	private void fireInfo(Map<String, Object> info) {
		SwingUtilities.invokeLater(() -> {
			for (InfoListener l : infoListeners)
				l.onInfo(info);
		});
	}

	@Override
	public void run() {
		try {
			// Each pass is one cycle: wait for a request, connect, ping, hold the link, tear it
			// down.
			for (;;) {
				synchronized (this) {
					while (! connect)
						wait();
				}
				conState = ConnectionState.CONNECTING;
				fireStateChanged();
				NetworkLogPanel.instance.addLog("Connecting to the machine...");
				if (wsClient != null) {
					if (wsClient.isOpen())
						wsClient.closeBlocking();
				}
				try {
					try {
						wsClient = new WSClient(new URI(url));
						// A false result from connectBlocking is turned into an IOException, so
						// both kinds of failure share the error path below.
						if (! wsClient.connectBlocking())
							throw new IOException();
					} catch (IOException | URISyntaxException e) {
						NetworkLogPanel.instance.addLog("Error connecting to the coffee machine: " + e.getMessage());
						SwingUtilities.invokeLater(() -> {
							for (ConnectionListener l : stateListeners)
								l.onConnectionError(e);
						});
						// continue still runs the finally block, which clears connect. The loop
						// then waits for a new connect() call instead of retrying.
						continue;
					}
					// A failed ping also leaves through the finally block, which resets the state
					// to NO_CONNECTION.
					if (! ping())
						continue;
					conState = ConnectionState.CONNECTED;
					fireStateChanged();
					NetworkLogPanel.instance.addLog("Connected");
					synchronized (this) {
						// Holds here until disconnect() or onClose clears the flag.
						while (connect)
							wait();
					}
				} finally {
					if (wsClient != null) {
						wsClient.closeBlocking();
						wsClient = null;
					}
					conState = ConnectionState.NO_CONNECTION;
					connect = false;
					fireStateChanged();
				}
				// Reached only after a held connection ends; both failure paths skip this with
				// continue, so only this path logs the disconnect.
				conState = ConnectionState.NO_CONNECTION;
				fireStateChanged();
				NetworkLogPanel.instance.addLog("Disconnected from the coffee machine");
			}
		} catch (InterruptedException ignore) {}
	}

	/**
	 * Clears stale responses first, then accepts any reply that arrives within TIMEOUT as proof
	 * the link works.
	 */
	private boolean ping() {
		if (wsClient == null || ! wsClient.isOpen()) {
			return false;
		}
		wsClient.responses.clear();
		wsClient.send(Request.command("PING"));
		Response resp = wsClient.receive(TIMEOUT, r -> true);
		return resp != null;
	}
	
	/**
	 * Uploads one step as program number index+1 with NEXT_RUN 0, so the machine stops after it,
	 * and then starts it. For example, the third step in the flow is sent as PRG 3 and started
	 * with PROGRAM_RUN 3.
	 */
	public void oneStep(ActionsSet step) {
		if (conState != ConnectionState.CONNECTED)
			return;
		// indexOf matches by equals against the flow's list; a step that is not in the list is
		// ignored.
		int stepIndex = FlowModel.instance.getActions().indexOf(step);
		if (stepIndex == -1)
			return;
		final WSClient client = wsClient;
		new Thread(new Runnable() {
			@Override
			public void run() {
				execState = ExecutionState.RUNNING;
				try {
					// send the scenario
					Request req = new JSONCmd(stepIndex + 1, step, 0);
					client.send(req);
					// Only a reply whose INFO is "Read Dataset" confirms the upload. receive
					// discards any other reply while it waits.
					if (null == client.receive(TIMEOUT, r -> "Read Dataset".equals(r.get("INFO")))) {
						NetworkLogPanel.instance.addLog("Error uploading scenario");
						fireRunError(Constructor.getString("msg.scenario_upload_error"));
						return;
					}
					NetworkLogPanel.instance.addLog("Step #" + (stepIndex + 1) + " was uploaded");
					// run
					Request runCmd = Request.command("PB");
					runCmd.put("PROGRAM_RUN", stepIndex + 1);
					client.send(runCmd);
					// Waits up to one second for any reply and ignores the result.
					client.receive(1000L, null);
					fireExecStep(stepIndex);
					try {
						// Nothing here waits for a completion message. The thread sleeps for the
						// step's own time and then reports the run as finished.
						Thread.sleep(step.getTime());
					} catch (InterruptedException ignore) {}
				} finally {
					execState = ExecutionState.STOPPED;
					fireExecFinished();
				}
			}
		}).start();
	}
	
	public void executeProgram() {
		if (conState != ConnectionState.CONNECTED)
			return;
		List<JSONCmd> commands = new ArrayList<>();
		// A copy, so changes to the flow during the run do not affect the commands or the timing
		// below.
		List<ActionsSet> actions = new ArrayList<>(FlowModel.instance.getActions());
		int step = 1;
		for (ActionsSet action : actions) {
			// Chains the steps: each one points to the next number and the last points to 0. With
			// three actions: 1→2, 2→3, 3→0.
			commands.add(new JSONCmd(step, action, step == actions.size() ? 0 : step + 1));
			step++;
		}
		final WSClient client = wsClient;
		new Thread(new Runnable() {
			@Override
			public void run() {
				execState = ExecutionState.RUNNING;
				try {
					// The value -1 tells listeners that the upload has begun before any step runs.
					fireExecStep(-1);
					// send the scenario
					for (int i = 0; i < commands.size(); i++) {
						Request req = commands.get(i);
						client.send(req);
						if (null == client.receive(TIMEOUT, r -> "Read Dataset".equals(r.get("INFO")))) {
							NetworkLogPanel.instance.addLog("Error uploading scenario");
							fireRunError(Constructor.getString("msg.scenario_upload_error"));
							return;
						}
						NetworkLogPanel.instance.addLog("Step #" + (i + 1) + " was uploaded");
					}
					// run
					Request runCmd = Request.command("PB");
					// Starting program 1 runs the whole chain through the NEXT_RUN links.
					runCmd.put("PROGRAM_RUN", 1);
					client.send(runCmd);
					client.receive(1000L, null);
					// wait
					for (int i = 0; i < actions.size(); i++) {
						fireExecStep(i);
						try {
							Thread.sleep(actions.get(i).getTime());
						} catch (InterruptedException ignore) {
							break;
						}
					}
				} finally {
					execState = ExecutionState.STOPPED;
					fireExecFinished();
				}
			}
		}).start();
	}
	
	/**
	 * Sends a PB command that carries a SETUP map instead of a program number.
	 */
	public void sendStart() {
		if (conState != ConnectionState.CONNECTED)
			return;
		new ServiceRunner().start();
	}
	
	private class ServiceRunner extends Thread {
		/**
		 * The field initializer copies wsClient when the thread object is built, on the calling
		 * thread.
		 */
		private final WSClient client = wsClient;
		private ServiceRunner() {
			setDaemon(true);
		}
		@Override
		public void run() {
			execState = ExecutionState.RUNNING;
			try {
				fireExecStep(-1);
				Request runCmd = Request.command("PB");
				Map<String, Object> setup = new HashMap<>();
				setup.put("AutoWater", true);
				setup.put("heating", true);
				runCmd.put("SETUP", setup);
				client.send(runCmd);
				client.receive(1000L, null);
			} finally {
				execState = ExecutionState.STOPPED;
				fireExecFinished();
			}
		}
	}

	private void fireRunError(String msg) {
		SwingUtilities.invokeLater(() -> {
			for (ExecutionListener l : execListeners)
				l.onRunningFailed(msg);
		});
	}
	
	private void fireExecFinished() {
		SwingUtilities.invokeLater(() -> {
			for (ExecutionListener l : execListeners)
				l.onRunFinished();
		});
	}

	protected class WSClient extends WebSocketClient {

		/**
		 * onMessage fills this queue on the socket's thread, and receive drains it on the sender
		 * threads.
		 */
		protected BlockingQueue<Response> responses = new LinkedBlockingQueue<>();

		public WSClient(URI serverUri) {
			super(serverUri);
		}

		@Override
		public void onClose(int code, String reason, boolean remote) {
			NetworkLogPanel.instance.addLog(String.format(
					"Connection to the coffee machine was closed by %s. Code: %s, Reason: %s",
					remote ? "remote peer" : "us",
					code,
					reason));
			// Locks the outer model rather than the client, so the worker's wait loop wakes and
			// tears the link down.
			synchronized (ConnectionModel.this) {
				connect = false;
				ConnectionModel.this.notifyAll();
			}
		}

		@Override
		public void onError(Exception ex) {
			ex.printStackTrace();
			NetworkLogPanel.instance.addLog("Exception in ws link to the coffee machine: " + ex.getMessage());
		}

		@Override
		public void onMessage(String message) {
			NetworkLogPanel.instance.addLog("Coffee -> " + message);
			int tail = message.lastIndexOf('}');
			// drop anything trailing the closing brace of the JSON object
			if (tail != -1 && tail != message.length() - 1)
				message = message.substring(0, tail + 1);
			Map<String, Object> r;
			try {
				// Gson parsing into Map.class yields nested maps and lists, and it turns JSON
				// numbers into Double.
				r = new Gson().fromJson(message, Map.class);
				if (r.get("Connected") != null) {
					NetworkLogPanel.instance.addLog("Now connection established");
					synchronized (this) {
						notifyAll();
					}
				}
				// PB_INFO and PB_ERROR maps both go to the info listeners. The whole message is
				// still queued below.
				if (r.get("PB_INFO") != null) {
					fireInfo((Map)r.get("PB_INFO"));
				}
				if (r.get("PB_ERROR") != null) {
					fireInfo((Map)r.get("PB_ERROR"));
				}
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
				NetworkLogPanel.instance.addLog("Error parsing controller response: " + e.getMessage());
				// A message that cannot be parsed is not queued, so a receive waiting for it runs
				// out its timeout.
				return;
			}
			responses.add(new Response(r));
		}

		@Override
		public void onOpen(ServerHandshake handshakedata) {
			NetworkLogPanel.instance.addLog("Connected to the coffee machine");
		}

		public void send(Request request) {
			// Clearing before sending means receive only sees replies queued after this point.
			responses.clear();
			String req = new Gson().toJson(request);
			NetworkLogPanel.instance.addLog("Coffee <- " + req);
			super.send(req);
		}

		/**
		 * Returns the first queued response that the filter accepts within timeout milliseconds; a
		 * null filter accepts the first one. Rejected responses are discarded. Returns null on
		 * timeout or interrupt, and an interrupt is re-flagged on the thread.
		 */
		public Response receive(long timeout, ResponseFilter filter) {
			try {
				long start = System.currentTimeMillis();
				while (System.currentTimeMillis() - start < timeout) {
					long remaining = timeout + start - System.currentTimeMillis();
					if (remaining > 0) {
						Response r = responses.poll(remaining, TimeUnit.MILLISECONDS);
						// A poll that times out ends the whole wait, because the remaining time is
						// used up.
						if (r == null)
							return null;
						if (filter == null)
							return r;
						if (filter.filter(r))
							return r;
					}
				}
				return null;
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return null;
			}
		}
	}
	
	/**
	 * Builds one program-upload request with the program number, the PB command, and a SET map.
	 * The SET map holds the section, the time, the next program, and each non-deprecated target
	 * keyed by its enum name.
	 */
	public static class JSONCmd extends Request {
		public JSONCmd(int step, ActionsSet actions, int nextStep) {
			put("PRG", step);
			put("CMD", "PB");
			Map<String, Object> set = new HashMap<>();
			set.put("SECTION", actions.getSection().getValue());
			set.put("SET_MILIS", actions.getTime());
			set.put("NEXT_RUN", nextStep);
			for (Map.Entry<Target, Object> entry : actions.entrySet()) {
				if (entry.getKey().isDeprecated())
					continue;
				Object value = null;
				// ENUM values are sent as the result of their getValue() method, called through
				// reflection. If reflection fails, the value is null but the key is still put.
				if (entry.getKey().getValueType() == ValueType.ENUM) {
					if (entry.getValue() != null) {
						try {
							value = entry.getValue().getClass().getMethod("getValue").invoke(entry.getValue());
						} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
							e.printStackTrace();
						}
					}
				} else {
					value = entry.getValue();
				}
				set.put(entry.getKey().name(), value);
			}
			put("SET", set);
		}
	}
}
