package net.garvetra.tso.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.Test;

import com.google.gson.JsonObject;

import net.garvetra.tso.Main;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.ui.BackgroundOperation;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiCompositePanel;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiPopupBox;
import net.garvetra.tso.ui.screens.BasePayTypeChooseScreen;
import net.garvetra.tso.ui.screens.PaidByCashScreen;
import net.garvetra.tso.ui.screens.PayTypeChooseScreen;
import net.garvetra.tso.ui.screens.context.CashPaidContext;
import net.garvetra.tso.ui.screens.context.PayBasketContext;
import net.garvetra.tso.ui.screens.dialogs.AuthByShortCodeDialog;
import net.garvetra.tso.ui.screens.dialogs.LoyaltyClientPhoneDialog;
import net.garvetra.tso.ui.screens.dialogs.PromoCodeDialog;
import net.garvetra.tso.ui.screens.TsoScreen;
import net.garvetra.tso.ui.utils.CheckPaymentAndGo;
import net.garvetra.tso.core.server.req.GetSliderOffersRequest;
import net.garvetra.tso.core.server.resp.CouponInfoResponse;
import net.garvetra.tso.ui.screens.dialogs.WelcomeBackDialog;
import net.garvetra.tso.ui.screens.dialogs.SliderScreen;
import net.garvetra.tso.ui.screens.models.BasketModel;
import net.garvetra.tso.ui.screens.models.MainScreenCarouselModel;

/**
 * The loyalty jobs (client by card code, points, cashback, coupons, receipt to the client's phone; promo code) through
 * the pay screen and the promo code dialog, on the back-end stand-in with the merchant's loyalty programme on.
 */
public class LoyaltyJobsTest extends KioskJobsBase {

	private MainFrame frame;
	/** The screens with the loyalty module started as Main starts it, the programme switched on in this test's stand-in data. */
	private void startWithLoyalty() throws Exception {
		restartBackend(data -> data.getAsJsonObject("channel").addProperty("loyalty", true));
		frame = startCustomerScreens();
		showPopups();
		when(frame.getSize()).thenReturn(new Dimension(1024, 768));
		BackgroundOperation.init();
		LoyaltyManager loyalty = module(LoyaltyManager.class);
		loyalty.preStartModule();
		loyalty.startModule();
		assertTrue("loyalty not on", loyalty.isLoyaltyEnabled());
	}

	/** Types the code on the pay screen's keypad and presses its Enter panel. */
	private void enterCode(PayTypeChooseScreen screen, String code) throws Exception {
		UiCompositePanel keypad = frame.getPopup("popup.ask.digital.code");
		for (int i = 0; i < 7; i++)
			((UiButton) keypad.getById("btn.backspace")).doClick();
		for (char c : code.toCharArray())
			((UiButton) keypad.getById("btn." + c)).doClick();
		TsoPanel enter = (TsoPanel) screen.getById("panel.btn.enter");
		assertTrue(enter.isEnabled());
		enter.dispatchEvent(new MouseEvent(enter, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1, false, MouseEvent.BUTTON1));
	}

	/** The component and its panels up to the screen are visible. */
	private static boolean shown(Component screen, Component c) {
		for (Component p = c; p != screen; p = p.getParent())
			if (!p.isVisible())
				return false;
		return true;
	}

