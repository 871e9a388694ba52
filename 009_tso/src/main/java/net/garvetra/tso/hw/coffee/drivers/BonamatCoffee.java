/*
 * Drives a coffee machine over the WebSocket client inherited from BaseWSCoffee, exchanging
 * map-shaped Request and Response messages. open pings the machine, sends a setup command, reads a
 * target temperature and waits up to three minutes for a heated report, moving the volatile state
 * between NO_LINK, NO_OTHER and READY. makeCoffee pings again, decodes the encoded scenario into
 * action sets and uploads them as chained numbered steps, each acknowledged before the next. It
 * then starts the program and reports progress on a timer derived from the summed step times. A
 * nested panel edits the machine URL in the configuration.
 */
package net.garvetra.tso.hw.coffee.drivers;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.bonamap.ConnectionModel;
import net.garvetra.tso.bonamap.FlowModel;
import net.garvetra.tso.config.app.Configurator;
import net.garvetra.tso.config.app.DeviceConfigPanel;
import net.garvetra.tso.config.jaxb.main.XmlCoffeMachine;
import net.garvetra.tso.hw.ConfigurableDevice;
import net.garvetra.tso.hw.DeviceNotFoundException;
import net.garvetra.tso.hw.coffee.CoffeeMachine;
import net.garvetra.tso.hw.coffee.drivers.impl.bonamat.ActionsSet;

/**
 * Driver for Bonamat coffee machines
 */
public class BonamatCoffee extends BaseWSCoffee implements CoffeeMachine, ConfigurableDevice {

	/**
	 * Starts as NO_LINK until a ping succeeds; volatile so getState sees writes made by open, ping
	 * and makeCoffee without locking.
	 */
	private volatile State state = State.NO_LINK;

	public BonamatCoffee(XmlCoffeMachine config) throws ConfigurationException {
		// Delegates with no event listener.
		this(config, null);
	}

	public BonamatCoffee(XmlCoffeMachine config, CoffeeEventListener eventListener) throws ConfigurationException {
		super(config, eventListener);
	}

	@Override
	public boolean isSystemCompatible(String os, String arch) {
		return true;
	}

	@Override
	public String getInfoPrefix() {
		return "BonamatCoffee";
	}

