/*
 * Drives a coffee machine by exchanging line-based text commands with a controller over a TCP
 * socket, while keeping a local mirror of its display lines and button lights. open() connects and
 * starts a reader thread that turns LCD, LED and REBOOT messages into updates of the shared LCD
 * and buttonLights maps. It then polls those maps, pressing buttons to answer confirmation or
 * milk-clean prompts, until the choose-drink text appears or it times out. makeCoffee waits for
 * that ready text and for the chosen button to light, presses it, and watches the display for
 * completion, error or cancellation text while reporting progress. Each map is guarded by
 * synchronizing on itself, and the LCD map is also the monitor that waitLCD blocks on.
 */
package net.garvetra.tso.hw.coffee.drivers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.config.app.Configurator;
import net.garvetra.tso.config.app.DeviceConfigPanel;
import net.garvetra.tso.config.jaxb.main.XmlCoffeMachine;
import net.garvetra.tso.core.CoffeeMaker;
import net.garvetra.tso.core.TerminalBlocker;
import net.garvetra.tso.hw.ConfigurableDevice;
import net.garvetra.tso.hw.DeviceNotFoundException;
import net.garvetra.tso.hw.coffee.CoffeeMachine;
import net.garvetra.tso.ui.screens.TerminalBlockerScreen;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the NECTA coffee machine through an embedded PC (raspberry) connected over a TCP socket
 */
public class NectaPi implements CoffeeMachine, CoffeeMachine.CoffeeContoller, ConfigurableDevice {
	/**
	 * Three minutes, in milliseconds. It bounds both the wait for the ready screen and the wait
	 * for the drink; a 'please wait' message restarts the drink timer.
	 */
	private static final long PREPARE_TIMEOUT = 180_000 ;
	/**
	 * Five minutes allowed for the chosen button to light.
	 */
	private static final long BUTTONS_TIMEOUT = 300_000 ;
	/**
	 * Sixty seconds, counted from the last time open() reset its start time, not from the call
	 * itself.
	 */
	private static final long BOOT_TIMEOUT = 60_000 ;
	/**
	 * Half a second: the poll interval in open() and the longest that a single waitLCD call
	 * blocks.
	 */
	private static final long QUERY_TIMEOUT = 500 ;

	private Logger logger = LoggerFactory.getLogger(getClass()) ;
	private XmlCoffeMachine config ;

	/**
	 * Written by the reader thread and read by open() on the caller's thread, so it is volatile.
	 */
	private volatile boolean rebootReceived ;

	/**
	 * The names are also the tokens in LED messages and PRESS_BTN commands. makeCoffee and
	 * pushButton build them as "LEFT_" or "RIGHT_" plus 1 to 4, so renaming any of them breaks
	 * both the protocol and that lookup.
	 */
	public static enum MainButton {LEFT_1, LEFT_2, LEFT_3, LEFT_4, RIGHT_1, RIGHT_2, RIGHT_3, RIGHT_4} ;
	/**
	 * The numeric code is what pressService sends with PRESS_SRV.
	 */
	public static enum ServiceButton {
		SERVICE_1(1),
		SERVICE_2(2),
		SERVICE_3(3) ;

		private int code ;
		private ServiceButton(int code){
			this.code = code ;
		}

		public int getCode(){
			return code ;
		}
	} ;

	/**
	 * Lit state of each main button. The constructor puts false for every button, and each LED
	 * message rewrites the whole map.
	 */
	private Map<MainButton, Boolean> buttonLights = new HashMap<>() ;
	/**
	 * Maps a display line number (0 to 7 after masking) to its decoded text. It is also the
	 * monitor that waitLCD waits on and that the reader thread notifies.
	 */
	private Map<Integer, String> LCD = new HashMap<>() ;
	/**
	 * connect sets READY, and open() then moves it through NO_LINK, NO_OTHER and READY. getState
	 * hides this value while the reader thread is not alive.
	 */
	private State state = State.NO_LINK ;

