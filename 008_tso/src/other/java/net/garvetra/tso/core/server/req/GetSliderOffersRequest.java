/*
 * Requests slider offers of one kind for a profile and a channel. The kind is chosen by the Type
 * enum and sent as its integer code, while the profile id goes to BaseProfileRequest.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoCacheable;
import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestField;
import net.garvetra.tso.core.server.resp.SliderOffersResponse;

@PipoRequestCommand(url = "ibonus/slider/get-offer-by-type")
@PipoCacheable("type")
public class GetSliderOffersRequest extends BaseProfileRequest {

    public enum Type
    {
        newOffers (1),
        hits (2),
        popular (3);

        private int type;

        Type(int type)
        {
            this.type = type;
        }
    }

    @PipoRequestField(name = "type") public int type;

    @PipoRequestField(name = "channel_id") public int channelId;

    public GetSliderOffersRequest(int profileId, int channelId, Type type) {
        super(SliderOffersResponse.class, profileId);
        // The enum's private code is copied here, so Type.hits becomes 2. A null type throws
        // NullPointerException at this line.
        this.type = type.type;
        this.channelId = channelId;
    }
}
