/*
 * Response whose result wraps a list of coupons, reusing CouponInfo, with two integer counts.
 */
package net.garvetra.tso.core.server.resp;

import java.util.List;

public class AllCouponsResponse extends BaseResponse {

	public CouponAll result;

	public static class CouponAll {
		public List<CouponInfoResponse.CouponInfo> coupons;
		public int count;
		public int countAll;
	}
}
