/*
 * Drives a drink machine for the terminal and gathers readings from a separate sensor board over
 * TCP. At start it loads the configured machine driver by reflection and, when telemetry is
 * configured, opens a sensor link that either connects out to a configured address or accepts
 * incoming connections. A watcher thread polls each configured sensor and stores the raw values in
 * a shared map; calibration reads that map and saves min and max points to the terminal database,
 * and those points later turn raw values into percentages. Orders run on daemon threads that hold
 * the module's monitor, so only one order is cooked at a time. Each cooked or failed drink is
 * reported to the listener on the Swing thread, to the server notificator and, when enabled, to
 * web hooks.
 */
package net.garvetra.tso.core;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.AppModule;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.Utils;
import net.garvetra.tso.config.app.Configurator;
import net.garvetra.tso.config.jaxb.main.XmlCoffeMachine;
import net.garvetra.tso.config.jaxb.main.XmlCoffeMachine.XmlSensor;
import net.garvetra.tso.config.jaxb.main.XmlCoffeMachine.XmlTelemetry;
import net.garvetra.tso.core.TerminalBlocker.BlockReason;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.req.LogDeviceRequest;
import net.garvetra.tso.dto.CoffeeSensorType;
import net.garvetra.tso.dto.CoffeeSensorValue;
import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.dto.DtoShopItemDetails;
import net.garvetra.tso.hw.DeviceNotFoundException;
import net.garvetra.tso.hw.coffee.CoffeeMachine;
import net.garvetra.tso.hw.coffee.CoffeeMachine.CoffeeDisplayListener;
import net.garvetra.tso.hw.coffee.CoffeeMachine.CoffeeEventListener;
import net.garvetra.tso.hw.coffee.CoffeeMachine.CoffeeException;
import net.garvetra.tso.hw.coffee.CoffeeMachine.CoffeeProcessListener;
import net.garvetra.tso.hw.coffee.MDBCoffeeMachine;
import net.garvetra.tso.hw.coffee.drivers.CommonMDBCoffee;
import net.garvetra.tso.hw.coffee.drivers.DIGICoffee;
import net.garvetra.tso.hw.coffee.drivers.DIGICoffeeVMF;
import net.garvetra.tso.hw.coffee.drivers.Dummy;
import net.garvetra.tso.hw.coffee.drivers.NectaCoffee;
import net.garvetra.tso.hw.coffee.drivers.NectaPi;
import net.garvetra.tso.hw.cups.CupDispenseException;
import net.garvetra.tso.hw.cups.CupsDispenser;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.screens.CoffeeCornerCalibrationScreen;
import net.garvetra.tso.ui.screens.CoffeeNectaServiceScreen.NectaServiceContext;
import net.garvetra.tso.ui.screens.TsoScreen;
import net.garvetra.tso.ui.screens.models.BasketModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@StopperModule(isStopper = false)
public class CoffeeMaker implements AppModule, CoffeeMachine.CoffeeEventListener, ScreenNavigationAware {

	/**
	 * Instance logger for the module's own errors; much of the rest logs through Main.logger.
	 */
	private Logger	                logger	= LoggerFactory.getLogger(getClass());

	@UiAutowire
	private PosConfiguration		config;

	@UiAutowire
	private ProgressWindow			progress;

	@UiAutowire
	private ServerNotificator		serverNotificator;

	/**
	 * Not required at start, so it may still be null while startModule runs. The order and button
	 * paths use it without a null check and rely on it being present by then.
	 */
	@UiAutowire(requiredOnStart = false)
	private ShopManager				shop;
	@UiAutowire
    private WebHooksSender            whSender;
	@UiAutowire
	private CupDispenserManager cupDispenser;

	/**
	 * Null when telemetry is off or the server socket could not be opened. The watcher, openLocker
	 * and lightLEDs all check for null before using it.
	 */
	private SensorManagerThread			sensorsManager;

	private TelemetryWatcherThread telemetryWatcher;

	/**
	 * Latest reading per sensor id. The watcher thread writes it and the UI-facing methods read
	 * it, hence the concurrent map.
	 */
	private Map<Integer, RawSensorValue>	sensorValues	= new ConcurrentHashMap<>();

	/**
	 * Set once in startModule from the driver class named in the configuration. It stays null when
	 * the module is disabled or driver loading failed.
	 */
	private CoffeeMachine			coffeeMachine;
	private XmlCoffeMachine			coffeeConfig;

	/**
	 * One reading from the sensor board. rawValue is the board's number before calibration is
	 * applied. valid comes from the board's error field, or is true for the temperature sensor.
	 */
	public static class RawSensorValue {
		private int		id;
		private int		rawValue;
		private boolean	valid;

		public RawSensorValue(int id, int rawValue, boolean valid) {
			this.id = id;
			this.rawValue = rawValue;
			this.valid = valid;
		}

		public int getId() {
			return id;
		}

		public int getRawValue() {
			return rawValue;
		}

		public boolean isValid() {
			return valid;
		}

		@Override
		public String toString() {
			return "RawSensorValue [id=" + id + ", rawValue=" + rawValue + ", valid=" + valid + "]";
		}
	}

	/**
	 * Names of the two calibration points. name() is stored as the "type" column of the
	 * calibrations table, so renaming a constant breaks rows already saved.
	 */
	public enum Calibration {
		min, max
	}

	@Override
	public void preStartModule() {
		// Registers the one progress step that startModule completes with stepIt.
		if (progress != null) progress.addSteps(1);
	}

	@Override
	public void startModule() throws ConfigurationException {
		// A disabled or missing configuration skips both telemetry and the driver, but
		// recalcCoffeeItems still runs below.
		coffeeConfig = config.getCoffeeMaker();
		if (coffeeConfig != null && coffeeConfig.isEnabled()) {
			if (progress != null) progress.setProgressText(this, TextResources.getString("progress.coffee_init"));

			if (coffeeConfig.getTelemetry() != null) {
				try {
					// A configured address means this terminal dials out to the board (client
					// mode). Without one, it listens on the configured port for the board to
					// connect.
					if (coffeeConfig.getTelemetry().getAddress() != null)
						sensorsManager = new SensorConnectorThread();
					else
						sensorsManager = new SensorAccepterThread();
					sensorsManager.start();

                    // The watcher only starts when the sensor manager was created. A bind failure
                    // in SensorAccepterThread's constructor lands in the catch below, so neither
                    // thread runs and the module carries on without telemetry.
                    telemetryWatcher = new TelemetryWatcherThread();
                    telemetryWatcher.start();

				} catch (IOException e) {
					Main.logger.warn("Couldn't start server socket for coffee telemetry", e);
				}
			}

			try {
				// try to instantiate a driver
				@SuppressWarnings("unchecked")
				Class<CoffeeMachine> clazz = (Class<CoffeeMachine>)Class.forName("net.garvetra.tso.hw.coffee.drivers." + config.getCoffeeMaker().getDriverClassName());
				// The driver class must live in the drivers package and have a public constructor
				// taking (XmlCoffeMachine, CoffeeEventListener). This module passes itself as the
				// listener for door and button events.
				coffeeMachine = clazz.getConstructor(XmlCoffeMachine.class, CoffeeEventListener.class).newInstance(config.getCoffeeMaker(), this);
				// Collects the driver's display lines and mirrors them into the progress window
				// text. A text is pushed only when a line actually changes.
				CoffeeDisplayListener displayListener = new CoffeeDisplayListener() {
					private Map<Integer, String> display = new HashMap<>();
					@Override
					public void onDisplayText(int line, String text) {
						// Only lines up to 7 are kept. All kept non-blank lines are trimmed and
						// joined with single spaces; for example lines "Heating" and " 90C " give
						// "Heating 90C".
						if (line > 7) return;
						synchronized (display) {
							if (!text.equals(display.get(line))) {
								display.put(line, text);
								StringBuilder sb = new StringBuilder();
								for (Map.Entry<Integer, String> e : display.entrySet())
									if (!e.getValue().trim().isEmpty()) {
										if (sb.length() > 0) sb.append(" ");
										sb.append(e.getValue().trim());
									}
								SwingUtilities.invokeLater(() -> progress.setProgressText(CoffeeMaker.this, TextResources.getString("progress.coffee_init") + ":" + sb.toString()));
							}
						}
					}
				};
				// The display listener is passed only when a progress window exists, because the
				// listener writes into it.
				coffeeMachine.open(progress != null ? displayListener : null);
			} catch (DeviceNotFoundException e) {
				// Both branches become ConfigurationException, so startModule ends before stepIt
				// and before recalcCoffeeItems.
				throw new ConfigurationException("Coffee maker " + config.getCoffeeMaker().getDriverClassName() + " wan't detected", e);
			} catch (Exception e) {
				throw new ConfigurationException("Error instantiating coffee maker driver", e);
			}
		}
		recalcCoffeeItems();
		if (progress != null) progress.stepIt();
	}

