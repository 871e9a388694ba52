package net.garvetra.tso.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;

import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;
import org.mockito.ArgumentCaptor;

import com.google.gson.JsonObject;

import net.garvetra.tso.Main;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.TransactionManager;
import net.garvetra.tso.core.server.req.GetCurrentShiftRequest;
import net.garvetra.tso.core.server.resp.CurrentShiftResponse;
import net.garvetra.tso.core.server.resp.ShopEmployeesResponse;
import net.garvetra.tso.core.shop.Discount;
import net.garvetra.tso.hw.print.PrintManager;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiPopupBox;
import net.garvetra.tso.ui.components.UiTextField;
import net.garvetra.tso.ui.screens.AppLockScreen;
import net.garvetra.tso.ui.screens.CashChangeScreen;
import net.garvetra.tso.ui.screens.CashierDashboardScreen;
import net.garvetra.tso.ui.screens.CloseShiftScreen;
import net.garvetra.tso.ui.screens.OpenShiftScreen;
import net.garvetra.tso.ui.screens.OrderDetailsScreen;
import net.garvetra.tso.ui.screens.OrdersScreen;
import net.garvetra.tso.ui.screens.PaidByCashCashierScreen;
import net.garvetra.tso.ui.screens.SetDiscountScreen;
import net.garvetra.tso.ui.screens.TsoScreen;
import net.garvetra.tso.ui.screens.context.CashPaidContext;
import net.garvetra.tso.ui.screens.context.CheckOrderContext;
import net.garvetra.tso.ui.screens.context.DiscountContext;
import net.garvetra.tso.ui.screens.context.ItemIncomeContext;
import net.garvetra.tso.ui.screens.context.NullContext;
import net.garvetra.tso.ui.screens.context.OrderEditContext;
import net.garvetra.tso.ui.screens.context.OrdersViewContext;
import net.garvetra.tso.ui.screens.context.PayBasketContext;
import net.garvetra.tso.ui.screens.context.PaymentMethodContext;
import net.garvetra.tso.ui.screens.context.ServiceMenuContext;
import net.garvetra.tso.ui.screens.dialogs.CashierMenuDialog;
import net.garvetra.tso.ui.screens.models.BasketModel;
import net.garvetra.tso.ui.screens.models.orders.OrderContentsModel;
import net.garvetra.tso.ui.screens.models.orders.OrderInfoModel;
import net.garvetra.tso.ui.screens.models.orders.OrdersModel;
import net.garvetra.tso.ui.utils.CustomBordersFactory;

/**
 * A cashier's jobs (lock and login, dashboard, free-amount sale, shift, orders, discount) against the back-end stand-in,
 * in cashier mode, through the screens, models and managers joined as Main joins them.
 */
public class CashierShiftJobsTest extends KioskJobsBase {

	private MainFrame frame;

	private void startCashier() throws Exception {
		frame = startCashierScreens();
	}

	@Test
	public void lockScreenLogsTheCashierInByPinAndRefusesAWrongOne() throws Exception {
		startCashier();
		PaysManager pays = module(PaysManager.class);
		AppLockScreen lock = new AppLockScreen();
		lock.showScreen(new NullContext());
		JFrame savedFrame = Main.mainFrame;
		Main.mainFrame = new JFrame();
		try {
			// a PIN nobody has: the error box, the field cleared, nobody logged in
			for (char c : "999".toCharArray())
				lock.onCharacterTyped(c);
			Thread typing = new Thread(() -> lock.onCharacterTyped('9'));
			typing.start();
			UiPopupBox<?> box = shownBox(null);
			assertEquals(TextResources.getString("msg.auth_error"), ((UiLabel) box.panel.getById("label.message")).getText());
			click((UiComponent) box.panel.getById("btn.ok"));
			typing.join(5000);
			assertFalse(typing.isAlive());
		} finally {
			Main.mainFrame = savedFrame;
		}
		assertEquals("", ((UiTextField) lock.getById("edit.password")).getText());
		assertEquals("Owner", pays.getCurrentEmployee().last_name);
		verify(frame, never()).navigateHome();

		for (char c : "2222".toCharArray())
			lock.onCharacterTyped(c);
		assertEquals("Cashier", pays.getCurrentEmployee().last_name);
		verify(frame).navigateHome();
	}

