/*
 * Starts and stops the terminal application. main builds a fixed module list, picks a screen
 * device and the display bounds, and runs each module's preStartModule. startApplication then
 * starts the modules in order, with this Main appended last to build the main frame. A failed
 * start or a migration veto replaces that frame with a malfunction frame. The main thread then
 * waits on a latch until restartApplication, exitApplication or restartOperatingSystem counts it
 * down. It stops the modules in reverse order under a 20-second watchdog and exits with the stored
 * reason's code. A static registry lets any code look up modules and registered services by type.
 */
package net.garvetra.tso;

import java.awt.BorderLayout;
import java.awt.DisplayMode;
import java.awt.FlowLayout;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import net.garvetra.tso.core.AcquiringManager;
import net.garvetra.tso.core.AlcoholManager;
import net.garvetra.tso.core.ChangeDispenserManager;
import net.garvetra.tso.core.ContentManager;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.InactivityTimer;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.Malfunction;
import net.garvetra.tso.core.NightRebooter;
import net.garvetra.tso.core.NotificationManager;
import net.garvetra.tso.core.PasswordsManager;
import net.garvetra.tso.core.PaysManager;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.core.ProgressWindow;
import net.garvetra.tso.core.SearchManager;
import net.garvetra.tso.core.ServerNotificator;
import net.garvetra.tso.core.ShiftManager;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.SoftwareUpdater;
import net.garvetra.tso.core.TerminalDatabase;
import net.garvetra.tso.core.VendingManager;
import net.garvetra.tso.core.VersionMigrator;
import net.garvetra.tso.core.WalletManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.TransactionManager;
import net.garvetra.tso.hw.cashin.CashInManager;
import net.garvetra.tso.hw.hopper.HopperManager;
import net.garvetra.tso.hw.print.PrintManager;
import net.garvetra.tso.service.SecretPointsListener;
import net.garvetra.tso.ui.model.UiModel;
import net.garvetra.tso.ui.screens.TerminalBlockerScreen;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Top level application entry point.
 *
 * <p>It runs all necessary modules in given order, this class itself being the last module.
 *
 * Modules can request termination and restart of application or OS by calling static methods of Main class.</p>
 */
public class Main implements AppModule, Thread.UncaughtExceptionHandler {

    public static Logger logger = LoggerFactory.getLogger(Main.class);

    /**
     * Path to application home folder
     */
    public static File homePath = new File(System.getProperty("home", "."));
    /**
     * Path to folder with file-based configuration files
     */
    public static File configPath = new File(homePath, System.getProperty("dir.config", "config"));
    /**
     * Path to temporary folder for creating a temporary files
     */
    public static File tempPath = new File(homePath, System.getProperty("dir.temp", "temp"));
    /**
     * Path to folder with external resources (images/sounds/templates) for for file-based dynamic resource loading
     */
    public static File resourcesPath = new File(homePath, System.getProperty("dir.resources", "resources"));
    /**
     * Path to file-based content of data files used by interface
     */
    public static File contentPath = new File(homePath, System.getProperty("dir.content", "content"));
    /**
     * Default display device detected and used by application
     */
    public static GraphicsDevice defaultScreenDevice = null;

    /**
     * If system is in initialization process
     */
    private static boolean starting;
    /**
     * List of custom or global services that can be requested from any level of application using its interface class
     */
    private static ArrayList<Object> services = new ArrayList<Object>();
    /**
     * Application shutdown reason;
     */
    private static ShutdownReason shutdownReason = ShutdownReason.restartOrUpgrade;

    /**
     * Enforces interface in foreground?
     * By default is <code>true</code>, can be set to <code>false</code> for debugging purposes to allow switch among all application windows
     */
    public static boolean alwaysOnTop = Boolean.parseBoolean(System.getProperty("screen.ontop", "true"));


    /**
     * Set by the constructor. getInstance, findService, findServices and getFailedModules all
     * dereference it, so a Main must be constructed before any of them is called.
     */
    private static Main appInstance;

