/*
 * Requests the slider categories for a profile. The profile id goes to BaseProfileRequest, so this
 * class declares no fields and only fixes SliderCategoriesResponse as the reply type.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.resp.SliderCategoriesResponse;

@PipoRequestCommand(url = "ibonus/slider/get-category")
public class GetSliderCategoriesRequest extends BaseProfileRequest {

    public GetSliderCategoriesRequest(int profileId)
    {
        super(SliderCategoriesResponse.class, profileId);
    }
}
