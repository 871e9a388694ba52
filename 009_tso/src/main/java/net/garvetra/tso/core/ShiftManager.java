/*
 * Tracks this device's shift on the server and keeps it usable. At start it asks the server for
 * the current shift and closes it if the server says it is older than a day. It then calls
 * openShift and starts a watcher thread. In cashier mode the watcher only raises or clears a
 * notification. In self-service mode it closes expired shifts, sending maintenance results with
 * the close, and opens new ones. shiftId, shiftExpired and shiftOpenTime are shared with callers.
 * openShift, closeShift and kioskPrinterRequiresShiftReopen call notifyAll on this object to wake
 * the watcher from its wait. CashierShiftCheckerAndOpener holds static UI checks for the server
 * and printer shifts.
 */
package net.garvetra.tso.core;

import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.SwingUtilities;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.Utils;
import net.garvetra.tso.config.jaxb.main.XmlRunMode;
import net.garvetra.tso.core.NotificationManager.Marker;
import net.garvetra.tso.core.NotificationManager.Notification;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.TransactionException;
import net.garvetra.tso.core.server.TransactionManager;
import net.garvetra.tso.core.server.req.CloseShiftRequest;
import net.garvetra.tso.core.server.req.CloseShiftRequest.Action;
import net.garvetra.tso.core.server.req.CloseShiftRequest.ActionType;
import net.garvetra.tso.core.server.req.GetCurrentShiftRequest;
import net.garvetra.tso.core.server.req.OpenShiftRequest;
import net.garvetra.tso.core.server.resp.BaseResponse;
import net.garvetra.tso.core.server.resp.CurrentShiftResponse;
import net.garvetra.tso.hw.acquiring.AcquiringException;
import net.garvetra.tso.hw.print.PrintManager;
import net.garvetra.tso.ui.BackgroundOperation;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;

public class ShiftManager implements AppModule, Runnable {

	@UiAutowire private PosConfiguration config;
	@UiAutowire private TransactionManager transactionManager;
	@UiAutowire private NotificationManager notifyManager;
	@UiAutowire private PasswordsManager passwordsManager;
	@UiAutowire private PaysManager paysManager;
	@UiAutowire(requiredOnStart = false) private PrintManager printManager;
	@UiAutowire(requiredOnStart = false) private AcquiringManager acquiringManager;
	
	/**
	 * Server id of the open shift; a value of 0 or less means no shift is open, which
	 * isShiftOpened and closeShift rely on.
	 */
	private int shiftId;
	/**
	 * Set when the server reports a shift older than a day, when the kiosk watcher finds 24 hours
	 * have passed, or when the kiosk printer asks for a reopen; only a successful openShift clears
	 * it.
	 */
	private boolean shiftExpired;
	/**
	 * Opening time in epoch milliseconds, parsed from the server reply; the watchers add 24 hours
	 * to it to find when the shift runs out.
	 */
	private long shiftOpenTime;
	private Thread thread;
	/**
	 * Printer Z report date from kioskPrinterRequiresShiftReopen, sent with the printer close
	 * action when the kiosk closes the shift.
	 */
	private Date lastPrinterZReportDate;
	
	@Override
	public void preStartModule() {
	}

	@Override
	public void startModule() throws ConfigurationException {
		// A shift left open more than a day is closed first, and openShift is then called whether
		// or not a shift was found. The watcher thread starts only if none of these requests
		// failed.
		try {
			CurrentShiftResponse response = (CurrentShiftResponse) transactionManager
					.sendRequest(new GetCurrentShiftRequest(config.getShop().getDeviceId()));
			if (response.result != null) {
				if (response.result.time_opening != null) {
					shiftId = response.result.id;
					try {
						shiftOpenTime = Utils.parseServerShortDateWithTZ(response.result.time_opening).getTime();
					} catch (ParseException e) {
						throw new ConfigurationException("Incorrect server shift open time", e);
					}
					
					if (response.result.activeShiftMoreOneDay) {
						shiftExpired = true;
					}
				}
			}
			
			if (shiftExpired) {
				closeShift(null);
			}
			openShift();
			
			thread = new Thread(this);
			thread.start();
		} catch (TransactionException | SocketTimeoutException e) {
			// A failed request is logged, not rethrown, so startup goes on without the watcher
			// thread; an unparsable opening time instead aborts with ConfigurationException.
			Main.logger.error("Error initializing shift manager", e);
		}
	}

