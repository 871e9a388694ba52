/*
 * In kiosk mode it runs a background thread that waits until the next rebootHours:rebootMinutes in
 * local time. It then asks the inactivity timer to run restartTerminal after a minute.
 * restartTerminal does the pinpad settlement and the fiscal Z-report when they apply, and records
 * each outcome. It then closes the shift with those records and restarts the operating system.
 * preStartModule must run before startModule, because it fetches the services the later steps use.
 */
package net.garvetra.tso.core;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.config.jaxb.main.XmlRunMode;
import net.garvetra.tso.core.server.TransactionException;
import net.garvetra.tso.core.server.req.CloseShiftRequest;
import net.garvetra.tso.hw.acquiring.AcquiringException;
import net.garvetra.tso.hw.print.PrintException;
import net.garvetra.tso.hw.print.PrintManager;

/**
 *
 * Данный модуль в режиме киоска ночью (в заданное время) закрывает смену и перезагружает ПК
 * после минуты бездействия пользователя
 */
public class NightRebooter implements AppModule {

    /**
     * The reboot time, fixed here at 03:00; RebootTimeWatcher reads both fields once at its start.
     */
    private int rebootHours = 3;
    private int rebootMinutes = 0;

    private RebootTimeWatcher thread;
    private InactivityTimer inactivityTimer;
    private PosConfiguration config;
    private AcquiringManager acquiringManager;
    private ShiftManager shiftManager;
    private PrintManager printManager;

    public NightRebooter() {
    }

    @Override
    public void preStartModule() {
        inactivityTimer = Main.findService(InactivityTimer.class);
        config = Main.findService(PosConfiguration.class);
        acquiringManager = Main.findService(AcquiringManager.class);
        shiftManager = Main.findService(ShiftManager.class);
        printManager = Main.findService(PrintManager.class);
    }

    @Override
    public void startModule() throws ConfigurationException {

        // The watcher thread only exists in kiosk mode; in other modes thread stays null and
        // stopModule does nothing.
        if (config.getRunMode() == XmlRunMode.kiosk) {
            thread = new RebootTimeWatcher();
            thread.start();
        }
    }

    @Override
    public void stopModule() {
        if (thread != null && thread.isAlive()) {
            // Interrupting wakes the thread from sleep, and the InterruptedException ends its
            // loop. Once the inactivity timer is registered the thread has already ended, so this
            // no longer stops the reboot.
            thread.interrupt();
        }
    }

    protected void restartTerminal() {
        // Each step adds an Action with its success flag, time and error message, and closeShift
        // receives the whole list.
        ArrayList<CloseShiftRequest.Action> actions = new ArrayList<CloseShiftRequest.Action>();

        // A failed settlement is logged and recorded as failed, and the shift close and reboot
        // still go ahead.
        if (acquiringManager.isAcquiringSupported() && acquiringManager.isSettlementRequired()) {
            try {
                acquiringManager.doSettlement();

                actions.add(new CloseShiftRequest.Action(true, new Date(), CloseShiftRequest.ActionType.pinpadSettlement, null));
            } catch (AcquiringException e) {
                Main.logger.warn("Couldn't do settlement!", e);
                actions.add(new CloseShiftRequest.Action(false, new Date(), CloseShiftRequest.ActionType.pinpadSettlement, e.getMessage()));
            }
        }

        // Если у нас есть принтер и он находится в режиме фискального устройства
        try {
            // The Z-report goes to the printer buffer only for an installed printer in fiscal
            // mode; otherwise no printer action is recorded.
            if (printManager.isInstalled() && printManager.isInFiscalMode()) {
                printManager.printZReportToBuffer();
                actions.add(new CloseShiftRequest.Action(true, new Date(), CloseShiftRequest.ActionType.printerShiftClose, null));
            }
        } catch (PrintException e) {
            Main.logger.warn("Error printing Z-report to buffer", e);
            actions.add(new CloseShiftRequest.Action(false, new Date(), CloseShiftRequest.ActionType.printerShiftClose, e.getMessage()));
        }

        // Закрываем смену
        try {
            // A failure to close the shift is only logged, and the operating system still
            // restarts.
            shiftManager.closeShift(actions);
        } catch (TransactionException e) {
            Main.logger.warn("Shift closing error!", e);
        }

        // Перезагружаем операционную систему
        Main.restartOperatingSystem();
    }

    private class RebootTimeWatcher extends Thread {


        @Override
        public void run() {
            Main.logger.debug("System rebooter thread started");

            // Builds today's date at the reboot hour and minute, with seconds and milliseconds
            // zeroed, in the default time zone.
            GregorianCalendar rebootCalendar = new GregorianCalendar(TimeZone.getDefault());
            rebootCalendar.setTime(new Date());
            rebootCalendar.set(GregorianCalendar.HOUR_OF_DAY, rebootHours);
            rebootCalendar.set(GregorianCalendar.MINUTE, rebootMinutes);
            rebootCalendar.set(GregorianCalendar.SECOND, 0);
            rebootCalendar.set(GregorianCalendar.MILLISECOND, 0);

            // Started at 14:00, today's 03:00 is already past, so the target becomes 03:00
            // tomorrow; started at 02:30, it stays today at 03:00.
            if (rebootCalendar.getTime().before(new Date())) {
                rebootCalendar.add(GregorianCalendar.DAY_OF_MONTH, 1);
            }

            Main.logger.debug("Next reboot was planned at {}", rebootCalendar.getTime());

            try {
                while (!isInterrupted()) {
                    Date now = new Date();

                    if (!now.before(rebootCalendar.getTime())) {
                        Main.logger.info("Rebooting OS after 1 minute of user inactivity...");
                        // The callback calls restartTerminal after 60 000 ms (one minute), the
                        // delay named in the log line.
                        inactivityTimer.addTimer(60 * 1000L, false, new ActionListener() {

                            @Override
                            public void actionPerformed(ActionEvent e) {
                                restartTerminal();
                            }
                        });
                        // The thread ends once the timer is registered, so each start of the
                        // module plans at most one reboot.
                        break;
                    } else {
                        // The sleep is kept between 1 s and 60 s. With ten minutes left it sleeps
                        // 60 s, and with 300 ms left it sleeps 1 s. The time is then checked
                        // again.
                        long wait = Math.max(1000L, Math.min(60 * 1000L, rebootCalendar.getTime().getTime() - now.getTime()));
                        sleep(wait);
                    }
                }
            } catch (InterruptedException e) {
            }

            Main.logger.debug("System rebooter thread stopped");
        }
    }

}
