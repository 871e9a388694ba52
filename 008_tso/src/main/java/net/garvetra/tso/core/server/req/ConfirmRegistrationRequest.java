package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoNoAuth;
import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestField;
import net.garvetra.tso.core.server.resp.ConfirmRegistrationResponse;

@PipoNoAuth
@PipoRequestCommand(url = "user/confirm-registration")
public class ConfirmRegistrationRequest extends BaseServerRequest {

    public ConfirmRegistrationRequest(String phone, String email, String login, String password, String smsCode) {
        super(ConfirmRegistrationResponse.class);
        this.phone = phone;
        this.email = email;
        this.login = login;
        this.password = password;
        this.smsCode = smsCode;
    }

    @PipoRequestField(name = "phone")
    public String phone;
    @PipoRequestField(name = "email")
    public String email;
    /**
     * login goes out under the key username, the same key AuthRequest uses.
     */
    @PipoRequestField(name = "username")
    public String login;
    @PipoRequestField(name = "password")
    public String password;
    @PipoRequestField(name = "sms_code")
    public String smsCode;
}
