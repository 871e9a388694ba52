/*
 * Asks the server to send a verification code to a login for one online shop id; it is tagged
 * PipoNoAuth and the reply is a plain BaseResponse.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoNoAuth;
import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestField;
import net.garvetra.tso.core.server.resp.BaseResponse;

@PipoRequestCommand (url = "user/send-code")
@PipoNoAuth
public class SendVerificationCodeRequest extends BaseServerRequest {

    @PipoRequestField (name = "login")
    public String login;
    @PipoRequestField (name = "online_shop_id")
    public int onlineShopId;

    // An onlineShopId of zero is stored and sent like any other value.
    public SendVerificationCodeRequest(String login, int onlineShopId) {
        super(BaseResponse.class);
        this.login = login;
        this.onlineShopId = onlineShopId;
    }
}
