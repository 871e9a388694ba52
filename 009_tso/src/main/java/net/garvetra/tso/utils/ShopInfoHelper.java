/*
 * Holds shop, online-shop, merchant and profile responses plus the online shop URL in static
 * fields filled by init. Every getter reads these fields and falls back to a default instead of
 * failing: an empty string, 0, false or null when a response or its result is null. init is
 * expected to run before the getters are used; until then every response-based getter returns its
 * default. The POS configuration is looked up once, when the class loads, and is only consulted by
 * the slider check.
 */
package net.garvetra.tso.utils;

import net.garvetra.tso.Main;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.core.server.resp.GetProfileListResponse;
import net.garvetra.tso.core.server.resp.OnlineShopInfoResponse;
import net.garvetra.tso.core.server.resp.ShopInfoResponse;
import net.garvetra.tso.core.server.resp.UserInfoResponse;

public class ShopInfoHelper {

    /**
     * Resolved during class initialization, so the service must already be registered with Main
     * when this class is first touched.
     */
    private static PosConfiguration config = Main.findService(PosConfiguration.class);

    private static ShopInfoResponse shopInfoResponse;
    private static OnlineShopInfoResponse onlineShopInfo;
    private static UserInfoResponse merchantInfo;
    private static GetProfileListResponse profileList;
    private static String onlineShopUrl;

    /**
     * Replaces all five values at once, and a null argument simply makes the matching getters
     * return their defaults.
     */
    public static void init(ShopInfoResponse _shopInfoResponse, OnlineShopInfoResponse _onlineShopInfo, UserInfoResponse _merchantInfo,
                            GetProfileListResponse _profileList, String _onlineShopUrl) {
        shopInfoResponse = _shopInfoResponse;
        onlineShopInfo = _onlineShopInfo;
        merchantInfo = _merchantInfo;
        profileList = _profileList;
        onlineShopUrl = _onlineShopUrl;
    }

    /**
     * The private constructor keeps the class static-only.
     */
    private ShopInfoHelper() {

    }

    /**
     * Returns true when merchant data is missing, which is the opposite sense to
     * checkCorrectOnlineShopData.
     */
    private static boolean checkMerchantInfo() {
        return merchantInfo == null || merchantInfo.result == null;
    }

    public static String getMerchantName() {
        // Also guards the individual field, so a missing name yields "" rather than null.
        return !checkMerchantInfo() && merchantInfo.result.name != null ? merchantInfo.result.name : "";
    }

    public static String getMerchantPhone() {
        return !checkMerchantInfo() && merchantInfo.result.phone != null ? merchantInfo.result.phone : "";
    }

    public static int getMerchantId() {
        return checkMerchantInfo() ? 0 : merchantInfo.result.inner_id;
    }

    private static boolean checkShopInfo() {
        return shopInfoResponse == null || shopInfoResponse.result == null;
    }

    public static String getShopName() {
        // Only the response and its result are null-checked here; the field itself is returned as
        // stored.
        return checkShopInfo() ? "" : shopInfoResponse.getShopInfo().title;
    }

    public static String getShopINN() {
        return checkShopInfo() ? "" : shopInfoResponse.getShopInfo().inn;
    }

    public static String getShopKPP() {
        return checkShopInfo() ? "" : shopInfoResponse.getShopInfo().kpp;
    }

    public static String getShopAddress() {
        return checkShopInfo() ? "" : shopInfoResponse.getShopInfo().address;
    }

    public static String getShopTechSupport() {
        return checkShopInfo() ? "" : shopInfoResponse.getShopInfo().description;
    }

    public static long getMerchantAccountId() {
        return checkShopInfo() ? 0 : shopInfoResponse.getShopInfo().account_id;
    }



    /**
     * Returns true when the data is present.
     */
    private static boolean checkCorrectOnlineShopData() {
        return !(onlineShopInfo == null || onlineShopInfo.result == null);
    }

    public static boolean isOnlineShopOpen() {
        return checkCorrectOnlineShopData() && onlineShopInfo.result.onlineShop.is_open;
    }

    public static int getOnlineShopId() {
        return checkCorrectOnlineShopData() ? onlineShopInfo.result.id : 0;
    }

    public static boolean isSliderEnabled() {
        // The null check on onlineShopContent is needed because the later expression dereferences
        // it.
        if (onlineShopInfo == null || onlineShopInfo.result == null || onlineShopInfo.result.onlineShopContent == null) {
            return false;
        }
        // Returns true if loyalty is enabled, even when the shop is closed or every slider flag is
        // off.
        return (isOnlineShopOpen() && (onlineShopInfo.result.onlineShopContent.slider_novelty || onlineShopInfo.result.onlineShopContent.slider_hits
                || onlineShopInfo.result.onlineShopContent.slider_popular)) || config.isLoyaltyEnabled();
    }

    public static String getShopLogo() {
        // Uses the first profile's logo and returns null rather than "" when there are no
        // profiles.
        if (profileList == null || profileList.result == null || profileList.result.isEmpty())
            return null;
        return profileList.result.get(0).logo;
    }

    public static int getMerchantInnerId() {
        return getMerchantId();
    }

    public static String getOnlineShopUrl() {
        return onlineShopUrl;
    }

    public static String getShortOnlineShopUrl() {
        if (onlineShopUrl.startsWith("http") && onlineShopUrl.contains("//")) {
            return onlineShopUrl.substring(onlineShopUrl.indexOf("//") + 2);
        } else {
            return onlineShopUrl;
        }
    }

}
