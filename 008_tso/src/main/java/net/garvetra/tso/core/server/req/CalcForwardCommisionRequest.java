/*
 * Channel-scoped request for the markup calc-back command; it carries the same service_id and
 * amount fields as CalcBackwardCommissionRequest and also expects a CommissionResponse.
 */
package net.garvetra.tso.core.server.req;

import java.math.BigDecimal;

import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestField;
import net.garvetra.tso.core.server.resp.CommissionResponse;

@PipoRequestCommand(url = "api/iretail/markup/calc-back")
public class CalcForwardCommisionRequest extends BaseChannelRequest {

    public CalcForwardCommisionRequest(int channelId, int serviceId, BigDecimal amount) {
        super(CommissionResponse.class, channelId);
        this.serviceId = serviceId;
        // Same conversion as the other commission request: a BigDecimal of 100 becomes "100", and
        // a null amount fails at construction.
        this.amount = amount.toString();
    }

    @PipoRequestField(name="service_id")
    public int serviceId;
    @PipoRequestField(name="amount")
    public String amount;
}
