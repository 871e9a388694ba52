/*
 * Runs kiosk payment flows from a filled app.basket to the back-end's stored order. Each test
 * starts the customer screens on a Mockito frame and fills the basket. It starts the flow with
 * CheckPaymentAndGo.goPayment or a use case, then catches the context handed to the next screen
 * with an ArgumentCaptor on navigateTo. From there the test either shows that screen itself, on
 * the Swing thread, or commits the order through PaysManager. It then checks the order JSON the
 * back-end holds. Changing a back-end order's status fields while a screen is shown is how the
 * tests make the screen's polling see a payment.
 */
package net.garvetra.tso.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.Test;
import org.mockito.ArgumentCaptor;

import com.google.gson.JsonObject;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.ui.BackgroundOperation;
import net.garvetra.tso.ui.LoadingWindow;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.screens.BillIssuedScreen;
import net.garvetra.tso.ui.screens.PayTypeAccountScreen;
import net.garvetra.tso.ui.screens.BasePayTypeChooseScreen;
import net.garvetra.tso.ui.screens.OnlinePaymentScreen;
import net.garvetra.tso.ui.screens.PaidByCashScreen;
import net.garvetra.tso.ui.screens.TsoScreen;
import net.garvetra.tso.ui.screens.context.CashPaidContext;
import net.garvetra.tso.ui.screens.context.IssueBillContext;
import net.garvetra.tso.ui.screens.context.PayBasketContext;
import net.garvetra.tso.ui.screens.context.PaymentMethodContext;
import net.garvetra.tso.ui.screens.context.ScreenContext;
import net.garvetra.tso.ui.screens.models.BasketModel;
import net.garvetra.tso.ui.screens.usecases.GoCookWithoutPaymentUseCase;
import net.garvetra.tso.ui.utils.CheckPaymentAndGo;

/**
 * Paying online by QR code (the payment link from the back-end, the order's status polled until paid), a free order,
 * an order paid by points and a bill issued to the customer's account, through the screens as the kiosk builds them, on the back-end stand-in.
 */
public class OnlinePaymentJobsTest extends KioskJobsBase {

	@Test
	public void qrPaymentShowsTheLinkAndWaitsUntilTheOrderIsPaid() throws Exception {
		// the kiosk offers the online payment method
		Path xml = new File(Main.configPath, "main.xml").toPath();
		// The first self-closing account element gets a nested useOnlineMethod element, and its
		// attributes are kept through $1. For example, account with mode x becomes an account
		// element with mode x wrapping useOnlineMethod set to true. An account element that is not
		// self-closing is left as it is.
		Files.write(xml, new String(Files.readAllBytes(xml), StandardCharsets.UTF_8).replaceFirst("<account ([^>]*)/>",
				"<account $1><useOnlineMethod>true</useOnlineMethod></account>").getBytes(StandardCharsets.UTF_8));
		MainFrame frame = startCustomerScreens();
		// The frame is a Mockito mock, so its size is stubbed for the screens that lay out against
		// it.
		when(frame.getSize()).thenReturn(new Dimension(1280, 1024));
		LoadingWindow.init();
		BasketModel basket = Models.findModel("app.basket");
		basket.addItem(module(ShopManager.class).getItemDetails("1001"), new BigDecimal("2"));

		// the customer chooses it
		rejoin(CheckPaymentAndGo.class);
		CheckPaymentAndGo.goPayment(module(PaysManager.class).getPipoPayMethod().getId(), new PayBasketContext(basket));
		ArgumentCaptor<ScreenContext> next = ArgumentCaptor.forClass(ScreenContext.class);
		// Verified without a timeout, so goPayment must have navigated before it returns.
		verify(frame).navigateTo(eq(TsoScreen.onlinePayment), next.capture());

		OnlinePaymentScreen screen = new OnlinePaymentScreen();
		// The screen is shown on the Swing thread, and invokeAndWait blocks until showScreen has
		// returned.
		SwingUtilities.invokeAndWait(() -> screen.showScreen((PaymentMethodContext) next.getValue()));
		// laid out as the main window shows it, before the link comes
		laidOut(screen);
		// the order goes to the back-end unpaid and its payment link comes back as a QR code
		UiLabel qr = (UiLabel) screen.getById("label.qr.code");
		// Polls for up to 30 seconds (300 × 100 ms) while the order goes out and the link comes
		// back.
		for (int i = 0; i < 300 && qr.getImageIcon() == null; i++)
			Thread.sleep(100);
		assertNotNull("no QR code shown", qr.getImageIcon());
		assertShows(screen, qr, 300, 300);
		assertEquals(1, backend.getOrders().size());
		JsonObject order = backend.getOrders().values().iterator().next();
		assertEquals("payin_payout", order.get("service_in_slug").getAsString());
		// Two of item 1001 make 240.00, so each is 120.00.
		assertEquals(0, new BigDecimal("240.00").compareTo(order.get("sum").getAsBigDecimal()));
		// Waits a few polls while the order is still unpaid, to prove the screen does not report
		// it paid on its own.
		Thread.sleep(1500);
		verify(frame, org.mockito.Mockito.never()).navigateTo(eq(TsoScreen.paidByCash), org.mockito.ArgumentMatchers.any());

		// the customer pays the link: the screen sees the order paid and shows it paid
		order.addProperty("order_status_id", 3);
		// The timeout covers the screen's polling. The captor then holds two values, and getValue
		// returns this later one.
		verify(frame, timeout(10000)).navigateTo(eq(TsoScreen.paidByCash), next.capture());
		assertEquals(order.get("order_number").getAsString(), ((CashPaidContext) next.getValue()).getOrderNumber());
		assertTrue(basket.getItems().isEmpty());
		SwingUtilities.invokeAndWait(screen::leaveScreen);
		// the paid screen's receipt tells the payment electronic, not cash
		PaidByCashScreen paidScreen = new PaidByCashScreen();
		capturePrinter();
		paidScreen.showScreen((CashPaidContext) next.getValue());
		waitFor(() -> printed().contains("ФД:"));
		assertTrue(printed(), printed().contains("ЭЛЕКТРОННЫМИ:") && !printed().contains("НАЛИЧНЫМИ:"));
		paidScreen.leaveScreen();
	}

