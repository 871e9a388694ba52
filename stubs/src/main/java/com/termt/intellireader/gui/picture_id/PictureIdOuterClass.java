// Stand-in for the card reader vendor's protobuf messages (see ProtoMessage): built-in pictures.
package com.termt.intellireader.gui.picture_id;

import com.termt.intellireader.ProtoMessage.ProtoEnum;

public final class PictureIdOuterClass {
	private PictureIdOuterClass() {}

	public enum PictureId implements ProtoEnum {
		APPROVED, AWAITING, REJECTED, EMV_CONTACTLESS_SYMBOL, VISA_LOGO, MASTERCARD_LOGO, UNIONPAY_LOGO;
		public int getNumber() { return ordinal(); }
	}
}
