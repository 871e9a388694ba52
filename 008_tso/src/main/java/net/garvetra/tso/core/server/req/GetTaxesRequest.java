/*
 * Requests the taxes for one profile and expects TaxesResponse. The class is marked PipoCacheable
 * with no key argument and keeps the profile id as its own profile_id field rather than using
 * BaseProfileRequest.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoCacheable;
import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestField;
import net.garvetra.tso.core.server.resp.TaxesResponse;

@PipoRequestCommand(url = "iretail/tax/get")
@PipoCacheable
public class GetTaxesRequest extends BaseServerRequest {

    @PipoRequestField(name = "profile_id")
    public int profileId;

    public GetTaxesRequest(int profileId)
    {
        super(TaxesResponse.class);
        this.profileId = profileId;
    }
}
