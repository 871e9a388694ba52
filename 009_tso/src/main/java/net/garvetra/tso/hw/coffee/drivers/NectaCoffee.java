/*
 * Drives a coffee machine through NectaImpl: it mirrors the machine's display lines and button
 * lights from callbacks and acts on the text the machine shows. The inner EventListener fills the
 * LCD map and the buttonLights map under their own locks, and open and makeCoffee poll or wait on
 * those maps to follow the machine's prompts. makeCoffee refuses to run unless getState is READY,
 * a state only open sets. Prompt texts come from a NectaStrings set chosen by the configured
 * language, and a nested config panel edits that language and the telemetry settings.
 */
package net.garvetra.tso.hw.coffee.drivers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComboBox;
import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.config.app.Configurator;
import net.garvetra.tso.config.app.DeviceConfigPanel;
import net.garvetra.tso.config.jaxb.main.XmlCoffeMachine;
import net.garvetra.tso.core.CoffeeMaker;
import net.garvetra.tso.hw.ConfigurableDevice;
import net.garvetra.tso.hw.DeviceNotFoundException;
import net.garvetra.tso.hw.coffee.CoffeeMachine;
import net.garvetra.tso.hw.coffee.drivers.impl.NectaImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NectaCoffee implements CoffeeMachine, ConfigurableDevice, CoffeeMachine.CoffeeContoller {
	/**
	 * All values are milliseconds: 2 minutes for a prompt or for drink completion, 5 minutes for a
	 * drink button to light, 30 seconds of boot inactivity, and 500 ms per display wait or boot
	 * poll.
	 */
	private static final long PREPARE_TIMEOUT = 2*60*1000;
	private static final long BUTTONS_TIMEOUT = 5*60*1000;
	private static final long BOOT_TIMEOUT = 30*1000;
	
	private static final long QUERY_TIMEOUT = 500;
	
	private Logger logger = LoggerFactory.getLogger(getClass());
	
	private XmlCoffeMachine config;
	private EventListener listener;
	private NectaImpl com;
	/**
	 * Written by the reboot callback on the device's thread and read by open's loop, hence
	 * volatile.
	 */
	private volatile boolean rebootReceived;
	/**
	 * Holds every button except NONE, filled with false in the constructor so nothing reads as lit
	 * before the first lights event.
	 */
	private Map<MainButton, Boolean> buttonLights = new HashMap<>(); 
	private Map<Integer, String> LCD = new HashMap<>();
	private State state = State.NO_LINK;
	private ControllerStatus controllerStatus = ControllerStatus.works;
	private RouterStatus routerStatus = RouterStatus.works;
	/**
	 * Target for forwarded display lines; it is set only while open runs and is guarded by the LCD
	 * lock.
	 */
	private net.garvetra.tso.hw.coffee.CoffeeMachine.CoffeeDisplayListener lcdListener;
	
	private NectaStrings strings = new NectaStrings.NectaStringsRu();
	
	/**
	 * Each main button's code is its bit in the lights mask; for example, LEFT_3 is bit 2 (0x04).
	 */
	public enum MainButton {
		NONE(0x00),
		LEFT_1(0x01), LEFT_2(0x02), LEFT_3(0x04), LEFT_4(0x08),
		RIGHT_1(0x10), RIGHT_2(0x20), RIGHT_3(0x40), RIGHT_4(0x80);
		private int code;
		private MainButton(int code) {
			this.code = code;
		}
		public int getCode() {
			return code;
		}
	}
	
	public enum ServiceButton {
		NONE(0x20),
		SERVICE_1(0x21), SERVICE_2(0x24), SERVICE_3(0x22);
		private int code;
		private ServiceButton(int code) {
			this.code = code;
		}
		public int getCode() {
			return code;
		}
	}
	
	public NectaCoffee(XmlCoffeMachine config) throws ConfigurationException {
		this(config, null);
	}	
	
	public NectaCoffee(XmlCoffeMachine config, CoffeeEventListener evListener) throws ConfigurationException {
		this.config = config;
		
		for (MainButton b : MainButton.values()) {
			if (b != MainButton.NONE)
				buttonLights.put(b, false);
		}
		
		listener = new EventListener();
		com = new NectaImpl(listener);
		
		
	}

	@Override
	public boolean isSystemCompatible(String os, String arch) {
		return os.toUpperCase().contains("WINDOWS");
	}
	
	@Override
	public String getInfoPrefix() {
		return "NECTACoffee";
	}
	
	@Override
	public void open(net.garvetra.tso.hw.coffee.CoffeeMachine.CoffeeDisplayListener displayListener) throws DeviceNotFoundException {
		
		// A null language keeps the current strings; an unknown one fails before the device link
		// is initialised.
		if (config.getNectaLang() != null) { 
			if (config.getNectaLang().equals("ru"))
				strings = new NectaStrings.NectaStringsRu();
			else if (config.getNectaLang().equals("en"))
				strings = new NectaStrings.NectaStringsEn();
			else
				throw new DeviceNotFoundException("Uknown language: " + config.getNectaLang());
		}
		
		rebootReceived = false;
		clearLCD();
		synchronized (LCD) {
			lcdListener = displayListener;
		}
		try {
			com.init();
			
			//Ждем первых сигналов от автомата
			long start = System.currentTimeMillis();
			// Boot phase, shadowing the state field: 0 waits for the reboot signal, 1 answers
			// prompts, and 4 clears the display after a press and returns to 1. Each reboot, press
			// or heating message restarts the timer, so BOOT_TIMEOUT bounds the silence between
			// steps rather than the whole boot.
			int state = 0;
			this.state = State.NO_LINK;
			do {
				Set<MainButton> litButtonts = getLitButtons();
				// Both ready texts visible anywhere on the display, in any phase, end open with
				// READY.
				if (checkLCD(strings.choose()) && checkLCD(strings.drink())) {
					logger.trace("I see 'select drink'");
					this.state = State.READY;
					return;
				}
				switch (state) {
				case 0:
					if (rebootReceived) {
						logger.trace("Reboot signal catched");
						state = 1;
						start = System.currentTimeMillis();
					}
					break;
				case 1:
					if (!litButtonts.isEmpty()) 
					{
						// When LEFT_1 and RIGHT_1 are both lit and the milk-clearing prompt is
						// shown, RIGHT_1 is pressed.
						if (litButtonts.contains(MainButton.LEFT_1) && litButtonts.contains(MainButton.RIGHT_1)) {
							if (checkLCD(strings.milkClear()))
							{
								logger.trace("I see milk clean request");
								state = 4;
								com.pressButton(MainButton.RIGHT_1);
								start = System.currentTimeMillis();
							}
						} else if (litButtonts.contains(MainButton.LEFT_1) && checkLCD(strings.confirm())) {
							// When LEFT_1 is lit without RIGHT_1 and a confirm prompt is shown,
							// LEFT_1 is pressed and the state stays NO_OTHER until the ready texts
							// appear.
							logger.trace("I see confirmation");
							state = 4;
							com.pressButton(MainButton.LEFT_1);
							start = System.currentTimeMillis();
							this.state = State.NO_OTHER;
						}
					} 
					else if (checkLCD(strings.heating())) 
					{
						// Heating keeps the timer alive and clears the lines, so the next heating
						// message is seen as new.
						start = System.currentTimeMillis();
						clearLCD();
					}
					break;
				case 4:
					// Drops the text shown before the press, so phase 1 reacts only to lines
					// redrawn afterwards.
					clearLCD();
					state = 1;
					break;
				}
				
				Thread.sleep(QUERY_TIMEOUT);
			} while (System.currentTimeMillis() - start <= BOOT_TIMEOUT);
			throw new DeviceNotFoundException("Couldn't detect machine start-up: timed out");
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new DeviceNotFoundException("Device opening was interrupted");
		} catch (DeviceNotFoundException e) {
			throw e;
		} catch (Exception e) {
			throw new DeviceNotFoundException("Error creating COM instance", e);
		} finally {
			// Display lines stop being forwarded once open ends, whatever the outcome.
			synchronized (LCD) {
				lcdListener = null;
			}
		}
	}
	
	/**
	 * Copies the lit buttons under the lock so callers can inspect them while the callback keeps
	 * rewriting the map.
	 */
	private Set<MainButton> getLitButtons() {
		Set<MainButton> result = new HashSet<>();
		synchronized (buttonLights) {
			buttonLights.entrySet().forEach(e -> {
				if (e.getValue())
					result.add(e.getKey());
			});
		}
		return result;
	}
	
	private boolean checkLCD(String text) {
		synchronized (LCD) {
			for (String entry : LCD.values()) {
				if (entry.contains(text))
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Holds the LCD lock, but LCD.wait releases it so HandleLcdEvent can store a line and call
	 * notifyAll; each wakeup rescans all lines. Gives up after 500 ms in total; for example, woken
	 * at 200 ms, it waits at most 300 ms more.
	 */
	private boolean waitLCD(String text) throws InterruptedException {
		synchronized (LCD) {
			long start = System.currentTimeMillis();
			
			while (System.currentTimeMillis() - start < QUERY_TIMEOUT) {
				for (String entry : LCD.values()) {
					if (entry.contains(text))
						return true;
				}
				long remaining = QUERY_TIMEOUT - (System.currentTimeMillis() - start);
				if (remaining <= 0)
					return false;
				
				LCD.wait(remaining);
			}
			
			return false;
		}
	}
	
	private void clearLCD() {
		synchronized (LCD) {
			LCD.clear();
		}
	}

	@Override
	public void close() {
		com.destroy();
	}

	@Override
	public State getState() {
		// An uninitialised link reports NO_LINK whatever state was last recorded.
		return com.isInitialized() ? state : State.NO_LINK;
	}

	@Override
	public void makeCoffee(String id, String params, CoffeeProcessListener processListener) throws CoffeeException {
		if (getState() != State.READY)
			throw new CoffeeException("Coffee machine is not ready");
		
		MainButton button;
		try {
			// Two-character ids map a side and a number, for example "L3" to LEFT_3 and "R1" to
			// RIGHT_1; longer ids must be an enum name such as RIGHT_2. An unknown letter or name
			// becomes a CoffeeException.
			if (id.length() == 2) {
				String prefix;
				if (id.charAt(0) == 'L')
					prefix = "LEFT_";
				else if (id.charAt(0) == 'R')
					prefix = "RIGHT_";
				else
					throw new IllegalArgumentException();
				prefix += id.charAt(1);
				button = MainButton.valueOf(prefix);
			} else 
				button = MainButton.valueOf(id);
		} catch (IllegalArgumentException e) {
			throw new CoffeeException("Incorrect coffee id: "+id);
		}
		
		long start = System.currentTimeMillis();
		try {
			while (true) {
				// First step, up to 2 minutes: the ready prompt must be on the display.
				if (waitLCD(strings.choose()) && checkLCD(strings.drink()))
					break;
				
				if (System.currentTimeMillis() - start >= PREPARE_TIMEOUT) {
					logger.warn("Timed out while waiting for coffee maker ready");
					throw new CoffeeException("Coffee maker is not ready for coffee making");
				}
			}
			
			processListener.onCoffeeProgress(5);
			
			start = System.currentTimeMillis();
			// Second step: polls the lights every 2 seconds until the chosen button is lit, for up
			// to 5 minutes.
			while (true) {
				Set<MainButton> litButtonts = getLitButtons();
				if (litButtonts.contains(button))
					break;
				
				logger.trace("Button {} is not lit yet", button);
				Thread.sleep(2000);
				
				if (System.currentTimeMillis() - start >= BUTTONS_TIMEOUT) {
					logger.warn("Timed out while waiting for buttons become active");
					throw new CoffeeException("Timed out while waiting for buttons become active");
				}
			}
			
			// Time only scales the progress values: "Time:45" gives 45000 ms, the default is
			// 60000, and the abort limit stays PREPARE_TIMEOUT.
			int time = 60000;
			if (params != null) {
				Matcher m = Pattern.compile("(\\w+):(\\d+)").matcher(params);
				while (m.find()) {
					if (m.group(1).equals("Time"))
						time = Integer.parseInt(m.group(2)) * 1000;
				}
			}
			
			processListener.onCoffeeProgress(0);
			
			com.pressButton(button);
			
			Thread.sleep(2000);
			start = System.currentTimeMillis();
			// Clears text from before the press, so only lines drawn afterwards count as finished,
			// cancelled or waiting.
			clearLCD();
			
			while (true) {
				if (waitLCD(strings.take()) && waitLCD(strings.drink())) {
					break;
				}
				if (checkLCD(strings.trashBinFull()))
					throw new CoffeeException("Trash bin is full");
				// A wait message clears the lines and restarts the 2-minute limit, so the run
				// fails only after 2 minutes with no such message.
				if (checkLCD(strings._wait())) {
					clearLCD();
					start = System.currentTimeMillis();
				}
				// Cancellation is a single line holding the choose and drink texts joined by one
				// space, that is, the machine back at its selection prompt.
				if (checkLCD(strings.choose() +" "+ strings.drink()))
					throw new CoffeeException("Coffee machine cancelled process");
				
				if (System.currentTimeMillis() - start >= PREPARE_TIMEOUT) {
					logger.warn("Timed out while waiting for coffee");
					throw new CoffeeException("Coffee making was timed out");
				}
				
				// Capped at 99 until the finish texts arrive; for example, 30 s elapsed with time
				// 60000 gives 50.
				processListener.onCoffeeProgress(Math.min(99, 
						(int)((System.currentTimeMillis()-start) * 100 / time)));				
			}
			logger.info("Coffee was successfully made");
			processListener.onCoffeeProgress(100);
			
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new CoffeeException("Preparation was interrupted");
		}
	}
	
	protected class EventListener extends NectaImpl.NectaEventListener {
		
		private EventListener() {
		}
		
		@Override
		public void HandleRebootEvent() {
			logger.trace("NEKTA -> HandleRebootEvent");
			// Runs on NectaImpl's callback thread, and open's loop picks the flag up on its next
			// poll.
			rebootReceived = true;
		}
		
		@Override
		public void HandleLcdEvent(byte line, String text) {
			logger.trace("NEKTA -> HandleLcdEvent( {}, '{}')", line, text);
			// Null text is ignored. The line is stored and waiters are woken under the lock, but
			// the listener is called after leaving it, so listener code never runs while holding
			// the LCD lock.
			if (text != null) {
				String decoded = strings.decode(text);
				CoffeeDisplayListener listener;
				synchronized (LCD) {
					LCD.put((int)line, decoded);
					LCD.notifyAll();
					listener = lcdListener;
				}
				if (listener != null) 
					listener.onDisplayText(line, decoded);
			}
		}
		
		@Override
		public void HandleButtonLightsEvent(int state) {
			logger.trace("NEKTA -> HandleButtonLightsEvent(0x{})", String.format("%02X", state));
			
			// Rewrites every main button from the mask; for example, 0x11 marks LEFT_1 and RIGHT_1
			// lit and the rest unlit.
			synchronized (buttonLights) {
				for (MainButton b : MainButton.values()) {
					if (b != MainButton.NONE)
						buttonLights.put(b, (state & b.getCode()) != 0);
				}
			}
		}
		
		
	}

	@Override
	public int getButtonsCount(ButtonPosition position) {
		switch (position) {
		case LEFT:
		case RIGHT:
			return 4;
			
		case SERVICE:
			return 3;
			
		default:
			return 0;
		}
	}

	@Override
	public int getDisplayLines() {
		return 10;
	}
	
	@Override
	public String getDisplayLine(int line) {
		synchronized (LCD) {		
			return LCD.get(line);
		}
	}

	@Override
	public synchronized void pushButton(ButtonPosition position, int index) {
		// index is zero-based: LEFT with 0 presses LEFT_1 and SERVICE with 2 presses SERVICE_3. An
		// index past the enum makes valueOf throw IllegalArgumentException, and other positions do
		// nothing.
		if (com != null)
			switch (position) {
			case LEFT:
			case RIGHT:
				com.pressButton(MainButton.valueOf(position.name()+"_"+(index+1)));
				break;
				
			case SERVICE:
				com.pressButton(ServiceButton.valueOf("SERVICE_"+(index+1)));
				break;
			}
	}

	@Override
	public boolean isButtonLit(ButtonPosition position, int index) {
		if (position == ButtonPosition.SERVICE)
			return true;
		
		// A button missing from the map reads as unlit.
		Boolean b = buttonLights.get(MainButton.valueOf(position.name()+"_"+(index+1)));
		
		return b == null ? false : b;
	}

	@Override
	public DeviceConfigPanel getConfigPanel() {
		return new NEKTAConfigPanel();
	}
	
	/**
	 * Edits the machine language and the telemetry settings; saveChanges writes both into the
	 * XmlCoffeMachine it is given.
	 */
	public class NEKTAConfigPanel extends DeviceConfigPanel {

		private CoffeeMaker.TelemetryConfigPanel panelTelemetry;
		private JComboBox<NectaStrings.MachineLanguage> cbLanguage = new JComboBox<>(
				new NectaStrings.MachineLanguage[] {new NectaStrings.MachineLanguage("ru"), new NectaStrings.MachineLanguage("en")});
		
		public NEKTAConfigPanel() {
			super(new MigLayout(""));
			this.add(new JLabel(Configurator.getString("captions.coffee.necta_lang")), "split 2");
			this.add(cbLanguage, "wrap");
			
			if (config != null && config.getNectaLang() != null)
				cbLanguage.setSelectedItem(new NectaStrings.MachineLanguage(config.getNectaLang()));
			
			this.panelTelemetry = new CoffeeMaker.TelemetryConfigPanel(config == null ? null : config.getTelemetry());
			this.add(panelTelemetry, "wrap 0, grow, w 700");
			
		}

		@Override
		public void saveChanges(Object config) throws ConfigurationException {
			panelTelemetry.saveChanges((XmlCoffeMachine)config);
			
			
			((XmlCoffeMachine)config).setNectaLang(((NectaStrings.MachineLanguage)cbLanguage.getSelectedItem()).getLang());
		}

		@Override
		public void applyDetectedSettings(Object config) {

		}
		
	}

	@Override
	public ControllerStatus getControllerStatus() {
		// Both statuses follow the recorded state field rather than getState, so they do not check
		// the link.
		return state == State.READY ? ControllerStatus.works : ControllerStatus.not_work;
	}
	
	@Override
	public RouterStatus getRouterStatus() {
		return state == State.READY ? RouterStatus.works : RouterStatus.not_work;
	}

}
