package net.garvetra.tso.core;

import static org.junit.Assert.assertEquals;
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
import java.math.BigDecimal;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockito.ArgumentCaptor;

import net.garvetra.tso.config.jaxb.main.XmlCommonVending;
import net.garvetra.tso.dto.DtoShopItemDetails;
import net.garvetra.tso.hw.acquiring.AcquringListener;
import net.garvetra.tso.ui.BackgroundOperation;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.screens.AcquireCardScreen;
import net.garvetra.tso.ui.screens.MiniMarketTrustPlusScreen;
import net.garvetra.tso.ui.screens.TsoScreen;
import net.garvetra.tso.ui.screens.VendingCellScreen;
import net.garvetra.tso.ui.screens.VendingExtraShopWindowScreen;
import net.garvetra.tso.ui.screens.VendingExtraShopWindowScreen.VendinShopViewContext;
import net.garvetra.tso.ui.screens.VendingShopWindowActionsScreen;
import net.garvetra.tso.ui.screens.VendingShopWindowDispencingScreen;
import net.garvetra.tso.ui.screens.context.NullContext;
import net.garvetra.tso.ui.screens.context.PayBasketContext;
import net.garvetra.tso.ui.screens.context.PaymentMethodContext;
import net.garvetra.tso.ui.screens.context.TrustContext;
import net.garvetra.tso.ui.screens.dialogs.CreditCardAuthDialog;
import net.garvetra.tso.ui.screens.models.BasketModel;
import net.garvetra.tso.ui.utils.CheckPaymentAndGo;
import stubs.omni.OmniStandIn;

/**
 * Jobs paid on a card terminal: the OmniKKT driver of main.xml on the OmniKKT terminal stand-in (behind a socat pty
 * pair, approving up to 1000.00), through the screens that pre-authorise, reverse and charge.
 */
public class CardTerminalJobsTest extends KioskJobsBase {

	@ClassRule
	public static final TemporaryFolder folder = new TemporaryFolder();
	private Process socat;
	private OmniStandIn terminal;
	private MainFrame frame;

	@Before
	public void startTerminal() throws Exception {
		// the same names for every test: the serial library lists its ports once
		File device = new File(folder.getRoot(), "ttyOmniDevice");
		File host = new File(folder.getRoot(), "ttyOmniHost");
		socat = ptyPair(device, host);
		terminal = new OmniStandIn(device.getPath(), new BigDecimal("1000.00"));
		terminal.start();
		// the home's acquiring section, the OmniKKT driver on this pty
		mainXml("driver=\"Ixrenor\"", "driver=\"OmniKKT\"");
		mainXml("<serial/>", "<serial><port>" + host.getPath() + "</port></serial>");
	}

	@After
	public void stopTerminal() throws Exception {
		socat.destroy();
		socat.waitFor();
		terminal.stop();
		System.clearProperty("gnu.io.rxtx.SerialPorts");
	}

	/** The customer screens and the terminal started as Main starts them (the terminal after the currency). */
	private void startScreensWithTerminal() throws Exception {
		frame = startCustomerScreens();
		screensConfiguration();
		// the background operations centre their spinner in the main window
		when(frame.getSize()).thenReturn(new Dimension(1024, 768));
		BackgroundOperation.init();
		AcquiringManager acquiring = module(AcquiringManager.class);
		idle.remove(acquiring);
		startModules(acquiring);
		assertTrue(acquiring.isAcquiringSupported());
	}

	/**
	 * A trust plus market (the fridge's lock on the Dummy relays) with the given prepayment: its fridge screen as
	 * MainFrame builds it, "Use card" pressed. Returns the relays' open channels.
	 */
	private Set<?> useCardOnTheFridgeScreen(String prepayment) throws Exception {
		mainXml("<account mode=\"kiosk\"", "<account mode=\"kiosk\" isTrustPlusMarket=\"true\" minAmount=\"" + prepayment + "\"");
		mainXml("</configuration>", "<relays driver=\"Dummy\" isEnabled=\"true\"/></configuration>");
		startScreensWithTerminal();
		RelayBlockManager relays = module(RelayBlockManager.class);
		idle.remove(relays);
		startModules(relays);
		MiniMarketTrustPlusScreen[] trust = new MiniMarketTrustPlusScreen[1];
		SwingUtilities.invokeAndWait(() -> {
			trust[0] = new MiniMarketTrustPlusScreen();
			trust[0].showScreen(new TrustContext());
			((UiButton) trust[0].getById("btn.use.card")).doClick();
		});
		return (Set<?>) get(get(module(RelayBlockManager.class), "relay"), "opened");
	}

