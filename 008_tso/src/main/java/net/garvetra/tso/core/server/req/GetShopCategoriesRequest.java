/*
 * Requests the categories of one channel and expects ShopCategoriesResponse. Its only input is the
 * channel id given to BaseChannelRequest.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.resp.ShopCategoriesResponse;

@PipoRequestCommand(url = "channel/get-categories")
public class GetShopCategoriesRequest extends BaseChannelRequest {

    public GetShopCategoriesRequest(int channelId)
    {
        super(ShopCategoriesResponse.class, channelId);
    }
}
