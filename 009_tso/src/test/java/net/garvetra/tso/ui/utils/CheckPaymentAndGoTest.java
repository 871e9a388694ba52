/*
 * Checks where CheckPaymentAndGo.goPayment sends the customer: each call should end in one
 * navigateTo on the mocked ScreenNavigator, and the test reads back the screen and the context
 * passed with it. services builds Main once with mocked configuration, pay, printer and wallet
 * services, and publishes a shared basket and a mocked pay-type list through Models. setUp
 * restores the default stubbing before each test. Each goPayment call must be followed by goTo
 * before the next one, because goTo both verifies and clears the recorded navigation.
 */
package net.garvetra.tso.ui.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

import net.garvetra.tso.Main;
import net.garvetra.tso.config.jaxb.main.XmlConfiguration;
import net.garvetra.tso.config.jaxb.pays.XmlPayMethod;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.LoyaltyManager;
import net.garvetra.tso.core.Models;
import net.garvetra.tso.core.PaysManager;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.core.WalletManager;
import net.garvetra.tso.hw.print.PrintManager;
import net.garvetra.tso.hw.print.PrinterStatus;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.screens.BasePayTypeChooseScreen;
import net.garvetra.tso.ui.screens.TsoScreen;
import net.garvetra.tso.ui.screens.context.CashInContext;
import net.garvetra.tso.ui.screens.context.PayBasketContext;
import net.garvetra.tso.ui.screens.context.PaymentMethodContext;
import net.garvetra.tso.ui.screens.context.ScreenContext;
import net.garvetra.tso.ui.screens.models.BasketModel;
import net.garvetra.tso.ui.screens.models.basket.items.CustomBasketItem;

/**
 * Which screen a payment goes to, by the pay method the customer or the terminal chose.
 */
public class CheckPaymentAndGoTest {
	private static PosConfiguration config;
	private static PaysManager paysManager;
	private static PrintManager printManager;
	private static WalletManager wallet;
	private static ScreenNavigator navigator;
	private static BasePayTypeChooseScreen.TypesListModel payTypes;
	private static BasketModel basket;

	/**
	 * These methods differ only by id and are compared by identity. Being static, they are shared
	 * by both tests, so a field a test changes, such as isVisible, has to be set back.
	 */
	private static XmlPayMethod cash = method(1);
	private static XmlPayMethod card = method(2);
	private static XmlPayMethod kaspi = method(3);
	private static XmlPayMethod invoice = method(4);

	private static XmlPayMethod method(int id) {
		XmlPayMethod m = new XmlPayMethod();
		m.setId(id);
		return m;
	}

	@BeforeClass
	public static void services() {
		System.setProperty("java.awt.headless", "true");
		config = mock(PosConfiguration.class);
		paysManager = mock(PaysManager.class);
		printManager = mock(PrintManager.class);
		wallet = mock(WalletManager.class);
		new Main(config, paysManager, printManager, wallet, mock(LoyaltyManager.class), new CurrencyManager());
		navigator = mock(ScreenNavigator.class);
		// Removes any navigator already registered before the mock is registered, so the
		// navigation that goPayment performs is recorded where goTo can verify it.
		Main.unregisterObject(ScreenNavigator.class);
		Main.registerService(navigator);
		basket = new BasketModel();
		payTypes = mock(BasePayTypeChooseScreen.TypesListModel.class);
		// Both models are published once for the class; setUp empties the basket rather than
		// replacing it, so this registered instance stays the one in use.
		Models.getModels().put("app.basket", basket);
		Models.getModels().put("pays.payTypes", payTypes);
	}

	@Before
	public void setUp() {
		// The mocks are static and outlive each test, so calls recorded earlier are dropped here.
		// Stubbing made inside a test carries over too, which is why each test sets
		// isYourselfService itself.
		clearInvocations(navigator);
		basket.getItems().clear();
		when(paysManager.getCashPayMethod()).thenReturn(cash);
		when(paysManager.getCreditPayMethod()).thenReturn(card);
		when(paysManager.getOnlineKaspiPayMethod()).thenReturn(kaspi);
		// getPayMethod returns the same objects as the fields, so assertSame can check that a
		// context carries the method looked up by id. Id 4 is reachable only this way.
		for (XmlPayMethod m : new XmlPayMethod[] { cash, card, kaspi, invoice })
			when(paysManager.getPayMethod(m.getId())).thenReturn(m);
		when(printManager.getPrinterStatus()).thenReturn(PrinterStatus.ok);
		when(wallet.isEmpty()).thenReturn(true);
		when(config.getConfig()).thenReturn(new XmlConfiguration());
	}

