/*
 * Asks the server to set an API key for one user id; it is tagged PipoNoAuth and expects a
 * PipoSetApiKeyResponse.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoNoAuth;
import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestField;
import net.garvetra.tso.core.server.resp.PipoSetApiKeyResponse;

@PipoNoAuth
@PipoRequestCommand(url = "ajax/action_user/set_api_key")
public class PipoSetApiKeyRequest extends BaseServerRequest {
    @PipoRequestField(name = "id_user")
    public long userId;
    /**
     * The constructor never sets this flag, so it is sent as false unless a caller assigns the
     * public field.
     */
    @PipoRequestField(name = "new")
    public boolean newUser = false;

    public PipoSetApiKeyRequest(long userId) {
        super(PipoSetApiKeyResponse.class);
        this.userId = userId;
    }
}
