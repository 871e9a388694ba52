/*
 * Reports the device's state to the server from a background thread. startModule starts the
 * thread, which waits until application start-up has ended. It then sends one device-info request
 * with the OS, Java version, application version and the models of the printer, bill acceptor and
 * pin pad. After that it sends queued log requests one at a time until it is interrupted.
 * addNotification only enqueues a request, so callers never wait for the network.
 */
package net.garvetra.tso.core;

import static net.garvetra.tso.Main.logger;

import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.TransactionException;
import net.garvetra.tso.core.server.TransactionManager;
import net.garvetra.tso.core.server.req.LogDeviceRequest;
import net.garvetra.tso.core.server.req.LogDeviceRequest.Condition;
import net.garvetra.tso.core.server.req.LogDeviceRequest.Event;
import net.garvetra.tso.core.server.req.LogDeviceRequest.Source;
import net.garvetra.tso.core.server.req.UpdateDeviceInfoRequest;
import net.garvetra.tso.core.server.req.UpdateDeviceInfoRequest.CashinInfo;
import net.garvetra.tso.core.server.req.UpdateDeviceInfoRequest.PinPadInfo;
import net.garvetra.tso.core.server.req.UpdateDeviceInfoRequest.PrinterInfo;
import net.garvetra.tso.hw.cashin.CashInManager;
import net.garvetra.tso.hw.print.PrintManager;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;

public class ServerNotificator implements AppModule {

	private ServerNotificationThread serverNotifyThread;
	/**
	 * Unbounded queue: add never blocks. addNotification fills it and only the notification thread
	 * takes from it.
	 */
	private LinkedBlockingQueue<LogDeviceRequest> serverNotificationsQueue = new LinkedBlockingQueue<>();

	@UiAutowire
	private PosConfiguration config;
	@UiAutowire
	private TransactionManager transactionManager;

	@Override
	public void preStartModule() {
		
	}

	@Override
	public void startModule() throws ConfigurationException {
		serverNotifyThread = new ServerNotificationThread();
		serverNotifyThread.start();
	}

	/**
	 * Interrupts the thread and waits up to 5 seconds for it to end; if this thread is interrupted
	 * while waiting, its interrupt status is set again.
	 */
	@Override
	public void stopModule() {
		if (serverNotifyThread != null && serverNotifyThread.isAlive()) {
			serverNotifyThread.interrupt();
			try {
				serverNotifyThread.join(5000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	public class ServerNotificationThread extends Thread {
		
		public ServerNotificationThread() {
			super("Server notifications thread");
		}
		
		@Override
		public void run() {
			logger.info("Server notifications thread started");
			try {
				//wait until application done start
				while (Main.isStarting())
					Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
			
			UpdateDeviceInfoRequest.OsInfo osInfo = new UpdateDeviceInfoRequest.OsInfo(String.format("%s %s/%s", 
					System.getProperty("os.name"), System.getProperty("os.version"), System.getProperty("os.arch")), 
					System.getProperty("java.version"));
			
			PrintManager printerManager = Main.findService(PrintManager.class);
			PrinterInfo printerInfo = null;
			CashinInfo cashinInfo = null;
			PinPadInfo pinpadInfo = null;
			// For each device the known model is reported. If the device is installed but has no
			// model, "UNKNOWN" is reported and an error notification is queued, which goes out
			// after the device info; if neither holds, that device is reported as null.
			if (printerManager != null) {
				if (printerManager.getPrinterModel() != null)
					printerInfo = new PrinterInfo(printerManager.getPrinterModel());
				else if (printerManager.isInstalled()) {
					printerInfo = new PrinterInfo("UNKNOWN");
					addNotification(Source.printer, Event.warning_mode, Condition.error, "Initialization error");
				}
			}
			CashInManager cashinManager = Main.findService(CashInManager.class);
			if (cashinManager != null) {
				if (cashinManager.getValidatorModel() != null)
					cashinInfo = new CashinInfo(cashinManager.getValidatorModel());
				else if (cashinManager.isValidatorInstalled()) {
					cashinInfo = new CashinInfo("UNKNOWN");
					addNotification(Source.bill_acceptor, Event.warning_mode, Condition.error, "Initialization error");
				}
			}
			AcquiringManager acquiringManager = Main.findService(AcquiringManager.class);
			if (acquiringManager != null) {
				if (acquiringManager.getPinpadModel() != null)
					pinpadInfo = new PinPadInfo(acquiringManager.getPinpadModel());
				else if (acquiringManager.isInstalled()) {
					pinpadInfo = new PinPadInfo("UNKNOWN");
					addNotification(Source.pin_pad, Event.warning_mode, Condition.error, "Initialization error");
				}
			}
			
			UpdateDeviceInfoRequest updateRequest = new UpdateDeviceInfoRequest(config.getDeviceCodeHash(), 
					config.getShop().getDeviceId(), 
					new UpdateDeviceInfoRequest.AppInfo(Main.getVersion()), osInfo, printerInfo, cashinInfo, pinpadInfo);
			try {
				// A failure is logged, and it is shown to the user only when its cause carries a
				// message; the thread then goes on to the queue.
				transactionManager.sendRequest(updateRequest);
			} catch (TransactionException e) {
				logger.warn("Error sending device info to the server", e);
				if (e != null && e.getCause() != null && e.getCause().getMessage() != null)
					MessageBox.show("Warning", TextResources.getServerString(e.getCause().getMessage()), BoxButton.getBtnOk());
			}
			
			try {
				LogDeviceRequest prevReq = null;
				while (!isInterrupted()) {
					LogDeviceRequest req = serverNotificationsQueue.take();
					// A request equal to the one just before it is skipped; only adjacent repeats
					// are dropped, so a repeat that comes after a different request is still sent.
					if (prevReq != null && req.equals(prevReq)) continue;
					prevReq = req;
					try {
						logger.debug("Sent server notification {}, {}", req.source, transactionManager.sendRequest(req));
					} catch (TransactionException e) {
						logger.warn("Error sending notification to the server", e);
					}
				}
			} catch (InterruptedException e) {
				
			}
			logger.info("Server notifications thread stopped");
		}
	}
	
	/**
	 * Stamps the request with the shop's device id and the current time, then enqueues it.
	 */
	public void addNotification(Source source, Event event, Condition condition, String addData) {
		serverNotificationsQueue.add(new LogDeviceRequest(config.getShop().getDeviceId(), source, new Date(), event, condition, addData));
	}
	
	
	/**
	 * Same as the four-argument form, with no extra data.
	 */
	public void addNotification(Source source, Event event, Condition condition) {
		addNotification(source, event, condition, null);
	}

	
}
