/*
 * Request for catalog/get-barcode that sends a single barcode string and expects a
 * FindOfferByBarcodeResponse; it extends BaseServerRequest directly, so no channel, shop or
 * profile id is attached.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestField;
import net.garvetra.tso.core.server.resp.FindOfferByBarcodeResponse;

@PipoRequestCommand(url = "catalog/get-barcode")
public class FindOfferByBarcodeRequest extends BaseServerRequest {

    public FindOfferByBarcodeRequest(String barcode) {
        super(FindOfferByBarcodeResponse.class);
        this.barcode = barcode;
    }

    @PipoRequestField(name = "barcode")
    public String barcode;
}
