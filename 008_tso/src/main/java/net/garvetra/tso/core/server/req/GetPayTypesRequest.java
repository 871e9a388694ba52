/*
 * Asks which incoming services a channel offers and expects PayTypesResponse. The constructor
 * argument is named shopId but is passed to BaseChannelRequest as the channel id.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoCacheable;
import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.resp.PayTypesResponse;

@PipoRequestCommand(url = "iretail/channel/get-available-services-in")
@PipoCacheable
public class GetPayTypesRequest extends BaseChannelRequest {
    public GetPayTypesRequest(int shopId) {super(PayTypesResponse.class, shopId);}
}
