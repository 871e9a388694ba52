// Stand-in for the card reader vendor's protobuf messages (see ProtoMessage): widget alignment.
package com.termt.intellireader.gui.alignment;

import com.termt.intellireader.ProtoMessage.ProtoEnum;

public final class Alignment {
	private Alignment() {}

	public enum HorizontalAlignment implements ProtoEnum {
		LEFT, CENTER_HORIZONTALLY, RIGHT;
		public int getNumber() { return ordinal(); }
	}

	public enum VerticalAlignment implements ProtoEnum {
		TOP, CENTER_VERTICALLY, BOTTOM;
		public int getNumber() { return ordinal(); }
	}
}
