// Stand-in for the card reader vendor's protobuf messages (see ProtoMessage): one EMV tag of a transaction result.
package com.termt.intellireader.contactless.emv_tag;

import java.io.IOException;
import java.util.Map;

import com.google.protobuf.ByteString;
import com.termt.intellireader.ProtoMessage;

public final class EmvTagOuterClass {
	private EmvTagOuterClass() {}

	public static final class EmvTag extends ProtoMessage {
		private EmvTag(Map<Integer, Object> fields) { super(fields); }

		public static EmvTag parseFrom(byte[] data) throws IOException { return new EmvTag(parseFields(data)); }

		public int getNumber() { return (int) getLong(1); }
		public ByteString getValue() { return getBytes(2); }
	}
}