	@Override
	public void stopModule() {
		// Shutdown is best effort: close errors are swallowed, the watcher is interrupted out of
		// its sleeps, and the sensor manager closes its own sockets.
		if (coffeeMachine != null) {
			try {
				coffeeMachine.close();
			} catch (Exception e) {}
		}
        if (telemetryWatcher != null && telemetryWatcher.isAlive()) {
            telemetryWatcher.interrupt();
        }
        if (sensorsManager != null && sensorsManager.isAlive()) {
            sensorsManager.shutdown();
        }
	}

	@Override
	public BlockReason getBlockReason() {
		return BlockReason.coffeMachineError;
	}

	@Override
	public void navigatedTo(TsoScreen screen) {
		// Only MDB drivers are told whether the customer is on a screen where a drink can be
		// chosen. That is the MDB coffee screen, or the main screen in mini-market mode.
		if (coffeeMachine instanceof MDBCoffeeMachine) {
			((MDBCoffeeMachine)coffeeMachine).atMainScreen(screen == TsoScreen.mdbCoffee || (screen == TsoScreen.main && config.isMiniMarket()));
		}
	}

	@Override
	public void onDoorClosed() {
		Main.logger.debug("onDoorClosed from necta");
		SplashScreenActivator.closeBannerAndSlider();

		ScreenNavigator navi = Main.findService(ScreenNavigator.class);
		// Navigation runs later on the Swing thread. It is skipped when the service screen is
		// already showing, so repeated door events do not stack screens.
		if (navi.getCurrentScreenType() != TsoScreen.coffeeNectaService) SwingUtilities.invokeLater(() -> {
			navi.navigateTo(TsoScreen.coffeeNectaService, new NectaServiceContext());
		});
	}

	/**
	 * Called by the driver when a drink is chosen on the machine itself. The product is looked up
	 * by the article "<driver prefix>-<plu>"; for example plu "7" becomes "<prefix>-7".
	 */
	@Override
	public void onCoffeePressed(String plu) {
		if (coffeeMachine == null) {
			logger.error("Event from coffee machine came but no driver is active");
			return;
		}
		// add a coffee to the basket if the basket is empty
		String id = coffeeMachine.getInfoPrefix() + "-" + plu;
		DtoShopItemDetails offer = shop.findItemByArticle(id);
		if (offer == null) {
			// The cancel call here and below casts the driver to MDBCoffeeMachine, so this path
			// expects an MDB driver to be active.
			logger.warn("No such coffee item with article {} was found", id);
			((MDBCoffeeMachine)coffeeMachine).cancelSelection();
			return;
		}
		BasketModel basket = Models.findModel(BasketModel.class);
		// A selection is added only to an empty basket; while other goods are in it, the button
		// press is ignored.
		if (basket.isEmpty()) {
			try {
				// invokeAndWait blocks the driver's thread until the Swing thread has added the
				// item. If the basket is still empty afterwards, the add was refused and the
				// machine's selection is cancelled.
				SwingUtilities.invokeAndWait(() -> {
					shop.updateNestedProducts(offer);
					basket.addItem(offer, BigDecimal.ONE);
					if (basket.isEmpty()) {
					    ((MDBCoffeeMachine)coffeeMachine).cancelSelection();
					}
				});
			} catch (InvocationTargetException | InterruptedException e) {
				logger.warn("Uncaught exception while adding basket item", e);
			}
		}
	}

	/**
	 * Check if the item is a coffee
	 * @param item item to test
	 * @return {@code true} is this item is concluded to be a coffee item
	 */
	public boolean isCoffee(DtoShopItem item) {
		// An item counts as a drink when its gcode contains the driver's prefix. In debug mode,
		// "Coffee-" in the gcode or the shop offer id also counts, even with no driver loaded.
		return (item.getGcode() != null && coffeeMachine != null && item.getGcode().contains(coffeeMachine.getInfoPrefix())) ||
				(PosConfiguration.isDebug() && ((item.getGcode() != null && item.getGcode().contains("Coffee-")) ||
						(item.getShopOfferId() != null && item.getShopOfferId().contains("Coffee-"))));
	}

	/**
	 * Clears the vend_blocked flag on drink items so they can be sold. Nothing in this method sets
	 * the flag.
	 */
	public void recalcCoffeeItems() {
		try (Connection c = TerminalDatabase.getConnection()) {
			try (Statement stmt = c.createStatement()) {
				// Non-MDB drivers: every item whose shop_yml_id contains the driver prefix is
				// unblocked. The prefix is pasted straight into the LIKE pattern.
				if ((!isMDB()) && (coffeeMachine != null))
					stmt.executeUpdate("update shop_items set vend_blocked=false where shop_yml_id like '%" + coffeeMachine.getInfoPrefix() + "%'");
			}
			List<String> availableOffers = new ArrayList<>();
			// MDB in mini-market mode: collects the offers in either of the two drink categories
			// named in the query. Those offers are then unblocked one by one below; in all other
			// cases the list stays empty and the loop does nothing.
			if (isMDB() && config.isMiniMarket()) {
				try (PreparedStatement pstmt = c.prepareStatement("select si.offer_id from SHOP_CATEGORIES as sc, " +
						"SHOP_ITEMS AS si WHERE si.CATEGORY_ID = sc.ID AND (sc.\"name\" = 'Coffee' OR sc.\"name\" = 'Кофе')")) {
					try (ResultSet rs = pstmt.executeQuery()) {
						while (rs.next())
							availableOffers.add(rs.getString(1));
					}
				}
			}
			try (PreparedStatement pstmt = c.prepareStatement("update shop_items set vend_blocked=false where offer_id=?")) {
				for (String o : availableOffers) {
					pstmt.setString(1, o);
					pstmt.executeUpdate();
				}
			}
		} catch (SQLException e) {
			// Database errors are logged and not rethrown, so startModule continues.
			logger.error("Database error", e);
		}
	}

	/**
	 * Callbacks from the maker threads. Every call is posted through SwingUtilities.invokeLater,
	 * so implementations run on the Swing thread.
	 */
	public interface CoffeeMakingListener {
		/**
		 * Called when coffee making operation is complete
		 */
		void coffeeMakingComplete(List<ItemCooked> success, List<ItemCooked> failed);
		/**
		 * Called when item cooking is about to start
		 */
		void onItemStart(DtoShopItem item, String userMessage);
		/**
		 * Called when progress of the item making is changed
		 */
		void onItemProgress(int progress, int overallProgress);
		/**
		 * Called when item is made
		 */
		void onItemComplete(boolean success);
	}

