/*
 * Response whose ShopOffer extends ShopOfferResponse.BaseShopOffer with a categories array.
 */
package net.garvetra.tso.core.server.resp;

public class GetOfferByBarcodeResponse extends BaseResponse {

	public ShopOffer result;


	public static class ShopOffer extends ShopOfferResponse.BaseShopOffer {
		public String[] categories;
	}


}
