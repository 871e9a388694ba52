/*
 * Requests the channel list for a profile. The reply type passed to the base constructor is
 * GetChannelInfoResponse, and the only parameter is the profile id bound to profile_id.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestField;
import net.garvetra.tso.core.server.resp.GetChannelInfoResponse;

@PipoRequestCommand(url = "channel/get-channels")
public class GetChannelsRequest extends BaseServerRequest {
    @PipoRequestField(name = "profile_id") public int profileId;

    public GetChannelsRequest(int profileId) {
        super(GetChannelInfoResponse.class);
        this.profileId = profileId;
    }
}
