/*
 * Boots the terminal application: main builds a fixed list of AppModule instances and picks the
 * screen and display bounds. prepareModulesStart then injects @UiAutowire fields by reflection,
 * derives each module's start dependencies and reorders the list so dependencies come first.
 * startApplication runs several ModuleStarter threads that take ready modules from a shared list
 * under the Main instance's monitor and record each success or failure. Main is itself a module
 * that depends on all others and builds the main window; the main thread then blocks on
 * appStoppedLatch until a restart or exit call releases it, stops modules in reverse order and
 * exits with the ShutdownReason code.
 */
package net.garvetra.tso;

import java.awt.DisplayMode;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import net.garvetra.tso.core.AbandonedCartManager;
import net.garvetra.tso.core.AcquiringManager;
import net.garvetra.tso.core.AlcoholManager;
import net.garvetra.tso.core.ChangeDispenserManager;
import net.garvetra.tso.core.CoffeeMaker;
import net.garvetra.tso.core.CofixTransactionManager;
import net.garvetra.tso.core.ContentManager;
import net.garvetra.tso.core.CreateTempOrderManager;
import net.garvetra.tso.core.CupDispenserManager;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.HeaterManager;
import net.garvetra.tso.core.IlluminationManager;
import net.garvetra.tso.core.InactivityTimer;
import net.garvetra.tso.core.LoyaltyManager;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.NightRebooter;
import net.garvetra.tso.core.NotificationManager;
import net.garvetra.tso.core.PasswordsManager;
import net.garvetra.tso.core.PaysManager;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.core.PrintServer;
import net.garvetra.tso.core.ProgressWindow;
import net.garvetra.tso.core.ReKassaTransactionManager;
import net.garvetra.tso.core.RelayBlockManager;
import net.garvetra.tso.core.SearchManager;
import net.garvetra.tso.core.ServerNotificator;
import net.garvetra.tso.core.ShiftManager;
import net.garvetra.tso.core.ShopItemSkusManager;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.SoftDrinksManager;
import net.garvetra.tso.core.SoftwareUpdater;
import net.garvetra.tso.core.StopperModule;
import net.garvetra.tso.core.TeaStationManager;
import net.garvetra.tso.core.TelemetryAndMaintananceManager;
import net.garvetra.tso.core.TerminalDatabase;
import net.garvetra.tso.core.TimerActivitiesManager;
import net.garvetra.tso.core.VendingManager;
import net.garvetra.tso.core.VideoPlayer;
import net.garvetra.tso.core.WalletManager;
import net.garvetra.tso.core.WebHooksSender;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.TransactionManager;
import net.garvetra.tso.core.server.req.LogDeviceRequest;
import net.garvetra.tso.hw.cashin.CashInManager;
import net.garvetra.tso.hw.hopper.HopperManager;
import net.garvetra.tso.hw.print.PrintManager;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.screens.TerminalBlockerScreen;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts both as the last AppModule, which creates the main window, and as the default uncaught
 * exception handler installed when that module starts.
 */
public class Main implements AppModule, Thread.UncaughtExceptionHandler {

    public static Logger logger = LoggerFactory.getLogger(Main.class);

    /**
     * Application root directory
     */
    public static File homePath = new File(System.getProperty("home", "."));

    /**
     * Configuration directory (${home}/config)
     */
    public static File configPath = new File(homePath, System.getProperty("dir.config", "config"));

    /**
     * Temporary directory (${home}/temp)
     */
    public static File tempPath = new File(homePath, System.getProperty("dir.temp", "temp"));

    /**
     * Application resources (${home}/resources)
     */
    public static File resourcesPath = new File(homePath, System.getProperty("dir.resources", "resources"));

    /**
     * Content such as images and videos (${home}/content)
     */
    public static File contentPath = new File(homePath, System.getProperty("dir.content", "content"));

    /**
     * Java libraries directory (${home}/lib)
     */
    public static File libPath = new File(homePath, System.getProperty("dir.lib", "lib"));

    /**
     * Main application window
     */
    public static JFrame mainFrame;

    /**
     * Screen on which the application window is shown
     */
    public static GraphicsDevice defaultScreenDevice = null;

    /**
     * Bounds of the application display area
     */
    public static Rectangle displayRect;

    /**
     * Screen refresh rate used by UI timers
     */
    public static int refreshRate;

