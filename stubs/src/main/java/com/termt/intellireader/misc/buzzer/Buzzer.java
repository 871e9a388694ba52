// Stand-in for the card reader vendor's protobuf messages (see ProtoMessage): a melody for the buzzer.
package com.termt.intellireader.misc.buzzer;

import java.util.Map;

import com.termt.intellireader.ProtoMessage;

public final class Buzzer {
	private Buzzer() {}

	public static final class MakeSound extends ProtoMessage {
		private MakeSound(Map<Integer, Object> fields) { super(fields); }

		public static Builder newBuilder() { return new Builder(); }

		public static final class Builder extends FieldsBuilder {
			public Builder addMelody(Note value) { add(1, value); return this; }
			public MakeSound build() { return new MakeSound(values); }
		}
	}

	public static final class Note extends ProtoMessage {
		private Note(Map<Integer, Object> fields) { super(fields); }

		public static Builder newBuilder() { return new Builder(); }

		public static final class Builder extends FieldsBuilder {
			public Builder setFrequencyHz(int value) { set(1, value); return this; }
			public Builder setDurationMs(int value) { set(2, value); return this; }
			public Note build() { return new Note(values); }
		}
	}
}
