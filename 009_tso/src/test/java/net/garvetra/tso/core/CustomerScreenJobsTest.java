package net.garvetra.tso.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.doCallRealMethod;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.Main;
import net.garvetra.tso.config.app.GlobalData;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.req.GetSliderOffersRequest;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.screens.InfoScreen;
import net.garvetra.tso.ui.screens.MainScreen;
import net.garvetra.tso.ui.screens.PaysCatalogScreen;
import net.garvetra.tso.ui.screens.SearchResultsScreen;
import net.garvetra.tso.ui.screens.ShopItemFavoritesScreen;
import net.garvetra.tso.ui.screens.ShopItemScreen;
import net.garvetra.tso.ui.screens.context.MainScreenContext;
import net.garvetra.tso.ui.screens.context.NullContext;
import net.garvetra.tso.ui.screens.context.PaysScreenContext;
import net.garvetra.tso.ui.screens.context.SearchResultsContext;
import net.garvetra.tso.ui.screens.context.ShopItemContext;
import net.garvetra.tso.ui.screens.dialogs.CustomBannerScreeen;
import net.garvetra.tso.ui.screens.dialogs.SliderScreen;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.config.jaxb.ui.UiState;
import java.awt.Color;
import net.garvetra.tso.ui.screens.models.BaseItemModel;
import net.garvetra.tso.ui.screens.models.BasketAbandonedCartsModel;
import net.garvetra.tso.ui.screens.models.BasketModel;
import net.garvetra.tso.ui.utils.CustomBordersFactory;

/**
 * A customer's jobs on the kiosk's own screens and models, joined as Main and MainFrame join them, on the back-end
 * stand-in.
 */
public class CustomerScreenJobsTest extends KioskJobsBase {

	/** The texts of the components with that id whose panel shows. */
	private static List<String> texts(Container screen, String id) {
		List<String> texts = new ArrayList<>();
		for (Component c : byId(screen, id))
			if (c.getParent().isVisible()) {
				String text = c instanceof UiButton ? ((UiButton) c).getText() : ((UiLabel) c).getText();
				if (text != null)
					texts.add(text);
			}
		return texts;
	}