    /**
     * Returns the instance set by the most recent constructor call, or null before main has built
     * it.
     */
    public static Main getInstance() {
        return appInstance;
    }

    /**
     * True only while startApplication waits for its starter threads; read through isStarting.
     */
    private static boolean starting;
    /**
     * Extra objects added at runtime with registerService; findService and findServices search
     * them after the modules.
     */
    private static ArrayList<Object> services = new ArrayList<Object>();

    /**
     * Each constant carries the number passed to System.exit when the application ends for that
     * reason.
     */
    public enum ShutdownReason {
        exit(0), restartOrUpgrade(1), reconfigure(2), restartOs(3), malfunction(99);

        private int exitResult;

        ShutdownReason(int exitResult) {
            this.exitResult = exitResult;
        }

        public int getExitResultCode() {
            return exitResult;
        }
    }

    /**
     * Starts as restartOrUpgrade, so if nothing overwrites it, both the watchdog and the final
     * exit in main end the process with code 1.
     */
    public static ShutdownReason shutdownReason = ShutdownReason.restartOrUpgrade;

    public static boolean alwaysOnTop = Boolean.parseBoolean(System.getProperty("screen.ontop", "true"));

    /**
     * Also serves as the monitor that ModuleStarter threads lock, wait and notify on while sharing
     * the start list.
     */
    private static Main appInstance;

    /**
     * Keyed by module instance and filled by ModuleStarter; a module whose required dependency
     * failed is stored with an IllegalStateException naming that dependency.
     */
    public Map<AppModule, Throwable> failedModules = new HashMap<>();

    public static byte[] securityPassword = "SECURITY_PASSWORD_PLACEHOLDER".getBytes();

    /**
     * Holds the modules in constructor order until prepareModulesStart replaces them with the
     * dependency-sorted order, which stopApplication walks backwards.
     */
    private List<AppModule> modules;

    /**
     * Time when module startup finished
     */
    private static long systemStartTime;

    /**
     * Released when the application is asked to stop
     */
    public static CountDownLatch appStoppedLatch;

    /**
     * Appends this instance last so Main takes part in wiring and start like any other module.
     */
    public Main(AppModule... modules) {
	this.modules = new ArrayList<AppModule>(Arrays.asList(modules));
	this.modules.add(this);

	appInstance = this;
    }

    /**
     * Reads the version from version.txt in the application root directory
     */
    public static String getVersion() {
	// Only the first line of the file is returned; if the file is empty, readLine gives null and
	// that null is returned.
	try (BufferedReader versionFileReader = new BufferedReader(new FileReader(new File(homePath, "version.txt")))) {
	    return versionFileReader.readLine();
	} catch (IOException e) {
	    logger.error("Error reading file version.txt in application folder.", e);
	}
	// Reached only when opening or reading the file throws; the error is logged and "1" is
	// returned instead.
	return "1";
    }

    /**
     * Starts modules from the shared sequence once their start dependencies have started. A module whose dependency
     * failed is marked as failed itself.
     */
    private static class ModuleStarter extends Thread {
	/**
	 * Shared by every starter thread and changed only while holding the appInstance lock; a module
	 * is removed from it as soon as one thread claims it.
	 */
	private List<AppModule> sequence;
	private Map<Class<?>, Set<Class<?>>> startDependencies;
	private CountDownLatch latch;
	private Map<AppModule, Throwable> failedModules;
	/**
	 * Shared list of modules whose startModule returned normally; dependencies are matched against
	 * it by exact class.
	 */
	private List<AppModule> started;
	private ProgressWindow progress;

	public ModuleStarter(int n, List<AppModule> sequence, Map<AppModule, Throwable> failedModules, List<AppModule> started,
		Map<Class<?>, Set<Class<?>>> startDependencies, CountDownLatch latch, ProgressWindow progress) {
	    setName("Module starter-" + n);

	    this.sequence = sequence;
	    this.startDependencies = startDependencies;
	    this.latch = latch;
	    this.failedModules = failedModules;
	    this.started = started;
	    this.progress = progress;
	}