    /**
     * Holds each module whose start threw, keyed by module. startApplication skips modules already
     * present here, and the malfunction dialog prints every entry. Being a HashMap, it lists
     * failures in no particular order.
     */
    public Map<AppModule, Throwable> failedModules = new HashMap<AppModule, Throwable>();

    public static Main getInstance() {
        return appInstance;
    }

    /**
     * Is used to calculate times before previous incassation
     */
    private static long systemStartTime;

    /**
     * Created at the top of main. The three shutdown methods count it down to release the waiting
     * main thread, so they must not run before main has created it.
     */
    private static CountDownLatch appStoppedLatch;

    /**
     * Holds either the MainFrame built in startModule or, after a failed start, the malfunction
     * frame. main shows whichever is set last, and stopModule disposes it.
     */
    public static JFrame mainFrame;

    public static enum ShutdownReason {
        /**
         * Each reason becomes the process exit code at the end of main: for example, restartOs
         * exits with 3 and malfunction with 99. The field starts as restartOrUpgrade, so exit code
         * 1 is used when no shutdown method set a reason.
         */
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
     * Start order is the constructor arguments followed by this Main; stopApplication walks the
     * list backwards.
     */
    private List<AppModule> modules;

    public static byte[] securityPassword = "SECURITY_PASSWORD_PLACEHOLDER".getBytes();

    /**
     * Bounds the visible frame is given, computed in main from the chosen device and the
     * screen.full, screen.width and screen.height properties.
     */
    public static Rectangle displayRect;

    /**
     * Half the device refresh rate, or 30 when the rate is unknown: a 60 Hz mode gives 30, and a
     * 75 Hz mode gives 37 by integer division.
     */
    public static int refreshRate;

    /**
     * Copies the arguments into a mutable list so this instance can be appended as the final
     * module. It also publishes itself as the singleton that the static lookups use.
     */
    public Main(AppModule... modules) {
        this.modules = new ArrayList<AppModule>(Arrays.asList(modules));
        this.modules.add(this);
        appInstance = this;
    }

    /**
     * Returns the first line of version.txt under homePath. If the file can't be read, it logs the
     * error and returns "1"; an empty file makes readLine return null.
     */
    public static String getVersion() {
        try (BufferedReader versionFileReader = new BufferedReader(new FileReader(new File(homePath, "version.txt")))){
            return versionFileReader.readLine();
        } catch (IOException e) {
            logger.error("Error reading file version.txt in application folder.", e);
            return "1";
        }
    }

    /**
     * Starts all modules in order, stopping at the first module that fails to start.
     *
     * @return logical <code>true</code> if all modules started normally, <code>false</code> if a module failed to start
     */
    public boolean startApplication() {
        // Exposed through isStarting while the loop runs, and cleared after it whatever the
        // outcome.
        starting = true;
        boolean success = true;
        for (AppModule o : modules) {
            try {
                // A module already recorded as failed is only logged, not started, and this alone
                // leaves success unchanged.
                if (failedModules.containsKey(o)) {
                    logger.info(String.format("Module '%s' not started since it has errors in configuration", o.getClass().getName()));
                } else {
                    logger.info("Starting module " + o.getClass().getName());
                    o.startModule();
                }
            } catch (Throwable e) {
                logger.error(String.format("Failed to start module %s: %s", o.getClass().getName(), e.getMessage()), e);
                failedModules.put(o, e);
                success = false;
            }
            // Stops at the first failure, so later modules are never started, including this Main
            // and its GUI.
            if (!success)
                break;
        }

        if (success) logger.info(String.format("Application version %s started.", getVersion()));
        // The progress window is hidden whether or not startup succeeded.
        ProgressWindow progress = findService(ProgressWindow.class);
        if (progress != null)
            progress.hideProgress();
        starting = false;
        // Taken after all modules have been tried; getPreviousEventPeriod uses it as the baseline
        // when no last event is known.
        systemStartTime = System.currentTimeMillis();

        return success;
    }

