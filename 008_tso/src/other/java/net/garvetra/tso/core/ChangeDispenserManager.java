/*
 * Pays out change in the terminal's main currency from the registered money dispensers, always
 * trying the largest denomination first, and keeps a per-denomination, per-device-type count of
 * available money in the payout_bills table. preStartModule looks up the collaborating services
 * and startModule groups every MoneyDispenser service under each value it can pay out, so both
 * must run before dispenseChange is called. Each dispenseChange starts a daemon DispenseThread
 * that reads the stored counts, asks the dispensers to pay out, lowers the stored counts and
 * deducts the wallet credit by what was actually paid, then reports the undispensed remainder to
 * the listener. dispenseLock keeps two payouts from running at the same time.
 */
package net.garvetra.tso.core;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Currency;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.dto.PayoutDeviceType;

public class ChangeDispenserManager implements AppModule {

    /**
     * Maps a coin or note value to the dispensers that can pay it out; the constructor's
     * comparator sorts it largest value first, which makes the payout loop greedy.
     */
    private SortedMap<BigDecimal, List<MoneyDispenser>> moneyDispensers;
    private PosConfiguration configuration;
    private WalletManager wallet;
    private Thread dispenseThread;
    private final ReentrantLock dispenseLock = new ReentrantLock();
    private CurrencyManager currencyManager;
    private VendingManager vending;

    public ChangeDispenserManager() {
        // inverse ordering of keys (coin values)
        moneyDispensers = new TreeMap<BigDecimal, List<MoneyDispenser>>(new Comparator<BigDecimal>() {
            @Override
            public int compare(BigDecimal o1, BigDecimal o2) {
                // Negating compareTo reverses natural order, so 10 comes before 5, 2 and 1.
                return -o1.compareTo(o2);
            }
        });
    }
    
    @Override
    public void preStartModule() {
        configuration = Main.findService(PosConfiguration.class);
        wallet = Main.findService(WalletManager.class);
        currencyManager = Main.findService(CurrencyManager.class);
        vending = Main.findService(VendingManager.class);
    }

    @Override
    public void startModule() throws ConfigurationException {
        // A device that reports several values is added to each of those lists, and within one
        // value the devices keep the order findServices returns them in.
        for (MoneyDispenser device : Main.findServices(MoneyDispenser.class)) {
            
            List<BigDecimal> values = device.getPayOutValues();
            if (values == null) {
                // device reports no payout values
                continue;
            }
            
            for (BigDecimal v : values) {
                List<MoneyDispenser> d = moneyDispensers.get(v);
                if (d == null) {
                    d = new ArrayList<MoneyDispenser>();
                    moneyDispensers.put(v, d);
                }
                d.add(device);
            }
        }
    }
    
    @Override
    public void stopModule() {
    }
    
