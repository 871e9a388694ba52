/*
 * Reports coffee-machine telemetry to the server and keeps a maintenance journal in the terminal
 * database. startModule launches a background thread that waits until Main stops reporting
 * startup, then every three minutes builds a ping request from the machine state and sensor
 * readings and sends it through the transaction manager. saveMaintananceInfoToJournal inserts
 * journal rows, sends a flushing event for each flushing row and marks the cached journal stale.
 * getMaintananceJournalFullInfo reloads that cache only while it is stale, so the journal list and
 * needUpdateList flag are state shared by these two methods. stopModule interrupts the sender
 * thread.
 */
package net.garvetra.tso.core;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.core.server.TransactionException;
import net.garvetra.tso.core.server.TransactionManager;
import net.garvetra.tso.core.server.req.PingRequest;
import net.garvetra.tso.core.server.req.UpdateDeviceInfoRequest;
import net.garvetra.tso.dto.CoffeeSensorValue;
import net.garvetra.tso.hw.coffee.CoffeeMachine;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.screens.CoffeeMaintainancePopup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TelemetryAndMaintananceManager implements AppModule{

    /**
     * Operation id that makes saveMaintananceInfoToJournal also report a flushing event to the
     * server.
     */
    private static final int FLUSHING_MACHINE_EVENT_CODE = 2;
    private Logger logger = LoggerFactory.getLogger(getClass());

    @UiAutowire
    private PosConfiguration config;

    @UiAutowire
    private ProgressWindow progress;

    /**
     * May be absent at start; openLocker, isNecta and sendTelemetryData check it for null before
     * use.
     */
    @UiAutowire(requiredOnStart = false)
    private CoffeeMaker coffeeMaker;

    @UiAutowire(requiredOnStart = false)
    private TransactionManager transactionMan;

    /**
     * True means the cached journal is stale; saves set it and only a successful reload clears it.
     */
    private boolean needUpdateList = true;
    /**
     * Cache returned by getMaintananceJournalFullInfo; it is cleared and refilled in place, so a
     * reference a caller kept changes on the next reload.
     */
    private List<MaintananceJournalFullInfo> journal = new ArrayList<>();

    @Override
    public void preStartModule() {
        // Reserves one progress step for this module, but only when a ProgressWindow was injected.
        if (progress != null) {
            progress.addSteps(1);
        }
    }

    /**
     * Background sender of periodic sensor telemetry, started by startModule and stopped by
     * interrupting it.
     */
    class SendCMtelemetryThread extends Thread {

        public SendCMtelemetryThread() {
        }

        @Override
        public void run() {
            // Polls every two seconds until startup ends; an interrupt during this wait ends the
            // thread before anything is sent.
            while (Main.isStarting()) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    return;
                }
            }
            // 3 * 60 * 1000 = 180000 ms; since the sleep comes before the send, the first report
            // goes out one full interval after startup.
            long timeOut = 3 * 60 * 1000;
            // An interrupt during the sleep returns through the catch; one that arrives during a
            // send is caught by this check or by the next sleep.
            while (!isInterrupted()) {
                try {
                    Thread.sleep(timeOut);
                } catch (InterruptedException e) {
                    Main.logger.warn("Telemetry data sender stops working");
                    return;
                }
                // A failed send is only logged and the loop continues, so one server error does
                // not stop later reports.
                try {
                    sendTelemetryData();
                } catch (TransactionException e) {
                    Main.logger.error("Error in sending full telemetry data {}", e.getLocalizedMessage());
                }
            }

        }

    }

    /**
     * Send telemetry information about coffee-machine to server
     *
     * @param events events to send instead of sensor values, or null to send sensor values
     */
    public void sendTelemetryData(final List<String> events) throws TransactionException {
        final PingRequest pingRequest = new PingRequest(config.getShop().getDeviceId(),
                config.getDeviceCodeHash());
        pingRequest.telemetry = new PingRequest.TelemetryData();
        // With events given, the sensor block further down is skipped, so the request carries the
        // events plus machine and link status only.
        if (events != null) {
            pingRequest.telemetry.events = events;
        }
        if (coffeeMaker != null && coffeeMaker.getCoffeeMachine() != null) {
            // Any state other than READY is reported as on.
            if (coffeeMaker.getCoffeeMachine().getState() == CoffeeMachine.State.READY) {
                pingRequest.telemetry.status = CoffeeMachine.CoffeeMachineStatus.ready;
            } else {
                pingRequest.telemetry.status = CoffeeMachine.CoffeeMachineStatus.on;
            }
            pingRequest.telemetry.routerStatus = coffeeMaker.getCoffeeMachine().getRouterStatus();
            pingRequest.telemetry.controllerStatus = coffeeMaker.getCoffeeMachine().getControllerStatus();
            if (events == null) {
                List<CoffeeSensorValue> values = coffeeMaker.getSensorValues();
                // Most readings are sent as 100 minus the value, e.g. 30 becomes 70; DRAINING and
                // TRASH_FULLNESS go as is and TEMPERATURE uses the raw value. COFFEE and
                // COFFEE_LEFT share one field, as do GLASS_COUNT and GLASS_COUNT_200, so if both
                // arrive the later one wins.
                for (CoffeeSensorValue val : values) {
                    switch (val.getType()) {
                        case COFFEE:
                        case COFFEE_LEFT:
                            pingRequest.telemetry.beans_leftover_left = 100 - val.getValue();
                            break;
                        case COFFEE_RIGHT:
                            pingRequest.telemetry.beans_leftover_right = 100 - val.getValue();
                            break;
                        case CACAO:
                            // CACAO values are not sent
                            break;
                        case MILK:
                            pingRequest.telemetry.milkLeftover = 100 - val.getValue();
                            break;
                        case WATER:
                            pingRequest.telemetry.waterLeftover = 100 - val.getValue();
                            break;
                        case DRAINING:
                            pingRequest.telemetry.waterTank = val.getValue();
                            break;
                        case GLASS_COUNT:
                        case GLASS_COUNT_200:
                            pingRequest.telemetry.cups_leftover_200 = 100 - val.getValue();
                            break;
                        case GLASS_COUNT_300:
                            pingRequest.telemetry.cups_leftover_300 = 100 - val.getValue();
                            break;
                        case TRASH_FULLNESS:
                            pingRequest.telemetry.trashTank = val.getValue();
                            break;
                        case TEMPERATURE:
                            pingRequest.telemetry.temperature = val.getRawValue();
                            break;
                        default:
                            System.out.println("Nothing interesting");
                            break;
                    }
                }
            }
            Main.logger.debug("Telemetry full response {}", transactionMan.sendRequest(pingRequest));
        } else {
            // Without a coffee maker or machine the request still goes out, reporting the machine
            // off and router and controller as not working.
            pingRequest.telemetry.status = CoffeeMachine.CoffeeMachineStatus.off;
            pingRequest.telemetry.routerStatus = CoffeeMachine.RouterStatus.not_work;
            pingRequest.telemetry.controllerStatus = CoffeeMachine.ControllerStatus.not_work;
            Main.logger.debug("Telemetry full response 2 {}", transactionMan.sendRequest(pingRequest));
        }

    }

    /**
     * Entry used by the periodic thread; null asks for sensor values instead of events.
     */
    private void sendTelemetryData() throws TransactionException {
        sendTelemetryData(null);
    }

    @Override
    public void startModule() throws ConfigurationException {
        // Each call makes a new thread and keeps only the latest one in the field, so stopModule
        // interrupts only that one.
        sendCMtelemetryThread = new SendCMtelemetryThread();
        sendCMtelemetryThread.start();
    }

    private Thread sendCMtelemetryThread;

    @Override
    public void stopModule() {
        if (sendCMtelemetryThread != null) {
            sendCMtelemetryThread.interrupt();
        }
    }

    /**
     * Open locker
     *
     * @param door Id of the locker
     */
    public void openLocker(int door) {
        // Silently does nothing when no coffee maker is present.
        if (coffeeMaker != null) {
            coffeeMaker.openLocker(door);
        }
    }

    /**
     * @return whether the coffee maker is a Necta machine; false if there is no coffee maker
     */
    public boolean isNecta() {
        if (coffeeMaker != null) {
            return coffeeMaker.isNecta();
        }
        return false;
    }

    /*
     * Maintenance methods
     */

    public static class MaintananceJournalInfo {
        private int userId;
        private String userName;
        private java.util.Date dateStart;
        private int operationId;
        private java.util.Date dateEnd;

        public MaintananceJournalInfo(int userId, String userName, java.util.Date dateStart, int operationId,
                                      java.util.Date dateEnd) {
            this.userId = userId;
            this.userName = userName;
            this.dateStart = dateStart;
            this.operationId = operationId;
            this.dateEnd = dateEnd;
        }

        @Override
        public String toString() {
            return "MaintananceJournalInfo [userId=" + userId + ", userName=" + getUserName() + ", dateStart="
                    + getDateStart() + ", operationId=" + operationId + ", dateEnd=" + getDateEnd() + "]";
        }

        public java.util.Date getDateEnd() {
            return dateEnd;
        }

        public java.util.Date getDateStart() {
            return dateStart;
        }

        public String getUserName() {
            return userName;
        }
    }

    /**
     * Extends maintainance journal info with operation name where maintainance was
     * performed
     */
    public static class MaintananceJournalFullInfo extends MaintananceJournalInfo {

        public MaintananceJournalFullInfo(int userId, String userName, java.util.Date dateStart, int operationId,
                                          java.util.Date dateEnd) {
            super(userId, userName, dateStart, operationId, dateEnd);
        }

        public MaintananceJournalFullInfo(int userId, String userName, java.util.Date dateStart, int operationId,
                                          java.util.Date dateEnd, String operationName) {
            this(userId, userName, dateStart, operationId, dateEnd);
            this.operationName = operationName;
        }

        /**
         * Starts empty so addOperationToRow can test isEmpty; this initializer runs before the
         * six-argument constructor assigns its name, so the passed name wins.
         */
        private String operationName = "";

        public String getOperationName() {
            return operationName;
        }

        /**
         * Appends with a comma separator, e.g. "" + "A" gives "A" and then + "B" gives "A,B";
         * returns this for chaining.
         */
        public MaintananceJournalFullInfo addOperationToRow(String newOperation) {
            if (operationName.isEmpty()) {
                operationName = operationName + newOperation;
            } else {
                operationName = operationName + "," + newOperation;
            }
            return this;
        }

    }

    /**
     * The list must be non-empty: the first element supplies the start and end timestamps written
     * to every row, not each row's own dates.
     */
    public void saveMaintananceInfoToJournal(final List<MaintananceJournalInfo> operations) {
        java.sql.Timestamp dateStart = new java.sql.Timestamp(operations.get(0).getDateStart().getTime());
        java.sql.Timestamp dateEnd = new java.sql.Timestamp(operations.get(0).getDateEnd().getTime());

        // One prepared statement is reused for all rows; parameter indices follow the column list,
        // not the order of the set calls.
        try (Connection con = TerminalDatabase.getConnection();
             PreparedStatement psInsert = con
                     .prepareStatement("insert into MAINTANANCE_JOURNAL "
                             + "(EMPL_ID, EMPL_NAME, DATE_START, MAINTANANCE_ID, DATE_END) " + "values (?,?,?,?,?)")) {
            for (MaintananceJournalInfo mji : operations) {
                System.out.println(mji);
                psInsert.setInt(1, mji.userId);
                psInsert.setString(2, mji.getUserName());
                psInsert.setInt(4, mji.operationId);
                psInsert.setTimestamp(3, dateStart);
                psInsert.setTimestamp(5, dateEnd);
                // Each row is inserted separately; an SQLException stops the remaining rows and
                // skips marking the journal stale.
                psInsert.executeUpdate();
                logger.info("Maintanance journal row '{}' was saved", mji);
                // Send cm flushing info to the server
                if (mji.operationId == FLUSHING_MACHINE_EVENT_CODE) {
                    // Sent once per flushing row in the list, each time with the batch end date.
                    sendFlushingEvent(operations.get(0).getDateEnd());
                }
            }
            needUpdateList = true;
        } catch (SQLException e) {
            logger.error("Database error", e);
        }
    }

    // Add cm flushing info. Next flushing date is 24 hours after the
    // last flushing date
    private void sendFlushingEvent(java.util.Date dateOfEndFlushing) {
        // The OS string is built as "name version/arch"; printer, cash-in and pin pad info are
        // sent as null. The flushing window ends 24 h (86,400,000 ms) after dateOfEndFlushing.
        UpdateDeviceInfoRequest.AppInfo appInfo = new UpdateDeviceInfoRequest.AppInfo(Main.getVersion());
        UpdateDeviceInfoRequest.OsInfo osInfo = new UpdateDeviceInfoRequest.OsInfo(
                String.format("%s %s/%s", System.getProperty("os.name"), System.getProperty("os.version"),
                        System.getProperty("os.arch")),
                System.getProperty("java.version"));
        UpdateDeviceInfoRequest.PrinterInfo printerInfo = null;
        UpdateDeviceInfoRequest.CashinInfo cashinInfo = null;
        UpdateDeviceInfoRequest.PinPadInfo pinpadInfo = null;
        UpdateDeviceInfoRequest updateRequest = new UpdateDeviceInfoRequest(config.getDeviceCodeHash(),
                config.getShop().getDeviceId(), appInfo, osInfo, printerInfo, cashinInfo, pinpadInfo,
                new UpdateDeviceInfoRequest.CoffeeMachineFlushing(dateOfEndFlushing,
                        new java.util.Date(dateOfEndFlushing.getTime() + 24L * 3600L * 1000L)));
        // A send failure is only logged, so rows already saved in the journal are not affected.
        try {
            transactionMan.sendRequest(updateRequest);
        } catch (TransactionException e) {
            Main.logger.warn("Error sending cm flushing info to the server", e);
        }
    }

    public List<MaintananceJournalFullInfo> getMaintananceJournalFullInfo() {
        if (!needUpdateList) {
            return journal;
        }
        // Cleared before the query, so on a database error the caller gets an empty or partly
        // filled list and the flag stays true.
        journal.clear();

        // Joins journal rows with their type names and keeps the 100 newest by start date; "type"
        // is quoted to be read as a column name.
        try (Connection con = TerminalDatabase.getConnection();
             PreparedStatement ps = con.prepareStatement(
                     "SELECT mj.EMPL_ID, mj.EMPL_NAME, mj.DATE_START, mj.DATE_END, mt.id, mt.\"type\" "
                             + "FROM MAINTANANCE_JOURNAL AS mj, MAINTANANCE_TYPES AS mt "
                             + "WHERE mt.ID = mj.MAINTANANCE_ID " + "ORDER BY mj.DATE_START DESC LIMIT 100 ")) {
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Column order differs from the constructor: column 5 (type id) gives
                    // operationId, column 4 gives the end date and column 6 the operation name.
                    journal.add(new MaintananceJournalFullInfo(rs.getInt(1), rs.getString(2), rs.getTimestamp(3), rs.getInt(5),
                            rs.getTimestamp(4), rs.getString(6)));
                }
            }
        } catch (SQLException e) {
            logger.error("Database error", e);
            return journal;
        }
        // Cleared only after a successful read, so a failed read is retried on the next call.
        needUpdateList = false;
        return journal;
    }

    public List<CoffeeMaintainancePopup.Operation> getAccessableOperations() {
        // A new list on every call; on a database error it holds whatever was read before the
        // failure. Only the id column is used.
        List<CoffeeMaintainancePopup.Operation> operations = new ArrayList<>();

        try (Connection con = TerminalDatabase.getConnection();
             PreparedStatement ps = con.prepareStatement("select id, \"type\" from MAINTANANCE_TYPES")) {
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    operations.add(new CoffeeMaintainancePopup.Operation(rs.getInt(1)));
                }
            }
        } catch (SQLException e) {
            logger.error("Database error", e);
        }
        return operations;
    }
}