	@Override
	public void run() {
	    try {
		// The label lets the loop restart its scan after a module is removed inside the for-each,
		// so the invalidated iterator is never advanced.
		outer:
		while (true) {
		    AppModule startingModule = null;
		    Throwable startResult;

		    // Choosing a module and removing it happen under one lock, so no two threads can claim
		    // the same module.
		    synchronized (appInstance) {
			if (sequence.isEmpty()) {
			    break;
			}

			// Takes the first module in list order whose dependencies have all started; the list
			// is already dependency-sorted, so early entries are the most likely to be ready.
			for (AppModule m : sequence) {
			    Set<Class<?>> deps = startDependencies.get(m.getClass());
			    boolean notReady = false;

			    for (Class<?> d : deps) {
				// A failed dependency fails this module at once without running it, and notifyAll
				// wakes waiting threads so modules that depend on this one can fail in turn.
				if (find(failedModules.keySet(), d)) {
				    failedModules.put(m, new IllegalStateException("Required module " + d.getName() + " didn't start"));
				    sequence.remove(m);
				    appInstance.notifyAll();

				    continue outer;
				} else if (!find(started, d)) {
				    notReady = true;
				    break;
				}
			    }

			    if (!notReady) {
				startingModule = m;
				sequence.remove(m);
				break;
			    }
			}

			if (startingModule == null) {
			    // No module is ready yet, so the thread sleeps until another thread finishes or
			    // fails a module and calls notifyAll, then scans again.
			    appInstance.wait();

			    continue;
			}

			startResult = null;
		    }

		    try {
			logger.info("Starting module " + startingModule.getClass().getName());

			// Runs outside the lock, so up to one module per starter thread starts at the same
			// time.
			startingModule.startModule();
		    } catch (Throwable e) {
			logger.error(String.format("Failed to start module %s: %s", startingModule.getClass().getName(), e.getMessage()), e);

			startResult = e;
		    } finally {
			// Runs whether startModule succeeded or threw.
			progress.setProgressText(startingModule, null);
		    }

		    // The outcome is recorded under the lock and waiting threads are woken, because
		    // modules that depend on this one may now be ready or must fail.
		    synchronized (appInstance) {
			if (startResult != null) {
			    failedModules.put(startingModule, startResult);
			} else {
			    started.add(startingModule);
			}
			appInstance.notifyAll();
		    }
		}
	    } catch (InterruptedException e) {
		logger.warn("Start interrupted");
	    } finally {
		// Each thread counts down exactly once, when it exits normally or is interrupted, so
		// latch.await in startApplication returns only after every starter has stopped.
		latch.countDown();
	    }
	}

	/**
	 * Compares exact runtime classes, so an instance of a subclass does not count for its
	 * superclass.
	 */
	private boolean find(Collection<AppModule> list, Class<?> clazz) {
	    for (AppModule m : list) {
		if (m.getClass() == clazz) {
		    return true;
		}
	    }

	    return false;
	}
    }

    /**
     * Starts the application modules
     * 
     * @return true if all modules started, false if any module failed to start
     */
    public boolean startApplication(Map<Class<?>, Set<Class<?>>> startDependencies) {
	starting = true;

	// One thread fewer than the available processors, but never fewer than one: 8 cores give 7
	// starters, and 1 or 2 cores give 1.
	int starters = Math.max(1, Runtime.getRuntime().availableProcessors() - 1);
	CountDownLatch latch = new CountDownLatch(starters);

	List<AppModule> startedModules = new ArrayList<>();
	List<AppModule> sequence = new ArrayList<>(modules);
	ProgressWindow progressWindow = null;

	// Every starter receives the first ProgressWindow module found, or null if there is none.
	for (AppModule m : sequence) {
	    if (m instanceof ProgressWindow) {
		progressWindow = (ProgressWindow) m;
		break;
	    }
	}

	for (int i = 0; i < starters; i++) {
	    new ModuleStarter(i + 1, sequence, failedModules, startedModules, startDependencies, latch, progressWindow).start();
	}

	try {
	    // Blocks until every starter has emptied the shared sequence and exited.
	    latch.await();
	} catch (InterruptedException e) {
	    logger.error("Starting interrupted");

	    Thread.currentThread().interrupt();

	    return false;
	} finally {
	    starting = false;
	    // Set in the finally block, so it is recorded even when the wait is interrupted;
	    // getPreviousEventPeriod counts from this time.
	    systemStartTime = System.currentTimeMillis();
	}

	// A single failed module, including one that failed only because a dependency failed, makes
	// the result false.
	boolean success = failedModules.isEmpty();

	if (success) {
	    logger.info(String.format("Application version %s started.", getVersion()));
	}

	return success;
    }

