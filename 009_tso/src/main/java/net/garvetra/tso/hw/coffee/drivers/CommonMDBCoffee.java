/*
 * Drives a coffee machine over the WebSocket client inherited from BaseWSCoffee using MK_*
 * commands and events. makeCoffee waits for a sale event, confirms it with MK_PAYED and polls for
 * a sale result for up to a minute. While the machine sits at the main screen and no sale runs, a
 * background MachineUnblocker thread resends a prepay every 61 seconds and forwards MK_SALE events
 * to the event listener as button presses. Both share the response queue, so the atMainScreen and
 * coffeeProcess flags, rechecked under queueLock, keep the thread off the queue during a sale. A
 * nested panel edits the URL and telemetry settings.
 */
package net.garvetra.tso.hw.coffee.drivers;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.config.app.Configurator;
import net.garvetra.tso.config.app.DeviceConfigPanel;
import net.garvetra.tso.config.jaxb.main.XmlCoffeMachine;
import net.garvetra.tso.core.CoffeeMaker;
import net.garvetra.tso.hw.ConfigurableDevice;
import net.garvetra.tso.hw.DeviceNotFoundException;
import net.garvetra.tso.hw.coffee.CoffeeMachine;
import net.garvetra.tso.hw.coffee.MDBCoffeeMachine;