    /**
     * Stops modules in reverse start order, so Main's frame goes first and the first-started
     * module stops last. An exception from a stopModule propagates and skips the modules earlier
     * in the list.
     */
    protected void stopApplication() {
        for (int i = modules.size() - 1; i >= 0; i--)
            modules.get(i).stopModule();
    }

    /**
     * Returns the live map held by the instance, so callers see later failures as they are added.
     */
    public static Map<AppModule, Throwable> getFailedModules() {
        return getInstance().failedModules;
    }

    /**
     * Registers a service in system. Registered service can be found using {@link #findService(Class)} method and used by application.
     *
     * @param o
     */
    public static synchronized void registerService(Object o) {
        // No duplicate check is made, so the same object can be registered more than once.
        services.add(o);
    }

    /**
     * Unregisters all objects mathing to given class.
     *
     * @param cl
     */
    public static synchronized void unregisterObject(Class<?> cl) {
        // Matches by attempting a cast: any instance of cl, subclasses and implementers included,
        // is removed. A ClassCastException marks a non-match, and that entry stays. Entries in the
        // module list are never touched.
        for (Iterator<Object> i = services.iterator(); i.hasNext();)
            try {
                cl.cast(i.next());
                i.remove();
            } catch (ClassCastException e) {
                // ignore, like it doesn't match
            }
    }

    /**
     * Finds all modules and registered services matching to given interface.
     *
     * <p>Modules are listed first in start order, then registered services in order of registration.</p>
     *
     * @param interfClass
     * @return
     */
    @SuppressWarnings("unchecked")
    public static synchronized <T> List<T> findServices(Class<T> interfClass) {
        // Modules are cast first. Registered services follow, skipping any already in the list by
        // equals, so an object that is both a module and a registered service appears once.
        ArrayList<T> list = new ArrayList<T>();
        for (Object o : getInstance().modules)
            try {
                list.add(interfClass.cast(o));
            } catch (ClassCastException e) {

            }
        for (Object o : services)
            try {
                T t = interfClass.cast(o);
                if (!list.contains(t))
                    list.add(t);
            } catch (ClassCastException e) {

            }
        return list;
    }

    /**
     * Searches modules and then registered services for the first one matching to given interface.
     *
     * @param interfClass
     * @return
     */
    @SuppressWarnings("unchecked")
    public static synchronized <T> T findService(Class<T> interfClass) {
        // The first match by assignability wins, so a module hides any registered service of the
        // same type; null is returned when nothing matches.
        for (Object o : getInstance().modules)
            if (interfClass.isAssignableFrom(o.getClass()))
                return (T) o;
        for (Object o : getInstance().services)
            if (interfClass.isAssignableFrom(o.getClass()))
                return (T) o;
        return null;
    }

