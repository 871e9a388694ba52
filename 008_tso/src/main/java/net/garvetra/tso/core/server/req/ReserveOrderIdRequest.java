/*
 * Has no fields; it only pairs the reserve-order-id command with ReserveOrderIdResponse.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.resp.ReserveOrderIdResponse;

@PipoRequestCommand(url = "order/reserve-order-id")
public class ReserveOrderIdRequest extends BaseServerRequest {

    public ReserveOrderIdRequest() {
        super(ReserveOrderIdResponse.class);
    }
}
