/*
 * Describes a merchant's loyalty settings. The reply record keeps settings and settingsForShop as
 * plain strings. Settings, Coupon and RegistrationBonus model a structured form with RUB as the
 * default currency and a fixed-amount cashback default.
 */
package net.garvetra.tso.core.server.resp;

public class LoyaltySettingsResponse extends BaseResponse {

	public enum CashBackType {
		percentage, amount
	}
	
	public static class Coupon {
		public Integer couponId;
		/**
		 * Defaults to amount, so a coupon without a type holds a fixed sum rather than a
		 * percentage.
		 */
		public CashBackType cashBackType = CashBackType.amount;
		public Double amount;
		/**
		 * Held as a String here, unlike the Integer validDays in CouponInfo.
		 */
		public String validDays;
		
		@Override
		public String toString() {
			return "Coupon [couponId=" + couponId + ", type=" + cashBackType + ", amount=" + amount + ", validDays="
					+ validDays + "]";
		}
		
	}
	
	public static class RegistrationBonus {
		public Coupon coupon;
		public Double amount;
		public String currency = "RUB";
	}
	
	public static class Settings {
		public boolean active;
		public String currency = "RUB";
		
		public String customDomain;
		public String customRegistrationUrl;
		
		public Coupon newCustomerSettings;
		public Coupon customerSettings;
		public RegistrationBonus registrationSettings;
		public boolean askPhoneForNewCustomerCoupon;
		
		@Override
		public String toString() {
			// customDomain, customRegistrationUrl and registrationSettings are left out of this
			// text.
			return "Settings [active=" + active + ", currency=" + currency + ", newCustomerSettings="
					+ newCustomerSettings + ", customerSettings=" + customerSettings + ", askPhoneForNewCustomerCoupon="
					+ askPhoneForNewCustomerCoupon + "]";
		}
		
		
	}
	
	public static class LoyaltySettings {

		public int id;
		public int profile_id;
		public String login;

		public boolean active;
		
		/**
		 * Kept as raw strings; nothing in this class turns them into Settings.
		 */
		public String settings;
		public String settingsForShop;
		
		@Override
		public String toString() {
			return "LoyaltySettings [id=" + id + ", profile_id=" + profile_id + ", login=" + login + ", active="
					+ active + ", settings=" + settings + ", settingsForShop=" + settingsForShop + "]";
		}
	}
	
	public LoyaltySettings result;
	
}