	@Override
	public void stopModule() {
		// Interrupting ends the watcher, either through the loop check in run or through the
		// InterruptedException raised by a pending wait or sleep.
		if (thread != null && thread.isAlive()) {
			thread.interrupt();
		}
		if (config.getRunMode() != XmlRunMode.cashier) {
			return;
		}
	}
	
	public int getShiftId() {
		return shiftId;
	}
	
	/**
	 * Sends the current employee, the PIN digest and an optional list of maintenance results; null
	 * sends none. Without an open shift no request is sent. If the request throws, shiftId keeps
	 * its value so the close can be retried.
	 */
	public void closeShift(List<Action> actions) throws TransactionException, SocketTimeoutException {
		if (shiftId > 0) {
			CloseShiftRequest req = new CloseShiftRequest(shiftId, 
					config.getShop().getDeviceId(), 
					config.getDeviceCodeHash(),
					paysManager.getCurrentEmployee().id, 
					passwordsManager.getEmployeePinDigest(paysManager.getCurrentEmployee()),
					actions);
			transactionManager.sendRequest(req);
		}
		shiftId = 0;
		
		// Wakes the watcher, which may be waiting on this monitor, so it re-evaluates the new
		// state at once.
		synchronized (this) {
			notifyAll();
		}
	}
	
	/**
	 * The open reply is only checked for status; the follow-up query supplies the shift id and
	 * opening time. A rejected open or query throws TransactionException and leaves the fields
	 * unchanged.
	 */
	public void openShift() throws TransactionException {
		BaseResponse response = transactionManager.sendRequest(new OpenShiftRequest(config.getShop().getDeviceId(), 
				config.getDeviceCodeHash(),
				paysManager.getCurrentEmployee().id, 
				passwordsManager.getEmployeePinDigest(paysManager.getCurrentEmployee())));
		if (response.status) {
			CurrentShiftResponse shiftResponse = (CurrentShiftResponse) transactionManager
					.sendRequest(new GetCurrentShiftRequest(config.getShop().getDeviceId()));
			
			if (shiftResponse.status && shiftResponse.result != null) {
				shiftId = shiftResponse.result.id;
				shiftExpired = false;
				try {
					shiftOpenTime = Utils.parseServerShortDateWithTZ(shiftResponse.result.time_opening).getTime();
				} catch (ParseException e) {
					throw new TransactionException("Incorrect server shift open time", e);
				}
			} else {
				throw new TransactionException("Error obtaining current shift");
			}
		} else {
			throw new TransactionException("Error opening shift");
		}
		
		synchronized (this) {
			notifyAll();
		}
	}
	
	public boolean isShiftOpened() {
		return shiftId > 0;
	}
	
	public boolean isShiftExpired() {
		return shiftExpired;
	}
	
	/**
	 * Records the printer's Z report date and marks the shift expired under the monitor, then
	 * wakes the kiosk watcher so it closes and reopens the server shift on its next pass.
	 */
	public void kioskPrinterRequiresShiftReopen(Date lastZReportDate) {
		synchronized (this) {
			lastPrinterZReportDate = lastZReportDate;
			shiftExpired = true;
			notifyAll();
		}
	}
	
	@Override
	public void run() {
		try {
			while (Main.isStarting()) {
				Thread.sleep(2000);
			}
			while (!thread.isInterrupted()) {
				if (config.getRunMode() == XmlRunMode.cashier) {
					watchCashierShifts();
				} else if (config.isYourselfService()) {
					watchKioskShifts();
				}
			}
		} catch (InterruptedException e) {
			
		}
	}
	
