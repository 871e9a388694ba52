/*
 * Sends a receipt for an order number to a phone and an email, and the reply is a plain
 * BaseResponse.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestField;
import net.garvetra.tso.core.server.resp.BaseResponse;

@PipoRequestCommand (url = "iretail/check/send")
public class SendCheckRequest extends BaseServerRequest {

    @PipoRequestField (name = "order_number")
    public String orderNumber;
    @PipoRequestField (name = "phone")
    public String phone;
    @PipoRequestField (name = "email")
    public String email;

    // None of the three fields is tagged ommitable, so each value is stored exactly as the caller
    // passes it, nulls included.
    public SendCheckRequest(String orderNumber, String phone, String email) {
        super(BaseResponse.class);
        this.orderNumber = orderNumber;
        this.phone = phone;
        this.email = email;
    }
}
