/*
 * Logs a user in with login and password; it is tagged PipoNoAuth and expects a PipoAuthResponse.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoNoAuth;
import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestField;
import net.garvetra.tso.core.server.resp.PipoAuthResponse;

@PipoRequestCommand (url = "ajax/action_user/login")
@PipoNoAuth
public class PipoAuthRequest extends BaseServerRequest{

    @PipoRequestField(name = "login")
    public String login;
    @PipoRequestField(name = "password")
    public String password;


    public PipoAuthRequest(String login, String password) {
        super(PipoAuthResponse.class);
        // Both values are stored as given, with no null or empty check.
        this.login = login;
        this.password = password;

    }
}
