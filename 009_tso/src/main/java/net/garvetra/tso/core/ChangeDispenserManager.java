/*
 * Pays out change from note and coin dispensers, largest denomination first, and keeps per-device
 * counts of what each holds in the payout_bills table. preStartModule looks up the shared services
 * and startModule indexes every MoneyDispenser under each value it can pay out, so both must run
 * before dispenseChange is used. dispenseChange starts a background DispenseThread that walks the
 * denominations, asks each device for as many units as the stored count and the remaining amount
 * allow, then lowers the stored count and the wallet credit by what actually came out. The
 * listener always receives the requested total and the amount left unpaid.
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

import net.garvetra.tso.AppModule;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.dto.PayoutDeviceType;
import net.garvetra.tso.hw.cashin.CashInManager;
import net.garvetra.tso.hw.hopper.HopperManager;
import net.garvetra.tso.ui.annotations.UiAutowire;

/**
 * Manages bill dispensers and able to issue change to users
 * 
 */
public class ChangeDispenserManager implements AppModule {
	
	private PosConfiguration configuration;
	//bill value,device
	private SortedMap<BigDecimal, List<MoneyDispenser>> moneyDispensers = new TreeMap<BigDecimal, List<MoneyDispenser>>(new Comparator<BigDecimal>(){
		@Override
		public int compare(BigDecimal o1, BigDecimal o2) {
			// Negating the natural order sorts keys from largest to smallest, so with 50 and 20
			// registered the loop in run meets 50 first. Because compareTo ignores scale, 5 and
			// 5.00 share one key.
			return -o1.compareTo(o2);
		}});
	private WalletManager wallet;
	/**
	 * The thread most recently started, kept only so that the next request can wait for it.
	 */
	private Thread dispenseThread;
	private CurrencyManager currencyManager;
	private VendingManager vending;
	// Not read here: they make Main start this module after the devices that startModule lists.
	@UiAutowire private CashInManager cashIn;
	@UiAutowire private HopperManager hopper;
	
	@Override
	public void preStartModule() {
		configuration = Main.findService(PosConfiguration.class);
		wallet = Main.findService(WalletManager.class);
		currencyManager = Main.findService(CurrencyManager.class);
		vending = Main.findService(VendingManager.class);
	}

	@Override
	public void startModule() throws ConfigurationException {
		// Devices that report no payout values are skipped. Within a denomination, devices are
		// tried in the order findServices returns them.
		for (MoneyDispenser device : Main.findServices(MoneyDispenser.class)) {
			List<BigDecimal> values = device.getPayOutValues();
			
			if (values == null) continue;
			
			for (BigDecimal v : values) {
				List<MoneyDispenser> d = moneyDispensers.get(v);
				if (d == null) {
					d = new ArrayList<MoneyDispenser>();
					moneyDispensers.put(v,d);
				}
				d.add(device);
			}
		}
		

	}

