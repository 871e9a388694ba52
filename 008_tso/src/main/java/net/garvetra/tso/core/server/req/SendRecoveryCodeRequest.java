/*
 * Asks for a password recovery code for a login, sending the captcha answer along with it; it is
 * tagged PipoNoAuth.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoNoAuth;
import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestField;
import net.garvetra.tso.core.server.resp.BaseResponse;

@PipoRequestCommand (url = "/user/password-recovery-send-verification-code")
@PipoNoAuth
public class SendRecoveryCodeRequest extends BaseServerRequest {
    @PipoRequestField (name = "captcha")
    public String captcha;
    @PipoRequestField (name = "login")
    public String login;

    // The parameters come in the order login then captcha, which is the reverse of the order of
    // the fields.
    public SendRecoveryCodeRequest(String login, String captcha) {
        super(BaseResponse.class);
        this.captcha = captcha;
        this.login = login;
    }
}
