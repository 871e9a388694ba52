/*
 * Abstract base that adds a channel_id field for requests scoped to one channel; subclasses pass
 * their response type and the channel id through the constructor.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoRequestField;

public abstract class BaseChannelRequest extends BaseServerRequest {
    
    @PipoRequestField(name = "channel_id")
    public int channelId;

    protected BaseChannelRequest(Class<?> responseClass, int channelId) {
        super(responseClass);
        this.channelId = channelId;
    }
    
    
    
}
