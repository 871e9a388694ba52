package net.garvetra.tso.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Test;
import org.mockito.ArgumentCaptor;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.resp.ShopEmployeesResponse;
import net.garvetra.tso.hw.cashin.CashInManager;
import net.garvetra.tso.hw.hopper.HopperManager;
import net.garvetra.tso.hw.print.PrintManager;
import net.garvetra.tso.profiles.AuthorizedForRole;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiPopupBox;
import net.garvetra.tso.ui.screens.ServiceAccessLockScreen;
import net.garvetra.tso.ui.screens.ServiceMenuScreen;
import net.garvetra.tso.ui.screens.TsoScreen;
import net.garvetra.tso.ui.screens.context.ScreenContext;
import net.garvetra.tso.ui.screens.context.ServiceMenuContext;

/**
 * The service menu's jobs (access by PIN, device overview, hopper coins, vending layout and loading, fridge doors,
 * users and roles, loyalty sync, restart / exit / reconfigure, the blocked screen) through its screens, built as
 * MainFrame builds them (under xvfb, the window not shown), on the stand-ins.
 */
public class ServiceJobsTest extends ServiceJobsBase {

	/** The modules the service screens use, started in Main's order while Main reports it is starting. */
	private void startService() throws Exception {
		for (String name : new String[] { "core.NightRebooter", "core.InactivityTimer", "core.AbandonedCartManager",
				"core.IlluminationManager", "core.ServerNotificator", "core.PrintServer", "core.AcquiringManager",
				"core.CupDispenserManager", "core.HeaterManager", "core.SoftwareUpdater", "core.VideoPlayer",
				"core.TimerActivitiesManager", "core.TelemetryAndMaintananceManager", "core.ReKassaTransactionManager",
				"core.CofixTransactionManager", "core.WebHooksSender" })
			joinIdle((AppModule) Class.forName("net.garvetra.tso." + name).getDeclaredConstructor().newInstance());
		joinIdle(new CoffeeMaker(), new SoftDrinksManager(), new TeaStationManager(), new AlcoholManager(),
				new CreateTempOrderManager());
		setStarting(true);
		try {
			start(new VendingManager(), new ShopItemSkusManager(), new ShopManager(), new CurrencyManager(),
					new NotificationManager(), new PrintManager(), new PaysManager(), new ShiftManager(),
					new PasswordsManager(), new TextResources(), new ContentManager(), new SearchManager(), new WalletManager(),
					new CashInManager(), new HopperManager(), new ChangeDispenserManager(), new RelayBlockManager(),
					new LoyaltyManager(), UiResources.getInstance());
		} finally {
			setStarting(false);
		}
		Models.getInstance().createModels();
	}

	private ShopEmployeesResponse.Employee employee(String pin) {
		return module(PasswordsManager.class).checkEmployeePin(pin);
	}

	private static String text(ServiceMenuScreen menu, String id) {
		return ((UiLabel) menu.getById(id)).getText();
	}

	@Test
	public void serviceAccessOpensTheMenuForTheEmployeesPinAndRefusesAWrongOne() throws Exception {
		startService();
		ServiceAccessLockScreen lock = new ServiceAccessLockScreen();
		lock.showScreen(null);

		Thread operator = answer(1, net.garvetra.tso.ui.components.BoxButton.BoxButtonType.ok);
		for (char c : "9999".toCharArray())
			lock.onCharacterTyped(c);
		operator.join(5000);
		assertEquals(TextResources.getString("msg.incorrect_service_password", 4), messages.get(0));
		verify(navigator, never()).navigateTo(eq(TsoScreen.serviceMenu), any(ScreenContext.class));

		// the owner's PIN: the service menu opens for her, a merchant, as admin
		for (char c : "1111".toCharArray())
			lock.onCharacterTyped(c);
		ArgumentCaptor<ServiceMenuContext> context = ArgumentCaptor.forClass(ServiceMenuContext.class);
		verify(navigator).navigateTo(eq(TsoScreen.serviceMenu), context.capture());
		assertEquals("Anna", context.getValue().getEmployee().first_name);
		assertTrue(context.getValue().getEmployee().roles.contains(AuthorizedForRole.Roles.ADMIN));
		lock.leaveScreen();

		// five wrong PINs on a visit send the kiosk home
		lock.showScreen(null);
		operator = answer(5, net.garvetra.tso.ui.components.BoxButton.BoxButtonType.ok);
		for (int i = 0; i < 5; i++)
			for (char c : "9999".toCharArray())
				lock.onCharacterTyped(c);
		operator.join(10000);
		assertEquals(TextResources.getString("msg.incorrect_service_password", 0), messages.get(messages.size() - 1));
		verify(navigator).navigateHome();
		lock.leaveScreen();
	}

