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
import net.garvetra.tso.core.server.req.GetPaysStatRequest;
import net.garvetra.tso.core.server.req.SyncOrdersRequest;
import net.garvetra.tso.core.server.resp.PaysStatResponse;
import net.garvetra.tso.ui.screens.PaymentsReportScreen;
import java.util.Date;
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
 * The cashier jobs (shift, refund, payments report) against the back-end stand-in, through its managers joined as Main joins them.
 */
public class CashierJobsStandInTest {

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

	/** Pays 2 chocolate bars by cash with 5.00 and commits the order, as the paid-by-cash screen does. */
	private String payChocolateByCash() throws Exception {
		ShopManager shop = module(ShopManager.class);
		PaysManager pays = module(PaysManager.class);
		String offerId = null;
		for (DtoShopItem item : shop.getAllItems(0, 100))
			if (item.getName().equals("Chocolate bar"))
				offerId = item.getOfferId();
		BasketModel basket = new BasketModel();
		basket.getItems().add(new ShopBasketItem(shop.getItemDetails(offerId), new BigDecimal("2")));
		CashPaidContext paid = pays.payByCash(new PayBasketContext(basket), new BigDecimal("5.00"));
		pays.commitOrder(paid.getOrderNumber());
		return paid.getOrderNumber();
	}

	private JsonObject awaitOrder(String number) throws InterruptedException {
		JsonObject order = null;
		for (int i = 0; i < 100 && order == null; i++) {
			Thread.sleep(100);
			order = backend.getOrders().get(number);
		}
		assertTrue("order " + number + " not synchronised", order != null);
		return order;
	}

	@Test
	public void cashOrderIsRefundedAsAForwardOrder() throws Exception {
		startPays();
		PaysManager pays = module(PaysManager.class);
		String number = payChocolateByCash();
		awaitOrder(number);

		// as the order edit screen does outside fiscal mode
		SyncOrdersRequest.OrderInfo order = pays.getLocalOrder(number);
		assertTrue("no local order", order != null);
		String refund = pays.refundOrder(order, pays.getCashPayMethod());
		pays.commitOrder(refund);

		JsonObject r = awaitOrder(refund);
		assertEquals(number, r.get("forward_number").getAsString());
		assertEquals(3, r.get("type_id").getAsInt());
		assertEquals(new BigDecimal("1.80"), r.get("sum").getAsBigDecimal());
	}

	@Test
	public void paymentsReportSumsTheDaysOrdersByPayMethod() throws Exception {
		startPays();
		start(new TextResources(), new ContentManager());
		PaysManager pays = module(PaysManager.class);
		payChocolateByCash();
		String second = payChocolateByCash();
		awaitOrder(second);
		Thread.sleep(300);

		// as the payments report screen fetches and shows it: today's orders
		Date from = new Date(System.currentTimeMillis() - 86400000L);
		Date to = new Date(System.currentTimeMillis() + 86400000L);
		PaysStatResponse stat = (PaysStatResponse) module(TransactionManager.class)
				.sendRequest(new GetPaysStatRequest(pays.getChannelId(), from, to));
		PaymentsReportScreen.StatModel model = new PaymentsReportScreen.StatModel();
		model.setStat(stat.result);
		assertEquals(1, model.getTotalItems());
		assertEquals(pays.getCashPayMethod().getSlug(), stat.result.get(0).service_in_slug);
		assertEquals(0, new BigDecimal("3.60").compareTo(stat.result.get(0).sum));
	}

	@Test
	public void serviceMenuZReportClosesThePrintersShiftAndOpenShiftOpensIt() throws Exception {
		startPays();
		PrintManager print = module(PrintManager.class);
		// the home folder's main.xml installs the ConsolePrinter: a fiscal printer with a shift open
		assertTrue(print.isPrinterFiscal());
		assertTrue("printer shift not open", print.isShiftOpened());

		// as the service menu's Z-report button, then its open-shift button
		print.printZReport();
		assertTrue("Z-report left the shift open", !print.isShiftOpened());
		print.openShift();
		assertTrue("shift not opened again", print.isShiftOpened());
	}

	private static int uncollectedNotes() throws Exception {
		try (java.sql.Connection c = TerminalDatabase.getConnection();
				java.sql.ResultSet rs = c.createStatement().executeQuery("select count(1) from cashed_bills where collected_time is null")) {
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	public void serviceMenuCashCollectionAfterChangeStoringEmptiesTheStacker() throws Exception {
		startPays();
		start(new ServerNotificator(), new WalletManager(), new ChangeDispenserManager(), new net.garvetra.tso.hw.cashin.CashInManager());
		net.garvetra.tso.hw.cashin.CashInManager cashin = module(net.garvetra.tso.hw.cashin.CashInManager.class);
		int before = uncollectedNotes();
		// the service menu's change storing: notes the validator's driver reports go to the stacker, not the wallet
		cashin.enablePayoutStoring();
		assertTrue(cashin.isEnteringCashForPayout());
		Currency eur = Currency.getInstance("EUR");
		cashin.cashCredited(eur, new BigDecimal("10"), net.garvetra.tso.dto.PayInDeviceType.billValidator);
		cashin.cashCredited(eur, new BigDecimal("20"), net.garvetra.tso.dto.PayInDeviceType.billValidator);
		assertEquals(before + 2, uncollectedNotes());
		cashin.disablePayoutStoring();

		// as the service menu's collection button once the operator confirms
		assertTrue(!cashin.isEnteringCashForPayout());
		cashin.doInkasso();
		assertEquals(0, uncollectedNotes());
		assertEquals(0, cashin.getValidatorLoadFactor());
	}
}
