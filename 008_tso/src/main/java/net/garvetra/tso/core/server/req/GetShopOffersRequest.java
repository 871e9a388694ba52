/*
 * Requests a shop's offers grouped by category and expects GetShopOffersResponse. It extends
 * BaseServerRequest and keeps the shop id itself as shop_id instead of using a channel or shop
 * base.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestField;
import net.garvetra.tso.core.server.resp.GetShopOffersResponse;

@PipoRequestCommand(url = "iretail/offer/get-grouped-by-category")
public class GetShopOffersRequest extends BaseServerRequest {

    @PipoRequestField(name = "shop_id")
    public int shopId;

    public GetShopOffersRequest(int shopId)
    {
        super(GetShopOffersResponse.class);
        this.shopId = shopId;
    }
}