	/**
	 * verify demands exactly one navigateTo to this screen since the last clear; calls to other
	 * screens are not checked but are cleared as well. The context is returned for the caller to
	 * cast, e.g. to CashInContext for cashIn.
	 */
	private ScreenContext goTo(TsoScreen screen) {
		ArgumentCaptor<ScreenContext> context = ArgumentCaptor.forClass(ScreenContext.class);
		verify(navigator).navigateTo(eq(screen), context.capture());
		clearInvocations(navigator);
		return context.getValue();
	}

	@Test
	public void eachPayMethodOpensItsScreen() {
		basket.getItems().add(new CustomBasketItem(null, CurrencyManager.getMainCurrency(), new BigDecimal("10")));
		PayBasketContext payment = new PayBasketContext(basket);
		when(config.isYourselfService()).thenReturn(true);

		CheckPaymentAndGo.goPayment(cash.getId(), payment);
		assertSame(payment, ((CashInContext) goTo(TsoScreen.cashIn)).getPaymentContext());
		// PAY_BY_CHANGE is a special choice, not a method id; it also opens cashIn, this time with
		// pay-through set.
		CheckPaymentAndGo.goPayment(BasePayTypeChooseScreen.TypesListModel.PAY_BY_CHANGE, payment);
		assertTrue(((CashInContext) goTo(TsoScreen.cashIn)).isPayThrough());
		CheckPaymentAndGo.goPayment(card.getId(), payment);
		assertSame(card, ((PaymentMethodContext) goTo(TsoScreen.acquireCard)).getMethod());
		CheckPaymentAndGo.goPayment(kaspi.getId(), payment);
		assertSame(kaspi, ((PaymentMethodContext) goTo(TsoScreen.onlinePayment)).getMethod());
		CheckPaymentAndGo.goPayment(invoice.getId(), payment);
		assertSame(invoice, ((PaymentMethodContext) goTo(TsoScreen.payMethodAccount)).getMethod());

		// at a cashier's terminal cash goes to the change screen
		when(config.isYourselfService()).thenReturn(false);
		CheckPaymentAndGo.goPayment(cash.getId(), payment);
		assertSame(cash, ((PaymentMethodContext) goTo(TsoScreen.cashierChange)).getMethod());
		// a printer that is only unpaid does not stop the payment
		when(printManager.getPrinterStatus()).thenReturn(PrinterStatus.notPaid);
		CheckPaymentAndGo.goPayment(card.getId(), payment);
		goTo(TsoScreen.acquireCard);
	}

	@Test
	public void theChoiceIsSkippedOnlyForOneVisibleMethod() {
		// a basket with something to pay: a zero amount is paid without any choice
		basket.getItems().add(new CustomBasketItem(null, CurrencyManager.getMainCurrency(), new BigDecimal("10")));
		when(config.isYourselfService()).thenReturn(true);
		// A count of 1 with card as the first method gives a single candidate, so goPayment
		// without an id goes straight to that method's screen.
		when(payTypes.getCloneCount()).thenReturn(1);
		when(payTypes.getFirstMethod()).thenReturn(card);

		CheckPaymentAndGo.goPayment(new PayBasketContext(basket));
		goTo(TsoScreen.acquireCard);

		// A hidden single method does not count, so the choice screen opens. The flag is restored
		// at once because card is shared.
		card.isVisible = false;
		CheckPaymentAndGo.goPayment(new PayBasketContext(basket));
		goTo(TsoScreen.choosePayMethod);
		card.isVisible = true;

		when(config.isLoyaltyEnabled()).thenReturn(true);
		CheckPaymentAndGo.goPayment(new PayBasketContext(basket));
		goTo(TsoScreen.choosePayMethod);
		when(config.isLoyaltyEnabled()).thenReturn(false);

		when(payTypes.getCloneCount()).thenReturn(2);
		CheckPaymentAndGo.goPayment(new PayBasketContext(basket));
		// With two methods the choice screen gets a plain PayBasketContext; comparing classes
		// rejects any subclass of it.
		assertEquals(PayBasketContext.class, goTo(TsoScreen.choosePayMethod).getClass());
	}
}
