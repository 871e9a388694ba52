package net.garvetra.tso.hw.cups.drivers;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.config.app.DeviceConfigPanel;
import net.garvetra.tso.config.jaxb.main.XmlCupsDispenser;
import net.garvetra.tso.hw.ConfigurableDevice;
import net.garvetra.tso.hw.cups.CupDispenseException;
import net.garvetra.tso.hw.cups.CupsDispenser;

/**
 * Swing window that emulates a cup dispenser for testing without hardware. Two toggle buttons feed
 * atomic flags, and the dispenser methods read those flags from the caller's thread. The "Cups
 * available" toggle decides whether getDeviceState returns READY or NO_CUPS. The "Success" toggle
 * decides whether dispenseCup returns true or throws. open and close only show and hide the
 * window. Each dispense blocks for three seconds and shows a status label meanwhile.
 */
public class Dummy extends JFrame implements CupsDispenser, ConfigurableDevice {

	private JToggleButton btnHasCups;
	/**
	 * Atomic because the toggle's listener writes it on the Swing event thread while dispenser
	 * calls read it on another thread.
	 */
	private AtomicBoolean cups = new AtomicBoolean(true);
	private AtomicBoolean success = new AtomicBoolean( true);
	private JToggleButton btnSuccess;
	private JLabel labelStatus;

	@SuppressWarnings("serial")
	public Dummy(XmlCupsDispenser config) {
		super("Cups dispenser");
		
		JPanel panelTop = new JPanel();
		panelTop.setLayout(new FlowLayout());
		btnHasCups = new JToggleButton("Cups available");
		// setSelected does not fire action listeners, which is why both flags are initialised to
		// true to match the preselected buttons.
		btnHasCups.addActionListener(e -> cups.set(btnHasCups.isSelected()));
		btnHasCups.setSelected(true);
		panelTop.add(btnHasCups);
		btnSuccess = new JToggleButton("Success");
		btnSuccess.setSelected(true);
		btnSuccess.addActionListener(e -> success.set(btnSuccess.isSelected()));
		panelTop.add(btnSuccess);
		add(panelTop, BorderLayout.CENTER);

		labelStatus = new JLabel();
		add(labelStatus, BorderLayout.SOUTH);

		setLocation(100, 900);		
		pack();

	}
	
	@Override
	public boolean isSystemCompatible(String os, String arch) {
		return true;
	}

	@Override
	public String getModelName() {
		return "Emulation";
	}
	@Override
	public boolean dispenseCup() throws CupDispenseException {
		try {
			// Label changes are posted to the event thread because this method runs on the
			// caller's thread, and the 3000 ms sleep keeps that caller blocked for the dispense.
			SwingUtilities.invokeLater(() -> labelStatus.setText("Dispensing..."));
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			// Restores the interrupt flag before turning the interruption into
			// CupDispenseException, so code further up can still see it.
			Thread.currentThread().interrupt();
			throw new CupDispenseException("Interrupted");
		} 
		finally {
			// Clears the label whether the sleep finished or was interrupted.
			SwingUtilities.invokeLater(() -> labelStatus.setText(""));
		}
		
		// The flag is read only after the delay, so switching Success off while "Dispensing..." is
		// shown still fails that dispense.
		if(!success.get())	throw new CupDispenseException("Cup not dispensed");
		return true;
	}

	@Override
	public State getDeviceState() {
		// NO_LINK is never returned, not even while the window is hidden.
		return cups.get() ? State.READY : State.NO_CUPS;
	}

	@Override
	public void open() {
		setVisible(true);
	}

	@Override
	public void close() {
		setVisible(false);
	}

	@Override
	public DeviceConfigPanel getConfigPanel() {
		// There is nothing to configure, so both callbacks do nothing.
		return new DeviceConfigPanel(new MigLayout()) {
			public void saveChanges(Object config) throws ConfigurationException {}
			public void applyDetectedSettings(Object config) {}
		};
	}
}
