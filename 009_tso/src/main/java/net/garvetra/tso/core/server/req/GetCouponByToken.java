/*
 * Builds a profile request for "coupon/get-coupons-by-token" that carries a token string annotated
 * under the name token, expecting a CouponTokenResponse.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestField;
import net.garvetra.tso.core.server.resp.CouponTokenResponse;

@PipoRequestCommand(url="coupon/get-coupons-by-token")
public class  GetCouponByToken extends BaseProfileRequest {
    @PipoRequestField(name = "token")
    public String token;

    public GetCouponByToken(int profileId, String token) {
        super(CouponTokenResponse.class, profileId);
        // The token is stored exactly as passed, with no check for null or empty.
        this.token = token;
    }
}