	private static void await(java.util.function.BooleanSupplier done) throws Exception {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> { });
		}
	}

	@Test
	public void clientByCardCodeOnThePayScreenPaysByPointsSeesCashbackAndCouponsAndGetsTheReceiptByPhone() throws Exception {
		startWithLoyalty();
		LoyaltyManager loyalty = module(LoyaltyManager.class);
		BasketModel basket = Models.findModel("app.basket");
		basket.addItem(module(ShopManager.class).getItemDetails("1001"), new BigDecimal("3"));
		PayBasketContext context = new PayBasketContext(basket);
		PayTypeChooseScreen screen = new PayTypeChooseScreen();
		screen.showScreen(context);
		UiLabel warning = (UiLabel) screen.getById("label.promo.warning");

		// with no client the customer pays as anyone: the pay methods show and take a press
		laidOut(screen);
		Component cash = null;
		for (Component c : byId(screen, "btn.method"))
			if (TextResources.getString("captions.cashin.info.total.cash_u").equals(((UiLabel) c).getText()))
				cash = c;
		assertShows(screen, cash, 40, 20);
		rejoin(CheckPaymentAndGo.class);
		cash.dispatchEvent(new MouseEvent(cash, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1, false, MouseEvent.BUTTON1));
		verify(frame).navigateTo(eq(TsoScreen.cashIn), any());

		// a code no client has: refused
		enterCode(screen, "9999999");
		await(warning::isVisible);
		assertTrue("unknown code not refused", warning.isVisible());
		assertEquals(TextResources.getString("promo.coupon.client.not.found"), warning.getText());
		assertNull(loyalty.getCurrentClient());

		// the client's card code: his points, the programme's cashback and his coupon shown
		enterCode(screen, "1000001");
		await(() -> screen.getById("panel.loyalty.on").isVisible());
		assertNotNull("client not found", loyalty.getCurrentClient());
		assertEquals("Clara Client", loyalty.getCurrentClient().fullName);
		assertFalse("refusal still shown", shown(screen, warning));
		assertEquals("5000.0", ((UiLabel) screen.getById("label.cashback.points")).getText());
		assertEquals("5.0%", ((UiLabel) screen.getById("label.cashback.persent")).getText());
		assertTrue(screen.getById("panel.coupons").isVisible());
		BasePayTypeChooseScreen.ClientCouponsModel coupons = Models.findModel(BasePayTypeChooseScreen.ClientCouponsModel.class);
		assertEquals(1, coupons.getTotalItems());
		// his phone and e-mail take the e-receipt
		assertEquals("+10000000001", context.getLoyaltyPhone());
		assertEquals("client@example.org", context.getReceiptEmail());

		// paid by cash: half the sum (the kiosk's cap) by his points, the receipt names the phone it goes to, the order
		// the client's phone and the points paid
		CashPaidContext paid = module(PaysManager.class).payByCash(context, new BigDecimal("1000.00"));
		PaidByCashScreen paidScreen = new PaidByCashScreen();
		capturePrinter();
		paidScreen.showScreen(paid);
		await(() -> printed().contains("ФД:"));
		assertTrue(printed(), printed().matches("(?s).*E-receipt *\\+10000000001.*"));
		assertTrue(printed(), printed().matches("(?s).*ИТОГ *=180\\.00.*"));
		paidScreen.leaveScreen();
		JsonObject order = awaitOrder(paid.getOrderNumber());
		assertEquals("+10000000001", order.get("phone").getAsString());
		assertEquals(0, new BigDecimal("360.00").compareTo(order.get("sum").getAsBigDecimal()));
		assertEquals(0, new BigDecimal("180.00").compareTo(order.get("ibonus_discount_sum").getAsBigDecimal()));
		// the cash operation is what the points left to pay, its change counted from that
		BigDecimal left = context.getAmount().subtract(context.getBonusAmount());
		JsonObject operation = order.getAsJsonArray("operations").get(0).getAsJsonObject();
		assertEquals(left.doubleValue(), operation.get("sum").getAsDouble(), 0.0001);
		assertEquals(new BigDecimal("1000.00").subtract(left).doubleValue(), operation.get("change").getAsDouble(), 0.0001);

		// the next customer, anonymous, on the same screen (the basket emptied once paid, as the cash screen does): no
		// earlier client's phone, points, amount or percent shown
		context.clearBasket();
		assertNull(loyalty.getCurrentClient());
		basket.addItem(module(ShopManager.class).getItemDetails("1001"), BigDecimal.ONE);
		screen.showScreen(new PayBasketContext(basket));
		for (String id : new String[] { "label.contact", "label.cashback.points", "label.cashback.point.to.pay", "label.cashback.persent" })
			assertFalse(id + " shows the earlier client", shown(screen, screen.getById(id)));
	}

	@Test
	public void codeOnThePayScreenOpensTheShortCodeDialogWhereTheClientSignsInByHisCode() throws Exception {
		startWithLoyalty();
		LoyaltyManager loyalty = module(LoyaltyManager.class);
		BasketModel basket = Models.findModel("app.basket");
		basket.addItem(module(ShopManager.class).getItemDetails("1001"), BigDecimal.ONE);
		PayTypeChooseScreen screen = new PayTypeChooseScreen();
		screen.showScreen(new PayBasketContext(basket));
		UiButton code = (UiButton) screen.getById("btn.use.short.code");
		CompletableFuture<Void> press = CompletableFuture.runAsync(code::doClick);
		AuthByShortCodeDialog dialog = (AuthByShortCodeDialog) awaitPopup();
		// his seven-digit code on the dialog's keypad, then its Enter
		UiCompositePanel keypad = dialog.panel.getPanel("panel.keypad");
		for (char c : "1000001".toCharArray())
			((UiButton) keypad.getById("btn." + c)).doClick();
		((UiButton) keypad.getById("btn.enter")).doClick();
		press.get(10, TimeUnit.SECONDS);
		assertEquals("Clara Client", loyalty.getCurrentClient().fullName);
		assertTrue(screen.getById("panel.loyalty.on").isVisible());
		assertEquals("+100****0001", ((UiLabel) screen.getById("label.contact")).getText());
	}

	@Test
	public void aCouponsNewCustomerIsAskedForHisPhoneAWrongOneRefusedTheRightOneFindsTheClient() throws Exception {
		startWithLoyalty();
		LoyaltyManager loyalty = module(LoyaltyManager.class);
		CouponInfoResponse.CouponInfo coupon = loyalty.isCouponValid("482913").coupon;
		// as a scanned shared coupon's QR does it on a screen: a welcome, then the phone popup
		CompletableFuture<Boolean> asked = CompletableFuture.supplyAsync(() -> loyalty.checkClient(coupon, true));
		UiPopupBox<?> welcome = awaitPopup();
		welcome.endModal(null);
		LoyaltyClientPhoneDialog dialog = (LoyaltyClientPhoneDialog) shownBox(welcome);
		UiLabel warning = (UiLabel) dialog.panel.getById("label.promo.warning");
		UiCompositePanel keypad = dialog.panel.getPanel("panel.keypad");
		UiButton next = (UiButton) dialog.panel.getById("btn.continue");
		for (char c : "123".toCharArray())
			((UiButton) keypad.getById("btn." + c)).doClick();
		next.doClick();
		assertTrue(warning.isVisible());
		assertEquals(TextResources.getString("promo.coupon.incorrect.phone"), warning.getText());
		assertNull(loyalty.getCurrentClient());

		// the client's phone, its digits after the "+" (a full pattern goes on by itself)
		for (int i = 0; i < 3; i++)
			((UiButton) keypad.getById("btn.backspace")).doClick();
		for (char c : "10000000001".toCharArray())
			((UiButton) keypad.getById("btn." + c)).doClick();
		if (UiPopupBox.getCurrentWindow() == dialog)
			next.doClick();
		asked.get(10, TimeUnit.SECONDS);
		waitFor(() -> loyalty.getCurrentClient() != null);
		assertEquals("Clara Client", loyalty.getCurrentClient().fullName);
	}

	@Test
	public void promoCodeOfAClientsCouponPutsItsItemInTheBasketFreeAndWelcomesTheClient() throws Exception {
		startWithLoyalty();
		LoyaltyManager loyalty = module(LoyaltyManager.class);
		BasketModel basket = Models.findModel("app.basket");
		// the main screen's "add coupon" opens the dialog; the code typed on its keypad, then Enter
		PromoCodeDialog dialog = new PromoCodeDialog(null);
		UiCompositePanel keypad = dialog.panel.getPanel("panel.keypad");
		UiButton ok = (UiButton) keypad.getById("btn.enter");
		// a wrong code first: refused
		for (char c : "111111".toCharArray())
			((UiButton) keypad.getById("btn." + c)).doClick();
		ok.doClick();
		assertEquals(TextResources.getString("promo.coupon.not.found"), ((UiLabel) dialog.panel.getById("label.promo.warning")).getText());
		for (int i = 0; i < 6; i++)
			((UiButton) keypad.getById("btn.backspace")).doClick();
		for (char c : "482913".toCharArray())
			((UiButton) keypad.getById("btn." + c)).doClick();
		CompletableFuture<Void> enter = CompletableFuture.runAsync(ok::doClick);

		UiPopupBox<?> welcome = awaitPopup();
		assertTrue(welcome.getClass().getName(), welcome instanceof WelcomeBackDialog);
		assertEquals("+100****0001", ((UiLabel) welcome.panel.getById("label.contact")).getText());
		((UiButton) welcome.panel.getById("btn.continue")).doClick();
		enter.get(10, TimeUnit.SECONDS);

		// the coupon's item in the basket at no charge, the coupon noted, its owner signed in, the coupon in use listed
		assertEquals(1, basket.getItems().size());
		assertEquals("Chocolate bar", basket.getItems().get(0).getShopItem().getName());
		assertEquals(0, BigDecimal.ZERO.compareTo(basket.getTotalAmount()));
		assertTrue(basket.isCouponAdded());
		assertEquals("482913", basket.getCurrentCouponUsed().merchantToken);
		assertEquals("Clara Client", loyalty.getCurrentClient().fullName);
		assertEquals(1, Models.findModel(BasePayTypeChooseScreen.ClientCouponsModel.class).getTotalItems());
	}

	@Test
	public void promoCodeOfHisOwnCouponPutsItsItemFreeInTheSignedInClientsBasket() throws Exception {
		startWithLoyalty();
		BasketModel basket = Models.findModel("app.basket");
		// the client signed in by his card code, then his coupon's code typed on the dialog's keypad, then Enter
		assertTrue(module(LoyaltyManager.class).findClientByCode("1000001"));
		PromoCodeDialog dialog = new PromoCodeDialog(null);
		UiCompositePanel keypad = dialog.panel.getPanel("panel.keypad");
		for (char c : "482913".toCharArray())
			((UiButton) keypad.getById("btn." + c)).doClick();
		((UiButton) keypad.getById("btn.enter")).doClick();
		assertEquals(1, basket.getItems().size());
		assertEquals("Chocolate bar", basket.getItems().get(0).getShopItem().getName());
		assertEquals(0, BigDecimal.ZERO.compareTo(basket.getTotalAmount()));
	}

	@Test
	public void promoCodeDialogRefusesShortAndUnknownCodesAndStopsAfterThreeTries() throws Exception {
		startWithLoyalty();
		BasketModel basket = Models.findModel("app.basket");
		PromoCodeDialog dialog = new PromoCodeDialog(null);
		UiCompositePanel keypad = dialog.panel.getPanel("panel.keypad");
		UiLabel warning = (UiLabel) dialog.panel.getById("label.promo.warning");
		UiButton ok = (UiButton) keypad.getById("btn.enter");

		// too short
		((UiButton) keypad.getById("btn.4")).doClick();
		((UiButton) keypad.getById("btn.2")).doClick();
		ok.doClick();
		assertTrue(warning.isVisible());
		assertEquals(TextResources.getString("promo.coupon.incorrect.code"), warning.getText());

		// six digits no coupon has: asked at the back-end, refused
		for (char c : "9999".toCharArray())
			((UiButton) keypad.getById("btn." + c)).doClick();
		assertEquals("429999", ((net.garvetra.tso.ui.components.UiTextField) dialog.panel.getById("input.promo.code")).getText());
		ok.doClick();
		assertTrue(warning.isVisible());
		assertEquals(TextResources.getString("promo.coupon.not.found"), warning.getText());
		ok.doClick();
		assertEquals(TextResources.getString("promo.coupon.not.found"), warning.getText());

		// a fourth try is not checked
		ok.doClick();
		assertEquals(TextResources.getString("promo.coupon.attempts.false"), warning.getText());
		assertTrue(basket.getItems().isEmpty());
		assertFalse(basket.isCouponAdded());
	}

	/** The stand-in's programme on, its regular customers' gift the chocolate bar's coupon; the screens started. */
	private void startScreensWithAGift() throws Exception {
		restartBackend(data -> {
			data.getAsJsonObject("channel").addProperty("loyalty", true);
			data.getAsJsonObject("loyalty_settings").getAsJsonObject("customerSettings").addProperty("couponId", 1);
		});
		frame = startCustomerScreens();
	}

	private static List<String> gifts(MainScreenCarouselModel carousel) {
		List<String> offers = new ArrayList<>();
		for (SliderScreen.SliderItem item : carousel.getSliders().get(GetSliderOffersRequest.Type.gifts))
			offers.add(item.shopItem.getOfferId());
		return offers;
	}

	@Test
	public void withLoyaltyOnAndNoClientSignedInTheMainScreensCarouselOffersTheRegularCustomersGift() throws Exception {
		startScreensWithAGift();
		LoyaltyManager loyalty = module(LoyaltyManager.class);
		loyalty.preStartModule();
		loyalty.startModule();
		assertTrue("loyalty not on", loyalty.isLoyaltyEnabled());
		assertNull(loyalty.getCurrentClient());
		assertEquals(Collections.singletonList("2001"), gifts(new MainScreenCarouselModel(Models.findModel("app.basket"))));
	}

	@Test
	public void theMainScreensCarouselBuiltBeforeLoyaltyCameOnTakesTheGiftWhenItsGiftBlockIsUpdated() throws Exception {
		startScreensWithAGift();
		MainScreenCarouselModel carousel = new MainScreenCarouselModel(Models.findModel("app.basket"));
		LoyaltyManager loyalty = module(LoyaltyManager.class);
		loyalty.preStartModule();
		loyalty.startModule();
		assertTrue("loyalty not on", loyalty.isLoyaltyEnabled());
		carousel.updateGiftBlock();
		assertEquals(Collections.singletonList("2001"), gifts(carousel));
	}
}
