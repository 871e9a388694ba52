/*
 * Builds a VendingManager by hand, without the usual module wiring, and runs it through
 * preStartModule, startModule and stopModule around test dispenses. A mocked configuration lists
 * two Dummy dispensers, one enabled and one disabled. It is written into the private field by
 * reflection before Main and the start calls. stopModule sits in finally so the devices are
 * stopped even when an assertion fails.
 */
package net.garvetra.tso.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;

import net.garvetra.tso.Main;
import net.garvetra.tso.config.jaxb.main.XmlVendingConfig;
import net.garvetra.tso.hw.vending.ItemDispenseException;

public class VendingManagerTest {

	@Test
	public void dispensesFromACellOfTheDummyDispenser() throws Exception {
		XmlVendingConfig spirals = new XmlVendingConfig();
		spirals.setDriverClassName("Dummy");
		spirals.setEnabled(true);
		XmlVendingConfig switchedOff = new XmlVendingConfig();
		switchedOff.setDriverClassName("Dummy");
		switchedOff.setEnabled(false);
		PosConfiguration config = mock(PosConfiguration.class);
		when(config.getVending()).thenReturn(Arrays.asList(spirals, switchedOff));

		VendingManager manager = new VendingManager();
		Field f = VendingManager.class.getDeclaredField("configuration");
		f.setAccessible(true);
		f.set(manager, config);
		new Main(manager);
		manager.preStartModule();
		manager.startModule();
		try {
			assertTrue(manager.isVendingEnabled());
			// The disabled entry is counted as a device too, so index 1 exists for the refused
			// dispense below.
			assertEquals(2, manager.getDevicesCount());
			assertEquals(VendingManager.DispenserType.SPIRALS, manager.getDispenserType(0));
			long start = System.currentTimeMillis();
			// Device 0 is the enabled entry; the call returns only after the whole cycle, which
			// the elapsed-time check relies on.
			manager.testCellDispense(0, 1, 2);
			// the stand-in takes a dispense cycle of 5 s
			assertTrue(System.currentTimeMillis() - start >= 5000);
			try {
				// Device 1 is the disabled entry, so the same call raises ItemDispenseException
				// instead of dispensing.
				manager.testCellDispense(1, 1, 2);
				fail("a switched-off dispenser must not dispense");
			} catch (ItemDispenseException e) {
				assertEquals("Device not ready", e.getMessage());
			}
		} finally {
			manager.stopModule();
		}
	}
}
