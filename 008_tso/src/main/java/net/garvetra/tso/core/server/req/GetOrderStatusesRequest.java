/*
 * Fetches the reference list of order statuses. It takes no parameters, is marked PipoCacheable,
 * and expects an OrderStatusesResponse.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoCacheable;
import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.resp.OrderStatusesResponse;

@PipoRequestCommand(url = "reference/get-order-statuses")
@PipoCacheable
public class GetOrderStatusesRequest extends BaseServerRequest {
    public GetOrderStatusesRequest() {
        super(OrderStatusesResponse.class);
    }
}