	public interface NectaDoorCloseHandler {
		void doorClosed();
	}

	/**
	 * The thread is picked by driver type: DIGICoffeeVMF gets WMFMakerThread, which ignores the
	 * cup flag, contact and readiness arguments. Both threads lock this module, so a second order
	 * waits until the first one finishes.
	 */
	public void makeCoffee(CoffeeMakingListener listener, List<DtoShopItem> coffeeItems, String orderNumber, Boolean isCupDispensed, String contact, Boolean readyForCooking) {
		if (!(coffeeMachine instanceof DIGICoffeeVMF)) {
			new MakerThread(coffeeItems, listener, serverNotificator, orderNumber, isCupDispensed, contact, readyForCooking).start();
		} else {
			new WMFMakerThread(coffeeItems, listener, serverNotificator, orderNumber).start();
		}
	}

	@SuppressWarnings("unchecked")
	public <T> T getDriverInterface(Class<T> clazz) {
		if (coffeeMachine == null) return null;
		if (clazz.isAssignableFrom(coffeeMachine.getClass()))
			return (T)coffeeMachine;
		return null;
	}

	/**
	 * A drink's outcome with the last progress percent reached; failed items are recorded with 0.
	 */
	public static class ItemCooked {
		public int percent = 0;
		public DtoShopItem item;
		public ItemCooked(int percent, DtoShopItem item) {
			this.percent = percent;
			this.item = item;
		}

		@Override
		public String toString() {
			return "ItemCooked [percent=" + percent + ", item=" + item.getName() + "]";
		}
	}

	/**
	 * Thread that controls coffee maker
	 */
	private class MakerThread extends Thread {
		/**
		 * Items are cooked in list order; an empty list only produces the final
		 * coffeeMakingComplete call with two empty lists.
		 */
		private List<DtoShopItem> items;
		private CoffeeMakingListener listener;
		private ServerNotificator serverNotificator;
		private String orderNumber;
		private Boolean isCupDispensed;
		private String contact;
		private Boolean readyForCooking;

		public MakerThread(List<DtoShopItem> coffeeItems, CoffeeMakingListener listener, ServerNotificator serverNotificator, String orderNumber, Boolean isCupDispensed, String contact, Boolean readyForCooking) {
			setDaemon(true);
			items = coffeeItems;
			this.listener = listener;
			this.serverNotificator = serverNotificator;
			this.orderNumber = orderNumber;
			this.isCupDispensed = isCupDispensed;
			this.contact = contact;
			this.readyForCooking = readyForCooking;
		}

		@Override
		public void run() {
			// Holding the module monitor serialises orders from both maker thread types.
			synchronized (CoffeeMaker.this) {
				List<ItemCooked> success = new ArrayList<>();
				List<ItemCooked> failed = new ArrayList<>();
				AtomicReference<Integer> finishPercent = new AtomicReference<>(0);

				// nItem is 1-based so the overall progress maths below can use it directly.
				for (int nItem = 1; nItem <= items.size(); nItem++) {
					DtoShopItem item = items.get(nItem - 1);
					// Reset per item, so a failure reports only the current drink's progress.
					finishPercent.set(0);
					Main.logger.info("Making coffee {} (#{})...", item.getName(), nItem);
					try {
						// When the cup was not ready, the first item fails at once. The catch
						// below then marks it and all later items as failed, so the whole order is
						// abandoned.
						if (!readyForCooking) {
							throw new CoffeeMachine.CoffeeException("Cup was not ready for cooking");
						}
						// Unlike WMFMakerThread, these early checks also send an offline_mode
						// error notice to the server before failing the item.
						if (getCoffeeMachine() == null) {
							serverNotificator.addNotification(    LogDeviceRequest.Source.coffee_machine,
									LogDeviceRequest.Event.offline_mode, LogDeviceRequest.Condition.error,
									"Device wasn't initialized");
							throw new CoffeeMachine.CoffeeException("Device wasn't initialized");
						}
						if (getCoffeeMachine().getState() != CoffeeMachine.State.READY) {
							serverNotificator.addNotification(    LogDeviceRequest.Source.coffee_machine,
									LogDeviceRequest.Event.offline_mode, LogDeviceRequest.Condition.error,
									"Coffee machine is not ready (" + getCoffeeMachine().getState() + ")");
							throw new CoffeeMachine.CoffeeException("Coffee machine is not ready (" + getCoffeeMachine().getState() + ")");
						}

						AtomicReference<String> userMessage = new AtomicReference<>(null);

						// DIGI and Dummy drivers need the customer to press a button on the
						// machine, so the start callback carries a prompt. The first progress
						// report clears it.
						if (getCoffeeMachine() instanceof DIGICoffee || getCoffeeMachine() instanceof Dummy)
							userMessage.set(TextResources.getString("msg.coffee.press_to_make"));

						SwingUtilities.invokeLater(() -> listener.onItemStart(item, userMessage.get()));

						Main.logger.info("Coffee is going to be ready");
						final int _nItem = nItem;
						// Both lookups below throw CoffeeException for a bad gcode, which sends
						// the item down the failure path before any web hook is sent.
						DtoShopItemDetails itemDetails = shop.getItemDetails(item.getOfferId());
						final String coffeeParams = getCoffeeParams(itemDetails);
						final String coffeeId = getCoffeeId(itemDetails);

						sendWHStartCookingCoffee(orderNumber, item, contact);
						// The code treats this call as returning once the drink is finished: the
						// percent checks right after it read the last value the callback stored.
						getCoffeeMachine().makeCoffee(coffeeId, coffeeParams, new CoffeeProcessListener() {
							@Override
							public void onCoffeeProgress(int prctg) {
								Main.logger.info("Coffee onCoffeeProgress");
								// getAndSet clears the prompt exactly once, at the first progress
								// report, and resends the start event without it.
								if (userMessage.getAndSet(null) != null) {
									SwingUtilities.invokeLater(() -> listener.onItemStart(item, null));
								}
								finishPercent.set(prctg);
								// Overall progress is the share of finished items plus this item's
								// share. For example, with 2 items, item 2 at 50% gives 1*100/2 +
								// 50/2 = 75.
								SwingUtilities.invokeLater(() -> listener.onItemProgress(prctg, (_nItem - 1) * 100 / items.size() + prctg / items.size()));
							}
						});
						if (PosConfiguration.isDebug()) {
							// Debug mode counts every drink as fully made, whatever the driver
							// reported.
							finishPercent.set(100);
						}
						// Thresholds: non-Necta drivers with newDigi set need at least 80%.
						// Otherwise at least 100% is needed, except when the configuration marks
						// the machine as MDB, where any percent passes.
						if (!isNecta() && coffeeConfig.isNewDigi()) {
						    if (finishPercent.get().compareTo(80) < 0)
							throw new CoffeeMachine.CoffeeException("Coffee wasn't prepared fully, only " + finishPercent.get());
						}else if (finishPercent.get().compareTo(100) < 0 && !config.getCoffeeMaker().isMDB()) {
							throw new CoffeeMachine.CoffeeException("Coffee wasn't prepared fully, only " + finishPercent.get());
						}
						success.add(new ItemCooked(finishPercent.get(), item));
						// Sets overall progress to the exact item boundary, for example 2 of 3
						// items gives 66.
						SwingUtilities.invokeLater(() -> listener.onItemProgress(100, 100 * _nItem / items.size()));
						SwingUtilities.invokeLater(() -> listener.onItemComplete(true));
                        sendWHSuccessfulFinishCookingCoffee(orderNumber, item, contact);
                        Main.logger.info("Coffee {} was made", item.getName());
						sendNormalServerNotification(orderNumber, itemDetails.getOfferId(), finishPercent.get(), isCupDispensed);
					} catch (Exception e) {
						Main.logger.warn("Error making coffee " + item.getName(), e);
						// Marks the current item and every item after it as failed with 0%; the
						// break then stops the order.
						for (int i = nItem; i <= items.size(); i++)
							failed.add(new ItemCooked(0, items.get(i - 1)));
						SwingUtilities.invokeLater(() -> listener.onItemComplete(false));
						sendWarningServerNotification(orderNumber, item.getOfferId(), finishPercent.get(), isCupDispensed);
                        sendWHUnsuccessfulFinishCookingCoffee(orderNumber, item, contact, finishPercent.get(), e.getLocalizedMessage());
						break;
					}
				}
				if (listener != null) SwingUtilities.invokeLater(() -> listener.coffeeMakingComplete(success, failed));
			}
		}
	}

