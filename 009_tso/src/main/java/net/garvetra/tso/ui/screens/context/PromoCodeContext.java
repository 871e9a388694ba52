/*
 * Wraps one coupon info in a public field that callers may read or replace.
 */
package net.garvetra.tso.ui.screens.context;

import net.garvetra.tso.core.server.resp.CouponInfoResponse;

public class PromoCodeContext {

    public CouponInfoResponse.CouponInfo couponInfo;
    public  PromoCodeContext(CouponInfoResponse.CouponInfo couponInfo) {
        this.couponInfo = couponInfo;
    }
}