	/** A press on a label as the customer's finger makes it. */
	private static void click(Component c) {
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1, false, MouseEvent.BUTTON1));
	}

	/** Starts modules joined idle, as Main starts them; they stop with the others. */
	private void startJoined(AppModule... joined) throws Exception {
		for (AppModule m : joined) {
			idle.remove(m);
			m.startModule();
			started.add(m);
		}
	}

	private static MainScreen mainScreen() {
		MainScreen screen = new MainScreen();
		screen.showScreen(new MainScreenContext());
		// the grid makes its tiles once it has a size (on a display, when the frame lays it out)
		screen.getById("prov_grid.grid").setSize(1600, 900);
		return screen;
	}

	@Test
	public void mainScreenPaysTileShowsItsCaption() throws Exception {
		startCustomerScreens();
		UiLabel pays = (UiLabel) byId(mainScreen(), "additional.button.freePrice").get(0);
		assertTrue(pays.getParent().isVisible());
		assertEquals(TextResources.getString("captions.pays.all"), pays.getText());
		// the tile's fill lies under its caption: the caption's dark pixels show on it
		pays.setSize(pays.getPreferredSize());
		BufferedImage img = new BufferedImage(pays.getWidth(), pays.getHeight(), BufferedImage.TYPE_INT_RGB);
		pays.paint(img.createGraphics());
		int fill = CustomBordersFactory.PANEL_FREE_COST.getRGB() & 0xFFFFFF, dark = 0;
		for (int x = 0; x < img.getWidth(); x++)
			for (int y = 0; y < img.getHeight(); y++)
				if ((img.getRGB(x, y) & 0xFFFFFF) != fill && (img.getRGB(x, y) & 0xFF) < 0x60)
					dark++;
		assertTrue("no caption drawn on the pays tile", dark > 20);
	}

	@Test
	public void scanningABarcodeOnTheMainScreenPutsTheItemInTheBasket() throws Exception {
		startCustomerScreens();
		BasketModel basket = Models.findModel("app.basket");
		MainScreen screen = mainScreen();
		for (char c : "4600000000011".toCharArray())
			screen.onCharacterTyped(c);
		screen.onEnterPressed();
		assertEquals(1, basket.getItems().size());
		assertEquals("Still water 0.5 l", basket.getItems().get(0).getShopItem().getName());
		assertEquals(0, new BigDecimal("120.00").compareTo(basket.getTotalAmount()));
	}

	private static SearchResultsScreen searchResults(String text) {
		SearchResultsScreen screen = new SearchResultsScreen();
		screen.showScreen(new SearchResultsContext(text, null, null, ShopManager.Sorting.price, null, 0, 0));
		return laidOut(screen);
	}

	@Test
	public void searchResultsFilterByCategory() throws Exception {
		startCustomerScreens();
		SearchResultsScreen all = searchResults("juice water");
		assertEquals(Arrays.asList("Still water 0.5 l", "Sparkling water 0.5 l", "Orange juice 1 l"), texts(all, "label.name"));
		// the categories the hits fall in, subcategories too; a press on one keeps only its items
		List<String> categories = new ArrayList<>();
		UiButton water = null;
		for (Component c : byId(all, "btn.catName"))
			if (c.isVisible()) {
				// each entry shows whole in the list
				assertShows(all, c, c.getPreferredSize().width, c.getPreferredSize().height);
				categories.add(((UiButton) c).getText());
				if ("Water".equals(((UiButton) c).getText()))
					water = (UiButton) c;
			}
		Collections.sort(categories);
		assertEquals(Arrays.asList("Juice", "Water"), categories);
		water.doClick();
		assertEquals(Arrays.asList("Still water 0.5 l", "Sparkling water 0.5 l"), texts(all, "label.name"));
	}

	@Test
	public void aFilledBannerColoursAndSizesItsOwnTextsOnly() throws Exception {
		// the merchant's banner: a white header 48 high, a yellow button text
		mainXml("</configuration>", "<banner><isEnabled>true</isEnabled><subHeader1>Fresh bread</subHeader1>"
				+ "<text1Size>48</text1Size><subHeader1Color>#FFFFFF</subHeader1Color><buttonText>Buy now</buttonText>"
				+ "<btnTextColor>#FFFF00</btnTextColor></banner></configuration>");
		startCustomerScreens();
		List<String> fonts = fonts();
		// as the splash activator builds it at start
		CustomBannerScreeen banner = new CustomBannerScreeen();
		UiLabel header = (UiLabel) byId(banner, "banner.subheader.1").get(0);
		assertEquals("FRESH BREAD", header.getText());
		assertEquals(Color.WHITE, header.xmlFont.getFace(UiState.normal).getColor());
		assertEquals("48", header.xmlFont.getOriginalHeight());
		assertEquals(Color.YELLOW, ((UiLabel) byId(banner, "btn.startPurchasing").get(0)).xmlFont.getFace(UiState.normal).getColor());
		// the other screens' texts keep their colours and sizes
		assertEquals(fonts, fonts());
	}

	private static List<String> fonts() {
		List<String> fonts = new ArrayList<>();
		for (String id : new String[] { "f.text", "f.small", "f.title", "f.button" })
			fonts.add(id + " " + UiResources.getFont(id).getFace(UiState.normal).getColor() + " " + UiResources.getFont(id).getOriginalHeight());
		return fonts;
	}

	@Test
	public void anItemMarkedFavoriteShowsOnTheFavoritesScreen() throws Exception {
		startCustomerScreens();
		ShopItemScreen item = new ShopItemScreen();
		item.showScreen(new ShopItemContext(module(ShopManager.class).getItemDetails("1003"), BigDecimal.ONE));
		UiButton favorite = (UiButton) item.getById("btn.itemFavorite");
		favorite.doClick();
		assertTrue(favorite.isSelected());

		ShopItemFavoritesScreen favorites = new ShopItemFavoritesScreen();
		favorites.showScreen(new NullContext());
		favorites.getById("prov_grid.grid").setSize(1600, 900);
		assertEquals(Arrays.asList("Orange juice 1 l"), texts(favorites, "label.name"));
		// pressed again, the item leaves the favorites
		favorite.doClick();
		assertFalse(favorite.isSelected());
		assertEquals(Arrays.asList(), texts(favorites, "label.name"));
		// on the kiosk the next customer (the basket cleared) finds none of the last one's favorites
		favorite.doClick();
		((BasketModel) Models.findModel("app.basket")).clear();
		assertEquals(Arrays.asList(), texts(favorites, "label.name"));
	}

	@Test
	public void infoScreenShowsTheShopsPages() throws Exception {
		startCustomerScreens();
		InfoScreen info = new InfoScreen();
		info.showScreen(new NullContext());
		// a tab per page: the shop's header page, then the kiosk's own about page; the first one shows
		assertEquals(Arrays.asList("About us", "About"), texts(info, "info.tab"));
		InfoScreen.StartingEmptyHtml page = Models.findModel("app.info.starting");
		assertEquals("<p>Corner Shop: fresh food every day.</p>", page.getHtml());
		((UiButton) byId(info, "info.tab").get(1)).doClick();
		assertEquals("About", page.getText());
		assertTrue(page.getHtml().contains("Self-service kiosk"));
	}

	@Test
	public void anIdleKioskShowsTheScreensaverWithTheShopsOffers() throws Exception {
		// this kiosk's screensaver is on and comes after 0 idle minutes (the inactivity timer's next tick)
		mainXml("<shop id=\"1\">", "<shop id=\"1\"><isScreenSaverEnabled>true</isScreenSaverEnabled>");
		mainXml("</configuration>", "<banner><isEnabled>false</isEnabled><sliderTimeOut>0</sliderTimeOut></banner></configuration>");
		MainFrame frame = startCustomerScreens();
		when(frame.getLayeredPane()).thenReturn(new JLayeredPane());
		startJoined(module(InactivityTimer.class));

		// as MainFrame does once the kiosk is up
		SplashScreenActivator.getInstance().startSlider();
		SliderScreen saver = SplashScreenActivator.slider;
		assertFalse(saver.isVisible());
		for (int i = 0; i < 50 && !saver.isVisible(); i++)
			Thread.sleep(100);
		assertTrue("no screensaver", saver.isVisible());
		// its slides: the shop's offers by type (the catalog's novelty and hits), the new ones first
		List<String> novelty = new ArrayList<>(), hits = new ArrayList<>();
		for (SliderScreen.SliderItem i : module(ContentManager.class).getSliders().get(GetSliderOffersRequest.Type.newOffers))
			novelty.add(i.shopItem.getName());
		for (SliderScreen.SliderItem i : module(ContentManager.class).getSliders().get(GetSliderOffersRequest.Type.hits))
			hits.add(i.shopItem.getName());
		assertEquals(Arrays.asList("Still water 0.5 l", "Chocolate bar"), novelty);
		assertEquals(Arrays.asList("Sparkling water 0.5 l", "Orange juice 1 l"), hits);
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals("Still water 0.5 l", ((BaseItemModel) Models.findModel("slider.item")).getItem().getName());
	}

	@Test
	public void theLanguageSwitchChangesTheScreensTexts() throws Exception {
		MainFrame frame = startCustomerScreens();
		Locale saved = Locale.getDefault(), savedCurrent = GlobalData.currentLocale;
		try {
			PaysCatalogScreen pays = new PaysCatalogScreen();
			pays.showScreen(new PaysScreenContext(module(ContentManager.class).getProvidersCatalog().getGroup(1)));
			pays.getById("scroll.cats").setSize(300, 900);
			assertEquals(Arrays.asList("Mobile", "Phone operators"), texts(pays, "pays.group"));
			// the main window refreshes the screen it shows
			when(frame.getCurrentScreen()).thenReturn(pays);
			doCallRealMethod().when(frame).changeLocaleForAll();
			doCallRealMethod().when(frame).validateView(any());

			// the language popup lists the kiosk's languages (en, ru); a press on the second switches to it
			List<Component> flags = byId(frame.getPopup("popup.languages"), "label.lng");
			assertEquals(2, flags.size());
			click(flags.get(1));
			// shown again, the catalog names its groups in the chosen language
			pays.showScreen(new PaysScreenContext(module(ContentManager.class).getProvidersCatalog().getGroup(1)));
			assertEquals(Arrays.asList("Мобильная связь", "Операторы связи"), texts(pays, "pays.group"));
			assertEquals("Добро пожаловать", TextResources.getServerString("welcome"));
		} finally {
			Locale.setDefault(saved);
			GlobalData.setCurrentLocale(savedCurrent);
		}
	}

	@Test
	public void aPausedCartIsKeptAndTheBasketEmptied() throws Exception {
		startCustomerScreens();
		BasketModel basket = Models.findModel("app.basket");
		BasketAbandonedCartsModel carts = Models.findModel("basket.abandoned.carts");
		basket.addItem(module(ShopManager.class).getItemDetails("1001"), new BigDecimal("2"));
		long cartId = basket.getCartId();
		Object itemId = basket.getItems().get(0).getShopItem().getId();
		// paused as the cart's Pause button does it: the basket goes to the abandoned carts, the work basket is emptied
		carts.push(new BasketAbandonedCartsModel.AbandonedCart(basket));
		basket.clear();
		assertTrue(basket.isEmpty());
		assertEquals(1, carts.getTotalItems());
		// kept in the terminal's database (AbandonedCartManager) with its line
		try (Connection c = TerminalDatabase.getConnection();
				PreparedStatement p = c.prepareStatement("SELECT QUANTITY FROM ABANDONED_CART_ITEMS WHERE CART_ID = ? AND SHOP_ITEM_ID = ?")) {
			p.setLong(1, cartId);
			p.setObject(2, itemId);
			try (ResultSet r = p.executeQuery()) {
				assertTrue(r.next());
				assertEquals(0, new BigDecimal("2").compareTo(r.getBigDecimal(1)));
			}
		}
	}

	@Test
	public void anIdleKiosksBasketIsClearedAndTheMainScreenComesBack() throws Exception {
		// this kiosk cleans an idle cart after 0 minutes (the inactivity timer's next tick)
		mainXml("</configuration>", "<timers><activities><entry><key>cleanCartActivity</key><value>"
				+ "<activityTimeout>0</activityTimeout><isActivityEnabled>true</isActivityEnabled></value></entry></activities></timers>"
				+ "</configuration>");
		MainFrame frame = startCustomerScreens();
		BasketModel basket = Models.findModel("app.basket");
		basket.addItem(module(ShopManager.class).getItemDetails("1001"), BigDecimal.ONE);
		startJoined(module(InactivityTimer.class), module(TimerActivitiesManager.class));
		for (int i = 0; i < 50 && !basket.isEmpty(); i++)
			Thread.sleep(100);
		assertTrue("the idle basket was kept", basket.isEmpty());
		SwingUtilities.invokeAndWait(() -> { });
		verify(frame, atLeastOnce()).navigateHome();
	}
}
