/*
 * Runs the kiosk's bill validator and coin acceptor. Drivers are loaded by reflection from
 * configuration, and a watcher thread per device polls its state and turns each change into a
 * server notification. Drivers call back into this class when cash is credited, and each bill or
 * coin is logged as a row in cashed_bills. The count of uncollected rows against the configured
 * capacity gives the stacker load percentages. Credits reach the wallet and the listeners, except
 * in change-storing mode, where notes only feed the recycler. Collection stamps every uncollected
 * row and prints a report. preStartModule must run before startModule because it resolves the
 * services that everything else uses.
 */
package net.garvetra.tso.hw.cashin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.config.jaxb.main.XmlCashIn;
import net.garvetra.tso.config.jaxb.main.XmlCoinAcceptor;
import net.garvetra.tso.config.jaxb.main.XmlRunMode;
import net.garvetra.tso.core.CashInController;
import net.garvetra.tso.core.CashInListener;
import net.garvetra.tso.core.ChangeDispenserManager;
import net.garvetra.tso.core.MoneyDispenser;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.core.ProgressWindow;
import net.garvetra.tso.core.ServerNotificator;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.TerminalDatabase;
import net.garvetra.tso.core.WalletManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.req.LogDeviceRequest.Condition;
import net.garvetra.tso.core.server.req.LogDeviceRequest.Event;
import net.garvetra.tso.core.server.req.LogDeviceRequest.Source;
import net.garvetra.tso.dto.PayInDeviceType;
import net.garvetra.tso.dto.PayoutDeviceType;
import net.garvetra.tso.hw.cashin.CashInDriver.State;
import net.garvetra.tso.hw.coinacceptor.CoinAcceptorDriver;
import net.garvetra.tso.hw.print.PrintManager;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.BoxButton.BoxButtonType;
import net.garvetra.tso.ui.components.MessageBox;

/**
 * Module managing cash bills and coins acceptors
 */
public class CashInManager implements AppModule, CashInController, MoneyDispenser {

	private ProgressWindow progress;
	private ServerNotificator notificator;
	private PosConfiguration config;
	private CashInDriver cashInDevice;
	private CoinAcceptorDriver coinsDriver;
	private CashInWatcher cashInWatcher;
	private CoinsWatcher coinsWatcher;
	/**
	 * Listeners are kept in a HashSet, so adding the same listener twice registers it once, and
	 * notification order is unspecified.
	 */
	private Set<CashInListener> listeners = new HashSet<>();
	private WalletManager wallet;
	private TerminalDatabase database;
	private XmlCashIn xmlCashIn;
	/**
	 * Set while the collection question is being handled so that repeated cassette-removal events
	 * do not open a second dialog.
	 */
	private boolean inkassoDlg;
	private PrintManager printManager;
	private ShopManager shopManager;
	private ChangeDispenserManager changeManager;
	/**
	 * Filled only by getPayOutValues; until that runs, getPayOutCurrency returns null.
	 */
	private Currency currency;
	/**
	 * When true, inserted notes go to the recycler as change stock and are not credited to the
	 * wallet.
	 */
	private boolean storeChangeOnlyMode;
	private XmlCoinAcceptor xmlCoins;
	