	private ControllerStatus controllerStatus = ControllerStatus.works;
	private RouterStatus routerStatus = RouterStatus.works;

	/**
	 * Non-null only while open() runs. The reader thread reads it under the LCD lock.
	 */
	private CoffeeDisplayListener lcdListener ;
	private NectaThread nectaThread ;
	private CoffeeEventListener eventListener ;
	/**
	 * True during open(), so that a REBOOT seen then does not fire onDoorClosed.
	 */
	private volatile  boolean initialization ;

	/**
	 * Russian texts are used until open() applies the configured language.
	 */
	private NectaStrings strings = new NectaStrings.NectaStringsRu() ;

	public NectaPi(XmlCoffeMachine config) throws ConfigurationException {
		this(config, null);
	}

	/**
	 * eventListener may be null. Every button starts unlit.
	 */
	public NectaPi(XmlCoffeMachine config, CoffeeEventListener eventListener) throws ConfigurationException {
		this.config = config ;
		for(MainButton b : MainButton.values()){
			buttonLights.put(b, false);
		}
		this.eventListener = eventListener ;
	}


    @Override
    public boolean isSystemCompatible(String os, String arch) {
        return true;
    }

	@Override
	public String getInfoPrefix() {
		return "NECTACoffee";
	}

	@Override
	public void open(CoffeeDisplayListener displayListener) throws DeviceNotFoundException {
		// A null language keeps the current strings. An unknown code fails before any connection
		// is made.
		if(config.getNectaLang() != null){
			if(config.getNectaLang().equals("ru")){
				strings = new NectaStrings.NectaStringsRu() ;
			} else if(config.getNectaLang().equals("en")){
				strings = new NectaStrings.NectaStringsEn() ;
			} else {
				throw new DeviceNotFoundException("Uknown language: " + config.getNectaLang()) ;
			}
		}

		// Both flags are reset before connecting, so a REBOOT or display text left from an earlier
		// session is not mistaken for a fresh one.
		rebootReceived = false ;
		initialization = true ;
		clearLCD();
		synchronized (LCD) {
			lcdListener = displayListener ;
		}
		try {
			connect();



			// waiting until the devices becomes ready
			boolean alreadyStarted = false ;
			// Checks up to seven times, one second apart, whether the ready text is already on
			// screen.
			for(int i = 0 ; i < 7 ; i ++){
				if(checkLCD(strings.choose()) && checkLCD(strings.drink())){
					alreadyStarted = true ;
					logger.debug("NECTA is ready");
					break ;

				} else {
					Thread.sleep(1_000);
				}
			}

			if(!alreadyStarted){
				logger.debug("NECTA is not ready, rebooting...");
				if(displayListener != null){
					displayListener.onDisplayText(1, strings.rebootingMachine());
				}

				// The machine is not ready, so it sends CLOSE, waits 15 seconds, and sends OPEN.
				// The loop below stays in step 0 until the reader thread records a REBOOT.
				nectaThread.doClose();
				Thread.sleep(15_000);
				nectaThread.doOpen();
			} else {
				// The machine is already up, so current lights are requested because buttonLights
				// may still hold stale values.
				nectaThread.queryLEDs();
			}

			// Local steps: 0 waits for REBOOT, 1 watches for prompts, and 4 is a single pass that
			// clears the LCD and goes back to 1, so an answered prompt is not seen again. The
			// timeout restarts on reboot, on each answered prompt and on each heating message; for
			// example, heating shown every 30 seconds keeps open() waiting without limit.
			long start = System.currentTimeMillis() ;
			int state = 0 ;
			this.state = State.NO_LINK ;
			do {
				Set<MainButton> litButtonts = getLitButtons();

				// Checked on every pass before any step runs. Success returns here, and finally
				// then detaches the listener.
				if(checkLCD(strings.choose())  && checkLCD(strings.drink())){
					logger.trace("I see 'select drink'");
					this.state = State.READY ;
					return ;
				}

				switch(state){
					case 0:
						if(rebootReceived){
							logger.trace("Reboot signal catched");
							state = 1 ;
							start = System.currentTimeMillis() ;
						}
						break ;

					// waiting until some leds become lit - this means a message is shown
					case 1:
						if (!litButtonts.isEmpty()) {

							// When both LEFT_1 and RIGHT_1 are lit and the milk-clean text is
							// shown, RIGHT_1 is pressed to answer.
							if (litButtonts.contains(MainButton.LEFT_1) && litButtonts.contains(MainButton.RIGHT_1)) {
								if (checkLCD(strings.milkClear())) {
									// we see a request to clean milk pipes
									logger.trace("I see milk clean request");
									state = 4;
									nectaThread.pressButton(MainButton.RIGHT_1);
									start = System.currentTimeMillis();
								}

							} else if (litButtonts.contains(MainButton.LEFT_1) && checkLCD(strings.confirm())){

								// we see a confirmation request
								logger.trace("I see confirmation");
								state = 4;
								nectaThread.pressButton(MainButton.LEFT_1);
								start = System.currentTimeMillis();
								this.state = State.NO_OTHER ;
							}

						} else {
							// we see a message about heating - reset the timer
							if(checkLCD(strings.heating())){
								start = System.currentTimeMillis() ;
								clearLCD();
							}
						}
						break ;

					case 4:
						clearLCD();
						state = 1 ;
						break ;
				}

				Thread.sleep(QUERY_TIMEOUT);
			} while(System.currentTimeMillis() - start <= BOOT_TIMEOUT) ;

			// Reached only after BOOT_TIMEOUT has passed since the last reset of start.
			throw new DeviceNotFoundException("Couldn't detect machine start-up: timed out") ;

		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new DeviceNotFoundException("Device opening was interrupted") ;
		} catch(DeviceNotFoundException e){
			throw e ;
		} catch (IOException e) {
			throw new DeviceNotFoundException("Error connecting to the machine", e) ;
		} finally {
			// Runs on every exit, successful or not, so display updates stop reaching the caller's
			// listener.
			synchronized (LCD) {
				lcdListener = null ;
			}
			initialization = false ;
		}
	}

