/*
 * Builds an offer from a barcode id, a price and a trade point, with an optional category, and
 * expects an ImportOfferResponse back.
 */
package net.garvetra.tso.core.server.req;

import java.math.BigDecimal;

import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestField;
import net.garvetra.tso.core.server.resp.ImportOfferResponse;

@PipoRequestCommand(url = "offer/create-from-barcode-list")
public class ImportOfferRequest extends BaseServerRequest {

    @PipoRequestField(name = "barcode_id")
    public int barcodeId;
    @PipoRequestField(name = "price")
    public String price;
    @PipoRequestField(name = "trade_point_id")
    public int pointId;
    /**
     * This is the only field here tagged ommitable; a null categoryId from the constructor is
     * stored as it is.
     */
    @PipoRequestField(name = "category_id", ommitable = true)
    public String categoryId;

    public ImportOfferRequest(int barcodeId, BigDecimal price, int pointId, String categoryId) {
        super(ImportOfferResponse.class);
        this.barcodeId = barcodeId;
        // BigDecimal.toString keeps the scale, so a price of 12.50 is stored as "12.50"; a null
        // price throws NullPointerException at this line.
        this.price = price.toString();
        this.pointId = pointId;
        this.categoryId = categoryId;
    }
}
