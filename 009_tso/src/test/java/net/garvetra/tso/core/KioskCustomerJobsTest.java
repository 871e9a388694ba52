/*
 * Runs a customer's main jobs directly against the shop, search, basket, payment, cash-in and
 * change modules, with screens built only where a job needs them. Most tests start the shop, then
 * start the further modules a job uses. Results are read from the modules, the models, the order
 * the back end received, or the screen's widgets. The cash tests credit cash through
 * CashInManager. An empty invokeAndWait then lets queued event-thread work finish before the Pay
 * button or wallet credit is checked. Tests that change Main's static paths or services restore
 * them in finally blocks.
 */
package net.garvetra.tso.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.google.gson.JsonObject;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.components.UiButton;
import javax.swing.SwingUtilities;
import net.garvetra.tso.hw.cashin.CashInManager;
import net.garvetra.tso.dto.PayInDeviceType;
import net.garvetra.tso.dto.PayoutDeviceType;
import net.garvetra.tso.hw.hopper.HopperManager;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.screens.CashInScreen;
import net.garvetra.tso.ui.screens.ShopScreenByCategory;
import net.garvetra.tso.ui.screens.context.CategoryViewContext;
import net.garvetra.tso.ui.components.UiCompositePanel;
import net.garvetra.tso.ui.components.UiLabel;
import java.awt.Component;
import java.awt.event.MouseEvent;
import net.garvetra.tso.ui.screens.context.CashInContext;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.dto.DtoShopCategory;
import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.dto.DtoShopItemDetails;
import net.garvetra.tso.ui.screens.context.CashPaidContext;
import net.garvetra.tso.ui.screens.context.PayBasketContext;
import net.garvetra.tso.ui.screens.models.BasketModel;

/**
 * A customer's jobs (browse, search, item, basket, pay by cash) against the back-end stand-in, through the
 * managers and models joined as Main joins them.
 */
public class KioskCustomerJobsTest extends KioskJobsBase {

	/**
	 * Lists subcategories and items through ShopManager, then repeats the browse on the category
	 * screen.
	 */
	@Test
	public void browseACategoryListsItsSubcategoriesAndItems() throws Exception {
		startCustomerScreens();
		ShopManager shop = module(ShopManager.class);

		DtoShopCategory drinks = topCategory("Drinks");
		List<String> subs = new ArrayList<>();
		for (DtoShopCategory c : shop.getSubcategories(drinks))
			subs.add(c.getName());
		// The subcategory order is not asserted, so the names are sorted before comparing.
		java.util.Collections.sort(subs);
		assertEquals(Arrays.asList("Juice", "Water"), subs);
		// the items of a category include its subcategories' items
		List<String> names = new ArrayList<>();
		// The true argument takes in subcategory items. Sorting by price puts both 120.00 waters
		// before the 250.00 juice.
		for (DtoShopItem item : shop.getCategoryItems(drinks, true, 0, -1, ShopManager.Sorting.price, null))
			names.add(item.getName());
		assertEquals(Arrays.asList("Still water 0.5 l", "Sparkling water 0.5 l", "Orange juice 1 l"), names);
		assertEquals(3, shop.getCategoryTotalItemsCount(topCategory("Snacks")));

		// on the category's screen each subcategory's tile shows its name; a press on one opens its items
		ShopScreenByCategory screen = new ShopScreenByCategory();
		screen.showScreen(new CategoryViewContext(drinks));
		// Lays the screen out so the tiles have sizes for assertShows.
		laidOut(screen);
		List<String> tiles = new ArrayList<>();
		Component water = null;
		for (Component c : byId(screen, "shop.item.category"))
			if (c.isVisible()) {
				assertShows(screen, c, 40, 40);
				tiles.add(((UiLabel) ((UiCompositePanel) c).getById("label.fullname")).getText());
				// Keeps the tile whose name is Water for the press below.
				if (tiles.get(tiles.size() - 1).equals("Water"))
					water = c;
			}
		java.util.Collections.sort(tiles);
		// The visible tiles must be exactly the subcategories found above.
		assertEquals(subs, tiles);
		water.dispatchEvent(new MouseEvent(water, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1, false, MouseEvent.BUTTON1));
		// Lays the screen out again, since the press replaced the grid's contents.
		laidOut(screen);
		names.clear();
		for (Component c : byId(screen, "label.name"))
			if (c.getParent().isVisible())
				names.add(((UiLabel) c).getText());
		// by name, as the screen sorts them
		assertEquals(Arrays.asList("Sparkling water 0.5 l", "Still water 0.5 l"), names);
	}

