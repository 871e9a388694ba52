/*
 * Drives a remote LED strip over a mutually authenticated TLS link and sends it text commands. The
 * constructor builds a socket factory from a bundled CA certificate and a PKCS12 client key. open
 * then parses host:port from the configuration and starts a background thread that connects, reads
 * reply lines and reconnects after any failure. illuminate and blink write a semicolon-separated
 * command and then wait on the shared LOCK, for at most 500 ms, until the reader thread stores a
 * reply in the shared response reference. A nested settings panel edits the address, port and LED
 * count and writes them back to the XmlIllumination object.
 */
package net.garvetra.tso.hw.illumination.drivers;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.config.app.Configurator;
import net.garvetra.tso.config.app.DeviceConfigPanel;
import net.garvetra.tso.config.jaxb.main.XmlIllumination;
import net.garvetra.tso.hw.ConfigurableDevice;
import net.garvetra.tso.hw.DeviceNotFoundException;
import net.garvetra.tso.hw.illumination.IlluminationDevice;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PiLeds implements IlluminationDevice, ConfigurableDevice {
	private Logger logger = LoggerFactory.getLogger(getClass());
	private XmlIllumination config;
	/**
	 * How many milliseconds illuminate and blink wait for a reply line; when it passes they log a
	 * warning and return normally.
	 */
	private static final long DEFAULT_TIMEOUT = 500l;
	private SocketFactory socketFactory;
	/**
	 * Non-null only while a command is waiting for its reply, and guarded by LOCK; lines that
	 * arrive while it is null are logged and dropped.
	 */
	private AtomicReference<String> response = null;
	/**
	 * Serialises commands and is also the monitor on which the caller waits and the reader thread
	 * notifies.
	 */
	private Object LOCK = new Object();
	/**
	 * Written by the reader thread and read by callers of getDeviceState, hence volatile.
	 */
	private volatile State state = State.NO_LINK;
	private PiThread piThread;

	/**
	 * Throws if the bundled certificate or key store cannot be loaded, so no instance exists
	 * without a socket factory.
	 */
	public PiLeds(XmlIllumination config) throws ConfigurationException {
		this.config = config;
		readCert();
	}

	public boolean isSystemCompatible(String os, String arch) {
		return true;
	}

	/**
	 * Errors are logged rather than thrown; for pure red on 30 LEDs the command sent is
	 * "LEDS;255;0;0;30".
	 */
	public void illuminate(final Color color) {
		if (piThread == null || !piThread.isAlive()) {
			logger.warn("PI-LEDS: no connection");
			return;
		}
		synchronized (LOCK) {
			// The reference is installed before the write, so a reply that arrives right after
			// sending is captured rather than dropped.
			response = new AtomicReference<>();
			try {
				try {
					piThread.send("LEDS;" + color.getRed() + ";" + color.getGreen() + ";" + color.getBlue() + ";" + config.getLeds());
				} catch (IOException e) {
					throw new IOException("Error sending data to PI-Leds", e);
				}
				try {
					// wait releases LOCK, which lets the reader thread enter its synchronized
					// block, set the reply and notify; without a reply it returns after the
					// timeout.
					LOCK.wait(DEFAULT_TIMEOUT);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new IOException("Interrupted");
				}
				// Any non-null line counts as an answer; its content is not checked.
				if (response.get() == null) {
					throw new IOException("Reply timeout");
				}
			} catch (IOException e) {
				logger.warn("Pi-Leds error", e);
			} finally {
				// Cleared so that lines arriving later are ignored by the reader thread.
				response = null;
			}
		}
	}

	public String getModelName() {
		return "Светодиоды на Rapsberry";
	}

	/**
	 * Uses the same send-and-wait protocol as illuminate; blue with period 200, count 3 and 10
	 * LEDs sends "BLINK;0;0;255;200;3;10", and period and count are passed on unchecked.
	 */
	public void blink(Color color, int period, int count) {
		if (piThread == null || !piThread.isAlive()) {
			logger.warn("PI-LEDS: no connection");
			return;
		}
		synchronized (LOCK) {
			response = new AtomicReference<>();
			try {
				try {
					piThread.send("BLINK;" + color.getRed() + ";" + color.getGreen() + ";" + color.getBlue() + ";" + period + ";" + count + ";" + config.getLeds());
				} catch (IOException e) {
					throw new IOException("Error sending data to PI-Leds", e);
				}
				try {
					LOCK.wait(DEFAULT_TIMEOUT);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new IOException("Interrupted");
				}
				if (response.get() == null) {
					throw new IOException("Reply timeout");
				}
			} catch (IOException e) {
				logger.warn("Pi-Leds error", e);
			} finally {
				response = null;
			}
		}
	}

	/**
	 * While the reader thread is alive, the state it maintains is reported, so a thread that is
	 * still retrying the connect gives NO_LINK.
	 */
	public synchronized State getDeviceState() {
		if (piThread == null || !piThread.isAlive()) {
			return State.NO_LINK;
		}
		return state;
	}

	public void open() throws DeviceNotFoundException {
		if (config.getUrl() == null) {
			throw new DeviceNotFoundException("Address/port is not set");
		}
		int n = config.getUrl().indexOf(':');
		if (n == -1) {
			throw new DeviceNotFoundException("Incorrect URL");
		}
		final String address = config.getUrl().substring(0, n);
		final int port;
		try {
			// NumberFormatException is an IllegalArgumentException, so both non-numeric and
			// out-of-range ports become DeviceNotFoundException.
			port = Integer.parseInt(config.getUrl().substring(n + 1));
			if (port < 0 || port > 65535)
				throw new IllegalArgumentException("Port out of range");
		} catch (IllegalArgumentException e) {
			throw new DeviceNotFoundException("Incorrect port", e);
		}
		state = State.NO_LINK;
		// open does not connect itself; it returns once the thread is started, and connection
		// failures are retried in the background.
		piThread = new PiThread(address, port);
		piThread.start();
	}

	public void close() {
		if (piThread != null) {
			piThread.disconnect();
		}
	}

	private void readCert() throws ConfigurationException {
		// Both resources come from the classpath, and try-with-resources closes them on every
		// path.
		try (InputStream certStream = getClass().getClassLoader().getResourceAsStream("ca.crt"); InputStream keyStream = getClass().getClassLoader().getResourceAsStream("tso.p12")) {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			X509Certificate caCert = (X509Certificate) cf.generateCertificate(certStream);
			// The constructor fails unless the bundled CA certificate carries exactly this serial
			// number.
			if (!caCert.getSerialNumber().equals(new BigInteger("16221409482537541133"))) {
				throw new ConfigurationException("Incorrect CA certificate");
			}
			KeyStore keystore = KeyStore.getInstance("PKCS12");
			char[] key = {'K', 'E', 'Y', 'S', 'T', 'O', 'R', 'E', '_', 'P', 'A', 'S', 'S', 'W', 'O', 'R', 'D'};
			// The same char array unlocks both the store and its private key.
			keystore.load(keyStream, key);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keystore, key);
			// Trust only servers whose certificates chain up to the bundled CA
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with nulls creates an empty store, which is required before
			// setCertificateEntry can be called.
			trustStore.load(null, null);
			trustStore.setCertificateEntry("ca", caCert);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(trustStore);
			TrustManager[] trustManagers = tmf.getTrustManagers();
			final SSLContext ctx = SSLContext.getInstance("TLSv1.2");
			// The key managers present the client certificate, so the server can authenticate this
			// side as well.
			ctx.init(kmf.getKeyManagers(), trustManagers, SecureRandom.getInstanceStrong());
			socketFactory = ctx.getSocketFactory();
		} catch (GeneralSecurityException e) {
			throw new ConfigurationException("Security error", e);
		} catch (IOException e) {
			throw new ConfigurationException("Data corrupted", e);
		}
	}

	/**
	 * Every connection attempt of the reader thread goes through this method, so a subclass can
	 * change how sockets are made.
	 */
	protected Socket createSocket(String address, int port) throws IOException {
		return socketFactory.createSocket(address, port);
	}

	/**
	 * Owns the socket and loops through connect, read and close until it is interrupted.
	 */
	private class PiThread extends Thread {
		private String address;
		private int port;
		private Socket socket;

		private PiThread(final String address, final int port) {
			this.address = address;
			this.port = port;
		}

		public void disconnect() {
			// Interrupt is set first, so that once closing the socket unblocks readLine in run the
			// loop sees the flag and stops.
			interrupt();
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (IOException ignore) {
			}
		}

		/**
		 * Called by command threads while they hold LOCK; it writes a CRLF-terminated line in the
		 * platform default charset and fails with "Not connected" until the first socket exists.
		 */
		public void send(final String cmd) throws IOException {
			if (socket == null) {
				throw new IOException("Not connected");
			} else {
				logger.trace("PI-LEDS <- {}", cmd);
				socket.getOutputStream().write((cmd + "\r\n").getBytes());
			}
		}

		@Override
		public void run() {
			while (!isInterrupted()) {
				// Reset at every attempt, so a lost connection shows as NO_LINK until the
				// reconnect succeeds.
				state = IlluminationDevice.State.NO_LINK;
				try {
					socket = createSocket(address, port);
				} catch (IOException e) {
					logger.trace("Error connecting to raspberry to " + address + ":" + port, e);
					try {
						// Waits 10 seconds before retrying; an interrupt from disconnect during
						// the sleep ends the thread.
						sleep(10000l);
					} catch (InterruptedException ex) {
						break;
					}
					continue;
				}
				state = IlluminationDevice.State.READY;
				logger.trace("Connected to raspberry: {}", socket.getRemoteSocketAddress());
				// readLine blocks until a line arrives, the stream ends or the socket is closed;
				// then the finally block closes the socket and the outer loop reconnects unless
				// interrupted.
				try (final BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"))) {
					String line;
					while ((line = reader.readLine()) != null) {
						logger.trace("PI-LEDS -> {}", line);
						// Delivering under LOCK keeps the set-and-notify from interleaving with a
						// command installing or clearing response.
						synchronized (LOCK) {
							if (response != null) {
								response.set(line);
								LOCK.notifyAll();
							}
						}
					}
				} catch (IOException e) {
					// ignore
				} finally {
					try {
						socket.close();
					} catch (IOException e) {
						// ignore
					}
					logger.trace("Disconnected from raspberry: {}", socket.getRemoteSocketAddress());
				}
			}
		}
	}

	@Override
	public DeviceConfigPanel getConfigPanel() {
		return new PiLedsDeviceConfig();
	}

	/**
	 * Reads its initial values from the enclosing device's config field.
	 */
	private class PiLedsDeviceConfig extends DeviceConfigPanel {
		private JTextField tfAddress, tfPort;
		private JSpinner spinLeds;

		public PiLedsDeviceConfig() {
			super(new MigLayout(""));
			JPanel panelAddress = new JPanel(new MigLayout());
			panelAddress.add(new JLabel(Configurator.getString("captions.ip_address")));
			panelAddress.add(new JLabel(Configurator.getString("captions.ip_port")), "wrap");
			tfAddress = new JTextField(10);
			panelAddress.add(tfAddress, "grow");
			tfPort = new JTextField(4);
			panelAddress.add(tfPort);
			add(panelAddress, "wrap");
			JPanel panelLeds = new JPanel(new MigLayout());
			panelLeds.add(new JLabel(Configurator.getString("captions.leds_in_stripe")));
			// Starts at 10, allows 1 to 64, in steps of 1.
			spinLeds = new JSpinner(new SpinnerNumberModel(10, 1, 64, 1));
			panelLeds.add(spinLeds);
			add(panelLeds, "wrap");
			if (config != null && config.getUrl() != null) {
				int n = config.getUrl().indexOf(':');
				if (n != -1) {
					tfAddress.setText(config.getUrl().substring(0, n));
					tfPort.setText(config.getUrl().substring(n + 1));
				}
				// A stored count of zero or less keeps the spinner at its default of 10.
				if (config.getLeds() > 0) {
					spinLeds.setValue(config.getLeds());
				}
			}
		}

		@Override
		public void saveChanges(final Object config) throws ConfigurationException {
			XmlIllumination cfg = (XmlIllumination) config;
			if (cfg.isEnabled()) {
				try {
					// The port text is parsed untrimmed, so surrounding spaces make it invalid
					// even though the saved URL trims them.
					int port = Integer.parseInt(tfPort.getText());
					if (port < 0 || port > 65535) {
						throw new ConfigurationException(Configurator.getString("msg.incorrect_ip_port"));
					}
				} catch (IllegalArgumentException e) {
					throw new ConfigurationException(Configurator.getString("msg.incorrect_ip_port"));
				}
				try {
					// Resolution failure, for a bad literal or an unknown name, marks the address
					// invalid; the resolved value itself is discarded.
					Inet4Address.getByName(tfAddress.getText());
				} catch (UnknownHostException e) {
					throw new ConfigurationException(Configurator.getString("msg.incorrect_ip_address"));
				}
				cfg.setUrl(tfAddress.getText().trim() + ":" + tfPort.getText().trim());
				cfg.setLeds(((Number) spinLeds.getValue()).intValue());
			}
		}

		@Override
		public void applyDetectedSettings(final Object config) {

		}
	}
}
