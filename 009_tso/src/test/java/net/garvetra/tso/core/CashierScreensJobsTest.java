package net.garvetra.tso.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;

import java.math.BigDecimal;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;
import org.mockito.ArgumentCaptor;

import com.google.gson.JsonObject;

import net.garvetra.tso.Main;
import net.garvetra.tso.core.server.resp.ShopEmployeesResponse;
import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiCompositePanel;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiPopupBox;
import net.garvetra.tso.ui.components.UiTextField;
import net.garvetra.tso.ui.screens.AddNewOfferScreen;
import net.garvetra.tso.ui.screens.CashierInScreen2;
import net.garvetra.tso.ui.screens.OrderDetailsScreen;
import net.garvetra.tso.ui.screens.OrderEditScreen;
import net.garvetra.tso.ui.screens.RefundScreen;
import net.garvetra.tso.ui.screens.TsoScreen;
import net.garvetra.tso.ui.screens.context.AddOfferContext;
import net.garvetra.tso.ui.screens.context.CashPaidContext;
import net.garvetra.tso.ui.screens.context.CashierContext;
import net.garvetra.tso.ui.screens.context.CheckOrderContext;
import net.garvetra.tso.ui.screens.context.OrderEditContext;
import net.garvetra.tso.ui.screens.context.PayBasketContext;
import net.garvetra.tso.ui.screens.context.RefundContext;
import net.garvetra.tso.ui.screens.context.ShopItemContext;
import net.garvetra.tso.ui.screens.dialogs.CartFrame;
import net.garvetra.tso.ui.screens.models.BasketModel;
import net.garvetra.tso.ui.screens.models.basket.items.AbstractShopBasketItem;
import net.garvetra.tso.ui.screens.models.orders.OrderContentsModel;
import net.garvetra.tso.ui.utils.CheckPaymentAndGo;

/**
 * The cashier's input screen, the order edit screen and the add-offer screen's category picker (cashier mode) against
 * the back-end stand-in, built from the shipped scheme and driven through their own buttons.
 */
public class CashierScreensJobsTest extends KioskJobsBase {

	/**
	 * Returns the frame that later verify calls check; PIN 2222 resolves to the cashier, who is
	 * made the current employee with that PIN before rejoin is called on the three UI classes.
	 */
	private MainFrame startAsCashier() throws Exception {
		MainFrame frame = startCashierScreens();
		ShopEmployeesResponse.Employee cashier = module(PasswordsManager.class).checkEmployeePin("2222");
		module(PaysManager.class).setCurrentEmployee(cashier, cashier.pin);
		rejoin(CheckPaymentAndGo.class, OrderDetailsScreen.class, OrderEditScreen.class);
		return frame;
	}

	@Test
	public void cashierInputPutsAFreeAmountTypedOnItsKeypadInTheBasketAndGoesToPayment() throws Exception {
		MainFrame frame = startAsCashier();
		BasketModel basket = Models.findModel("app.basket");
		CashierInScreen2 screen = new CashierInScreen2();
		screen.showScreen(new CashierContext(new PayBasketContext(basket)));

		// Typing 7, 3 and 5 must give 7.35, so the keypad fills the amount from its right: the
		// last two keys become the fraction.
		UiCompositePanel keypad = screen.getPanel("pays.keypad");
		for (String key : new String[] { "7", "3", "5" })
			((UiButton) keypad.getById("btn." + key)).doClick();
		// The field may show a comma as the decimal separator, so it is swapped for a dot before
		// parsing; compareTo ignores scale, so 7.35 equals 7.350.
		assertEquals(0, new BigDecimal("7.35").compareTo(
				new BigDecimal(((UiTextField) screen.getById("edit.amount")).getText().replace(',', '.'))));
		((UiButton) screen.getById("btn.addToBasket")).doClick();

		assertEquals(1, basket.getItems().size());
		AbstractShopBasketItem line = basket.getItems().get(0);
		assertEquals(0, new BigDecimal("7.35").compareTo(line.getTotalAmount()));
		// the field is cleared for the next amount; the list shows the line
		assertEquals(0, BigDecimal.ZERO.compareTo(new BigDecimal(((UiTextField) screen.getById("edit.amount")).getText().replace(',', '.'))));
		// The list holds one child component per basket line.
		UiCompositePanel items = (UiCompositePanel) screen.getById("items.list");
		assertEquals(1, items.getComponentCount());

		((UiButton) screen.getById("btn.goPay")).doClick();
		// No timeout is needed, since doClick runs the handler on this thread before returning.
		verify(frame).navigateTo(eq(TsoScreen.choosePayMethod), any(PayBasketContext.class));
	}