	@Test
	public void deviceOverviewListsEachDevicesState() throws Exception {
		startService();
		ServiceMenuScreen menu = serviceMenu("1111");
		// the home folder's devices: console printer (no model name), note and coin emulations, hopper emulation
		assertEquals(TextResources.getString("captions.service.printer.unknown"), text(menu, "label.printer.model"));
		assertEquals(TextResources.getString("captions.service.printer.ok"), text(menu, "label.printer.status"));
		assertEquals("Test", text(menu, "label.cashin.model"));
		assertEquals(TextResources.getString("captions.service.cashin.ok"), text(menu, "label.cashin.status"));
		assertEquals("Coin dispenser emulation", text(menu, "label.hopper.model"));
		assertEquals(TextResources.getString("captions.service.hopper.ready"), text(menu, "label.hopper.status"));
		assertEquals(module(net.garvetra.tso.core.server.TransactionManager.class).getServerUrl(), text(menu, "label.server.model"));
		assertTrue(text(menu, "label.server.status").startsWith(TextResources.getString("captions.service.server.last_connection", "")));
		// the card reader is configured but not connected here
		assertEquals(TextResources.getString("captions.service.acquiring.error"), text(menu, "label.acquiring.status"));
		menu.leaveScreen();
	}

	@Test
	public void hopperCoinsAreStoredPaidOutAsChangeAndReset() throws Exception {
		startService();
		ChangeDispenserManager change = module(ChangeDispenserManager.class);
		java.util.Currency rub = java.util.Currency.getInstance("RUB");
		BigDecimal coin = new BigDecimal("1.00");
		ServiceMenuScreen menu = serviceMenu("1111");
		// as the coin row's add dialog stores what the operator entered: 8 coins of 1.00 in the hopper
		change.changeAvailableForPayOut(rub, coin, 8, net.garvetra.tso.dto.PayoutDeviceType.hopper);
		SwingUtilities.invokeAndWait(() -> menu.showScreen(menu.getCurrentContext()));
		UiLabel count = (UiLabel) ((net.garvetra.tso.ui.components.TsoPanel) ((net.garvetra.tso.ui.components.UiClonePanel) menu.getById("panel.hopperCoins"))
				.getClonedComponent(0)).getById("label.count");
		assertEquals(TextResources.getString("captions.service.pcs", 8), count.getText());

		// 3.00 change: the hopper pays out three coins from the stored ones
		module(WalletManager.class).addCredit(rub, new BigDecimal("3.00"));
		BigDecimal[] left = new BigDecimal[1];
		java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
		change.dispenseChange(rub, new BigDecimal("3.00"), (currency, total, notDispensed) -> {
			left[0] = notDispensed;
			done.countDown();
		});
		assertTrue(done.await(10, java.util.concurrent.TimeUnit.SECONDS));
		assertEquals(0, left[0].signum());
		assertEquals(5, change.getAvailableForPayout(rub, coin, net.garvetra.tso.dto.PayoutDeviceType.hopper));

		// the reset button, confirmed: the hopper's count is gone
		Thread operator = answer(1, net.garvetra.tso.ui.components.BoxButton.BoxButtonType.yes);
		((UiButton) menu.getById("btn.hopper.reset")).doClick();
		operator.join(5000);
		assertEquals(TextResources.getString("msg.service_reset_hopper"), messages.get(0));
		assertEquals(0, change.getAvailableForPayout(rub, coin, net.garvetra.tso.dto.PayoutDeviceType.hopper));
		menu.leaveScreen();
	}

