package net.garvetra.tso.core;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.objenesis.ObjenesisStd;

import com.google.gson.JsonObject;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.Main;
import net.garvetra.tso.Utils;
import net.garvetra.tso.core.server.TransactionManager;
import net.garvetra.tso.dto.DtoShopCategory;
import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.dto.DtoShopItemDetails;
import net.garvetra.tso.hw.print.PrintManager;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiPopupBox;
import net.garvetra.tso.ui.screens.context.CashPaidContext;
import net.garvetra.tso.ui.screens.context.PayBasketContext;
import net.garvetra.tso.ui.screens.models.BasketModel;
import net.garvetra.tso.ui.screens.models.basket.items.ShopBasketItem;

import stubs.backend.BackendStandIn;

/**
 * Set-up shared by the kiosk job tests: a copy of the home folder pointed at the back-end stand-in, the modules a job
 * needs injected and started in order as Main does, headless.
 */
public abstract class KioskJobsBase {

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

	protected BackendStandIn backend;
	private JFrame savedWindow;
	private boolean windowSet;
	private File savedHome, savedConfig, savedContent;
	private Object savedCurrency;
	protected final List<AppModule> modules = new ArrayList<>();
	protected final List<AppModule> started = new ArrayList<>();
	protected final List<AppModule> idle = new ArrayList<>();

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
	protected void joinIdle(AppModule... idle) {
		for (AppModule m : idle) {
			modules.add(m);
			this.idle.add(m);
		}
	}

