/*
 * Response that lists payment services under result.services. Each service has an id, slug, title,
 * icon, an enable setting and a list of commissions per currency.
 */
package net.garvetra.tso.core.server.resp;

import java.util.List;

public class PayTypesResponse extends BaseResponse {

	public Result result;

	public static class Result {
		public List<PayType> services;
	}

	public static class PayType {
		public int id;
		public String slug;
		public List<Commission> commissions;
		public Settings settings;
		public String title;
		public String icon;
	}

	/**
	 * Percent, fix and top_summ arrive as strings, so they must be parsed before any arithmetic.
	 */
	public static class Commission {
		public String percent;
		public String fix;
		public String top_summ;
		public int status;
		public int id_currency;
	}

	public static class Settings {
		public boolean enable;
	}

}
