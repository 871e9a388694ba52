/*
 * Requests payment data for one order, identified only by its order_number parameter. The reply is
 * expected as GetPaymentDataResponse.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestField;
import net.garvetra.tso.core.server.resp.GetPaymentDataResponse;

@PipoRequestCommand(url = "iretail/order/get-payment-data")
public class GetPaymentDataRequest extends BaseServerRequest {
    @PipoRequestField(name = "order_number")
    public String orderNumber;

	public GetPaymentDataRequest(String orderNumber) {
		super(GetPaymentDataResponse.class);
		this.orderNumber = orderNumber;
	}
}
