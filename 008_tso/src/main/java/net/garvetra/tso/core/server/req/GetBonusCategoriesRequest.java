/*
 * Builds the request for one profile's bonus categories: it pairs the ibonus category endpoint
 * with BonusCategoriesResponse as the reply type and carries a single profile id bound to
 * profile_id.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestField;
import net.garvetra.tso.core.server.resp.BonusCategoriesResponse;

@PipoRequestCommand(url = "ibonus/category/get-by-profile")
public class GetBonusCategoriesRequest extends BaseServerRequest {
    @PipoRequestField(name = "profile_id")
    public int profileId;

    public GetBonusCategoriesRequest(int profileId)
    {
        super(BonusCategoriesResponse.class);
        this.profileId = profileId;
    }
}
