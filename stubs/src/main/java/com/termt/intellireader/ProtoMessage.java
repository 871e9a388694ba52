// Stand-in for the card reader vendor's protobuf messages: a message is a map of field numbers to values, written and read in the protobuf wire format.
package com.termt.intellireader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.google.protobuf.AbstractMessage;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;
import com.google.protobuf.WireFormat;

public abstract class ProtoMessage extends AbstractMessage {

	/**
	 * Enum values of the messages carry their field value.
	 */
	public interface ProtoEnum {
		int getNumber();
	}

	/**
	 * Values by field number: Long, Boolean, String, ByteString, ProtoEnum, ProtoMessage, or a
	 * List of those for repeated fields.
	 */
	protected final Map<Integer, Object> fields;

	protected ProtoMessage(Map<Integer, Object> fields) {
		this.fields = Collections.unmodifiableMap(new TreeMap<>(fields));
	}

	/**
	 * Reads the wire format: varints become Long, length-delimited fields ByteString; repeated
	 * numbers collect into a List.
	 */
	protected static Map<Integer, Object> parseFields(byte[] data) throws IOException {
		Map<Integer, Object> result = new TreeMap<>();
		CodedInputStream in = CodedInputStream.newInstance(data);
		int tag;
		while ((tag = in.readTag()) != 0) {
			int number = WireFormat.getTagFieldNumber(tag);
			Object value;
			switch (WireFormat.getTagWireType(tag)) {
			case WireFormat.WIRETYPE_VARINT:
				value = in.readInt64();
				break;
			case WireFormat.WIRETYPE_LENGTH_DELIMITED:
				value = in.readBytes();
				break;
			// Fixed 32- and 64-bit fields are skipped and lost here, whereas a generated protobuf
			// parser reads them into the fields its message declares.
			default:
				in.skipField(tag);
				continue;
			}
			Object old = result.get(number);
			if (old == null) {
				result.put(number, value);
			} else {
				List<Object> list;
				if (old instanceof List) {
					list = cast(old);
				} else {
					list = new ArrayList<>();
					list.add(old);
				}
				list.add(value);
				result.put(number, list);
			}
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	private static List<Object> cast(Object o) {
		return (List<Object>) o;
	}

	protected long getLong(int number) {
		Object v = fields.get(number);
		return v instanceof Long ? (Long) v : 0;
	}

	protected String getString(int number) {
		Object v = fields.get(number);
		return v instanceof ByteString ? ((ByteString) v).toStringUtf8() : v instanceof String ? (String) v : "";
	}

	protected ByteString getBytes(int number) {
		Object v = fields.get(number);
		return v instanceof ByteString ? (ByteString) v : ByteString.EMPTY;
	}

	protected List<ByteString> getBytesList(int number) {
		Object v = fields.get(number);
		List<ByteString> result = new ArrayList<>();
		if (v instanceof List) {
			for (Object o : (List<?>) v)
				result.add((ByteString) o);
		} else if (v instanceof ByteString) {
			result.add((ByteString) v);
		}
		return result;
	}

	@Override
	public void writeTo(CodedOutputStream out) throws IOException {
		for (Map.Entry<Integer, Object> e : fields.entrySet()) {
			if (e.getValue() instanceof List) {
				for (Object o : (List<?>) e.getValue())
					write(out, e.getKey(), o);
			} else {
				write(out, e.getKey(), e.getValue());
			}
		}
	}

	private static void write(CodedOutputStream out, int number, Object v) throws IOException {
		if (v instanceof Long || v instanceof Integer)
			out.writeInt64(number, ((Number) v).longValue());
		else if (v instanceof Boolean)
			out.writeBool(number, (Boolean) v);
		else if (v instanceof ProtoEnum)
			out.writeEnum(number, ((ProtoEnum) v).getNumber());
		else if (v instanceof String)
			out.writeString(number, (String) v);
		else if (v instanceof ByteString)
			out.writeBytes(number, (ByteString) v);
		else if (v instanceof ProtoMessage)
			out.writeBytes(number, ((ProtoMessage) v).toByteString());
	}

	@Override
	public int getSerializedSize() {
		try {
			java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
			CodedOutputStream out = CodedOutputStream.newInstance(bos);
			writeTo(out);
			out.flush();
			return bos.size();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public byte[] toByteArray() {
		try {
			java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
			CodedOutputStream out = CodedOutputStream.newInstance(bos);
			writeTo(out);
			out.flush();
			return bos.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public ByteString toByteString() {
		return ByteString.copyFrom(toByteArray());
	}

	@Override
	public boolean isInitialized() {
		return true;
	}

	// The reflection side of protobuf messages is not used by the callers.

	@Override
	public Descriptor getDescriptorForType() {
		// Generated protobuf messages return their descriptor here; in this stub it throws, and so
		// do the equals, hashCode and toString inherited from AbstractMessage, which read the
		// descriptor and all fields.
		throw new UnsupportedOperationException();
	}

	@Override
	public Map<FieldDescriptor, Object> getAllFields() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean hasField(FieldDescriptor field) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Object getField(FieldDescriptor field) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getRepeatedFieldCount(FieldDescriptor field) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Object getRepeatedField(FieldDescriptor field, int index) {
		throw new UnsupportedOperationException();
	}

	@Override
	public UnknownFieldSet getUnknownFields() {
		return UnknownFieldSet.getDefaultInstance();
	}

	@Override
	public Message getDefaultInstanceForType() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Message.Builder newBuilderForType() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Message.Builder toBuilder() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Parser<? extends Message> getParserForType() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Collects field values for one message.
	 */
	protected static class FieldsBuilder {
		protected final Map<Integer, Object> values = new TreeMap<>();

		protected void set(int number, Object value) {
			values.put(number, value);
		}

		protected void add(int number, Object value) {
			List<Object> list = cast(values.computeIfAbsent(number, k -> new ArrayList<>()));
			list.add(value);
		}
	}
}
