/*
 * Builds a channel request for "iretail/client/get-coupons-and-balance" that carries phone and
 * email strings and expects a ClientBalanceResponse.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestField;
import net.garvetra.tso.core.server.resp.ClientBalanceResponse;

@PipoRequestCommand(url="iretail/client/get-coupons-and-balance")
public class GetCouponsAndBalanceRequest extends BaseChannelRequest {

    @PipoRequestField(name="phone")
    public String phone;

    @PipoRequestField(name="email")
    public String email;

    public GetCouponsAndBalanceRequest(int channelId, String phone, String email) {
        super(ClientBalanceResponse.class, channelId);
        // Both values are stored as passed, without checks, so either may be null or empty.
        this.phone = phone;
        this.email = email;
    }
}