	@Test
	public void aTrustPlusCustomerIsPreAuthorisedTakesTwoItemsAndOnlyTheirSumStaysCharged() throws Exception {
		Set<?> open = useCardOnTheFridgeScreen("500");
		// the 500.00 prepayment is approved and the fridge opens
		waitFor(() -> open.contains(0));
		assertEquals(0, new BigDecimal("500.00").compareTo(terminal.getCharged()));
		// 5 s later the prepayment is reversed
		waitFor(() -> terminal.getCharged().signum() == 0);

		// two items taken from the fridge, paid by card
		BasketModel basket = Models.findModel("app.basket");
		basket.addItem(module(ShopManager.class).getItemDetails("2001"), BigDecimal.ONE);
		basket.addItem(module(ShopManager.class).getItemDetails("2002"), BigDecimal.ONE);
		PaysManager pays = module(PaysManager.class);
		SwingUtilities.invokeAndWait(() -> new AcquireCardScreen()
				.showScreen(new PaymentMethodContext(pays.getCreditPayMethod(), new PayBasketContext(basket))));
		verify(frame, timeout(20_000)).navigateTo(eq(TsoScreen.paidByCash), any());
		// 90.00 + 110.00
		assertEquals(0, new BigDecimal("200.00").compareTo(terminal.getCharged()));
	}

	@Test
	public void aPrepaymentAboveTheLimitIsDeclinedAndTheFridgeStaysShut() throws Exception {
		Set<?> open = useCardOnTheFridgeScreen("1500");
		verify(frame, timeout(20_000)).navigateTo(eq(TsoScreen.authCardError), any(NullContext.class));
		assertTrue(open.isEmpty());
		assertEquals(0, terminal.getCharged().signum());
	}

	@Test
	public void aPrepaymentWithCentsIsPreAuthorisedAndTheFridgeOpens() throws Exception {
		Set<?> open = useCardOnTheFridgeScreen("500.10");
		waitFor(() -> open.contains(0));
		assertEquals(0, new BigDecimal("500.10").compareTo(terminal.getCharged()));
	}

	@Test
	public void withTheTerminalGoneTheCardDialogEndsRefused() throws Exception {
		// the terminal's pty pair closed before the kiosk starts: the prepayment can't start, and the dialog, opened as
		// a shop window's button opens it, ends refused
		socat.destroy();
		socat.waitFor();
		startCustomerScreens();
		showPopups();
		CompletableFuture<Boolean> card = new CompletableFuture<>();
		SwingUtilities.invokeLater(() -> card.complete(new CreditCardAuthDialog().showModal()));
		assertEquals(Boolean.FALSE, card.get(20, TimeUnit.SECONDS));
	}

	@Test
	public void aSaleCancelledWhileTheTerminalChargesIsReversedAndTheNextSaleGoesThrough() throws Exception {
		startScreensWithTerminal();
		AcquiringManager acquiring = module(AcquiringManager.class);
		AcquringListener listener = mock(AcquringListener.class);
		// the sale cancelled while the terminal works on it: the kiosk hears no answer, the terminal charges it
		acquiring.startSession(listener, new BigDecimal("500.00"), CurrencyManager.getMainCurrency(), null);
		acquiring.stopSession();
		verify(listener, timeout(5000)).processingError();
		waitFor(() -> terminal.getCharged().signum() > 0);

		// the last sale reversed, then the next sale charged
		acquiring.cancelLastTransaction(listener);
		verify(listener, timeout(10_000)).transactionAccepted(any(), any(), any());
		assertEquals(0, terminal.getCharged().signum());
		acquiring.startSession(listener, new BigDecimal("90.00"), CurrencyManager.getMainCurrency(), null);
		verify(listener, timeout(10_000).times(2)).transactionAccepted(any(), any(), any());
		assertEquals(0, new BigDecimal("90.00").compareTo(terminal.getCharged()));
	}

	@Test
	public void aPrepaymentTheKioskCannotReverseIsNotReportedAsAccepted() throws Exception {
		startScreensWithTerminal();
		showPopups();
		CompletableFuture<Boolean> card = new CompletableFuture<>();
		SwingUtilities.invokeLater(() -> card.complete(new CreditCardAuthDialog().showModal()));
		// the 500.00 prepayment approved; the terminal's link lost before the kiosk reverses it (2 s after a session)
		waitFor(() -> terminal.getCharged().signum() > 0);
		Thread.sleep(500);
		socat.destroy();
		// the prepayment stays held on the card, so the card dialog ends refused: no box opens
		assertEquals(Boolean.FALSE, card.get(30, TimeUnit.SECONDS));
		assertEquals(0, new BigDecimal("500.00").compareTo(terminal.getCharged()));
	}

