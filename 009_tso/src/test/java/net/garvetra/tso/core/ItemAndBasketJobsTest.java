/*
 * Drives the kiosk's item screen, side cart and search price-filter popup as a customer would,
 * then checks what they show and what the basket model holds. Each test first starts the back end
 * and the customer screens. Two tests first edit the catalog's JSON so that the extra offers exist
 * before the shop loads. Presses are delivered either as MOUSE_CLICKED events or by calling
 * doClick on buttons. Afterwards the test reads labels, models and popups by their ids. The
 * price-filter test presses its button on a pool thread so that the test thread stays free to find
 * and type into the popup that opens.
 */
package net.garvetra.tso.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.garvetra.tso.Main;
import net.garvetra.tso.dto.DtoShopItemDetails;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiComboBox;
import net.garvetra.tso.ui.components.UiCompositePanel;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiPopupBox;
import net.garvetra.tso.ui.model.UiTextModel;
import net.garvetra.tso.ui.screens.SearchResultsScreen;
import net.garvetra.tso.ui.screens.ShopItemScreen;
import net.garvetra.tso.ui.screens.context.SearchResultsContext;
import net.garvetra.tso.ui.screens.context.ShopItemContext;
import net.garvetra.tso.ui.screens.dialogs.CartFrame;
import net.garvetra.tso.ui.screens.dialogs.EditRangeValueDialog;
import net.garvetra.tso.ui.screens.models.BasketModel;