	@Test
	public void orderEditLoadsTheOrderAndPaysItWithTheChangedQuantitiesAKgLineLoweredInTheCart() throws Exception {
		MainFrame frame = startAsCashier();
		PaysManager pays = module(PaysManager.class);
		ShopManager shop = module(ShopManager.class);
		BasketModel basket = Models.findModel("app.basket");
		basket.addItem(shop.getItemDetails("2001"), new BigDecimal("2"));
		// dried apricots are sold by the kilogram
		basket.addItem(shop.getItemDetails("2003"), new BigDecimal("1.5"));
		CashPaidContext paid = pays.payByCash(new PayBasketContext(basket), basket.getTotalAmount());
		pays.commitOrder(paid.getOrderNumber());
		JsonObject first = awaitOrder(paid.getOrderNumber());

		// the order details' edit button: the order is loaded from the server by its short number
		OrderEditScreen edit = new OrderEditScreen();
		edit.showScreen(new OrderEditContext(first.get("short_number").getAsString(), paid.getOrderNumber()));
		OrderEditScreen.OrderEditContentsModel contents = Models.findModel(OrderEditScreen.OrderEditContentsModel.class);
		// Polls for up to 100 rounds of 100 ms; each invokeAndWait flushes the events queued on
		// the Swing thread, so model changes made there are seen here.
		for (int i = 0; i < 100 && contents.getItems().isEmpty(); i++) {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> { });
		}
		// the rows are laid out after the model is filled
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(2, contents.getItems().size());
		assertEquals(paid.getOrderNumber(), ((UiLabel) edit.getById("label.orderNumber")).getText());

		// one more chocolate bar on its row, then pay
		UiCompositePanel rows = (UiCompositePanel) edit.getById("panel.itemsList");
		rows.setSize(1200, 800);
		// The rows' order isn't fixed, so the chocolate bar's row is found by its name label and
		// the other row is the apricots.
		int bar = "Chocolate bar".equals(((UiLabel) byId(rows, "label.name").get(0)).getText()) ? 0 : 1;
		((UiButton) byId(rows, "btn.quantity.plus").get(bar)).doClick();
		// the cashier's cart, beside the screens since the start
		CartFrame cart = new CartFrame.CashierCartFrame();
		((UiButton) edit.getById("btn.pay")).doClick();
		verify(frame).navigateTo(eq(TsoScreen.choosePayMethod), any(PayBasketContext.class));
		// The basket is flagged as an order loaded from elsewhere rather than a new sale.
		assertTrue(basket.isAlienOrder());
		assertEquals(2, basket.getItems().size());
		// The kg line is whichever line's item is sold by weight; the other line must hold 3 bars,
		// the original 2 plus the one added on its row.
		AbstractShopBasketItem kg = basket.getItems().get(basket.getItems().get(0).getShopItem().isWeight() ? 0 : 1);
		assertEquals(0, new BigDecimal("3").compareTo(basket.getItems().get(1 - basket.getItems().indexOf(kg)).getQuantity()));

		// in the cart the kg line's minus asks for the weight, typed on its keypad with the delimiter
		showPopups();
		// The minus click blocks on the modal weight box, so it runs on its own thread; the kg
		// line's index in the basket picks its minus label in the cart.
		Thread lowering = new Thread(((UiButton) byId(cart, "label.minus.item").get(basket.getItems().indexOf(kg)))::doClick);
		lowering.start();
		UiPopupBox<?> weight = shownBox(null);
		// Four backspaces clear the shown 1.5, then 0, the delimiter and 8 make 0.8 before apply.
		for (String key : new String[] { "backspace", "backspace", "backspace", "backspace", "0", "delim", "8", "apply" })
			((UiButton) weight.panel.getById("btn." + key)).doClick();
		lowering.join(5000);
		assertEquals(0, new BigDecimal("0.8").compareTo(kg.getQuantity()));