    /**
     * The listener's third argument is the amount left unpaid, so a currency mismatch reports the
     * whole value as undispensed without touching any device.
     */
    public void dispenseChange(Currency currency, BigDecimal value, MoneyDispenseListener listener) {

        if (!currencyManager.getMainCurrency().equals(currency)) {
            Main.logger.warn("Cannot dispense change in currency {}. Default is {}", currency, currencyManager.getMainCurrency());
            listener.dispensingComplete(currency, value, value);
            return;
        }
        
        // Waits at most 10 seconds for the previous payout thread, then starts the new one anyway;
        // dispenseLock still makes the new run wait until the old one has released it.
        if (dispenseThread != null && dispenseThread.isAlive()) {
            Main.logger.debug("Change dispenser thread is active. Waiting...");
            try {
                dispenseThread.join(10000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        
        dispenseThread = new DispenseThread(currency, value, listener);
        dispenseThread.start();
    }
    
    /**
     * True only when vending is enabled and startModule registered at least one payout value.
     */
    public boolean isChangeDispenserEnabled() {
        return vending.isVendingEnabled() && !moneyDispensers.isEmpty();
    }
    
    /**
     * Greedy payout worker: desiredValue counts down as money is paid, and totalValue keeps the
     * requested amount for the final report.
     */
    private class DispenseThread extends Thread {
        
        private BigDecimal desiredValue;
        private MoneyDispenseListener listener;
        private Currency currency;
        private BigDecimal totalValue;
        
        public DispenseThread(Currency currency, BigDecimal desiredValue, MoneyDispenseListener listener) {
            this.desiredValue = desiredValue;
            this.totalValue = desiredValue;
            this.listener = listener;
            this.currency = currency;
            setDaemon(true);
            setName("Change dispenser");
        }
        
        @Override
        public void run() {
            
            dispenseLock.lock();
            Main.logger.info("Dispensing change: {} {}", desiredValue, currency);
            
            try {
                
                for (Map.Entry<BigDecimal, List<MoneyDispenser>> entry : moneyDispensers.entrySet()) {
                    
                    // Returning here still runs the finally block, so the listener is notified
                    // when the amount is fully paid.
                    if (desiredValue.compareTo(BigDecimal.ZERO) == 0) {
                        return;
                    }
                    
                    BigDecimal moneyValue = entry.getKey();
                    
                    // Skips denominations larger than what is still owed, e.g. 10 when 7 remains.
                    if (desiredValue.compareTo(moneyValue) < 0) {
                        continue;
                    }
                    
                    // Number of pieces of this value that fit in the remainder, truncated: 17 / 10
                    // = 1.7 gives 1. Tracing 17 over 10, 5, 2, 1 with enough stock pays 1×10, 1×5
                    // and 1×2, and the next entry's zero check ends the loop.
                    int nDesiredCount = desiredValue.divide(moneyValue).intValue();
                    
                    for (MoneyDispenser dispenser : entry.getValue()) {
                        
                        // The stored count caps how many pieces are requested from this device, so
                        // a denomination with no row in payout_bills is treated as empty.
                        final int avail = getAvailableForPayout(currency, moneyValue, dispenser.getPayoutDeviceType());
                        
                        int toDispense = Math.min(avail, nDesiredCount);
                        if (toDispense == 0) {
                            continue;
                        }
                        
                        Main.logger.info("Dispensing {} of {} from '{}'", toDispense, moneyValue, dispenser.getName());
                        
                        // The device may pay fewer pieces than requested, so every later step uses
                        // dispensedCount rather than toDispense.
                        int dispensedCount = dispenser.dispense(moneyValue, toDispense);
                        
                        Main.logger.info("Dispensed {} of {} from '{}'", dispensedCount, moneyValue, dispenser.getName());
                        
                        // Passes a negative delta so the stored count falls by the pieces actually
                        // paid.
                        changeAvailableForPayOut(currency, moneyValue, -dispensedCount, dispenser.getPayoutDeviceType());
                        
                        BigDecimal dispensed = moneyValue.multiply(new BigDecimal(dispensedCount));
                        desiredValue = desiredValue.subtract(dispensed);
                        
                        wallet.deductCredit(dispensed, currency);
                        
                        // Any pieces this device could not supply are asked of the next dispenser
                        // with the same value.
                        nDesiredCount -= dispensedCount;
                        if (nDesiredCount == 0) {
                            break;
                        }
                    }
                }
                
            } finally {
                // Unlocks before notifying the listener, so a payout the listener starts is not
                // held up by this lock.
                dispenseLock.unlock();
                if (desiredValue.compareTo(BigDecimal.ZERO) == 0) {
                    Main.logger.info("Change dispensed completely");
                } else {
                    Main.logger.warn("Couldn't dispense {} {}", desiredValue, currency);
                }
                listener.dispensingComplete(currency, totalValue, desiredValue);
            }
        }
    }

    /**
     * Adds num (negative to take money away) to the stored count for one value, currency and
     * device type. It reads the current count, defaulting to 0 when no row exists, deletes the row
     * and inserts avail + num, e.g. 5 stored with num -2 leaves 3. A database error is logged and
     * the count is left as it was before the failing statement.
     */
    public void changeAvailableForPayOut(Currency currency, BigDecimal value, int num, PayoutDeviceType deviceType) {
        
        try (Connection conn = TerminalDatabase.getConnection()) {

            int avail = 0;
            
            try (PreparedStatement stmt = conn.prepareStatement(
                    "select avail from payout_bills where bill_value=? and currency=? and device_type=?")) {
                
                stmt.setBigDecimal(1, value);
                stmt.setString(2, currency.getCurrencyCode());
                stmt.setInt(3, deviceType.getDbType());
                
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        avail = rs.getInt(1);
                    }
                }
            }

            try (PreparedStatement stmt = conn
                    .prepareStatement("delete from payout_bills where bill_value=? and currency=? and device_type=?")) {
                
                stmt.setBigDecimal(1, value);
                stmt.setString(2, currency.getCurrencyCode());
                stmt.setInt(3, deviceType.getDbType());
                
                stmt.executeUpdate();
            }
            
            try (PreparedStatement stmt2 = conn
                    .prepareStatement("insert into payout_bills (bill_value,currency,device_type,avail) values (?,?,?,?)")) {
                
                stmt2.setBigDecimal(1, value);
                stmt2.setString(2, currency.getCurrencyCode());
                stmt2.setInt(3, deviceType.getDbType());
                stmt2.setInt(4, avail + num);
                
                stmt2.executeUpdate();
            }
            
        } catch (SQLException e) {
            Main.logger.error("FATAL! Couldn't log added bill to the database!", e);
        }
    }

    /**
     * Returns the stored count for the value, currency and device type, or 0 when there is no row
     * or the query fails.
     */
    public int getAvailableForPayout(Currency currency, BigDecimal value, PayoutDeviceType deviceType) {
        
        try (Connection conn = TerminalDatabase.getConnection()) {
            
            try (PreparedStatement stmt = conn.prepareStatement(
                    "select avail from payout_bills where bill_value=? and currency=? and device_type=?")) {
                
                stmt.setBigDecimal(1, value);
                stmt.setString(2, currency.getCurrencyCode());
                stmt.setInt(3, deviceType.getDbType());
                
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        return rs.getInt(1);
                    }
                }
                
            }
            
        } catch (SQLException e) {
            Main.logger.error("FATAL! Db error!", e);
        }

        return 0;
    }
    
    /**
     * Returns avail from the first row the query yields for this device type, or 0 when there are
     * none or on error.
     */
    public int getRecycleNotesCount(PayoutDeviceType deviceType) {
        
        try (Connection conn = TerminalDatabase.getConnection()) {
            
            try (PreparedStatement stmt = conn.prepareStatement(
                    "select avail from payout_bills  where device_type=?")) {
                
                stmt.setInt(1, deviceType.getDbType());
                
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        return rs.getInt(1);
                    }
                }
                
            }
            
        } catch (SQLException e) {
            Main.logger.error("FATAL! Db error!", e);
        }

        return 0;
        
    }

    /**
     * Removes every stored count for the device type, so getAvailableForPayout returns 0 for each
     * of its values until changeAvailableForPayOut records them again.
     */
    public void resetPayoutCounter(PayoutDeviceType deviceType) {
        try (Connection conn = TerminalDatabase.getConnection()) {
            
            try (PreparedStatement stmt = conn.prepareStatement("delete from payout_bills where device_type=?")) {
                stmt.setInt(1, deviceType.getDbType());
                stmt.executeUpdate();
            }
            
        } catch (SQLException e) {
            Main.logger.error("FATAL! Db error!", e);
        }
    }
}
