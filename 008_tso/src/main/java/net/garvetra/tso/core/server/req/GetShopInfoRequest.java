/*
 * Fetches information about one channel and is marked PipoCacheable. The argument named shopId is
 * handed to BaseChannelRequest as the channel id, and ShopInfoResponse is expected.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoCacheable;
import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.resp.ShopInfoResponse;

@PipoRequestCommand(url = "iretail/channel/get")
@PipoCacheable
public class GetShopInfoRequest extends BaseChannelRequest {
    public GetShopInfoRequest(int shopId) {
        super(ShopInfoResponse.class, shopId);
    }
}
