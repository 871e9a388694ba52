package net.garvetra.tso.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.objenesis.ObjenesisStd;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.components.UiButton;
import javax.swing.SwingUtilities;
import net.garvetra.tso.hw.cashin.CashInManager;
import net.garvetra.tso.dto.PayInDeviceType;
import net.garvetra.tso.ui.screens.CashInScreen;
import net.garvetra.tso.ui.screens.context.CashInContext;
import net.garvetra.tso.Utils;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.TransactionManager;
import net.garvetra.tso.core.server.resp.OrderStatusResponse;
import net.garvetra.tso.dto.DtoShopCategory;
import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.dto.DtoShopItemDetails;
import net.garvetra.tso.hw.print.PrintManager;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.screens.context.CashPaidContext;
import net.garvetra.tso.ui.screens.context.PayBasketContext;
import net.garvetra.tso.ui.screens.models.BasketModel;
import net.garvetra.tso.ui.screens.models.basket.items.ShopBasketItem;
import stubs.backend.BackendStandIn;

/**
 * A customer's jobs (browse, search, item, basket, pay by cash) against the back-end stand-in, through the
 * managers and models joined as Main joins them. Set-up as in KioskJobsStandInTest.
 */
public class KioskCustomerJobsTest {

	/** The start-up window without a display: made without its constructor, shows nothing. */
	public static class NoDisplayProgress extends ProgressWindow {
		private static final long serialVersionUID = 1L;
		@Override public void addSteps(int n) { }
		@Override public void setProgressText(AppModule module, String text) { }
		@Override public void stepIt() { }
		@Override public void preStartModule() { }
	}

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	private BackendStandIn backend;
	private File savedHome, savedConfig, savedContent;
	private Object savedCurrency;
	private final List<AppModule> modules = new ArrayList<>();
	private final List<AppModule> started = new ArrayList<>();
	private final List<AppModule> idle = new ArrayList<>();

	@Before
	public void startBackendAndBase() throws Exception {
		backend = BackendStandIn.fromFile(null);
		int port = backend.start(0);
		savedHome = Main.homePath;
		savedConfig = Main.configPath;
		savedContent = Main.contentPath;
		savedCurrency = mainCurrency().get(null);
		Main.homePath = home.getRoot();
		Main.configPath = new File(home.getRoot(), "config");
		Main.contentPath = new File(home.getRoot(), "content");
		// a copy of the program's home folder (not what a run writes there), its main.xml pointed at the stand-in
		Path source = Paths.get("009_tso/home");
		for (String part : new String[] { "config", "content", "resources" }) {
			try (Stream<Path> files = Files.walk(source.resolve(part))) {
				for (Path p : (Iterable<Path>) files::iterator) {
					Path target = home.getRoot().toPath().resolve(source.relativize(p).toString());
					if (Files.isDirectory(p))
						Files.createDirectories(target);
					else
						Files.copy(p, target);
				}
			}
		}
		new File(Main.contentPath, "api").mkdirs();
		String xml = new String(Files.readAllBytes(new File(Main.configPath, "main.xml").toPath()), StandardCharsets.UTF_8);
		Files.write(new File(Main.configPath, "main.xml").toPath(),
				xml.replaceFirst("<system>[^<]*</system>", "<system>http://127.0.0.1:" + port + "/</system>").getBytes(StandardCharsets.UTF_8));

		modules.add(new ObjenesisStd().newInstance(NoDisplayProgress.class));
		modules.add(new TerminalDatabase());
		modules.add(new PosConfiguration());
		modules.add(new TransactionManager());
	}