	@Override
	public void stopModule() {
	}
	
	
	/**
	 * Performs an attempt to dispense a change
	 * 
	 * @param currency
	 * @param value
	 */
	public void dispenseChange(Currency currency, BigDecimal value, MoneyDispenseListener listener) {
		// Only the main currency can be paid, so the listener is told that nothing was paid: the
		// remaining amount equals the requested value.
		if (!CurrencyManager.getMainCurrency().equals(currency)) {
			Main.logger.warn("Cannot dispense change in currency {}. Default is {}", currency, CurrencyManager.getMainCurrency());
			listener.dispensingComplete(currency, value, value);
			return;
		}
		
		if (dispenseThread != null && dispenseThread.isAlive()) {
			Main.logger.debug("Change dispenser thread is active. Waiting...");
			try {
				// Waits at most ten seconds. If the earlier run is still going, a new thread
				// starts anyway and then blocks on the manager's lock in run. An interrupt sets
				// the flag again and still goes on to start the new thread.
				dispenseThread.join(10000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		
		dispenseThread = new DispenseThread(currency, value, listener);
		dispenseThread.start();
	}
	
	
	private class DispenseThread extends Thread {
		private BigDecimal desiredValue;
		private MoneyDispenseListener listener;
		private Currency currency;
		private BigDecimal totalValue;

		public DispenseThread(Currency currency, BigDecimal desiredValue, MoneyDispenseListener listener) {
			this.desiredValue = desiredValue;
			// totalValue keeps the original request for the listener, while desiredValue is
			// reduced as money comes out.
			this.totalValue = desiredValue;
			this.listener = listener;
			this.currency = currency;
			// Daemon status keeps an unfinished payout from holding the JVM open on shutdown.
			setDaemon(true);
			setName("Change dispenser");
		}
		
		@Override
		public void run() {
			Main.logger.info("Dispensing change: {} {}", desiredValue, currency);
			
			try {
				// The lock on the manager keeps two runs from reading and changing the same stored
				// counts at the same time.
				synchronized (ChangeDispenserManager.this) {
				for (Map.Entry<BigDecimal, List<MoneyDispenser>> e : moneyDispensers.entrySet()) {
					// Stops as soon as the exact amount is paid. The return still passes through
					// the finally block, so the listener is told.
					if (desiredValue.compareTo(BigDecimal.ZERO) == 0) return;
					
					BigDecimal moneyValue = e.getKey();
					// A denomination larger than what is left is skipped. For example, with 30
					// left, a 50 note is passed over.
					if (desiredValue.compareTo(moneyValue) >= 0) {
						//we can try to dispense this money
						int nDesiredCount = desiredValue.divide(moneyValue).intValue();
						
						for (MoneyDispenser dispenser : e.getValue()) {
							// The stored count caps the request. For example, with 70 left and a
							// denomination of 20, the division gives 3 (from 3.5). If only 2 are
							// recorded, 2 are asked for.
							int avail = getAvailableForPayout(currency, moneyValue, dispenser.getPayoutDeviceType());
							int toDispense = Math.min(avail, nDesiredCount);
							
							if (toDispense == 0) continue;
							
							Main.logger.info("Dispensing {} of {} from '{}'", toDispense, moneyValue, dispenser.getName());
							// The device may hand out fewer than asked. The count it returns is
							// the figure used for the stored count, the remainder and the wallet.
							int dispensedCount = dispenser.dispense(moneyValue, toDispense);
							Main.logger.info("Dispensed {} of {} from '{}'", dispensedCount, moneyValue, dispenser.getName());
							changeAvailableForPayOut(currency, moneyValue, -dispensedCount, dispenser.getPayoutDeviceType());
							BigDecimal dispensed = moneyValue.multiply(new BigDecimal(dispensedCount));
							desiredValue = desiredValue.subtract(dispensed);
							
							wallet.deductCredit(dispensed, currency);
							nDesiredCount -= dispensedCount;
							// Moves to the next denomination once this one's share is met;
							// otherwise the next device with the same denomination tries for the
							// rest.
							if (nDesiredCount == 0) break;
						}
					}
				}
				}
			} finally {
				// Runs after a normal finish, an early return or an exception. For example, asking
				// for 70 with one 50 available and no 20s leaves 20, which is logged and reported.
				if (desiredValue.compareTo(BigDecimal.ZERO) == 0) {
					Main.logger.info("Change dispensed completely");
				} else {
					Main.logger.warn("Couldn't dispense {} {}", desiredValue, currency);
				}
				listener.dispensingComplete(currency, totalValue, desiredValue);
			}
		}
	}
	
	public boolean isChangeDispenserEnabled() {
		// Needs vending to be on and at least one dispenser registered by startModule.
		return vending.isVendingEnabled() && !moneyDispensers.isEmpty();
	}
	
	/**
	 * Records money in the device's cassette
	 * 
	 * @param currency
	 * @param value
	 */
	public void changeAvailableForPayOut(Currency currency, BigDecimal value, int num, PayoutDeviceType deviceType) {
		
    	// Reads the current count, deletes the row and inserts the new count. A missing row counts
    	// as 0, so the first call creates the row. For example, 5 stored with num -2 gives 3. SQL
    	// errors are logged and not rethrown, so callers carry on.
    	try (Connection conn = TerminalDatabase.getConnection()) {
    		int avail = 0;
    		
    		//1st retrieve current available numbers
    		try (PreparedStatement pstmt = conn.prepareStatement("select avail from payout_bills where bill_value=? and currency=? and device_type=?")) {
    			pstmt.setBigDecimal(1, value);
    			pstmt.setString(2, currency.getCurrencyCode());
    			pstmt.setInt(3, deviceType.getDbType());
    			
    			try (ResultSet rs = pstmt.executeQuery()) {
    				if (rs.next()) {
    					 avail = rs.getInt(1);
    				}
    			}
    		}
    		
    		//2nd, delete current available numbers
    		try (PreparedStatement pstmt = conn.prepareStatement("delete from payout_bills where bill_value=? and currency=? and device_type=?")) {
    			pstmt.setBigDecimal(1, value);
    			pstmt.setString(2, currency.getCurrencyCode());
    			pstmt.setInt(3, deviceType.getDbType());
    			pstmt.executeUpdate();
    		}
    		
    		//3rd save new available numbers
    		try (PreparedStatement pstmt = conn.prepareStatement("insert into payout_bills (bill_value,currency,device_type,avail) values (?,?,?,?)")) {
    			pstmt.setBigDecimal(1, value);
    			pstmt.setString(2, currency.getCurrencyCode());
    			pstmt.setInt(3, deviceType.getDbType());
    			pstmt.setInt(4, avail + num);
    			pstmt.executeUpdate();
        	}
        	
        } catch (SQLException e) {
        	Main.logger.error("FATAL! Couldn't log added bill to the database!", e);
        } 
	}
	
	/**
	 * Returns number of value bills ready to dispense
	 * 
	 * @param value
	 * @return
	 */
	public int getAvailableForPayout(Currency currency, BigDecimal value, PayoutDeviceType deviceType) {
    	// Returns 0 when there is no row or when a database error occurs, so the dispense loop
    	// skips that device.
    	try (Connection conn = TerminalDatabase.getConnection()) {
    		//retrieve current available numbers
    		try (PreparedStatement pstmt = conn.prepareStatement("select avail from payout_bills where bill_value=? and currency=? and device_type=?")) {
    			pstmt.setBigDecimal(1, value);
    			pstmt.setString(2, currency.getCurrencyCode());
    			pstmt.setInt(3, deviceType.getDbType());
    			
    			try (ResultSet rs = pstmt.executeQuery()) {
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

	public int getRecycleNotesCount(PayoutDeviceType deviceType) {
		
		try (Connection conn = TerminalDatabase.getConnection()) {
    		//retrieve current available numbers
    		 
    		try (PreparedStatement pstmt = conn.prepareStatement("select avail from payout_bills  where device_type=?")) {
    			pstmt.setInt(1, deviceType.getDbType());
    			
    			try (ResultSet rs = pstmt.executeQuery()) {
    				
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
	 * Resets device bill counter for payout device
	 */
	public void resetPayoutCounter(PayoutDeviceType deviceType) {
		try (Connection conn = TerminalDatabase.getConnection()) {
    		
    		//delete current available numbers
    		try (PreparedStatement pstmt = conn.prepareStatement("delete from payout_bills where device_type=?")) {
    			pstmt.setInt(1, deviceType.getDbType());
    			pstmt.executeUpdate();
    		}
        	
        } catch (SQLException e) {
        	Main.logger.error("FATAL! Db error!", e);
        } 
		
	}
	
}
