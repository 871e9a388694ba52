package net.garvetra.tso.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.Dimension;
import java.math.BigDecimal;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

import com.google.gson.JsonObject;

import net.garvetra.tso.Main;
import net.garvetra.tso.config.jaxb.pays.XmlProvider;
import net.garvetra.tso.config.jaxb.pays.XmlProviderField;
import net.garvetra.tso.dto.PayInDeviceType;
import net.garvetra.tso.hw.cashin.CashInManager;
import net.garvetra.tso.ui.BackgroundOperation;
import net.garvetra.tso.ui.LoadingWindow;
import net.garvetra.tso.ui.components.BaseMessageBox;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiPopupBox;
import net.garvetra.tso.ui.components.UiTextField;
import net.garvetra.tso.ui.screens.ChangeToPhoneScreen;
import net.garvetra.tso.ui.screens.ProviderEditScreen;
import net.garvetra.tso.ui.screens.ProviderFieldsConfirmScreen;
import net.garvetra.tso.ui.screens.TsoScreen;
import net.garvetra.tso.ui.screens.context.CashPaidContext;
import net.garvetra.tso.ui.screens.context.NullContext;
import net.garvetra.tso.ui.screens.context.PaymentContext;
import net.garvetra.tso.ui.screens.context.ProviderEditContext;
import net.garvetra.tso.ui.screens.context.ScreenContext;
import net.garvetra.tso.ui.screens.dialogs.AskAmountDialog;
import net.garvetra.tso.ui.screens.models.BasketModel;
import net.garvetra.tso.ui.screens.models.ChangeToPhoneGridModel;
import net.garvetra.tso.ui.screens.models.basket.items.PayBasketItem;
import net.garvetra.tso.ui.utils.CheckPaymentAndGo;

/**
 * Paying a provider (catalog from the back-end, its field screen, amount and commission, basket, cash) and paying the
 * cash left over to a phone, through the screens as the kiosk builds them, on the back-end stand-in.
 */
public class ProviderPaymentJobsTest extends KioskJobsBase {

	private MainFrame navigator;
	private JFrame savedFrame;
	private boolean framed;

	/** The kiosk's customer screens (the frame-less MainFrame records where they go), a window for modal boxes and the background-work spinner. */
	private void screens() throws Exception {
		navigator = startCustomerScreens();
		when(navigator.getSize()).thenReturn(new Dimension(1280, 1024));
		savedFrame = Main.mainFrame;
		framed = true;
		Main.mainFrame = new JFrame();
		BackgroundOperation.init();
		LoadingWindow.init();
	}

	@After
	public void restoreMainWindow() {
		if (framed)
			Main.mainFrame = savedFrame;
	}

