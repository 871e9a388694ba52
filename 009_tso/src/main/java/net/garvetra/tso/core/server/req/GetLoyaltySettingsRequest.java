/*
 * Declares a profile request for "coupon/get-loyalty-settings" with no fields of its own,
 * expecting a LoyaltySettingsResponse.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.resp.LoyaltySettingsResponse;

@PipoRequestCommand(url = "coupon/get-loyalty-settings")
public class GetLoyaltySettingsRequest extends BaseProfileRequest{

    public GetLoyaltySettingsRequest(int profileId) {
        super(LoyaltySettingsResponse.class, profileId);
    }

}
