/*
 * Shows a full-window error screen and tries to recover in the background. The frame reads the
 * main configuration and picks a Russian or English image from the first locale's language. It
 * then starts EmergencyThread, which checks the configured update URL and exits for an upgrade
 * when updates exist. Otherwise, unless the account runs in cashier mode, the thread restarts the
 * operating system after 30 minutes. main runs the frame on its own, choosing the screen from
 * system properties and waiting on the shutdown latch.
 */
package net.garvetra.tso.core;

import java.awt.Graphics;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import net.garvetra.tso.Main;
import net.garvetra.tso.config.jaxb.main.XmlConfiguration;
import net.garvetra.tso.config.jaxb.main.XmlRunMode;
import net.garvetra.tso.service.SecretPointsListener;

public class Malfunction {

	public static class MalfunctionFrame extends JFrame {
		private static final long serialVersionUID = 1L;
		private BufferedImage bgImage;
		private EmergencyThread emergencyThread;

		private int tapCounter = 0;
		private long lastServiceTap;

        private SecretPointsListener listener;

		public MalfunctionFrame(SecretPointsListener listener) {
			// A missing or unreadable configuration leaves config null. The frame still opens, and
			// the thread then finds no URL and goes on to the timed restart.
			XmlConfiguration config = null;
			try {
				File mainConfigFile = new File(Main.configPath, "main.xml");
				JAXBContext jc = JAXBContext.newInstance(XmlConfiguration.class);
				Unmarshaller um = jc.createUnmarshaller();
				config = (XmlConfiguration) um.unmarshal(mainConfigFile);
			} catch (Exception e) {
				Main.logger.warn("Error reading configuration. No emergency updates.", e);
			}

            this.listener = listener;
			try {
				// Without locales, or when reading fails, bgImage stays null and no background
				// component is added, so the frame also has no tap handling.
				if (config != null && config.getLocales() != null && config.getLocales().size() > 0) {
					if ("ru".equalsIgnoreCase(config.getLocales().get(0).getLanguage())) {
						bgImage = ImageIO.read(getClass().getResource("/malfunction_ru.jpg"));
					} else {
						bgImage = ImageIO.read(getClass().getResource("/malfunction_en.jpg"));
					}
				}
			} catch (IOException e) {

			}

			if (bgImage != null) {
				add(new BGComponent());
			}

			// Closing the window shuts the application down with the exit reason.
			addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					Main.exitApplication(Main.ShutdownReason.exit);
				}
			});

			emergencyThread = new EmergencyThread(config);
			emergencyThread.start();
		}

		protected void handleMousePressed(MouseEvent e) {
			if (e.getID() == MouseEvent.MOUSE_PRESSED | e.getID() == MouseEvent.MOUSE_RELEASED
					| e.getID() == MouseEvent.MOUSE_CLICKED) {
				if (e.getButton() != MouseEvent.BUTTON1) {
					return;
				}
			}

			// Corner taps count as in the main glass panel but need ten quick taps, each within
			// 500 ms of the previous one. The counter resets after the listener fires. With a null
			// listener, as passed from main, the count only keeps growing.
			if (e.getX() > getWidth() - 250 && e.getY() > getHeight() - 250) {
				if (lastServiceTap > 0) {
					if (System.currentTimeMillis() - lastServiceTap < 500) {
						tapCounter++;
						lastServiceTap = System.currentTimeMillis();
						if (tapCounter >= 10 && listener != null) {
						    tapCounter = 0;
						    lastServiceTap = 0;
						    listener.secretPointsPressed();
						}
					} else {
						tapCounter = 0;
						lastServiceTap = 0;
					}
				} else {
					tapCounter = 1;
					lastServiceTap = System.currentTimeMillis();
				}
			} else {
				tapCounter = 0;
				lastServiceTap = 0;
			}
		}

		private class BGComponent extends JComponent {
			private static final long serialVersionUID = 1L;

			public BGComponent() {
				addMouseListener(new MouseAdapter() {

					@Override
					public void mousePressed(MouseEvent e) {
						handleMousePressed(e);
					}

				});
			}

			protected void paintComponent(java.awt.Graphics g) {
				if (getWidth() > 0 && getHeight() > 0) {
					// Scales the whole image to the component's current size.
					g.drawImage(bgImage, 0, 0, getWidth(), getHeight(), 0, 0, bgImage.getWidth(), bgImage.getHeight(), null);
				}
			}
		}
	}

	public static class EmergencyThread extends Thread {
		private XmlConfiguration config;

		public EmergencyThread(XmlConfiguration config) {
			this.config = config;
		}

		@Override
		public void run() {
			String updatesUrl = null;
			if (config != null && config.getUpdates() != null) {
				updatesUrl = config.getUpdates().getUrl();
			}

			if (updatesUrl != null) {
				SoftwareUpdater updater = new SoftwareUpdater();
				boolean hasUpdates = updater.checkSoftwareUpdates(updatesUrl);
				if (hasUpdates) {
					Main.exitApplication(Main.ShutdownReason.restartOrUpgrade);
					return;
				} else {
					Main.logger.warn("No updates on the server");
				}
			} else {
				Main.logger.warn("No updates URL.");
			}

			// In cashier mode the thread ends here and the frame stays up. A null config does not
			// match this check, so it goes on to the restart.
			if (config != null && config.getAccount() != null && config.getAccount().getMode() == XmlRunMode.cashier) {
				return;
			}

			Main.logger.warn("Wait for 30 minutes and restart os");
			try {
				// An interrupt ends the wait early, and the restart follows at once.
				Thread.sleep(30 * 60000);
			} catch (InterruptedException e) {

			}

			Main.restartOperatingSystem();
		}
	}

	public static void main(String[] args) throws InterruptedException {
		Main.defaultScreenDevice = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();

		if (System.getProperty("screen.device") != null) {
			int screenIndex = Integer.parseInt(System.getProperty("screen.device"));

			GraphicsDevice[] devices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
			// An index at or beyond the device count keeps the default device.
			if (screenIndex < devices.length) {
				Main.defaultScreenDevice = devices[screenIndex];
			}
		}

		// screen.full defaults to true. When false and both sizes are given, the window gets that
		// size at the chosen device's origin; without them it takes the device's bounds.
		if (!Boolean.parseBoolean(System.getProperty("screen.full", "true"))) {
			if (System.getProperty("screen.width") != null && System.getProperty("screen.height") != null) {
				int width = Integer.parseInt(System.getProperty("screen.width"));
				int height = Integer.parseInt(System.getProperty("screen.height"));
				Main.displayRect = new Rectangle(0, 0, width, height);
				Main.displayRect.setLocation(Main.defaultScreenDevice.getDefaultConfiguration().getBounds().getLocation());
			} else {
				Main.displayRect = Main.defaultScreenDevice.getDefaultConfiguration().getBounds();
			}
		} else {
			Main.displayRect = Main.defaultScreenDevice.getDefaultConfiguration().getBounds();
		}

		// As in Main.main, the update, restart and close paths release this latch and the program
		// ends with the shutdown reason's exit code.
		Main.appStoppedLatch = new CountDownLatch(1);
		MalfunctionFrame frame = new MalfunctionFrame(null);
		frame.setUndecorated(true);
		frame.setBounds(Main.displayRect);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setVisible(true);
		Main.appStoppedLatch.await();
		System.exit(Main.shutdownReason.getExitResultCode());
	}
}
