package net.garvetra.tso.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.awt.Dimension;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.mockito.ArgumentCaptor;

import com.google.gson.JsonObject;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.config.jaxb.ui.XmlPanel;
import net.garvetra.tso.config.jaxb.ui.XmlPopupPanel;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.hw.acquiring.drivers.Ixrenor;
import net.garvetra.tso.hw.cashin.CashInManager;
import net.garvetra.tso.ui.BackgroundOperation;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.components.TsoPopupPanel;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.screens.AcquireCardScreen;
import net.garvetra.tso.ui.screens.TsoScreen;
import net.garvetra.tso.ui.screens.context.CashPaidContext;
import net.garvetra.tso.ui.screens.context.PayBasketContext;
import net.garvetra.tso.ui.screens.context.PaymentMethodContext;
import net.garvetra.tso.ui.screens.models.BasketModel;
import net.garvetra.tso.ui.utils.CheckPaymentAndGo;
import stubs.gateway.GatewayStandIn;
import stubs.miura.MiuraStandIn;

/**
 * Pay a basket by card: the card pay method, AcquiringManager with the Ixrenor driver of main.xml on the Miura
 * stand-in (behind a socat pty pair) and the gateway stand-in, through the acquiring screen. Runs under Robolectric
 * because the SDK's okhttp takes its Android path while android-all is on the class path.
 */
@RunWith(RobolectricTestRunner.class)
public class CardPaymentJobsTest extends KioskJobsBase {

	@ClassRule
	public static final TemporaryFolder folder = new TemporaryFolder();
	private static GatewayStandIn gateway;
	private Process socat;
	private File savedResources;
	private ScreenNavigator navigator;
	private AcquireCardScreen screen;

	/** One gateway for the class: the driver reads its address once, when it loads. */
	@BeforeClass
	public static void startGateway() throws Exception {
		// Robolectric's runner marks the JVM headless; the kiosk's screens need the display (xvfb) as in Main
		System.setProperty("java.awt.headless", "false");
		gateway = new GatewayStandIn(Ixrenor.MERCHANT_LOGIN, Ixrenor.MERCHANT_KEY, folder.newFolder("repository"));
		System.setProperty("ixrenor.gatewayUrl", "http://127.0.0.1:" + gateway.start(0));
	}

	@AfterClass
	public static void stopGateway() {
		gateway.stop();
		System.clearProperty("ixrenor.gatewayUrl");
	}

	@Before
	public void startReader() throws Exception {
		// the same names for every test: the serial library lists its ports once
		File readerEnd = new File(folder.getRoot(), "ttyReader");
		File hostEnd = new File(folder.getRoot(), "ttyHost");
		socat = ptyPair(readerEnd, hostEnd);
		Thread reader = new Thread(new MiuraStandIn(new FileInputStream(readerEnd), new FileOutputStream(readerEnd), MiuraStandIn.Card.SWIPE, 0));
		reader.setDaemon(true);
		reader.start();
		// the home's acquiring section, its reader on this pty
		mainXml("<serial/>", "<serial><port>" + hostEnd.getPath() + "</port></serial>");

		joinScreenServices();
		startShop();
		savedResources = Main.resourcesPath;
		Main.resourcesPath = new File(home.getRoot(), "resources");
		// the main window registers itself as the navigator: here a mock that records where the screens go
		navigator = mock(ScreenNavigator.class);
		Main.registerService(navigator);
		// acquiring starts as Main starts it, after the currency is known
		idle.remove(module(AcquiringManager.class));
		start(new TextResources(), new ContentManager(), new SearchManager(), new WalletManager(), new CashInManager(),
				new ChangeDispenserManager(), UiResources.getInstance());
		Models.getInstance().createModels();
		// the main window's popup for work in the background (the window itself needs a real display)
		MainFrame frame = mock(MainFrame.class);
		for (XmlPanel panel : UiResources.getPanels())
			if ("popup.background_process".equals(panel.getId()))
				when(frame.getPopup(panel.getId())).thenReturn(new TsoPopupPanel((XmlPopupPanel) panel));
		when(frame.getSize()).thenReturn(new Dimension(1024, 768));
		mainFrame().set(null, frame);
		// Main.main sets it from the display, 30 where the display gives none
		Main.refreshRate = 30;
		BackgroundOperation.init();
	}

	private static Field mainFrame() throws NoSuchFieldException {
		Field f = MainFrame.class.getDeclaredField("instance");
		f.setAccessible(true);
		return f;
	}

