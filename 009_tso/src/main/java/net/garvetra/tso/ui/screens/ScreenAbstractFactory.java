/*
 * Chooses between the standard and small-display variants of several screens, based on the display
 * settings in UiResources, through one eagerly created instance. Every create call builds a new
 * screen object.
 */
package net.garvetra.tso.ui.screens;

import net.garvetra.tso.DisplayType;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.ui.AppScreen;
import net.garvetra.tso.ui.screens.rpi.small.RPISmallHeatFoodScreen;
import net.garvetra.tso.ui.screens.rpi.small.RPISmallMainScreen;
import net.garvetra.tso.ui.screens.rpi.small.RPISmallMiniMarketTrustPlusScreen;
import net.garvetra.tso.ui.screens.rpi.small.RPISmallMiniMarketTrustScreen;
import net.garvetra.tso.ui.screens.rpi.small.RPISmallPayTypeChooseScreen;

public class ScreenAbstractFactory {
    private static ScreenAbstractFactory instance = new ScreenAbstractFactory();
    UiResources resources = UiResources.getInstance();

    private ScreenAbstractFactory() {
    }

    public static ScreenAbstractFactory getInstance() {
        return instance;
    }

    public AppScreen<?> createMainScreen() {
        // The compact main screen needs both a non-Windows system and a small RPi window; if
        // either check fails, MainScreen is used.
        if (resources.isNotWindows() && resources.isSmallRpiWindow()) {
            return new RPISmallMainScreen();
        }
        return new MainScreen();
    }

    public AppScreen<?> createPayTypeChooseScreen() {
        // The compact pay-type screen is used for a small RPi window or for any of the four listed
        // display types.
        if (resources.isSmallRpiWindow() ||
                resources.displayType == DisplayType.wideLoRes ||
                resources.displayType == DisplayType.normalLoRes ||
                resources.displayType == DisplayType.normal8x5 ||
                resources.displayType == DisplayType.vertLoRes) {
            return new RPISmallPayTypeChooseScreen();
        }
        return new PayTypeChooseScreen();
    }

    public AppScreen<?> createHeatFoodScreen() {
        // The heat-food and both mini-market screens share one rule: a small RPi window or a small
        // vertical display selects the compact variant.
        if (resources.isSmallRpiWindow() || resources.isDisplayVerticalSmall()) {
            return new RPISmallHeatFoodScreen();
        }
        return new HeatFoodScreen();
    }

    public AppScreen<?> createMiniMarketTrustScreen() {
        if (resources.isSmallRpiWindow() || resources.isDisplayVerticalSmall()) {
            return new RPISmallMiniMarketTrustScreen();
        }
        return new MiniMarketTrustScreen();
    }

    public AppScreen<?> createMiniMarketTrustPlusScreen() {
        if (resources.isSmallRpiWindow() || resources.isDisplayVerticalSmall()) {
            return new RPISmallMiniMarketTrustPlusScreen();
        }
        return new MiniMarketTrustPlusScreen();
    }

    /**
     * The shop-by-category and paid-by-cash screens have a single variant for every display.
     */
    public AppScreen<?> createShopScreenByCategory() {
        return new ShopScreenByCategory();
    }

    public AppScreen<?> createPaidByCashScreen() {
        return new PaidByCashScreen();
    }
}
