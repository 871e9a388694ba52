package net.garvetra.tso.core;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import net.garvetra.tso.DisplayType;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.ui.screens.ScreenAbstractFactory;
import net.garvetra.tso.ui.screens.rpi.small.RPISmallBasketScreen;
import net.garvetra.tso.ui.screens.rpi.small.RPISmallMainScreen;
import net.garvetra.tso.ui.screens.rpi.small.RPISmallPayTypeChooseScreen;

/**
 * On a display smaller than the normal one the kiosk builds the RPISmall screen variants from the mdpi scheme (no
 * scheme of their own): they build headless as MainFrame builds them.
 */
public class SmallDisplayScreensTest extends KioskJobsBase {

	@Test
	public void smallDisplayScreensBuild() throws Exception {
		startCustomerScreens();
		UiResources ui = UiResources.getInstance();
		DisplayType savedType = ui.displayType;
		try {
			// 1280x1024: the compact pay-type screen
			ui.displayType = DisplayType.normalLoRes;
			assertTrue(ScreenAbstractFactory.getInstance().createPayTypeChooseScreen() instanceof RPISmallPayTypeChooseScreen);
			// a small portrait display on the Pi: its main screen and basket too
			ui.displayType = DisplayType.vertLoResRpi;
			assertTrue(ScreenAbstractFactory.getInstance().createMainScreen() instanceof RPISmallMainScreen);
			new RPISmallBasketScreen();
		} finally {
			ui.displayType = savedType;
		}
	}
}
