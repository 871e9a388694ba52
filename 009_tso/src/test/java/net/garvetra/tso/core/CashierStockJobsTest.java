package net.garvetra.tso.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import net.garvetra.tso.Main;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.TransactionManager;
import net.garvetra.tso.core.server.req.GetOfferByIdRequest;
import net.garvetra.tso.core.server.req.GetUserUnreadNewsCount;
import net.garvetra.tso.core.server.resp.ShopOfferInfoResponse;
import net.garvetra.tso.core.server.resp.UserEventsResponse;
import net.garvetra.tso.core.server.resp.UserUnreadNewsResponse;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiPopupBox;
import net.garvetra.tso.ui.components.UiCompositePanel;
import net.garvetra.tso.ui.model.UiTextModel;
import net.garvetra.tso.ui.screens.ItemIncomeItemsScreen;
import net.garvetra.tso.ui.screens.ItemIncomeScreen;
import net.garvetra.tso.ui.screens.NewsAndEventsScreen;
import net.garvetra.tso.ui.screens.TsoScreen;
import net.garvetra.tso.ui.screens.context.ItemIncomeContext;
import net.garvetra.tso.ui.screens.context.NewsAndEventsContext;
import net.garvetra.tso.ui.screens.context.NullContext;

/**
 * A cashier's stock jobs (item income and stock correction) and the news and events, in
 * cashier mode against the back-end stand-in, through the screens and managers joined as Main joins them.
 */
public class CashierStockJobsTest extends KioskJobsBase {

	private MainFrame frame;
	private JFrame savedWindow;

	@Before
	public void startCashier() throws Exception {
		frame = startCashierScreens();
		// the boxes the screens ask with are modal over the main window
		savedWindow = Main.mainFrame;
		Main.mainFrame = new JFrame();
	}

	@After
	public void dropWindow() {
		Main.mainFrame = savedWindow;
	}