	@After
	public void stopReader() throws Exception {
		// the customer leaves the screen: its session ends and the reader's port is given back
		if (screen != null)
			SwingUtilities.invokeAndWait(screen::leaveScreen);
		for (Thread t : Thread.getAllStackTraces().keySet())
			if ("Miura thread".equals(t.getName()))
				t.join(5000);
		mainFrame().set(null, null);
		Main.unregisterObject(ScreenNavigator.class);
		Main.resourcesPath = savedResources;
		socat.destroy();
		socat.waitFor();
		System.clearProperty("gnu.io.rxtx.SerialPorts");
	}

	private BasketModel basketWith(String offerId, String quantity) throws Exception {
		BasketModel basket = Models.findModel("app.basket");
		basket.addItem(module(ShopManager.class).getItemDetails(offerId), new BigDecimal(quantity));
		return basket;
	}

	/** The acquiring screen as MainFrame builds and shows it: it starts the card session at once. */
	private void show(PaymentMethodContext context) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			screen = new AcquireCardScreen();
			screen.showScreen(context);
		});
	}

	@Test
	public void basketPaidByCardIsSynchronisedWithTheCardSum() throws Exception {
		assertTrue(module(AcquiringManager.class).isAcquiringSupported());
		PaysManager pays = module(PaysManager.class);
		BasketModel basket = basketWith("1001", "3");

		// the card method chosen for the basket opens the acquiring screen
		CheckPaymentAndGo.goPayment(pays.getCreditPayMethod().getId(), new PayBasketContext(basket));
		ArgumentCaptor<PaymentMethodContext> card = ArgumentCaptor.forClass(PaymentMethodContext.class);
		verify(navigator).navigateTo(eq(TsoScreen.acquireCard), card.capture());
		assertSame(pays.getCreditPayMethod(), card.getValue().getMethod());

		// the swiped card is approved at the gateway: the paid screen comes with the order
		capturePrinter();
		show(card.getValue());
		ArgumentCaptor<CashPaidContext> paid = ArgumentCaptor.forClass(CashPaidContext.class);
		verify(navigator, timeout(20_000)).navigateTo(eq(TsoScreen.paidByCash), paid.capture());
		SwingUtilities.invokeAndWait(() -> { });
		assertSame(pays.getCreditPayMethod(), paid.getValue().getMethod());
		assertTrue(basket.getItems().isEmpty());
		// the slip: the card's last four digits, the gateway's terminal, RRN and auth code
		for (int i = 0; i < 100 && !printed().matches("(?s).*Auth code *\\d{6}\\s.*"); i++)
			Thread.sleep(100);
		assertTrue(printed(), printed().matches("(?s).*Card *0119\\s+Terminal *T0000853\\s+RRN *\\d{12}\\s+Auth code *\\d{6}\\s.*"));
		// the paid screen commits the order when it is left
		pays.commitOrder(paid.getValue().getOrderNumber());

		JsonObject order = awaitOrder(paid.getValue().getOrderNumber());
		assertEquals(0, new BigDecimal("360.00").compareTo(order.get("sum").getAsBigDecimal()));
		JsonObject operation = order.getAsJsonArray("operations").get(0).getAsJsonObject();
		assertEquals("paynet", operation.get("service_in_slug").getAsString());
		assertEquals(0, new BigDecimal("360.00").compareTo(operation.get("sum").getAsBigDecimal()));
	}

	@Test
	public void declinedCardLeavesTheOrderUnpaidAndSaysSo() throws Exception {
		PaysManager pays = module(PaysManager.class);
		// 9 x 120.00 = 1080.00: above what the gateway approves
		BasketModel basket = basketWith("1001", "9");

		show(new PaymentMethodContext(pays.getCreditPayMethod(), new PayBasketContext(basket)));
		UiLabel message = (UiLabel) screen.getById("label.message");
		String declined = TextResources.getString("msg.acquiring.declined");
		for (int i = 0; i < 200 && !declined.equals(message.getText()); i++)
			Thread.sleep(100);
		assertEquals(declined, message.getText());
		verify(navigator, never()).navigateTo(eq(TsoScreen.paidByCash), any());
		// the basket stays for another try, and nothing reached the back-end
		assertEquals(1, basket.getItems().size());
		assertTrue(backend.getOrders().isEmpty());
	}
}