	/**
	 * Self-service cycle: closes an expired shift, opens one if none is open, then sleeps until
	 * the shift runs out or a notify arrives.
	 */
	private void watchKioskShifts() throws InterruptedException {
		
		synchronized (this) {
			if (shiftExpired) {
				Main.logger.info("Shift is expired. Closing shift...");
				// Each maintenance step below is recorded as a success or failure Action with its
				// time and error message, so the server learns what ran even when a step fails.
				List<Action> actions = new ArrayList<Action>();
				// The printer close is reported only for a fiscal printer with a known Z report
				// date.
				if (printManager.isInstalled() && printManager.isInFiscalMode() && lastPrinterZReportDate != null) {
					actions.add(new Action(true, 
							lastPrinterZReportDate, ActionType.printerShiftClose, null));
				}
				
				try {
					if (acquiringManager.isAcquiringSupported() && acquiringManager.isSettlementRequired()) {
						acquiringManager.doSettlement();
						actions.add(new Action(true, 
								new Date(), ActionType.pinpadSettlement, null));
					}
				} catch (AcquiringException e) {
					Main.logger.warn("Settlment error", e);
					actions.add(new Action(false, 
							new Date(), ActionType.pinpadSettlement, e.getMessage()));
				}
				
				try {
					passwordsManager.refreshEmployees();
					actions.add(new Action(true, 
							new Date(), ActionType.employeesSync, null));
				} catch (TransactionException e) {
					Main.logger.warn("Employees refresh error", e);
					actions.add(new Action(false, 
							new Date(), ActionType.employeesSync, e.getMessage()));
				}
				
				try {
					paysManager.updatePaymentMethods();
					actions.add(new Action(true, 
							new Date(), ActionType.payTypesSync, null));
				} catch (TransactionException | ConfigurationException e) {
					Main.logger.warn("Payment methods refresh error", e);
					actions.add(new Action(false, 
							new Date(), ActionType.payTypesSync, e.getMessage()));
				}
				
				
				try {
					// An empty list is sent as null. If the close with actions fails, it is
					// retried without them; if that also fails, shiftId stays set, so no new shift
					// is opened and the close is tried again on a later pass.
					closeShift(actions.isEmpty()? null : actions);
				} catch (TransactionException | SocketTimeoutException e) {
					Main.logger.warn("Error closing shift with actions. Trying to close shift without...", e);
					try {
						closeShift(null);
					} catch (TransactionException | SocketTimeoutException e1) {
						Main.logger.error("Error closing shift on server", e1);
					}
				}
			}
			// Runs right after a successful close, and also when an earlier open failed.
			if (!isShiftOpened()) {
				try {
					openShift();
				} catch (TransactionException e) {
					Main.logger.warn("Error opening new shift", e);
				}
			}
			if (isShiftOpened()) {
				// Waits until 24 h after opening. Opened at 08:00 and now 20:00 gives w =
				// 43,200,000 ms (12 h). When the time has already passed, the shift is marked
				// expired so the next cycle closes it; a failed close is retried after one minute.
				long w = (shiftOpenTime + 24 * 60 * 60 * 1000) - System.currentTimeMillis();
				if (w <= 0) {
					if (shiftExpired) {
						wait(1 * 60 * 1000);
					}
					shiftExpired = true;
				} else {
					wait(w);
				}
			} else {
				// No shift could be opened; the open is retried after one minute.
				wait(1 * 60 * 1000);
			}
		}
	}
	
	/**
	 * Cashier cycle: it never closes or opens shifts itself. It only shows or clears the
	 * notification under MARKER and waits for a notify, bounded by the time left in the shift.
	 */
	private void watchCashierShifts() throws InterruptedException {
		synchronized (this) {
			if (isShiftExpired()) {
				notifyManager.replaceNotification(new Notification(
						MARKER, 
						TextResources.getString("msg.server_session_expired"), true));
				wait();
			} else if (isShiftOpened()) {
				notifyManager.removeNotification(MARKER);
				long w = (shiftOpenTime + 24 * 60 * 60 * 1000) - System.currentTimeMillis();
				if (w <= 0) {
					// The 24 hours have passed; unlike the kiosk path this does not mark the shift
					// expired, so the wait lasts until another call notifies.
					wait();
				} else {
					wait(w);
				}
			} else {
				if (!config.isAutoShift()) {
					notifyManager.replaceNotification(new Notification(
							MARKER, TextResources.getString("msg.server_session_close"), true));
				}
				
				// With auto shift no message is shown, because CashierShiftCheckerAndOpener opens
				// the shift from the UI when it is needed.
				wait();
			}
		}
	}
	
	/**
	 * Identifies the shift notification, so replaceNotification keeps a single copy and
	 * removeNotification clears only this one.
	 */
	public static final Marker MARKER = new Marker(1, true);
	
	/**
	 * Static checks the UI runs in cashier mode before work that needs open shifts on both the
	 * server and the fiscal printer.
	 */
	public static class CashierShiftCheckerAndOpener {
		
		/**
		 * These services are looked up once, when the class is first used.
		 */
		static PosConfiguration config = Main.findService(PosConfiguration.class);
		static ShiftManager shiftManager = Main.findService(ShiftManager.class);
		static PrintManager printManager = Main.findService(PrintManager.class);
		static ScreenNavigator navigator = Main.findService(ScreenNavigator.class);
		