	private static void click(UiComponent c) {
		ActionEvent e = new ActionEvent(c, ActionEvent.ACTION_PERFORMED, "");
		if (c instanceof UiButton)
			((UiButton) c).doClick();
		else
			for (java.awt.event.ActionListener l : new ArrayList<>(((UiLabel) c).getActionListeners()))
				l.actionPerformed(e);
	}

	/** The shift the stand-in holds open for this device, as the program asks for it; null when none. */
	private CurrentShiftResponse.Result currentShiftAtServer() throws Exception {
		return ((CurrentShiftResponse) module(TransactionManager.class)
				.sendRequest(new GetCurrentShiftRequest(module(PosConfiguration.class).getShop().getDeviceId()))).result;
	}

	@Test
	public void dashboardAndMenuFollowTheShiftAndLeadToTheCashierScreens() throws Exception {
		startCashier();
		ShiftManager shifts = module(ShiftManager.class);
		ShopEmployeesResponse.Employee cashier = module(PasswordsManager.class).checkEmployeePin("2222");
		module(PaysManager.class).setCurrentEmployee(cashier, cashier.pin);

		// the menu (header's sandwich button): its cashier operations entry opens the dashboard for the logged-in cashier
		CashierMenuDialog menu = new CashierMenuDialog();
		click((UiComponent) menu.panel.getById("cashier.cashier_oper"));
		ArgumentCaptor<ServiceMenuContext> context = ArgumentCaptor.forClass(ServiceMenuContext.class);
		verify(frame).navigateTo(eq(TsoScreen.cashierDashboard), context.capture());
		click((UiComponent) menu.panel.getById("cashier.orders"));
		verify(frame).navigateTo(eq(TsoScreen.orders), any(OrdersViewContext.class));

		// the program opened a shift at start: the dashboard offers to close it, not to open one
		assertTrue(shifts.isShiftOpened());
		CashierDashboardScreen dashboard = new CashierDashboardScreen();
		dashboard.showScreen(context.getValue());
		assertFalse(dashboard.getById("btn.openShift").isEnabled());
		assertTrue(dashboard.getById("btn.closeShift").isEnabled());
		// the ConsolePrinter is fiscal with its shift open: an X-report may be printed
		assertTrue(dashboard.getById("btn.printXReport").isEnabled());
		click((UiComponent) dashboard.getById("btn.itemsIncome"));
		verify(frame).navigateTo(eq(TsoScreen.itemIncome), any(ItemIncomeContext.class));

		// with the shift closed it offers to open one
		shifts.closeShift(null);
		dashboard.showScreen(context.getValue());
		assertTrue(dashboard.getById("btn.openShift").isEnabled());
		assertFalse(dashboard.getById("btn.closeShift").isEnabled());
		click((UiComponent) dashboard.getById("btn.openShift"));
		verify(frame).navigateTo(TsoScreen.openShift, context.getValue());
	}

