/*
 * Drives a remote ECR over the LAN through an HTTP API and exposes it as a printer driver. open
 * decrypts the stored API key and calls discoverServer. discoverServer port-scans neighbouring
 * IPv4 hosts with ConnectionTester tasks, and the first host whose "api" call accepts the key is
 * stored in remoteAddress and remotePort. Receipt creation, receipt status and readiness checks
 * then go through sendRequest and doSendRequest to that host. The inner config panel edits the
 * encrypted key and can rerun discovery with the typed key, overwriting the same shared address
 * and port fields.
 */
package net.garvetra.tso.hw.print.drivers;

import com.google.gson.Gson;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Utils;
import net.garvetra.tso.config.app.ConfigTask;
import net.garvetra.tso.config.app.Configurator;
import net.garvetra.tso.config.app.DeviceConfigPanel;
import net.garvetra.tso.config.jaxb.main.XmlPrinter;
import net.garvetra.tso.hw.ConfigurableDevice;
import net.garvetra.tso.hw.DeviceNotFoundException;
import net.garvetra.tso.hw.print.PrinterStatus;
import net.garvetra.tso.hw.print.drivers.impl.IRetailRequest;
import net.garvetra.tso.hw.print.drivers.impl.IRetailResponse;

public class RemoteECR extends BaseRemotePrinter implements ConfigurableDevice {

	/**
	 * Set by discovery and read by sendRequest and getStatus; the config panel runs detection in a
	 * background task, hence volatile. A null address or a zero port means there is no link.
	 */
	private volatile String remoteAddress;
	private volatile int remotePort;
	private int broadcastPort = 38008;
	private String broadcastAddress = "228.1.2.3";
	/**
	 * Plain-text key decrypted in open and sent as api_key on every request made through
	 * sendRequest.
	 */
	private String apiKey;

	public RemoteECR(XmlPrinter settings) {
		super(settings);
	}

