/*
 * Channel-scoped request for the markup calc command; it sends a service id and an amount and
 * expects a CommissionResponse.
 */
package net.garvetra.tso.core.server.req;

import java.math.BigDecimal;

import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestField;
import net.garvetra.tso.core.server.resp.CommissionResponse;

@PipoRequestCommand(url = "api/iretail/markup/calc")
public class CalcBackwardCommissionRequest extends BaseChannelRequest {
    
    public CalcBackwardCommissionRequest(int channelId, int serviceId, BigDecimal amount) {
        super(CommissionResponse.class, channelId);
        this.serviceId = serviceId;
        // The amount is sent as text from BigDecimal.toString, which keeps the scale, so 10.50
        // goes out as "10.50"; a null amount throws NullPointerException here.
        this.amount = amount.toString();
    }
    
    @PipoRequestField(name="service_id")
    public int serviceId;
    @PipoRequestField(name="amount")
    public String amount;
       
}
