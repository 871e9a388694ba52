/*
 * Response that gives totals per incoming payment service: a BigDecimal sum, a currency id and the
 * service slug.
 */
package net.garvetra.tso.core.server.resp;

import java.math.BigDecimal;
import java.util.List;

public class PaysStatResponse extends BaseResponse {

	public List<PayTypeStat> result;

	public static class PayTypeStat {
		public BigDecimal sum;
		public int currency_id;
		public String service_in_slug;
	}

}
