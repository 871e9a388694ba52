/*
 * Checks cash-in handling with mocked configuration and services. A Dummy validator configured for
 * RUB 5 and 10 notes credits the wallet and notifies listeners when its "10" button is clicked. A
 * MicrocoinSP coin acceptor with no coins configured gets a channel mask of zero after detection.
 * Its ccTalk answers are built by reply() and served through SerialPortMock.
 */
package net.garvetra.tso.hw.cashin;

import static net.garvetra.tso.hw.SerialPortMock.bytes;
import static net.garvetra.tso.hw.SerialPortMock.concat;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Currency;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

import net.garvetra.tso.Main;
import net.garvetra.tso.config.jaxb.main.XmlCashCurrency;
import net.garvetra.tso.config.jaxb.main.XmlCashIn;
import net.garvetra.tso.config.jaxb.main.XmlCoinAcceptor;
import net.garvetra.tso.config.jaxb.main.XmlRunMode;
import net.garvetra.tso.core.CashInListener;
import net.garvetra.tso.core.ChangeDispenserManager;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.core.ProgressWindow;
import net.garvetra.tso.core.ServerNotificator;
import net.garvetra.tso.core.WalletManager;
import net.garvetra.tso.hw.SerialPortMock;
import net.garvetra.tso.hw.cashin.drivers.Dummy;
import net.garvetra.tso.hw.coinacceptor.drivers.MicrocoinSP;

public class CashInManagerTest {

	@Test
	public void aNoteOfTheDummyValidatorCreditsTheWallet() throws Exception {
		XmlCashCurrency rub = new XmlCashCurrency();
		rub.setCode("RUB");
		rub.setBills(Arrays.asList("5", "10"));
		XmlCashIn cashIn = new XmlCashIn();
		cashIn.setDriverClassName("Dummy");
		cashIn.setCurrencies(Arrays.asList(rub));
		PosConfiguration config = mock(PosConfiguration.class);
		when(config.getCashIn()).thenReturn(cashIn);
		when(config.getRunMode()).thenReturn(XmlRunMode.kiosk);
		WalletManager wallet = mock(WalletManager.class);
		CashInListener listener = mock(CashInListener.class);
		CashInManager manager = new CashInManager();
		// The module is then started with preStartModule before startModule, and stopped in
		// finally so the validator is shut down even when an assertion fails.
		new Main(mock(ProgressWindow.class), mock(ServerNotificator.class), config, wallet, mock(ChangeDispenserManager.class), manager);

		manager.preStartModule();
		manager.startModule();
		manager.addListener(listener);
		try {
			assertTrue(manager.isValidatorReady());
			// The device sits in a private field and is read by reflection; the cast holds because
			// the driver class name is "Dummy".
			Field device = CashInManager.class.getDeclaredField("cashInDevice");
			device.setAccessible(true);
			Dummy dummy = (Dummy) device.get(manager);
			// findButton searches the Dummy window's Swing tree for the note button labelled "10".
			AbstractButton ten = findButton(dummy.getContentPane(), "10");
			assertNotNull(ten);
			// invokeAndWait runs the click on the event thread and waits for it. The wallet credit
			// is verified at once, while the listener check allows up to 2 seconds.
			SwingUtilities.invokeAndWait(ten::doClick);

			Currency currency = Currency.getInstance("RUB");
			verify(wallet).addCredit(currency, new BigDecimal("10"));
			verify(listener, timeout(2000)).cashInserted(currency, new BigDecimal("10"));
			// The Dummy driver reports the model "Test".
			assertEquals("Test", manager.getValidatorModel());
		} finally {
			manager.stopModule();
		}
	}

	@Test
	public void aMicrocoinWithNoCoinsConfiguredInhibitsEveryChannel() throws Exception {
		// a Microcoin on address 2 answering its identity and acknowledging the rest
		byte[] ack = reply(new byte[0]);
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		MicrocoinSP coins = new MicrocoinSP(new XmlCoinAcceptor());
		// Six canned replies: four with data for the identity requests, then two empty
		// acknowledges.
		assertTrue(coins.detectDevice(SerialPortMock.port(written, concat(reply("Coin acceptor".getBytes()), reply("MSC".getBytes()),
				reply("SP2".getBytes()), reply(bytes(1, 2, 3)), ack, ack))));
		coins.close();
		// after the four identity requests: no currency gives a coin a value, so channel mask 0 (header 231) to address 2
		assertArrayEquals(bytes(0x02, 0x02, 0x01, 231, 0x00, 0x00), Arrays.copyOfRange(written.toByteArray(), 20, 26));
	}

	/** A ccTalk acknowledge from address 2 to the host carrying the payload (its checksum is not read). */
	private static byte[] reply(byte[] payload) {
		// Destination 1, payload length, source 2, header 0, the payload, and a zero in the
		// checksum place.
		return concat(bytes(0x01, payload.length, 0x02, 0x00), payload, bytes(0));
	}

	/**
	 * Depth-first search that returns the first button whose text matches exactly, or null.
	 */
	private static AbstractButton findButton(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()))
				return (AbstractButton) child;
			if (child instanceof Container) {
				AbstractButton b = findButton((Container) child, text);
				if (b != null)
					return b;
			}
		}
		return null;
	}
}