	/**
	 * Order number currently being cooked by WMFMakerThread; an empty string means none.
	 * MakerThread never sets it.
	 */
	String currentCookingOrder = "";

	private class WMFMakerThread extends Thread {
		private List<DtoShopItem> items;
		private CoffeeMakingListener listener;
		private String orderNumber;

		public WMFMakerThread(List<DtoShopItem> coffeeItems, CoffeeMakingListener listener, ServerNotificator serverNotificator, String orderNumber) {
			setDaemon(true);
			items = coffeeItems;
			this.listener = listener;
			this.orderNumber = orderNumber;
		}

		@Override
		public void run() {
			// The WMF path keeps going after a failed item: each drink succeeds or fails on its
			// own, and successes are always recorded at 100%.
			synchronized (CoffeeMaker.this) {
				List<ItemCooked> success = new ArrayList<>();
				List<ItemCooked> failed = new ArrayList<>();
				int nItem = 0;
				for (DtoShopItem item: items) {
					nItem++;
					Main.logger.info("WMF Making coffee {} (#{})...", item.getName(), nItem);

					try {
						if (getCoffeeMachine() == null) {
							throw new CoffeeMachine.CoffeeException("Device wasn't initialized");
						}
						if (getCoffeeMachine().getState() != CoffeeMachine.State.READY) {
							throw new CoffeeMachine.CoffeeException("Coffee machine is not ready (" + getCoffeeMachine().getState() + ")");
						}

						AtomicReference<String> userMessage = new AtomicReference<>(null);

						if (getCoffeeMachine() instanceof DIGICoffee || getCoffeeMachine() instanceof Dummy)
							userMessage.set(TextResources.getString("msg.coffee.press_to_make"));

						SwingUtilities.invokeLater(() -> listener.onItemStart(item, userMessage.get()));

						// Published before cooking so isNotCookingCurrentOrder can tell that this
						// order is in progress.
						currentCookingOrder = orderNumber;
						Main.logger.info("WMF Coffee is going to be ready");
						final int _nItem = nItem;
						DtoShopItemDetails itemDetails = shop.getItemDetails(item.getOfferId());
						final String coffeeParams = getCoffeeParams(itemDetails);
						final String coffeeId = getCoffeeId(itemDetails);

						sendWHStartCookingCoffee(orderNumber, item, "");

						getCoffeeMachine().makeCoffee(coffeeId, coffeeParams, new CoffeeProcessListener() {
							@Override
							public void onCoffeeProgress(int prctg) {
								Main.logger.info("Coffee onCoffeeProgress");
								if (userMessage.getAndSet(null) != null) {
									SwingUtilities.invokeLater(() -> listener.onItemStart(item, null));
								}
								SwingUtilities.invokeLater(() -> listener.onItemProgress(prctg, (_nItem - 1) * 100 / items.size() + prctg / items.size()));
							}
						});

						success.add(new ItemCooked(100, item));
						SwingUtilities.invokeLater(() -> listener.onItemProgress(100, 100 * _nItem / items.size()));
						SwingUtilities.invokeLater(() -> listener.onItemComplete(true));
						sendNormalServerNotification(orderNumber, itemDetails.getOfferId(), 100, null);
						sendWHSuccessfulFinishCookingCoffee(orderNumber, item, "");
						Main.logger.info("Coffee {} was made", item.getName());
					} catch (Exception e) {
						// Cleared on failure as well as after the loop, so a failed drink does not
						// leave the order marked as cooking.
						currentCookingOrder = "";
						Main.logger.warn("Error making coffee " + item.getName(), e);
						failed.add(new ItemCooked(0, item));
						SwingUtilities.invokeLater(() -> listener.onItemComplete(false));
						// The cup flag is null here; Gson leaves null fields out, so these notices
						// carry no cup_dispensing key.
						sendWarningServerNotification(orderNumber, item.getOfferId(), 0, null);
						sendWHUnsuccessfulFinishCookingCoffee(orderNumber, item, "", 0, e.getLocalizedMessage());
					}
				}
				currentCookingOrder = "";
				if (listener != null) SwingUtilities.invokeLater(() -> listener.coffeeMakingComplete(success, failed));
			}
		}
	}

	/**
	 * Setup panel for the telemetry section. Rows 0 to 10 map one-to-one to sensor ids; row 10
	 * only allows the temperature type.
	 */
	public static class TelemetryConfigPanel extends JPanel {
		private JTextField				tfAddress;
		private JCheckBox				cbClientMode;
		private JSpinner				spTelePort;
		private JTextField[]			tfSensorNames	= new JTextField[11];
		private JComboBox[]				cbSensorTypes	= new JComboBox[11];
		private JCheckBox[]				cbSensors		= new JCheckBox[11];

