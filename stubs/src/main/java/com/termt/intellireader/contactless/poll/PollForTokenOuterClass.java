// Stand-in for the card reader vendor's protobuf messages (see ProtoMessage): waiting for a card.
package com.termt.intellireader.contactless.poll;

import java.util.Map;

import com.termt.intellireader.ProtoMessage;

public final class PollForTokenOuterClass {
	private PollForTokenOuterClass() {}

	public static final class PollForToken extends ProtoMessage {
		private PollForToken(Map<Integer, Object> fields) { super(fields); }

		public static Builder newBuilder() { return new Builder(); }

		public static final class Builder extends FieldsBuilder {
			public Builder setTimeout(int value) { set(1, value); return this; }
			public PollForToken build() { return new PollForToken(values); }
		}
	}
}
