/*
 * Declares a profile-scoped request for command url "coupon/get" with no fields of its own,
 * expecting an AllCouponsResponse.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.resp.AllCouponsResponse;

@PipoRequestCommand(url = "coupon/get")
public class GetAllCouponsRequest extends BaseProfileRequest {
    public GetAllCouponsRequest(int profileId){
        super(AllCouponsResponse.class, profileId);
    }
}