    /**
     * Stops the modules in reverse start order
     */
    protected void stopApplication() {
	// Follows the sorted order from prepareModulesStart, not the order modules actually finished
	// starting, so Main stops first and its window is disposed before the other modules.
	for (int i = modules.size() - 1; i >= 0; i--) {
	    logger.debug("Stopping module " + modules.get(i).getClass().getSimpleName() + "...");
	    modules.get(i).stopModule();
	}
    }

    public static Map<AppModule, Throwable> getFailedModules() {
	return getInstance().failedModules;
    }

    public static synchronized void registerService(Object o) {
	services.add(o);
    }

    /**
     * Removes every registered object that is an instance of the class, which is what makes the
     * cast succeed; the modules list is not touched.
     */
    public static synchronized void unregisterObject(Class<?> cl) {
	Iterator<Object> i = services.iterator();

	while (i.hasNext()) {
	    try {
		cl.cast(i.next());
		i.remove();
	    } catch (ClassCastException ignore) {
	    }
	}
    }

    /**
     * Returns modules first, then registered objects; only the registered objects are checked for
     * duplicates against what is already in the list.
     */
    public static synchronized <T> List<T> findServices(Class<T> interfClass) {
	ArrayList<T> list = new ArrayList<T>();

	for (Object o : getInstance().modules) {
	    try {
		list.add(interfClass.cast(o));
	    } catch (ClassCastException ignore) {
	    }
	}

	for (Object o : services) {
	    try {
		T t = interfClass.cast(o);

		if (!list.contains(t)) {
		    list.add(t);
		}
	    } catch (ClassCastException ignore) {
	    }
	}

	return list;
    }

    /**
     * Returns the first match, modules before registered objects, or null; a subtype also matches
     * because isAssignableFrom is used.
     */
    public static synchronized <T> T findService(Class<T> interfClass) {
	for (Object o : getInstance().modules) {
	    if (interfClass.isAssignableFrom(o.getClass())) {
		return (T) o;
	    }
	}
	for (Object o : getInstance().services) {
	    if (interfClass.isAssignableFrom(o.getClass())) {
		return (T) o;
	    }
	}

	return null;
    }