	@Test
	public void billAcceptorNotesAreStoredForPayout() throws Exception {
		startService();
		ServiceMenuScreen menu = serviceMenu("1111");
		// the store-change button, confirmed: a note of the validator's recycled denomination (100) is stored for payout
		assertTrue(text(menu, "label.cashin.payout").endsWith("(" + TextResources.getString("captions.service.pcs", 0) + ")"));
		Thread operator = answer(1, net.garvetra.tso.ui.components.BoxButton.BoxButtonType.ok);
		SwingUtilities.invokeLater(() -> ((UiButton) menu.getById("btn.cashin.store_change")).doClick());
		operator.join(5000);
		waitFor(module(CashInManager.class)::isEnteringCashForPayout);
		for (java.awt.Component note : ((javax.swing.JFrame) get(module(CashInManager.class), "cashInDevice")).getContentPane().getComponents())
			if ("100".equals(((javax.swing.AbstractButton) note).getText()))
				SwingUtilities.invokeAndWait(((javax.swing.AbstractButton) note)::doClick);
		SwingUtilities.invokeAndWait(() -> menu.showScreen(menu.getCurrentContext()));
		assertTrue(text(menu, "label.cashin.payout").endsWith("(" + TextResources.getString("captions.service.pcs", 1) + ")"));
		menu.leaveScreen();
	}

	@Test
	public void fridgeDoorsOpenAndCloseThroughTheRelays() throws Exception {
		// a trust market with three fridges whose doors hang on the relay block
		mainXml("<account mode=\"kiosk\"", "<account mode=\"kiosk\" isTrustMarket=\"true\" fridgeCount=\"3\"");
		configure("<relays driver=\"Dummy\" isEnabled=\"true\"/>");
		startService();
		screensConfiguration();
		// the kiosk builds the market's basket screen as it starts (MainFrame.initScreens)
		net.garvetra.tso.ui.screens.BasketForMarketScreen basket = new net.garvetra.tso.ui.screens.BasketForMarketScreen();
		ServiceMenuScreen menu = serviceMenu("1111");
		assertTrue(menu.getById("panel.block.fridge").isVisible());
		assertTrue(menu.getById("panel.btn.background.3").isVisible());
		assertFalse(menu.getById("panel.btn.background.4").isVisible());

		Field relayField = RelayBlockManager.class.getDeclaredField("relay");
		relayField.setAccessible(true);
		Field opened = net.garvetra.tso.hw.relays.drivers.Dummy.class.getDeclaredField("opened");
		opened.setAccessible(true);
		java.util.Set<?> open = (java.util.Set<?>) opened.get(relayField.get(module(RelayBlockManager.class)));
		net.garvetra.tso.ui.components.UiToggleButton door = (net.garvetra.tso.ui.components.UiToggleButton) menu.getById("btn.open.fridge.2");
		// the toggle pressed in keeps the door locked; released, it opens the door's relay
		door.setSelected(true);
		door.doClick();
		// fridge 2 is relay 1, as the relays count from 0
		assertEquals(java.util.Collections.singleton(1), open);
		door.doClick();
		assertTrue(open.isEmpty());
		menu.leaveScreen();
		// the customer's button of fridge 2 opens the same door
		((UiButton) basket.getById("btn.open.fridge.2")).doClick();
		((javax.swing.Timer[]) get(basket, "lockOpenTimer"))[1].stop();
		assertEquals(java.util.Collections.singleton(1), open);
	}