    /**
     * Start method of application.
     *
     * @param args
     */
    public static void main(String[] args) {
        // Set before any module starts, so the TLS connections the modules open through JSSE send
        // the server name.
        System.setProperty("jsse.enableSNIExtension", "true");
        logger.info("Terminal core started.");

        // Created before any module runs, so a shutdown request made during startup, such as the
        // migration reboot below, is not lost.
        appStoppedLatch = new CountDownLatch(1);

        // Array order is the start order, and the constructor appends Main after
        // TerminalBlockerScreen. The preStartModule loop below walks only this array.
        final AppModule[] modules = {
            new ProgressWindow(),
            new PosConfiguration(),
            new NightRebooter(),
            new InactivityTimer(),
            new TransactionManager(),
            new PaysManager(),
            new TerminalDatabase(),
            new UiResources(),
            new TextResources(),
            new CurrencyManager(),
            new WalletManager(),
            new ShopManager(),
            new AlcoholManager(),
            new VendingManager(),
            new ContentManager(),
            new PasswordsManager(),
            new NotificationManager(),
            new ServerNotificator(),
            new PrintManager(),
            new CashInManager(),
            new HopperManager(),
            new ChangeDispenserManager(),
            new AcquiringManager(),
            new SearchManager(),
            new SoftwareUpdater(),
            new ShiftManager(),
            new TerminalBlockerScreen()
        };
        final Main main = new Main(modules);

        try {
            defaultScreenDevice = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
            // screen.device picks a device by index into getScreenDevices, and an index at or past
            // the end keeps the default device. A negative or non-numeric value throws, and the
            // outer catch turns that into a malfunction exit.
            if (System.getProperty("screen.device") != null) {
                int n = Integer.parseInt(System.getProperty("screen.device"));
                GraphicsDevice[] devices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
                if (n < devices.length)
                    defaultScreenDevice = devices[n];
            }
            DisplayMode dm = defaultScreenDevice.getDisplayMode();
            if (dm.getRefreshRate() != DisplayMode.REFRESH_RATE_UNKNOWN)
                refreshRate = dm.getRefreshRate() / 2;
            else
                refreshRate = 30;

            // In windowed mode both screen.width and screen.height set the window's size. Without
            // both, the window takes the whole monitor bounds, the size UiResources lays out for.
            if (!Boolean.parseBoolean(System.getProperty("screen.full", "true"))) {
                if ((System.getProperty("screen.width") != null) && (System.getProperty("screen.height") != null)) {
                    int w = Integer.parseInt(System.getProperty("screen.width"));
                    int h = Integer.parseInt(System.getProperty("screen.height"));
                    // The window keeps the requested size but moves to the monitor's origin:
                    // 1024x768 on a monitor whose bounds start at (1920,0) gives the rectangle
                    // (1920,0,1024,768).
                    displayRect = new Rectangle(0, 0, w, h);
                    displayRect.setLocation(defaultScreenDevice.getDefaultConfiguration().getBounds().getLocation());
                } else
                    displayRect = defaultScreenDevice.getDefaultConfiguration().getBounds();
            } else
                displayRect = defaultScreenDevice.getDefaultConfiguration().getBounds();

            Main.logger.info("Starting application...");
            // All pre-start hooks finish before the first startModule runs.
            for (AppModule m : modules)
                m.preStartModule();
            boolean success = true;

            success &= main.startApplication();
            // The migrator is checked only after startup. When it needs an OS reboot,
            // exitApplication stores restartOs and releases the latch at once. The malfunction
            // path below still runs, and the later await then returns immediately, ending with
            // exit code 3.
            VersionMigrator migrator = findService(VersionMigrator.class);
            if (migrator != null && migrator.isOSRebootNeeded()) {
                success = false;
                logger.info("Configuration migrated. OS restart needed.");
                Main.exitApplication(ShutdownReason.restartOs);
            }


            // Either a failed start or a migration veto overwrites mainFrame with the malfunction
            // frame, so the regular main frame is never shown.
            if (!success || (migrator != null && !migrator.isTerminalNormalStartAllowed() )) {
                NotificationManager manager = findService(NotificationManager.class);
                if (manager != null) {
                    // Errors from the notification are swallowed so that the malfunction frame is
                    // still shown.
                    try {
                        manager.mainScreenShown(false);
                    } catch (Throwable e2) {
                    }
                }
                // The secret-points listener opens the failed-module dialog. Any error while doing
                // so is logged and shown in a message box instead of escaping the listener.
                mainFrame = new Malfunction.MalfunctionFrame(new SecretPointsListener()
                {
                   public void secretPointsPressed()
                   {
                      try
                      {
                         displayMalfunctionInfo();
                      }
                      catch (Throwable e) {
                         logger.error("Error entering service menu: " + e.getMessage(), e);
                         JOptionPane.showMessageDialog(null, "Error on entering service menu: " + e.getMessage());
                      }
                   }
                });

                // When a migration blocks start, its messages are sent and the terminal stays on
                // the malfunction frame. Otherwise a thread sleeps 30*60*1000 = 1,800,000 ms and
                // then exits with code 3, bypassing the latch and the module stop.
                if (migrator != null && !migrator.isTerminalNormalStartAllowed())
                    migrator.sendMessages();
                else
                    new Thread(new Runnable(){public void run(){try {Thread.sleep(30*60*1000);}catch (InterruptedException e){e.printStackTrace();}System.exit(ShutdownReason.restartOs.getExitResultCode());}}).start();
            }
            // Frame setup runs on the event dispatch thread while main waits. setUndecorated must
            // come before setVisible, because AWT rejects it once the frame is displayable.
            SwingUtilities.invokeAndWait(new Runnable() {

                public void run() {
                    mainFrame.setUndecorated(true);
                    mainFrame.setBounds(displayRect);
                    mainFrame.setVisible(true);
                }
            });
            // Hidden again after the frame is shown, this time queued on the event dispatch
            // thread.
            final ProgressWindow progress = findService(ProgressWindow.class);
            if (progress != null)
                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        progress.hideProgress();
                    }
                });

        } catch (Throwable e) {
            // Any failure up to here, including the display lookup and the parsing of screen
            // properties, leaves full-screen mode unless the fullscreen property is "0". It then
            // exits with code 99 without stopping any module.
            Main.logger.error("Couldn't start the TCO because of configuration error", e);
            if (!System.getProperty("fullscreen", "1").equals("0") && defaultScreenDevice != null)
                defaultScreenDevice.setFullScreenWindow(null);
            System.exit(ShutdownReason.malfunction.exitResult);
        }



        try {
            // The main thread parks here until a shutdown method counts the latch down. An
            // interrupt also falls through to shutdown, keeping whatever reason is stored.
            appStoppedLatch.await();
        } catch (InterruptedException e) {
            // nothing to do here
        }

        try {
        // Terminate main loop by timeout


            Thread t = new Thread(){
                @Override
                public void run()  {
                    try {
                        Thread.sleep(20*1000); // 20 sec
                        logger.info("Terminal core doesn't reponse. Terminated.");
                        System.exit(shutdownReason.getExitResultCode());
                    } catch (InterruptedException e){

                    }
                }
            };
            t.setDaemon(true);
            t.start();
            logger.info("Stopping terminal core...");
            main.stopApplication();
            logger.info("Terminal core stopped.");
        } finally {
            // Runs even when stopApplication throws, so the exit code still comes from the stored
            // reason.
            if (!System.getProperty("fullscreen", "1").equals("0") && defaultScreenDevice != null)
                defaultScreenDevice.setFullScreenWindow(null);
            System.exit(shutdownReason.getExitResultCode());
        }
    }

    /**
     * Called from the malfunction frame's listener. The dialog is modal, so setVisible blocks
     * until OK hides it.
     */
    protected static void displayMalfunctionInfo() {
        MalfunctionInfoDialog dlg = new MalfunctionInfoDialog();
        dlg.setVisible(true);
    }

    @SuppressWarnings("serial")
    private static class MalfunctionInfoDialog extends JDialog {

        private JTextArea area;

        public MalfunctionInfoDialog() {
            // Owned by mainFrame, which on this path is the malfunction frame.
            super(mainFrame, "Error");
            setModal(true);

            setLayout(new BorderLayout());
            area = new JTextArea(30, 70);
            area.setEditable(false);
            add(new JScrollPane(area, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED), BorderLayout.CENTER);

            JButton btnOk = new JButton("OK");
            btnOk.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    setVisible(false);
                }
            });
            JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
            bottomPanel.add(btnOk);
            add(bottomPanel, BorderLayout.SOUTH);
            StringBuilder text = new StringBuilder();
            // Adds one block per failed module: its simple class name, then the full stack trace
            // captured through a StringWriter, followed by a blank line.
            for (Map.Entry<AppModule, Throwable> e : Main.getFailedModules().entrySet()) {
                text.append("Failed module: ").append(e.getKey().getClass().getSimpleName()).append("\nReason:\n");
                StringWriter w = new StringWriter();
                e.getValue().printStackTrace(new PrintWriter(w));
                text.append(w.toString());
                text.append("\n\n");
            }
            area.setText(text.toString());
            pack();
            Utils.centerWindow(this, mainFrame);
        }
    }

    /**
     * Each of the three shutdown methods stores a reason, then releases the latch. Only the first
     * countDown wakes main, but a later call still overwrites the reason read when the process
     * exits.
     */
    public static void restartApplication() {
        logger.info("Application restart signal received. Restarting application...");
        shutdownReason = ShutdownReason.restartOrUpgrade;
        appStoppedLatch.countDown();
    }

    public static void exitApplication(ShutdownReason reason) {
        logger.info("Exiting application...");
        shutdownReason = reason;
        appStoppedLatch.countDown();
    }

    public static void restartOperatingSystem() {
        logger.info("Exiting application for OS reboot...");
        shutdownReason = ShutdownReason.restartOs;
        appStoppedLatch.countDown();
    }

    /**
     *
     * @param lastEventTime time of last event
     * @return time since the last incassation
     */
    public static long getPreviousEventPeriod(long lastEventTime) {
        // Both 0 and -1 mean no recorded event, so the period is measured from the end of startup:
        // if startup finished 5000 ms ago, the result is 5000. Before startApplication sets
        // systemStartTime it is 0, so the result is the current epoch time.
        if (lastEventTime == 0 || lastEventTime == -1)
            return System.currentTimeMillis() - systemStartTime;
        return System.currentTimeMillis() - lastEventTime;
    }

    public static long getPreviousEventPeriod(Date lastEventDate) {
        // A null date maps to -1, the no-event case.
        return getPreviousEventPeriod(lastEventDate != null ? lastEventDate.getTime() : -1);
    }

    /**
     * Reserves one progress step for the GUI start, which the stepIt call in startModule consumes.
     */
    @Override
    public void preStartModule() {
        ProgressWindow progress = findService(ProgressWindow.class);
        if (progress != null)
            progress.addSteps(1);
    }

    @Override
    public void startModule() throws ConfigurationException {
        logger.info("Starting gui...");
        ProgressWindow progress = findService(ProgressWindow.class);
        // Installed during Main's own start, so uncaught exceptions on any thread are logged from
        // this point on.
        Thread.setDefaultUncaughtExceptionHandler(this);

        try {
            if (progress != null)
                progress.setProgressText("Запускаю графическую оболочку");
            // A GUI construction error is logged and rethrown, so startApplication counts this
            // module as failed.
            mainFrame = new MainFrame();
            // Closing the window through the window manager does nothing, so it cannot end the
            // application.
            mainFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            if (progress != null)
                progress.stepIt();
        } catch (Exception e) {
            logger.error("Couldn't start Terminal GUI", e);
            // mainFrame is static, so this also disposes a frame assigned before the failure. The
            // rethrow makes startApplication record Main as a failed module.
            if (mainFrame != null)
                mainFrame.dispose();
            throw new IllegalStateException("Couldn't start Terminal GUI", e);
        }

    }

    @Override
    public void stopModule() {
        if (mainFrame != null)
            mainFrame.dispose();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Only logs the exception; the thread that threw still terminates.
        logger.error(String.format("Uncaucht exception in thread %s", t.getName()), e);
    }

    /**
     * The property is read on every call rather than cached.
     */
    public static boolean isUiDebug() {
        return Boolean.parseBoolean(System.getProperty("debug.ui", "false"));
    }

    public static boolean isStarting() {
        return starting;
    }

    private Map<String, UiModel> uiModels = new HashMap<String, UiModel>();
}