    /**
     * Entry point
     * 
     * @param args
     *            application start parameters
     */
    public static void main(String[] args) throws UnsupportedEncodingException {

	System.setProperty("jsse.enableSNIExtension", "true");

	logger.info("Terminal core started.");

	logger.info("OS name: {}, CPU architecture: {}, CPU cores: {}", System.getProperty("os.name"), System.getProperty("os.arch"),
		Runtime.getRuntime().availableProcessors());
	appStoppedLatch = new CountDownLatch(1);
	// The raw arguments go to standard output; args[0] later controls window decoration, args[1]
	// the debug flag and args[2] the screen device.
	System.out.println(Arrays.toString(args));

	if (args.length > 1) {
	    if (args[1].contains("eclipse_debug")) {
		System.setProperty("eclipse_debug", "true");
	    }
	    if (args.length > 2) {
		if (args[2].contains("screendevice")) {
		    // Drops the first 13 characters of the argument, so an argument such as screendevice=1
		    // sets screen.device to "1".
		    System.setProperty("screen.device", args[2].substring(13));
		}
	    }
	}

	logger.debug("Free JVM memory {}", (double) Runtime.getRuntime().freeMemory() / 1024); // currently free memory (JVM)
	logger.debug("Max JVM memory {}", (double) Runtime.getRuntime().maxMemory() / 1024); // maximum heap size (JVM)
	logger.debug("Total JVM memory {}", (double) Runtime.getRuntime().totalMemory() / 1024); // currently allocated heap (JVM)

	// Listed order does not decide start order; prepareModulesStart sorts this list by the
	// dependencies it derives.
	AppModule[] modules = {
		new ProgressWindow(),
		new PosConfiguration(),
		new NightRebooter(),
		new InactivityTimer(),
		new TransactionManager(),
		new PaysManager(),
		new TerminalDatabase(),
		UiResources.getInstance(),
		new AbandonedCartManager(),
		new TextResources(),
		new CurrencyManager(),
		new WalletManager(),
		new ShopManager(),
		new AlcoholManager(),
		new VendingManager(),
		new IlluminationManager(),
		new ContentManager(),
		new PasswordsManager(),
		new NotificationManager(),
		new ServerNotificator(),
		new TerminalBlockerScreen.TerminalBlockerService(),
		new PrintManager(), new PrintServer(), new CashInManager(),
		new HopperManager(), new ChangeDispenserManager(),
		new AcquiringManager(), new CupDispenserManager(), new CoffeeMaker(), new TeaStationManager(), new RelayBlockManager(),
		new HeaterManager(),
		new SearchManager(),
		new SoftwareUpdater(), new ShiftManager(),
		new ShopItemSkusManager(), new VideoPlayer(), new LoyaltyManager(),
		new TimerActivitiesManager(),
		new CreateTempOrderManager(),
		new TelemetryAndMaintananceManager(),
		new ReKassaTransactionManager(), new CofixTransactionManager(), new WebHooksSender(), new SoftDrinksManager() };

	Main main = new Main(modules);

	try {

	    defaultScreenDevice = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();

	    // An index outside the device array keeps the default screen, but a value that is not a
	    // number throws NumberFormatException into the catch below.
	    if (System.getProperty("screen.device") != null) {
		int n = Integer.parseInt(System.getProperty("screen.device"));
		GraphicsDevice[] devices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();

		if (n < devices.length) {
		    defaultScreenDevice = devices[n];
		}
	    }

	    DisplayMode dm = defaultScreenDevice.getDisplayMode();

	    // Half the reported rate, so a 60 Hz display gives 30; a display that reports 0 also gets
	    // 30.
	    if (dm.getRefreshRate() != 0) {
		refreshRate = dm.getRefreshRate() / 2;
	    } else {
		refreshRate = 30;
	    }

	    if (!Boolean.parseBoolean(System.getProperty("screen.full", "true"))) {
		// Without both width and height, the window takes the whole monitor bounds, the size
		// UiResources then lays the screens out for.
		if (System.getProperty("screen.width") != null && System.getProperty("screen.height") != null) {
		    int w = Integer.parseInt(System.getProperty("screen.width"));
		    int h = Integer.parseInt(System.getProperty("screen.height"));

		    // A windowed size is placed at the top-left corner of the selected monitor, so it
		    // stays on that screen when several are attached.
		    displayRect = new Rectangle(0, 0, w, h);
		    displayRect.setLocation(defaultScreenDevice.getDefaultConfiguration().getBounds().getLocation());
		} else {
		    displayRect = defaultScreenDevice.getDefaultConfiguration().getBounds();
		}
	    } else {
		// full screen: use the whole monitor bounds
		displayRect = defaultScreenDevice.getDefaultConfiguration().getBounds();
	    }

	    logger.info("Starting application...");
	    Map<Class<?>, Set<Class<?>>> startDependencies = new HashMap<>();

	    // Must run before startApplication: it wires module fields, calls preStartModule on each
	    // module and fills startDependencies, which the starter threads need for every module.
	    prepareModulesStart(main.modules, startDependencies);

	    boolean success = true;

	    success &= main.startApplication(startDependencies);

	    if (!success) {
		// After a failed start, each module below is looked up by type and used only if found;
		// errors from mainScreenShown are ignored.
		NotificationManager manager = findService(NotificationManager.class);

		if (manager != null) {
		    try {
			manager.mainScreenShown(false);
		    } catch (Throwable ignore) {
		    }
		}

		TerminalBlockerScreen.TerminalBlockerService blockerService = findService(TerminalBlockerScreen.TerminalBlockerService.class);

		// Block reasons are added only when the blocker service itself started, and each reason
		// comes from one failed module's getBlockReason.
		if (blockerService != null && !getFailedModules().containsKey(blockerService)) {
		    getFailedModules().forEach((module, action) -> blockerService.addBlockReason(module.getBlockReason()));
		    blockerService.sendInfoToServer(getFailedModules());
		}

		new Thread(() -> {
		    try {
			Thread.sleep(30 * 60 * 1000);
		    } catch (InterruptedException e) {
			e.printStackTrace();
		    }
		}).start();

	    }

	    ProgressWindow progress = findService(ProgressWindow.class);

	    if (progress != null) {
		// invokeAndWait runs this on the Swing event thread and returns only after it has
		// finished.
		SwingUtilities.invokeAndWait(() -> {
		    progress.finish();

		    progress.setProgressText(appInstance, TextResources.getString("progress.app_start"));
		});
	    }

	    // When every failed module but one carries a StopperModule annotation with isStopper
	    // false, a new MainFrame is built; otherwise revertUpdatesAndRestart ends the process with
	    // code 99.
	    if (!Main.getFailedModules().isEmpty()) {
		int count = 0;
		// count failed modules that are marked as non-stopping
		for (AppModule am : Main.getFailedModules().keySet()) {
		    StopperModule sm = am.getClass().getAnnotation(StopperModule.class);
		    if (sm != null && !sm.isStopper()) {
			count++;
		    }
		}
		if (count == Main.getFailedModules().size() - 1) {
		    mainFrame = new MainFrame();
		} else {
		    revertUpdatesAndRestart();
		}
	    }

	    SwingUtilities.invokeAndWait(() -> {
		if (args.length > 0) {
		    // A first argument beginning with "window" keeps the frame decorations; any other
		    // first argument removes them, and with no arguments the current setting stays.
		    mainFrame.setUndecorated(!args[0].startsWith("window"));
		}
		mainFrame.setBounds(displayRect);
		logger.info("Showing main frame...");
		mainFrame.setVisible(true);
	    });

	    if (progress != null) {
		SwingUtilities.invokeLater(() -> progress.hideProgress());
	    }
	} catch (Throwable e) {
	    logger.error("Couldn't start the TCO because of configuration error", e);

	    // Leaves full-screen mode before exiting unless the fullscreen property is "0".
	    if (!System.getProperty("fullscreen", "1").equals("0") && defaultScreenDevice != null) {
		defaultScreenDevice.setFullScreenWindow(null);
	    }

	    revertUpdatesAndRestart();
	}

	try {
	    // The main thread parks here until restartApplication, exitApplication or the non-Windows
	    // branch of restartOperatingSystem counts this latch down.
	    appStoppedLatch.await();
	} catch (InterruptedException e) {
	    logger.error("Error in appStoppedLatch.await() {}", e);
	}

	try {
	    // Watchdog: if stopping the modules takes longer than 20 seconds, this thread exits the
	    // process with the current shutdown code.
	    Thread t = new Thread() {
		@Override
		public void run() {
		    try {
			Thread.sleep(20000);

			logger.info("Terminal core doesn't reponse. Terminated.");

			System.exit(shutdownReason.getExitResultCode());
		    } catch (InterruptedException e) {// ignore
		    }
		}
	    };
	    // As a daemon thread it does not by itself keep the JVM alive.
	    t.setDaemon(true);
	    t.start();

	    logger.info("Stopping terminal core...");
	    main.stopApplication();
	    logger.info("Terminal core stopped.");
	} finally {
	    if (!System.getProperty("fullscreen", "1").equals("0") && defaultScreenDevice != null) {
		defaultScreenDevice.setFullScreenWindow(null);
	    }

	    // Runs even if stopApplication throws, so the process always ends here with the recorded
	    // shutdown code.
	    System.exit(shutdownReason.getExitResultCode());
	}
    }