	/**
	 * Protected so that a subclass can supply the socket.
	 */
	protected Socket createSocket(String address, int port) throws IOException {
		return new Socket(address, port) ;
	}

	private void connect() throws IOException{
		if(nectaThread != null){
			nectaThread.disconnect();
		}

		if(config.getUrl() == null){
			throw new IOException("Address/port is not set");
		}

		int n = config.getUrl().indexOf(':') ;
		if(n == -1){
			throw new IOException("Incorrect URL");
		}

		String address = config.getUrl().substring(0,n) ;
		int port = 0 ;
		try {
			port = Integer.parseInt(config.getUrl().substring(n+1)) ;
		} catch(IllegalArgumentException e){
			throw new IOException("Incorrect port", e) ;
		}

		Socket socket = createSocket(address, port) ;

		nectaThread = new NectaThread(socket) ;
		nectaThread.start();
		// Set to READY as soon as the reader starts, before the machine has shown any ready text.
		// open() overwrites it straight after.
		state = State.READY ;

		// Lifts the coffee-machine block reason on the terminal blocker service once a socket is
		// open.
		Main.findService(TerminalBlockerScreen.TerminalBlockerService.class).removeBlockReason(TerminalBlocker.BlockReason.coffeMachineError);
	}

	/**
	 * Returns a copy, so callers can iterate over it without holding the lock while the reader
	 * thread updates the lights.
	 */
	private Set<MainButton> getLitButtons() {
		Set<MainButton> result = new HashSet<MainButton>() ;

		synchronized(buttonLights){
			buttonLights.entrySet().forEach(e -> {
				if(e.getValue()){
					result.add(e.getKey());
				}
			});
		}
		return result;
	}