	private static void awaitBack(java.awt.Component back) throws Exception {
		for (int i = 0; i < 200 && !back.isEnabled(); i++) {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> { });
		}
		assertTrue("the operation did not finish", back.isEnabled());
	}

	@Test
	public void menuWithItsCaptionsClosesTheShiftAtTheServerAndOpenShiftScreenOpensANewOne() throws Exception {
		startCashier();
		ShiftManager shifts = module(ShiftManager.class);
		PrintManager print = module(PrintManager.class);
		ShopEmployeesResponse.Employee cashier = module(PasswordsManager.class).checkEmployeePin("2222");
		module(PaysManager.class).setCurrentEmployee(cashier, cashier.pin);
		int first = currentShiftAtServer().id;
		assertEquals(first, shifts.getShiftId());

		// the header's menu button: the entries show their captions, the shift entry its icon
		showPopups();
		CashierMenuDialog menu = new CashierMenuDialog();
		Thread menuShown = new Thread(menu::showModal);
		menuShown.start();
		assertTrue(shownBox(null) == menu);
		for (String entry : new String[] { "orders", "cashier_oper", "updatecat", "config", "help" })
			assertFalse(entry, ((UiLabel) menu.panel.getById("cashier." + entry + ".text")).getText().isEmpty());
		UiLabel closeEntry = (UiLabel) menu.panel.getById("cashier.shift.text");
		assertEquals(TextResources.getString("captions.close_shift"), closeEntry.getText());
		assertTrue(((UiLabel) menu.panel.getById("cashier.shift")).getImageIcon() != null);
		// its Close shift: the menu closes, the question is asked, yes leads to the closing
		SwingUtilities.invokeLater(() -> click(closeEntry));
		click((UiComponent) shownBox(menu).panel.getById("btn.yes"));
		menuShown.join(5000);
		verify(frame, timeout(5000)).navigateTo(TsoScreen.closeShift, null);
		CloseShiftScreen close = new CloseShiftScreen();
		close.showScreen(null);
		awaitBack(close.getById("btn.goBack"));
		assertFalse(shifts.isShiftOpened());
		assertNull("the stand-in still holds the shift open", currentShiftAtServer());
		// the fiscal printer's shift is closed by a Z-report on the way
		assertFalse(print.isShiftOpened());

		OpenShiftScreen open = new OpenShiftScreen();
		open.showScreen(new ServiceMenuContext(cashier));
		awaitBack(open.getById("btn.goBack"));
		assertTrue(shifts.isShiftOpened());
		assertTrue(print.isShiftOpened());
		CurrentShiftResponse.Result second = currentShiftAtServer();
		assertTrue(second != null && second.id != first);
		assertEquals(second.id, shifts.getShiftId());
	}

	/** The cashier logs in on the lock screen with the PIN. */
	private ShopEmployeesResponse.Employee login(String pin) {
		AppLockScreen lock = new AppLockScreen();
		lock.showScreen(new NullContext());
		for (char c : pin.toCharArray())
			lock.onCharacterTyped(c);
		return module(PaysManager.class).getCurrentEmployee();
	}

	/** Pays the basket by cash as the change screen does, and commits it as the paid screen does. */
	private String payByCash(BasketModel basket, String cash) throws Exception {
		PaysManager pays = module(PaysManager.class);
		CashPaidContext paid = pays.payByCash(new PayBasketContext(basket), new BigDecimal(cash));
		pays.commitOrder(paid.getOrderNumber());
		return paid.getOrderNumber();
	}

	@Test
	public void freeAmountSaleIsPaidByCashWithChangeAndThePaidScreenShowsTheReceipt() throws Exception {
		startCashier();
		ShopEmployeesResponse.Employee cashier = login("2222");
		PaysManager pays = module(PaysManager.class);
		BasketModel basket = Models.findModel("app.basket");
		// as the cashier's input screen's sell button: two free amounts typed on its keypad, paid in cash
		basket.addCustomItem(null, CurrencyManager.getMainCurrency(), new BigDecimal("12.40"));
		basket.addCustomItem(null, CurrencyManager.getMainCurrency(), new BigDecimal("3.75"));
		CashChangeScreen change = new CashChangeScreen();
		change.showScreen(new PaymentMethodContext(pays.getCashPayMethod(), new PayBasketContext(basket)));
		UiButton next = (UiButton) change.getById("btn.goForward");
		assertFalse(next.isEnabled());
		// 20 taken from the customer: 3.85 change
		change.onCharacterTyped('2');
		change.onCharacterTyped('0');
		assertTrue(next.isEnabled());
		assertEquals(0, new BigDecimal("3.85").compareTo(Models.findModel(CashChangeScreen.CashChangeTotalChangeModel.class).getTotalChange()));
		SwingUtilities.invokeAndWait(next::doClick);
		ArgumentCaptor<CashPaidContext> paid = ArgumentCaptor.forClass(CashPaidContext.class);
		verify(frame, timeout(10000)).navigateTo(eq(TsoScreen.paidByCash), paid.capture());
		assertTrue("the basket is not emptied", basket.getItems().isEmpty());

		PaidByCashCashierScreen screen = new PaidByCashCashierScreen();
		screen.showScreen(paid.getValue());
		UiLabel receipt = (UiLabel) screen.getById("label.receipt");
		for (int i = 0; i < 100 && receipt.getImageIcon() == null; i++) {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> { });
		}
		assertTrue("no receipt on the screen", receipt.getImageIcon() != null);

		JsonObject order = awaitOrder(paid.getValue().getOrderNumber());
		// the order carries the free amounts' sum, each amount as a product
		assertEquals(0, new BigDecimal("16.15").compareTo(order.get("sum").getAsBigDecimal()));
		assertEquals(2, order.getAsJsonArray("products").size());
		JsonObject product = order.getAsJsonArray("products").get(1).getAsJsonObject();
		assertEquals(0, new BigDecimal("3.75").compareTo(product.get("price").getAsBigDecimal()));
		assertEquals(3.85, order.getAsJsonArray("operations").get(0).getAsJsonObject().get("change").getAsDouble(), 0.0001);
		assertEquals(cashier.id, order.get("employee_id").getAsInt());
	}

	@Test
	public void ordersListShowsTheSaleAndItsDetailsOpenForPrintAndEdit() throws Exception {
		addCappuccino();
		startCashier();
		login("2222");
		BasketModel basket = Models.findModel("app.basket");
		basket.addItem(module(ShopManager.class).getItemDetails("2001"), new BigDecimal("2"));
		String number = payByCash(basket, "500.00");
		JsonObject synced = awaitOrder(number);
		// the basket's size list is a layer of the main window
		org.mockito.Mockito.when(frame.getLayeredPane()).thenReturn(new javax.swing.JLayeredPane());
		// and a large cappuccino ordered at the shop window, not paid yet
		basket.getItems().clear();
		basket.addItem(largeCappuccino(), BigDecimal.ONE);
		awaitOrder(module(CreateTempOrderManager.class).createOnlineOrder("79001234567", null));
		basket.getItems().clear();

		// the cashier menu's orders entry: today's orders of this device, from the server
		rejoin(OrdersScreen.class, OrderDetailsScreen.class);
		OrdersScreen orders = new OrdersScreen();
		orders.showScreen(new OrdersViewContext());
		OrdersModel list = Models.findModel(OrdersModel.class);
		OrderInfoModel row = null;
		for (int i = 0; i < 100 && row == null; i++) {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> { });
			for (OrderInfoModel o : new ArrayList<>(list.orders))
				if (number.equals(o.orderNumber))
					row = o;
		}
		assertTrue("the sale is not in the orders list", row != null);
		assertEquals(0, new BigDecimal("180.00").compareTo(row.amount));
		// the unpaid order's Edit order (the paid sale has none) puts the drink in the basket in its size, at the order's sum
		click((UiLabel) byId(laidOut(orders), "btn.editOrder").stream().filter(java.awt.Component::isVisible).findFirst().get());
		waitFor(() -> basket.getItems().size() == 1 && basket.getItems().get(0).getShopItem().getOfferId().equals("9001"));
		assertEquals(Integer.valueOf(912), basket.getItems().get(0).getVariantId());
		assertEquals(0, new BigDecimal("2.80").compareTo(basket.getTotalAmount()));

		// its details, as the row opens them
		OrderDetailsScreen details = new OrderDetailsScreen();
		details.showScreen(new CheckOrderContext(synced.get("short_number").getAsString(), number));
		OrderContentsModel contents = Models.findModel(OrderContentsModel.class);
		for (int i = 0; i < 100 && contents.getItems().isEmpty(); i++) {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> { });
		}
		assertEquals(1, contents.getItems().size());
		assertEquals(number, contents.getOrderNumber());
		click((UiComponent) details.getById("btn.edit"));
		verify(frame).navigateTo(eq(TsoScreen.orderEdit), any(OrderEditContext.class));
	}

	/**
	 * Two items in the basket of a cashier who is not in the stand-in's discount program: the program's
	 * limit for the cart is 50 %. Popups are shown.
	 */
	private BasketModel cashiersBasket() throws Exception {
		startCashier();
		login("2222");
		BasketModel basket = Models.findModel("app.basket");
		basket.addItem(module(ShopManager.class).getItemDetails("1003"), new BigDecimal("2"));
		showPopups();
		return basket;
	}

	/**
	 * The cart's discount button opens the popup, modal on the thread returned until it is closed.
	 */
	private static Thread showDiscountPopup(SetDiscountScreen popup) throws Exception {
		Thread shown = new Thread(() -> popup.showPopup(new DiscountContext()));
		shown.start();
		assertTrue(shownBox(null) == popup);
		return shown;
	}

	@Test
	public void basketDiscountFromThePopupLowersTheTotalWithinTheCashiersLimitAndReachesTheServer() throws Exception {
		BasketModel basket = cashiersBasket();
		BigDecimal full = basket.getTotalAmount();
		SetDiscountScreen popup = new SetDiscountScreen();
		Thread shown = showDiscountPopup(popup);
		UiButton apply = (UiButton) popup.panel.getById("btn.apply");
		// 55 % is over the limit: Apply is off
		popup.onCharacterTyped('5');
		popup.onCharacterTyped('5');
		assertFalse(apply.isEnabled());
		popup.onBackspace();
		popup.onBackspace();
		popup.onCharacterTyped('1');
		popup.onCharacterTyped('0');
		assertTrue(apply.isEnabled());
		// Apply: the popup closes and asks before it discounts the whole basket
		SwingUtilities.invokeLater(apply::doClick);
		click((UiComponent) shownBox(popup).panel.getById("btn.yes"));
		shown.join(5000);
		assertFalse("the popup stays open", shown.isAlive());
		waitFor(() -> basket.getTotalAmount().compareTo(full) < 0);
		double discount = full.doubleValue() / 10;
		assertEquals(full.doubleValue() - discount, basket.getTotalAmount().doubleValue(), 0.01);
		JsonObject order = awaitOrder(payByCash(basket, full.toString()));
		// the order carries its full sum and the discount beside it
		assertEquals(0, full.compareTo(order.get("sum").getAsBigDecimal()));
		assertEquals(discount, order.get("discount_sum").getAsDouble(), 0.01);
	}

	@Test
	public void theDiscountTapeBuiltWithAnAmountDrawsThatAmount() throws Exception {
		// the popup's tape built at 200 off draws as one set to 200 later, past its first mark
		CustomBordersFactory.RoadTapeBorder set = new CustomBordersFactory.RoadTapeBorder(0, 0);
		set.setAmount(200);
		assertTrue(Arrays.equals(tape(set), tape(new CustomBordersFactory.RoadTapeBorder(200, 0))));
	}

	private static int[] tape(CustomBordersFactory.RoadTapeBorder border) {
		BufferedImage img = new BufferedImage(400, 40, BufferedImage.TYPE_INT_RGB);
		border.paintBorder(null, img.createGraphics(), 0, 0, 400, 40);
		return img.getRGB(0, 0, 400, 40, null, 0, 400);
	}

	@Test
	public void enterOnTheDiscountPopupAppliesNoDiscountOverTheCashiersLimit() throws Exception {
		BasketModel basket = cashiersBasket();
		BigDecimal full = basket.getTotalAmount();
		SetDiscountScreen popup = new SetDiscountScreen();
		Thread shown = showDiscountPopup(popup);
		// 55 % is over the cart's 50 % limit: Apply is off, and Enter does nothing either
		popup.onCharacterTyped('5');
		popup.onCharacterTyped('5');
		assertFalse(((UiButton) popup.panel.getById("btn.apply")).isEnabled());
		Thread enter = new Thread(popup::onEnterPressed);
		enter.start();
		enter.join(2000);
		if (UiPopupBox.getCurrentWindow() != popup)
			click((UiComponent) shownBox(popup).panel.getById("btn.yes"));
		enter.join(5000);
		assertEquals(0, full.compareTo(basket.getTotalAmount()));
		assertTrue("the popup closed", UiPopupBox.getCurrentWindow() == popup);
		popup.onEscapePressed();
		shown.join(5000);
	}

	@Test
	public void applyOnTheDiscountPopupKeepsTheBasketsAmountDiscountAnAmount() throws Exception {
		BasketModel basket = cashiersBasket();
		basket.setBasketDiscount(new Discount(new BigDecimal("123.00")));
		SetDiscountScreen popup = new SetDiscountScreen();
		Thread shown = showDiscountPopup(popup);
		// the popup opens on the basket's 123 off; Apply asks before it puts it on the whole basket again
		SwingUtilities.invokeLater(((UiButton) popup.panel.getById("btn.apply"))::doClick);
		click((UiComponent) shownBox(popup).panel.getById("btn.yes"));
		shown.join(5000);
		assertEquals(new BigDecimal("123.00"), basket.getBasketDiscount().getValue());
	}
}
