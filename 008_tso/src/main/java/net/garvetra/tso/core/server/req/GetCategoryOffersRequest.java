/*
 * Describes a channel-scoped query for the offers in one category. The channel id goes to
 * BaseChannelRequest, and the category and profile ids are kept here as annotated fields.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestField;
import net.garvetra.tso.core.server.resp.ShopCategoryOffersResponse;

@PipoRequestCommand(url = "offer/get-by-category")
public class GetCategoryOffersRequest extends BaseChannelRequest {
    @PipoRequestField(name = "category_id")
    public int categoryId;
    @PipoRequestField(name = "profile_id")
    public int profileId;

    public GetCategoryOffersRequest(int channelId, int categoryId, int profileId)
    {
        // The base constructor receives the reply type and the channel id, so this class only sets
        // its own two fields.
        super(ShopCategoryOffersResponse.class, channelId);
        this.categoryId = categoryId;
        this.profileId = profileId;
    }
}