    /**
     * Sends a warning notification through ServerNotificator when that module is found, then exits
     * at once with code 99, without stopping modules or releasing appStoppedLatch.
     */
    private static void revertUpdatesAndRestart() {
	logger.info("Application restart signal received. Revert updates and restart...");

	ServerNotificator notificator = findService(ServerNotificator.class);

	if (notificator != null) {
	    notificator.addNotification(LogDeviceRequest.Source.application, LogDeviceRequest.Event.warning_mode,
		    LogDeviceRequest.Condition.error, "{\"errorMessage\"=\"App did not start due the incorrect update. Reverting...\"}");
	}

	System.exit(ShutdownReason.malfunction.exitResult);
    }

    /**
     * Records the reason before releasing the latch, so the main thread reads it when it calls
     * System.exit.
     */
    public static void restartApplication() {
	logger.info("Application restart signal received. Restarting application...");

	shutdownReason = ShutdownReason.restartOrUpgrade;

	appStoppedLatch.countDown();
    }

    public static void exitApplication(ShutdownReason reason) {
	logger.info("Exiting application... {}", reason);

	shutdownReason = reason;

	appStoppedLatch.countDown();
    }

    /**
     * On Windows it runs the OS restart command and leaves the latch untouched; on any other
     * system it releases the latch so main exits with code 3.
     */
    public static void restartOperatingSystem() {
	logger.info("Exiting application for OS reboot...");
	if (!UiResources.getInstance().isNotWindows())
	    try {
		Runtime.getRuntime().exec("shutdown -r -f");
	    } catch (IOException e) {
		logger.error("Error in OS restarting {}", e);
	    }
	else {
	    shutdownReason = ShutdownReason.restartOs;
	    appStoppedLatch.countDown();
	}
    }