	@Test
	public void aFreeItemIsOrderedWithoutPayment() throws Exception {
		MainFrame frame = startCustomerScreens();
		rejoin(GoCookWithoutPaymentUseCase.class);
		// Goes straight to the paid screen with no pay-method screen in between, and empties the
		// basket.
		GoCookWithoutPaymentUseCase.execute("1003");
		ArgumentCaptor<ScreenContext> next = ArgumentCaptor.forClass(ScreenContext.class);
		verify(frame).navigateTo(eq(TsoScreen.paidByCash), next.capture());
		CashPaidContext paid = (CashPaidContext) next.getValue();
		assertTrue(((BasketModel) Models.findModel("app.basket")).getItems().isEmpty());

		// as the paid screen does once the receipt is out
		module(PaysManager.class).commitOrder(paid.getOrderNumber());
		// Called after commitOrder, because the test asserts on the committed order.
		JsonObject order = awaitOrder(paid.getOrderNumber());
		assertEquals(0, BigDecimal.ZERO.compareTo(order.get("sum").getAsBigDecimal()));
		assertEquals("1003", order.getAsJsonArray("products").get(0).getAsJsonObject().get("offer_id").getAsString());
		// issued and paid at once
		assertEquals(3, order.get("order_status_id").getAsInt());
		assertEquals(2, order.get("payment_status_id").getAsInt());
	}

