package net.garvetra.tso.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.when;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;

import java.math.BigDecimal;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JLayeredPane;

import org.junit.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.dto.DtoShopItemDetails;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiPopupBox;
import net.garvetra.tso.ui.components.UiToggleButton;
import net.garvetra.tso.ui.screens.ShopItemScreen;
import net.garvetra.tso.ui.screens.context.CashPaidContext;
import net.garvetra.tso.ui.screens.context.PayBasketContext;
import net.garvetra.tso.ui.screens.context.ShopItemContext;
import net.garvetra.tso.ui.screens.dialogs.CoffeeItemAddedDialog;
import net.garvetra.tso.ui.screens.models.BasketModel;

/**
 * Coffee options on the kiosk: the cup size, a topping and the own-cup question when a coffee goes into the basket, through the program's own
 * popup and basket, with the code's Dummy coffee machine, on the back-end stand-in.
 */
public class CoffeeOptionsJobsTest extends KioskJobsBase {

	private static final String COFFEE = "{\"id\": \"7\", \"parent_id\": \"100\", \"title\": \"Hot drinks\", \"show_in_catalog\": true, \"offers\": ["
			+ "{\"id\": \"7001\", \"name\": \"Latte\", \"price\": \"2.00\", \"description\": \"Latte\", \"gcode\": \"NECTACoffee-12\", \"tax_id\": 1, \"unit_id\": 1},"
			// a cappuccino made of components (2.20): its cup size a modifier (large 0.60 more), a syrup topping of up to two shots at 0.50
			+ "{\"id\": \"7002\", \"name\": \"Cappuccino\", \"price\": \"2.20\", \"description\": \"Cappuccino\", \"gcode\": \"NECTACoffee-14\", \"tax_id\": 1, \"unit_id\": 1, \"type_id\": 5,"
			+ " \"modifier\": [{\"id\": 71, \"offer_id\": \"7002\", \"name\": \"Cup\", \"values\": [{\"id\": 711, \"modifier_id\": 71, \"name\": \"Small\", \"price\": 0},"
			+ "  {\"id\": 712, \"modifier_id\": 71, \"name\": \"Large\", \"price\": 0.60}]}],"
			+ " \"nestedOffers\": [{\"id\": 2, \"offer_parent_id\": \"7002\", \"offer_child_id\": \"7009\", \"quantity\": 0, \"quantity_min\": 1, \"quantity_max\": 2,"
			+ "  \"ratio\": 1, \"is_quantity_change\": true}]},"
			+ "{\"id\": \"7009\", \"name\": \"Caramel syrup\", \"price\": \"0.50\", \"description\": \"Syrup shot\", \"tax_id\": 1, \"unit_id\": 1, \"ratio\": 1}]}";

	private MainFrame frame;

	/** The kiosk with its coffee machine and cups dispenser on and the own-cup option set (the test's main.xml), a coffee in the catalog. */
	private void startWithCoffee() throws Exception {
		restartBackend(data -> data.getAsJsonObject("catalog").getAsJsonArray("categories").add(JsonParser.parseString(COFFEE)));
		mainXml("<coffee driver=\"Dummy\" isEnabled=\"false\"/>",
				"<coffee driver=\"Dummy\" isEnabled=\"true\"><useOwnCup>true</useOwnCup></coffee><cups driver=\"Dummy\" isEnabled=\"true\"/>");
		frame = startCustomerScreens();
		// the window's layers, where the basket puts a cup size line's list popup
		when(frame.getLayeredPane()).thenReturn(new JLayeredPane());
		screensConfiguration();
		startModules(module(CoffeeMaker.class));
		// the drinks' popup, which the program makes once, made for this run's basket
		java.lang.reflect.Field dialog = CoffeeItemAddedDialog.class.getDeclaredField("dialog");
		dialog.setAccessible(true);
		dialog.set(null, null);
		showPopups();
	}