    /**
     * Milliseconds elapsed since the last event
     * 
     * @param lastEventTime
     *            event time in milliseconds, or 0 / -1 if unknown
     * 
     * @return elapsed time in milliseconds; counted from system start if the event time is unknown
     */
    public static long getPreviousEventPeriod(long lastEventTime) {
	// Both 0 and -1 mean unknown; with systemStartTime 1000 and the clock at 5000, the result is
	// 4000, and before startup finishes systemStartTime is still 0.
	if (lastEventTime == 0 || lastEventTime == -1) {
	    return System.currentTimeMillis() - systemStartTime;
	} else {
	    return System.currentTimeMillis() - lastEventTime;
	}
    }

    /**
     * Milliseconds elapsed since the last event
     * 
     * @param lastEventDate
     *            event date, or null if unknown
     * 
     * @return elapsed time in milliseconds; counted from system start if the date is null
     */
    public static long getPreviousEventPeriod(Date lastEventDate) {
	// A null date becomes -1, so it is measured from system start.
	return getPreviousEventPeriod(lastEventDate != null ? lastEventDate.getTime() : -1l);
    }

    /**
     * Runs during prepareModulesStart, before any module starts, to reserve one progress step for
     * creating the window.
     */
    @Override
    public void preStartModule() {
	// one progress step for starting the main window
	ProgressWindow progress = findService(ProgressWindow.class);
	if (progress != null) {
	    progress.addSteps(1);
	}
    }

