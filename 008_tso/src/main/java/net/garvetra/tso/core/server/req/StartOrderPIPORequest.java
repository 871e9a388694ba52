/*
 * Starts a pay-in or pay-out operation by its id for a contact given as either email or phone in
 * one string.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestField;
import net.garvetra.tso.core.server.resp.BaseResponse;

@PipoRequestCommand(url = "mobile/pipo/input/payin-payout")
public class StartOrderPIPORequest extends BaseServerRequest {

    @PipoRequestField(name = "operation_id")
    public long operationId;
    @PipoRequestField(name = "email_or_phone")
    public String emailOrPhone;

    /**
     * The operation id is a long and the contact string is stored without parsing; the server
     * decides whether it is an email or a phone.
     */
    public StartOrderPIPORequest(long operationId, String emailOrPhone) {
        super(BaseResponse.class);
        this.operationId = operationId;
        this.emailOrPhone = emailOrPhone;
    }
}