	/**
	 * Matches a substring of any single line, so text split across two lines must be checked as
	 * two separate calls.
	 */
	private boolean checkLCD(String text){
		synchronized(LCD){
			for(String value : LCD.values()){
				if(value.contains(text)){
					return true ;
				}
			}
		}
		return false ;
	}

	/**
	 * Holds the LCD lock but releases it inside wait(), which lets the reader thread update the
	 * map and call notifyAll. The remaining time is recomputed after each wake-up, so several
	 * notifications never extend the total beyond QUERY_TIMEOUT. It returns false if nothing
	 * matches within 500 ms.
	 */
	private boolean waitLCD(String text) throws InterruptedException{
		synchronized(LCD){
			long start = System.currentTimeMillis() ;

			while(System.currentTimeMillis() - start < QUERY_TIMEOUT){
				for(String value : LCD.values()){
					if(value.contains(text)){
						return true ;
					}
				}

				long time = QUERY_TIMEOUT - (System.currentTimeMillis() - start) ;
				if(time <= 0){
					return false ;
				}

				LCD.wait(time);
			}

			return false ;
		}
	}

	private void clearLCD(){
		synchronized(LCD){
			LCD.clear();
		}
	}

	@Override
	public void close() {
		if(nectaThread != null){
			nectaThread.disconnect();
		}
	}

	@Override
	public State getState() {
		// If the reader thread has died, this reports NO_LINK whatever the stored state is.
		return nectaThread != null && nectaThread.isAlive()?state :State.NO_LINK;
	}

	@Override
	public void makeCoffee(String id, String params, CoffeeProcessListener processListener) throws CoffeeException {
		if(getState() != State.READY || nectaThread == null || !nectaThread.isAlive()){
			throw new CoffeeException("Coffee machine is not ready") ;
		}

		MainButton button ;
		try {
			// Two-character ids map to button names, so "L3" gives LEFT_3 and "R1" gives RIGHT_1.
			// Any other id must be the enum name itself, such as "RIGHT_2". An id like "L9" fails
			// in valueOf and becomes a CoffeeException.
			if(id.length() == 2){
				String name = null ;
				if(id.charAt(0) == 'L'){
					name = "LEFT_" ;
				} else if(id.charAt(0) == 'R'){
					name = "RIGHT_" ;
				} else {
					throw new IllegalArgumentException();
				}
				name += id.charAt(1);
				button = MainButton.valueOf(name);
			} else {
				button = MainButton.valueOf(id);
			}
		} catch (IllegalArgumentException e) {
			throw new CoffeeException("Incorrect coffee id: " + id) ;
		}

		long start = System.currentTimeMillis() ;
		try {

			// waiting until the devices becomes ready
			while(true){
				// waitLCD blocks up to 500 ms per pass, which keeps this loop from spinning. The
				// drink text is checked right after it.
				if(waitLCD(strings.choose()) && checkLCD(strings.drink())){
					break ;
				} else if(System.currentTimeMillis() - start >= PREPARE_TIMEOUT){
					logger.warn("Timed out while waiting for coffee maker ready");
					throw new CoffeeException("Coffee maker is not ready for coffee making") ;
				}
			}

			processListener.onCoffeeProgress(5);

			// now wait until the selected button becomes lit
			start = System.currentTimeMillis() ;
			while(!getLitButtons().contains(button)){
				logger.trace("Button {} is not lit yet", button);
				Thread.sleep(2_000);
				if(System.currentTimeMillis() - start >= BUTTONS_TIMEOUT){
					logger.warn("Timed out while waiting for buttons become active");
					throw new CoffeeException("Timed out while waiting for buttons become active") ;
				}
			}


			// Expected brew time, used only to scale progress; the default is 60 seconds. params
			// such as "Time:90" give 90000, and if Time appears more than once the last value
			// wins.
			int time = 60_000 ;
			if(params != null){
				Pattern p = Pattern.compile("(\\w+):(\\d+)");
				Matcher m = p.matcher(params);

				while(m.find()){
					if(m.group(1).equals("Time")){
						time = Integer.parseInt(m.group(2)) * 1_000 ;
					}
				}
			}


			processListener.onCoffeeProgress(0);

			nectaThread.pressButton(button);

			// The pause lets the press take effect. clearLCD then drops the ready-screen text, so
			// it cannot be mistaken for the cancel message below.
			Thread.sleep(2_000);

			// wait until coffee is prepared
			start = System.currentTimeMillis() ;
			clearLCD();

			// The loop ends only when both the take text and the drink text are present. Each
			// waitLCD call can block for up to 500 ms.
			while(!waitLCD(strings.take()) || !waitLCD(strings.drink())){

				if(checkLCD(strings.trashBinFull())){
					throw new CoffeeException("Trash bin is full");
				}

				// a 'please wait' message resets the timer
				if(checkLCD(strings._wait())){
					clearLCD();
					start = System.currentTimeMillis() ;
				}

				// Cancellation is recognised only when the choose and drink texts appear on one
				// line, separated by a space.
				if(checkLCD(strings.choose()  + " " + strings.drink())){
					throw new CoffeeException("Coffee machine cancelled process") ;
				}

				if(System.currentTimeMillis() - start >= PREPARE_TIMEOUT){
					logger.warn("Timed out while waiting for coffee");
					throw new CoffeeException("Coffee making was timed out") ;
				}
				// Elapsed time times 100 divided by the expected time, capped at 99. For example,
				// 30 s of 60 s gives 50. After a wait-message reset the figure drops back toward
				// 0.
				processListener.onCoffeeProgress(Math.min(99, (int)((System.currentTimeMillis() - start) * 100/ time)) );
			}

			logger.info("Coffee was successfully made");

			processListener.onCoffeeProgress(100);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new CoffeeException("Preparation was interrupted") ;
		}

	}

