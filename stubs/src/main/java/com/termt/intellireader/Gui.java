// Stand-in for the card reader vendor's protobuf messages (see ProtoMessage): the screen module command.
package com.termt.intellireader;

import java.util.Map;

import com.termt.intellireader.gui.screen.Screen.ShowScreen;

public final class Gui extends ProtoMessage {
	private Gui(Map<Integer, Object> fields) { super(fields); }

	public static Builder newBuilder() { return new Builder(); }

	public static final class Builder extends FieldsBuilder {
		public Builder mergeShowScreen(ShowScreen value) { set(1, value); return this; }
		public Gui build() { return new Gui(values); }
	}
}
