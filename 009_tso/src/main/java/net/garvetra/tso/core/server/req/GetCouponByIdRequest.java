/*
 * Builds a profile request for "coupon/get-by-id" that adds one int field, annotated with the name
 * coupon_id, and expects a CouponInfoResponse back.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestField;
import net.garvetra.tso.core.server.resp.CouponInfoResponse;

@PipoRequestCommand(url="coupon/get-by-id")
public class  GetCouponByIdRequest extends BaseProfileRequest {
    @PipoRequestField(name = "coupon_id")
    public int coupon_id;

    public GetCouponByIdRequest(int profileId, int couponId) {
        super(CouponInfoResponse.class, profileId);
        this.coupon_id = couponId;
    }
}
