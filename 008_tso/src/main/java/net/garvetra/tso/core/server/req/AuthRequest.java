/*
 * Request for the user/authentication command that carries a user name and password under the keys
 * username and password. It is answered by AuthResponse and marked PipoCacheable.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoCacheable;
import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestField;
import net.garvetra.tso.core.server.resp.AuthResponse;

@PipoRequestCommand(url = "user/authentication")
@PipoCacheable
public class AuthRequest extends BaseServerRequest {

    /**
     * The response type is fixed here and passed up to BaseServerRequest, so callers supply only
     * the credentials.
     */
    public AuthRequest(String userName, String password) {
        super(AuthResponse.class);
        this.userName = userName;
        this.password = password;
    }
    
    @PipoRequestField(name = "username")
    public String userName;
    @PipoRequestField(name = "password")
    public String password;
    
}
