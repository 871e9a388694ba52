/*
 * Holds whether a loyalty client is new, plus an optional coupon for that client.
 */
package net.garvetra.tso.ui.screens.context;

import net.garvetra.tso.core.server.resp.CouponInfoResponse;

public class LoyaltyClientContext {
    private boolean isNewClient = true;
    private CouponInfoResponse.CouponInfo coupon = null;

    /**
     * Overwrites both field defaults; coupon may be passed as null.
     */
    public LoyaltyClientContext(boolean isNewClient,CouponInfoResponse.CouponInfo coupon) {
        this.isNewClient = isNewClient;
        this.coupon = coupon;
    }

    /**
     * Keeps the field defaults: a new client with no coupon.
     */
    public LoyaltyClientContext() {}
    public boolean isNewClient() {
        return isNewClient;
    }

    public CouponInfoResponse.CouponInfo getCoupon() {
        return coupon;
    }
}
