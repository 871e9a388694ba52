/*
 * Drives a cup dispenser on a networked board over a line-based TLS protocol. The constructor
 * builds a mutual-TLS socket factory from bundled resources. open parses "host:port" from the
 * configuration and starts a background thread that keeps reconnecting. Each command method is
 * synchronized, sends one text line, and then waits on LOCK for the reader thread to place the
 * next received line in the shared response slot. dispenseCup expects two replies, a quick
 * acknowledgement and then the final result. getDeviceState expects one reply.
 */
package net.garvetra.tso.hw.cups.drivers;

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
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.config.app.Configurator;
import net.garvetra.tso.config.app.DeviceConfigPanel;
import net.garvetra.tso.config.jaxb.main.XmlCupsDispenser;
import net.garvetra.tso.hw.ConfigurableDevice;
import net.garvetra.tso.hw.DeviceNotFoundException;
import net.garvetra.tso.hw.cups.CupDispenseException;
import net.garvetra.tso.hw.cups.CupsDispenser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PiCups implements CupsDispenser, ConfigurableDevice {
	private Logger logger = LoggerFactory.getLogger(getClass());
	/**
	 * Timeouts for LOCK.wait, in milliseconds: 500 for a quick reply, 10000 for the end of a
	 * mechanical dispense.
	 */
	private static final long DEFAULT_TIMEOUT = 500;
	private static final long DISPENSE_TIMEOUT = 10000;
	private XmlCupsDispenser config;
	private SocketFactory socketFactory;
	private State state = State.NO_LINK;
	/**
	 * Reply slot shared with the reader thread. It is non-null only while a command is waiting,
	 * and lines that arrive while it is null are dropped.
	 */
	private AtomicReference<String> response = null;
	
	private PiThread piThread;
	/**
	 * Monitor for response and for the wait/notifyAll handshake between the command methods and
	 * PiThread.
	 */
	private Object LOCK = new Object(); 
	
	public PiCups(XmlCupsDispenser config) throws ConfigurationException {
		this.config = config;
		// Builds the socket factory now, so a bad certificate or key store fails construction
		// instead of the first connect.
		readCert(); 
	}
		
	@Override
	public String getModelName() {
		return "Автовыдача на Rapsberry";
	}
	
	@Override
	public boolean isSystemCompatible(String os, String arch) {	
		return true;
	}
	
	@Override
	public void close() {
		if(piThread!=null)
			piThread.disconnect();
	}
	
	@Override
	public void open() throws DeviceNotFoundException {
		if(config.getUrl()==null)
			throw new DeviceNotFoundException("Address/port is not set");
		
		// Splits at the first colon: "host:5000" gives address "host" and port 5000.
		int n = config.getUrl().indexOf(':');
		if(n==-1)
			throw new DeviceNotFoundException("Incorrect URL");

		String address = config.getUrl().substring(0,n);
		int port;
		try {
			port = Integer.parseInt(config.getUrl().substring(n+1));
		}catch(IllegalArgumentException e) {
			throw new DeviceNotFoundException("Incorrect port", e);
		}
		
		state = State.NO_LINK;
		// Connecting happens on the new thread, so open returns before a link exists. Until the
		// socket is set, send throws IOException.
		piThread = new PiThread(address, port);
		piThread.start();
	}
	
	@Override
	public synchronized boolean dispenseCup() throws CupDispenseException {
		if(piThread==null || !piThread.isAlive())
			throw new CupDispenseException("No connection");
		synchronized(LOCK) {
			// A fresh slot is installed before sending, so only lines received after this point
			// can answer the command.
			response = new AtomicReference<String>();
			try {
				try {
					piThread.send("DISPENSE");
				} catch( IOException e) {
					logger.trace("Error sending data to PI-CUPS", e);
					throw new CupDispenseException("Network exception: " + e.getMessage());
				}
				// first reply is expected quickly, then the final result after dispensing
				try {
					// wait releases LOCK, which lets the reader thread enter its synchronized
					// block, store the line and notify.
					LOCK.wait(DEFAULT_TIMEOUT);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new CupDispenseException("Interrupted");
				}
				if(response.get()==null)
					throw new CupDispenseException("Reply timeout 0");
				
				// The acknowledgement is discarded without inspecting it, so the second wait
				// succeeds only when a further line arrives.
				response.set(null);
				try {
					LOCK.wait(DISPENSE_TIMEOUT);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new CupDispenseException("Interrupted");
				}
				if(response.get()==null)
					throw new CupDispenseException("Reply timeout 1");
				
				return parseDispenseReply(response.get());
			}
			finally {
				// Resetting to null makes the reader ignore late lines once this command has
				// returned or failed.
				response = null;
			}
		}
	}
	
	/**
	 * Expects exactly three ";"-separated fields. "X;0;ok" returns true, and "X;3;jam" throws with
	 * message "jam". Because split drops trailing empty strings, "X;3;" yields two fields and is
	 * reported as unparsable.
	 */
	private boolean parseDispenseReply(String reply) throws CupDispenseException {
		Main.logger.debug("parseDispenseReply {}", reply);
		String fields[] = reply.split(";");
		if(fields.length!=3)
			throw new CupDispenseException("Unparsable reply");
		if(fields[1].equals("0"))
			return true;
		else
			throw new CupDispenseException(fields[2]);
	}

	@Override
	public synchronized State getDeviceState() {
		if(piThread==null || !piThread.isAlive())
			return State.NO_LINK;
		synchronized(LOCK) {
			try {
				response = new AtomicReference<String>();
				try {
					piThread.send("AVAIL");
				} catch( IOException e) {
					logger.trace("Error sending data to PI-CUPS", e);
					return State.NO_LINK;
				}
				try {
					LOCK.wait(DEFAULT_TIMEOUT);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return State.NO_LINK;
				}
				if(response.get()==null)
					return State.NO_LINK;
				
				// Only the prefix is compared, so "AVAIL;1" gives READY and "AVAIL;0" or any other
				// line gives NO_CUPS. A missing reply was already mapped to NO_LINK above.
				return response.get().startsWith("AVAIL;1") ? State.READY : State.NO_CUPS;
			} finally {
				response = null;
			}
		}
	}

	private void readCert() throws ConfigurationException {
        	try (InputStream certStream = getClass().getClassLoader().getResourceAsStream("ca.crt")) {
        		try (InputStream keyStream = getClass().getClassLoader().getResourceAsStream("tso.p12")) {
					CertificateFactory cf = CertificateFactory.getInstance("X.509");
	                X509Certificate caCert = (X509Certificate)cf.generateCertificate(certStream);
	                // Construction is rejected unless the bundled CA certificate has exactly this
	                // serial number.
	                if(!caCert.getSerialNumber().equals (new BigInteger("16221409482537541133")))
	                		throw new ConfigurationException("Incorrect CA certificate");
	                
	                // Client key material from the bundled PKCS12 file is presented when the
	                // server asks for a client certificate.
	                KeyStore keystore = KeyStore.getInstance("PKCS12");
	                char []key = "KEYSTORE_PASSWORD".toCharArray();
	                keystore.load (keyStream, key);
	                KeyManagerFactory kmf = KeyManagerFactory.getInstance (KeyManagerFactory.getDefaultAlgorithm());
	                kmf.init (keystore, key);
	                
	                // trust only servers signed by the bundled CA
	                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
	                // Loading with null initialises an empty store, which must be done before
	                // setCertificateEntry can be called.
	                trustStore.load(null, null);
	                trustStore.setCertificateEntry("ca", caCert);
	                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
	                tmf.init(trustStore);
	                TrustManager [] trustManagers = tmf.getTrustManagers();

	                SSLContext ctx = SSLContext.getInstance("TLSv1.2");
	                ctx.init( kmf.getKeyManagers(), trustManagers, SecureRandom.getInstanceStrong());
	
	                socketFactory = ctx.getSocketFactory();
        		}
        	}
        	catch(GeneralSecurityException e) {
        		throw new ConfigurationException("Security error", e);
        	}
        	catch(IOException e) {
        		throw new ConfigurationException("Data corrupted", e);
        	}
	}

	/**
	 * Protected so a subclass can supply a different socket.
	 */
	protected Socket createSocket(String address, int port) throws IOException {
		return socketFactory.createSocket(address, port);
	}	
	
	/**
	 * Connection loop: it connects, reads lines until the stream ends or fails, closes the socket,
	 * and starts over until interrupted.
	 */
	private class PiThread extends Thread {
		private String address;
		private int port;
		private Socket socket;
		
		private PiThread(String address, int port) {
			this.address = address;
			this.port = port;
		}
		
		public void disconnect() {
			// The interrupt stops the loop or the retry sleep. Closing the socket unblocks a
			// pending readLine so that run can reach its isInterrupted check.
			interrupt();
			if(socket!=null) {
				try {
					socket.close();
				} catch (IOException e) {}
			}
		}

		public void send(String cmd) throws IOException {
			if(socket==null)
				throw new IOException("Not connected");
			logger.trace("PI-CUPS <- {}", cmd);
			socket.getOutputStream().write((cmd+"\r\n").getBytes());
		}
		
		@Override
		public void run() {
			
			while(!isInterrupted()) {
				state = CupsDispenser.State.NO_LINK;
				try {
					socket = createSocket(address, port);
				} catch (IOException e) {
					logger.trace("Error connecting to raspberry to " + address+":"+port, e);
					// Retries every 10 s. An interrupt during the sleep ends the thread.
					try { sleep(10000);} catch (InterruptedException e1) { break;}
					continue;
				}
		
				state = CupsDispenser.State.READY;
				logger.trace("Connected to raspberry: {}", socket.getRemoteSocketAddress());

				try (BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"))) {
					String line;
					while( (line = reader.readLine()) != null) {
						logger.trace("PI-CUPS -> {}", line);
						// A line is stored only while a command is waiting, and an unread earlier
						// line is overwritten by a newer one.
						synchronized(LOCK) {
							if(response!=null) {
								response.set(line);
								LOCK.notifyAll();
							}
						}
					}
				} catch ( IOException e) {
				} finally {
					// After closing, the outer loop reconnects unless the thread has been
					// interrupted.
					try { socket.close(); } catch (IOException e) {}
					logger.trace("Disconnected from raspberry: {}", socket.getRemoteSocketAddress());
				}
			}
		}
	}

	@Override
	public DeviceConfigPanel getConfigPanel() {
		return new PiCupsConfigPanel();
	}

	private class PiCupsConfigPanel extends DeviceConfigPanel {
		private JTextField tfAddress;
		private JTextField tfPort;
		
		public PiCupsConfigPanel() {
			super(new MigLayout(""));
			JPanel panelAddress = new JPanel(new MigLayout());
			panelAddress.add(new JLabel(Configurator.getString("captions.ip_address")));
			panelAddress.add(new JLabel(Configurator.getString("captions.ip_port")), "wrap");
			tfAddress = new JTextField(10);
			panelAddress.add(tfAddress, "grow");
			tfPort = new JTextField(4);
			panelAddress.add(tfPort);
			add(panelAddress, "wrap");
			// Prefills the fields from the stored "address:port". A value without a colon leaves
			// both fields empty.
			if(PiCups.this.config!=null && PiCups.this.config.getUrl()!=null) {
				int n = PiCups.this.config.getUrl().indexOf(':');
				if(n!=-1) {
					tfAddress.setText(PiCups.this.config.getUrl().substring(0,n));
					tfPort.setText(PiCups.this.config.getUrl().substring(n+1));
				}
			}
		}

		@Override
		public void saveChanges(Object config) throws ConfigurationException {
			try {
				int port = Integer.parseInt(tfPort.getText());
				// Port must be within 0 to 65535, so "70000" is rejected here and "abc" or "" by
				// the catch below.
				if(port<0 || port>65535)
					throw new ConfigurationException(Configurator.getString("msg.incorrect_ip_port"));
			}catch(IllegalArgumentException e) {
				throw new ConfigurationException(Configurator.getString("msg.incorrect_ip_port"));
			}
			try {
				// The lookup accepts any resolvable host name as well as a dotted address. The
				// stored URL is the trimmed address and port joined by ":".
				Inet4Address.getByName(tfAddress.getText());
			} catch (UnknownHostException e) {
				throw new ConfigurationException(Configurator.getString("msg.incorrect_ip_address"));
			}
			((XmlCupsDispenser)config).setUrl(tfAddress.getText().trim() + ":" + tfPort.getText().trim());			
		}

		@Override
		public void applyDetectedSettings(Object config) {}
	}
}
