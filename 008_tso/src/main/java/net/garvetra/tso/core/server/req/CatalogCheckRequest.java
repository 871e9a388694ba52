/*
 * Cacheable request for catalog/check-exists that sends channel_id from the base class plus a
 * profile_id; it is answered by CatalogCheckResponse.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoCacheable;
import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestField;
import net.garvetra.tso.core.server.resp.CatalogCheckResponse;

@PipoRequestCommand(url = "catalog/check-exists")
@PipoCacheable
public class CatalogCheckRequest extends BaseChannelRequest {
    
    public CatalogCheckRequest(int channelId, int profileId) {
        super(CatalogCheckResponse.class, channelId);
        this.profileId = profileId;
    }

    /**
     * Declared here rather than inherited from BaseProfileRequest, because the class already
     * extends the channel base.
     */
    @PipoRequestField(name = "profile_id")
    public int profileId;
        
}
