package net.garvetra.tso.hw.acquiring.drivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.util.Currency;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.ixrenor.android.sdk.reader.rxtx.api.ISerialPort;
import com.ixrenor.android.sdk.reader.rxtx.api.SerialPortInUseException;
import com.ixrenor.android.sdk.reader.rxtx.qbang.RxTxSerialManagerQbang;

import net.garvetra.tso.config.jaxb.main.XmlAcquiring;
import net.garvetra.tso.config.jaxb.main.XmlSerialSettings;
import net.garvetra.tso.hw.acquiring.AcquringListener;
import net.garvetra.tso.hw.acquiring.CardMessageType;
import net.garvetra.tso.hw.acquiring.SlipField;
import stubs.gateway.GatewayStandIn;
import stubs.miura.MiuraStandIn;

/**
 * A card sale through Ixrenor on the Miura stand-in (behind a socat pty pair, found as a configured
 * serial port) and the gateway stand-in. Runs under Robolectric because okhttp takes its Android path
 * while android-all is on the class path.
 */
@RunWith(RobolectricTestRunner.class)
public class IxrenorTest {

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();
	// the same pty names for every test: the serial library lists its ports once
	@ClassRule
	public static final TemporaryFolder ptys = new TemporaryFolder();

	private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
	private GatewayStandIn gateway;
	private Process socat;
	private File hostEnd;

	@Before
	public void startStandIns() throws Exception {
		gateway = new GatewayStandIn(Ixrenor.MERCHANT_LOGIN, Ixrenor.MERCHANT_KEY, folder.newFolder("repository"));
		System.setProperty("ixrenor.gatewayUrl", "http://127.0.0.1:" + gateway.start(0));

		File readerEnd = new File(ptys.getRoot(), "ttyReader");
		hostEnd = new File(ptys.getRoot(), "ttyHost");
		socat = new ProcessBuilder("socat", "pty,link=" + readerEnd + ",raw,echo=0", "pty,link=" + hostEnd + ",raw,echo=0").start();
		for (int i = 0; i < 100 && !(readerEnd.exists() && hostEnd.exists()); i++) {
			Thread.sleep(50);
		}
		// the serial library lists a port outside its usual device names only when named here
		System.setProperty("gnu.io.rxtx.SerialPorts", hostEnd.getPath());
		Thread reader = new Thread(new MiuraStandIn(new FileInputStream(readerEnd), new FileOutputStream(readerEnd), MiuraStandIn.Card.SWIPE, 0));
		reader.setDaemon(true);
		reader.start();
	}

	@After
	public void stopStandIns() throws InterruptedException {
		// the stopped session gives the reader's port back before the next test
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if ("Miura thread".equals(t.getName())) {
				t.join(5000);
			}
		}
		socat.destroy();
		socat.waitFor();
		gateway.stop();
		System.clearProperty("gnu.io.rxtx.SerialPorts");
		System.clearProperty("ixrenor.gatewayUrl");
	}

	@Test
	public void swipedCardIsPaidAndTheSlipGetsTheGatewaysFields() throws Exception {
		XmlAcquiring settings = new XmlAcquiring();
		settings.setSerialSettings(new XmlSerialSettings(hostEnd.getPath(), 0, 0, null, null, null));
		Ixrenor ixrenor = new Ixrenor(settings);
		ixrenor.open();
		ixrenor.startSaleSession(new Listener(), new BigDecimal("10.00"), Currency.getInstance("RUB"), "INV-1");
		try {
			assertEquals("INV-1", results.poll(60, TimeUnit.SECONDS));
			Object result = results.poll(5, TimeUnit.SECONDS);
			assertTrue(String.valueOf(result), result instanceof Map);
			@SuppressWarnings("unchecked")
			Map<SlipField, String> fields = (Map<SlipField, String>) result;
			assertEquals("T0000853", fields.get(SlipField.terminalId));
			assertNotNull(fields.get(SlipField.authCode));
			assertNotNull(fields.get(SlipField.RRN));

			// the next customer's sale, no stopSession() before it: the finished session gives way
			ixrenor.startSaleSession(new Listener(), new BigDecimal("20.00"), Currency.getInstance("RUB"), "INV-2");
			assertEquals("INV-2", results.poll(60, TimeUnit.SECONDS));
		} finally {
			ixrenor.stopSession();
			ixrenor.close();
		}
	}

	@Test
	public void closingAPortWhoseOpenFoundItInUseLeavesTheOpenError() throws Exception {
		ISerialPort held = hostPort();
		ISerialPort port = hostPort();
		held.open();
		try {
			try {
				port.open();
				fail("opened a port in use");
			} catch (SerialPortInUseException expected) {
			} finally {
				port.close();
			}
		} finally {
			held.close();
		}
	}

	/** A new wrapper of the host's end, found in the port list as Ixrenor finds a configured port. */
	private ISerialPort hostPort() {
		for (ISerialPort port : new RxTxSerialManagerQbang().listPorts()) {
			if (port.getName().equals(hostEnd.getPath())) {
				return port;
			}
		}
		throw new AssertionError(hostEnd + " not listed");
	}

	private class Listener implements AcquringListener {
		@Override
		public void transactionAccepted(Map<SlipField, String> fieldData, String invoiceNumber, String slipText) {
			results.add(invoiceNumber);
			results.add(fieldData);
		}

		@Override
		public void transactionDeclined(Map<SlipField, String> fields) {
			results.add("declined " + fields);
		}

		@Override
		public void initializationError(String what) {
			results.add("initializationError " + what);
		}

		@Override
		public void cardError(String msgType) {
			results.add("cardError " + msgType);
		}

		@Override
		public void processingError() {
			results.add("processingError");
		}

		@Override
		public void displayMessage(CardMessageType message) {
		}

		@Override
		public void displayMessageString(String string) {
		}
	}
}
