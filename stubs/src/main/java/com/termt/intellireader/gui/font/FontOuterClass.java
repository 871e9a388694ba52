// Stand-in for the card reader vendor's protobuf messages (see ProtoMessage): text font.
package com.termt.intellireader.gui.font;

import com.termt.intellireader.ProtoMessage.ProtoEnum;

public final class FontOuterClass {
	private FontOuterClass() {}

	public enum Font implements ProtoEnum {
		REGULAR_FONT, LARGE_FONT;
		public int getNumber() { return ordinal(); }
	}
}