	/** Injects the @UiAutowire fields the way Main does (each from the module of that type), then pre-starts and starts the modules in order. */
	protected void start(AppModule... more) throws Exception {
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

	/** Starts modules the shared set-up leaves idle, as Main starts them (each made ready, then started); they stop with the others. */
	protected void startModules(AppModule... modules) throws Exception {
		for (AppModule m : modules) {
			m.preStartModule();
			m.startModule();
			started.add(m);
		}
	}

	/** The window popups open in (not shown): the action that opens one waits while it is open, as on a click. */
	protected void showPopups() {
		savedWindow = Main.mainFrame;
		Main.mainFrame = new JFrame();
		windowSet = true;
	}

	@After
	public void restoreWindow() {
		if (windowSet) {
			Main.mainFrame.dispose();
			Main.mainFrame = savedWindow;
		}
	}

	/** The box the program shows modally (on another thread) after the one given, once it is up. */
	protected static UiPopupBox<?> shownBox(UiPopupBox<?> before) throws InterruptedException {
		UiPopupBox<?> box = null;
		for (int i = 0; i < 100 && ((box = UiPopupBox.getCurrentWindow()) == null || box == before); i++)
			Thread.sleep(50);
		assertTrue("no box shown", box != null && box != before);
		return box;
	}

	/** The popup open now, once one opens. */
	protected static UiPopupBox<?> awaitPopup() throws Exception {
		UiPopupBox<?> box = null;
		for (int i = 0; i < 100 && (box = UiPopupBox.getCurrentWindow()) == null; i++)
			Thread.sleep(100);
		assertNotNull("no popup", box);
		return box;
	}

	/** The customer confirms the next box the program shows, once its modal loop runs (one ended before stays up). */
	@SuppressWarnings("unchecked")
	protected static Thread confirm() {
		Thread t = new Thread(() -> {
			try {
				UiPopupBox<Boolean> box = (UiPopupBox<Boolean>) awaitPopup();
				Thread.sleep(200);
				box.endModal(true);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		t.start();
		return t;
	}

	/** A cappuccino made of its components (2.20), its large cup (variant 912) 0.60 more, added to the back end's catalog. */
	protected void addCappuccino() throws Exception {
		restartBackend(data -> data.getAsJsonObject("catalog").getAsJsonArray("categories").add(com.google.gson.JsonParser.parseString(
				"{\"id\": \"9\", \"parent_id\": \"100\", \"title\": \"Coffee\", \"show_in_catalog\": true, \"offers\": ["
				+ "{\"id\": \"9001\", \"name\": \"Cappuccino\", \"price\": \"2.20\", \"description\": \"Cappuccino\", \"tax_id\": 1, \"unit_id\": 1, \"type_id\": 5,"
				+ " \"modifier\": [{\"id\": 91, \"offer_id\": \"9001\", \"name\": \"Cup\", \"values\": [{\"id\": 912, \"modifier_id\": 91, \"name\": \"Large\", \"price\": 0.60}]}],"
				+ " \"nestedOffers\": [{\"id\": 9, \"offer_parent_id\": \"9001\", \"offer_child_id\": \"9002\", \"quantity\": 1, \"quantity_min\": 1, \"quantity_max\": 1, \"ratio\": 1}]},"
				+ "{\"id\": \"9002\", \"name\": \"Milk\", \"price\": \"0.30\", \"description\": \"Milk\", \"tax_id\": 1, \"unit_id\": 1}]}")));
	}

	/** The cappuccino in its large cup, as the item screen chooses it (it reads the drink's components). */
	protected DtoShopItemDetails largeCappuccino() {
		ShopManager shop = module(ShopManager.class);
		DtoShopItemDetails cappuccino = shop.getItemDetails("9001");
		shop.updateNestedProducts(cappuccino);
		cappuccino.setVariant(ShopItemSkusManager.getAllVariants(cappuccino).get(0));
		return cappuccino;
	}

	/**
	 * A socat pseudo terminal pair, its two ends linked as named (once both are there); the serial library lists the
	 * host's end, a port outside its usual device names, only when named in its property.
	 */
	protected static Process ptyPair(File device, File host) throws Exception {
		Process socat = new ProcessBuilder("socat", "pty,link=" + device + ",raw,echo=0", "pty,link=" + host + ",raw,echo=0").start();
		for (int i = 0; i < 100 && !(device.exists() && host.exists()); i++)
			Thread.sleep(50);
		System.setProperty("gnu.io.rxtx.SerialPorts", host.getPath());
		return socat;
	}

	/** The test's copy of main.xml, with the given text replaced. */
	protected static void mainXml(String what, String with) throws Exception {
		Path mainXml = new File(Main.configPath, "main.xml").toPath();
		String xml = new String(Files.readAllBytes(mainXml), StandardCharsets.UTF_8);
		Files.write(mainXml, xml.replace(what, with).getBytes(StandardCharsets.UTF_8));
	}

	/** Waits (up to 30 s) until the condition holds, letting the screens' events run. */
	protected static void waitFor(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> { });
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Classes that look their services up once, when they load (maybe under an earlier test's Main): this run's
	 * services, as one program run has them.
	 */
	protected static void rejoin(Class<?>... classes) throws IllegalAccessException {
		for (Class<?> c : classes)
			for (Field f : c.getDeclaredFields())
				if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && !java.lang.reflect.Modifier.isFinal(f.getModifiers())
						&& Main.findService(f.getType()) != null) {
					f.setAccessible(true);
					f.set(null, Main.findService(f.getType()));
				}
	}

	/** A field of the object or of its superclasses, read past its access. */
	protected static Object get(Object target, String name) throws Exception {
		for (Class<?> c = target.getClass(); c != Object.class; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields())
				if (f.getName().equals(name)) {
					f.setAccessible(true);
					return f.get(target);
				}
		throw new NoSuchFieldException(name);
	}

	/** The components with the given id under a container, in the order they stand. */
	protected static List<Component> byId(Container root, String id) {
		List<Component> found = new ArrayList<>();
		for (Component c : root.getComponents()) {
			if (c instanceof UiComponent && id.equals(((UiComponent) c).getId()))
				found.add(c);
			if (c instanceof Container)
				found.addAll(byId((Container) c, id));
		}
		return found;
	}

	/** The screen laid out at its size, or with none at the shipped scheme's display size (1600x1200), as the main window lays it out. */
	protected static <T extends Container> T laidOut(T screen) {
		if (screen.getWidth() == 0)
			screen.setSize(1600, 1200);
		layOut(screen);
		return screen;
	}

	private static void layOut(Container c) {
		c.doLayout();
		for (Component k : c.getComponents())
			if (k instanceof Container)
				layOut((Container) k);
	}

	/** The component shows on the laid-out screen: it and its panels visible, each inside its panel, it at least w x h px. */
	protected static void assertShows(Container screen, Component c, int w, int h) {
		assertTrue(c + " smaller than " + w + "x" + h, c.getWidth() >= w && c.getHeight() >= h);
		for (Component p = c; p != screen; p = p.getParent())
			assertTrue(p + " hidden or outside its panel", p.isVisible() && p.getX() >= 0 && p.getY() >= 0
					&& p.getX() + p.getWidth() <= p.getParent().getWidth() && p.getY() + p.getHeight() <= p.getParent().getHeight());
	}

	private final java.io.PrintStream savedOut = System.out;
	private final java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();

	/** What the console printer (the home folder's receipt printer) prints from now on, still shown on the console. */
	protected void capturePrinter() {
		System.setOut(new java.io.PrintStream(new java.io.OutputStream() {
			@Override
			public void write(int b) {
				savedOut.write(b);
				synchronized (printed) {
					printed.write(b);
				}
			}
		}, true));
	}

	protected String printed() {
		synchronized (printed) {
			return new String(printed.toByteArray(), StandardCharsets.UTF_8);
		}
	}

	@After
	public void restoreOut() {
		System.setOut(savedOut);
	}

	/** Prints a paid order's fiscal receipt as cash, as the paid screen does, and waits for the printer's result. */
	protected PrintManager.ReceiptResult printCashReceipt(CashPaidContext paid, net.garvetra.tso.hw.print.FiscalPrinter.FiscalReceipt receipt,
			java.util.Map<String, String> fields) throws Exception {
		java.util.concurrent.CompletableFuture<PrintManager.ReceiptResult> printed = new java.util.concurrent.CompletableFuture<>();
		module(PrintManager.class).printReceipt(true, paid.getAcceptedCash(), net.garvetra.tso.hw.print.FiscalPrinter.PaymentType.cash,
				receipt, fields, new PrintManager.ReceiptListener<PrintManager.ReceiptResult>() {
					@Override
					public void success(PrintManager.ReceiptResult result) {
						printed.complete(result);
					}

					@Override
					public void error(net.garvetra.tso.hw.print.PrintException exception) {
						printed.completeExceptionally(exception);
					}
				});
		return printed.get(20, java.util.concurrent.TimeUnit.SECONDS);
	}

	/** Chocolate bars paid by cash and committed, as the paid-by-cash screen leaves them; the order's number. */
	protected String payChocolateByCash(BigDecimal quantity, BigDecimal cash) throws Exception {
		ShopManager shop = module(ShopManager.class);
		PaysManager pays = module(PaysManager.class);
		String offerId = null;
		for (DtoShopItem item : shop.getAllItems(0, 100))
			if (item.getName().equals("Chocolate bar"))
				offerId = item.getOfferId();
		BasketModel basket = new BasketModel();
		basket.getItems().add(new ShopBasketItem(shop.getItemDetails(offerId), quantity));
		CashPaidContext paid = pays.payByCash(new PayBasketContext(basket), cash);
		pays.commitOrder(paid.getOrderNumber());
		return paid.getOrderNumber();
	}

	/** The order as the back-end stand-in received it, once the terminal has synchronised it. */
	protected JsonObject awaitOrder(String number) throws InterruptedException {
		JsonObject order = null;
		for (int i = 0; i < 100 && order == null; i++) {
			Thread.sleep(100);
			order = backend.getOrders().get(number);
		}
		assertTrue("order " + number + " not synchronised", order != null);
		return order;
	}

	protected <T> T module(Class<T> type) {
		for (AppModule m : modules)
			if (type.isInstance(m))
				return type.cast(m);
		throw new IllegalArgumentException(type.getName());
	}

	/** The payment side as the kiosk starts it. */
	protected void startPays() throws Exception {
		// the employees list (PasswordsManager) feeds the screens' models: joined, not started
		joinIdle(new CoffeeMaker(), new SoftDrinksManager(), new TeaStationManager(), new PasswordsManager());
		start(new VendingManager(), new ShopItemSkusManager(), new ShopManager(), new CurrencyManager(),
				new NotificationManager(), new PrintManager(), new PaysManager(), new ShiftManager());
	}

	protected DtoShopCategory topCategory(String name) {
		for (DtoShopCategory c : module(ShopManager.class).getTopLevelCategories())
			if (c.getName().equals(name))
				return c;
		throw new AssertionError("no category " + name);
	}

	/** The basket as Models makes it: its services injected, registered under the name the program looks it up by. */
	protected BasketModel basket() {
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

	/**
	 * Before the modules start: the back-end stand-in restarted on its data file as changed by the test (a test's own
	 * copy), main.xml pointed at it.
	 */
	protected void restartBackend(java.util.function.Consumer<com.google.gson.JsonObject> change) throws Exception {
		backend.stop();
		com.google.gson.JsonObject data;
		try (java.io.Reader r = new java.io.InputStreamReader(BackendStandIn.class.getResourceAsStream(BackendStandIn.DEFAULT_DATA),
				StandardCharsets.UTF_8)) {
			data = com.google.gson.JsonParser.parseReader(r).getAsJsonObject();
		}
		change.accept(data);
		backend = new BackendStandIn(data, System.currentTimeMillis());
		int port = backend.start(0);
		File mainXml = new File(Main.configPath, "main.xml");
		String xml = new String(Files.readAllBytes(mainXml.toPath()), StandardCharsets.UTF_8);
		Files.write(mainXml.toPath(), xml.replaceFirst("<system>[^<]*</system>", "<system>http://127.0.0.1:" + port + "/</system>")
				.getBytes(StandardCharsets.UTF_8));
	}

	protected void startShop() throws Exception {
		joinIdle(new AlcoholManager(), new CreateTempOrderManager());
		startPays();
	}

	private final List<Runnable> screensRestore = new ArrayList<>();

	/**
	 * The main frame as the popup holder until the test ends: a mock that builds the scheme's popups when asked for them
	 * (the spinner asks from its own thread).
	 */
	protected MainFrame frameWithPopups() throws Exception {
		MainFrame frame = org.mockito.Mockito.mock(MainFrame.class);
		java.util.Map<String, net.garvetra.tso.ui.components.UiCompositePanel> popups = new java.util.concurrent.ConcurrentHashMap<>();
		org.mockito.Mockito.when(frame.getPopup(org.mockito.ArgumentMatchers.anyString())).thenAnswer(i -> popups.computeIfAbsent(
				i.getArgument(0), id -> new net.garvetra.tso.ui.components.TsoPopupPanel(
						(net.garvetra.tso.config.jaxb.ui.XmlPopupPanel) net.garvetra.tso.UiResources.getPanel(id))));
		Field instance = MainFrame.class.getDeclaredField("instance");
		instance.setAccessible(true);
		Object savedFrame = instance.get(null);
		instance.set(null, frame);
		screensRestore.add(() -> {
			try {
				instance.set(null, savedFrame);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		});
		return frame;
	}

	/**
	 * The customer screens' side as Main and MainFrame join it, without a window: the shop and the modules the screens
	 * look up started, the models made, a frame-less MainFrame as navigator and popup holder (a popup built from the
	 * scheme when asked for). Returns the frame to check where the screens navigate.
	 */
	protected MainFrame startCustomerScreens(AppModule... more) throws Exception {
		joinScreenServices();
		startShop();
		File savedResources = Main.resourcesPath;
		int savedRate = Main.refreshRate;
		Main.resourcesPath = new File(home.getRoot(), "resources");
		// Main sets it from the display at start: the scrolling panels' timers tick by it
		Main.refreshRate = 30;
		MainFrame frame = frameWithPopups();
		Main.registerService(frame);
		screensRestore.add(() -> {
			Main.unregisterObject(MainFrame.class);
			Main.resourcesPath = savedResources;
			Main.refreshRate = savedRate;
		});
		List<AppModule> all = new ArrayList<>(java.util.Arrays.asList(new net.garvetra.tso.core.localization.TextResources(),
				new ContentManager(), new SearchManager(), new WalletManager(), new net.garvetra.tso.hw.cashin.CashInManager(),
				new ChangeDispenserManager()));
		all.addAll(java.util.Arrays.asList(more));
		all.add(net.garvetra.tso.UiResources.getInstance());
		start(all.toArray(new AppModule[0]));
		Models.getInstance().createModels();
		return frame;
	}

	/**
	 * The cashier terminal's screens' side (main.xml in cashier mode), as startCustomerScreens, started while the program
	 * starts as Main does, with what Main and the main window add in that mode: the employees' list, the background
	 * operations' spinner, and a splash activator without a window (it shows nothing). Returns the frame.
	 */
	protected MainFrame startCashierScreens() throws Exception {
		mainXml("<account mode=\"kiosk\"", "<account mode=\"cashier\"");
		// the modules start, and the models are made, while the program starts
		Field starting = Main.class.getDeclaredField("starting");
		starting.setAccessible(true);
		starting.set(null, true);
		MainFrame frame;
		try {
			frame = startCustomerScreens();
			org.mockito.Mockito.when(frame.getSize()).thenReturn(new java.awt.Dimension(1280, 1024));
			net.garvetra.tso.ui.BackgroundOperation.init();
			// the employees' list (startPays joins it idle)
			PasswordsManager passwords = module(PasswordsManager.class);
			idle.remove(passwords);
			passwords.startModule();
			started.add(passwords);
		} finally {
			starting.set(null, false);
		}
		Field splash = SplashScreenActivator.class.getDeclaredField("instance");
		splash.setAccessible(true);
		splash.set(null, new ObjenesisStd().newInstance(SplashScreenActivator.class));
		return frame;
	}

	/** The configuration the screens' classes looked up once, when they loaded (maybe under an earlier test's Main): this run's. */
	protected void screensConfiguration() throws ReflectiveOperationException {
		PosConfiguration config = module(PosConfiguration.class);
		net.garvetra.tso.ui.screens.BaseScreen.config = config;
		Field f = net.garvetra.tso.ui.components.TsoPanel.class.getDeclaredField("config");
		f.setAccessible(true);
		f.set(null, config);
	}

	@After
	public void restoreScreens() {
		for (Runnable r : screensRestore)
			r.run();
	}

	/** The modules the screens' models look up; the ones a job doesn't use are joined, not started. */
	protected void joinScreenServices() throws Exception {
		for (String name : new String[] { "core.NightRebooter", "core.InactivityTimer", "core.AbandonedCartManager",
				"core.IlluminationManager", "core.ServerNotificator", "core.PrintServer",
				"hw.hopper.HopperManager", "core.AcquiringManager",
				"core.CupDispenserManager", "core.RelayBlockManager", "core.HeaterManager", "core.SoftwareUpdater",
				"core.VideoPlayer", "core.LoyaltyManager", "core.TimerActivitiesManager", "core.TelemetryAndMaintananceManager",
				"core.ReKassaTransactionManager", "core.CofixTransactionManager", "core.WebHooksSender" })
			joinIdle((AppModule) Class.forName("net.garvetra.tso." + name).getDeclaredConstructor().newInstance());
	}
}