	private static <T> T onEdt(Callable<T> c) throws Exception {
		AtomicReference<T> r = new AtomicReference<>();
		AtomicReference<Exception> e = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				r.set(c.call());
			} catch (Exception ex) {
				e.set(ex);
			}
		});
		if (e.get() != null)
			throw e.get();
		return r.get();
	}

	private static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/** The modal box of that type the program opened on the main window. */
	private static <T extends UiPopupBox<?>> T popup(Class<T> type) throws Exception {
		for (int i = 0; i < 100; i++) {
			// read on the event thread, which adds and removes the boxes
			for (Component c : onEdt(() -> Main.mainFrame.getLayeredPane().getComponentsInLayer(JLayeredPane.MODAL_LAYER)))
				// opened on the event thread, it is answered there once its modal loop runs
				if (type.isInstance(c) && c.isVisible() && UiPopupBox.isPopupDisplayed())
					return type.cast(c);
			Thread.sleep(100);
		}
		throw new AssertionError("no " + type.getSimpleName() + " shown");
	}

	private UiTextField input(ProviderEditScreen edit) {
		return (UiTextField) edit.getPanel("editor.card.1").getById("label.input");
	}

	@Test
	public void payAProviderSendsItsFieldAndAmountToTheBackend() throws Exception {
		screens();
		// the providers catalog comes from the back-end
		XmlProvider provider = module(ContentManager.class).getProvidersCatalog().getProvider(101);
		assertNotNull(provider);
		XmlProviderField phone = provider.getFields().get(0);

		ProviderEditScreen edit = onEdt(ProviderEditScreen::new);
		onEdt(() -> edit.showScreen(new ProviderEditContext(provider, 0, new LinkedHashMap<>())));
		// a digits field takes the digits only
		onEdt(() -> {
			for (char c : "+4915112345".toCharArray())
				edit.onCharacterTyped(c);
		});
		assertEquals("4915112345", input(edit).getText());

		// forward asks for the amount: 10.00
		SwingUtilities.invokeLater(() -> ((UiButton) edit.getById("btn.goForward")).doClick());
		AskAmountDialog amount = popup(AskAmountDialog.class);
		onEdt(() -> {
			for (char c : "1000".toCharArray())
				amount.onCharacterTyped(c);
			amount.onEnterPressed();
		});
		// 2 % commission from the back-end: the customer adds it on top
		BaseMessageBox choice = popup(BaseMessageBox.class);
		onEdt(() -> choice.endModal(BoxButton.BoxButtonType.yes));
		ArgumentCaptor<ScreenContext> next = ArgumentCaptor.forClass(ScreenContext.class);
		verify(navigator, timeout(10000)).navigateTo(eq(TsoScreen.providerConfirm), next.capture());
		ProviderEditContext confirmed = (ProviderEditContext) next.getValue();
		assertEquals(0, new BigDecimal("10.20").compareTo(confirmed.getAmount()));
		assertEquals(0, new BigDecimal("0.20").compareTo(confirmed.getCommission()));

		ProviderFieldsConfirmScreen confirm = onEdt(ProviderFieldsConfirmScreen::new);
		onEdt(() -> confirm.showScreen(confirmed));
		// "Pay now" opens the pay-method choice for this payment, with its amount
		rejoin(CheckPaymentAndGo.class);
		onEdt(() -> ((UiButton) confirm.getById("btn.payNow")).doClick());
		verify(navigator, timeout(10000)).navigateTo(eq(TsoScreen.choosePayMethod), next.capture());
		PaymentContext toPay = (PaymentContext) next.getValue();
		assertEquals(0, confirmed.getAmount().compareTo(toPay.getAmount()));

		// or confirmed into the basket
		onEdt(() -> ((UiButton) confirm.getById("btn.toBasket")).doClick());
		BasketModel basket = Models.findModel("app.basket");
		assertEquals(1, basket.getItems().size());
		PayBasketItem item = (PayBasketItem) basket.getItems().get(0);
		assertEquals("4915112345", item.getFields().get(phone));

		// paid in cash: the payment reaches the back-end with the provider, its field and the sums
		PaysManager pays = module(PaysManager.class);
		CashPaidContext paid = pays.payByCash(toPay, new BigDecimal("20.00"));
		pays.commitOrder(paid.getOrderNumber());
		JsonObject service = awaitOrder(paid.getOrderNumber()).getAsJsonArray("services").get(0).getAsJsonObject();
		assertEquals(101, service.get("service_out_id").getAsInt());
		assertEquals(0, new BigDecimal("10.20").compareTo(service.get("sum").getAsBigDecimal()));
		assertEquals(0, new BigDecimal("10.00").compareTo(service.get("sum_with_commission").getAsBigDecimal()));
		JsonObject field = service.getAsJsonArray("fields").get(0).getAsJsonObject();
		assertEquals(phone.getServerId(), field.get("template_field_id").getAsString());
		assertEquals("4915112345", field.get("value").getAsString());
	}

	@Test
	public void aWrongFieldValueIsRefused() throws Exception {
		screens();
		XmlProvider provider = module(ContentManager.class).getProvidersCatalog().getProvider(101);
		ProviderEditScreen edit = onEdt(ProviderEditScreen::new);
		onEdt(() -> edit.showScreen(new ProviderEditContext(provider, 0, new LinkedHashMap<>())));
		// 5 digits: too short for the provider's mask
		onEdt(() -> {
			for (char c : "12345".toCharArray())
				edit.onCharacterTyped(c);
		});
		SwingUtilities.invokeLater(() -> ((UiButton) edit.getById("btn.goForward")).doClick());
		BaseMessageBox refused = popup(BaseMessageBox.class);
		assertEquals("Wrong phone number", ((UiLabel) refused.panel.getById("label.message")).getText());
		onEdt(() -> refused.endModal(BoxButton.BoxButtonType.ok));
		// the forward press done
		onEdt(() -> { });
		// no amount asked, nothing confirmed: the customer stays on the field with the value
		verify(navigator, never()).navigateTo(eq(TsoScreen.providerConfirm), any());
		assertFalse(UiPopupBox.isPopupDisplayed());
		assertEquals("12345", input(edit).getText());
	}

	@Test
	public void cashLeftOverGoesToAPhone() throws Exception {
		screens();
		// 5.00 in notes of the operators' currency left in the kiosk
		Currency currency = Currency.getInstance(module(ContentManager.class).getProvidersCatalog().getProvider(102).getCurrency());
		module(CashInManager.class).cashCredited(currency, new BigDecimal("5.00"), PayInDeviceType.billValidator);

		ChangeToPhoneScreen screen = onEdt(ChangeToPhoneScreen::new);
		onEdt(() -> screen.showScreen(new NullContext()));
		ChangeToPhoneGridModel operators = Models.findModel("changeToPhone.providers");
		assertEquals(1, operators.getTotalItems());
		// the operator's button, as the grid's model makes it, pressed
		onEdt(() -> operators.actionPerformed(new ActionEvent(screen, ActionEvent.ACTION_PERFORMED, "102")));
		UiButton pay = (UiButton) screen.getById("btn.pay");
		// the operator's commission comes from the back-end (5 %: 0.24 of 5.00)
		UiLabel commission = (UiLabel) screen.getById("label.commission");
		for (int i = 0; i < 100 && commission.getText().isEmpty(); i++)
			Thread.sleep(100);
		assertFalse(commission.getText().isEmpty());
		assertFalse(pay.isEnabled());
		for (char c : "5551234567".toCharArray())
			onEdt(() -> ((UiButton) screen.getPanel("pays.keypad").getById("btn." + c)).doClick());
		assertTrue(pay.isEnabled());

		onEdt(() -> pay.doClick());
		ArgumentCaptor<ScreenContext> next = ArgumentCaptor.forClass(ScreenContext.class);
		verify(navigator, timeout(10000)).navigateTo(eq(TsoScreen.paidByCash), next.capture());
		CashPaidContext paid = (CashPaidContext) next.getValue();
		assertEquals(0, BigDecimal.ZERO.compareTo(module(WalletManager.class).getCredit(currency)));
		module(PaysManager.class).commitOrder(paid.getOrderNumber());
		JsonObject service = awaitOrder(paid.getOrderNumber()).getAsJsonArray("services").get(0).getAsJsonObject();
		assertEquals(102, service.get("service_out_id").getAsInt());
		assertEquals(0, new BigDecimal("5.00").compareTo(service.get("sum").getAsBigDecimal()));
		assertEquals(0, new BigDecimal("4.76").compareTo(service.get("sum_with_commission").getAsBigDecimal()));
		assertEquals("5551234567", service.getAsJsonArray("fields").get(0).getAsJsonObject().get("value").getAsString());
	}
}
