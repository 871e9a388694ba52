/*
 * Emulates an illumination device with a small window whose centre panel shows the current colour.
 * Opening and closing show and hide the window. Colour changes are queued onto the Swing event
 * thread with invokeLater, and each blink call runs on its own new thread. The configuration panel
 * holds nothing and saves nothing.
 */
package net.garvetra.tso.hw.illumination.drivers;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.config.app.DeviceConfigPanel;
import net.garvetra.tso.config.jaxb.main.XmlIllumination;
import net.garvetra.tso.hw.ConfigurableDevice;
import net.garvetra.tso.hw.DeviceNotFoundException;
import net.garvetra.tso.hw.illumination.IlluminationDevice;

public class Dummy extends JFrame implements IlluminationDevice, ConfigurableDevice {
	
	private JPanel panelColor;

	public Dummy(XmlIllumination xmlSettings) {
		super("Illumination");
		this.setLayout(new BorderLayout());
		panelColor = new JPanel();
		panelColor.setOpaque(true);
		add(panelColor, BorderLayout.CENTER);
		pack();
	}

	@Override
	public boolean isSystemCompatible(String osName, String osArch) {
		return true;
	}

	@Override
	public String getModelName() {
		return "\u042d\u043c\u0443\u043b\u044f\u0446\u0438\u044f";
	}

	@Override
	public void illuminate(Color color) {
		SwingUtilities.invokeLater(() -> panelColor.setBackground(color));
	}

	/**
	 * Returns at once; the blinking continues on a separate thread.
	 */
	@Override
	public void blink(Color color, int period, int count) {
		(new BlinkThread(color, period, count)).start();
	}
	
	private class BlinkThread extends Thread {
		
		private Color color;
		private int period;
		private int count;

		private BlinkThread(Color color, int period, int count) {
			this.color = color;
			this.period = period;
			this.count = count;
		}

		@Override
		public void run() {
			try {
				// Each cycle waits half the period, shows black, waits again and shows the colour.
				// For example, period 1000 and count 3 take about three seconds, and integer
				// division drops the odd millisecond of an odd period.
				for(int i=0; i<count; i++) {
					Thread.sleep(period/2);
					SwingUtilities.invokeLater(() -> panelColor.setBackground(Color.black));
					Thread.sleep(period/2);
					SwingUtilities.invokeLater(() -> panelColor.setBackground(color));
				}
			} catch(InterruptedException e) {
				return;
			} finally {
				// Runs after the loop ends or is interrupted, so the panel is left black, not in
				// the blink colour.
				SwingUtilities.invokeLater(() -> panelColor.setBackground(Color.black));
			}
		}
		
	}

	@Override
	public State getDeviceState() {
		return State.READY;
	}

	
	@Override
	public void open() throws DeviceNotFoundException {
		setVisible(true);
	}

	@Override
	public void close() {
		setVisible(false);
	}

	@Override
	public DeviceConfigPanel getConfigPanel() {
		return new DeviceConfigPanel(new MigLayout("fill")) {
			
			@Override
			public void saveChanges(Object config) throws ConfigurationException {
			}
			
			@Override
			public void applyDetectedSettings(Object config) {
			}
		};
	}

}