public class CommonMDBCoffee extends BaseWSCoffee
		implements CoffeeMachine, ConfigurableDevice, MDBCoffeeMachine {

	/**
	 * Set through atMainScreen(boolean); the unblocker only touches the queue while this is true.
	 */
	public volatile boolean atMainScreen;
	/**
	 * True while makeCoffee runs; set under queueLock so the unblocker, which rechecks it inside
	 * the same lock, cannot start a prepay or take a message once a sale has begun.
	 */
	private volatile boolean coffeeProcess;
	private MachineUnblocker machineUnblocker;
	private final Object queueLock = new Object();
	private static final int COFFEE_MAKE_TIMEOUT = 60 * 1000;

	public CommonMDBCoffee(XmlCoffeMachine config) throws ConfigurationException {
		this(config, null);
	}

	public CommonMDBCoffee(XmlCoffeMachine config, CoffeeEventListener eventListener)
			throws ConfigurationException {
		super(config, eventListener);
	}

	@Override
	public String getInfoPrefix() {
		return "MDBCoffee";
	}

	@Override
	public State getState() {
		// Always READY, whatever the link; link problems surface in makeCoffee instead.
		return State.READY;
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
	public void makeCoffee(String id, String encodedJSON, CoffeeProcessListener cpl)
			throws CoffeeException {
		synchronized (queueLock) {
			coffeeProcess = true;
		}
		try {
			wsClient.responses.clear();
			// After clearing, waits one second; the next message within two seconds then decides
			// whether a sale can proceed.
			Thread.sleep(1000);
			Response rsp;
			if (!checkConnection())
				throw new CoffeeException("No link to the coffee machhine");

			rsp = wsClient.responses.poll(2, TimeUnit.SECONDS);
			// Proceeds if that message has no MK_EVENT or its event is MK_SALE; any other event,
			// or none in time, ends with "not ready".
			if (rsp != null && (rsp.get("MK_EVENT") == null || rsp.get("MK_EVENT").equals("MK_SALE"))) {
				// Send order
				wsClient.send(Request.command("MK_PAYED"));
				// Wait for Result
				long timeStart = System.currentTimeMillis();
				while (System.currentTimeMillis() - timeStart < COFFEE_MAKE_TIMEOUT) {
					rsp = wsClient.responses.poll(1, TimeUnit.SECONDS);
					// Polls once per second until 60 s after MK_PAYED, skipping messages without
					// MK_EVENT and unrelated events.
					if (rsp == null || rsp.get("MK_EVENT") == null) continue;

					if ("SALE_RESULT_OK".equals(rsp.get("MK_EVENT"))) {
						logger.info("Coffee successfully made");
						return;
					} else if ("SALE_RESULT_FAILED".equals(rsp.get("MK_EVENT"))
							|| "SALE_RESULT_OTHER".equals(rsp.get("MK_EVENT"))) {
						logger.warn("Coffee making error");
						throw new CoffeeException("Result: " + rsp.get("MK_EVENT"));
					}
				}
				throw new CoffeeException("Coffee making timeout");
			}
			throw new CoffeeException("Coffee machine not ready");
		} catch (InterruptedException e1) {
			Thread.currentThread().interrupt();
			throw new CoffeeException("Coffee making interrupted");
		} finally {
			// Cleared on every exit path so the unblocker resumes.
			coffeeProcess = false;
		}
	}

	@Override
	protected void ping() throws IOException {
	}

	@Override
	public void atMainScreen(boolean atMainScreen) {
		this.atMainScreen = atMainScreen;
	}

	@Override
	public void open(CoffeeDisplayListener displayListener) throws DeviceNotFoundException {
		super.open(displayListener);
		// start unblocker task
		machineUnblocker = new MachineUnblocker();
		machineUnblocker.start();
	}

	@Override
	public void close() {
		machineUnblocker.interrupt();
		super.close();
	}

	@Override
	public boolean isSystemCompatible(String os, String arch) {
		return true;
	}

	@Override
	public DeviceConfigPanel getConfigPanel() {
		return new MDBCoffeePanel();
	}

	@Override
	protected void connect() throws URISyntaxException, InterruptedException {
		super.connect();
		// Resetting to 0 after a reconnect makes the unblocker send a prepay on its next idle
		// pass; the thread is null if connect runs before open creates it.
		if (machineUnblocker != null) machineUnblocker.lastSetPrepay = 0;
	}
	
	@Override
	public void cancelSelection() {
		checkConnection();
		// Sent whatever checkConnection reports.
		wsClient.send(Request.command("MK_CANCEL_VEND"));
	}

	protected class MachineUnblocker extends Thread {
		/**
		 * Time of the last prepay in ms; 0 forces the next one.
		 */
		long lastSetPrepay = 0;

		@Override
		public void run() {
			try {
				while (!isInterrupted()) {
					if (!atMainScreen || coffeeProcess) {
						Thread.sleep(500);
					} else {
						// Local copy because connect can replace wsClient meanwhile.
						WSClient ws = wsClient;
						if (ws != null) {
							// Resends when more than 61000 ms have passed, e.g. a prepay at t=0 is
							// repeated after t=61000.
							if (System.currentTimeMillis() - lastSetPrepay > 61 * 1000) {
								synchronized (queueLock) {
									// Rechecks inside the lock; continue also skips the
									// checkConnection at the loop end.
									if (!atMainScreen || coffeeProcess) continue;
									Request req = Request.command("MK_SET_PREPAY");
									req.put("SUM", 100000);
									ws.responses.clear();
									ws.send(req);
									// Takes whatever message arrives within 10 s as the reply; the
									// timestamp is updated even when none comes.
									Response rsp = ws.responses.poll(10, TimeUnit.SECONDS);
									if (rsp == null)
										logger.warn("No response for SET_PREPAY");
									lastSetPrepay = System.currentTimeMillis();
								}
							} else {
								// Peeks first so the lock is taken only when a message waits, then
								// rechecks and polls inside it.
								Response msg = ws.responses.peek();
								if (msg != null) {
									synchronized (queueLock) {
										if (!atMainScreen || coffeeProcess) continue;
										msg = ws.responses.poll();
									}
									if (msg != null && msg.get("MK_EVENT") != null) {
										if (msg.get("MK_EVENT").equals("TIMEOUT")) {
											// A TIMEOUT event forces a new prepay on the next
											// pass.
											lastSetPrepay = 0;
										} else if (msg.get("MK_EVENT").equals("MK_SALE") && msg.get("PLU") != null
												&& eventListener != null) {
											// The PLU number is passed as a decimal string.
											eventListener
													.onCoffeePressed(Integer.toString(((Number) msg.get("PLU")).intValue()));
										}
									}
								}
							}
						}
					}
					// Runs after every pass, including idle sleeps.
					checkConnection();
				}
			} catch (InterruptedException e) {
				// Interruption ends the thread quietly.
				return;
			} finally {
				logger.debug("Machine unblocker thread stopped");
			}
		}
	}

	public class MDBCoffeePanel extends DeviceConfigPanel {

		private static final long serialVersionUID = 1L;
		private JTextField tfURL;
		private CoffeeMaker.TelemetryConfigPanel panelTelemetry;

		public MDBCoffeePanel() {
			super(new MigLayout(""));
			add(new JLabel(Configurator.getString("captions.coffee_url")), "wrap");
			tfURL = new JTextField(40);
			add(tfURL, "wrap 0, push");
			if (config != null && config.getUrl() != null) tfURL.setText(config.getUrl());

			// Telemetry sub-panel is built from the config's telemetry, or from null when there is
			// no config.
			panelTelemetry = new CoffeeMaker.TelemetryConfigPanel(config == null ? null : config.getTelemetry());
			this.add(panelTelemetry, "wrap, grow, w 700");
		}

		@Override
		public void applyDetectedSettings(Object config) {
		}

		@Override
		public void saveChanges(Object config) throws ConfigurationException {
			if (tfURL.getText().trim().isEmpty()) throw new ConfigurationException(
					Configurator.getString("msg.enter_url"));
			((XmlCoffeMachine) config).setUrl(tfURL.getText().trim());
			// Telemetry is saved only after the URL check has passed.
			panelTelemetry.saveChanges((XmlCoffeMachine) config);
		}
	}

}
