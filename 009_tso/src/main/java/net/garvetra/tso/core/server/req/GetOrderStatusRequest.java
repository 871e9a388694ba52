/*
 * Builds a request for "order/get-by-id" that carries an order id and a with_reviews flag,
 * expecting an OrderStatusResponse.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestField;
import net.garvetra.tso.core.server.resp.OrderStatusResponse;

@PipoRequestCommand(url = "order/get-by-id")
public class GetOrderStatusRequest extends BaseServerRequest {
    @PipoRequestField(name = "order_id")
    public int orderId;
    /**
     * Marked ommitable in its annotation and defaulting to true; the constructor leaves it alone,
     * so only assignment after construction changes it.
     */
    @PipoRequestField(name = "with_reviews", ommitable = true)
    public boolean withReviews = true;

    public GetOrderStatusRequest(int orderId) {
        super(OrderStatusResponse.class);
        this.orderId = orderId;
    }
}
