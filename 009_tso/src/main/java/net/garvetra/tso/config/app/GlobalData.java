/*
 * Holds process-wide mutable state in public static fields, read and written directly by other
 * classes.
 */
package net.garvetra.tso.config.app;

import java.util.Locale;

public class GlobalData {
    public static boolean isVending = false;
    public static boolean isBasketScenario = false;
    public static boolean isDiscountEnabled = false;
    public static Locale currentLocale = Locale.getDefault();
    public static boolean isChinese = false;
    public static boolean isCoffeeScreenSaverShowing = false;

    /**
     * Also recomputes isChinese from the country code: zh_CN gives true, while Locale.CHINESE,
     * whose country is empty, gives false.
     */
    public static void setCurrentLocale(Locale currentLocale) {
        GlobalData.currentLocale = currentLocale;
        GlobalData.isChinese = currentLocale.getCountry().equals("CN");
    }

    public static String currentClientId = "";

    public static void setVending(boolean vending) {
        GlobalData.isVending = vending;
    }

    public static boolean isBasketScenario() {
        return isBasketScenario;
    }
}
