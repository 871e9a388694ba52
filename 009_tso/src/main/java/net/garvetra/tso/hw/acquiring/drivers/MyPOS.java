/*
 * Drives a serial card terminal for payments, refunds, pre-authorisations and reversals. Each
 * request runs on its own session thread that swaps Message objects with the terminal through
 * MyPOSTransport, while the transport's reader thread pushes incoming messages into the shared
 * responses queue through messageReceived. A session runs getStatus, the operation command, then
 * COMPLETE_TX in that order, stopping at the first failure, and reports accepted or declined to
 * the AcquringListener when it ends. When the terminal asks for host traffic at stage 4, the
 * session relays the payload over a TCP or TLS socket and returns the host's answer. startSession
 * opens the port and blocks only until the session reports its first status reply or a failure.
 */
package net.garvetra.tso.hw.acquiring.drivers;

import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Utils;
import net.garvetra.tso.config.app.DeviceConfigPanel;
import net.garvetra.tso.config.jaxb.main.XmlAcquiring;
import net.garvetra.tso.config.jaxb.main.XmlSerialSettings;
import net.garvetra.tso.config.jaxb.main.XmlSerialSettings.FlowControl;
import net.garvetra.tso.config.jaxb.main.XmlSerialSettings.Parity;
import net.garvetra.tso.config.jaxb.main.XmlSerialSettings.StopBits;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.hw.SerialDevice;
import net.garvetra.tso.hw.acquiring.AcquiringException;
import net.garvetra.tso.hw.acquiring.AcquringListener;
import net.garvetra.tso.hw.acquiring.CardMessageType;
import net.garvetra.tso.hw.acquiring.PosTerminal;
import net.garvetra.tso.hw.acquiring.SlipField;
import net.garvetra.tso.hw.acquiring.drivers.impl.MyPOSTransport;
import net.garvetra.tso.hw.acquiring.drivers.impl.MyPOSTransport.Message;
import net.garvetra.tso.hw.acquiring.drivers.impl.MyPOSTransport.MessageReceiver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyPOS extends SerialDevice implements PosTerminal, MessageReceiver
{
	protected Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * Filled by the transport's reader thread through messageReceived and drained by detectDevice
	 * or the active session thread. Both clear it before starting, so stale replies are not read
	 * as answers to new requests.
	 */
	private BlockingQueue<Message> responses;
	private MyPOSTransport transport;
	private String terminalId;
	private BaseSessionThread sessionThread;
	/**
	 * Keyed by the hex form of each certificate fingerprint, with the certificate bytes fetched
	 * from the terminal as the value. Entries persist across sessions, so later sessions skip
	 * GET_CERTIFICATE for fingerprints already held. A non-empty primary map makes the host tunnel
	 * use TLS.
	 */
	private Map<String, byte[]> primaryChain;
	private Map<String, byte[]> secondaryChain;
	/**
	 * Set to the SID of each session thread as it starts, before its outcome is known;
	 * autoreversal and pre-auth completion refer to it.
	 */
	private String lastOperationSID;

	/**
	 * Only creates the shared queue and the empty certificate caches; the port is opened later by
	 * startSession or handed to detectDevice.
	 */
	public MyPOS(XmlAcquiring settings)
	{
		responses = new LinkedBlockingDeque<>();
		primaryChain = new HashMap<>();
		secondaryChain = new HashMap<>();
	}

	/**
	 * Builds trust managers whose anchors are the cached certificates. load(null, null)
	 * initialises an empty in-memory keystore, and each non-null entry of both maps is parsed as
	 * X.509 under its hex fingerprint alias. The same fingerprint in both maps just overwrites one
	 * alias.
	 */
	private TrustManager[] getHostTrustManagers() throws GeneralSecurityException, IOException
	{
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		ks.load(null, null);
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		for (Entry<String, byte[]> e : primaryChain.entrySet())
			if (e.getValue() != null)
				ks.setCertificateEntry(e.getKey(), cf.generateCertificate(new ByteArrayInputStream(e.getValue())));
		for (Entry<String, byte[]> e : secondaryChain.entrySet())
			if (e.getValue() != null)
				ks.setCertificateEntry(e.getKey(), cf.generateCertificate(new ByteArrayInputStream(e.getValue())));
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		return tmf.getTrustManagers();
	}

	@Override
	public boolean canCancelSession()
	{
		return false;
	}

	/**
	 * Serial parameters offered for this terminal: 115200 baud, 8 data bits, no parity, one stop
	 * bit and no flow control.
	 */
	@Override
	protected int[] getCommonBaudRates()
	{
		return new int[] {115200};
	}

	@Override
	protected int[] getCommonDataBits()
	{
		return new int[] {8};
	}

	@Override
	protected Parity[] getCommonParities()
	{
		return new Parity[] {Parity.none};
	}

	@Override
	protected StopBits[] getCommonStopBits()
	{
		return new StopBits[] {StopBits.one};
	}

	@Override
	protected FlowControl getCommonFlowControl()
	{
		return FlowControl.none;
	}

	/**
	 * Replaces any previous session and starts a new one. A live previous thread is interrupted
	 * and given 2 seconds to end, and a previous transport reader must stop, otherwise the call
	 * fails. The port is then reopened and a new reader feeds messageReceived before the thread
	 * from threadCreator starts. The Function's argument is passed as null.
	 */
	private <R extends BaseSessionThread> void startSession(Function<Void, R> threadCreator) throws AcquiringException
	{
		logger.info("Starting acquiring session...");
		if (sessionThread != null && sessionThread.isAlive())
		{
			logger.warn("Previous session is still alive! cancelling...");
			sessionThread.interrupt();
			try
			{
				sessionThread.join(2000);
				if (sessionThread.isAlive())
					throw new AcquiringException("Previous acquiring session is not responding");
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				throw new AcquiringException("Interrupted");
			}
		}
		if (transport != null)
		{
			if (!transport.stopReader())
			{
				logger.warn("Couldn't legally stop MyPOS transport reader");
				throw new AcquiringException("Previous operation is not stopped yet");
			}
			transport = null;
		}
		try
		{
			// Reopens the port found during detection; every open failure is wrapped, so callers
			// see only AcquiringException.
			port = openPort(detected);
			transport = new MyPOSTransport(port);
		}
		catch (PortInUseException | UnsupportedCommOperationException | NoSuchPortException | IOException e)
		{
			throw new AcquiringException("Can't open port", e);
		}
		// The reader must run before the session thread starts, because the thread's first
		// GET_STATUS reply arrives through messageReceived.
		transport.startReader(this);

		sessionThread = threadCreator.apply(null);
		sessionThread.start();
		logger.info("Acquring session thread {} was created", sessionThread.getClass().getSimpleName());

		// Wait while the session thread is alive for it to report its initiation result
		while (sessionThread.initiationResult == null && sessionThread.isAlive())
		{
			if (sessionThread.initiationResult != null)
				break;
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				break;
			}
		}

		// initiationResult stays null if the thread died without reporting or if this wait was
		// interrupted. A Message means the terminal answered the first GET_STATUS, and the session
		// keeps running in the background after this method returns.
		if (sessionThread.initiationResult == null)
			throw new AcquiringException("Can't start payment session, pinpad timed out");
		else if (sessionThread.initiationResult instanceof AcquiringException)
			throw (AcquiringException) sessionThread.initiationResult;
		logger.info("Acquring session thread {} was started", sessionThread.getClass().getSimpleName());
	}

	@Override
	public synchronized void startSaleSession(AcquringListener listener, BigDecimal amount, Currency currency, String invoiceId) throws AcquiringException
	{
		startSession(v -> new SaleSessionThread(listener, amount, currency, invoiceId));
	}

	@Override
	public void stopSession()
	{

	}

	@Override
	public void startRefundSession(AcquringListener listener, String rrn, String invoiceId, Currency currency,
			BigDecimal amount, BigDecimal originalAmount) throws AcquiringException
	{
		startSession(v -> new RefundSessionThread(listener, rrn, amount, currency, invoiceId));
	}

	@Override
	public void startAutoreversalSession(AcquringListener listener, Currency currency, String invoiceId)
			throws AcquiringException
	{
		// Reverses the session whose SID was recorded last, and fails at once if no session thread
		// has started since this object was created.
		if (lastOperationSID == null)
			throw new AcquiringException("No success previous SID");
		startSession(v -> new ReversalLastSessionThread(listener, invoiceId, lastOperationSID));
	}

	@Override
	public void startPreAuthConfirmSession(AcquringListener listener, String rrn, String preAuthCode,
			String invoiceId, Currency currency, BigDecimal amount) throws AcquiringException
	{
		// Points SID_ORIGINAL at the SID of the last session started, sent together with the given
		// pre-authorisation code.
		startSession(v -> new PreAuthCompleteSessionThread(listener, rrn, amount, currency, invoiceId, lastOperationSID, preAuthCode));
	}

	@Override
	public void startPreAuthSession(AcquringListener listener, BigDecimal amount, Currency currency, String invoiceId)
			throws AcquiringException
	{
		startSession(v -> new PreAuthSessionThread(listener, amount, currency, invoiceId));
	}

	/**
	 * Probes a port by asking for status, using a transport of its own. Up to two GET_STATUS
	 * requests are sent, each waiting 5 seconds; an empty reply triggers REBOOT and a 20-second
	 * pause before the retry, and no reply at all ends detection. The port is accepted once a
	 * reply at stage 5 carries STATUS, and TERMINAL_ID is kept for getModelName.
	 */
	@Override
	public boolean detectDevice(SerialPort port)
	{
		// A transport left from a session or an earlier probe is stopped so its reader no longer
		// feeds the queue.
		if (transport != null)
		{
			transport.stopReader();
			transport = null;
		}
		try
		{
			transport = new MyPOSTransport(port);
			transport.startReader(this);
			responses.clear();
			// The current time in milliseconds is the SID; GET_STATUS and REBOOT within one probe
			// share it.
			String sid = Long.toString(System.currentTimeMillis());
			Message reply = null;
			for (int i = 0; i < 2; i++)
			{
				Message msg = new Message("GET_STATUS");
				msg.setSID(sid);
				transport.sendMessage(msg);
				reply = responses.poll(5, TimeUnit.SECONDS);
				if (reply == null)
					return false;
				if (!reply.isEmpty())
					break;
				// Got empty message, terminal may be frozen. Try REBOOT
				msg = new Message("REBOOT");
				msg.setSID(sid);
				transport.sendMessage(msg);
				Thread.sleep(20000);
			}
			if (reply == null)
				return false;
			Integer stage = reply.getInt("STAGE");
			if (stage == null)
				return false; // Incorrect reply
			// Intermediate replies carry TIMEOUT in seconds, which sets the wait for the next one;
			// for example, a reply with STAGE 3 and TIMEOUT 30 waits up to 30 seconds. A missing
			// field or a silent terminal ends detection with false.
			while (stage != 5)
			{
				Integer to = reply.getInt("TIMEOUT");
				if (to == null)
					return false;
				reply = responses.poll(to, TimeUnit.SECONDS);
				if (reply == null)
					return false;
				stage = reply.getInt("STAGE");
				if (stage == null)
					return false;
			}
			terminalId = reply.getProperty("TERMINAL_ID");
			String status = reply.getProperty("STATUS");
			if (status == null)
				return false; // Incorrect reply
			return true;
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		catch (IOException e)
		{
			logger.warn("I/O error", e);
			return false;
		}
		finally
		{
			// The finally block stops the probe's reader on every path; startSession builds its
			// own transport.
			if (transport != null)
			{
				transport.stopReader();
				transport = null;
			}
		}
		// Reached only after an interrupt, whose flag is restored above.
		return false;
	}

	@Override
	public String getModelName()
	{
		// For example, terminalId 12345678 gives "myPOS (TID: 12345678)"; before a successful
		// probe it is just "myPOS".
		return "myPOS" + (terminalId == null ? "" : " (TID: " + terminalId + ")");
	}

	@Override
	public void close()
	{
		// Stops the reader before the superclass close runs.
		if (transport != null)
		{
			transport.stopReader();
			transport = null;
		}
		super.close();
	}

	@Override
	public void messageReceived(Message message)
	{
		// Runs on the transport's reader thread; the unbounded queue hands each message to
		// whichever thread is polling.
		responses.add(message);
	}

	/**
	 * Holds the host socket that stays open across consecutive stage-4 requests within one
	 * session.
	 */
	private static class Tunnel
	{
		private Socket socket;

		public Tunnel(Socket socket)
		{
			this.socket = socket;
		}
	}

	/**
	 * Runs one terminal transaction; subclasses supply only getOperationCommand. The receive
	 * helper updates the stage, status and timeout fields, and each step reads them after every
	 * reply.
	 */
	private abstract class BaseSessionThread extends Thread
	{
		private AcquringListener listener;
		protected String invoiceId;
		/**
		 * Written by this thread and polled by the thread in startSession, hence volatile. It
		 * holds the first GET_STATUS reply on success, or the AcquiringException that ended the
		 * session before one arrived.
		 */
		private volatile Object initiationResult;
		private Tunnel tunnel = null;
		protected String sid;
		/**
		 * Seconds to wait for the next terminal reply and for host connect and read. Each reply's
		 * TIMEOUT resets it, but it never drops below 5.
		 */
		private int timeout = 5;
		/**
		 * Host address for tunnelling, taken from the first reply of an operation, completion or
		 * reversal when that reply carries IP.
		 */
		private String host = null;
		private int port = 0;
		private int stage;
		private int status;
		private String operationCommand;
		/**
		 * Set only when COMPLETE_TX reaches stage 5 with status 0; it decides whether run reports
		 * accepted or declined.
		 */
		private boolean complete;
		private Map<SlipField, String> slipFields = new HashMap<>();

		public BaseSessionThread(AcquringListener listener, String invoiceId)
		{
			this.listener = listener;
			this.invoiceId = invoiceId;

			setName("MyPOS acquiring");
			// Unchecked exceptions escaping run are reported as a decline with no slip fields.
			setUncaughtExceptionHandler((t, ex) -> {
				logger.warn("Unexpected exception in acquiring thread", ex);
				listener.transactionDeclined(new HashMap<>());
			});
		}

		/**
		 * Waits for the next reply and records its STAGE, STATUS and TIMEOUT in the fields. For
		 * example, TIMEOUT 3 gives a timeout of 5 and TIMEOUT 60 gives 60. A reply lacking STAGE
		 * or STATUS, or no reply within the wait, fails the session.
		 */
		private Message receive() throws AcquiringException
		{
			try
			{
				Message msg = responses.poll(timeout, TimeUnit.SECONDS);
				if (msg == null)
					throw new AcquiringException("No reply from pin pad");
				timeout = Math.max(5, msg.getInt("TIMEOUT", 5));
				stage = msg.getInt("STAGE", -1);
				status = msg.getInt("STATUS", -1);
				if (stage == -1 || status == -1)
					throw new AcquiringException("Incorrect reply from pin pad");
				return msg;
			}
			catch (InterruptedException e)
			{
				throw new AcquiringException("Processing interrupted");
			}
		}

		/**
		 * Cancels an unconfirmed earlier transaction by its SID, sent under this session's SID,
		 * then follows the reply stream. Stage-4 requests are tunnelled, stage 5 ends the loop and
		 * fails unless status is 0, and other stages are ignored.
		 */
		private void rollback(String originalSid) throws AcquiringException
		{
			listener.displayMessageString(TextResources.getString("msg.acquiring.auto_reversal"));
			// Stored so that tunnel replies during the cancellation name CANCEL_TX as their
			// method.
			operationCommand = "CANCEL_TX";
			Message msg = new Message(operationCommand);
			msg.setSID(sid);
			msg.setProperty("SID_ORIGINAL", originalSid);
			transport.sendMessage(msg);

			msg = receive();
			if (status != 0)
				throw new AcquiringException("Last transaction reversal error, status " + status);
			if (msg.get("IP") != null)
			{
				host = msg.getProperty("IP");
				port = msg.getInt("PORT", 0);
			}

			do
			{
				msg = receive();
				switch (stage)
				{
				case 4:
					tunnel(msg);
					break;
				case 5:
					if (status != 0)
						throw new AcquiringException("Last transaction reversal error, status " + status);
					logger.info("Transaction SID {} successfully reversed", originalSid);
					return;
				default:
					break;
				}
			}
			while (true);
		}

		/**
		 * The second reply must be at stage 5. Status 20 there means a previous transaction was
		 * left unconfirmed, and rollback cancels it before the session continues. Certificates
		 * named by fingerprint in PRIMARY_CHAIN are fetched into the caches, and SECONDARY_CHAIN
		 * is read only when a primary chain is present.
		 */
		private void getStatus() throws AcquiringException
		{
			Message msg = new Message("GET_STATUS");
			msg.setSID(sid);
			transport.sendMessage(msg);

			msg = receive();
			// Set before the status check, so startSession learns the terminal answered; a later
			// failure in this session then reaches the caller only through the listener.
			initiationResult = msg;
			if (status != 0)
				throw new AcquiringException("Initilization error, status " + status);

			msg = receive();
			if (stage != 5)
				throw new AcquiringException("Incorrect stage, expected 5");
			if (status == 20)
			{
				// Incomplete operation code. Initiate rollback
				logger.warn("Previous transaction was not confirmed. Rolling back...");

				rollback(msg.getProperty("SID_ORIGINAL"));

			}
			else if (status != 0)
				throw new AcquiringException("Initilization error, status " + status);

			if (msg.getBinaryArray("PRIMARY_CHAIN") != null)
			{
				for (byte[] chain : msg.getBinaryArray("PRIMARY_CHAIN"))
					loadCertificate(primaryChain, chain);
				if (msg.getBinaryArray("SECONDARY_CHAIN") != null)
					for (byte[] chain : msg.getBinaryArray("SECONDARY_CHAIN"))
						loadCertificate(secondaryChain, chain);
			}

			for (Entry<String, byte[]> e : secondaryChain.entrySet())
			{
				logger.trace("Secondary chain certificate {}: {}", e.getKey(),
						e.getValue() == null ? null : Utils.toHex(e.getValue(), null));
			}
		}

		/**
		 * Builds the transaction request. run calls it once at thread start only to learn the
		 * method name, and operation calls it again once sid is set.
		 */
		protected abstract Message getOperationCommand();

		/**
		 * Sends the transaction request and follows replies until stage 5. The first reply must
		 * have status 0 and may carry the host IP and PORT. Stages 11, 12 and 13 become operator
		 * prompts and stage 4 is tunnelled. Stage 5 with status 0 fills the slip fields from the
		 * reply; any other final status declines.
		 */
		private void operation() throws AcquiringException
		{
			Message msg = getOperationCommand();
			operationCommand = msg.getMethod();
			transport.sendMessage(msg);

			msg = receive();
			if (status != 0)
				throw new AcquiringException("Initilization error, status " + status);
			if (msg.get("IP") != null)
			{
				host = msg.getProperty("IP");
				port = msg.getInt("PORT", 0);
			}

			do
			{
				msg = receive();
				switch (stage)
				{
				case 4:
					listener.displayMessage(CardMessageType.sending);
					tunnel(msg);
					break;
				case 11:
					listener.displayMessage(CardMessageType.insertCard);
					break;
				case 12:
					listener.displayMessageString(TextResources.getString("msg.acquiring.look_at_pinpad"));
					break;
				case 13:
					listener.displayMessage(CardMessageType.enterPin);
					break;
				case 5:
					if (status != 0)
						throw new AcquiringException("Declined, status " + status);
					slipFields.put(SlipField.authCode, msg.getProperty("AUTH_CODE"));
					slipFields.put(SlipField.responseCode, msg.getProperty("APPROVAL"));
					slipFields.put(SlipField.hostProcessingDate, msg.getProperty("TX_DATE_LOCAL") + " "
							+ msg.getProperty("TX_TIME_LOCAL"));
					slipFields.put(SlipField.RRN, msg.getProperty("RRN"));
					slipFields.put(SlipField.terminalId, msg.getProperty("TERMINAL_ID"));
					slipFields.put(SlipField.lastFourDigits, msg.getProperty("PAN_MASKED"));
					slipFields.put(SlipField.emvAID, msg.getProperty("AID"));
					slipFields.put(SlipField.emvApplication, msg.getProperty("AID_NAME"));
					slipFields.put(SlipField.emvCVR, msg.getProperty("CVM"));
					return;
				default:
					break;
				}
			}
			while (true);
		}

		/**
		 * Confirms the transaction with SID_ORIGINAL set to sid and its own SID as sid plus
		 * "_CTX", so sid 123 is confirmed as 123_CTX. Replies are handled as in operation, and
		 * success sets complete.
		 */
		private void complete() throws AcquiringException
		{
			listener.displayMessage(CardMessageType.waiting);

			operationCommand = "COMPLETE_TX";
			Message msg = new Message(operationCommand);
			msg.setProperty("SID_ORIGINAL", sid);
			msg.setSID(sid + "_CTX");
			transport.sendMessage(msg);

			msg = receive();
			if (status != 0)
				throw new AcquiringException("Transaction completion error, status " + status);
			if (msg.get("IP") != null)
			{
				host = msg.getProperty("IP");
				port = msg.getInt("PORT", 0);
			}

			do
			{
				msg = receive();
				switch (stage)
				{
				case 4:
					listener.displayMessage(CardMessageType.sending);
					tunnel(msg);
					break;
				case 5:
					if (status != 0)
						throw new AcquiringException("Transaction completion error, status " + status);
					logger.info("Transaction SID successfully completed");
					complete = true;
					return;
				default:
					break;
				}
			}
			while (true);
		}

		/**
		 * Skips the request when the cache already holds non-null bytes under the fingerprint's
		 * hex form. Otherwise it reads replies until one has STAGE 5 and stores its CERT bytes; a
		 * silent terminal ends the wait through receive's timeout.
		 */
		private void loadCertificate(Map<String, byte[]> chain, byte[] fingerprint) throws AcquiringException
		{
			String hex = Utils.toHex(fingerprint, null);
			if (chain.get(hex) != null)
				return; // Already loaded

			Message msg = new Message("GET_CERTIFICATE");
			msg.setSID(sid);
			msg.setProperty("FINGERPRINT", fingerprint);
			transport.sendMessage(msg);

			do
			{
				msg = receive();
				if (msg.getInt("STAGE") == 5)
					break;
			}
			while (true);

			chain.put(hex, msg.getBinary("CERT"));
		}

		@SuppressWarnings("unused")
		private void ping() throws AcquiringException
		{
			operationCommand = "PING";
			Message msg = new Message("PING");
			msg.setSID(sid);
			transport.sendMessage(msg);

			msg = receive();
			host = msg.getProperty("IP");
			port = msg.getInt("PORT");

			while (msg.getInt("STAGE") != 5)
			{
				if (stage == 4)
					tunnel(msg);
				msg = receive();
			}
		}

		/**
		 * Relays one stage-4 payload to the host, then answers the terminal with the current
		 * method, SID and stage. On success STATUS is 0, DATA holds the host's framed response and
		 * the connection stays open for the next request. A failure sends STATUS 15 with no DATA
		 * and drops the connection.
		 */
		private void tunnel(Message msg)
		{
			Message reply = new Message(operationCommand);
			reply.setSID(sid);
			reply.setProperty("STAGE", stage);
			boolean closeTunnel = true;

			try
			{
				Socket socket;
				if (tunnel == null)
				{
					// Connect socket
					if (host == null)
						throw new IOException("No host info");
					logger.debug("Connecting to {}:{}...", host, port);
					// TLS is used only once primary certificates have been cached, and its trust
					// managers come from those certificates.
					if (primaryChain.isEmpty())
						socket = new Socket();
					else
					{
						SSLContext sc = SSLContext.getInstance("SSL");
						sc.init(null, getHostTrustManagers(), new SecureRandom());
						socket = sc.getSocketFactory().createSocket();
					}
					// The connect timeout reuses the reply timeout in milliseconds, so 5 seconds
					// becomes 5000 ms.
					socket.connect(new InetSocketAddress(host, port), timeout * 1000);
					logger.debug("Connected to {}:{}", host, port);

					tunnel = new Tunnel(socket);
				}
				else
					socket = tunnel.socket;

				byte[] msgData = msg.getBinary("DATA");
				// Frames the payload with a two-byte big-endian length: 300 bytes (0x012C) gives
				// header bytes 1 and 44 and a 302-byte frame.
				byte[] data = new byte[msgData.length + 2];
				data[0] = (byte) (msgData.length >> 8);
				data[1] = (byte) msgData.length;
				System.arraycopy(msgData, 0, data, 2, msgData.length);
				logger.debug("Sending data ({} bytes)...", data.length);
				logger.trace("Message to host: {}", Utils.toHex(data, null));
				socket.getOutputStream().write(data);

				logger.debug("Receiving response...");
				InputStream is = socket.getInputStream();
				long rcvStart = System.currentTimeMillis();
				socket.setSoTimeout(timeout * 1000);
				int l1 = is.read();
				if (l1 == -1)
					throw new IOException("Host has terminated connection");
				int l2 = is.read();
				if (l2 == -1)
					throw new IOException("Host has terminated connection");
				// Rebuilds the host's length from two bytes and keeps the header in the buffer, so
				// the DATA sent to the terminal includes it; bytes 1 and 44 mean 300 payload bytes
				// in a 302-byte buffer.
				int len = (l1 << 8) | l2;
				byte[] response = new byte[len + 2];
				response[0] = (byte) l1;
				response[1] = (byte) l2;
				int nRead, rPos = 2;
				// Each read shrinks the socket timeout to what is left of the budget since
				// rcvStart. With timeout 5, after 1200 ms the next read may wait 3800 ms; once the
				// budget is spent it waits 1 ms, never 0, because 0 means no limit.
				while ((nRead = is.read(response, rPos, response.length - rPos)) > 0)
				{
					rPos += nRead;
					socket.setSoTimeout((int) Math.max(1, timeout * 1000 - System.currentTimeMillis() + rcvStart));
				}
				// A stream that ends before the announced length is treated as a dropped
				// connection.
				if (rPos < response.length)
					throw new IOException("Host has terminated connection");
				logger.trace("Received from host: {}", Utils.toHex(response, null));

				reply.setProperty("STATUS", 0);
				reply.setProperty("DATA", response);
				closeTunnel = false;
			}
			catch (SocketTimeoutException e)
			{
				logger.warn("Remote host timed out", e);
				reply.setProperty("STATUS", 15);
			}
			catch (IOException e)
			{
				logger.warn("Error communicating to acquiring host", e);
				reply.setProperty("STATUS", 15);
			}
			catch (GeneralSecurityException e)
			{
				logger.warn("Error communicating to acquiring host via SSL", e);
				reply.setProperty("STATUS", 15);
			}
			catch (Exception e)
			{
				logger.warn("Application error or incorrect pinpad request", e);
				reply.setProperty("STATUS", 15);
			}
			finally
			{
				// Any failure closes and forgets the connection, so the next stage-4 request
				// reconnects.
				if (closeTunnel)
				{
					if (tunnel != null && tunnel.socket != null)
					{
						logger.trace("Disconnected from the host");
						try
						{
							tunnel.socket.close();
						}
						catch (IOException e)
						{
						}
					}
					tunnel = null;
				}
			}
			transport.sendMessage(reply);
		}

		/**
		 * Uses the current time in milliseconds as the SID and records it as the last operation
		 * before any exchange. A failure before the first status reply goes to startSession
		 * through initiationResult. The finally block closes the host socket and reports accepted
		 * only if completion succeeded, otherwise declined with the slip fields gathered so far.
		 */
		@Override
		public void run()
		{
			logger.trace("MyPOS session was started");
			operationCommand = getOperationCommand().getMethod();
			StringBuilder slipReceipt = new StringBuilder();
			// Drops replies left over from detection or an earlier session.
			responses.clear();
			sid = Long.toString(System.currentTimeMillis());
			lastOperationSID = sid;
			try
			{
				getStatus();
				operation();
				complete();
			}
			catch (AcquiringException e)
			{
				logger.warn("Acquiring session is failed", e);
				if (initiationResult == null)
					initiationResult = e;
			}
			finally
			{
				if (tunnel != null && tunnel.socket != null)
					try
					{
						tunnel.socket.close();
					}
					catch (IOException e)
					{
					}
				if (complete)
					listener.transactionAccepted(slipFields, invoiceId, slipReceipt.toString());
				else
					listener.transactionDeclined(slipFields);
			}
		}
	}

	/* ******************** Acquiring session threads ********************* */
	private class SaleSessionThread extends BaseSessionThread
	{
		private BigDecimal amount;
		private Currency currency;

		public SaleSessionThread(AcquringListener listener, BigDecimal sum, Currency currency, String invoiceId)
		{
			super(listener, invoiceId);

			amount = sum;
			this.currency = currency;
		}

		@Override
		protected Message getOperationCommand()
		{
			// Rescales the amount to the currency's minor units: 12.5 with 2 fraction digits
			// becomes "12.50". With no rounding mode, more non-zero decimals than that throw
			// ArithmeticException. The currency goes as its ISO 4217 numeric code.
			Message msg = new Message("PURCHASE");
			msg.setSID(sid);
			msg.setProperty("AMOUNT", amount.setScale(currency.getDefaultFractionDigits()).toString());
			msg.setProperty("CURRENCY", currency.getNumericCode());
			msg.setProperty("REFERENCE", invoiceId);

			return msg;
		}

	}

	private class PreAuthSessionThread extends BaseSessionThread
	{
		private BigDecimal amount;
		private Currency currency;

		public PreAuthSessionThread(AcquringListener listener, BigDecimal sum, Currency currency, String invoiceId)
		{
			super(listener, invoiceId);

			amount = sum;
			this.currency = currency;
		}

		@Override
		protected Message getOperationCommand()
		{
			// Same request as a sale, but flagged with PREAUTH_TX 1 and sent without REFERENCE.
			Message msg = new Message("PURCHASE");
			msg.setSID(sid);
			msg.setProperty("AMOUNT", amount.setScale(currency.getDefaultFractionDigits()).toString());
			msg.setProperty("CURRENCY", currency.getNumericCode());
			msg.setProperty("PREAUTH_TX", 1);

			return msg;
		}

	}

	private class RefundSessionThread extends BaseSessionThread
	{
		private BigDecimal amount;
		private Currency currency;
		private String rrn;


		public RefundSessionThread(AcquringListener listener, String rrn, BigDecimal sum, Currency currency, String invoiceId)
		{
			super(listener, invoiceId);

			amount = sum;
			this.currency = currency;
			this.rrn = rrn;
		}

		@Override
		protected Message getOperationCommand()
		{
			// Carries the amount, currency and invoice reference in the same form as a sale.
			Message msg = new Message("REFUND");
			msg.setSID(sid);
			msg.setProperty("AMOUNT", amount.setScale(currency.getDefaultFractionDigits()).toString());
			msg.setProperty("CURRENCY", currency.getNumericCode());
			msg.setProperty("REFERENCE", invoiceId);

			return msg;
		}

	}

	private class PreAuthCompleteSessionThread extends BaseSessionThread
	{
		private BigDecimal amount;
		private Currency currency;
		private String rrn;
		private String originalSID;
		private String preAuthCode;


		public PreAuthCompleteSessionThread(AcquringListener listener, String rrn, BigDecimal sum, Currency currency, String invoiceId, String originalSID, String preAuthCode)
		{
			super(listener, invoiceId);

			amount = sum;
			this.currency = currency;
			this.rrn = rrn;
			this.originalSID = originalSID;
			this.preAuthCode = preAuthCode;
		}

		@Override
		protected Message getOperationCommand()
		{
			// Identifies the pre-authorised transaction by its SID and code; the amount goes in
			// COMPLETION_AMOUNT.
			Message msg = new Message("COMPLETE_PREAUTH");
			msg.setSID(sid);
			msg.setProperty("COMPLETION_AMOUNT", amount.setScale(currency.getDefaultFractionDigits()).toString());
			msg.setProperty("CURRENCY", currency.getNumericCode());
			msg.setProperty("SID_ORIGINAL", originalSID);
			msg.setProperty("PREAUTH_CODE", preAuthCode);

			return msg;
		}

	}
	private class ReversalLastSessionThread extends BaseSessionThread
	{
		private String originalSID;

		public ReversalLastSessionThread(AcquringListener listener, String invoiceId, String originalSID)
		{
			super(listener, invoiceId);

			this.originalSID = originalSID;
		}

		@Override
		protected Message getOperationCommand()
		{
			// Names the transaction to reverse only by SID_ORIGINAL; like every session it is
			// still followed by COMPLETE_TX.
			Message msg = new Message("REVERSAL");
			msg.setSID(sid);
			msg.setProperty("SID_ORIGINAL", originalSID);

			return msg;
		}

	}

	@Override
	public void doSettlement() throws AcquiringException
	{
	}

	@Override
	public boolean isSettlementRequired()
	{
		// Reports that this terminal needs no separate settlement step.
		return false;
	}

	@Override
	public String[] getAllowedServiceSlugs()
	{
		return new String[] { "external_plastic_cards", "external_plastic_nonitgerated" };
	}

	@Override
	public DeviceConfigPanel getConfigPanel()
	{
		return new MyPOSConfigPanel(super.getConfigPanel());
	}

	/**
	 * Wraps the inherited serial settings panel. Saving builds a new XmlSerialSettings from it and
	 * stores that on the config, which must be an XmlAcquiring.
	 */
	public class MyPOSConfigPanel extends DeviceConfigPanel
	{
		private DeviceConfigPanel serialPanel;

		public MyPOSConfigPanel(DeviceConfigPanel serialPanel)
		{
			super(new MigLayout("aligny top, alignx left"));

			this.serialPanel = serialPanel;
			add(serialPanel, "Center");
		}

		@Override
		public void saveChanges(Object config) throws ConfigurationException
		{
			XmlSerialSettings serial = new XmlSerialSettings();
			serialPanel.saveChanges(serial);

			((XmlAcquiring) config).setSerialSettings(serial);
		}

		@Override
		public void applyDetectedSettings(Object config)
		{
			serialPanel.applyDetectedSettings(config);
		}
	}
}