	@Override
	public int getButtonsCount(ButtonPosition position) {
		switch(position){
			case LEFT :
			case RIGHT :
				// Each side gets half of the eight main buttons, which is 4.
				return MainButton.values().length / 2 ;

			case SERVICE :
				return ServiceButton.values().length ;
		}

		return 0 ;
	}

	@Override
	public int getDisplayLines() {
		return 10;
	}

	@Override
	public String getDisplayLine(int line) {
		synchronized(LCD){
			return LCD.get(line) ;
		}
	}

	@Override
	public synchronized void pushButton(ButtonPosition position, int index) {
		if(nectaThread != null && nectaThread.isAlive()){
			switch(position){
				case LEFT :
				case RIGHT :
					nectaThread.pressButton(MainButton.valueOf(position.name() + "_" + (index+1)));
					break ;

				case SERVICE :
					nectaThread.pressService(ServiceButton.valueOf("SERVICE_" + (index+1)));
					break ;
			}
		}
	}

	@Override
	public boolean isButtonLit(ButtonPosition position, int index) {
		// Service buttons have no tracked light and are always reported as lit.
		if(position == ButtonPosition.SERVICE){
			return true ;
		}

		Boolean b = buttonLights.get(MainButton.valueOf(position.name() + "_" + (index+1)));
		return b == null?false:b ;
	}

	@Override
	public DeviceConfigPanel getConfigPanel() {
		return new NectaPiConfigPanel();
	}

	/**
	 * Owns the socket. run() reads and parses incoming lines, while the send methods are called
	 * from other threads and write straight to the socket's output stream.
	 */
	private class NectaThread extends Thread {

		private Socket socket ;

		private long lastLCDClean ;

		private NectaThread(Socket socket) {
			this.socket = socket ;
		}



		public void queryLEDs(){
			send("LED") ;
		}

		public void doOpen() {
			send("OPEN") ;
		}

		public void doClose() {
			send("CLOSE") ;
		}

