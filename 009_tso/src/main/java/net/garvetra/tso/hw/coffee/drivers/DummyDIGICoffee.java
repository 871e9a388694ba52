/*
 * Shows an always-on-top Swing dialog that imitates a coffee machine. open plays a fixed boot
 * sequence to the display listener, and makeCoffee blocks until an operator presses OK or FAILED
 * in the dialog. The button handlers and makeCoffee share coffeeResult and the dialog's own
 * monitor: the handlers store a result and call notifyAll, and makeCoffee waits on that monitor.
 * The other queries return fixed values.
 */
package net.garvetra.tso.hw.coffee.drivers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.config.app.DeviceConfigPanel;
import net.garvetra.tso.config.jaxb.main.XmlCoffeMachine;
import net.garvetra.tso.hw.ConfigurableDevice;
import net.garvetra.tso.hw.DeviceNotFoundException;
import net.garvetra.tso.hw.coffee.CoffeeMachine;

public class DummyDIGICoffee extends JDialog implements CoffeeMachine, ConfigurableDevice, CoffeeMachine.CoffeeContoller {
	private XmlCoffeMachine config;
	private State state = State.READY;
	private JPanel panelMake;
	private JLabel labelCoffeeName;
	private JButton btnMakingOk, btnMakingFail;
	/**
	 * Null while no answer is pending. The OK handler stores the string "OK" and the FAILED
	 * handler stores a CoffeeException.
	 */
	private volatile Object coffeeResult;
	
	private Map<Integer, String> LCD = new HashMap<>();
	private Set<String> litButtons = new HashSet<>();
	
	public DummyDIGICoffee(XmlCoffeMachine config) {
		this(config, null);
	}
	
	public DummyDIGICoffee(XmlCoffeMachine config, CoffeeEventListener eventListener) {
		this.config = config;
		
		setAlwaysOnTop(true);
		setTitle("Кофе-машина");
		setLayout(new MigLayout("fillx"));
		
		panelMake = new JPanel(new MigLayout());
		labelCoffeeName = new JLabel();
		panelMake.add(labelCoffeeName, "wrap");
		btnMakingOk = new JButton("OK!");
		panelMake.add(btnMakingOk);
		btnMakingFail = new JButton("FAILED!");
		panelMake.add(btnMakingFail);
		panelMake.setVisible(false);
		this.add(panelMake, "hidemode 3, wrap");
		
		setLocation(10, 850);
		pack();
		
		// Runs on the event thread. It can enter the monitor because makeCoffee's wait has
		// released it, and notifyAll wakes that wait.
		btnMakingOk.addActionListener(e -> {
			synchronized(DummyDIGICoffee.this) {
				coffeeResult = "OK";
				DummyDIGICoffee.this.notifyAll();
			}
		});
		
		btnMakingFail.addActionListener(e -> {
			synchronized(DummyDIGICoffee.this) {
				coffeeResult = new CoffeeException("Test fail");
				DummyDIGICoffee.this.notifyAll();
			}
		});
	}
	


	@Override
	public String getInfoPrefix() {
		return "DIGICoffee";
	}

	@Override
	public boolean isSystemCompatible(String os, String arch) {
		return true;
	}
	
	@Override
	public void open(CoffeeDisplayListener displayListener) throws DeviceNotFoundException {
		setVisible(true);
		try {
			if (displayListener != null) {
				Thread.sleep(1000);
				displayListener.onDisplayText(2, "ВКЛЮЧЕНИЕ");
				Thread.sleep(2000);
				displayListener.onDisplayText(2, "БОЙЛЕР");
				Thread.sleep(100);
				displayListener.onDisplayText(3, "НАГРЕВ");
				for (int i = 30; i < 96; i+=3) {
					displayListener.onDisplayText(2, "БОЙЛЕР");
					displayListener.onDisplayText(3, "НАГРЕВ " + i + " C");
					Thread.sleep(100);
				}
			}
		} catch (InterruptedException e) {
			// An interrupt cuts the sequence short without failing open, and the interrupt flag is
			// restored for the caller.
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public void close() {
		setVisible(false);
	}

	@Override
	public synchronized void makeCoffee(String id, String params, CoffeeProcessListener processListener) throws CoffeeException {
		// Drops an answer left from an earlier run, since a failed run leaves its exception here,
		// so only a new press ends the wait below.
		coffeeResult = null;
		try {
			// makeCoffee must not be called on the event thread. The wait below would block
			// the very buttons that end it.
			SwingUtilities.invokeLater(new Runnable() {
				
				@Override
				public void run() {
					labelCoffeeName.setText(id);
					panelMake.setVisible(true);
					DummyDIGICoffee.this.pack();
				}
			});
			
			// wait releases this monitor so the button handlers' synchronized blocks can run; the
			// loop guards against wakeups that carry no result.
			while (coffeeResult == null)
				wait();
			
			processListener.onCoffeeProgress(0);
			
			// FAILED ends the call with the operator's exception, which the first catch below
			// rethrows unchanged.
			if (coffeeResult instanceof CoffeeException)
				throw (CoffeeException)coffeeResult;
			
			coffeeResult = null;
			int time = 10000;
			if (params != null) {
				Matcher m = Pattern.compile("(\\w+):(\\d+)").matcher(params);
				while (m.find()) {
					if (m.group(1).equals("Time"))
						time = Integer.parseInt(m.group(2)) * 1000;
				}
			}

			time = 10000;
			// Reports progress about once a second against a 10 s span; for example, 5000 ms
			// elapsed gives 100*5000/10000 = 50. wait(1000) is used instead of sleep so the
			// monitor stays free during the run.
			long start = System.currentTimeMillis();
			while (System.currentTimeMillis() - start < time){
				int prctg = (int)(100 * (System.currentTimeMillis() - start) / time);
				processListener.onCoffeeProgress(prctg);
				wait(1000);
			}
			processListener.onCoffeeProgress(100);
			
		} catch (CoffeeException e) {
			throw e;
		} catch (Exception e) {
			// Other failures, such as an interrupted wait or a Time value too large for an int,
			// are wrapped in a CoffeeException.
			throw new CoffeeException(e.getMessage(), e);
		} finally {
			// Hides the answer panel on the event thread whether the run succeeded or failed.
			SwingUtilities.invokeLater(() -> {
				panelMake.setVisible(false);
				DummyDIGICoffee.this.pack();
			});
		}
	}

	@Override
	public State getState() {
		return state;
	}

	@Override
	public int getButtonsCount(ButtonPosition position) {
		return 0;
	}

	@Override
	public int getDisplayLines() {
		return 10;
	}

	@Override
	public synchronized String getDisplayLine(int line) {
		return LCD.get(line);
	}

	@Override
	public synchronized void pushButton(ButtonPosition position, int index) {
			
	}

	@Override
	public boolean isButtonLit(ButtonPosition position, int index) {
		// Service buttons always report lit; other positions are looked up as "POSITION-index"
		// keys in litButtons.
		if (position == ButtonPosition.SERVICE)
			return true;
		return litButtons.contains(position+"-"+index);
	}

	@Override
	public DeviceConfigPanel getConfigPanel() {
		return null;
	}

	@Override
	public ControllerStatus getControllerStatus() {
		return ControllerStatus.works;
	}



	@Override
	public RouterStatus getRouterStatus() {
		return RouterStatus.works;
	}
	
}