	@Test
	public void searchFindsAnItemAndItsDetailsOpen() throws Exception {
		startShop();
		// Search needs text resources and content as well as the shop, so these are started after
		// it.
		start(new TextResources(), new ContentManager(), new SearchManager());
		ShopManager shop = module(ShopManager.class);

		List<SearchManager.SearchHit> hits = module(SearchManager.class).search("juice", SearchManager.HitType.shop, null, null, null);
		assertEquals(1, hits.size());
		// A hit carries a shop item id. That item's offer id is what getItemDetails takes.
		DtoShopItemDetails item = shop.getItemDetails(shop.getShopItem(hits.get(0).getId()).getOfferId());
		assertEquals("Orange juice 1 l", item.getName());
		assertEquals(0, new BigDecimal("250.00").compareTo(item.getPrice()));
		assertEquals("Orange juice", item.getDescription());
	}

	@Test
	public void searchFindsAnItemByItsArticleAsTyped() throws Exception {
		startShop();
		start(new TextResources(), new ContentManager(), new SearchManager());
		ShopManager shop = module(ShopManager.class);

		// the espresso's article, typed as the catalog has it: capitals and a hyphen
		List<SearchManager.SearchHit> hits = module(SearchManager.class).search("MDBCoffee-12", SearchManager.HitType.shop, null, null, null);
		assertEquals(1, hits.size());
		assertEquals("Espresso", shop.getItemDetails(shop.getShopItem(hits.get(0).getId()).getOfferId()).getName());
	}

	@Test
	public void basketAddsMergesCountsAndSums() throws Exception {
		startShop();
		ShopManager shop = module(ShopManager.class);
		BasketModel basket = basket();

		DtoShopItemDetails bar = shop.getItemDetails("2001");
		// The test expects 0 when a new line is made and 1 when an existing line is joined, as the
		// third addItem shows.
		assertEquals(0, basket.addItem(bar, new BigDecimal("2")));
		assertEquals(0, basket.addItem(shop.getItemDetails("1003"), BigDecimal.ONE));
		// the same item again joins its line
		assertEquals(1, basket.addItem(shop.getItemDetails("2001"), BigDecimal.ONE));

		assertEquals(2, basket.getItems().size());
		// Lines merge, so two lines hold 2 + 1 + 1 = 4 units.
		assertEquals(4.0, basket.getTotalQuantity(), 0.0001);
		// The bar's line now holds 2 + 1 = 3.
		assertEquals(0, new BigDecimal("3").compareTo(basket.getItemQuantity(bar)));
		// 3 x 90.00 + 250.00
		assertEquals(0, new BigDecimal("520.00").compareTo(basket.getTotalAmount()));
	}

	@Test
	public void payByCashGivesChange() throws Exception {
		startShop();
		ShopManager shop = module(ShopManager.class);
		PaysManager pays = module(PaysManager.class);
		BasketModel basket = basket();
		basket.addItem(shop.getItemDetails("1001"), new BigDecimal("3"));

		PayBasketContext context = new PayBasketContext(basket);
		// Three waters at 120.00 make 360.00.
		assertEquals(0, new BigDecimal("360.00").compareTo(context.getAmount()));
		CashPaidContext paid = pays.payByCash(context, new BigDecimal("1000.00"));
		// Commits the paid order so that it reaches the back end, where awaitOrder reads it by its
		// number.
		pays.commitOrder(paid.getOrderNumber());

		JsonObject order = awaitOrder(paid.getOrderNumber());
		assertEquals(0, new BigDecimal("360.00").compareTo(order.get("sum").getAsBigDecimal()));
		// 1000.00 accepted for 3 x 120.00: 640.00 change
		assertEquals(640, order.getAsJsonArray("operations").get(0).getAsJsonObject().get("change").getAsDouble(), 0.0001);

		// 4 notes of 100.00 stored in the bill acceptor: 400.00 of the change is paid out from them, with the change
		// dispenser started as soon as Main's parallel starters may: after the modules of its required @UiAutowire fields
		ChangeDispenserManager change = new ChangeDispenserManager();
		// These modules are joined without being started, so only the ones listed below are
		// started and in that order.
		joinIdle(new ServerNotificator(), new CashInManager(), new HopperManager(), change);
		start(new WalletManager());
		// The wallet's model is registered under the name the screens look it up by.
		Models.getModels().put("app.wallet", new WalletManager.Model());
		// Starts each module held in a @UiAutowire field of the dispenser that is not started yet,
		// before the dispenser itself.
		for (Field f : ChangeDispenserManager.class.getDeclaredFields())
			if (f.isAnnotationPresent(UiAutowire.class) && !started.contains(get(change, f.getName())))
				startModules((AppModule) get(change, f.getName()));
		startModules(change);
		// CashInManager is started only if the loop above did not already start it.
		if (!started.contains(module(CashInManager.class)))
			startModules(module(CashInManager.class));
		Currency rub = CurrencyManager.getMainCurrency();
		// Records four 100.00 notes as available for payout from the bill validator.
		change.changeAvailableForPayOut(rub, new BigDecimal("100.00"), 4, PayoutDeviceType.billValidator);
		CompletableFuture<BigDecimal> left = new CompletableFuture<>();
		// The callback completes the future with the amount that could not be dispensed.
		change.dispenseChange(rub, new BigDecimal("640.00"), (currency, total, notDispensed) -> left.complete(notDispensed));
		// 640.00 asked, 4 × 100.00 paid out, 240.00 left.
		assertEquals(0, new BigDecimal("240.00").compareTo(left.get(10, TimeUnit.SECONDS)));
		// All four notes were used.
		assertEquals(0, change.getAvailableForPayout(rub, new BigDecimal("100.00"), PayoutDeviceType.billValidator));
	}