		/**
		 * Closing the socket makes readLine in run() fail, which ends the thread.
		 */
		public void disconnect(){
			if(socket != null){
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		public void pressService(ServiceButton btn){
			send("PRESS_SRV", Integer.toString(btn.code)) ;
		}

		public void pressButton(MainButton btn) {
			send("PRESS_BTN", btn.name()) ;
		}

		/**
		 * Frames a command as cmd;arg1;arg2 followed by CRLF in UTF-8, for example
		 * "PRESS_BTN;LEFT_2\r\n". Write errors are only logged at trace level, and the caller is
		 * not told.
		 */
		private void send(String cmd, String... args) {
			StringBuilder out = new StringBuilder(cmd) ;
			for(int i = 0 ; i < args.length ; i ++){
				out.append(";").append(args[i]) ;
			}

			logger.trace("NECTA <- {}", out);

			out.append("\r\n");
			try {
				socket.getOutputStream().write(out.toString().getBytes("UTF-8"));
			} catch (IOException e) {
				logger.trace("Error sending command to raspberry", e);
			}
		}

		@Override
		public void run() {
			logger.trace("Connected to raspberry: {}", socket.getRemoteSocketAddress());

			try(BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"))){
				String line ;
				while((line = reader.readLine()) != null){
					logger.trace("NECTA -> {}", line);

					// Handles three message forms: "LCD;line;text", "LED;NAME;NAME..." and
					// "REBOOT". Other lines are ignored.
					String[] tokens = line.split(";") ;

					if(tokens[0].equals("LCD")){
						if(tokens.length >= 2){
							// A missing text field is treated as an empty line.
							onLCD(tokens[1], tokens.length <3?"":tokens[2]) ;
						}
					} else if(tokens[0].equals("LED")){
						// Each LED message carries the full set of lit buttons: all lights are
						// reset, then the named ones are set. Unknown names are skipped, and a
						// bare "LED" turns everything off.
						synchronized(buttonLights){
							buttonLights.entrySet().forEach(entry -> {
								entry.setValue(false);
							});

							for(int i = 1 ; i < tokens.length ; i ++){
								try {
									MainButton b = MainButton.valueOf(tokens[i]) ;
									buttonLights.put(b, true);
								} catch(IllegalArgumentException e){}
							}
						}

					} else if(tokens[0].equals("REBOOT")){
						// Clears the mirror and wakes any waitLCD caller. onDoorClosed fires only
						// when open() is not running.
						rebootReceived = true ;
						synchronized(LCD){
							LCD.clear();
							LCD.notifyAll();
						}

						if(eventListener != null && !initialization) {
							eventListener.onDoorClosed();
						}
					}
				}
			} catch (IOException e) {
				// Any read error, including the one caused by disconnect(), ends the loop, and
				// finally closes the socket.
				return ;
			} finally {
				try {
					socket.close();
				} catch (IOException e) {}

				logger.trace("Disconnected from raspberry: {}", socket.getRemoteSocketAddress());
			}
		}

		private void onLCD(String lineString, String text) {
			int line  ;
			try {
				line = Integer.parseInt(lineString) ;
			} catch(IllegalArgumentException e){
				// A non-numeric line number makes the whole message be ignored.
				return ;
			}

			// line -1 clears the LCD; repeated clears within a second are ignored
			if(line == -1){
				// A clear is acted on at most once per second. lastLCDClean is only touched by
				// this thread.
				if(System.currentTimeMillis() - lastLCDClean > 1_000){
					lastLCDClean = System.currentTimeMillis() ;

					Set<Integer> nonEmptyLines = new HashSet<>();
					CoffeeDisplayListener cdl ;
					synchronized(LCD){
						logger.trace("NECTA: virtual LCD was cleared") ;
						// The cleared keys are copied so that the listener can be told to blank
						// each line after the lock is released.
						nonEmptyLines.addAll(LCD.keySet());
						LCD.clear();
						LCD.notifyAll();

						cdl = lcdListener ;
					}

					if(cdl != null) {
						for(int clearedLine : nonEmptyLines) {
							cdl.onDisplayText(clearedLine, "");
						}
					}
				}

				return ;
			}

			String decoded = strings.decode(text) ;

			CoffeeDisplayListener cdl ;
			synchronized(LCD){
				LCD.put(line & 7, decoded);
				LCD.notifyAll();

				cdl = lcdListener ;
			}

			// The listener is called outside the lock, so threads in checkLCD or waitLCD are not
			// held up while it runs.
			if(cdl != null){
				cdl.onDisplayText(line & 7, decoded);
			}
		}
	}

	/**
	 * Reads the enclosing instance's config, when present, to prefill the address, port, language
	 * and telemetry fields.
	 */
	private class NectaPiConfigPanel extends DeviceConfigPanel {
		private CoffeeMaker.TelemetryConfigPanel panelTelemetry ;
		private JTextField tfAddress, tfPort ;
		private JComboBox<NectaStrings.MachineLanguage> cbLanguage ;

		public NectaPiConfigPanel() {
			super(new MigLayout(""));

			JPanel panelAddress = new JPanel(new MigLayout());
			panelAddress.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), Configurator.getString("captions.coffee.tele_address")));
			panelAddress.add(new JLabel(Configurator.getString("captions.ip_address"))) ;
			panelAddress.add(new JLabel(Configurator.getString("captions.ip_port")), "wrap") ;

