package net.garvetra.tso.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.verify;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.math.BigDecimal;

import org.junit.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiComboBox;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.screens.ShopItemScreen;
import net.garvetra.tso.ui.screens.context.ShopItemContext;
import net.garvetra.tso.ui.screens.models.BasketModel;

/**
 * The item screen with its SKUs, the side and bottom basket panels, an app order cooked without payment, the loyalty
 * phone popup and the keypad popups, through the kiosk's own screens and models on the back-end stand-in.
 */
public class ItemAndBasketJobsTest extends KioskJobsBase {

	/** A T-shirt sold in two sizes: SKU 301 (S, the default, 5.00) and SKU 302 (L, 6.00). */
	private static final String SHIRT = "{\"id\": \"3001\", \"name\": \"T-shirt\", \"price\": \"5.00\", \"description\": \"Cotton T-shirt\","
			+ " \"tax_id\": 1, \"unit_id\": 1, \"stock\": 10,"
			+ " \"modifier\": [{\"id\": 31, \"offer_id\": \"3001\", \"name\": \"Size\", \"values\": ["
			+ "  {\"id\": 311, \"modifier_id\": 31, \"name\": \"S\", \"price\": 0}, {\"id\": 312, \"modifier_id\": 31, \"name\": \"L\", \"price\": 0}]}],"
			+ " \"modifiedOption\": ["
			+ "  {\"id\": 301, \"offer_id\": \"3001\", \"name\": \"T-shirt S\", \"enable\": true, \"tax_id\": 1, \"unit_id\": 1, \"weight_unit_id\": 0,"
			+ "   \"base_price\": \"5.00\", \"price\": \"5.00\", \"id_yml\": \"TS-S\", \"catalog_id\": 1, \"is_default\": true},"
			+ "  {\"id\": 302, \"offer_id\": \"3001\", \"name\": \"T-shirt L\", \"enable\": true, \"tax_id\": 1, \"unit_id\": 1, \"weight_unit_id\": 0,"
			+ "   \"base_price\": \"6.00\", \"price\": \"6.00\", \"id_yml\": \"TS-L\", \"catalog_id\": 1, \"is_default\": false}],"
			+ " \"valueOption\": [{\"id\": 3011, \"offer_id\": \"3001\", \"modifier_id\": 31, \"value_id\": 311, \"option_id\": 301},"
			+ "  {\"id\": 3012, \"offer_id\": \"3001\", \"modifier_id\": 31, \"value_id\": 312, \"option_id\": 302}]}";

	private MainFrame frame;

	private void startWithShirt() throws Exception {
		restartBackend(data -> {
			JsonObject snacks = data.getAsJsonObject("catalog").getAsJsonArray("categories").get(1).getAsJsonObject();
			snacks.getAsJsonArray("offers").add(JsonParser.parseString(SHIRT));
		});
		frame = startCustomerScreens();
		screensConfiguration();
	}

	/** A press as the customer's finger makes it. */
	private static void click(Component c) {
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1, false, MouseEvent.BUTTON1));
	}

	private static String money(String amount) {
		return CurrencyManager.getCurrencyFormat(CurrencyManager.getMainCurrency()).format(new BigDecimal(amount));
	}

	@Test
	public void theChosenSkuSetsTheItemsPriceAndTheBasketLine() throws Exception {
		startWithShirt();
		ShopItemScreen screen = new ShopItemScreen();
		screen.showScreen(new ShopItemContext(module(ShopManager.class).getItemDetails("3001"), BigDecimal.ONE));
		// the item's modifier and its default SKU shown
		assertTrue(screen.getById("panel.skus").isVisible());
		assertEquals("Size", ((UiLabel) screen.getById("label.sku.type1")).getText());
		UiComboBox sizes = (UiComboBox) screen.getById("skus.combo1");
		assertEquals("S", sizes.getText());
		assertFalse(screen.getById("skus.combo2").isVisible());
		assertEquals("TS-S", ((UiLabel) screen.getById("label.article")).getText());
		UiLabel price = (UiLabel) screen.getById("label.price");
		assertEquals(money("5.00"), price.getText());

		// L chosen in the combo's list popup (a press on its line): price and article follow, the basket takes that SKU
		click(sizes);
		verify(frame).showPopup(eq("popup.shopItem.skus1"), any(), any());
		List<String> lines = new ArrayList<>();
		UiLabel large = null;
		for (Component c : ((Container) frame.getPopup("popup.shopItem.skus1").getById("skus.list")).getComponents()) {
			lines.add(((UiLabel) c).getText());
			if ("L".equals(((UiLabel) c).getText()))
				large = (UiLabel) c;
		}
		assertEquals(Arrays.asList("S", "L"), lines);
		click(large);
		assertEquals("L", sizes.getText());
		assertEquals("TS-L", ((UiLabel) screen.getById("label.article")).getText());
		assertEquals(money("6.00"), price.getText());
		((UiButton) screen.getById("btn.quantity.plus")).doClick();
		((UiButton) screen.getById("btn.toBasket")).doClick();
		BasketModel basket = Models.findModel("app.basket");
		assertEquals(1, basket.getItems().size());
		assertEquals(Integer.valueOf(302), basket.getItems().get(0).getShopItem().getVariant().getId());
		assertEquals(0, new BigDecimal("12.00").compareTo(basket.getTotalAmount()));
	}
}