    @Override
    public void startModule() throws ConfigurationException {
	logger.info("Starting gui...");

	ProgressWindow progress = findService(ProgressWindow.class);

	// Installed here, while starting, so all later uncaught exceptions on any thread reach
	// uncaughtException below.
	Thread.setDefaultUncaughtExceptionHandler(this);

	try {
	    // main window
	    if (progress != null) {
		progress.setProgressText(this, TextResources.getString("progress.start_ui"));
	    }

	    mainFrame = new MainFrame();

	    // Closing the window does nothing by itself; the application ends only through the
	    // shutdown methods.
	    mainFrame.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);

	    if (progress != null) {
		progress.stepIt();
	    }
	} catch (Exception e) {
	    logger.error("Couldn't start Terminal GUI", e);

	    if (mainFrame != null) {
		mainFrame.dispose();
	    }

	    // Rethrowing makes the ModuleStarter record Main as failed.
	    throw new IllegalStateException("Couldn't start Terminal GUI", e);
	}
    }

    @Override
    public void stopModule() {
	if (mainFrame != null) {
	    mainFrame.dispose();
	}
    }

    private static void prepareModulesStart(List<AppModule> modules, Map<Class<?>, Set<Class<?>>> startDependencies) {
	Map<Class<?>, AppModule> map = new HashMap<>();

	// When two modules share a class, the later one wins in this map, and it is the only instance
	// that gets injected into other modules.
	for (AppModule a : modules) {
	    map.put(a.getClass(), a);
	}

	for (AppModule a : modules) {
	    Class<?> clazz = a.getClass();

	    startDependencies.put(a.getClass(), new HashSet<Class<?>>());

	    // Walks up to Object, so annotated fields declared in superclasses are injected too.
	    while (clazz != Object.class) {
		for (Field f : clazz.getDeclaredFields()) {
		    UiAutowire annotation = f.getAnnotation(UiAutowire.class);

		    if (annotation != null) {
			// The field's declared type must itself be an AppModule and match a module's exact
			// class, because the map is keyed by runtime class.
			if (!AppModule.class.isAssignableFrom(f.getType())) {
			    throw new IllegalArgumentException(
				    "Can't autowire field " + a.getClass().getSimpleName() + "." + f.getName() + " - its type is not an app module");
			} else {
			    AppModule r = map.get(f.getType());

			    if (r == null) {
				throw new IllegalArgumentException(
					"Can't autowire field " + a.getClass().getSimpleName() + "." + f.getName() + " - module not found");
			    }

			    Utils.setPrivelegedValue(a, f, r);

			    // Without requiredOnStart the field is still injected, but the target is not
			    // required to have started first.
			    if (annotation.requiredOnStart()) {
				startDependencies.get(a.getClass()).add(f.getType());
			    }
			}
		    }
		}

		clazz = clazz.getSuperclass();
	    }
	}

	// Runs after all fields are injected, so preStartModule can already use autowired modules.
	for (AppModule a : modules) {
	    a.preStartModule();
	}

	// Every module except TerminalDatabase and ProgressWindow waits for TerminalDatabase, and all
	// of those but PosConfiguration wait for PosConfiguration too (most read main.xml through it).
	for (Map.Entry<Class<?>, Set<Class<?>>> e : startDependencies.entrySet()) {
	    if (e.getKey() != TerminalDatabase.class && e.getKey() != ProgressWindow.class) {
		e.getValue().add(TerminalDatabase.class);
		if (e.getKey() != PosConfiguration.class && startDependencies.containsKey(PosConfiguration.class)) {
		    e.getValue().add(PosConfiguration.class);
		}
	    }
	}

	// Main depends on every other module, so it always starts last and its window is built only
	// after all the rest.
	for (Class<?> c : startDependencies.keySet()) {
	    if (c != Main.class) {
		startDependencies.get(Main.class).add(c);
	    }
	}

	List<AppModule> sequence = new ArrayList<>();
	List<AppModule> left = new ArrayList<>(modules);

	for (AppModule m : modules) {
	    Stack<Class<?>> path = new Stack<>();

	    // Runs before sorting; any cycle throws here and aborts start through the catch in main.
	    checkDependenciesCycle(m.getClass(), startDependencies, path);
	}

	// Each pass moves the first module whose dependencies are all in sequence, then restarts the
	// scan; breaking right after the removal keeps the for-each iterator from being used again.
	while (!left.isEmpty()) {
	    for (AppModule module : left) {
		Set<Class<?>> deps = startDependencies.get(module.getClass());
		boolean miss = false;

		for (Class<?> depClass : deps) {
		    if (!sequence.contains(map.get(depClass))) {
			miss = true;
			break;
		    }
		}

		if (!miss) {
		    left.remove(module);
		    sequence.add(module);
		    break;
		}
	    }
	}

	StringBuilder startOrder = new StringBuilder();

	for (AppModule m : sequence) {
	    if (startOrder.length() > 0) {
		startOrder.append(", ");
	    }
	    startOrder.append(m.getClass().getSimpleName());
	}

	logger.info("Modules start order: {}", startOrder);

	// Replaces the caller's list in place, so main.modules ends up in start order.
	modules.clear();
	modules.addAll(sequence);
    }

    /**
     * Depth-first walk in which path holds the chain currently being followed; meeting a class
     * already on it means a cycle, reported as a chain such as A->B->A.
     */
    private static void checkDependenciesCycle(Class<?> m, Map<Class<?>, Set<Class<?>>> startDependencies, Stack<Class<?>> path) {
	if (path.contains(m)) {
	    StringBuilder cycle = new StringBuilder();

	    for (Class<?> c : path) {
		if (cycle.length() > 0) {
		    cycle.append("->");
		}

		cycle.append(c.getSimpleName());
	    }

	    cycle.append("->").append(m.getSimpleName());

	    throw new IllegalArgumentException("Appmodule dependecy cycle detected: " + cycle.toString());
	}

	path.push(m);

	for (Class<?> cl : startDependencies.get(m)) {
	    checkDependenciesCycle(cl, startDependencies, path);
	}

	// Popping on return allows shared dependencies reached through different branches without
	// being taken for a cycle.
	path.pop();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
	logger.error(String.format("Uncaucht exception in thread %s", t.getName()), e);

	// For OutOfMemoryError, a single-thread executor runs a task that sleeps two minutes; shutdown
	// only stops new tasks, so that sleep still runs to the end.
	if (e instanceof OutOfMemoryError) {
	    ExecutorService waiter = Executors.newSingleThreadExecutor();
	    waiter.execute(() -> {
		logger.debug("Attempt to wait 2 minutes for correct stopping...");

		try {
		    Thread.sleep(1000L * 60 * 2);
		} catch (InterruptedException ee) {
		}
	    });
	    waiter.shutdown();
	}
    }

    public static boolean isUiDebug() {
	return Boolean.parseBoolean(System.getProperty("debug.ui", "false"));
    }

    public static boolean isStarting() {
	return starting;
    }
}