	@Override
	public State getState() {
		return state;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void open(CoffeeDisplayListener displayListener) throws DeviceNotFoundException {
		super.open(displayListener);
		Response msg;
		if (displayListener != null) displayListener.onDisplayText(0, "Соединение с контроллером кофе-машины...");
		try {
			ping();
		} catch (IOException e) {
			// ping has already set NO_LINK before throwing; here the failure becomes
			// DeviceNotFoundException.
			throw new DeviceNotFoundException("No response to ping");
		}
		// Overrides the READY set by ping: the link is up but the machine is not yet initialised.
		state = State.NO_OTHER;

		// Init machine
		if (displayListener != null) displayListener.onDisplayText(0, "Инициализация кофе-машины...");

		// Drops queued messages so the PB_SET reply read below comes after this setup request.
		wsClient.responses.clear();
		Request req = Request.command("PB");
		Map<String, Object> setup = new HashMap<>();
		setup.put("AutoWater", true);
		setup.put("heating", true);
		req.put("SETUP", setup);
		wsClient.send(req);

		// A null result means no PB_SET arrived in time, leaving goalT at 0.
		msg = wsClient.receive(2000, resp -> resp.get("PB_SET") != null);
		// goalT is ToC_ust minus boilHyster when present, e.g. 95 and 3 give 92; 0 disables the
		// temperature shortcut in the loop.
		double goalT = 0;
		if (msg != null && ((Map<String, Object>) msg.get("PB_SET")).get("ToC_ust") != null) {
			goalT = ((Number) ((Map<String, Object>) msg.get("PB_SET")).get("ToC_ust")).doubleValue();
			if (((Map<String, Object>) msg.get("PB_SET")).get("boilHyster") != null)
				goalT -= ((Number) ((Map<String, Object>) msg.get("PB_SET")).get("boilHyster")).doubleValue();
		}

		if (displayListener != null) displayListener.onDisplayText(0, "Кофе машина: Нагрев...");

		// wait for heating
		long timeEnd = System.currentTimeMillis() + 3 * 60 * 1000;
		boolean ready = false;
		while (System.currentTimeMillis() < timeEnd) {
			// Each wait is bounded by what remains of the three-minute deadline; any PB_INFO
			// message counts, and none at all throws after setting NO_LINK.
			msg = wsClient.receive(timeEnd - System.currentTimeMillis() + 1, resp -> resp.get("PB_INFO") != null);
			if (msg == null) {
				state = State.NO_LINK;
				throw new DeviceNotFoundException("No response");
			}

			Number h = (Number) ((Map<String, Object>) msg.get("PB_INFO")).get("Heated");
			if (h != null && h.intValue() == 1) {
				ready = true;
				break;
			}
			Number t = (Number) ((Map<String, Object>) msg.get("PB_INFO")).get("ToC");
			if (t != null && displayListener != null)
				displayListener.onDisplayText(0, "Кофе машина: Нагрев..." + String.format("%.1f°C", t));
			// Besides Heated == 1, a reading above goalT also ends the wait, e.g. 92.4 > 92.
			if (goalT != 0 && t != null && t.doubleValue() > goalT) {
				ready = true;
				break;
			}
		}
		// On deadline without readiness the state is NO_LINK but open returns without throwing.
		if (!ready) {
			state = State.NO_LINK;
		} else {
			state = State.READY;
			logger.info("Bonamat is ready");
		}
	}

	@Override
	protected boolean checkConnectionMessage(Map<String, Object> msg) {
		return msg.get("New client connected") != null;
	}

	@Override
	protected void connect() throws URISyntaxException, InterruptedException {
		// Each call replaces wsClient with a new client for the configured URL; connectBlocking
		// waits for the handshake.
		wsClient = new WSClient(new URI(config.getUrl()));
		logger.info("Connecting to the {}...", config.getUrl());
		wsClient.connectBlocking();

		// wait for response
		Response r = wsClient.responses.poll(10, TimeUnit.SECONDS);
		if (r == null) {
			logger.warn("No connection response");
		}
	}

	@Override
	protected void ping() throws IOException {
		wsClient.responses.clear();
		wsClient.send(Request.command("PING"));
		// Only a response whose result is PONG within TIMEOUT counts; success sets READY.
		Response resp = wsClient.receive(TIMEOUT, r -> "PONG".equals(r.get("result")));
		if (resp == null) {
			state = State.NO_LINK;
			throw new IOException("No ping response");
		}
		state = State.READY;
	}

	@Override
	public void makeCoffee(String id, String encodedJSON, CoffeeProcessListener cpl) throws CoffeeException {
		logger.debug("Coffee recipe encoded: {}", encodedJSON);

		try {
			ping();
		} catch (IOException e) {
			throw new CoffeeException("No link to the machine");
		}

		// Clears the queue so the acknowledgement waits below see only replies to this upload.
		wsClient.responses.clear();

		List<ActionsSet> actionsList;
		try {
			actionsList = FlowModel.decodeScenario(encodedJSON);
		} catch (IllegalArgumentException e) {
			throw new CoffeeException("Incorrect encoded scenario", e);
		}

		List<ConnectionModel.JSONCmd> cmds = new ArrayList<>();
		long totalTime = 0;
		int step = 1;
		for (ActionsSet aSet : actionsList) {
			// Steps are numbered from 1 and each names the next; the last names 0. Three sets give
			// 1→2, 2→3, 3→0.
			cmds.add(new ConnectionModel.JSONCmd(step, aSet, step == actionsList.size() ? 0 : step + 1));
			step++;
			totalTime += aSet.getTime();
		}
		for (int i = 0; i < cmds.size(); i++) {
			Request req = cmds.get(i);
			wsClient.send(req);

			// A "Read Dataset" acknowledgement within TIMEOUT is needed before the next step is
			// sent; failure reports the one-based step number.
			if (null == wsClient.receive(TIMEOUT, resp -> "Read Dataset".equals(resp.get("INFO")))) {
				throw new CoffeeException("Error uploading step #" + (i + 1));
			}
		}

		// Run the program and report progress over the estimated time
		Request req = Request.command("PB");
		req.put("PROGRAM_RUN", 1);
		wsClient.send(req);
		// Waits up to 1000 for a response and discards the result.
		wsClient.receive(1000, null);

		// Tick length is a tenth of the summed step times, at least 10 ms; e.g. totalTime 45000
		// gives 4500 ms per tick.
		long sleep = Math.max(totalTime / 10, 10);
		int counter = 0;
		while (counter < 10) {
			// Reports 0, 10 … 90 before each sleep and 100 after; progress is timed only, nothing
			// from the machine is read.
			if (cpl != null) cpl.onCoffeeProgress(counter * 10);
			try {
				Thread.sleep(sleep);
				counter++;
			} catch (InterruptedException e) {
				// Restores the interrupt flag before converting to CoffeeException.
				Thread.currentThread().interrupt();
				throw new CoffeeException("Interrupted");
			}
		}
		if (cpl != null) cpl.onCoffeeProgress(100);
	}

	@Override
	public ControllerStatus getControllerStatus() {
		return ControllerStatus.works;
	}

	@Override
	public RouterStatus getRouterStatus() {
		return RouterStatus.works;
	}

	@Override
	public DeviceConfigPanel getConfigPanel() {
		return new BonamatCoffeePanel();
	}

	public class BonamatCoffeePanel extends DeviceConfigPanel {

		private static final long serialVersionUID = 1L;
		private JTextField tfURL;

		public BonamatCoffeePanel() {
			super(new MigLayout(""));
			add(new JLabel(Configurator.getString("captions.coffee_url")), "wrap");
			tfURL = new JTextField(40);
			add(tfURL, "wrap 0, push");
			// Prefills the field from this driver's config when a URL is set.
			if (config != null && config.getUrl() != null) tfURL.setText(config.getUrl());
		}

		@Override
		public void applyDetectedSettings(Object config) {
		}

		@Override
		public void saveChanges(Object config) throws ConfigurationException {
			// A blank URL is rejected; otherwise the trimmed URL is written into the passed
			// object, which must be an XmlCoffeMachine.
			if (tfURL.getText().trim().isEmpty()) throw new ConfigurationException(
					Configurator.getString("msg.enter_url"));
			((XmlCoffeMachine) config).setUrl(tfURL.getText().trim());
		}
	}

}
