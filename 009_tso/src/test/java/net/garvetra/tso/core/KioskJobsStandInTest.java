package net.garvetra.tso.core;

import static org.junit.Assert.assertEquals;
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
import net.garvetra.tso.Utils;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.TransactionManager;
import net.garvetra.tso.core.server.resp.OrderStatusResponse;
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
 * The kiosk's jobs against the back-end stand-in, through its managers joined as Main joins them.
 */
public class KioskJobsStandInTest {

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

	@Test
	public void catalogIsDownloadedIntoTheDatabase() throws Exception {
		start(new VendingManager(), new ShopItemSkusManager(), new ShopManager());
		ShopManager shop = module(ShopManager.class);

		assertEquals(6, shop.getTotalItems());
		List<String> names = new ArrayList<>();
		for (DtoShopItem item : shop.getAllItems(0, 100))
			names.add(item.getName());
		assertTrue(names.toString(), names.contains("Orange juice 1 l"));
		assertTrue(new File(new File(Main.contentPath, "api"), "catalog.zip").length() > 0);
	}

	@Test
	public void searchFindsAnItemByAWordOfItsName() throws Exception {
		startPays();
		start(new TextResources(), new ContentManager(), new SearchManager());
		SearchManager search = module(SearchManager.class);

		List<SearchManager.SearchHit> hits = search.search("apricots", SearchManager.HitType.shop, null, null, null);
		assertEquals(1, hits.size());
		assertEquals("Dried apricots", module(ShopManager.class).getShopItem(hits.get(0).getId()).getName());
	}

	@Test
	public void orderPaidByCashReachesTheBackendByOrderSyncAndItsReceiptByCheckSend() throws Exception {
		startPays();
		ShopManager shop = module(ShopManager.class);
		PaysManager pays = module(PaysManager.class);
		String offerId = null;
		for (DtoShopItem item : shop.getAllItems(0, 100))
			if (item.getName().equals("Chocolate bar"))
				offerId = item.getOfferId();

		BasketModel basket = new BasketModel();
		basket.getItems().add(new ShopBasketItem(shop.getItemDetails(offerId), new BigDecimal("2")));
		CashPaidContext paid = pays.payByCash(new PayBasketContext(basket), new BigDecimal("5.00"));
		// as the paid-by-cash screen does once the receipt is printed
		pays.commitOrder(paid.getOrderNumber());

		JsonObject order = null;
		for (int i = 0; i < 100 && order == null; i++) {
			Thread.sleep(100);
			order = backend.getOrders().get(paid.getOrderNumber());
		}
		assertTrue("order not synchronised", order != null);
		assertEquals(new BigDecimal("1.80"), order.get("sum").getAsBigDecimal());
		// 5.00 accepted for 2 x 0.90: 3.20 change
		assertEquals(3.2, order.getAsJsonArray("operations").get(0).getAsJsonObject().get("change").getAsDouble(), 0.0001);
		assertEquals(offerId, order.getAsJsonArray("products").get(0).getAsJsonObject().get("offer_id").getAsString());

		pays.sendEReceiptToEmail(paid.getOrderNumber(), "buyer@example.org");
		List<JsonObject> receipts = backend.getReceipts();
		for (int i = 0; i < 100 && receipts.isEmpty(); i++) {
			Thread.sleep(100);
			receipts = backend.getReceipts();
		}
		assertEquals(1, receipts.size());
		assertEquals(paid.getOrderNumber(), receipts.get(0).get("order_number").getAsString());
		assertEquals("buyer@example.org", receipts.get(0).get("email").getAsString());
	}

	@Test
	public void receiptSumsCommissionAndChange() throws Exception {
		startPays();
		PaysManager pays = module(PaysManager.class);
		NumberFormat eur = NumberFormat.getCurrencyInstance(Locale.US);
		eur.setCurrency(Currency.getInstance("EUR"));
		// an order as the back-end reports it: a 100.00 payment costing 102.00, paid in cash with 3.20 change
		String reply = "{\"order_number\":\"A-1\",\"short_number\":\"X\",\"sum\":\"102.00\",\"change\":\"-3.20\","
				+ "\"service_in_slug\":\"external\",\"services\":[{\"sum\":\"100.00\",\"sum_with_commission\":\"102.00\",\"currency_id\":978}]}";
		OrderStatusResponse.OrderInfo order = new Gson().fromJson(reply, OrderStatusResponse.OrderInfo.class);

		Map<String, String> fields = new HashMap<>();
		pays.fillOrderFields(order, fields);
		assertEquals(eur.format(new BigDecimal("2.00")), fields.get("order.pays.1.amount.commission"));
		assertEquals(eur.format(new BigDecimal("100.00")), fields.get("order.pays.1.amount.net"));
		assertEquals(eur.format(new BigDecimal("3.20")), fields.get("order.paid.change"));
		assertEquals(eur.format(new BigDecimal("105.20")), fields.get("order.paid.cash"));
		assertEquals(eur.format(BigDecimal.ZERO), fields.get("order.paid.electronic"));

		// paid by card: the whole sum is electronic
		order.service_in_slug = "paynet";
		order.change = null;
		fields.clear();
		pays.fillOrderFields(order, fields);
		assertEquals(eur.format(new BigDecimal("102.00")), fields.get("order.paid.electronic"));
		assertEquals(eur.format(BigDecimal.ZERO), fields.get("order.paid.cash"));
	}
}