	@Test
	public void adminGivesAnEmployeeARoleThatOpensHisPartOfTheMenu() throws Exception {
		startService();
		ServiceMenuScreen menu = serviceMenu("1111");
		assertTrue(menu.getById("btn.users.and.roles").isVisible());
		((UiButton) menu.getById("btn.users.and.roles")).doClick();
		verify(navigator).navigateTo(eq(TsoScreen.usersManagers), any(ScreenContext.class));
		menu.leaveScreen();

		net.garvetra.tso.ui.screens.UserManagerScreen users = new net.garvetra.tso.ui.screens.UserManagerScreen();
		users.showScreen(null);
		int row = -1;
		List<java.awt.Component> names = byId(users, "label.user.fullname");
		for (int i = 0; i < names.size(); i++)
			if ("Boris Cashier".equals(((UiLabel) names.get(i)).getText()))
				row = i;
		assertTrue("Boris not listed", row >= 0);
		UiLabel roles = (UiLabel) byId(users, "label.user.roles").get(row);

		// the role dialog: the admin presses MERCHANDISER, then Apply
		Thread admin = new Thread(() -> {
			try {
				while (!UiPopupBox.isPopupDisplayed())
					Thread.sleep(10);
				Thread.sleep(50);
				UiPopupBox<?> box = UiPopupBox.getCurrentWindow();
				for (java.awt.Component c : byId(box.panel, "btn.role"))
					if ("MERCHANDISER".equals(((UiButton) c).getText()))
						((UiButton) c).doClick();
				((UiButton) box.panel.getById("btn.apply")).doClick();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		admin.setDaemon(true);
		admin.start();
		((UiButton) byId(users, "btn.change.and.save").get(row)).doClick();
		admin.join(5000);
		assertEquals("[MERCHANDISER]", roles.getText());

		// kept on the terminal: the hourly refresh of the employees keeps it
		module(PasswordsManager.class).refreshEmployees();
		assertTrue(employee("2222").roles.contains(AuthorizedForRole.Roles.MERCHANDISER));
		ServiceMenuScreen borisMenu = serviceMenu("2222");
		assertTrue(borisMenu.getById("btn.vending.layout").isVisible());
		assertFalse(borisMenu.getById("btn.users.and.roles").isVisible());
		borisMenu.leaveScreen();
	}

	/** The service screens with the configured vending machine, popups shown as the main window shows them. */
	private VendingManager vendingService() throws Exception {
		startService();
		org.mockito.Mockito.when(navigator.getPopup(org.mockito.ArgumentMatchers.anyString())).thenAnswer(i -> new net.garvetra.tso.ui.components.TsoPopupPanel(
				(net.garvetra.tso.config.jaxb.ui.XmlPopupPanel) UiResources.getPanel(i.getArgument(0))));
		windowSizedFrameWithPopups();
		// as MainFrame's constructor does
		net.garvetra.tso.ui.BackgroundOperation.init();
		return module(VendingManager.class);
	}

	@Test
	public void vendingLayoutLoadingAndCorrectionReachTheStock() throws Exception {
		// one spiral machine: two shelves, the lower one with two cells of five
		configure("<vending driver=\"Dummy\" isEnabled=\"true\"><shelves>"
				+ "<shelf pos=\"0\" width=\"2\"><cell pos=\"0\" capacity=\"5\"/><cell pos=\"1\" capacity=\"5\"/></shelf>"
				+ "<shelf pos=\"1\" width=\"1\"><cell pos=\"0\" capacity=\"5\"/></shelf></shelves></vending>");
		VendingManager vending = vendingService();
		ServiceMenuScreen menu = serviceMenu("1111");
		assertTrue(menu.getById("btn.vending.layout").isVisible());
		((UiButton) menu.getById("btn.vending.layout")).doClick();
		ArgumentCaptor<net.garvetra.tso.ui.screens.context.VendingShelvesContext> layout =
				ArgumentCaptor.forClass(net.garvetra.tso.ui.screens.context.VendingShelvesContext.class);
		verify(navigator).navigateTo(eq(TsoScreen.vendingShelves), layout.capture());
		menu.leaveScreen();

		net.garvetra.tso.ui.screens.VendingShelvesScreen shelves = new net.garvetra.tso.ui.screens.VendingShelvesScreen();
		shelves.showScreen(layout.getValue());
		laidOut(shelves);
		List<String> shelfNumbers = new ArrayList<>();
		for (java.awt.Component c : byId(shelves, "label.shelfNumber"))
			if (c.isVisible())
				shelfNumbers.add(((UiLabel) c).getText());
		// the top shelf first
		assertEquals(java.util.Arrays.asList("2", "1"), shelfNumbers);

		// loading: the lower shelf's first cell gets four chocolate bars
		net.garvetra.tso.ui.screens.VendingCellScreen cell = new net.garvetra.tso.ui.screens.VendingCellScreen();
		cell.showScreen(new net.garvetra.tso.ui.screens.context.VendingCellContext(layout.getValue().getEmployee(), 0, 0, 0, null));
		laidOut(cell);
		assertEquals("Vending device 1, shelf 1, cell 1", ((UiLabel) cell.getById("label.cellnumber")).getText());
		click(cell, "catalog.item.card.1", "Snacks");
		click(cell, "label.name", "Chocolate bar");
		((UiButton) cell.getById("btn.cell_q_plus")).doClick();
		((UiButton) cell.getById("btn.cell_q_plus")).doClick();
		((UiButton) cell.getById("btn.cell_q_plus")).doClick();
		Thread operator = answer(1, net.garvetra.tso.ui.components.BoxButton.BoxButtonType.yes);
		((UiButton) cell.getById("btn.saveChanges")).doClick();
		operator.join(5000);
		assertEquals("Chocolate bar", vending.getCellOffer(0, 0, 0).getName());
		assertEquals(4, vending.getCellQuantity(0, 0, 0));
		// correction: one bar less than counted
		((UiButton) cell.getById("btn.cell_q_minus")).doClick();
		operator = answer(1, net.garvetra.tso.ui.components.BoxButton.BoxButtonType.yes);
		((UiButton) cell.getById("btn.saveChanges")).doClick();
		operator.join(5000);
		assertEquals(3, vending.getCellQuantity(0, 0, 0));

		// two Items corrections in the same visit: one bar taken out as damaged each time, written off the back end's stock
		int before = stockOf("2001");
		cell.showScreen(new net.garvetra.tso.ui.screens.context.VendingCellContext(layout.getValue().getEmployee(), 0, 0, 0, null));
		for (int i = 0; i < 2; i++) {
			Thread clerk = new Thread(() -> {
				try {
					UiPopupBox<?> box = awaitPopup();
					SwingUtilities.invokeAndWait(() -> {
						((net.garvetra.tso.ui.components.UiToggleButton) byId(box.panel, "btn.exp.date.item").get(0)).doClick();
						for (java.awt.Component c : byId(box.panel, "btn.correction.reason"))
							if ("Damaged".equals(((UiButton) c).getText()))
								((UiButton) c).doClick();
						((UiButton) box.panel.getById("btn.apply")).doClick();
					});
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
			clerk.setDaemon(true);
			clerk.start();
			((UiButton) cell.getById("btn.decline.items")).doClick();
			operator = answer(1, net.garvetra.tso.ui.components.BoxButton.BoxButtonType.ok);
			operator.join(10000);
			assertEquals(TextResources.getString("msg.decline_ok"), messages.get(messages.size() - 1));
		}
		assertEquals(1, vending.getCellQuantity(0, 0, 0));
		assertEquals(before - 2, stockOf("2001"));

		// back on the layout the cell shows its bar; leaving it books what was loaded, less what was written off
		shelves.showScreen(layout.getValue());
		laidOut(shelves);
		assertTrue(byId(shelves, "label.cellCount").stream().anyMatch(c -> "1".equals(((UiLabel) c).getText())));
		operator = answer(1, net.garvetra.tso.ui.components.BoxButton.BoxButtonType.ok);
		((UiButton) shelves.getById("btn.goBack")).doClick();
		operator.join(10000);
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(TextResources.getString("msg.income_ok"), messages.get(messages.size() - 1));
		verify(navigator).navigateBack();
		assertEquals(before + 1, stockOf("2001"));

		// the next visit empties the cell: leaving the layout books its bar off the back end's stock
		shelves.showScreen(layout.getValue());
		cell.showScreen(new net.garvetra.tso.ui.screens.context.VendingCellContext(layout.getValue().getEmployee(), 0, 0, 0, null));
		((UiButton) cell.getById("btn.cell_q_minus")).doClick();
		operator = answer(1, net.garvetra.tso.ui.components.BoxButton.BoxButtonType.yes);
		((UiButton) cell.getById("btn.saveChanges")).doClick();
		operator.join(5000);
		shelves.showScreen(layout.getValue());
		operator = answer(1, net.garvetra.tso.ui.components.BoxButton.BoxButtonType.ok);
		((UiButton) shelves.getById("btn.goBack")).doClick();
		operator.join(10000);
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(before, stockOf("2001"));
	}

	@Test
	public void aBoxStockedOnTheLayoutIsSoldFromTheShopWindow() throws Exception {
		// the README's box machine in shop window mode: box 11, its first (board 0, box 0)
		configure("<vending driver=\"SoyuzDummy\" isEnabled=\"true\"><shelves><shelf pos=\"0\" width=\"16\"><cell pos=\"0\" capacity=\"1\" num=\"11\"/>"
				+ "</shelf></shelves></vending><commonVending><showItemScreen>false</showItemScreen><shopViewMode>true</shopViewMode></commonVending>");
		VendingManager vending = vendingService();
		// the layout shows the empty box; a tap on it opens it
		net.garvetra.tso.ui.screens.VendingShelvesScreen shelves = new net.garvetra.tso.ui.screens.VendingShelvesScreen();
		shelves.showScreen(new net.garvetra.tso.ui.screens.context.VendingShelvesContext(employee("1111"), 0, 0));
		laidOut(shelves);
		assertEquals("11", ((UiLabel) byId(shelves, "label.boxNumber").get(0)).getText());
		click(shelves, "label.cellContent", TextResources.getString("captions.vending.empty"));
		ArgumentCaptor<net.garvetra.tso.ui.screens.context.VendingCellContext> box =
				ArgumentCaptor.forClass(net.garvetra.tso.ui.screens.context.VendingCellContext.class);
		verify(navigator).navigateTo(eq(TsoScreen.vendingCell), box.capture());
		// a chocolate bar in it, under the number the customer types
		net.garvetra.tso.ui.screens.VendingCellScreen cell = new net.garvetra.tso.ui.screens.VendingCellScreen();
		cell.showScreen(box.getValue());
		laidOut(cell);
		click(cell, "catalog.item.card.1", "Snacks");
		click(cell, "label.name", "Chocolate bar");
		click(cell, "label.item.number", "--");
		"11".chars().forEach(c -> cell.onCharacterTyped((char) c));
		cell.onEnterPressed();
		// saved, and the number taken on
		Thread operator = answer(2, net.garvetra.tso.ui.components.BoxButton.BoxButtonType.yes);
		((UiButton) cell.getById("btn.saveChanges")).doClick();
		operator.join(5000);
		assertEquals(1, vending.getCellQuantity(0, 0, 0));

		// the shop window lists it; box 11 chosen there goes into the basket, is paid and opened
		net.garvetra.tso.ui.screens.VendingShopWindowScreen window = new net.garvetra.tso.ui.screens.VendingShopWindowScreen();
		window.showScreen(null);
		assertTrue(((net.garvetra.tso.ui.screens.VendingShopWindowScreen.SliderItemsCarouselModel) Models.findModel("vending.shopwindow.slides"))
				.getItems().stream().anyMatch(i -> "Chocolate bar".equals(i.shopItem.getName())));
		// a number no box has is not found, and nothing is sold
		"99".chars().forEach(c -> window.onCharacterTyped((char) c));
		operator = answer(1, net.garvetra.tso.ui.components.BoxButton.BoxButtonType.ok);
		((UiButton) window.getById("btn.choose")).doClick();
		operator.join(5000);
		assertEquals(TextResources.getString("msg.shop_item_not_found"), messages.get(messages.size() - 1));
		assertTrue(Models.<net.garvetra.tso.ui.screens.models.BasketModel>findModel("app.basket").getItems().isEmpty());
		((UiButton) window.getById("btn.clean")).doClick();
		"11".chars().forEach(c -> window.onCharacterTyped((char) c));
		rejoin(net.garvetra.tso.ui.utils.CheckPaymentAndGo.class);
		Thread customer = confirm();
		((UiButton) window.getById("btn.choose")).doClick();
		customer.join(5000);
		net.garvetra.tso.ui.screens.context.CashPaidContext paid = module(PaysManager.class).payByCash(
				new net.garvetra.tso.ui.screens.context.PayBasketContext(Models.findModel("app.basket")), new BigDecimal("200.00"));
		// the box to take it from is shown
		customer = answer(1, true);
		net.garvetra.tso.ui.screens.PaidByCashScreen screen = new net.garvetra.tso.ui.screens.PaidByCashScreen();
		SwingUtilities.invokeAndWait(() -> screen.showScreen(paid));
		waitFor(() -> vending.getCellQuantity(0, 0, 0) == 0);
		customer.join(5000);
		assertEquals(TextResources.getString("captions.vending.take_from_box", "11"), ((UiLabel) screen.getById("label.boxes.msg")).getText());
		// leaving the layout clears its starting counts for the next visit
		((UiButton) shelves.getById("btn.goBack")).doClick();
	}

	/** What the back end holds of an offer, as the item income screen reads it. */
	private int stockOf(String offerId) throws Exception {
		Integer count = ((net.garvetra.tso.core.server.resp.ShopOfferInfoResponse) module(net.garvetra.tso.core.server.TransactionManager.class)
				.sendRequest(new net.garvetra.tso.core.server.req.GetOfferByIdRequest(offerId))).result.countOnStore;
		return count == null ? 0 : count;
	}

	/** Clicks the visible label with this id and text under the screen. */
	private static void click(java.awt.Container screen, String id, String text) {
		for (java.awt.Component c : byId(screen, id))
			if (text.equals(((UiLabel) c).getText())) {
				// as the label's mouse click tells its listeners
				for (java.awt.event.ActionListener l : new ArrayList<>(((UiLabel) c).getActionListeners()))
					l.actionPerformed(new java.awt.event.ActionEvent(c, java.awt.event.ActionEvent.ACTION_PERFORMED, ((UiLabel) c).getActionCommand()));
				return;
			}
		throw new AssertionError("no " + id + " " + text);
	}

	/** The main screen of the frame: only remembers being shown. */
	private static class MainScreen extends net.garvetra.tso.ui.components.TsoPanel
			implements net.garvetra.tso.ui.AppScreen<ScreenContext> {
		private static final long serialVersionUID = 1L;
		int shown;

		MainScreen() {
			// any plain panel of the scheme: the frame only needs a panel to show
			super(UiResources.getPanel("popup.message"));
		}

		@Override public void showScreen(ScreenContext ctx) { shown++; }
		@Override public ScreenContext getCurrentContext() { return null; }
		@Override public TsoScreen getScreenType() { return TsoScreen.main; }
		@Override public void leaveScreen() { }
		@Override public void doAfterShowing() { }
	}

	private static void set(Object o, Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	@Test
	public void blockReasonsShowTheBlockerScreenUntilTheyGo() throws Exception {
		net.garvetra.tso.ui.screens.TerminalBlockerScreen.TerminalBlockerService blocker =
				new net.garvetra.tso.ui.screens.TerminalBlockerScreen.TerminalBlockerService();
		// the five minutes' grace before the blocker's timer blocks the terminal: shortened
		set(blocker, blocker.getClass(), "timeout", 300);
		joinIdle(blocker);
		startService();
		ServiceMenuScreen menu = serviceMenu("1111");
		// the main window's navigation, without the window
		MainFrame frame = mock(MainFrame.class, org.mockito.Mockito.withSettings().defaultAnswer(org.mockito.Mockito.CALLS_REAL_METHODS));
		org.mockito.Mockito.doReturn(new javax.swing.JPanel()).when(frame).getContentPane();
		org.mockito.Mockito.doNothing().when(frame).toggleCustomerServiceInfoBtn(org.mockito.ArgumentMatchers.anyBoolean());
		set(null, MainFrame.class, "instance", frame);
		Main.unregisterObject(ScreenNavigator.class);
		Main.registerService(frame);
		java.util.Map<TsoScreen, net.garvetra.tso.ui.AppScreen<?>> screens = new java.util.EnumMap<>(TsoScreen.class);
		MainScreen main = new MainScreen();
		screens.put(TsoScreen.main, main);
		screens.put(TsoScreen.serviceMenu, menu);
		set(frame, MainFrame.class, "screens", screens);
		set(frame, MainFrame.class, "surfStack", new java.util.Stack<MainFrame.ScreenData>());
		set(frame, MainFrame.class, "mainPanel", new javax.swing.JPanel(new java.awt.CardLayout()));
		set(frame, MainFrame.class, "config", module(PosConfiguration.class));
		set(frame, MainFrame.class, "blockerService", blocker);
		SwingUtilities.invokeAndWait(() -> screens.put(TsoScreen.blockerScreen, new net.garvetra.tso.ui.screens.TerminalBlockerScreen()));

		frame.navigateHome();
		assertEquals(TsoScreen.main, frame.getCurrentScreenType());
		// the fiscal printer is not ready: home is the blocker screen
		blocker.addBlockReason(TerminalBlocker.BlockReason.KKMNotReady);
		frame.navigateHome();
		assertEquals(TsoScreen.blockerScreen, frame.getCurrentScreenType());
		// the reason goes: the kiosk goes home
		int mainShown = main.shown;
		blocker.removeBlockReason(TerminalBlocker.BlockReason.KKMNotReady);
		assertEquals(TsoScreen.main, frame.getCurrentScreenType());
		assertEquals(mainShown + 1, main.shown);

		// a reason while a customer is on a screen: the timer blocks only once the grace has passed
		blocker.addBlockReason(TerminalBlocker.BlockReason.UnknownError);
		blocker.actionPerformed(null);
		assertEquals(TsoScreen.main, frame.getCurrentScreenType());
		Thread.sleep(600);
		// ... and never over the service menu
		frame.navigateTo(TsoScreen.serviceMenu, menu.getCurrentContext());
		blocker.actionPerformed(null);
		assertEquals(TsoScreen.serviceMenu, frame.getCurrentScreenType());
		frame.navigateTo(TsoScreen.main, null);
		blocker.actionPerformed(null);
		assertEquals(TsoScreen.blockerScreen, frame.getCurrentScreenType());
	}

	/** The main frame as the popup holder, with the main window's size. */
	private MainFrame windowSizedFrameWithPopups() throws Exception {
		MainFrame frame = frameWithPopups();
		org.mockito.Mockito.when(frame.getSize()).thenReturn(new java.awt.Dimension(1280, 1024));
		return frame;
	}

	private static Object mainStatic(String name) throws Exception {
		Field f = Main.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	@Test
	public void restartExitAndReconfigureStopTheKioskWithTheirExitCodes() throws Exception {
		startService();
		ServiceMenuScreen menu = serviceMenu("1111");
		Field latch = Main.class.getDeclaredField("appStoppedLatch");
		latch.setAccessible(true);
		Object savedLatch = latch.get(null);
		try {
			for (String[] button : new String[][] { { "btn.exit", "0" }, { "btn.restart", "1" }, { "btn.config", "2" } }) {
				// Main.main waits on this latch, then stops the modules and exits with the reason's code
				java.util.concurrent.CountDownLatch stopped = new java.util.concurrent.CountDownLatch(1);
				latch.set(null, stopped);
				((UiButton) menu.getById(button[0])).doClick();
				assertEquals(button[0], 0, stopped.getCount());
				assertEquals(button[0], Integer.parseInt(button[1]),
						((Main.ShutdownReason) mainStatic("shutdownReason")).getExitResultCode());
			}
		} finally {
			latch.set(null, savedLatch);
		}
		menu.leaveScreen();
	}

	@Test
	public void loyaltySyncTakesTheServersSettings() throws Exception {
		startService();
		LoyaltyManager loyalty = module(LoyaltyManager.class);
		assertFalse(loyalty.isLoyaltyEnabled());
		ServiceMenuScreen menu = serviceMenu("1111");
		// the merchant switches loyalty on at the back end
		Field data = stubs.backend.BackendStandIn.class.getDeclaredField("data");
		data.setAccessible(true);
		((com.google.gson.JsonObject) data.get(backend)).getAsJsonObject("channel").addProperty("loyalty", true);

		MainFrame frame = windowSizedFrameWithPopups();
		SwingUtilities.invokeAndWait(() -> ((UiButton) menu.getById("btn.ibonus.sync")).doClick());
		assertTrue(loyalty.isLoyaltyEnabled());
		assertTrue(module(PosConfiguration.class).isLoyaltyEnabled());
		// the operator is told the sync is done (the news the kiosk fetched meanwhile put aside)
		NotificationManager.NotificationsModel notifications = Models.findModel(NotificationManager.NotificationsModel.class);
		notifications.remove(new NotificationManager.Marker(1, true));
		assertEquals(TextResources.getString("msg.service_ibonus.sync.finished"), notifications.getText());
		verify(frame).showPopup("popup.notification");
		menu.leaveScreen();
	}
}
