// Stand-in for the card reader vendor's protobuf messages (see ProtoMessage): the device information request and answer.
package com.termt.intellireader.misc.device;

import java.io.IOException;
import java.util.Map;

import com.termt.intellireader.ProtoMessage;

public final class Device {
	private Device() {}

	public static final class ReadDeviceInfo extends ProtoMessage {
		private ReadDeviceInfo(Map<Integer, Object> fields) { super(fields); }

		public static Builder newBuilder() { return new Builder(); }

		public static final class Builder extends FieldsBuilder {
			public ReadDeviceInfo build() { return new ReadDeviceInfo(values); }
		}
	}

	public static final class DeviceInfo extends ProtoMessage {
		private DeviceInfo(Map<Integer, Object> fields) { super(fields); }

		public static DeviceInfo parseFrom(byte[] data) throws IOException { return new DeviceInfo(parseFields(data)); }

		public String getSerialNumber() { return getString(1); }
		public String getIntellireaderVersion() { return getString(2); }
	}
}
