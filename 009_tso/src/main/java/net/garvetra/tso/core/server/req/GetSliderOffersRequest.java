/*
 * Requests slider offers of one numeric type for a channel from "online-shop/get-offer-by-type",
 * and the reply is read as SliderOffersResponse. The profile id is handed to BaseProfileRequest,
 * and the constructor turns a Type constant into the int sent as type.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoCacheable;
import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestField;
import net.garvetra.tso.core.server.resp.SliderOffersResponse;

@PipoRequestCommand(url = "online-shop/get-offer-by-type")
@PipoCacheable("type")
public class GetSliderOffersRequest extends BaseProfileRequest {

    @PipoRequestField(name = "type")
    public int type;

    @PipoRequestField(name = "channel_id")
    public int channelId;

    public GetSliderOffersRequest(int profileId, int channelId, Type type) {
        super(SliderOffersResponse.class, profileId);
        // This reads the enum's private type field, which Java allows from the enclosing class.
        this.type = type.type;
        this.channelId = channelId;
    }

    public interface SliderType {
    }

    public enum Type implements SliderType {
        local(0),
        newOffers(1),
        hits(2),
        popular(3),
        /**
         * gifts maps to -1, outside the run from 0 to 3 used by the other constants.
         */
        gifts(-1);

        private int type;

        Type(int type) {
            this.type = type;
        }
    }

    public enum TypeLoyalty implements SliderType {
        gift(4);

        private int type;

        TypeLoyalty(int type) {
            this.type = type;
        }
    }
}
