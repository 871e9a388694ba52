/*
 * Fetches one trade point by id and is marked PipoCacheable. It passes the generic BaseResponse as
 * the reply type instead of a dedicated response class, and it binds the id to trade_point_id.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoCacheable;
import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestField;
import net.garvetra.tso.core.server.resp.BaseResponse;

@PipoCacheable
@PipoRequestCommand(url = "iretail/trade-point/get-by-id")
public class GetTradePointRequest extends BaseServerRequest {

    @PipoRequestField(name = "trade_point_id")
    public int tradePointId;

    public GetTradePointRequest(int tradePointId) {
        super(BaseResponse.class);
        this.tradePointId = tradePointId;
    }
}
