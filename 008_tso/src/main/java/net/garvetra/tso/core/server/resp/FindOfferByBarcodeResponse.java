/*
 * Response for a barcode lookup that gives the offer's id, title, description and category.
 */
package net.garvetra.tso.core.server.resp;

public class FindOfferByBarcodeResponse extends BaseResponse {

	public Result result;

	public static class Result {
		public int id;
		public String title;
		public String description;
		public String category;
	}

}
