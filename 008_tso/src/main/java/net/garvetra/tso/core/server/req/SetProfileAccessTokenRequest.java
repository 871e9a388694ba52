/*
 * Sends a refresh token for a profile id; it is tagged cacheable, and the reply is a plain
 * BaseResponse.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoCacheable;
import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestField;
import net.garvetra.tso.core.server.resp.BaseResponse;

@PipoRequestCommand(url = "api/profile/set-profile-access-token")
@PipoCacheable
public class SetProfileAccessTokenRequest extends BaseServerRequest {

    @PipoRequestField(name = "profile_id")
    public int profileId;

    @PipoRequestField(name = "refresh_token")
    public String refreshToken;

    /**
     * Only profileId and refreshToken are assigned to fields; those are the two values that carry
     * request tags.
     */
    public SetProfileAccessTokenRequest(int profileId, String accessToken, String refreshToken) {
        super(BaseResponse.class);
        this.profileId = profileId;
        this.refreshToken = refreshToken;
    }
}