		@SuppressWarnings("unchecked")
		public TelemetryConfigPanel(XmlTelemetry config) {
			super(new MigLayout("ins 2, fillx"));
			setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), Configurator.getString("captions.coffee.telemetry")));
			cbClientMode = new JCheckBox(Configurator.getString("captions.coffee.client_mode"));
			add(cbClientMode, "wrap, grow");
			// The address field is enabled only in client mode. Its text is saved only while the
			// box is ticked, and startModule uses that address to choose connect-out over listen.
			cbClientMode.addActionListener(a -> {
				tfAddress.setEnabled(cbClientMode.isSelected());
			});
			add(new JLabel(Configurator.getString("captions.coffee.tele_address")), "split 2");
			tfAddress = new JTextField(16);
			add(tfAddress, "wrap");
			add(new JLabel(Configurator.getString("captions.coffee.tele_port")), "split 2");
			// Default port 30979, limited to 128 to 65535.
			spTelePort = new JSpinner(new SpinnerNumberModel(30979, 128, 65535, 1));
			add(spTelePort, "wrap");

			JPanel panelSensors = new JPanel(new MigLayout("ins 2", "[50%][50%]"));
			panelSensors.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), Configurator.getString("captions.coffee.sensors")));
			add(panelSensors, "wrap, grow, span 2, wmin 700");
			panelSensors.add(new JLabel("#"), "split 4");
			panelSensors.add(new JLabel("      "), "");
			panelSensors.add(new JLabel(Configurator.getString("captions.coffee.sensor_type")), "");
			panelSensors.add(new JLabel(Configurator.getString("captions.coffee.sensor_name")), "wrap");

			// Combo index equals CoffeeSensorType ordinal. saveChanges and the loading code below
			// both depend on this order.
			String[] sensTypes = new String[CoffeeSensorType.values().length];
			for (int i = 0; i < CoffeeSensorType.values().length; i++)
				sensTypes[i] = Configurator.getString("captions.coffee.sensor." + CoffeeSensorType.values()[i].name());

			for (int i = 0; i <= 10; i++) {
				panelSensors.add(new JLabel(Integer.toString(i)), "split 4");
				JCheckBox cbSensorEnable = new JCheckBox();
				panelSensors.add(cbSensorEnable);
				JComboBox<String> cbTypes = new JComboBox<>(i != 10 ? sensTypes : new String[] { Configurator.getString("captions.coffee.sensor." + CoffeeSensorType.TEMPERATURE.name()) });
				panelSensors.add(cbTypes);
				JTextField tfName = new JTextField(50);
				// An odd index ends the row, so sensors are laid out two per row: 0 and 1, 2 and
				// 3, and so on.
				panelSensors.add(tfName, "push, " + (i % 2 == 1 ? "growx, wrap" : "growx"));
				tfSensorNames[i] = tfName;
				cbSensors[i] = cbSensorEnable;
				cbSensorTypes[i] = cbTypes;
				cbSensorEnable.addActionListener(a -> {
					cbTypes.setEnabled(cbSensorEnable.isSelected());
					tfName.setEnabled(cbSensorEnable.isSelected());
				});
			}
			// Every row starts disabled; loading the configuration below re-enables the rows of
			// configured sensors.
			for (int i = 0; i <= 10; i++) {
				tfSensorNames[i].setEnabled(false);
				cbSensorTypes[i].setEnabled(false);
			}

			if (config != null) {
				spTelePort.setValue(config.getPort());
				if (config.getAddress() != null) {
					cbClientMode.setSelected(true);
					tfAddress.setText(config.getAddress());
					tfAddress.setEnabled(true);
				} else
					tfAddress.setEnabled(false);
				if (config.getSensors() != null) {
					for (XmlSensor s: config.getSensors()) {
						// Configured sensor ids are used directly as array indexes, so they must
						// be in the range 0 to 10.
						tfSensorNames[s.getId()].setText(s.getName());
						// Row 10's combo has one entry, so the stored type is not applied there.
						if (s.getId() != 10)
							cbSensorTypes[s.getId()].setSelectedIndex(s.getType().ordinal());
						cbSensors[s.getId()].setSelected(true);
						tfSensorNames[s.getId()].setEnabled(true);
						cbSensorTypes[s.getId()].setEnabled(true);
					}
				}
			}
		}

		/**
		 * Builds a new telemetry block that replaces the old one in config. Unticked sensors are
		 * dropped, and an unticked client mode leaves the address null, which means listen mode.
		 */
		public void saveChanges(XmlCoffeMachine config) {
			XmlTelemetry xmlTelemetry = new XmlTelemetry();
			xmlTelemetry.setPort(((Number)spTelePort.getValue()).intValue());
			config.setTelemetry(xmlTelemetry);
			if (cbClientMode.isSelected()) {
				xmlTelemetry.setAddress(tfAddress.getText());
			}
			List<XmlSensor> sensors = new ArrayList<>();
			for (int i = 0; i <= 10; i++) {
				if (cbSensors[i].isSelected()) {
					XmlSensor sensor = new XmlSensor();
					sensor.setId(i);
					sensor.setName(tfSensorNames[i].getText());
					// Sensor 10 is always saved as temperature, whatever its combo shows.
					if (i == 10)
						sensor.setType(CoffeeSensorType.TEMPERATURE);
					else
						sensor.setType(CoffeeSensorType.values()[cbSensorTypes[i].getSelectedIndex()]);
					sensors.add(sensor);
				}
			}
			xmlTelemetry.setSensors(sensors);
			config.setTelemetry(xmlTelemetry);
		}

	}

	/**
	 * Opens a thread that watches sensor changes
	 */
	private class TelemetryWatcherThread extends Thread {
		@Override
		public void run() {
			// Exits at once when there is no sensor link or no sensors are configured; it does not
			// start again on its own.
			if (sensorsManager == null) return;
			if (coffeeConfig.getTelemetry() == null || coffeeConfig.getTelemetry().getSensors() == null || coffeeConfig.getTelemetry().getSensors().isEmpty()) {
                Main.logger.debug("No sensor data, no telemetry");
				return;
            }
            try {
				while (!isInterrupted()) {

                    // Polling is skipped while no connection has proven itself with a revision or
                    // ping reply; the loop then just sleeps.
                    if (sensorsManager.isValid()) {
                	    Main.logger.debug("sensorsManager.isValid()");
                        for (XmlSensor sensor : coffeeConfig.getTelemetry().getSensors()) {
                            // Each sensor is queried with a 5 second reply timeout and a 1 second
                            // pause after it. A full pass over n sensors can take up to 6n seconds
                            // before the 3 minute sleep.
                            Map<String, String> response = sensorsManager.send(5000, "rq", Integer.toString(sensor.getId()), "cs", "1");
							if (response != null) {
								// a bit of magic for 10th sensor whose result comes in "raw" value with hex encoding of
								// 2 bytes
								// corresponding to number/16 being the temperature
								if (sensor.getId() == 10) {
									String hex = response.get("raw");
									if (hex != null) {
										byte[] hexBytes = Utils.fromHex(hex);
										if (hexBytes.length >= 2) {
											// The two bytes are read little-endian and divided by
											// 16. For example, bytes 0x90 0x01 give 0x0190 = 400,
											// and 400 / 16 = 25.
											int t = ((hexBytes[0] & 0xFF) | ((hexBytes[1] & 0xFF) << 8)) / 16;
											logger.trace("Sensor #{} ('{}'): {}", sensor.getId(), sensor.getName(), t);
											sensorValues.put(sensor.getId(), new RawSensorValue(sensor.getId(), t, true));
										}
									}
								} else
									// here it's easy: value/error pair
									try {
										// A missing or non-numeric "value" throws
										// NumberFormatException, a kind of
										// IllegalArgumentException, and the sensor keeps its old
										// reading. The reading is valid only when "error" is
										// exactly "0".
										int rawValue = Integer.parseInt(response.get("value"));
										sensorValues.put(sensor.getId(), new RawSensorValue(sensor.getId(), rawValue, "0".equals(response.get("error"))));
										logger.trace("Sensor #{} ('{}'): {}", sensor.getId(), sensor.getName(), rawValue);
									} catch (IllegalArgumentException e) {
										// incorrect response
									}
							} else
								logger.trace("No response for sensor #{} ({})", sensor.getId(), sensor.getName());
                            Thread.sleep(1000);
                        }
                        // notify coffee calibration screen that sensor data is changed
                        try {
                            // findModel is wrapped in a catch because the calibration screen's
                            // model may not exist.
                            Models.findModel(CoffeeCornerCalibrationScreen.CoffeeCalibrationModel.class)
                                    .modelDataChanged(new ModelChangedEvent(1, ModelChangedEvent.CHANGED_STATE));
                        } catch (Exception e) {
                            // it's ok if screen is not there
                        }
                    }
                    // every 3 minutes
                    Thread.sleep(3 * 60 * 1000);
                    // In debug mode, every configured sensor is overwritten with a random value
                    // from 0 to 122, whether or not the board replied.
                    if (PosConfiguration.isDebug()) {
                        // random values for debugging
                        for (XmlSensor sensor : coffeeConfig.getTelemetry().getSensors()) {
                            sensorValues.put(sensor.getId(), new RawSensorValue(sensor.getId(), new Random().nextInt(123), true));
                        }
                        try {
                            Models.findModel(CoffeeCornerCalibrationScreen.CoffeeCalibrationModel.class)
                                    .modelDataChanged(new ModelChangedEvent(1, ModelChangedEvent.CHANGED_STATE));
                        } catch (Exception e) {
                            // it's ok if screen is not there
                        }
                    }
                    Main.logger.debug("sensorsManager sleep 30 sec");
				}
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * Base class for the two ways of connecting to the board. It holds the live SensorThreads,
	 * guarded by their own set's monitor.
	 */
	private abstract class SensorManagerThread extends Thread {
		protected Set<SensorThread>	threads	= new HashSet<>();

		public abstract void shutdown();

		public abstract void disconnected(SensorThread thread);

		/**
		 * True when at least one connection has answered with revision info or a ping reply.
		 */
		public boolean isValid() {
			synchronized (threads) {
				for (SensorThread t : threads)
					if (t.isValid()) return true;
			}
			return false;
		}

		/**
		 * Copies the valid connections under the lock and then sends outside it, so a slow reply
		 * does not block disconnect handling. The first non-null reply wins; with no reply, the
		 * command goes to every valid connection and null is returned.
		 */
		public Map<String, String> send(int timeout, String... command) {
			List<SensorThread> l = new ArrayList<>();
			synchronized (threads) {
				for (SensorThread t : threads)
					if (t.isValid()) l.add(t);
				Main.logger.debug("Alive connections: {}, total connections: {}", l.size(), threads.size());
			}
			for (SensorThread t : l)
				try {
					Map<String, String> res = t.send(timeout, command);
					if (res != null) return res;
				} catch (IOException e) {
					Main.logger.debug("Error sending command " + command + " to " + t.socket.getRemoteSocketAddress(), e);
				}
			return null;
		}
	}

	/**
	 * Keeps at most one outgoing connection: it waits while one exists, and disconnected() wakes
	 * it to reconnect.
	 */
	private class SensorConnectorThread extends SensorManagerThread {
		@Override
		public void run() {
			try {
				while (!isInterrupted()) {
					// Locks this object, then the threads set, in the same order as
					// disconnected(); keep that order when changing either method.
					synchronized (this) {
						while (!threads.isEmpty())
							wait();
					}

					try {
						Socket s = new Socket(coffeeConfig.getTelemetry().getAddress(), coffeeConfig.getTelemetry().getPort());
						synchronized (this) {
							SensorThread t = new SensorThread(this, s);
							synchronized (threads) {
								threads.add(t);
							}
							t.start();
						}
					} catch (IOException e) {
						Main.logger.debug("Error connecting to sensors", e.getLocalizedMessage());
						// Waits 15 seconds between failed connection attempts; an interrupt here
						// ends run via the outer catch.
						sleep(15000);
					}
				}
			} catch (InterruptedException e) {}
		}

		@Override
		public synchronized void disconnected(SensorThread thread) {
			synchronized (threads) {
				threads.remove(thread);
			}
			notifyAll();
		}

		@Override
		public void shutdown() {
			// Stops the reconnect loop first and waits for it to end, so no new connection can
			// appear while the existing ones are being closed.
			interrupt();
			try {
				join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			List<SensorThread> copy;
			synchronized (threads) {
				copy = new ArrayList<>(threads);
			}
			if (!copy.isEmpty()) {
				for (SensorThread t : copy) {
					t.shutdown();
					try {
						t.join();
					} catch (InterruptedException e) {}
				}
			}
		}
	}

	private class SensorAccepterThread extends SensorManagerThread {
		private ServerSocket	socket;

		public SensorAccepterThread() throws IOException {
			// The port is bound here, so a bind failure surfaces in startModule before the thread
			// starts.
			socket = new ServerSocket(coffeeConfig.getTelemetry().getPort());
		}

		@Override
		public void run() {
			// Accepts any number of connections. Closing the server socket in shutdown makes
			// accept throw, and that ends the loop.
			while (!isInterrupted())
				try {
					Socket s = socket.accept();
					Main.logger.debug("Connected possible sensors {}", s.getRemoteSocketAddress());
					SensorThread t = new SensorThread(this, s);
					synchronized (threads) {
						threads.add(t);
						t.start();
					}
				} catch (IOException e) {
					break;
				}
		}

		@Override
		public void shutdown() {
			// Closing each socket makes its reader fail and call disconnected(). That call also
			// locks the threads set, so its removal waits until this loop releases the lock.
			synchronized (threads) {
				for (SensorThread t : threads)
					t.shutdown();
			}
			if (socket != null) try {
				socket.close();
			} catch (IOException e) {}
		}

		@Override
		public void disconnected(SensorThread thread) {
			synchronized (threads) {
				Main.logger.debug("Sensor {} was disconnected", thread.socket.getRemoteSocketAddress());
				threads.remove(thread);
			}
		}
	}

	/**
	 * One connection to the board. It reads frames of the form '@...#' and acknowledges each with
	 * '!'. Its send() blocks on this object's monitor until handleResponse stores a reply.
	 */
	private class SensorThread extends Thread {
		private Socket					socket;
		private SensorManagerThread	manager;
		private Map<String, String>	lastResponse;
		/**
		 * Set from the reader thread and read by other threads without locking.
		 */
		private boolean					valid;
		/**
		 * True while send() is waiting for a reply; the keepalive is held back during that time.
		 */
		private boolean					sending;

		public SensorThread(SensorManagerThread manager, Socket socket) {
			this.socket = socket;
			this.manager = manager;
		}

		public boolean isValid() {
			return valid;
		}

		public void shutdown() {
			if (socket != null) try {
				socket.close();
			} catch (IOException e) {}
		}

		@Override
		public void run() {
			try {
				Main.logger.debug("Established connection with coffee sensors at {}", socket.getRemoteSocketAddress());
				InputStream is = socket.getInputStream();
				OutputStream os = socket.getOutputStream();
				// The 5 second read timeout drives the idle handling in the catch below: buffer
				// reset and keepalive.
				socket.setSoTimeout(5000);
				StringBuilder buffer = new StringBuilder();
				StringBuilder junk = new StringBuilder();
				long lastKeepAlive = System.currentTimeMillis();
				// Parser state: 0 means between frames (bytes are collected as junk), 1 means
				// inside a frame.
				int st = 0;
				while (true) {
					try {
						int b;
						while ((b = is.read()) != -1)
							switch (st) {
								case 0:		// waiting for '@'
									if (b == '@') {
										st = 1;
										if (junk.length() > 0) {
											if (!junk.toString().trim().isEmpty()) Main.logger.debug("Coffee sensor (JUNK) -> {}", junk);
											junk.setLength(0);
										}
									} else
										junk.appendCodePoint(b);
									break;
								case 1:		// waiting for '#'
									if (b == '#') {
										// The frame body is handled before the ack is written; a
										// body that fails to parse is still acknowledged.
										handleResponse(buffer.toString());
										buffer.setLength(0);
										st = 0;
										Main.logger.debug("Coffee sensor <- '!'");
										os.write('!');
									} else
										buffer.appendCodePoint(b);
									break;
							}
						// end of stream
						return;
					} catch (SocketTimeoutException e) {
						// reset all buffers on timeout
						buffer.setLength(0);
						st = 0;
						if (junk.length() > 0) {
							if (!junk.toString().trim().isEmpty()) Main.logger.debug("Coffee sensor (JUNK) -> {}", junk);
							junk.setLength(0);
						}
						// checking if it's time to send a keepalive
						if (System.currentTimeMillis() - lastKeepAlive > 40000) {
							// skip keepalive if there's active sending operation
							synchronized (this) {
								if (!sending) {
									Main.logger.debug("Coffee sensor <- '$'");
									os.write('$');
									lastKeepAlive = System.currentTimeMillis();
								}
							}
						}
					}
				}
			} catch (SocketException e) {
				// nothing special here, just a connection is closed
			} catch (IOException e) {
				Main.logger.debug("I/O error in sensor thread " + socket.getRemoteSocketAddress(), e);
			} finally {
				// Always removes itself from the manager and closes the socket, however the read
				// loop ended.
				Main.logger.debug("Disconnected from {}", socket == null ? null : socket.getRemoteSocketAddress());
				manager.disconnected(this);
				shutdown();
			}
		}

		private void handleResponse(String response) {
			Main.logger.debug("Coffee sensor -> {}", response);
			try {
				Map<String, String> data = new HashMap<>();
				// The body is '&'-separated key=value pairs; for example "value=512&error=0"
				// becomes {value=512, error=0}. A single token without '=' drops the whole frame.
				String[] tokens = response.split("&");
				for (String t : tokens) {
					String[] kv = t.split("=", 2);
					if (kv.length != 2) throw new IllegalArgumentException("Incorrect command token: " + t);
					data.put(kv[0], kv[1]);
				}
				// a `git' value (revision info) or a ping response marks the connection as valid
				if (data.get("git") != null) {
					Main.logger.debug("Received revision info. Connection is valid");
					valid = true;
				} else if (!valid && data.get("ok") != null) {
					Main.logger.debug("Received ping response. Connection is valid");
					valid = true;
				}
				// Even replies that only make the link valid are stored and wake a waiting send().
				synchronized (this) {
					lastResponse = data;
					this.notifyAll();
				}
			} catch (IllegalArgumentException e) {
				Main.logger.debug("Incorrect sensors response", e);
			}
		}

		public Map<String, String> send(int timeout, String... command) throws IOException {
			StringBuilder cmd = new StringBuilder();
			for (int i = 0; i < command.length / 2; i++)
				cmd.append(command[i * 2]).append('=').append(command[i * 2 + 1]).append('&');
			cmd.append("cs=1");
			return send(timeout, cmd.toString());
		}

		private Map<String, String> send(int timeout, String rawCommand) throws IOException {
			synchronized (this) {
				// Holds the monitor while writing and calls wait to release it, so handleResponse
				// can store the reply. With a timeout of 0 the loop never waits, and null comes
				// back unless a reply was already stored.
				lastResponse = null;
				sending = true;
				try {
					String s = "@" + rawCommand + "#";
					Main.logger.debug("Coffee sensor <- {}", s);
					socket.getOutputStream().write(s.getBytes());
					long t = System.currentTimeMillis();
					while (lastResponse == null) {
						// Time left is recomputed after each wake-up, so spurious wake-ups do not
						// stretch the total wait.
						long n = timeout - (System.currentTimeMillis() - t);
						if (n <= 0) break;
						try {
							this.wait(n);
						} catch (InterruptedException e) {
							// Restores the interrupt flag so the calling thread can still see it.
							Thread.currentThread().interrupt();
							break;
						}
					}
					return lastResponse;
				} finally {
					sending = false;
				}
			}
		}
	}

	public CoffeeMachine getCoffeeMachine() {
		return coffeeMachine;
	}

	/**
	 * Replaces the driver used by every later call; startModule sets it on its own.
	 */
	public void setCoffeeMachine(CoffeeMachine coffeeMachine) {
		this.coffeeMachine = coffeeMachine;
	}

	public void openLocker(int door) {
		Main.logger.debug("Try to open the door {}", door);
		if (sensorsManager == null) return;
		// Door n becomes bit n of the "dv" mask, so door 3 sends "8", with "dt" set to "5". The
		// timeout of 0 means no reply is awaited, so the logged result comes from whatever the
		// manager's send returns.
		Main.logger.debug("Result for opened door: {}", sensorsManager.send(0, "dv", Integer.toString(1 << door), "dt", "5"));
	}

	public void lightLEDs(int chMask) {
		Main.logger.debug("Try use LED lights {}", chMask);
		if (sensorsManager == null) return;
		// Sent without waiting for a reply, so the mask reaches every valid connection.
		sensorsManager.send(0, "ld", Integer.toString(chMask));
	}

	/**
	 * Reflects only the configuration flag; a driver that failed to load still counts as
	 * installed.
	 */
	public boolean isInstalled() {
		return coffeeConfig != null && coffeeConfig.isEnabled();
	}

	public boolean isNecta() {
		// Dummy counts as Necta as well as passing the DIGI checks elsewhere, so it exercises both
		// code paths.
		return coffeeMachine instanceof NectaCoffee || coffeeMachine instanceof Dummy || coffeeMachine instanceof NectaPi;
	}

		/**
		 * Cup dispenser calls are handed straight to CupDispenserManager.
		 */
		public CupsDispenser.State getCupsDispenserState() {
		return cupDispenser.getCupsDispenserState();
	}

	public boolean hasCupsDispenser() {
		return cupDispenser.hasCupsDispenser();
	}

	public String getCupsDispenserModel() {
		return cupDispenser.getCupsDispenserModel();
	}

	/**
	 * Based on the loaded driver's class, whereas the 100% check in MakerThread reads the
	 * configuration's isMDB flag instead.
	 */
	public boolean isMDB() {
		return coffeeMachine instanceof CommonMDBCoffee;
	}

	/**
	 * Saves the sensor's current raw reading as its min or max point. It returns the saved value,
	 * or null when there is no driver or the reading is missing or invalid.
	 */
	public Integer saveCalibration(int sensorId, Calibration calibration) {
		if (coffeeMachine == null) {
			logger.warn("Can't calibrate sensor #{} - no coffee machine", sensorId);
			return null;
		}
		Integer value = null;
		// The map is keyed by id, so at most one entry matches and the loop ends at the first
		// match.
		for (RawSensorValue v : sensorValues.values()) {
			if (v.getId() != sensorId) continue;
			if (!v.isValid()) {
				logger.warn("Can't save calibration for sensor #{} - current value is invalid", sensorId);
				return null;
			} else
				value = v.getRawValue();
				break;
		}
		if (value == null) {
			logger.warn("Can't save calibration for sensor #{} - value is not read", sensorId);
			return null;
		}
		try (Connection c = TerminalDatabase.getConnection()) {
			// Delete then insert replaces any earlier point of the same type for this sensor.
			try (PreparedStatement psDelete = c.prepareStatement("delete from  calibrations where id=? and \"type\"=? and device_type='coffee'")) {
				try (PreparedStatement psInsert = c.prepareStatement("insert into calibrations (id, \"type\",device_type, value) values (?,?,'coffee',?)")) {
					psDelete.setInt(1, sensorId);
					psDelete.setString(2, calibration.name());
					psDelete.executeUpdate();
					psInsert.setInt(1, sensorId);
					psInsert.setString(2, calibration.name());
					psInsert.setInt(3, value);
					psInsert.executeUpdate();
					logger.info("Calibration '{}' for sensor #{} (value {}) was saved", calibration, sensorId, value);
				}
			}
		} catch (SQLException e) {
			logger.error("Database error", e);
		}
		return value;
	}

	/**
	 * Builds the display value of each configured sensor from its latest raw reading and its saved
	 * calibration points. The result keeps configuration order.
	 */
	public List<CoffeeSensorValue> getSensorValues() {
		// no coffee machine - return nothing
		if (coffeeMachine == null) return Collections.emptyList();
		// if no sensors in config (hence no telemetry), return nothing
		if (config.getCoffeeMaker().getTelemetry() == null || config.getCoffeeMaker().getTelemetry().getSensors() == null || config.getCoffeeMaker().getTelemetry().getSensors().isEmpty())
			return Collections.emptyList();

		// Works on a snapshot of the readings so the list is built from one consistent set of
		// values.
		Map<Integer, RawSensorValue> rawValues = new HashMap<>();
		for (RawSensorValue v : sensorValues.values())
			rawValues.put(v.getId(), v);

		List<CoffeeSensorValue> result = new ArrayList<>();
		try (Connection c = TerminalDatabase.getConnection()) {
			try (PreparedStatement ps = c.prepareStatement("select value from calibrations where id=? and \"type\"=? and device_type='coffee'")) {
				for (XmlSensor sensor : config.getCoffeeMaker().getTelemetry().getSensors()) {
					RawSensorValue rawValue = rawValues.get(sensor.getId());
					int rw = 0;
					// A sensor with no reading yet shows raw 0 and is reported as not valid.
					if (rawValue != null) rw = rawValue.getRawValue();

					Integer min = null;
					Integer max = null;
					// The same prepared statement is run twice per sensor, once for the min point
					// and once for the max point.
					ps.setInt(1, sensor.getId());
					ps.setString(2, Calibration.min.name());
					try (ResultSet rs = ps.executeQuery()) {
						if (rs.next()) min = rs.getInt(1);
					}
					ps.setString(2, Calibration.max.name());
					try (ResultSet rs = ps.executeQuery()) {
						if (rs.next()) max = rs.getInt(1);
					}
					CoffeeSensorValue csv = null;
					if (min != null && max != null) {
						if (min == max || max - min == 0)
						    csv = new CoffeeSensorValue(sensor.getId(), sensor.getType(), sensor.getName(), 0, rw, min, max, rawValue != null && rawValue.isValid(), false);
						else {
							// Linear scaling from the two calibration points. For example, raw 50
							// with min 20 and max 120 gives (50-20)*100/100 = 30. A raw value
							// outside the range gives below 0 or above 100, since nothing clamps
							// it.
							int v = (rw - min) * 100 / (max - min);
							csv = new CoffeeSensorValue(sensor.getId(), sensor.getType(), sensor.getName(), v, rw, min, max, rawValue != null && rawValue.isValid(), true);
						}
					} else
						csv = new CoffeeSensorValue(sensor.getId(), sensor.getType(), sensor.getName(), 0, rw, min == null ? 0 : min,
								max == null ? 0 : max, rawValue != null && rawValue.isValid(), sensor.getId() == 10);
					result.add(csv);
				}
			}
		} catch (SQLException e) {
			logger.error("Database error", e);
		}
		return result;
	}

	public CupsDispenser getDispenser() {
		return cupDispenser.getDispenser();
	}

	public boolean dispenseCup() throws CupDispenseException {
		return cupDispenser.dispenseCup();
	}

	/**
	 * Each of the three web-hook helpers sends only when its event type is enabled in the sender.
	 * The failure hook also carries the percent reached and the error text.
	 */
	private void sendWHStartCookingCoffee(String orderNumber, DtoShopItem item, String contact) {
        if (whSender.isSendStartCookingCoffee()) {
            whSender.send(orderNumber, item.getOfferId(), contact, WebHooksSender.WebHookStatus.START_COOKING);
        }
    }

    private void sendWHUnsuccessfulFinishCookingCoffee(String orderNumber, DtoShopItem item, String contact, Integer percent, String errorMessage) {
        if (whSender.isSendUnsuccessfulFinishCookingCoffee()) {
            whSender.send(WebHooksSender.endUrl, orderNumber, item.getOfferId(), contact, WebHooksSender.WebHookStatus.UNSUCCESSFUL_FINISH_COOKING, percent, errorMessage);
        }
    }

    public void sendWHSuccessfulFinishCookingCoffee(String orderNumber, DtoShopItem item, String contact) {
        if (whSender.isSendSuccessfulFinishCookingCoffee()) {
            whSender.send(orderNumber, item.getOfferId(), contact, WebHooksSender.WebHookStatus.SUCCESSFUL_FINISH_COOKING);
        }
    }

	/**
	 * The order notice goes to the server as JSON in the notification text, as a normal_mode/ok
	 * event on success.
	 */
	public void sendNormalServerNotification(String orderNumber, String offerId, Integer percent, Boolean isCupDispensed) {
		OrderDataNotice orderData = new OrderDataNotice(orderNumber, offerId, percent);
		orderData.cup_dispensing = isCupDispensed;
		String orderDataStr = new Gson().toJson(orderData);
		serverNotificator.addNotification(LogDeviceRequest.Source.coffee_machine,
				LogDeviceRequest.Event.normal_mode, LogDeviceRequest.Condition.ok,
				orderDataStr);
	}

	/**
	 * Same JSON notice, sent as a warning_mode/error event when a drink fails.
	 */
	public void sendWarningServerNotification(String orderNumber, String offerId, Integer percent, Boolean isCupDispensed) {
		OrderDataNotice orderData = new OrderDataNotice(orderNumber, offerId, percent);
		orderData.cup_dispensing = isCupDispensed;
		String orderDataStr = new Gson().toJson(orderData);
		serverNotificator.addNotification(LogDeviceRequest.Source.coffee_machine,
				LogDeviceRequest.Event.warning_mode, LogDeviceRequest.Condition.error,
				orderDataStr);
	}

	/**
	 * Gson uses these field names as JSON keys, so renaming one changes what the server receives.
	 */
	public static class OrderDataNotice {
		public String orderNumber;
		public String shopItemId;
		public int percent;
		public Boolean cup_dispensing;

		public OrderDataNotice(String orderNumber, String shopItemId, int percent) {
			this.orderNumber = orderNumber;
			this.shopItemId = shopItemId;
			this.percent = percent;
		}
	}

	/**
	 * Pulls the machine's drink code out of the gcode: the word characters after "<prefix>-". For
	 * example, a gcode of "<prefix>-Latte2" yields "Latte2". Each failure also sends an
	 * offline_mode error notice.
	 */
	private String getCoffeeId(DtoShopItemDetails itemDetails) throws CoffeeException {
		String coffeeId = itemDetails.getGcode();
		if (coffeeId == null) {
			serverNotificator.addNotification(    LogDeviceRequest.Source.coffee_machine,
					LogDeviceRequest.Event.offline_mode, LogDeviceRequest.Condition.error,
					"Incorrect item article: " + coffeeId);
			throw new CoffeeMachine.CoffeeException("Incorrect item gcode: " + coffeeId);
		}
		// The driver prefix is inserted into the pattern as written, so the regex treats any
		// special characters in it as pattern syntax.
		Matcher m = Pattern.compile(coffeeMachine.getInfoPrefix() + "\\-(\\w+)").matcher(coffeeId);
		if (!m.find()) {
			serverNotificator.addNotification(    LogDeviceRequest.Source.coffee_machine,
					LogDeviceRequest.Event.offline_mode, LogDeviceRequest.Condition.error,
					"Incorrect/incompatible item Incorrect: " + coffeeId);
			throw new CoffeeException("Incorrect/incompatible item Incorrect: " + coffeeId);
		}
		coffeeId = m.group(1);
		return coffeeId;
	}

	/**
	 * Returns the text between "<prefix>:{" and the next "}" in the item description, for example
	 * "s=2" from "<prefix>:{s=2}". It returns null when either marker is missing.
	 */
	private String getCoffeeParams(DtoShopItemDetails itemDetails) {
		String coffeeParams = null;
		int n1 = itemDetails.getDescription().indexOf(coffeeMachine.getInfoPrefix() + ":{");
		if (n1 != -1) {
			int n2 = itemDetails.getDescription().indexOf("}", n1);
			// The offset skips the prefix plus the two characters ":{".
			if (n2 != -1) coffeeParams = itemDetails.getDescription().substring(n1 + coffeeMachine.getInfoPrefix().length() + 2, n2);
		}
		return coffeeParams;
	}

	/**
	 * True when no WMF order is cooking or a different one is; only WMFMakerThread sets the field
	 * it reads.
	 */
	public boolean isNotCookingCurrentOrder(String orderNumber){
		return currentCookingOrder.isEmpty() || !currentCookingOrder.equals(orderNumber);
	}
}
