/*
 * Trades a refresh token for a new access token, and the reply is read as an AuthResponse.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestField;
import net.garvetra.tso.core.server.resp.AuthResponse;

@PipoRequestCommand (url = "api/user/update-access-token")
public class RefreshTokenRequest extends BaseServerRequest{

    // The field is private, but the field annotation still binds it to "refresh_token" like the
    // public fields elsewhere.
    @PipoRequestField (name = "refresh_token")
    private String refreshToken;

    public RefreshTokenRequest(String refreshToken) {
        super (AuthResponse.class);
        this.refreshToken = refreshToken;
    }
}