/**
 * The item screen with its SKUs, the side basket and the search's price filter popup with its keypad, through the
 * kiosk's own screens and models on the back-end stand-in.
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

	/** A T-shirt of one SKU (M, 5.00) and a print to add to it, 1.00 each, up to two. */
	private static final String PRINTED_SHIRT = "[{\"id\": \"3002\", \"name\": \"Printed T-shirt\", \"price\": \"5.00\", \"description\": \"Cotton T-shirt\","
			+ " \"tax_id\": 1, \"unit_id\": 1, \"stock\": 10,"
			+ " \"modifier\": [{\"id\": 32, \"offer_id\": \"3002\", \"name\": \"Size\", \"values\": [{\"id\": 321, \"modifier_id\": 32, \"name\": \"M\", \"price\": 0}]}],"
			+ " \"modifiedOption\": [{\"id\": 303, \"offer_id\": \"3002\", \"name\": \"Printed T-shirt\", \"enable\": true, \"tax_id\": 1, \"unit_id\": 1,"
			+ "  \"weight_unit_id\": 0, \"base_price\": \"5.00\", \"price\": \"5.00\", \"id_yml\": \"TS-P\", \"catalog_id\": 1, \"is_default\": true}],"
			+ " \"valueOption\": [{\"id\": 3021, \"offer_id\": \"3002\", \"modifier_id\": 32, \"value_id\": 321, \"option_id\": 303}],"
			+ " \"nestedOffers\": [{\"id\": 3, \"offer_parent_id\": \"3002\", \"offer_child_id\": \"3003\", \"quantity\": 0, \"quantity_min\": 1, \"quantity_max\": 2,"
			+ "  \"ratio\": 1, \"is_quantity_change\": true}]},"
			+ " {\"id\": \"3003\", \"name\": \"Print\", \"price\": \"1.00\", \"description\": \"Print\", \"tax_id\": 1, \"unit_id\": 1, \"ratio\": 1}]";

	/**
	 * Set by startWithShirt and by the side-basket and price-filter tests. The first test uses it
	 * for Mockito stubbing, for verify and for looking up popups by name.
	 */
	private MainFrame frame;

	/**
	 * The order matters. The back end is restarted with the extra offer before the customer
	 * screens start, and the layered pane is stubbed before screensConfiguration runs.
	 */
	private void startWithShirt() throws Exception {
		restartBackend(data -> {
			// Takes the second category (index 1) of the catalog and appends SHIRT to its offers.
			// Any category missing at that index fails here with an exception.
			JsonObject snacks = data.getAsJsonObject("catalog").getAsJsonArray("categories").get(1).getAsJsonObject();
			snacks.getAsJsonArray("offers").add(JsonParser.parseString(SHIRT));
		});
		frame = startCustomerScreens();
		// the window's layers, where the basket puts a SKU line's list popup
		when(frame.getLayeredPane()).thenReturn(new JLayeredPane());
		screensConfiguration();
	}

	/** A press as the customer's finger makes it. */
	private static void click(Component c) {
		// One left-button click with a click count of 1 at (1,1), dispatched synchronously to the
		// component's listeners on the calling thread.
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1, false, MouseEvent.BUTTON1));
	}

	private static String money(String amount) {
		// Formats the amount with the main currency's format so the expected text matches whatever
		// currency is configured.
		return CurrencyManager.getCurrencyFormat(CurrencyManager.getMainCurrency()).format(new BigDecimal(amount));
	}

	@Test
	public void theChosenSkuSetsTheItemsPriceAndTheBasketLine() throws Exception {
		startWithShirt();
		ShopItemScreen screen = new ShopItemScreen();
		// Opens the shirt's details with a quantity of one.
		screen.showScreen(new ShopItemContext(module(ShopManager.class).getItemDetails("3001"), BigDecimal.ONE));
		// the item's modifier and its default SKU shown
		assertTrue(screen.getById("panel.skus").isVisible());
		assertEquals("Size", ((UiLabel) screen.getById("label.sku.type1")).getText());
		UiComboBox sizes = (UiComboBox) screen.getById("skus.combo1");
		assertEquals("S", sizes.getText());
		// The shirt has a single modifier (Size), so the second combo stays hidden.
		assertFalse(screen.getById("skus.combo2").isVisible());
		assertEquals("TS-S", ((UiLabel) screen.getById("label.article")).getText());
		// the price label shows its model's text
		UiTextModel price = (UiTextModel) ((UiLabel) screen.getById("label.price")).model;
		assertEquals(money("5.00"), price.getText());

		// L chosen in the combo's list popup (a press on its line): price and article follow, the basket takes that SKU
		click(sizes);
		// Clicking the combo should ask the frame to show its list popup under this name.
		verify(frame).showPopup(eq("popup.shopItem.skus1"), any(), any());
		List<String> lines = new ArrayList<>();
		UiLabel large = null;
		// Collects each line's text in order and keeps the line reading L for the next press.
		for (Component c : frame.getPopup("popup.shopItem.skus1").getById("skus.list").getComponents()) {
			lines.add(((UiLabel) c).getText());
			if ("L".equals(((UiLabel) c).getText()))
				large = (UiLabel) c;
		}
		assertEquals(Arrays.asList("S", "L"), lines);
		// Choosing L selects SKU 302, whose price is 6.00.
		click(large);
		assertEquals("L", sizes.getText());
		assertEquals("TS-L", ((UiLabel) screen.getById("label.article")).getText());
		// The same model object read before now gives the L price, so the label follows the chosen
		// SKU.
		assertEquals(money("6.00"), price.getText());
		((UiButton) screen.getById("btn.quantity.plus")).doClick();
		// Enter with nothing focused: the screen's To basket
		screen.onEnterPressed();
		// The basket model is looked up by its registered name, the same one the screen adds to.
		BasketModel basket = Models.findModel("app.basket");
		assertEquals(1, basket.getItems().size());
		assertEquals(Integer.valueOf(302), basket.getItems().get(0).getShopItem().getVariant().getId());
		// The plus button raised the quantity from 1 to 2, so the total is 2 × 6.00 = 12.00.
		// compareTo ignores scale, so 12.00 and 12.000 both pass.
		assertEquals(0, new BigDecimal("12.00").compareTo(basket.getTotalAmount()));
	}

	@Test
	public void aPrintAddedToAShirtOfOneSkuIsPricedOnTheShirt() throws Exception {
		// Adds both the shirt (3002) and the print it nests (3003) to the second category's
		// offers.
		restartBackend(data -> data.getAsJsonObject("catalog").getAsJsonArray("categories").get(1).getAsJsonObject()
				.getAsJsonArray("offers").addAll(JsonParser.parseString(PRINTED_SHIRT).getAsJsonArray()));
		startCustomerScreens();
		ShopManager shop = module(ShopManager.class);
		DtoShopItemDetails shirt = shop.getItemDetails("3002");
		// Called before getNestedProducts so that the print is at index 0 of that list.
		shop.updateNestedProducts(shirt);
		shirt.getNestedProducts().get(0).increaseQuantity();
		// The shirt's 5.00 plus one print at 1.00 gives 6.00.
		assertEquals(0, new BigDecimal("6.00").compareTo(shirt.getPrice()));
	}

	@Test
	public void theSideBasketShowsTheLinesAndSumAndALinesPlusAndMinusChangeIt() throws Exception {
		// No catalog edit here, so the default items 1001, 1003 and 2002 are used.
		frame = startCustomerScreens();
		screensConfiguration();
		BasketModel basket = Models.findModel("app.basket");
		// the cart beside the screens, as the main window makes it at start; then the customer's items
		CartFrame cart = new CartFrame();
		basket.addItem(module(ShopManager.class).getItemDetails("1001"), BigDecimal.ONE);
		basket.addItem(module(ShopManager.class).getItemDetails("1003"), new BigDecimal("2"));
		List<String> titles = new ArrayList<>();
		for (Component c : byId(cart, "label.item.title"))
			titles.add(((UiLabel) c).getText());
		assertEquals(Arrays.asList("Still water 0.5 l", "Orange juice 1 l"), titles);
		UiTextModel sum = (UiTextModel) ((UiLabel) byId(cart, "cart.totalAamount").get(0)).model;
		// Water at 120.00 plus two juices at 250.00 gives 620.00. Both this check and the later
		// one use getPriceFormater, not the format used by money().
		assertEquals(CurrencyManager.getPriceFormater(CurrencyManager.getMainCurrency()).format(new BigDecimal("620.00")), sum.getText());

		// a line with the item's picture keeps its picture small and its + and - within the cart's width
		basket.addItem(module(ShopManager.class).getItemDetails("2002"), BigDecimal.ONE);
		// Lays the cart out so that sizes exist before assertShows checks them.
		laidOut(cart);
		for (String id : new String[] { "label.item.photo", "label.minus.item", "label.add.item" })
			assertShows(cart, byId(cart, id).get(2), 10, 10);
		// Removes that line again so the following steps work on the water and juice lines only.
		basket.deleteItem(basket.getItems().get(2));

		// the water's + makes it two, the juice's - one: the lines and the sum follow
		((UiButton) byId(cart, "label.add.item").get(0)).doClick();
		((UiButton) byId(cart, "label.minus.item").get(1)).doClick();
		// The water's plus made 1 into 2, and the juice's minus made 2 into 1.
		assertEquals(0, new BigDecimal("2").compareTo(basket.getItems().get(0).getQuantity()));
		assertEquals(0, BigDecimal.ONE.compareTo(basket.getItems().get(1).getQuantity()));
		List<String> quantities = new ArrayList<>();
		for (Component c : byId(cart, "label.quantity"))
			quantities.add(((UiLabel) c).getText());
		assertEquals(Arrays.asList("2", "1"), quantities);
		// 2 × 120.00 + 1 × 250.00 = 490.00.
		assertEquals(CurrencyManager.getPriceFormater(CurrencyManager.getMainCurrency()).format(new BigDecimal("490.00")), sum.getText());
		// at one, - takes the line out
		((UiButton) byId(cart, "label.minus.item").get(1)).doClick();
		// The juice line at quantity one is removed by minus, and only the water line stays.
		assertEquals(1, basket.getItems().size());
	}

	@Test
	public void thePriceFilterTypedOnItsPopupsKeypadNarrowsTheSearchResults() throws Exception {
		frame = startCustomerScreens();
		// Saved so the finally block can put the real window back.
		JFrame savedWindow = Main.mainFrame;
		// the window the popup opens in (not shown)
		Main.mainFrame = new JFrame();
		try {
			SearchResultsScreen screen = new SearchResultsScreen();
			// on the event thread, as the navigator shows it: the main frame's screens share the search models
			SwingUtilities.invokeAndWait(() -> screen.showScreen(new SearchResultsContext("juice water", null, null, ShopManager.Sorting.price, null, 0, 0)));
			// Gives the result grid a size so its tiles can be laid out and made visible.
			screen.getById("search.grid").setSize(1600, 900);
			// The press runs on a pool thread, and its future is only awaited after Apply, so this
			// thread can find the popup and type into it meanwhile.
			CompletableFuture<Void> filter = CompletableFuture.runAsync(((UiButton) screen.getById("filter.price"))::doClick);
			UiPopupBox<?> dialog = null;
			// Polls up to 100 times at 100 ms, about ten seconds. If no popup appears, dialog
			// stays null and the next assertion fails with the message "null".
			for (int i = 0; i < 100 && (dialog = UiPopupBox.getCurrentWindow()) == null; i++)
				Thread.sleep(100);
			assertTrue(String.valueOf(dialog), dialog instanceof EditRangeValueDialog);
			// from 200 (the field chosen first) to 300, typed on the popup's keypad
			UiCompositePanel keypad = dialog.panel.getPanel("popup.keypad");
			for (String key : new String[] { "2", "0", "0" })
				((UiButton) keypad.getById("btn." + key)).doClick();
			// A click on the "to" field moves keypad entry there, so 300 goes to the upper bound.
			click(dialog.panel.getById("input.to"));
			for (String key : new String[] { "3", "0", "0" })
				((UiButton) keypad.getById("btn." + key)).doClick();
			((UiButton) dialog.panel.getById("btn.apply")).doClick();
			// Waits at most ten seconds for the press to return; a timeout throws and fails the
			// test.
			filter.get(10, TimeUnit.SECONDS);
			List<String> names = new ArrayList<>();
			for (Component c : byId(screen, "label.name"))
				if (c.getParent().isVisible())
					names.add(((UiLabel) c).getText());
			// Of the juice and water results, only the juice at 250.00 lies within 200 to 300.
			assertEquals(Arrays.asList("Orange juice 1 l"), names);
		} finally {
			// Disposes the temporary window and restores the saved one even when an assertion
			// failed.
			Main.mainFrame.dispose();
			Main.mainFrame = savedWindow;
		}
	}
}
