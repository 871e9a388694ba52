/*
 * Asks for a channel's last update time and expects ShopLastUpdateResponse. It is marked
 * PipoCacheable with no arguments and has no fields beyond the channel id held by
 * BaseChannelRequest.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoCacheable;
import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.resp.ShopLastUpdateResponse;

@PipoRequestCommand(url = "iretail/channel/get-time-update")
@PipoCacheable
public class GetShopLastUpdateRequest extends BaseChannelRequest {
    public GetShopLastUpdateRequest(int channelId) {
        super(ShopLastUpdateResponse.class, channelId);
    }
}
