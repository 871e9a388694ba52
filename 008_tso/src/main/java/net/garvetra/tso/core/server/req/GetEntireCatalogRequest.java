/*
 * Requests the full catalog of one channel. It adds no fields of its own, so the channel id passed
 * to BaseChannelRequest is its whole input.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.resp.EntireCatalogResponse;

@PipoRequestCommand(url = "iretail/catalog/get-by-channel")
public class GetEntireCatalogRequest extends BaseChannelRequest {
    public GetEntireCatalogRequest(int channelId) {
        super(EntireCatalogResponse.class, channelId);
    }
}
