/*
 * Requests one offer by its String id and expects ShopOfferResponse. It targets the same
 * offer/get-by-id URL as GetOfferByIdRequest but declares a different reply type.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestField;
import net.garvetra.tso.core.server.resp.ShopOfferResponse;

@PipoRequestCommand(url = "offer/get-by-id")
public class GetShopOfferRequest extends BaseServerRequest {
    @PipoRequestField(name =  "offer_id")
    public String offerId;
    public GetShopOfferRequest(String offerId) {
        super(ShopOfferResponse.class);
        this.offerId = offerId;
    }
}