		private static final String MSG_SERVER_SESSION_EXPIRED = "msg.server_session_expired";
		private static final String MSG_SERVER_SESSION_CLOSE = "msg.server_session_close";
		private static final String MSG_PRINTER_SHIFT_CLOSED = "msg.printer.shiftClosed";
		private static final String MSG_PRINTER_IS_NOT_OK = "msg.printer.is_not_ok";
		private static final String MSG_PRINTER_SHIFT_EXPIRED = "msg.printer.shiftExpired";
		private static final String CAPTIONS_ERROR = "captions.error";
		private static final String CAPTIONS_SORRY = "captions.sorry";
		private static final String CAPTIONS_CASHIER_AUTO_SHIFT = "captions.cashier.auto_shift";
		
		/**
		 * Returns false after showing an error and navigating back, so the caller stops. Returns
		 * true when both shifts are usable, when not in cashier mode, or when an auto-open was
		 * started in the background. In that last case the open may still fail, and its error
		 * handler navigates back later.
		 */
		public static boolean checkAndOpenNewShift() {
			if (config.getRunMode() == XmlRunMode.cashier) {
				if (shiftManager.isShiftExpired()) {
					MessageBox.show(TextResources.getString(CAPTIONS_ERROR), TextResources.getString(MSG_SERVER_SESSION_EXPIRED), 
							BoxButton.getBtnOk());
					// navigateBack is queued to run after the current event finishes.
					SwingUtilities.invokeLater(() -> navigator.navigateBack());
					return false;
				} else if (!shiftManager.isShiftOpened()) {
					if (!config.isAutoShift()) {
						MessageBox.show(TextResources.getString(CAPTIONS_ERROR), TextResources.getString(MSG_SERVER_SESSION_CLOSE), 
								BoxButton.getBtnOk());
						SwingUtilities.invokeLater(() -> navigator.navigateBack());
						return false;
					} else {
						autoOpenServerShift();
					}
				}
				
				if (printManager.isInFiscalMode()) {
					// Printer checks apply only in fiscal mode. An expired printer shift always
					// blocks, while a closed one is opened automatically when auto shift is on.
					if (printManager.isShiftExpired() || !printManager.isShiftOpened()) {
						if (printManager.isShiftExpired()) {
							// The printer-specific reason is passed as an argument into the
							// general printer-not-ok text.
							MessageBox.show(TextResources.getString(CAPTIONS_ERROR), TextResources.getString(MSG_PRINTER_IS_NOT_OK,
									TextResources.getString(MSG_PRINTER_SHIFT_EXPIRED)), 
									BoxButton.getBtnOk());
							SwingUtilities.invokeLater(() -> navigator.navigateBack());
							return false;
						} else if (!config.isAutoShift()) {
							MessageBox.show(TextResources.getString(CAPTIONS_ERROR), TextResources.getString(MSG_PRINTER_IS_NOT_OK,
									TextResources.getString(MSG_PRINTER_SHIFT_CLOSED)), 
									BoxButton.getBtnOk());
							SwingUtilities.invokeLater(() -> navigator.navigateBack());
							return false;
						} else {
							autoOpenPrinterShift();
						}
					}
				}
			}
			return true;
		}
		
		/**
		 * Opens the server shift off the Swing thread; success needs no action because openShift
		 * itself updates the fields and notifies the watcher.
		 */
		private static void autoOpenServerShift() {
			BackgroundOperation.runBackground(new BackgroundOperation<Void>() {
				@Override
				public Void run() throws Exception {
					shiftManager.openShift();
					return null;
				}

				@Override
				public void success(Void value) {
					
				}

				@Override
				public void exception(Exception e) {
					MainFrame.displayErrorMessage(TextResources.getString(CAPTIONS_CASHIER_AUTO_SHIFT), e);
					navigator.navigateBack();
				}
			});
		}
		
		protected static void autoOpenPrinterShift() {
			BackgroundOperation.runBackground(new BackgroundOperation<Void>() {
				@Override
				public Void run() throws Exception {
					// The printer state is checked again on the background thread, since it may
					// have changed after the check that scheduled this.
					if (printManager.isInFiscalMode() && !printManager.isShiftOpened()) {
						printManager.openShift();
					}
					return null;
				}

				@Override
				public void success(Void value) {
					
				}

				@Override
				public void exception(Exception e) {
					MainFrame.displayErrorMessage(TextResources.getString(CAPTIONS_CASHIER_AUTO_SHIFT), e);
					navigator.navigateBack();
				}
			});
		}
	}
}