			tfAddress = new JTextField(10) ;
			panelAddress.add(tfAddress, "grow") ;
			tfPort = new JTextField(4) ;
			panelAddress.add(tfPort) ;
			add(panelAddress, "wrap") ;

			cbLanguage = new JComboBox<>(new NectaStrings.MachineLanguage[]{new NectaStrings.MachineLanguage("ru"), new NectaStrings.MachineLanguage("en")}) ;
			add(new JLabel(Configurator.getString("captions.coffee.necta_lang")), "split 2") ;
			add(cbLanguage, "wrap") ;

			panelTelemetry = new CoffeeMaker.TelemetryConfigPanel(config == null ? null : config.getTelemetry()) ;
			add(panelTelemetry, "wrap, grow, w 700") ;

			// Splits the stored URL at its first colon, the same way connect does.
			if(config != null && config.getUrl() != null) {
				int n = config.getUrl().indexOf(':') ;
				if(n != -1) {
					tfAddress.setText(config.getUrl().substring(0, n));
					tfPort.setText(config.getUrl().substring(n+1));
				}
			}

			if(config != null && config.getNectaLang() != null) {
				cbLanguage.setSelectedItem(new NectaStrings.MachineLanguage(config.getNectaLang())) ;
			}
		}

		@Override
		public void saveChanges(Object config) throws ConfigurationException {
			try{
				Integer.parseInt(tfPort.getText());
			} catch(IllegalArgumentException e){
				throw new ConfigurationException(Configurator.getString("msg.incorrect_ip_port")) ;
			}

			try{
				Inet4Address.getByName(tfAddress.getText());
			} catch (UnknownHostException e) {
				throw new ConfigurationException(Configurator.getString("msg.incorrect_ip_address")) ;
			}

			((XmlCoffeMachine)config).setUrl(tfAddress.getText().trim() + ":" + tfPort.getText().trim());
			((XmlCoffeMachine)config).setNectaLang(((NectaStrings.MachineLanguage)cbLanguage.getSelectedItem()).getLang());

			panelTelemetry.saveChanges((XmlCoffeMachine) config);
		}

        @Override
        public void applyDetectedSettings(Object config) {}
    }


    @Override
    public ControllerStatus getControllerStatus() {
        // Derived from the stored state field alone. Unlike getState, it does not check whether
        // the reader thread is alive.
        return this.state== State.READY?ControllerStatus.works:ControllerStatus.not_work;
    }

    @Override
    public RouterStatus getRouterStatus() {
        return this.state==State.READY?RouterStatus.works:RouterStatus.not_work;
    }

}
