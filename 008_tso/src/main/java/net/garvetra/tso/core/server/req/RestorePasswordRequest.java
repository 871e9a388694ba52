/*
 * Sets a new password for a login, using a code the user received; it is tagged PipoNoAuth and the
 * reply is a plain BaseResponse.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoNoAuth;
import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestField;
import net.garvetra.tso.core.server.resp.BaseResponse;

/**
 * Unlike most command urls in these requests, this one starts with "/".
 */
@PipoRequestCommand (url = "/user/restore-password")
@PipoNoAuth
public class RestorePasswordRequest extends BaseServerRequest{
    @PipoRequestField(name = "login")
    public String login;
    @PipoRequestField (name = "new_password")
    public String newPassword;
    @PipoRequestField (name = "new_repassword")
    public String newPassword2;
    @PipoRequestField (name = "code")
    public String code;
    // The client id and secret start as fixed strings that the constructor never sets; as public
    // fields, callers can reassign them before use.
    @PipoRequestField (name = "client_id")
    public String clientId = "YOUR_CLIENT_ID";
    @PipoRequestField (name = "client_secret")
    public String clientSecret = "YOUR_CLIENT_SECRET";
    // Always false from the constructor, as the remember_me value.
    @PipoRequestField (name = "remember_me")
    public boolean rememberMe = false;

    public RestorePasswordRequest(String login, String newPassword, String newPassword2, String code) {
        super(BaseResponse.class);
        this.login = login;
        this.newPassword = newPassword;
        this.newPassword2 = newPassword2;
        this.code = code;
    }
}
