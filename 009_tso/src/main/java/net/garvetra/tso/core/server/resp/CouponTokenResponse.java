/*
 * Reply to a coupon-token request. Its result bundles the coupon, a token and an id, send flags
 * for email and phone, a new-user flag with contact fields, the loyalty client record, and an
 * IBonusData copy of the coupon tokens.
 */
package net.garvetra.tso.core.server.resp;

public class CouponTokenResponse extends BaseResponse {

	public CouponAndTokenInfo result; 

	public static class IBonusData {
		
		public int id;
		public String title;
		public String header;
		public String subHeader;
		public String shortDescription;
		public String longDescription;
		public String expireDate;
		
		/**
		 * Код купона для общего применения (скидка, например).
		 */
		public String token;
		public String shareToken;
		
		/**
		 * Код конкретно для аккаунта участника программы лояльности.
		 */
		public String merchantToken;
		public String merchantShareToken;
		
		/**
		 * Copies only the four token strings from the coupon, leaving id, titles and expireDate at
		 * their defaults. A null couponInfo throws NullPointerException.
		 */
		public IBonusData(CouponInfoResponse.CouponInfo couponInfo) {
			merchantToken = couponInfo.merchantToken;
			merchantShareToken = couponInfo.merchantShareToken;
			token = couponInfo.token;
			shareToken = couponInfo.shareToken;
		}
	}
	
	
	public static class CouponAndTokenInfo {
		public CouponInfoResponse.CouponInfo coupon;
		public String token;
		
		public int id;
		
		public boolean send_for_email;
		public boolean send_for_phone;
		public boolean new_user;
		
		public String email;
		public String phone;
		
		public IBonusData ibonus_data;
		public BonusInfoArrayResponse.BonusClient client;
	}

	
	@Override
	public String toString() {
		return "CouponTokenResponse [result=" + result + "]";
	}
	
	
	
}