	private static void click(Object c) {
		if (c instanceof UiButton)
			((UiButton) c).doClick();
		else
			for (java.awt.event.ActionListener l : new ArrayList<>(((UiLabel) c).getActionListeners()))
				l.actionPerformed(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, ((UiLabel) c).getActionCommand()));
	}

	/** The box the program shows modally (on another thread), once it is up. */
	private static UiPopupBox<?> shownBox() throws InterruptedException {
		return shownBox(null);
	}

	/** Runs a step that opens a modal box on its own thread, as the operator's click does. */
	private static Thread modal(Runnable step) {
		Thread t = new Thread(step);
		t.start();
		return t;
	}

	private static void await(java.util.function.BooleanSupplier done, String what) throws Exception {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> { });
		}
		assertTrue(what, done.getAsBoolean());
	}

	/** Stock of the offer at the stand-in, as the income screen asks for it. */
	private int stockAtServer(String offerId) throws Exception {
		ShopOfferInfoResponse r = (ShopOfferInfoResponse) module(TransactionManager.class).sendRequest(new GetOfferByIdRequest(offerId));
		return r.result.countOnStore == null ? 0 : r.result.countOnStore.intValue();
	}

	/** The income screen's scan: the item's purchase price and stock come from the server. */
	private static java.util.function.Consumer<ItemIncomeScreen> scan(String barcode) {
		return income -> {
			for (char c : barcode.toCharArray())
				income.onCharacterTyped(c);
			income.onEnterPressed();
		};
	}

	/** On the income screen: the item picked, the quantity typed, the line added and counted, then on to the list. */
	private ItemIncomeItemsScreen listed(java.util.function.Consumer<ItemIncomeScreen> pick, String quantity, int inStockNow) throws Exception {
		// the list screen stands from the start, as the main window makes it
		ItemIncomeItemsScreen list = new ItemIncomeItemsScreen();
		ItemIncomeScreen income = new ItemIncomeScreen();
		income.showScreen(new ItemIncomeContext());
		pick.accept(income);
		UiLabel inStock = (UiLabel) income.getById("label.inStock");
		await(() -> Integer.toString(inStockNow).equals(inStock.getText()), "the stock is not shown");
		click(income.getById("label.incomeQuantity"));
		income.onBackspace();
		for (char c : quantity.toCharArray())
			income.onCharacterTyped(c);
		click(income.getById("btn.ok"));
		UiLabel total = (UiLabel) income.getById("label.totalIncomeCnt");
		assertEquals(TextResources.getString("captions.income.totalIncome", Integer.parseInt(quantity)), ((UiTextModel) total.model).getText());
		click(total);
		verify(frame).navigateTo(eq(TsoScreen.itemIncomeList), org.mockito.ArgumentMatchers.any(NullContext.class));
		list.showScreen(new NullContext());
		return list;
	}

	@Test
	public void itemIncomePickedFromTheSearchInASubcategoryIsListedAndBookedIntoTheStockAtTheServer() throws Exception {
		int before = stockAtServer("1001");
		// 12 bottles of still water received, picked from the search results in Water (beneath Drinks): the category
		// chosen, the name typed, its line pressed
		ItemIncomeItemsScreen list = listed(income -> {
			click(income.getById("combo.category"));
			for (java.awt.Component c : byId(frame.getPopup("popup.income.catList"), "income.category"))
				if ("Water".equals(((UiLabel) c).getText()))
					click(c);
			assertEquals("Water", ((UiLabel) income.getById("combo.category")).getText());
			click(income.getById("label.search"));
			for (char c : "Still".toCharArray())
				income.onCharacterTyped(c);
			verify(frame, atLeastOnce()).showPopup("popup.income.searchResult");
			UiLabel found = (UiLabel) byId(frame.getPopup("popup.income.searchResult"), "income.found.item").get(0);
			assertEquals("Still water 0.5 l", found.getText());
			click(found);
		}, "12", before);
		// the list shows the line
		UiCompositePanel rows = (UiCompositePanel) list.getById("income.items");
		rows.setSize(1200, 800);
		assertEquals("Still water 0.5 l", ((UiLabel) byId(rows, "label.itemName").get(0)).getText());
		assertTrue(((UiLabel) byId(rows, "label.itemCount").get(0)).getText().startsWith("12 * "));
		UiButton accept = (UiButton) list.getById("btn.accept");
		assertTrue(accept.isEnabled());
		Thread accepting = modal(accept::doClick);
		UiPopupBox<?> confirm = shownBox();
		click(confirm.panel.getById("btn.yes"));
		accepting.join(5000);
		// done: the box that says so, then back
		click(shownBox(confirm).panel.getById("btn.ok"));
		verify(frame, timeout(5000)).navigateBack();
		assertFalse("the list is not emptied", accept.isEnabled());
		assertEquals(before + 12, stockAtServer("1001"));
	}

	@Test
	public void stockCorrectionWritesTheListedItemsOffWithTheChosenReason() throws Exception {
		int before = stockAtServer("2002");
		// 3 bags of peanuts found damaged
		ItemIncomeItemsScreen list = listed(scan("4600000000059"), "3", before);
		Thread declining = modal(((UiButton) list.getById("btn.decline"))::doClick);
		UiPopupBox<?> reasons = shownBox();
		UiButton damaged = null;
		for (java.awt.Component c : reasons.panel.getById("reasons.list").getComponents())
			if (c instanceof UiButton && "Damaged".equals(((UiButton) c).getText()))
				damaged = (UiButton) c;
		assertTrue("the reasons are not offered", damaged != null);
		damaged.doClick();
		click(reasons.panel.getById("label.apply"));
		UiPopupBox<?> confirm = shownBox(reasons);
		click(confirm.panel.getById("btn.yes"));
		declining.join(5000);
		click(shownBox(confirm).panel.getById("btn.ok"));
		verify(frame, timeout(5000)).navigateBack();
		assertEquals(before - 3, stockAtServer("2002"));
	}

	@Test
	public void newsReachTheNotificationsAndTheEventsScreenShowsTheEventsAndMarksTheNewsRead() throws Exception {
		NotificationManager notifications = module(NotificationManager.class);
		// the news updater's first round once the program has started: two unread news, shown as notifications
		NotificationManager.UnreadNewsModel unread = Models.findModel(NotificationManager.UnreadNewsModel.class);
		await(() -> "2".equals(unread.getText()), "the unread news are not counted");
		NotificationManager.NotificationsModel notes = Models.findModel(NotificationManager.NotificationsModel.class);
		await(() -> notes.getText().startsWith("Inventory on Friday evening") || notes.getText().startsWith("New price list"),
				"the news are not among the notifications: " + notes.getText());
		// the notification box shows the text
		UiLabel text = (UiLabel) frame.getPopup("popup.notification").getById("popup.notifications.text");
		assertEquals(notes.getText(), ((UiTextModel) text.model).getText());

		NewsAndEventsScreen screen = new NewsAndEventsScreen();
		screen.showScreen(new NewsAndEventsContext(NewsAndEventsContext.ViewMode.EVENTS, 0, 0));
		NewsAndEventsScreen.EventsModel events = Models.findModel(NewsAndEventsScreen.EventsModel.class);
		await(() -> events.getEvents().size() == 2 && "0".equals(unread.getText()), "the events are not shown");
		// newest first; the one about an order leads to it
		UserEventsResponse.Item first = events.getEvents().first();
		assertEquals("Отзыв о выдаче заказа №7", first.text);
		assertEquals(7, first.orderId);
		// read at the server too
		UserUnreadNewsResponse count = (UserUnreadNewsResponse) module(TransactionManager.class)
				.sendRequest(new GetUserUnreadNewsCount(notifications.getPipoApiKey(), notifications.getPipoUserId()));
		assertEquals(0, count.result);
	}
}
