// Stand-in for the card reader vendor's protobuf messages (see ProtoMessage): the device and buzzer module command.
package com.termt.intellireader;

import java.util.Map;

import com.termt.intellireader.misc.buzzer.Buzzer.MakeSound;
import com.termt.intellireader.misc.device.Device.ReadDeviceInfo;

public final class Miscellaneous extends ProtoMessage {
	private Miscellaneous(Map<Integer, Object> fields) { super(fields); }

	public static Builder newBuilder() { return new Builder(); }

	public static final class Builder extends FieldsBuilder {
		public Builder mergeReadDeviceInfo(ReadDeviceInfo value) { set(1, value); return this; }
		public Builder mergeMakeSound(MakeSound value) { set(2, value); return this; }
		public Miscellaneous build() { return new Miscellaneous(values); }
	}
}
