/*
 * Ties the "user/get-data" command, marked cacheable, to UserInfoResponse as the reply type given
 * to the base class; it carries no fields of its own.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoCacheable;
import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.resp.UserInfoResponse;

@PipoRequestCommand(url = "user/get-data")
@PipoCacheable
public class GetUserInfoRequest extends BaseServerRequest {

    public GetUserInfoRequest() {
        super(UserInfoResponse.class);
    }
}
