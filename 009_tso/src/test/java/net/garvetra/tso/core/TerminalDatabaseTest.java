/*
 * Checks that payout bill counts written through ChangeDispenserManager survive stopping and
 * restarting TerminalDatabase, with the database kept in a temporary home folder.
 */
package net.garvetra.tso.core;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.math.BigDecimal;
import java.util.Currency;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.garvetra.tso.Main;
import net.garvetra.tso.dto.PayoutDeviceType;

public class TerminalDatabaseTest {

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	@Test
	public void payoutBillCountsAreStoredAndKeptOverARestart() throws Exception {
		// Main.homePath is static and shared by other tests, so it is saved here and restored in
		// the outer finally.
		File savedHome = Main.homePath;
		Main.homePath = home.getRoot();
		Currency rub = Currency.getInstance("RUB");
		BigDecimal hundred = new BigDecimal("100");
		try {
			TerminalDatabase database = new TerminalDatabase();
			database.startModule();
			ChangeDispenserManager dispenser = new ChangeDispenserManager();
			dispenser.changeAvailableForPayOut(rub, hundred, 5, PayoutDeviceType.billValidator);
			// The deltas add up: 5 then -2 leaves 3 hundred-ruble notes.
			dispenser.changeAvailableForPayOut(rub, hundred, -2, PayoutDeviceType.billValidator);
			database.stopModule();

			// the second start finds the database and its version, and runs no script again
			database = new TerminalDatabase();
			database.startModule();
			try {
				assertEquals(3, dispenser.getAvailableForPayout(rub, hundred, PayoutDeviceType.billValidator));
				// A denomination that was never stored reads as 0.
				assertEquals(0, dispenser.getAvailableForPayout(rub, new BigDecimal("500"), PayoutDeviceType.billValidator));
			} finally {
				// Stopping the database in a finally block releases it even when an assertion
				// fails.
				database.stopModule();
			}
		} finally {
			Main.homePath = savedHome;
		}
	}
}