	@Test
	public void cashTooLittleKeepsPayOffUntilTheSumIsCovered() throws Exception {
		// Joins the screen services first, then the shop, so the cash-in screen built later has
		// them.
		joinScreenServices();
		startShop();
		File savedResources = Main.resourcesPath;
		// Points resources at the test's home folder; restored in finally.
		Main.resourcesPath = new File(home.getRoot(), "resources");
		// the main window registers itself as the navigator; the screen only navigates when its buttons are pressed
		Main.registerService(org.mockito.Mockito.mock(ScreenNavigator.class));
		try {
			start(new TextResources(), new ContentManager(), new SearchManager(), new WalletManager(), new CashInManager(),
					new ChangeDispenserManager(), UiResources.getInstance());
			// Creates the models only after the modules they use have started.
			Models.getInstance().createModels();
			tooLittleCash();
		} finally {
			// Removes the registered navigator so later tests do not inherit it.
			Main.unregisterObject(ScreenNavigator.class);
			Main.resourcesPath = savedResources;
		}
	}

	@Test
	public void payThroughWithTheWalletCoveringTheBasketPaysAtOnce() throws Exception {
		MainFrame frame = startCustomerScreens();
		// Stubs the frame's size so the screen lays out at 1280 × 1024.
		org.mockito.Mockito.when(frame.getSize()).thenReturn(new java.awt.Dimension(1280, 1024));
		net.garvetra.tso.ui.BackgroundOperation.init();
		BasketModel basket = Models.findModel("app.basket");
		basket.addItem(module(ShopManager.class).getItemDetails("1001"), new BigDecimal("3"));
		Currency currency = CurrencyManager.getMainCurrency();
		CashInScreen screen = new CashInScreen();
		// 400.00 in the wallet for 360.00: Pay is on
		screen.showScreen(new CashInContext(new PayBasketContext(basket)));
		module(CashInManager.class).cashCredited(currency, new BigDecimal("400.00"), PayInDeviceType.billValidator);
		// An empty task on the event thread runs only after work queued before it, so the Pay
		// state is up to date.
		SwingUtilities.invokeAndWait(() -> { });
		assertTrue(((UiButton) screen.getById("btn.pay")).isEnabled());
		// Leaves the screen before showing it again with the second flag set.
		screen.leaveScreen();
		// shown again to pay straight from the wallet: the basket is paid at once, 40.00 left
		screen.showScreen(new CashInContext(new PayBasketContext(basket), true));
		// Payment runs in the background, so verify waits up to ten seconds for navigation to the
		// paid screen.
		org.mockito.Mockito.verify(frame, org.mockito.Mockito.timeout(10000)).navigateTo(
				org.mockito.ArgumentMatchers.eq(net.garvetra.tso.ui.screens.TsoScreen.paidByCash), org.mockito.ArgumentMatchers.any(CashPaidContext.class));
		SwingUtilities.invokeAndWait(() -> { });
		// 400.00 credited minus 360.00 paid leaves 40.00 in the wallet.
		assertEquals(0, new BigDecimal("40.00").compareTo(module(WalletManager.class).getCredit(currency)));
	}

	/**
	 * Shared cash-in sequence used by cashTooLittleKeepsPayOffUntilTheSumIsCovered after its
	 * modules and models are set up.
	 */
	private void tooLittleCash() throws Exception {
		BasketModel basket = Models.findModel("app.basket");
		basket.addItem(module(ShopManager.class).getItemDetails("1001"), new BigDecimal("3"));
		CashInManager cashIn = module(CashInManager.class);
		Currency currency = CurrencyManager.getMainCurrency();

		CashInScreen screen = new CashInScreen();
		screen.showScreen(new CashInContext(new PayBasketContext(basket)));
		UiButton pay = (UiButton) screen.getById("btn.pay");
		// Nothing is credited yet, so Pay starts disabled.
		assertFalse(pay.isEnabled());
		// a 200.00 note for 360.00: too little, Pay stays off
		cashIn.cashCredited(currency, new BigDecimal("200.00"), PayInDeviceType.billValidator);
		SwingUtilities.invokeAndWait(() -> { });
		assertFalse(pay.isEnabled());
		// another 200.00: 400.00 covers 360.00
		cashIn.cashCredited(currency, new BigDecimal("200.00"), PayInDeviceType.billValidator);
		SwingUtilities.invokeAndWait(() -> { });
		assertTrue(pay.isEnabled());
		// Both notes stay as wallet credit because nothing has been paid yet.
		assertEquals(0, new BigDecimal("400.00").compareTo(module(WalletManager.class).getCredit(currency)));
	}
}