	@Test
	public void aCustomersOwnCupChosenWhenTheCoffeeGoesInTheBasketIsNotedOnTheOrder() throws Exception {
		startWithCoffee();
		BasketModel basket = Models.findModel("app.basket");
		DtoShopItemDetails latte = module(ShopManager.class).getItemDetails("7001");
		CompletableFuture<Integer> added = CompletableFuture.supplyAsync(() -> basket.addItem(latte, BigDecimal.ONE));

		UiPopupBox<?> popup = awaitPopup();
		assertTrue(popup.getClass().getName(), popup instanceof CoffeeItemAddedDialog);
		assertEquals("Latte", ((UiLabel) popup.panel.getById("label.name")).getText());
		assertTrue(popup.panel.getById("panel.use.own.cup").isVisible());
		// "I have a cup": the toggle on, the hint asks to set the cup; then Pay
		UiToggleButton ownCup = (UiToggleButton) popup.panel.getById("tbtn.have.cup");
		assertFalse(ownCup.isSelected());
		click((UiLabel) popup.panel.getById("label.have.cup"));
		assertTrue(ownCup.isSelected());
		assertEquals(TextResources.getString("captions.necta.please.set.glass"), ((UiLabel) popup.panel.getById("label.setup.cup")).getText());
		click((UiLabel) popup.panel.getById("btn.pay"));
		added.get(10, TimeUnit.SECONDS);
		assertTrue(basket.isOwnCup());
		assertEquals(1, basket.getItems().size());

		// paid: the order tells the shop no cup of the kiosk's was used
		CashPaidContext paid = module(PaysManager.class).payByCash(new PayBasketContext(basket), new BigDecimal("2.00"));
		module(PaysManager.class).commitOrder(paid.getOrderNumber());
		JsonObject order = awaitOrder(paid.getOrderNumber());
		assertTrue(order.get("comment").getAsString(), order.get("comment").getAsString().contains("стаканчик - <b>нет;</b>"));

		// two more lattes, twice: the popup, shown again, starts at one each time, and one Plus adds one
		basket.getItems().clear();
		for (int i = 0; i < 2; i++) {
			CompletableFuture<Integer> next = CompletableFuture.supplyAsync(() -> basket.addItem(latte, BigDecimal.ONE));
			UiPopupBox<?> again = awaitPopup();
			UiLabel quantity = (UiLabel) again.panel.getById("label.quantity");
			assertEquals("1", quantity.getText());
			((UiButton) again.panel.getById("btn.quantity.plus")).doClick();
			assertEquals("2", quantity.getText());
			click((UiLabel) again.panel.getById("btn.continue"));
			next.get(10, TimeUnit.SECONDS);
		}
		// its autoclose (102 s) ends with it: nothing takes the drinks out of the basket later
		Thread autoclose = (Thread) get(popup, "autocloseThread");
		waitFor(() -> !autoclose.isAlive());
		assertEquals(1, basket.getItems().size());
		assertEquals(0, new BigDecimal("4").compareTo(basket.getItems().get(0).getQuantity()));
	}

	private static void click(UiLabel c) {
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1, false, MouseEvent.BUTTON1));
	}

	@Test
	public void theCupSizeAndAToppingChosenForACoffeeArePricedOnTheBasketLine() throws Exception {
		startWithCoffee();
		BasketModel basket = Models.findModel("app.basket");
		ShopItemScreen screen = new ShopItemScreen();
		screen.showScreen(new ShopItemContext(module(ShopManager.class).getItemDetails("7002"), BigDecimal.ONE));
		// the large cup chosen in the size list
		assertEquals("Cup", ((UiLabel) screen.getById("label.sku.type1")).getText());
		UiLabel large = null;
		for (Component c : frame.getPopup("popup.shopItem.skus1").getById("skus.list").getComponents())
			if ("Large".equals(((UiLabel) c).getText()))
				large = (UiLabel) c;
		click(large);
		// to the basket: the coffee's popup offers its topping
		CompletableFuture<Void> added = CompletableFuture.runAsync(() -> ((UiButton) screen.getById("btn.toBasket")).doClick());
		UiPopupBox<?> popup = awaitPopup();
		assertTrue(popup.getClass().getName(), popup instanceof CoffeeItemAddedDialog);
		assertTrue(popup.panel.getById("panel.topings").isVisible());
		Container toppings = popup.panel.getById("topings.list");
		assertEquals(1, toppings.getComponentCount());
		TsoPanel syrup = (TsoPanel) toppings.getComponent(0);
		assertEquals("Caramel syrup", ((UiLabel) syrup.getById("label.item.name")).getText());
		// one shot of syrup, then Pay
		((UiButton) syrup.getById("topping.btn.quantity.plus")).doClick();
		assertEquals("1", ((UiLabel) syrup.getById("label.item.qnty")).getText());
		click((UiLabel) popup.panel.getById("btn.pay"));
		added.get(10, TimeUnit.SECONDS);

		assertEquals(1, basket.getItems().size());
		// a coffee made of components: its cup is the modifier's value, priced on top of the coffee (2.20 + 0.60 + 0.50)
		assertEquals(Integer.valueOf(712), basket.getItems().get(0).getShopItem().getVariant().getId());
		assertEquals(0, new BigDecimal("3.30").compareTo(basket.getTotalAmount()));
	}
}