	@Override
	public void preStartModule() {
		// Every collaborator is looked up here once; startModule, the driver callbacks and the
		// watcher threads rely on these fields being set.
		progress = Main.findService(ProgressWindow.class);
		notificator = Main.findService(ServerNotificator.class);
		config = Main.findService(PosConfiguration.class);
		wallet = Main.findService(WalletManager.class);
		database = Main.findService(TerminalDatabase.class);
		printManager = Main.findService(PrintManager.class);
		shopManager = Main.findService(ShopManager.class);
		changeManager = Main.findService(ChangeDispenserManager.class);

		// Two steps, matching the two stepIt calls in startModule, which happen whether or not a
		// device is configured.
		progress.addSteps(2);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void startModule() throws ConfigurationException {
		xmlCashIn = config.getCashIn();
		xmlCoins = config.getCoinAcceptor();
		if (xmlCashIn != null && config.getRunMode() == XmlRunMode.kiosk) {
			progress.setProgressText(this, TextResources.getString("progress.init_cashin"));
			try {
				// The configured driver name is appended to the drivers package, and the class
				// must have a public constructor taking XmlCashIn.
				Class<CashInDriver> driverClass = (Class<CashInDriver>) Class
						.forName("net.garvetra.tso.hw.cashin.drivers." + xmlCashIn.getDriverClassName());
				cashInDevice = driverClass.getConstructor(XmlCashIn.class).newInstance(xmlCashIn);
				// The listener is attached before open, so any callback raised during opening
				// already reaches this manager.
				cashInDevice.setListener(this);
				cashInDevice.open();
				// The watcher only starts after a successful open; any exception above leaves
				// cashInDevice null and no thread running.
				cashInWatcher = new CashInWatcher();
				cashInWatcher.start();

			} catch (ClassNotFoundException e) {
				Main.logger.warn("Cash in validator driver {} not found", xmlCashIn.getDriverClassName());
				cashInDevice = null;
			} catch (Exception e) {
				Main.logger.warn("Error initializing cash in validator device", e);
				cashInDevice = null;
			}
			// A configured validator that failed to load or open is reported once as a
			// warning-mode error.
			if (cashInDevice == null) {
				notificator.addNotification(Source.bill_acceptor, Event.warning_mode, Condition.error);
			}
		}
		progress.stepIt();
		if (xmlCoins != null && config.getRunMode() == XmlRunMode.kiosk) {
			progress.setProgressText(this, TextResources.getString("progress.init_coinin"));
			// Same load, open and watch sequence as for the validator, using the coin acceptor
			// drivers package and an XmlCoinAcceptor constructor.
			try {
				Class<CoinAcceptorDriver> driverClass = (Class<CoinAcceptorDriver>) Class
						.forName("net.garvetra.tso.hw.coinacceptor.drivers." + xmlCoins.getDriverClassName());
				coinsDriver = driverClass.getConstructor(XmlCoinAcceptor.class).newInstance(xmlCoins);
				coinsDriver.setListener(this);
				coinsDriver.open();
				coinsWatcher = new CoinsWatcher();
				coinsWatcher.start();

			} catch (ClassNotFoundException e) {
				Main.logger.warn("Coins acceptor driver {} not found", xmlCoins.getDriverClassName());
				coinsDriver = null;
			} catch (Exception e) {
				Main.logger.warn("Error initializing coins acceptor device", e);
				coinsDriver = null;
			}
			if (coinsWatcher == null) {
				notificator.addNotification(Source.coins_acceptor, Event.warning_mode, Condition.error);
			}
		}
		progress.stepIt();
	}
	
	@Override
	public List<BigDecimal> getPayOutValues() {
		// Only a validator with a note recycler can pay out; null tells the caller there are no
		// bill payout denominations.
		if (cashInDevice == null || !(cashInDevice instanceof CashInDriver.NoteRecyclable)) {
			return null;
		}
		if (xmlCashIn.getCurrencies() == null || xmlCashIn.getCurrencies().isEmpty()) {
			return null;
		}
		// Only the first configured currency and its recycled denominations are used.
		if (xmlCashIn.getCurrencies().get(0).getRecycled() == null || xmlCashIn.getCurrencies().get(0).getRecycled().isEmpty()) {
			return null;
		}
		List<BigDecimal> result = new ArrayList<>();
		currency = Currency.getInstance(xmlCashIn.getCurrencies().get(0).getCode());
		for (String v : xmlCashIn.getCurrencies().get(0).getRecycled()) {
			// Each denomination string is scaled to the currency's fraction digits, e.g. "5" in a
			// currency with 2 digits becomes 5.00.
			BigDecimal denom = new BigDecimal(v).setScale(currency.getDefaultFractionDigits(), RoundingMode.HALF_EVEN);
			result.add(denom);
		}
		return result;
	}
	
	@Override
	public Currency getPayOutCurrency() {
		return currency;
	}
	
	@Override
	public int dispense(BigDecimal value, int count) {
		if (cashInDevice == null || !(cashInDevice instanceof CashInDriver.NoteRecyclable)) {
			return 0;
		}
		return ((CashInDriver.NoteRecyclable)cashInDevice).payout(value, count);
	}
	
	@Override
	public PayoutDeviceType getPayoutDeviceType() {
		return PayoutDeviceType.billValidator;
	}
	
	@Override
	public String getName() {
		if (cashInDevice == null) {
			return null;
		}
		return cashInDevice.getModelName();
	}
	
	@Override
	public void stopModule() {
		// The watcher leaves its loop when interrupted, because sleep throws InterruptedException;
		// the join waits at most 5 seconds so shutdown cannot hang.
		if (cashInWatcher != null && cashInWatcher.isAlive()) {
			cashInWatcher.interrupt();
			try {
				cashInWatcher.join(5000);
			} catch (InterruptedException e) {
				// Restores the interrupt flag of the thread running stopModule instead of
				// swallowing it.
				Thread.currentThread().interrupt();
			}
			cashInWatcher = null;
		}
		if (cashInDevice != null) {
			// The device is closed only after its watcher has been stopped or given up on, so the
			// watcher does not poll a closed device once it has ended.
			cashInDevice.close();
		}
		if (coinsWatcher != null && coinsWatcher.isAlive()) {
			coinsWatcher.interrupt();
			try {
				coinsWatcher.join(5000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			coinsWatcher = null;
		}
		if (coinsDriver != null) {
			coinsDriver.close();
		}
	}

	/**
	 * Enable or disable cash input for current wallet
	 * 
	 * @param enable true to enable cash input, false to disable it
	 */
	public void enableCashInput(boolean enable) {
		if (cashInDevice != null) {
			Main.logger.info("{} cash input for bill validator...", enable ? "Enabling" : "Disabling");
			// Any normal enable or disable ends change-storing mode, so later credits go to the
			// wallet again; the coin acceptor has no such mode.
			storeChangeOnlyMode = false;
			cashInDevice.enableCashInput(enable);
		}
		if (coinsDriver != null) {
			Main.logger.info("{} cash input for coins acceptor...", enable ? "Enabling" : "Disabling");
			coinsDriver.enableCashInput(enable);
		}
	}
	
	/**
	 * Enable storing notes into recycler to re-use it later as payout credits
	 */
	public void enablePayoutStoring() {
		// Change storing applies only to a recycling validator; the coin acceptor stays as it was.
		if (cashInDevice != null && cashInDevice instanceof CashInDriver.NoteRecyclable) {
			Main.logger.info("Enable cash input for change storing...");
			storeChangeOnlyMode = true;
			cashInDevice.enableCashInput(true);
		}
	}
	
	public void disablePayoutStoring() {
		if (cashInDevice != null && cashInDevice instanceof CashInDriver.NoteRecyclable) {
			Main.logger.info("Disable cash input for change storing...");
			storeChangeOnlyMode = false;
			cashInDevice.enableCashInput(false);
		}
	}
	
	/**
	 * True between enablePayoutStoring and the next disablePayoutStoring or enableCashInput call.
	 */
	public boolean isEnteringCashForPayout() {
		return storeChangeOnlyMode;
	}
	
	/**
	 * Counts the rows for one device type that have not been stamped by a collection; returns 0 if
	 * the query yields no row.
	 */
	private int getCachedInBillsNumber(Connection conn, PayInDeviceType device) throws SQLException {
		try (PreparedStatement stmt = conn.prepareStatement("select count(1) from cashed_bills where collected_time is null and device_type=?");) {
			stmt.setInt(1, device.getDbType());
			try (ResultSet rs = stmt.executeQuery()) {
				if (rs.next()) {
					return rs.getInt(1);
				}
			}
		}
		return 0;
	}

	@Override
	public void cashCredited(Currency currency, BigDecimal amount, PayInDeviceType device) {
		Main.logger.info("Bill/coin {} {} inserted into {}", currency, amount, device);
		int capacity = 0;
		// Any other device type leaves capacity at 0, which disables both logging and load
		// tracking below.
		switch (device) {
		case billValidator:
			capacity = xmlCashIn.getCapacity();
			break;
		case coinAcceptor:
			capacity = xmlCoins.getCapacity();
			break;
		}
		try (Connection conn = TerminalDatabase.getConnection();) {
			// Integer percentages taken before and after the insert. Example: capacity 200 with 99
			// rows gives 49, and the new row makes 100 rows, which gives 50.
			int loadPercentsBefore = capacity == 0 ? 0 : getCachedInBillsNumber(conn, device) * 100 / capacity;
			// With no configured capacity, nothing is logged, so these rows never count toward
			// load or appear in a collection report.
			if (capacity > 0) {
				try (PreparedStatement pstmt = conn.prepareStatement("insert into cashed_bills (currency, amount, cashed_time, device_type) values (?,?,?,?)");) {
					pstmt.setString(1, currency.getCurrencyCode());
					pstmt.setBigDecimal(2, amount);
					pstmt.setTimestamp(3, new Timestamp(new Date().getTime()));
					pstmt.setInt(4, device.getDbType());
					pstmt.executeUpdate();
				}
			}
			int loadPercentsAfter = capacity == 0 ? 0 : getCachedInBillsNumber(conn, device) * 100 / capacity;
			// At most one threshold is reported per credit: the first one crossed. With capacity
			// 2, going from 1 to 2 rows moves from 50 to 100, so only 75% is sent.
			int loads[] = { 50, 75, 90};
			for (int load : loads) {
				if (loadPercentsBefore < load && loadPercentsAfter >= load) {
					notificator.addNotification(device == PayInDeviceType.billValidator ? Source.bill_acceptor : Source.coin_acceptor, 
							Event.load_cash_stacker, Condition.ok, String.format("%d%%", load));
					break;
				}
			}
		} catch (SQLException e) {
			// A database failure is only logged; the credit below still proceeds, so the customer
			// is not short-changed.
			Main.logger.error("FATAL! Couldn't log added bill/coin to the database!");
		}
		// The row is still logged above, so notes stored for change count toward stacker load and
		// later collection.
		if (storeChangeOnlyMode) {
			// Do not account this credit to the wallet
			return;
		}
		wallet.addCredit(currency, amount);
		// Listeners run on the Swing event thread, and each call is guarded so one failing
		// listener does not stop the rest.
		SwingUtilities.invokeLater(() -> {
			for (CashInListener l : listeners) {
				try {
					l.cashInserted(currency, amount);
				} catch (Exception e) {
					Main.logger.error("Unexpected exception", e);
				}
			}
		});
	}
	
	@Override
	public void cashStoredInPayout(Currency currency, BigDecimal value, PayoutDeviceType payoutDeviceType) {
		// Each stored note adds one unit of that value to the change stock for the given payout
		// device.
		changeManager.changeAvailableForPayOut(currency, value, 1, payoutDeviceType);
		// In change-storing mode, input stops once the recycled note count reaches the configured
		// recycler limit; the mode flag itself stays set.
		if (storeChangeOnlyMode && changeManager.getRecycleNotesCount(PayoutDeviceType.billValidator) >= xmlCashIn.getRecycler()) {
			// Recycler is full, so disable money inserting for payout
			cashInDevice.enableCashInput(false);
			Main.logger.info("Recycler is full. No more notes can be added");
		}
	}

	public void addListener(CashInListener l) {
		listeners.add(l);
	}

	/**
	 * Returns whether cash input is available for now
	 * 
	 * @return true if one of cash input devices (or both) is working and allowed to accept money, false if all of them are unavailable
	 */
	public boolean isCashInAvailable() {
		// Returns false at once when neither device was opened.
		if (cashInDevice == null && coinsDriver == null) {
			return false;
		}
		State st1 = cashInDevice == null ? State.not_connected : cashInDevice.getDeviceState();
		State st2 = coinsDriver == null ? State.not_connected : coinsDriver.getDeviceState();
		// A disabled device still counts as available because it works and can be enabled; only
		// the other states mean it cannot take cash.
		return st1 == State.ready || st1 == State.disabled || st2 == State.ready || st2 == State.disabled;
	}
	
	public boolean isValidatorReady() {
		if (cashInDevice == null ) {
			return false;
		}
		State st = cashInDevice == null ? State.not_connected : cashInDevice.getDeviceState();
		return st == State.ready || st == State.disabled;
	}
	
	public boolean isCoinAcceptorReady() {
		if (coinsDriver == null) {
			return false;
		}
		State st = coinsDriver == null ? State.not_connected : coinsDriver.getDeviceState();
		return st == State.ready || st == State.disabled;
	}
	
	public State getValidatorState() {
		if (cashInDevice == null) {
			return State.not_connected;
		}
		return cashInDevice.getDeviceState();
	}
	
	public State getCoinAcceptorState() {
		if (coinsDriver == null) {
			return State.not_connected;
		}
		return coinsDriver.getDeviceState();
	}

	public String getValidatorModel() {
		if (cashInDevice == null) {
			return null;
		}
		return cashInDevice.getModelName();
	}

	public String getCoinAcceptorModel() {
		if (coinsDriver == null) {
			return null;
		}
		return coinsDriver.getModelName();
	}
	
	public boolean isValidatorInstalled() {
		// Reports whether a driver is configured, not whether it loaded or is working.
		return xmlCashIn != null && xmlCashIn.getDriverClassName() != null;
	}
	
	public boolean isCoinAcceptorInstalled() {
		return xmlCoins != null && xmlCoins.getDriverClassName() != null;
	}
	
	/**
	 * Polls the validator once per second and notifies the server only when the state changes; it
	 * first reports the current stacker load.
	 */
	private class CashInWatcher extends Thread {
		public CashInWatcher() {
			super("Cash in watcher");
		}

		@Override
		public void run() {
			Main.logger.info("Cash in device watcher thread started");
			// Starting from ready means an initial ready state sends nothing, while any other
			// first state is reported on the first poll.
			CashInDriver.State oldState = CashInDriver.State.ready;

			try {
				// Waits in 5-second steps until application startup has finished before touching
				// the database or notifier.
				while (Main.isStarting()) {
					sleep(5000);
				}
				try (Connection conn = TerminalDatabase.getConnection();) {
					// Initial load uses the same integer percentage as cashCredited, with 0 when
					// no capacity is configured.
					int initialLoad = xmlCashIn.getCapacity() == 0 ? 0
							: getCachedInBillsNumber(conn, PayInDeviceType.billValidator) * 100 / xmlCashIn.getCapacity();
					notificator.addNotification(Source.bill_acceptor, Event.load_cash_stacker, Condition.ok, 
							String.format("%d%%", initialLoad));
				} catch (SQLException e) {
					Main.logger.error("DB error", e);
				}
				while (!isInterrupted()) {
					sleep(1000);
					CashInDriver.State state = cashInDevice.getDeviceState();
					if (state != oldState) {
						switch (state) {
						case ready:
						case disabled:
							notificator.addNotification(Source.bill_acceptor, Event.normal_mode, Condition.ok);
							break;
						case failure:
						case not_connected:
							notificator.addNotification(Source.bill_acceptor, Event.warning_mode, Condition.error);
							break;
						case jammed:
							notificator.addNotification(Source.bill_acceptor, Event.warning_mode, Condition.jammed_note);
							break;
						case cassete_full:
							notificator.addNotification(Source.bill_acceptor, Event.warning_mode, Condition.full_cash_stacker);
							break;
						case cassete_removed:
							notificator.addNotification(Source.bill_acceptor, Event.remove_cash_stacker, Condition.removed_cash_stacker);
							// The collection question must run on the Swing thread, so it is
							// queued rather than shown from the watcher.
							SwingUtilities.invokeLater(() -> {
								askIfInkasso();
							});
							break;
						}
						oldState = state;
					}
				}
			} catch (InterruptedException e) {
			}
			Main.logger.info("Cash in device watcher thread stopped");
		}
	}

	/**
	 * Same polling and change reporting as the validator watcher, but with no initial load report
	 * and no cassette-removal handling.
	 */
	private class CoinsWatcher extends Thread {
		public CoinsWatcher() {
			super("Coins acceptor watcher");
		}

		@Override
		public void run() {
			Main.logger.info("Coins acceptor watcher thread started");
			CashInDriver.State oldState = CashInDriver.State.ready;

			try {
				while (Main.isStarting()) {
					sleep(5000);
				}
				while (!isInterrupted()) {
					sleep(1000);
					CashInDriver.State state = coinsDriver.getDeviceState();
					if (state != oldState) {
						switch (state) {
						case ready:
						case disabled:
							notificator.addNotification(Source.coins_acceptor, Event.normal_mode, Condition.ok);
							break;
						case failure:
						case not_connected:
							notificator.addNotification(Source.coins_acceptor, Event.warning_mode, Condition.error);
							break;
						case jammed:
							notificator.addNotification(Source.coins_acceptor, Event.warning_mode, Condition.jammed_note);
							break;
						case cassete_full:
							notificator.addNotification(Source.coins_acceptor, Event.warning_mode, Condition.full_cash_stacker);
							break;
						}
						oldState = state;
					}
				}
			} catch (InterruptedException e) {
			}
			Main.logger.info("Coins acceptor watcher thread stopped");
		}
	}
	
	/**
	 * Asks the operator whether the removed cassette means a collection and runs it on a yes
	 * answer; the finally block clears the guard even if the dialog or collection throws.
	 */
	private void askIfInkasso() {
		if (inkassoDlg) {
			return;
		}
		inkassoDlg = true;
		try {
			if (BoxButtonType.yes == MessageBox.show(TextResources.getString("captions.inkasso"), TextResources.getString("msg.inkasso"), 
					BoxButton.getBtnYes(), BoxButton.getBtnNo())) {
				doInkasso();
			}
		} finally {
			inkassoDlg = false;
		}
	}
	
	/**
	 * Returns notes cache utilization for bill validator
	 * 
	 * @return -1 for undefined, otherwise load in percents
	 */
	public int getValidatorLoadFactor() {
		int nBills = 0;
		try (Connection c = TerminalDatabase.getConnection();) {
			try (Statement stmt = c.createStatement()) {
				try (ResultSet rs = stmt.executeQuery("select count(1) from cashed_bills where collected_time is null and device_type=1")) {
					if (rs.next()) {
						nBills = rs.getInt(1);
					}
				}
			}
		} catch (SQLException e) {
			return -1;
		}
		if (nBills == 0) {
			return 0;
		}
		if (xmlCashIn != null && xmlCashIn.getCapacity() > 0) {
			return nBills * 100 / xmlCashIn.getCapacity();
		}
		return -1;
	}

	/**
	 * Returns coin cache utilization
	 * 
	 * @return -1 for undefined, otherwise load in percents
	 */
	public int getCoinAcceptorLoadFactor() {
		int nCoins = 0;
		try (Connection c = TerminalDatabase.getConnection();) {
			try (Statement stmt = c.createStatement()) {
				try (ResultSet rs = stmt.executeQuery("select count(1) from cashed_bills where collected_time is null and device_type=2")) {
					if (rs.next()) {
						nCoins = rs.getInt(1);
					}
				}
			}
		} catch (SQLException e) {
			return -1;
		}
		if (nCoins == 0) {
			return 0;
		}
		if (xmlCoins != null && xmlCoins.getCapacity() > 0) {
			return nCoins * 100 / xmlCoins.getCapacity();
		}
		return -1;
	}
	
	/**
	 * Performs a collection. Recycler notes go to the cash box, per-denomination counts and
	 * per-currency totals of all uncollected rows are gathered into template fields, every such
	 * row is stamped as collected, and the service.inkasso document is printed.
	 */
	public void doInkasso() {
		if (cashInDevice != null && cashInDevice instanceof CashInDriver.NoteRecyclable) {
			// Input stays disabled after emptying the recycler; this method does not re-enable it.
			cashInDevice.enableCashInput(false);
			((CashInDriver.NoteRecyclable)cashInDevice).moveNotesToCashBox();
			changeManager.resetPayoutCounter(PayoutDeviceType.billValidator);
		}
		Map<String, String> fields = new HashMap<>();
		fields.put("shop.name", shopManager.getShopName());
		fields.put("point.id", Integer.toString(config.getShop().getDeviceId()));
		fields.put("date", DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, config.getMainLocale()).format(new Date()));
		try (Connection conn = TerminalDatabase.getConnection()) {
			// Collect notes counts per denomination
			try (PreparedStatement pstmt = conn.prepareStatement("select count(1), amount, currency from cashed_bills where collected_time is null group by amount, currency order by amount")) {
				try (ResultSet rs = pstmt.executeQuery()) {
					NumberFormat numberFormat = NumberFormat.getCurrencyInstance(config.getMainLocale());
					int nRow = 0;
					while (rs.next()) {
						++nRow;
						String prefix = "bills." + nRow + ".";
						// The formatter's currency is switched per row, so mixed currencies are
						// each formatted with their own symbol.
						numberFormat.setCurrency(Currency.getInstance(rs.getString(3)));
						fields.put(prefix + "value", numberFormat.format(rs.getBigDecimal(2)));
						fields.put(prefix + "count", Integer.toString(rs.getInt(1)));
					}
					fields.put("bills.count", Integer.toString(nRow));
				}
			}
			// Calculate total sum result
			try (PreparedStatement pstmt = conn.prepareStatement("select sum(amount), currency from cashed_bills where collected_time is null group by currency")) {
				try (ResultSet rs = pstmt.executeQuery()) {
					NumberFormat numberFormat = NumberFormat.getNumberInstance(config.getMainLocale());
					int nRow = 0;
					while (rs.next()) {
						++nRow;
						String prefix = "totals." + nRow + ".";
						Currency c = Currency.getInstance(rs.getString(2));
						BigDecimal total = rs.getBigDecimal(1);
						numberFormat.setMaximumFractionDigits(c.getDefaultFractionDigits());
						numberFormat.setMinimumFractionDigits(c.getDefaultFractionDigits());
						fields.put(prefix + "currency", c.getCurrencyCode());
						fields.put(prefix + "value", numberFormat.format(total));
					}
					// Tells the template how many totals entries exist, just as bills.count does
					// for denominations.
					fields.put("totals.count", Integer.toString(nRow));
				}
			}
			// Stamping resets the counts that the load factors and threshold notifications use, so
			// the next insert starts from an empty stacker.
			try (PreparedStatement pstmt = conn.prepareStatement("update cashed_bills set collected_time=? where collected_time is null")) {
				pstmt.setTimestamp(1, new Timestamp(new Date().getTime()));
				pstmt.executeUpdate();
			}
			// Printing comes after the stamp; a database error anywhere above skips both the stamp
			// and the print.
			printManager.printDocument("service.inkasso", fields);
		} catch (SQLException e) {
			Main.logger.error("Database error!", e);
		}
	}
}
