/*
 * Restarts the operating system once a day at a fixed local time, 03:00 by default, but only on
 * self-service configurations. startModule starts a watcher thread. The thread waits for
 * application startup to finish and works out the next occurrence of the restart time. It then
 * sleeps in steps of at most a minute until that time arrives. At that point it registers a
 * one-minute inactivity timer that runs restartTerminal, and it schedules a forced OS restart two
 * minutes later, whether or not that cleanup has run. restartTerminal does card settlement, a
 * Z-report and shift closing, and records each outcome for the server.
 */
package net.garvetra.tso.core;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.core.server.TransactionException;
import net.garvetra.tso.core.server.req.CloseShiftRequest.Action;
import net.garvetra.tso.core.server.req.CloseShiftRequest.ActionType;
import net.garvetra.tso.hw.acquiring.AcquiringException;
import net.garvetra.tso.hw.print.PrintException;
import net.garvetra.tso.hw.print.PrintManager;
import net.garvetra.tso.ui.annotations.UiAutowire;

/**
 * Module to do night reboot.
 */
public class NightRebooter implements AppModule {

	/**
	 * Local wall-clock restart time; the watcher thread reads these once, when it plans the
	 * target.
	 */
	private int rebootHours = 3;
	private int rebootMinutes = 0;
	
	private RebootTimeWatcher thread;
	
	@UiAutowire
	private InactivityTimer inactivityTimer;
	@UiAutowire
	private PosConfiguration config;
	@UiAutowire(requiredOnStart=false)
	private AcquiringManager acquiringManager;
	@UiAutowire(requiredOnStart=false)
	private ShiftManager shiftManager;
	@UiAutowire(requiredOnStart=false)
	private PrintManager printManager;
	
	@Override
	public void preStartModule() {
		//do nothing
	}
	
	@Override
	public void startModule() throws ConfigurationException {
		if(config.isYourselfService()){
			// For non-self-service configurations the thread stays null, and stopModule checks for
			// that.
			thread = new RebootTimeWatcher();
			thread.start();
		}
	}

	@Override
	public void stopModule() {
		if(thread != null && thread.isAlive()){
			// The interrupt either wakes a sleep, whose InterruptedException ends run, or is seen
			// by the isInterrupted loop check.
			thread.interrupt();
		}
	}
	
	
	/**
	 * Does the necessary cleanup before reboot (settlement, Z-report, shift closing).
	 */
	public void restartTerminal() {
		// Collects the outcome of each cleanup step. closeShift gets this list even when it is
		// empty, for example when acquiring is unsupported and the printer is not in fiscal mode.
		ArrayList<Action> actions = new ArrayList<>();
		if(acquiringManager.isAcquiringSupported() && acquiringManager.isSettlementRequired()){
			try {
				acquiringManager.doSettlement();
				actions.add(new Action(true, new Date(), ActionType.pinpadSettlement, null));
			} catch (AcquiringException e) {
				Main.logger.warn("Couldn't do settlement!", e);
				actions.add(new Action(false, new Date(), ActionType.pinpadSettlement, e.getMessage()));
			}
		}
		// A printer failure is logged and recorded as a failed action, but the shift close below
		// is still attempted.
		try {
			if(printManager.isInstalled() && printManager.isInFiscalMode()){
				printManager.printZReportToBuffer();
				actions.add(new Action(true, new Date(), ActionType.printerShiftClose, null));
			}
		} catch (PrintException e) {
			Main.logger.warn("Error printing Z-report to buffer", e);
			actions.add(new Action(false, new Date(), ActionType.printerShiftClose, e.getMessage()));
		}
		try {
			// Shift-closing errors are only logged; the OS restart still happens through the
			// forced restart task.
			shiftManager.closeShift(actions);
		} catch (TransactionException | SocketTimeoutException e) {
			Main.logger.warn("Shift closing error!", e);
		}
	}
	
	private class RebootTimeWatcher extends Thread {
		@Override
		public void run(){
			// Polls once a second until startup completes; an interrupt here ends the thread
			// before any restart is planned.
			while(Main.isStarting()){
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					return;
				}
			}
			Main.logger.debug("System rebooter thread started");
			// The target is today at HH:MM:00.000 in the default time zone. If that has already
			// passed, the target moves to tomorrow. Started at 14:20, the target is tomorrow
			// 03:00; started at 02:10, it is today 03:00.
			GregorianCalendar rebootCalendar = new GregorianCalendar(TimeZone.getDefault());
			rebootCalendar.setTime(new Date());
			rebootCalendar.set(Calendar.HOUR_OF_DAY, rebootHours);
			rebootCalendar.set(Calendar.MINUTE, rebootMinutes);
			rebootCalendar.set(Calendar.SECOND, 0);
			rebootCalendar.set(Calendar.MILLISECOND, 0);
			if(rebootCalendar.getTime().before(new Date())){
				//move to next day
				rebootCalendar.add(Calendar.DAY_OF_MONTH, 1);
			}
			Main.logger.debug("Next reboot was planned at {}", rebootCalendar.getTime());
			//enter main loop
			try {
				while(!isInterrupted()){
					Date now = new Date();
					// Uses "not before", so reaching the target time exactly also triggers the
					// restart.
					if(!now.before(rebootCalendar.getTime())){
						//time for reboot!
						Main.logger.info("Rebooting OS after 1 minute of user inactivity...");
						// Cleanup is handed to the inactivity timer with a 60-second delay instead
						// of being run directly.
						inactivityTimer.addTimer(60*1000, false, event -> {
							restartTerminal();
						});
						//and do force-reboot after 2 minutes
						Executors.newSingleThreadScheduledExecutor().schedule(() -> {
							Main.restartOperatingSystem();
						}, 2, TimeUnit.MINUTES);
						//now sit on our hands
						break;
					}
					// The sleep is clamped between 1 s and 60 s. With 5 minutes left it sleeps
					// 60000 ms; with 300 ms left it sleeps 1000 ms and fires on the next pass.
					long wait = Math.max(1000, Math.min(60*1000, rebootCalendar.getTime().getTime() - now.getTime()));
					sleep(wait);
				}
			} catch (InterruptedException e) {
				//simply stop thread
			}
			Main.logger.debug("System rebooter thread stopped");
		}
	}
}
