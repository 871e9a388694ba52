/*
 * Requests the markup list for one channel. The channel id passed to BaseChannelRequest is its
 * only input, and the reply type is ProvidersListResponse.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.resp.ProvidersListResponse;

@PipoRequestCommand(url = "api/markup/get")
public class GetProvidersRequest extends BaseChannelRequest {
    public GetProvidersRequest(int channelId) {
        super(ProvidersListResponse.class, channelId);
    }
}