		CashPaidContext repaid = pays.payByCash(new PayBasketContext(basket), basket.getTotalAmount());
		pays.commitOrder(repaid.getOrderNumber());
		JsonObject second = awaitOrder(repaid.getOrderNumber());
		// The expected sum is 3 bars at the price of 2001 plus 0.8 kg at the price of 2003.
		BigDecimal sum = shop.getItemDetails("2001").getPrice().multiply(new BigDecimal("3"))
				.add(shop.getItemDetails("2003").getPrice().multiply(new BigDecimal("0.8")));
		assertEquals(0, sum.compareTo(second.get("sum").getAsBigDecimal()));
		// The paid edit keeps the first order's channel.
		assertEquals(first.get("channel_id").getAsString(), second.get("channel_id").getAsString());
	}

	@Test
	public void orderEditShownASecondTimePaysOnceAPress() throws Exception {
		MainFrame frame = startAsCashier();
		String number = payChocolateByCash(BigDecimal.ONE, new BigDecimal("100.00"));
		OrderEditContext context = new OrderEditContext(awaitOrder(number).get("short_number").getAsString(), number);
		OrderEditScreen edit = new OrderEditScreen();
		OrderEditScreen.OrderEditContentsModel contents = Models.findModel(OrderEditScreen.OrderEditContentsModel.class);
		// the cashier opens the order's edit, goes back, and opens it again
		for (int i = 0; i < 2; i++) {
			edit.showScreen(context);
			waitFor(() -> !contents.getItems().isEmpty());
		}
		((UiButton) edit.getById("btn.pay")).doClick();
		// verify without a count means exactly once, so a second showing must not leave a second
		// pay handler behind.
		verify(frame).navigateTo(eq(TsoScreen.choosePayMethod), any(PayBasketContext.class));
	}

	@Test
	public void cashRefundOpensFromTheOrderDetailsAndRefundsTheOrderAsAForwardOrder() throws Exception {
		MainFrame frame = startAsCashier();
		// the boxes are modal over the main window
		showPopups();
		String number = payChocolateByCash(new BigDecimal("2"), new BigDecimal("500.00"));
		JsonObject order = awaitOrder(number);

		// the order's details, loaded from the server: its refund button opens the refund screen with the order's items
		OrderDetailsScreen details = new OrderDetailsScreen();
		details.showScreen(new CheckOrderContext(order.get("short_number").getAsString(), number));
		OrderContentsModel contents = Models.findModel(OrderContentsModel.class);
		waitFor(() -> !contents.getItems().isEmpty());
		((UiButton) details.getById("btn.refund")).doClick();
		ArgumentCaptor<RefundContext> refund = ArgumentCaptor.forClass(RefundContext.class);
		// Captures the context the refund button hands to the refund screen; both bars sit on one
		// line.
		verify(frame).navigateTo(eq(TsoScreen.refundOrder), refund.capture());
		assertEquals(1, refund.getValue().getItems().size());

		// refunded in cash once the cashier confirms: a refund order for the whole sum reaches the back-end
		RefundScreen screen = new RefundScreen();
		screen.showScreen(refund.getValue());
		// The refund click opens a modal confirmation, so it is posted to the Swing thread while
		// this thread waits for the box and then answers yes there too.
		SwingUtilities.invokeLater(((UiButton) screen.getById("btn.refund"))::doClick);
		UiPopupBox<?> confirm = shownBox(null);
		SwingUtilities.invokeLater(() -> ((net.garvetra.tso.ui.components.BaseMessageBox) confirm).endModal(BoxButton.BoxButtonType.yes));
		// The refund runs asynchronously, so the navigation back to the orders list is awaited for
		// up to 10 s.
		verify(frame, timeout(10000)).navigateBack(TsoScreen.orders);
		JsonObject[] r = new JsonObject[1];
		waitFor(() -> (r[0] = backend.getOrders().values().stream().filter(o -> o.get("type_id").getAsInt() == 3).findFirst().orElse(null)) != null);
		assertEquals(number, r[0].get("forward_number").getAsString());
		// 180.00 is the sale's whole sum, so everything is refunded.
		assertEquals(0, new BigDecimal("180.00").compareTo(r[0].get("sum").getAsBigDecimal()));
	}

	@Test
	public void refundOfAnOrderPaidByAPayMethodTheKioskLacksIsRefusedAsNotCash() throws Exception {
		MainFrame frame = startAsCashier();
		showPopups();
		String number = payChocolateByCash(new BigDecimal("1"), new BigDecimal("100.00"));
		JsonObject order = awaitOrder(number);
		// The order now names a voucher pay method, one the kiosk has no method for.
		order.addProperty("service_in_slug", "voucher");

		OrderDetailsScreen details = new OrderDetailsScreen();
		details.showScreen(new CheckOrderContext(order.get("short_number").getAsString(), number));
		OrderContentsModel contents = Models.findModel(OrderContentsModel.class);
		waitFor(() -> !contents.getItems().isEmpty());
		// Posted through invokeLater, since the refusal is a modal box.
		SwingUtilities.invokeLater(((UiButton) details.getById("btn.refund"))::doClick);
		UiPopupBox<?> box = shownBox(null);
		assertTrue(box instanceof net.garvetra.tso.ui.components.MessageBox);
		SwingUtilities.invokeLater(() -> ((net.garvetra.tso.ui.components.BaseMessageBox) box).endModal(BoxButton.BoxButtonType.ok));
		// The ok only closes the message; the refund screen is never asked for.
		verify(frame, never()).navigateTo(eq(TsoScreen.refundOrder), any());
	}

	/**
	 * Calls each action listener with a synthetic ACTION_PERFORMED event on the calling thread, as
	 * a press of the label would.
	 */
	private static void click(UiLabel label) {
		for (java.awt.event.ActionListener l : label.getActionListeners())
			l.actionPerformed(new java.awt.event.ActionEvent(label, java.awt.event.ActionEvent.ACTION_PERFORMED, ""));
	}

	/** The shown button with the text among the component's descendants. */
	private static UiButton button(java.awt.Container in, String text) {
		// Depth-first in component order; a hidden container is skipped with all its children;
		// null when nothing matches.
		for (java.awt.Component c : in.getComponents()) {
			if (c instanceof UiButton && c.isVisible() && text.equals(((UiButton) c).getText()))
				return (UiButton) c;
			if (c instanceof java.awt.Container && c.isVisible()) {
				UiButton b = button((java.awt.Container) c, text);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	@Test
	public void addOfferCategoryPickerOffersTheShopsCategoriesAndTheOfferIsImportedIntoThePickedOne() throws Exception {
		MainFrame frame = startAsCashier();
		ShopManager shop = module(ShopManager.class);
		// The real main window is saved and a bare JFrame put in its place as the owner of modal
		// boxes; the finally block restores it for later code.
		JFrame savedWindow = Main.mainFrame;
		// the boxes are modal over the main window
		Main.mainFrame = new JFrame();
		AddNewOfferScreen screen = new AddNewOfferScreen();
		try {
			// a barcode the shop doesn't sell, in the barcode catalog under Snacks
			screen.showScreen(new AddOfferContext("4600000000080", AddOfferContext.ActionAfter.navigateTo));
			UiLabel category = (UiLabel) screen.getById("label.category");
			// The category arrives asynchronously; waits up to 10 s, flushing the Swing queue each
			// round.
			for (int i = 0; i < 100 && !"Snacks".equals(category.getText()); i++) {
				Thread.sleep(100);
				SwingUtilities.invokeAndWait(() -> { });
			}
			assertEquals("Snacks", category.getText());

			// the picker lists the shop's categories: Water chosen instead
			Thread picking = new Thread(() -> click(category));
			picking.start();
			UiPopupBox<?> picker = shownBox(null);
			UiCompositePanel grid = (UiCompositePanel) picker.panel.getById("grid.items");
			// Sized so the grid lays out and shows its buttons; button skips hidden ones.
			grid.setSize(1200, 800);
			UiButton water = button(grid, "Water");
			assertTrue("Water is not offered", water != null);
			water.doClick();
			picking.join(5000);
			assertEquals("Water", category.getText());

			// then the price, typed in the amount box
			Thread asking = new Thread(() -> click((UiLabel) screen.getById("label.price")));
			asking.start();
			// The picker, the box shown before, is passed, and the amount box for the price comes
			// back.
			UiPopupBox<?> box = shownBox(picker);
			// The box takes characters as a KeyboardListener, so 345 is typed straight into it.
			for (char c : "345".toCharArray())
				((net.garvetra.tso.ui.events.KeyboardListener) box).onCharacterTyped(c);
			((UiButton) box.panel.getById("btn.ok")).doClick();
			asking.join(5000);
		} finally {
			Main.mainFrame = savedWindow;
		}
		// Run on the Swing thread and waited for; the import finishes asynchronously, so the
		// navigation is verified with a timeout.
		SwingUtilities.invokeAndWait(((UiButton) screen.getById("btn.goForward"))::doClick);
		ArgumentCaptor<ShopItemContext> shown = ArgumentCaptor.forClass(ShopItemContext.class);
		verify(frame, timeout(10000)).navigateTo(eq(TsoScreen.shopItem), shown.capture());
		// The new offer must now be found by its barcode, in the picked Water category, and be the
		// one shown.
		DtoShopItem item = shop.getItemByBarcode("4600000000080", true);
		assertTrue("the new offer is not in the shop", item != null);
		assertEquals(item.getOfferId(), shown.getValue().getItem().getOfferId());
		assertEquals("Water", shop.getCategory(item.getCategory()).getName());
	}
}
