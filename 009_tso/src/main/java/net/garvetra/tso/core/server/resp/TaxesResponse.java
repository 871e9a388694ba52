package net.garvetra.tso.core.server.resp;

import java.util.List;

/**
 * Taxes of the profile (iretail/tax/get).
 */
public class TaxesResponse extends BaseResponse {
	public Result result;

	public static class Result {
		public List<Tax> tax;
	}

	public static class Tax {
		public int id;
		public String name;
		/** Rate in percent. */
		public double rate;
		/** Tax number the fiscal printer knows it by. */
		public int number_in_printer;
	}
}
