/*
 * Reports device state to the server from a background thread. startModule starts a thread that
 * waits until application startup ends and sends one device-info request (OS, Java, application
 * version, printer, bill acceptor and PIN pad models). The thread then sends queued
 * LogDeviceRequests one at a time. addNotification only enqueues, so callers never wait on the
 * network. A failed send is logged and that request is dropped. stopModule interrupts the thread
 * and waits up to five seconds.
 */
package net.garvetra.tso.core;

import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.core.server.TransactionException;
import net.garvetra.tso.core.server.TransactionManager;
import net.garvetra.tso.core.server.req.LogDeviceRequest;
import net.garvetra.tso.core.server.req.LogDeviceRequest.Condition;
import net.garvetra.tso.core.server.req.LogDeviceRequest.Event;
import net.garvetra.tso.core.server.req.LogDeviceRequest.Source;
import net.garvetra.tso.core.server.req.UpdateDeviceInfoRequest;
import net.garvetra.tso.core.server.req.UpdateDeviceInfoRequest.AppInfo;
import net.garvetra.tso.core.server.req.UpdateDeviceInfoRequest.CashinInfo;
import net.garvetra.tso.core.server.req.UpdateDeviceInfoRequest.OsInfo;
import net.garvetra.tso.core.server.req.UpdateDeviceInfoRequest.PinPadInfo;
import net.garvetra.tso.core.server.req.UpdateDeviceInfoRequest.PrinterInfo;
import net.garvetra.tso.hw.cashin.CashInManager;
import net.garvetra.tso.hw.print.PrintManager;

public class ServerNotificator implements AppModule
{
    private ServerNotificationThread serverNotifyThread;
    /**
     * Unbounded queue shared by callers and the thread; entries added before the thread starts or
     * during the startup wait are kept and sent after the device info.
     */
    private LinkedBlockingQueue<LogDeviceRequest> serverNotificationsQueue = new LinkedBlockingQueue<>();
    private PosConfiguration config;
    private TransactionManager transactionManager;
    
    @Override
    public void preStartModule()
    {
        // Must run before addNotification, which reads the configured device id.
        config = Main.findService(PosConfiguration.class); 
        transactionManager = Main.findService(TransactionManager.class);
    }

    @Override
    public void startModule() throws ConfigurationException
    {
        serverNotifyThread = new ServerNotificationThread();
        serverNotifyThread.start();
    }
    
    @Override
    public void stopModule()
    {
        if (serverNotifyThread != null && serverNotifyThread.isAlive()) {
            // The interrupt wakes the thread from sleep or take.
            serverNotifyThread.interrupt();
            try {
                serverNotifyThread.join(5000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag, since catching InterruptedException clears it.
                Thread.currentThread().interrupt();
            }
        }
    }
    
    /**
     * Server notifications thread class
     */
    public class ServerNotificationThread extends Thread
    {
        public ServerNotificationThread()
        {
            super("Server notifications thread");
        }

        @Override
        public void run()
        {
            Main.logger.info("Server notifications thread started");

            try {
                // Polls once a second; an interrupt during this wait ends the thread without
                // sending anything.
                while (Main.isStarting()) {
                    Thread.sleep(1000);
                }
            } catch (InterruptedException e) {
                return;
            }
            
            // Formatted as "name version/arch", e.g. "Linux 5.4/amd64", followed by the Java
            // version.
            OsInfo osInfo = new OsInfo(String.format("%s %s/%s",System.getProperty("os.name"), System.getProperty("os.version"), System.getProperty("os.arch")),System.getProperty("java.version"));
            PrintManager printerManager = Main.findService(PrintManager.class);
            PrinterInfo printerInfo = null;
            CashinInfo cashinInfo = null;
            PinPadInfo pinpadInfo = null;
            // For each device, a known model is reported by name; an installed device without a
            // model is reported as "UNKNOWN" and an error notification is queued; a missing device
            // is reported as null.
            if (printerManager!=null) {
                if (printerManager.getPrinterModel()!=null)
                    printerInfo = new PrinterInfo(printerManager.getPrinterModel());
                else if (printerManager.isInstalled()) {
                    printerInfo = new PrinterInfo("UNKNOWN");
                    addNotification(Source.printer,Event.warning_mode, Condition.error, "Initialization error");
                }
            }
            CashInManager cashinManager = Main.findService(CashInManager.class);
            if (cashinManager!=null) {
                if (cashinManager.getValidatorModel()!=null)
                    cashinInfo = new CashinInfo(cashinManager.getValidatorModel());
                else if (cashinManager.isValidatorInstalled()) {
                    cashinInfo = new CashinInfo("UNKNOWN");
                    addNotification(Source.bill_acceptor,Event.warning_mode, Condition.error, "Initialization error");
                }
            }
            AcquiringManager acquiringManager = Main.findService(AcquiringManager.class);
            if (acquiringManager!=null) {
                if (acquiringManager.getPinpadModel()!=null)
                    pinpadInfo = new PinPadInfo(acquiringManager.getPinpadModel());
                else if (acquiringManager.isInstalled()) {
                    pinpadInfo = new PinPadInfo("UNKNOWN");
                    addNotification(Source.pin_pad,Event.warning_mode, Condition.error, "Initialization error");
                }
            }
            UpdateDeviceInfoRequest updateRequest = new UpdateDeviceInfoRequest(config.getDeviceCodeHash(),config.getShop().getDeviceId(),
                    new AppInfo(Main.getVersion()),osInfo,printerInfo,cashinInfo,pinpadInfo
            );
            try {
                // Sent once; on failure it is logged and not retried.
                transactionManager.sendRequest(updateRequest);
            } catch (TransactionException e) {
                Main.logger.warn("Error sending device info to the server", e);
            }
            
            try {
                while (!isInterrupted()) {
                    // Blocks until a notification arrives; an interrupt here leaves the loop
                    // through the catch, which is the normal stop path.
                    LogDeviceRequest req = serverNotificationsQueue.take();
                    try {
                        transactionManager.sendRequest(req);
                    } catch (TransactionException e) {
                        Main.logger.warn("Error sending notification to the server", e);
                    }
                }
            } catch (InterruptedException e) {
            }
            
            Main.logger.info("Server notifications thread stopped");
        }
    }
    
    public void addNotification(Source source, Event event, Condition condition, String addData)
    {
        // The timestamp records when the notification was queued, not when it is sent.
        serverNotificationsQueue.add(new LogDeviceRequest(config.getShop().getDeviceId(), source, new Date(), event, condition, addData));
    }

    public void addNotification(Source source, Event event, Condition condition)
    {
        addNotification(source, event, condition, null);
    }
    
}
