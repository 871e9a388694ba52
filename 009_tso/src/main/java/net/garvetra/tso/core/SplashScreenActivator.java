/*
 * Lazily created singleton that, depending on configuration, adds a custom banner and a
 * screensaver slider to the main frame's layered pane and shows them when the user is idle.
 * getInstance builds both views once, and startSlider then registers repeating inactivity timers
 * whose listeners show them. The slider takes precedence: showing it hides the banner, and the
 * banner action does nothing while the slider is visible. Neither appears over a
 * DeniedBannerScreen or a CoffeeMaintainancePopup.
 */
package net.garvetra.tso.core;

import java.awt.event.ActionListener;

import net.garvetra.tso.Main;
import net.garvetra.tso.config.jaxb.main.XmlRunMode;
import net.garvetra.tso.ui.screens.CoffeeMaintainancePopup;
import net.garvetra.tso.ui.screens.DeniedBannerScreen;
import net.garvetra.tso.ui.screens.dialogs.CustomBannerScreeen;
import net.garvetra.tso.ui.screens.dialogs.SliderScreen;
import net.garvetra.tso.utils.ShopInfoHelper;

public class SplashScreenActivator {

    /**
     * Static fields assigned by the private constructor, so they stay null until getInstance first
     * runs; the static listeners read them.
     */
    private static  InactivityTimer inactivityTimer;
    private static  PosConfiguration config;

    public static SliderScreen slider;
    public static CustomBannerScreeen banner;

    private static SplashScreenActivator instance;

    boolean isBannerShouldShow = false;
    boolean isSliderShouldShow = false;

    private SplashScreenActivator() {
        inactivityTimer = Main.findService(InactivityTimer.class);
        config = Main.findService(PosConfiguration.class);

        // The banner is created and added even in cashier mode, but only non-cashier modes arm its
        // timer.
        if (config.getCustomBanner().isEnabled()) {
            banner = new CustomBannerScreeen();
            MainFrame.getInstance().getLayeredPane().add(banner, 58);

            if (config.getRunMode() != XmlRunMode.cashier) {
                Main.logger.debug("Banner is enabled for showing");
                isBannerShouldShow = true;
            }
        }

        if (config.getShop().isScreenSaverEnabled() && ShopInfoHelper.isSliderEnabled()) {
            slider = new SliderScreen();
            // A slider with no items is discarded and never added, so the listeners see null.
            if (slider.getTotalItems() > 0) {
                MainFrame.getInstance().getLayeredPane().add(slider, 57);
                Main.logger.debug("Screensaver is enabled for showing");
                isSliderShouldShow = true;
            } else {
                slider = null;
            }
        }
    }

    /**
     * Builds the instance only on the first call; later calls return it unchanged, without
     * rereading configuration.
     */
    public static SplashScreenActivator getInstance() {
        if (instance == null) instance = new SplashScreenActivator();

        return instance;
    }

    /**
     * Periods are configured in minutes, so 5 gives 5 * 60 * 1000 = 300,000 ms. The banner uses
     * the shop inactivity periodicity and the slider uses the banner section's slider timeout.
     */
    public void startSlider() {
        if (isBannerShouldShow)
            inactivityTimer.addTimer(config.getShop().getInactivePeriodicity() * 60*1000, true, showBannerAction);
        if (isSliderShouldShow)
            inactivityTimer.addTimer(config.getCustomBanner().getSliderTimeOut() * 60*1000, true, showSliderAction);
    }

    private static boolean isNoCloseableScreen() {
        return MainFrame.getInstance().getCurrentScreen() instanceof DeniedBannerScreen ||
                MainFrame.getInstance().getVisiblePopup() instanceof CoffeeMaintainancePopup;

    }

    static ActionListener showSliderAction = e -> {
        if (isNoCloseableScreen()) return;

        if (slider != null && !slider.isShowing()) {
            if (banner != null && banner.isShowing()) {
                banner.hide();
            }
            slider.show();
        }
    };

    static ActionListener showBannerAction = e -> {
        if (isNoCloseableScreen()) return;

        if (banner != null && !banner.isShowing()) {
            if (slider != null && slider.isShowing()) {
                return;
            }
            banner.show();
        }
    };

    public static void closeBannerAndSlider() {
        if (slider != null && slider.isShowing()) {
            slider.hide();
        }
        if (banner != null && banner.isShowing())
            banner.hide();
    }
}
