/*
 * Builds a request for "profile/get-current-account" that extends BaseServerRequest directly and
 * declares its own profile_id field, expecting GetCurrentAccountResponse.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestField;
import net.garvetra.tso.core.server.resp.GetCurrentAccountResponse;

@PipoRequestCommand(url="profile/get-current-account")
public class GetCurrentAccountRequest extends BaseServerRequest {
    @PipoRequestField(name = "profile_id")
    public int profileId;

    public GetCurrentAccountRequest(int profileId) {
        super(GetCurrentAccountResponse.class);
        this.profileId = profileId;
    }
}
