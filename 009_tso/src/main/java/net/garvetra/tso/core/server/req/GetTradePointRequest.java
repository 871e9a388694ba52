/*
 * Fetches one trade point by id from "iretail/trade-point/get-by-id", and the reply is read as
 * GetTradePointResponse. The class carries @PipoCacheable without a key, unlike the slider
 * request, which names its type field there.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoCacheable;
import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestField;
import net.garvetra.tso.core.server.resp.GetTradePointResponse;

@PipoCacheable
@PipoRequestCommand(url = "iretail/trade-point/get-by-id")
public class GetTradePointRequest extends BaseServerRequest {

    @PipoRequestField(name = "trade_point_id")
    public int tradePointId;

    public GetTradePointRequest(int tradePointId) {
        super(GetTradePointResponse.class);
        this.tradePointId = tradePointId;
    }
}
