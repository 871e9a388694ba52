/*
 * Response that reuses GetOfferByBarcodeResponse.ShopOffer as its result.
 */
package net.garvetra.tso.core.server.resp;

public class ImportOfferResponse extends BaseResponse {

	public GetOfferByBarcodeResponse.ShopOffer result;

}