	@Test
	public void anOrderCoveredByPointsIsPaidWithoutMoney() throws Exception {
		MainFrame frame = startCustomerScreens();
		when(frame.getSize()).thenReturn(new Dimension(1280, 1024));
		BackgroundOperation.init();
		BasketModel basket = Models.findModel("app.basket");
		basket.addItem(module(ShopManager.class).getItemDetails("1001"), new BigDecimal("2"));
		// the customer's points cover the 240.00
		basket.setBonusAmount(new BigDecimal("240.00"));

		rejoin(CheckPaymentAndGo.class);
		// A special method id rather than one of PaysManager's methods, which routes to paying by
		// points alone.
		CheckPaymentAndGo.goPayment(BasePayTypeChooseScreen.TypesListModel.PAY_BY_ONLY_POINTS, new PayBasketContext(basket));
		ArgumentCaptor<ScreenContext> next = ArgumentCaptor.forClass(ScreenContext.class);
		// Waited on with a timeout, because this navigation is not expected to happen before
		// goPayment returns.
		verify(frame, timeout(10000)).navigateTo(eq(TsoScreen.paidByCash), next.capture());
		CashPaidContext paid = (CashPaidContext) next.getValue();
		assertTrue(basket.getItems().isEmpty());

		module(PaysManager.class).commitOrder(paid.getOrderNumber());
		JsonObject order = awaitOrder(paid.getOrderNumber());
		// the points pay the goods: discounted to nothing, the order paid
		assertEquals(0, new BigDecimal("240.00").compareTo(order.get("ibonus_discount_sum").getAsBigDecimal()));
		JsonObject product = order.getAsJsonArray("products").get(0).getAsJsonObject();
		assertEquals(0, BigDecimal.ZERO.compareTo(product.get("price").getAsBigDecimal()));
		assertEquals(0, new BigDecimal("240.00").compareTo(product.get("discount_sum").getAsBigDecimal()));
		assertEquals(2, order.get("payment_status_id").getAsInt());
		// and no cash: the order's payment operation is of nothing, with no change
		JsonObject operation = order.getAsJsonArray("operations").get(0).getAsJsonObject();
		assertEquals(0, operation.get("sum").getAsDouble(), 0.0001);
		assertEquals(0, operation.get("change").getAsDouble(), 0.0001);
	}

	@Test
	public void anOrderWithABasketDiscountCoveredByPointsIsPaidWithoutMoney() throws Exception {
		MainFrame frame = startCustomerScreens();
		when(frame.getSize()).thenReturn(new Dimension(1280, 1024));
		BackgroundOperation.init();
		BasketModel basket = Models.findModel("app.basket");
		basket.addItem(module(ShopManager.class).getItemDetails("1001"), new BigDecimal("2"));
		// 10 % off the basket: the customer's points cover the 216.00 left
		basket.setBasketDiscount(new net.garvetra.tso.core.shop.Discount(10));
		basket.setBonusAmount(new BigDecimal("216.00"));

		rejoin(CheckPaymentAndGo.class);
		CheckPaymentAndGo.goPayment(BasePayTypeChooseScreen.TypesListModel.PAY_BY_ONLY_POINTS, new PayBasketContext(basket));
		ArgumentCaptor<ScreenContext> next = ArgumentCaptor.forClass(ScreenContext.class);
		verify(frame, timeout(10000)).navigateTo(eq(TsoScreen.paidByCash), next.capture());
		module(PaysManager.class).commitOrder(((CashPaidContext) next.getValue()).getOrderNumber());
		JsonObject order = awaitOrder(((CashPaidContext) next.getValue()).getOrderNumber());
		// the product carries the basket discount and the points: discounted to nothing
		JsonObject product = order.getAsJsonArray("products").get(0).getAsJsonObject();
		// The product's discount_sum holds both parts: 24.00 + 216.00 = 240.00.
		assertEquals(0, new BigDecimal("240.00").compareTo(product.get("discount_sum").getAsBigDecimal()));
		assertEquals(0, BigDecimal.ZERO.compareTo(product.get("price").getAsBigDecimal()));
	}