	@Test
	public void aBoxOnTheExtraShopWindowIsPreAuthorisedOpenedAndOnlyItsItemStaysCharged() throws Exception {
		// the README's box machine, in extra shop window mode
		mainXml("</configuration>", "<vending driver=\"SoyuzDummy\" isEnabled=\"true\"><shelves><shelf pos=\"1\" width=\"16\">"
				+ "<cell pos=\"0\" capacity=\"1\" num=\"11\"/></shelf></shelves></vending><commonVending><showItemScreen>false"
				+ "</showItemScreen><extraShopWindowMode>true</extraShopWindowMode></commonVending></configuration>");
		startScreensWithTerminal();
		showPopups();
		rejoin(CheckPaymentAndGo.class);
		// a chocolate bar in box 11, as the cell screen saves it
		VendingManager vending = module(VendingManager.class);
		DtoShopItemDetails bar = module(ShopManager.class).getItemDetails("2001");
		vending.setCellOffer(0, 1, 0, Collections.singletonList(new VendingCellScreen.CellItemWithExpiration(null, bar)), 1, null);
		vending.setCellNumber(0, 1, 0, "11");

		// a first customer confirms box 11, but the 1500.00 prepayment is above the terminal's limit and declined: no
		// box opens, and the basket is left empty for the next customer
		VendingExtraShopWindowScreen window = new VendingExtraShopWindowScreen();
		XmlCommonVending common = module(PosConfiguration.class).getConfig().getCommonVending();
		common.setMinAmount(1500);
		chooseAndConfirm(window, "11");
		verify(frame, never()).navigateTo(eq(TsoScreen.vendingShopViewDispence), any());
		assertTrue(Models.<BasketModel>findModel("app.basket").isEmpty());
		common.setMinAmount(500);

		// the next customer's box 11 chosen and confirmed: the card dialog pre-authorises the prepayment, and on
		// approval reverses it
		chooseAndConfirm(window, "11");
		ArgumentCaptor<VendinShopViewContext> chosen = ArgumentCaptor.forClass(VendinShopViewContext.class);
		verify(frame).navigateTo(eq(TsoScreen.vendingShopViewDispence), chosen.capture());
		waitFor(() -> terminal.getCharged().signum() == 0);

		// the box opens; the customer takes the bar and pays for it by card
		Thread customer = confirm();
		SwingUtilities.invokeAndWait(() -> new VendingShopWindowDispencingScreen().showScreen(chosen.getValue()));
		ArgumentCaptor<VendinShopViewContext> taken = ArgumentCaptor.forClass(VendinShopViewContext.class);
		verify(frame, timeout(10_000)).navigateTo(eq(TsoScreen.vendingShopViewActions), taken.capture());
		customer.join(5000);
		assertEquals(0, vending.getCellQuantity(0, 1, 0));
		VendingShopWindowActionsScreen actions = new VendingShopWindowActionsScreen();
		SwingUtilities.invokeAndWait(() -> actions.showScreen(taken.getValue()));
		((UiButton) actions.getById("btn.pay")).doClick();
		ArgumentCaptor<PayBasketContext> basket = ArgumentCaptor.forClass(PayBasketContext.class);
		verify(frame).navigateTo(eq(TsoScreen.choosePayMethod), basket.capture());
		SwingUtilities.invokeAndWait(() -> new AcquireCardScreen()
				.showScreen(new PaymentMethodContext(module(PaysManager.class).getCreditPayMethod(), basket.getValue())));
		verify(frame, timeout(20_000)).navigateTo(eq(TsoScreen.paidByCash), any());
		assertEquals(0, bar.getPrice().compareTo(terminal.getCharged()));
	}

	/** The box number typed on the shop window, chosen, and the item confirmed as the customer does. */
	private static void chooseAndConfirm(VendingExtraShopWindowScreen window, String box) throws InterruptedException {
		box.chars().forEach(c -> window.onCharacterTyped((char) c));
		Thread customer = confirm();
		((UiButton) window.getById("btn.choose")).doClick();
		customer.join(5000);
	}
}
