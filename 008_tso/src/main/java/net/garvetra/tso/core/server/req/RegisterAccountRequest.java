/*
 * Registers an account from phone, email and password; it is tagged PipoNoAuth and the reply is a
 * plain BaseResponse.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoNoAuth;
import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestField;
import net.garvetra.tso.core.server.resp.BaseResponse;

@PipoRequestCommand (url = "user/register")
@PipoNoAuth
public class RegisterAccountRequest extends BaseServerRequest{

    @PipoRequestField(name = "phone")
    public String phone;
    @PipoRequestField(name = "email")
    public String email;
    @PipoRequestField(name = "password")
    public String password;


    // None of the three fields is tagged ommitable, and the order of the assignments has no
    // effect.
    public RegisterAccountRequest(String phone, String email, String password) {
        super(BaseResponse.class);
        this.phone = phone;
        this.password = password;
        this.email = email;

    }
}
