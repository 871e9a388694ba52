/*
 * Looks up one order by its integer id and expects OrderStatusResponse. The id is bound to
 * order_id, and the class is not marked cacheable.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestField;
import net.garvetra.tso.core.server.resp.OrderStatusResponse;

@PipoRequestCommand(url = "order/get-by-id")
public class GetOrderStatusRequest extends BaseServerRequest {
    @PipoRequestField(name = "order_id")
    public int orderId;

    public GetOrderStatusRequest(int orderId) {
        super(OrderStatusResponse.class);
        this.orderId = orderId;
    }
}