	/**
	 * The invoice method has to exist on both sides: id 3 and slug invoice at the back-end, and
	 * the same id and slug in pay-methods.xml, where getPayMethodBySlug looks it up.
	 */
	@Test
	public void aBillIsIssuedToTheCustomersAccountAndWatchedUntilPaid() throws Exception {
		// a pay method that bills the customer's account: one of the kiosk's methods, enabled at the back-end
		restartBackend(data -> {
			JsonObject invoice = new JsonObject();
			invoice.addProperty("id", 3);
			invoice.addProperty("slug", "invoice");
			invoice.addProperty("title", "Invoice");
			invoice.addProperty("icon", "");
			invoice.addProperty("enable", true);
			invoice.addProperty("percent", "0");
			invoice.addProperty("fix", "0");
			data.getAsJsonArray("pay_types").add(invoice);
		});
		Path methods = new File(Main.contentPath, "pay-methods.xml").toPath();
		// The method's validator mask ^[0-9]{6}$ accepts exactly six digits, and the forward
		// button below depends on it.
		Files.write(methods, new String(Files.readAllBytes(methods), StandardCharsets.UTF_8).replace("</methods>",
				"<method id=\"3\" slug=\"invoice\" enabled=\"true\" phone=\"false\"><currency>RUB</currency><title>Invoice</title>"
						+ "<account type=\"digits\"><title>invoice.account</title><validator mask=\"^[0-9]{6}$\" message=\"invoice.account.wrong\"/>"
						+ "</account></method></methods>").getBytes(StandardCharsets.UTF_8));
		MainFrame frame = startCustomerScreens();
		when(frame.getSize()).thenReturn(new Dimension(1280, 1024));
		BackgroundOperation.init();
		BasketModel basket = Models.findModel("app.basket");
		basket.addItem(module(ShopManager.class).getItemDetails("1003"), BigDecimal.ONE);

		// the customer chooses it
		rejoin(CheckPaymentAndGo.class);
		CheckPaymentAndGo.goPayment(module(PaysManager.class).getPayMethodBySlug("invoice").getId(), new PayBasketContext(basket));
		ArgumentCaptor<ScreenContext> next = ArgumentCaptor.forClass(ScreenContext.class);
		verify(frame).navigateTo(eq(TsoScreen.payMethodAccount), next.capture());
		PayTypeAccountScreen account = new PayTypeAccountScreen();
		SwingUtilities.invokeAndWait(() -> account.showScreen((PaymentMethodContext) next.getValue()));

		// the account number: forward only once it passes the method's check
		UiButton forward = (UiButton) account.getById("btn.goForward");
		// Five digits fail the mask, so forward stays disabled until the sixth is typed.
		SwingUtilities.invokeAndWait(() -> "12345".chars().forEach(c -> account.onCharacterTyped((char) c)));
		assertFalse(forward.isEnabled());
		SwingUtilities.invokeAndWait(() -> account.onCharacterTyped('6'));
		assertTrue(forward.isEnabled());
		SwingUtilities.invokeAndWait(forward::doClick);
		verify(frame, timeout(10000)).navigateTo(eq(TsoScreen.orderIssued), next.capture());
		IssueBillContext bill = (IssueBillContext) next.getValue();
		assertTrue(basket.getItems().isEmpty());

		// the bill reaches the back-end unpaid, for that account
		JsonObject order = awaitOrder(bill.getBillNumber());
		assertEquals("invoice", order.get("service_in_slug").getAsString());
		assertEquals("123456", order.get("payers_identifier").getAsString());
		assertEquals(0, new BigDecimal("250.00").compareTo(order.get("sum").getAsBigDecimal()));
		// The order carries the ISO numeric code of the kiosk's main currency, not its letter
		// code.
		assertEquals(CurrencyManager.getMainCurrency().getNumericCode(), order.get("currency_id").getAsInt());
		assertEquals(1, order.get("payment_status_id").getAsInt());

		// the issued bill's screen watches its payment status until the account pays it
		BillIssuedScreen issued = new BillIssuedScreen();
		SwingUtilities.invokeAndWait(() -> issued.showScreen(bill));
		assertEquals(bill.getBillNumber(), ((UiLabel) issued.getById("label.billNumber")).getText());
		UiLabel status = (UiLabel) issued.getById("label.checkingText");
		UiLabel statusIcon = (UiLabel) issued.getById("label.status");
		// The back-end order is marked paid while the bill screen is watching it.
		order.addProperty("payment_status_id", 2);
		BufferedImage paidIcon = UiResources.getInstance().loadImage("icon_order_paid");
		// Waits up to 12 seconds. The loop and assertSame compare the icon by reference, expecting
		// the screen to set the same image object that loadImage returns here.
		for (int i = 0; i < 120 && statusIcon.getImageIcon() != paidIcon; i++)
			Thread.sleep(100);
		assertSame(paidIcon, statusIcon.getImageIcon());
		assertEquals(TextResources.getString("captions.cashier.checkingStatus", "Paid"), status.getText());
		// its Go back and Close leave it
		SwingUtilities.invokeAndWait(((UiButton) issued.getById("btn.goBack"))::doClick);
		verify(frame).navigateBack();
		Component close = issued.getById("btn.close");
		// Close is clicked through a dispatched mouse event rather than doClick, because it is
		// only read as a Component.
		SwingUtilities.invokeAndWait(() -> close.dispatchEvent(new MouseEvent(close, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1,
				false, MouseEvent.BUTTON1)));
		verify(frame).navigateHome();
		SwingUtilities.invokeAndWait(issued::leaveScreen);
	}
}
