// Stand-in for the card reader vendor's protobuf messages (see ProtoMessage): screen widgets.
package com.termt.intellireader.gui.widget;

import java.util.Map;

import com.termt.intellireader.ProtoMessage;
import com.termt.intellireader.gui.alignment.Alignment.HorizontalAlignment;
import com.termt.intellireader.gui.alignment.Alignment.VerticalAlignment;
import com.termt.intellireader.gui.font.FontOuterClass.Font;
import com.termt.intellireader.gui.picture_id.PictureIdOuterClass.PictureId;

public final class WidgetOuterClass {
	private WidgetOuterClass() {}

	public static final class Widget extends ProtoMessage {
		private Widget(Map<Integer, Object> fields) { super(fields); }

		public static Builder newBuilder() { return new Builder(); }

		public static final class Builder extends FieldsBuilder {
			public Builder setText(Text value) { set(1, value); return this; }
			public Builder setPicture(Picture value) { set(2, value); return this; }
			public Builder setVerticalLayout(VerticalLayout value) { set(3, value); return this; }
			public Builder setHorizontalLayout(HorizontalLayout value) { set(4, value); return this; }
			public Widget build() { return new Widget(values); }
		}
	}

	public static final class VerticalLayout extends ProtoMessage {
		private VerticalLayout(Map<Integer, Object> fields) { super(fields); }

		public static Builder newBuilder() { return new Builder(); }

		public static final class Builder extends FieldsBuilder {
			public Builder addWidgets(Widget value) { add(1, value); return this; }
			public VerticalLayout build() { return new VerticalLayout(values); }
		}
	}

	public static final class HorizontalLayout extends ProtoMessage {
		private HorizontalLayout(Map<Integer, Object> fields) { super(fields); }

		public static Builder newBuilder() { return new Builder(); }

		public static final class Builder extends FieldsBuilder {
			public Builder addWidgets(Widget value) { add(1, value); return this; }
			public HorizontalLayout build() { return new HorizontalLayout(values); }
		}
	}

	public static final class Text extends ProtoMessage {
		private Text(Map<Integer, Object> fields) { super(fields); }

		public static Builder newBuilder() { return new Builder(); }

		public static final class Builder extends FieldsBuilder {
			public Builder setText(String value) { set(1, value); return this; }
			public Builder setFont(Font value) { set(2, value); return this; }
			public Builder setVerticalAlignment(VerticalAlignment value) { set(3, value); return this; }
			public Builder setHorizontalAlignment(HorizontalAlignment value) { set(4, value); return this; }
			public Text build() { return new Text(values); }
		}
	}

	public static final class Picture extends ProtoMessage {
		private Picture(Map<Integer, Object> fields) { super(fields); }

		public static Builder newBuilder() { return new Builder(); }

		public static final class Builder extends FieldsBuilder {
			public Builder setPictureId(PictureId value) { set(1, value); return this; }
			public Builder setVerticalAlignment(VerticalAlignment value) { set(2, value); return this; }
			public Builder setHorizontalAlignment(HorizontalAlignment value) { set(3, value); return this; }
			public Picture build() { return new Picture(values); }
		}
	}
}
