/*
 * Looks up an offer by barcode within a profile and expects a GetOfferByBarcodeResponse.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestField;
import net.garvetra.tso.core.server.resp.GetOfferByBarcodeResponse;

@PipoRequestCommand(url = "offer/get-by-barcode")
public class GetOfferByBarcodeRequest extends BaseServerRequest {
    @PipoRequestField(name = "profile_id")
    public int profileId;
    @PipoRequestField(name = "barcode")
    public String barcode;

    public GetOfferByBarcodeRequest(int profileId, String barcode) {
        super(GetOfferByBarcodeResponse.class);
        this.profileId = profileId;
        // The barcode is stored as given, with no check for null or empty text, and this field is
        // not marked ommitable.
        this.barcode = barcode;
    }
}
