/*
 * Requests one offer by its String id and expects ShopOfferInfoResponse. GetShopOfferRequest uses
 * the same offer/get-by-id URL with a different reply type.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestField;
import net.garvetra.tso.core.server.resp.ShopOfferInfoResponse;

@PipoRequestCommand(url = "offer/get-by-id")
public class GetOfferByIdRequest extends BaseServerRequest {
    @PipoRequestField(name = "offer_id")
    public String offerId;
    public GetOfferByIdRequest(String offerId) {
        super(ShopOfferInfoResponse.class);
        this.offerId = offerId;
    }
}
