// Stand-in for the card reader vendor's protobuf messages (see ProtoMessage): a screen to show.
package com.termt.intellireader.gui.screen;

import java.util.Map;

import com.termt.intellireader.ProtoMessage;
import com.termt.intellireader.gui.widget.WidgetOuterClass.Widget;

public final class Screen {
	private Screen() {}

	public static final class ShowScreen extends ProtoMessage {
		private ShowScreen(Map<Integer, Object> fields) { super(fields); }

		public static Builder newBuilder() { return new Builder(); }

		public static final class Builder extends FieldsBuilder {
			public Builder setRoot(Widget value) { set(1, value); return this; }
			public ShowScreen build() { return new ShowScreen(values); }
		}
	}
}