	@After
	public void stopAll() {
		for (int i = started.size() - 1; i >= 0; i--)
			started.get(i).stopModule();
		backend.stop();
		Main.homePath = savedHome;
		Main.configPath = savedConfig;
		Main.contentPath = savedContent;
		try {
			// CurrencyManager's start sets the shared main currency to the shop's: others expect it as they found it
			mainCurrency().set(null, savedCurrency);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Field mainCurrency() throws NoSuchFieldException {
		Field f = CurrencyManager.class.getDeclaredField("mainCurrency");
		f.setAccessible(true);
		return f;
	}

	/** Joins modules the program looks up but whose start the job doesn't need. */
	private void joinIdle(AppModule... idle) {
		for (AppModule m : idle) {
			modules.add(m);
			this.idle.add(m);
		}
	}

	/** Injects the @UiAutowire fields the way Main does (each from the module of that type), then pre-starts and starts the modules in order. */
	private void start(AppModule... more) throws Exception {
		for (AppModule m : more)
			modules.add(m);
		for (AppModule a : modules) {
			for (Class<?> c = a.getClass(); c != Object.class; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					if (f.getAnnotation(UiAutowire.class) == null)
						continue;
					for (AppModule r : modules)
						if (f.getType().isInstance(r))
							Utils.setPrivelegedValue(a, f, r);
				}
			}
		}
		// the program finds its modules through the Main instance made of them
		new Main(modules.toArray(new AppModule[0]));
		// looked up once, when the class loads (maybe under an earlier test's Main): this run's modules
		DtoShopItemDetails.coffeeMaker = Main.findService(CoffeeMaker.class);
		DtoShopItemDetails.softDrinks = Main.findService(SoftDrinksManager.class);
		DtoShopItemDetails.teaDrinks = Main.findService(TeaStationManager.class);
		for (AppModule a : modules)
			if (!started.contains(a) && !idle.contains(a))
				a.preStartModule();
		for (AppModule a : modules) {
			if (!started.contains(a) && !idle.contains(a) && !(a instanceof ProgressWindow)) {
				a.startModule();
				started.add(a);
			}
		}
	}

	private <T> T module(Class<T> type) {
		for (AppModule m : modules)
			if (type.isInstance(m))
				return type.cast(m);
		throw new IllegalArgumentException(type.getName());
	}

	/** The payment side as the kiosk starts it. */
	private void startPays() throws Exception {
		// the employees list (PasswordsManager) feeds the screens' models: joined, not started
		joinIdle(new CoffeeMaker(), new SoftDrinksManager(), new TeaStationManager(), new PasswordsManager());
		start(new VendingManager(), new ShopItemSkusManager(), new ShopManager(), new CurrencyManager(),
				new NotificationManager(), new PrintManager(), new PaysManager(), new ShiftManager());
	}

	private DtoShopCategory topCategory(String name) {
		for (DtoShopCategory c : module(ShopManager.class).getTopLevelCategories())
			if (c.getName().equals(name))
				return c;
		throw new AssertionError("no category " + name);
	}

	/** The basket as Models makes it: its services injected, registered under the name the program looks it up by. */
	private BasketModel basket() {
		BasketModel basket = new BasketModel();
		for (Class<?> c = BasketModel.class; c != Object.class; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields())
				if (f.isAnnotationPresent(UiAutowire.class)) {
					Object service = Main.findService(f.getType());
					if (service != null)
						Utils.setPrivelegedValue(basket, f, service);
				}
		Models.getModels().put("app.basket", basket);
		return basket;
	}

	private void startShop() throws Exception {
		joinIdle(new AlcoholManager(), new CreateTempOrderManager());
		startPays();
	}

	@Test
	public void browseACategoryListsItsSubcategoriesAndItems() throws Exception {
		startShop();
		ShopManager shop = module(ShopManager.class);

		DtoShopCategory drinks = topCategory("Drinks");
		List<String> subs = new ArrayList<>();
		for (DtoShopCategory c : shop.getSubcategories(drinks))
			subs.add(c.getName());
		java.util.Collections.sort(subs);
		assertEquals(Arrays.asList("Juice", "Water"), subs);
		// the items of a category include its subcategories' items
		List<String> names = new ArrayList<>();
		for (DtoShopItem item : shop.getCategoryItems(drinks, true, 0, -1, ShopManager.Sorting.price, null))
			names.add(item.getName());
		assertEquals(Arrays.asList("Still water 0.5 l", "Sparkling water 0.5 l", "Orange juice 1 l"), names);
		assertEquals(3, shop.getCategoryTotalItemsCount(topCategory("Snacks")));
	}

	@Test
	public void searchFindsAnItemAndItsDetailsOpen() throws Exception {
		startShop();
		start(new TextResources(), new ContentManager(), new SearchManager());
		ShopManager shop = module(ShopManager.class);

		List<SearchManager.SearchHit> hits = module(SearchManager.class).search("juice", SearchManager.HitType.shop, null, null, null);
		assertEquals(1, hits.size());
		DtoShopItemDetails item = shop.getItemDetails(shop.getShopItem(hits.get(0).getId()).getOfferId());
		assertEquals("Orange juice 1 l", item.getName());
		assertEquals(0, new BigDecimal("2.50").compareTo(item.getPrice()));
		assertEquals("Orange juice", item.getDescription());
	}

	@Test
	public void basketAddsMergesCountsAndSums() throws Exception {
		startShop();
		ShopManager shop = module(ShopManager.class);
		BasketModel basket = basket();

		DtoShopItemDetails bar = shop.getItemDetails("2001");
		assertEquals(0, basket.addItem(bar, new BigDecimal("2")));
		assertEquals(0, basket.addItem(shop.getItemDetails("1003"), BigDecimal.ONE));
		// the same item again joins its line
		assertEquals(1, basket.addItem(shop.getItemDetails("2001"), BigDecimal.ONE));

		assertEquals(2, basket.getItems().size());
		assertEquals(4.0, basket.getTotalQuantity(), 0.0001);
		assertEquals(0, new BigDecimal("3").compareTo(basket.getItemQuantity(bar)));
		// 3 x 0.90 + 2.50
		assertEquals(0, new BigDecimal("5.20").compareTo(basket.getTotalAmount()));
	}

	@Test
	public void payByCashGivesChange() throws Exception {
		startShop();
		ShopManager shop = module(ShopManager.class);
		PaysManager pays = module(PaysManager.class);
		BasketModel basket = basket();
		basket.addItem(shop.getItemDetails("1001"), new BigDecimal("3"));

		PayBasketContext context = new PayBasketContext(basket);
		assertEquals(0, new BigDecimal("3.60").compareTo(context.getAmount()));
		CashPaidContext paid = pays.payByCash(context, new BigDecimal("10.00"));
		pays.commitOrder(paid.getOrderNumber());

		JsonObject order = null;
		for (int i = 0; i < 100 && order == null; i++) {
			Thread.sleep(100);
			order = backend.getOrders().get(paid.getOrderNumber());
		}
		assertTrue("order not synchronised", order != null);
		assertEquals(0, new BigDecimal("3.60").compareTo(order.get("sum").getAsBigDecimal()));
		// 10.00 accepted for 3 x 1.20: 6.40 change
		assertEquals(6.4, order.getAsJsonArray("operations").get(0).getAsJsonObject().get("change").getAsDouble(), 0.0001);
	}

	@Test
	public void cashTooLittleKeepsPayOffUntilTheSumIsCovered() throws Exception {
		// the screens' models look up every service the program has: the ones this job doesn't use are joined, not started
		for (String name : new String[] { "core.NightRebooter", "core.InactivityTimer", "core.AbandonedCartManager",
				"core.IlluminationManager", "core.ServerNotificator", "core.PrintServer",
				"hw.hopper.HopperManager", "core.AcquiringManager",
				"core.CupDispenserManager", "core.RelayBlockManager", "core.HeaterManager", "core.SoftwareUpdater",
				"core.VideoPlayer", "core.LoyaltyManager", "core.TimerActivitiesManager", "core.TelemetryAndMaintananceManager",
				"core.ReKassaTransactionManager", "core.CofixTransactionManager", "core.WebHooksSender" })
			joinIdle((AppModule) Class.forName("net.garvetra.tso." + name).getDeclaredConstructor().newInstance());
		startShop();
		File savedResources = Main.resourcesPath;
		Main.resourcesPath = new File(home.getRoot(), "resources");
		// the main window registers itself as the navigator; the screen only navigates when its buttons are pressed
		Main.registerService(org.mockito.Mockito.mock(ScreenNavigator.class));
		try {
			start(new TextResources(), new ContentManager(), new SearchManager(), new WalletManager(), new CashInManager(),
					new ChangeDispenserManager(), UiResources.getInstance());
			Models.getInstance().createModels();
			tooLittleCash();
		} finally {
			Main.unregisterObject(ScreenNavigator.class);
			Main.resourcesPath = savedResources;
		}
	}

	private void tooLittleCash() throws Exception {
		BasketModel basket = Models.findModel("app.basket");
		basket.addItem(module(ShopManager.class).getItemDetails("1001"), new BigDecimal("3"));
		CashInManager cashIn = module(CashInManager.class);
		Currency currency = CurrencyManager.getMainCurrency();

		CashInScreen screen = new CashInScreen();
		screen.showScreen(new CashInContext(new PayBasketContext(basket)));
		UiButton pay = (UiButton) screen.getById("btn.pay");
		assertFalse(pay.isEnabled());
		// a 2.00 note for 3.60: too little, Pay stays off
		cashIn.cashCredited(currency, new BigDecimal("2.00"), PayInDeviceType.billValidator);
		SwingUtilities.invokeAndWait(() -> { });
		assertFalse(pay.isEnabled());
		// another 2.00: 4.00 covers 3.60
		cashIn.cashCredited(currency, new BigDecimal("2.00"), PayInDeviceType.billValidator);
		SwingUtilities.invokeAndWait(() -> { });
		assertTrue(pay.isEnabled());
		assertEquals(0, new BigDecimal("4.00").compareTo(module(WalletManager.class).getCredit(currency)));
	}
}