	@Override
	public void open() throws DeviceNotFoundException {
		try {
			// Decoding as UTF-8 reverses saveChanges, which encrypts the key's UTF-8 bytes.
			apiKey = new String(Utils.decrypt(settings.getCloudSettings().getKey()), "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			throw new DeviceNotFoundException(e1.getMessage());
		}
		try {
			// An IllegalArgumentException here means a host answered but rejected the key. open
			// still completes, leaving the driver unlinked, so later requests fail with "No link
			// to the ECR".
			discoverServer(apiKey);
		} catch (IllegalArgumentException e) {
			logger.warn("Incorrect PIN code on remote ECR");
		}
		// remotePort stays 0 unless discovery accepted a host, so it serves as the found flag.
		if (remotePort > 0) {
			logger.info("Remote ECR was found at {}:{}", remoteAddress, remotePort);
		} else {
			logger.warn("Remote ECR was NOT found at start-up");
			
		}
		
	}

	/**
	 * Scans every host of the local IPv4 subnets on ports 53234-53236 and checks
	 * each open port with an API call using the given key.
	 * Throws IllegalArgumentException if an ECR was found but rejected the key.
	 */
	private void discoverServer(String key) {
		
		// Four threads run the probes. The found list is shared with every ConnectionTester and
		// guarded by synchronizing on it.
		ExecutorService pool = Executors.newFixedThreadPool(4);
		List<InetSocketAddress> found = new ArrayList<>();
		List<Runnable> tasks = new ArrayList<>();
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isLoopback() || !networkInterface.isUp()) {
					continue;
				}
				
				for(InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
					if (interfaceAddress.getAddress() instanceof Inet4Address) {
						byte[] ip = interfaceAddress.getAddress().getAddress();
						
						// Only the last octet varies, from 2 to 255, whatever the interface's
						// prefix length. Each IPv4 address therefore yields 254 hosts times 3
						// ports = 762 probes.
						for (int i = 2; i <= 255; i++) {
							// A fresh copy per host is needed because ConnectionTester keeps the
							// array reference; a shared buffer would make every task connect to
							// the last octet written.
							byte[] ipAddress = Arrays.copyOf(ip, 4);
							ipAddress[3] = (byte) i;
							for (int port = 53234; port <= 53236; port++) {
								tasks.add(new ConnectionTester(ipAddress, port, found));
							}
						}
					}
				}
			}
		} catch (SocketException e) {
			logger.warn("I/O error while discovering", e);
		}
		logger.debug("{} possible addresses to scan", tasks.size());
		tasks.forEach((t)->pool.submit(t));
		// Assumes each probe may use its full 100 ms connect timeout on one of 4 threads. For
		// example, 762 / 4 / 10 + 3 = 22 seconds with integer division.
		int secs = Math.max(1, tasks.size() / 4 / 10 + 3);
		// shutdown lets queued probes finish but accepts no new ones, so awaitTermination returns
		// early once all probes end and the remaining iterations pass without waiting.
		pool.shutdown();
		int nFound = 0;
		boolean incorrectPinFound = false;
		try {
			for (int i =0; i < secs; i++) {
				pool.awaitTermination(1, TimeUnit.SECONDS);
				synchronized (found) {
					// nFound counts entries already checked, so each open port is tried with the
					// key once, even as new ones arrive between polls.
					if (found.size() > nFound) {
						for (int j = nFound; j < found.size(); j++) {
							logger.debug("Found possible remote ECR at {}", found.get(j));
							try {
								// The "api" command with no parameters serves as a key check. Any
								// failure, such as a timeout or another service on that port, is
								// ignored and the next candidate is tried.
								IRetailResponse response = doSendRequest(found.get(j).getHostString(), found.get(j).getPort(), timeout, key, "api", Collections.emptyMap());
								if (response.status) {
									remoteAddress = found.get(j).getHostString();
									remotePort = found.get(j).getPort();
									// The first host that accepts the key wins; finally still
									// calls shutdownNow to drop the remaining probes.
									return;
								}
								incorrectPinFound = true;
								logger.debug("PIN is incorrect");
							} catch (Exception e) {
							}
						}
						nFound = found.size();
					}
				}
			}
			// Reached only if no host accepted the key. A rejection by any host becomes the
			// exception that open and autoDetectDevice use to report a wrong key; if no host
			// answered at all, the method just returns.
			if (incorrectPinFound) {
				throw new IllegalArgumentException("Incorrect PIN code");
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag, and discovery ends with nothing found.
			Thread.currentThread().interrupt();
		} finally {
			pool.shutdownNow();
		}
	}
	
	@Override
	protected IRetailResponse createReceipt(IRetailRequest request) throws IOException, APIException {
		return sendRequest("create", request);
	}

	@Override
	protected IRetailResponse checkReceiptStatus(String externalId) throws IOException, APIException {
		// Passed as a Map, so doSendRequest puts it in the query string of a GET request.
		Map<String, String> parameters = new HashMap<>();
		parameters.put("external_order_id", externalId);
		return sendRequest("getStatus", parameters);
	}
	
	/**
	 * A Map request becomes URL-encoded query parameters after api_key and is sent as GET; any
	 * other object is serialised by Gson into a JSON POST body. The timeout is in seconds. Returns
	 * null for HTTP 204 or 304, otherwise the parsed IRetailResponse.
	 */
	private IRetailResponse doSendRequest(String host, int port, int timeout, String apiKey, String command, Object request) throws IOException, APIException {
		try {
			StringBuilder params = new StringBuilder();
			params.append("api_key=");
			params.append(URLEncoder.encode(apiKey, "UTF-8"));
			String post = null;
			if (request instanceof Map) {
				for (Map.Entry<String, String> e : 	((Map<String, String>) request).entrySet()) {
					params.append("&");
					params.append(URLEncoder.encode(e.getKey(), "UTF-8"));
					params.append("=");
					params.append(URLEncoder.encode(e.getValue(), "UTF-8"));
				}
			} else {
				post = new Gson().toJson(request);
			}
			URL url = new URL(String.format("http://%s:%d/%s?%s", host, port, command, params.toString()));
			logger.trace("Request http://{}:{}/{}...", host, port, command);
			if (post != null) {
				logger.trace("POST data: {}", post);
			}
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection)  url.openConnection();
				connection.setDoInput(true);
				connection.setConnectTimeout(timeout * 1000);
				connection.setReadTimeout(timeout * 1000);
	
				connection.setDoOutput(post != null);
				connection.setRequestMethod(post == null ? "GET" : "POST");
				
				if (post != null) {
					byte[] postData       = post.getBytes("UTF-8");
					connection.setRequestProperty("Content-type", "application/json");
				    connection.setRequestProperty( "Content-length", Integer.toString( postData.length ));
					OutputStream output = connection.getOutputStream();
					output.write(postData);
				}
				
				// HttpURLConnection throws IOException here for error status codes, which the
				// catch below maps.
				InputStream input = connection.getInputStream();
				
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				byte[] byteBuf = new byte[4096];
				int nRead;
				while ((nRead = input.read(byteBuf)) > 0) {
					buf.write(byteBuf, 0, nRead);
				}
				// The response code is checked after the body is drained; 204 and 304 carry no
				// JSON to parse.
				if (connection.getResponseCode() == 304) {
					return null;
				}
				if (connection.getResponseCode() == 204) {
					return null;
				}
				logger.trace("Response: {}", new String(buf.toByteArray(), "UTF-8"));
				return new Gson().fromJson(new String(buf.toByteArray(), "UTF-8"), IRetailResponse.class);
			} catch(IOException e) {
				if (connection != null) {
					int responseCode = connection.getResponseCode();
					InputStream errorStream = connection.getErrorStream();
					if (errorStream != null) {
						ByteArrayOutputStream errBuf = new ByteArrayOutputStream();
						int b;
						while ((b = errorStream.read()) != -1) {
							errBuf.write(b);
						}
						logger.debug("Server response HTTP {}:\n {}", responseCode, new String(errBuf.toByteArray(), "UTF-8"));
						// 4xx codes become APIException and other codes become IOException, so
						// callers can tell a refused call from a transport failure.
						if (responseCode >= 400 && responseCode < 500) {
							throw new APIException(e.getMessage());
						} else {
							throw new IOException(e);
						}
					} else {
						if (responseCode >= 400 && responseCode < 500) {
							throw new APIException(e.getMessage());
						} else {
							throw e;
						}
					}
				} else{
					// A null connection means openConnection itself failed, so the original
					// exception propagates.
					throw e;
				}
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		} catch(MalformedURLException e) {
			// URL building sits outside the inner try, so a malformed URL lands here rather than
			// in the IOException handler, although MalformedURLException is an IOException.
			throw new IllegalArgumentException("Incorrect url");
		}
	}

	private IRetailResponse sendRequest(String command, Object request) throws IOException, APIException {
		// Each volatile field is read once into a local, so a concurrent rediscovery cannot change
		// the target during the call.
		String address = remoteAddress;
		int port = remotePort;
		if (address == null || port == 0) {
			throw new IOException("No link to the ECR");
		}
		return doSendRequest(address, port, timeout, apiKey, command, request);
	}

	@Override
	public void close() {
		super.close();
	}
	
	@Override
	public PrinterStatus getStatus() {
		if (remoteAddress == null) {
			return PrinterStatus.ioError;
		}
		try {
			// Mapping: a true status with ready gives ok; a false status or not ready gives
			// hardwareError; a transport failure gives ioError; a 4xx APIException is reported as
			// ok.
			IRetailResponse response = sendRequest("checkReady", Collections.EMPTY_MAP);
			if (response.status) {
				if (response.result.ready) {
					return PrinterStatus.ok;
				} else {
					return PrinterStatus.hardwareError;
				}
			}
			return PrinterStatus.hardwareError;
		} catch (IOException e) {
			logger.warn("Can't check remote ECR status", e);
			return PrinterStatus.ioError;
		} catch (APIException e) {
			return PrinterStatus.ok;
		}
	}

	@Override
	public String getModelName() {
		return "LAN ECR";
	}

	@Override
	public DeviceConfigPanel getConfigPanel() {
		return new RemoteECRConfigPanel();
	}

	
	private class RemoteECRConfigPanel extends DeviceConfigPanel {
		private static final long serialVersionUID = 1L;
		
		private JPasswordField editApiKey = new JPasswordField(15);
		private JButton btnCheck;
		
		public RemoteECRConfigPanel() {
			super(new MigLayout("fillx"));
			add(new JLabel(Configurator.getString("captions.fiscal_api_key")), "wrap");
			add(editApiKey, "wrap 10");
			// Prefills the field with the decrypted saved key; a decoding failure leaves it empty.
			if (settings != null && settings.getCloudSettings() != null && settings.getCloudSettings().getKey() != null) {
				try {
					editApiKey.setText(new String(Utils.decrypt(settings.getCloudSettings().getKey()), "UTF-8"));
				} catch (UnsupportedEncodingException e1) {}
			}
			btnCheck = new JButton(Configurator.getString("captions.detect"));
			add(btnCheck, "wrap");
			btnCheck.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Detection runs off the Swing thread through ConfigTask, and its result
					// message is shown in a dialog.
					ConfigTask.runBackground(new ConfigTask<String>() {
						public String run() throws Exception {
							return autoDetectDevice();
						}
						public void success(String value) {
							JOptionPane.showMessageDialog(Configurator.frame, value);
						}
						public void exception(Exception e) {
							logger.warn("Detection error", e);
							JOptionPane.showMessageDialog(Configurator.frame, Configurator.getString("msg.error", e.getMessage()));
						}
					});
				}
			});
		}
		
		@Override
		public void saveChanges(Object config) throws ConfigurationException {
			if (editApiKey.getText().isEmpty()) {
				throw new ConfigurationException(Configurator.getString("msg.enter_fiscal_api_key.share"));
			}
			XmlPrinter printer = (XmlPrinter) config;
			// A new cloud settings object replaces any existing one, so only the key is written.
			XmlPrinter.XmlCloudSettings xmlCloud = new XmlPrinter.XmlCloudSettings();
			printer.setCloudSettings(xmlCloud);
			try {
				xmlCloud.setKey(Utils.encrypt(editApiKey.getText().getBytes("UTF-8")));
			} catch (UnsupportedEncodingException e) {
			}
		}

		@Override
		public void applyDetectedSettings(Object config) {}
		
		
		public String autoDetectDevice() {
			boolean foundIncorrectKey = false;
			// Clears the driver's live link before scanning with the typed key. If nothing is
			// found, the driver keeps no address until a later discovery succeeds.
			remoteAddress = null;
			remotePort = 0;
			try {
				discoverServer(editApiKey.getText());
			} catch (IllegalArgumentException e) {
				foundIncorrectKey = true;
			}
			// A wrong key takes precedence over not found, matching discoverServer, which throws
			// only when no host accepted the key.
			if (foundIncorrectKey) {
				return Configurator.getString("msg.remote_ecr.incorrect_key");
			}
			if (remoteAddress == null) {
				return Configurator.getString("msg.remote_ecr.not_found");
			}
			return Configurator.getString("msg.remote_ecr.found");
		}
		
	}
	
	/**
	 * Makes one TCP connect attempt per host and port with a 100 ms timeout. A success adds the
	 * endpoint to the shared list, a failure adds nothing, and the socket is closed either way.
	 */
	private static class ConnectionTester implements Runnable {
		private List<InetSocketAddress> result;
		private byte[] address;
		private int port;

		private ConnectionTester(byte[] address, int port, List<InetSocketAddress> result) {
			this.address = address;
			this.port = port;
			this.result = result;
		}

		@Override
		public void run() {
			Socket socket = new Socket();
			try {
				socket.connect(new InetSocketAddress(InetAddress.getByAddress(address), port), 100);
				synchronized (result) {
					// Added under the list's lock because discoverServer reads and indexes the
					// list while probes are still running.
					result.add(new InetSocketAddress(InetAddress.getByAddress(address), port));
				}
			} catch (IOException e) {
			} finally {
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}
	};
	
}
