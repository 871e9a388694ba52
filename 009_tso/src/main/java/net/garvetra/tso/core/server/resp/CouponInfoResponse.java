/*
 * Carries one coupon record in result. CouponInfo identity for equals and hashCode rests only on
 * id and the four token strings. Two records that differ in title, dates, deleted flag or ids such
 * as profile_id therefore still compare equal, which matters wherever coupons are held in sets or
 * used as map keys.
 */
package net.garvetra.tso.core.server.resp;

public class CouponInfoResponse extends BaseResponse {

	public CouponInfo result;
	
	public static class CouponInfo {
		public int id;
		public Integer profile_id;
		public String offer_id;
		public Integer catalog_id;
		public Integer ibonus_id;
		public String title;
		public String header;
		public String subHeader;
		public String shortDescription;
		public String longDescription;
		public String imagePath;
		public String style;
		public Integer validDays;
		public String validUntil;		
		public boolean deleted;
		public Integer modifier_option_id;
		public Integer clientId;

		/**
		 * Nested data in the IBonusData shape, which CouponTokenResponse can build from the tokens
		 * of a CouponInfo.
		 */
		public CouponTokenResponse.IBonusData ibonus_data;
		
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
		 * Uses the usual 31-multiplier hash over id and the four tokens, with a null token adding
		 * 0. It covers exactly the fields that equals compares, so equal objects get equal hashes.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + id;
			result = prime * result + ((merchantShareToken == null) ? 0 : merchantShareToken.hashCode());
			result = prime * result + ((merchantToken == null) ? 0 : merchantToken.hashCode());
			result = prime * result + ((shareToken == null) ? 0 : shareToken.hashCode());
			result = prime * result + ((token == null) ? 0 : token.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			CouponInfo other = (CouponInfo) obj;
			if (id != other.id)
				return false;
			if (merchantShareToken == null) {
				if (other.merchantShareToken != null)
					return false;
			} else if (!merchantShareToken.equals(other.merchantShareToken))
				return false;
			if (merchantToken == null) {
				if (other.merchantToken != null)
					return false;
			} else if (!merchantToken.equals(other.merchantToken))
				return false;
			if (shareToken == null) {
				if (other.shareToken != null)
					return false;
			} else if (!shareToken.equals(other.shareToken))
				return false;
			if (token == null) {
				if (other.token != null)
					return false;
			} else if (!token.equals(other.token))
				return false;
			return true;
		}

		@Override
		public String toString() {
			// Prints only a subset of the fields; token, shareToken, title and the texts are left
			// out.
			return "CouponInfo [id=" + id + ", profile_id=" + profile_id + ", offer_id=" + offer_id + ", ibonus_id="
					+ ibonus_id + ", merchantShareToken=" + merchantShareToken + ", merchantToken=" + merchantToken
					+ ", deleted=" + deleted + ", modifier_option_id=" + modifier_option_id + "]";
		}

	}
}
