/*
 * Switches relays on a remote host by sending text commands over a TLS socket that presents a
 * client certificate. The constructor loads the buzzer channel numbers and builds the socket
 * factory from a bundled CA certificate and PKCS12 keystore. open() parses "host:port" and starts
 * two threads. The control thread connects, retrying every 10 seconds, and logs incoming lines
 * until the link drops, then reconnects. The sender thread drains a command queue onto whichever
 * socket is current. setState() queues commands only while a socket exists, and close() stops both
 * threads; the socket field is shared across all three.
 */
package net.garvetra.tso.hw.relays.drivers;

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
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.config.app.Configurator;
import net.garvetra.tso.config.app.DeviceConfigPanel;
import net.garvetra.tso.config.jaxb.main.XmlRelayBlock;
import net.garvetra.tso.hw.ConfigurableDevice;
import net.garvetra.tso.hw.DeviceNotFoundException;
import net.garvetra.tso.hw.relays.RelayBlock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteRPI implements RelayBlock, ConfigurableDevice {

	private Logger logger = LoggerFactory.getLogger(getClass());
	
	private XmlRelayBlock config;
	private String address;
	private int port;
	/**
	 * Holds 1-based channel numbers, matching what the config panel saves; setState() adds 1
	 * before looking up a 0-based channel.
	 */
	private Set<Integer> buzzers = new HashSet<Integer>();
	
	private ControlThread controlThread;
	/**
	 * Assigned by the control thread and read by setState() and the sender thread, so commands go
	 * out on the latest connection.
	 */
	public Socket socket;
	/**
	 * Volatile so the control thread sees close() setting it; once set, the connect loop stops
	 * instead of reconnecting.
	 */
	private volatile boolean stopping;
	private Boolean statusResponse;
	/**
	 * Unbounded queue, so offer() in setState() never blocks or refuses; the sender thread blocks
	 * on take() until a command arrives.
	 */
	private LinkedBlockingQueue<String> output = new LinkedBlockingQueue<String>();
	private SenderThread senderThread;
	private SocketFactory socketFactory;
	
	public RemoteRPI(XmlRelayBlock config) throws ConfigurationException {
		this.config = config;
		if(config.getBuzzers() != null)
			buzzers.addAll(config.getBuzzers());
		readCert();
	}

	@Override
	public boolean isSystemCompatible(String os, String arch) {
		return true;
	}

	private void readCert() throws ConfigurationException {
		try(InputStream certIs = getClass().getClassLoader().getResourceAsStream("ca.crt")) {
			
			try(InputStream keyIs = getClass().getClassLoader().getResourceAsStream("tso.p12")) {
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				X509Certificate caCert = (X509Certificate)cf.generateCertificate(certIs);
				// The bundled CA certificate is rejected unless its serial number equals the
				// expected value.
				if(!caCert.getSerialNumber().equals(new BigInteger("16221409482537541133")))
					throw new ConfigurationException("Incorrect CA certificate");

				KeyStore keystore = KeyStore.getInstance("PKCS12");
				char[] key = "KEYSTORE_PASSWORD".toCharArray();
				keystore.load(keyIs, key);

				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(keystore, key);

				/** Certificates presented by the RPI relay are verified against the CA certificate */
				KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
				// Loading with null initialises an empty keystore, which must happen before
				// setCertificateEntry can add the CA.
				trustStore.load(null, null);
				trustStore.setCertificateEntry("ca", caCert);
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(trustStore);
				TrustManager[] trustManagers = tmf.getTrustManagers();
				SSLContext ctx = SSLContext.getInstance("TLSv1.2");
				// The key managers make the client present its keystore certificate during the
				// handshake, and the trust managers accept only servers chained to the CA.
				ctx.init(kmf.getKeyManagers(), trustManagers, SecureRandom.getInstanceStrong());
				socketFactory = ctx.getSocketFactory();
			}
		} catch(GeneralSecurityException err) {
			throw new ConfigurationException("Security error", err);
		} catch(IOException err) {
			throw new ConfigurationException("Data corrupted", err);
		}
	}

	/**
	 * Protected so a subclass can replace how the connection is made.
	 */
	protected Socket createSocket(String address, int port) throws IOException {
		return socketFactory.createSocket(address, port);
	}
	
	@Override
	public int getChannels() {
		return 3;
	}

	@Override
	public void open() throws DeviceNotFoundException {
		if(config.getUrl() == null)
			throw new DeviceNotFoundException("Address/port is not set");
		int colonIndex = config.getUrl().indexOf(':');
		if(colonIndex == -1)
			throw new DeviceNotFoundException("Incorrect URL");
		address = config.getUrl().substring(0, colonIndex);
		try {
			port = Integer.parseInt(config.getUrl().substring(colonIndex + 1));
			if(port < 0 || port > 65535)
				throw new IllegalArgumentException("Port out of range");
		} catch(IllegalArgumentException err) {
			throw new DeviceNotFoundException("Incorrect port", err);
		}

		// open() returns without waiting for a connection; setState() calls are ignored until the
		// control thread assigns the socket.
		controlThread = new ControlThread();
		controlThread.start();

		senderThread = new SenderThread();
		senderThread.start();
	}
	
	private class ControlThread extends Thread {
		@Override
		public void run() {
			try {
				while(!isInterrupted() && !stopping) {
					try {
						logger.info("Connecting to relay {}:{}...", address, port);
						socket = createSocket(address, port);
					} catch(IOException err) {
						logger.warn("Can't connect to the remote RPI relay", err);
						// An interrupt during the wait ends the loop; otherwise the next iteration
						// retries the connection.
						try { Thread.sleep(10000); } catch(InterruptedException error) { break; }
						continue;
					}
					
					logger.info("Connected to the relay RPI");
					try(
						BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
					) {
						String line;
						// readLine() returns null when the peer closes the connection. Closing the
						// reader then closes the socket's input stream and with it the socket, and
						// the outer loop reconnects.
						while((line = reader.readLine()) != null) {
							logger.trace("PI RELAY -> {}", line);
						}
					} catch(IOException err) {
						logger.warn("Disconnected from remote PI relay", err);
						// This path is also taken when close() closes the socket from another
						// thread, which unblocks the pending readLine().
						try { socket.close(); } catch(IOException error) {}
					}
				}
			} finally {
				if(socket != null) {
					try { socket.close(); } catch(IOException err) {}
				}
			}
		}
	}
	
	@Override
	public void close() {
		if(controlThread != null && controlThread.isAlive()) {
			stopping = true;
			// An interrupt alone does not wake a blocked socket read, so the socket is closed to
			// make readLine() fail; stopping is set first so the loop exits rather than
			// reconnecting.
			try {
				if(socket != null)
					socket.close();
			} catch(IOException err) {}
			controlThread.interrupt();
		}
		if(senderThread != null && senderThread.isAlive()) {
			// Interrupting wakes the sender thread from take(), which ends its loop.
			senderThread.interrupt();
		}
	}

	
	@Override
	public void setState(int channel, boolean open) {
		if(socket != null) {
			// The channel in the command stays 0-based: channel 1 with buzzers {2} gives
			// "OPEN;1;BUZZER", and channel 0 closing gives "CLOSE;0".
			String cmd = (open ? "OPEN;" : "CLOSE;") + channel;
			if(buzzers.contains(channel + 1))
				cmd += ";BUZZER";
			output.offer(cmd);
		}
	}

	private class SenderThread extends Thread {
		@Override
		public void run() {
			try {
				while(true) {
					String cmd = output.take();
					// A command taken while no socket exists is dropped, and a command whose write
					// fails is only logged, so neither is retried.
					if(socket != null) {
						logger.trace("PI RELAY <- {}", cmd);
						try {
							// Each command is one CRLF-terminated line encoded with the platform
							// default charset.
							socket.getOutputStream().write((cmd + "\r\n").getBytes());
						} catch(IOException err) {
							logger.warn("Error sending command to remote RPI", err);
						}
					}
				}
			} catch(InterruptedException err) {
			}
		}
	}
	
	@Override
	public DeviceConfigPanel getConfigPanel() {
		 return new RemoteRPIConfigPanel();
	}

	private class RemoteRPIConfigPanel extends DeviceConfigPanel {

		private JTextField tfAddress;
		private JTextField tfPort;
		/**
		 * Three checkboxes, matching the fixed channel count returned by getChannels().
		 */
		private JCheckBox cbBuzzers[] = new JCheckBox[3];
		
		public RemoteRPIConfigPanel() {
			super(new MigLayout());

			JPanel panelAddress = new JPanel(new MigLayout());
			panelAddress.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), Configurator.getString("captions.coffee.tele_address")));
			panelAddress.add(new JLabel(Configurator.getString("captions.ip_address")));
			panelAddress.add(new JLabel(Configurator.getString("captions.ip_port")), "wrap");
			tfAddress = new JTextField(10);
			panelAddress.add(tfAddress, "grow");
			tfPort = new JTextField(4);
			panelAddress.add(tfPort);
			add(panelAddress, "wrap");
			
			JPanel panelBuzzers = new JPanel(new MigLayout());
			panelBuzzers.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), Configurator.getString("captions.buzzers")));
			for(int i = 0; i < 3; i++) {
				cbBuzzers[i] = new JCheckBox(Configurator.getString("captions.buzzers.channel_n", i + 1));
				panelBuzzers.add(cbBuzzers[i]);
			}
			add(panelBuzzers, "wrap");

			// Pre-fills the fields by splitting the stored URL at its first colon, the same way
			// open() does; a URL without a colon leaves both fields empty.
			if(config != null && config.getUrl() != null) {
				int colonIndex = config.getUrl().indexOf(':');
				if(colonIndex != -1) {
					tfAddress.setText(config.getUrl().substring(0, colonIndex));
					tfPort.setText(config.getUrl().substring(colonIndex + 1));
				}
			}
			if(config != null && config.getBuzzers() != null && !config.getBuzzers().isEmpty()) {
				for(int i : config.getBuzzers()) {
					// Buzzer numbers outside 1 to 3 are skipped so they cannot index past the
					// checkbox array.
					if(i >= 1 && i <= cbBuzzers.length)
						cbBuzzers[i - 1].setSelected(true);
				}
			}
		}
		
		@Override
		public void saveChanges(Object config) throws ConfigurationException {
			try {
				// The port is parsed only to check that it is an integer; the value itself is
				// discarded.
				Integer.parseInt(tfPort.getText()); 
			} catch(IllegalArgumentException err) {
				throw new ConfigurationException(Configurator.getString("msg.incorrect_ip_port"));
			}
			try {
				// getByName resolves the text as an address or host name, and an
				// UnknownHostException makes the save fail.
				Inet4Address.getByName(tfAddress.getText());
			} catch(UnknownHostException err) {
				throw new ConfigurationException(Configurator.getString("msg.incorrect_ip_address"));
			}
			((XmlRelayBlock)config).setUrl(tfAddress.getText().trim() + ":" + tfPort.getText().trim());
			List<Integer> buzzers = new ArrayList<Integer>();
			for(int i = 0; i < cbBuzzers.length; i++)
				if(cbBuzzers[i].isSelected())
					buzzers.add(i + 1);
			((XmlRelayBlock)config).setBuzzers(buzzers.isEmpty() ? null : buzzers);
		}

		@Override
		public void applyDetectedSettings(Object config) {}
	}
	
}
