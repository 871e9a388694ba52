/*
 * Parses and builds BER-TLV data, where each item is a tag, a length and a value, and items whose
 * first tag byte has bit 0x20 set hold further items. Parsing reads the tag id bytes, then the
 * length bytes, and records their combined size as the header. A SimpleTag then copies its value,
 * while a ComplexTag recursively parses children that must fit inside its length. Encoding writes
 * the tag id, a length computed from the value or the encoded children, then the bytes. Reading
 * past the buffer end raises BufferUnderrunException.
 */
package net.garvetra.tso.hw.acquiring.drivers.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.garvetra.tso.utils.HexUtils;

public abstract class BerTLV {

	/**
	 * Holds the raw id bytes joined big-endian, so tag 9F 02 is 0x9F02. length and header are set
	 * only by parsing; tags built from values leave them 0.
	 */
	protected int tagId;
	protected int length;
	protected int header;

	private static final Charset ASCII = Charset.forName("ASCII");

	public static class IncorrectTagStructureException extends Exception {
		private static final long serialVersionUID = 1L;
		public IncorrectTagStructureException(String message) {
			super(message);
		}
	}

	protected BerTLV(int tagId) {
		this.tagId = tagId;
	}

	/**
	 * For input 9F 02 06 … at pos this sets tagId 0x9F02, length 6 and header 3.
	 */
	protected BerTLV(byte[] buffer, int pos) throws BufferUnderrunException {
		int idBytes = getTagIdBytes(buffer, pos);
		int lenBytes = getTagLengthBytes(buffer, pos + idBytes);
		tagId = getTagId(buffer, pos, idBytes);
		length = getTagLength(buffer, pos + idBytes, lenBytes);
		header = idBytes + lenBytes;
	}
	
	public int getTagId() {
		return tagId;
	}

	public int getTotalLength() {
		return length + header;
	}

	/**
	 * Writes only as many bytes as the id needs, high byte first; subclasses then append length
	 * and value. A tag id of 0 writes no bytes.
	 */
	public void encode(ByteArrayOutputStream buf) {
		int nBytes = 0;
		for (int t = tagId; t != 0; t >>= 8)
			nBytes++;
		for (int i = 0; i < nBytes; i++)
			buf.write((tagId >> (8 * (nBytes - i - 1))) & 0xff);
	}

	/**
	 * Short form up to 127; beyond that, 0x80 plus the count of following bytes: 200 becomes 81 C8
	 * and 300 becomes 82 01 2C.
	 */
	private static void encodeLength(ByteArrayOutputStream buf, int length) {
		if (length <= 127)
			buf.write(length);
		else {
			int nBytes = 0;
			for (int l = length; l > 0; l >>= 8)
				nBytes++;
			buf.write(0x80 | nBytes);
			for (int i = 0; i < nBytes; i++)
				buf.write((length >> (8 * (nBytes - i - 1))) & 0xff);
		}
	}

	public static BerTLV parse(byte[] buffer) throws BufferUnderrunException, IncorrectTagStructureException {
		return parse(buffer, 0);
	}

	protected static BerTLV parse(byte[] buffer, int pos) throws BufferUnderrunException,
	IncorrectTagStructureException {
		if (buffer.length - pos < 1)
			throw new BufferUnderrunException();

		if ((buffer[pos] & 0x20) == 0x20)	/* Check complex tag bit - bit 0x20 */
			return new ComplexTag(buffer, pos);
		else
			return new SimpleTag(buffer, pos);
	}

	public String dump() {
		StringBuilder buf = new StringBuilder();
		dump(buf, this, 0);
		return buf.toString();
	}
	
	/**
	 * Indents two spaces per nesting level and prints children after their parent.
	 */
	private void dump(StringBuilder buf, BerTLV tag, int level) {
		for (int i = 0; i < level * 2; i++)
			buf.append(' ');
		if (tag instanceof SimpleTag) {
			buf.append(tag.toString()).append("\n");
		}
		else if (tag instanceof ComplexTag) {
			buf.append(tag.toString()).append("\n");
			for(BerTLV t : ((ComplexTag)tag).getTags()) {
				dump(buf, t, level + 1);
			}
		}
	}
	
	public static class ComplexTag extends BerTLV {
		private List<BerTLV> tags = new ArrayList<>();

		public ComplexTag(int tagId, BerTLV... tags) {
			super(tagId);
			for (int i = 0; i < tags.length; i++)
				this.tags.add(tags[i]);
		}

		private ComplexTag(byte[] buffer, int pos) throws BufferUnderrunException, IncorrectTagStructureException {
			super(buffer, pos);
			// p counts the bytes taken by children so far; a child ending beyond length rejects
			// the whole tag even if it lies within the buffer.
			for (int p = 0; p < length;) {
				BerTLV t = parse(buffer, pos + header + p);
				p += t.length + t.header;
				if (p > length)
					throw new IncorrectTagStructureException("Out of bounds in complex tag");
				tags.add(t);
			}
		}

		public List<BerTLV> getTags() {
			return tags;
		}

		public void encode(ByteArrayOutputStream buf) {
			super.encode(buf);
			ByteArrayOutputStream childs = new ByteArrayOutputStream();
			for (BerTLV t : tags)
				t.encode(childs);
			encodeLength(buf, childs.size());
			try {
				buf.write(childs.toByteArray());
			} catch (IOException e) {
			}
		}

		public String toString() {
			return String.format("%X (%d):", tagId, length);
		}
		
		/**
		 * Searches direct children only and returns the first match.
		 */
		public BerTLV getTag(int id) {
			for (BerTLV t : tags)
				if (t.getTagId() == id)
					return t;
			return null;
		}
	}

	public static class SimpleTag extends BerTLV {
		private byte[] data;

		public SimpleTag(int tag, byte[] data) {
			super(tag);
			this.data = data;
		}

		/**
		 * Stores the int as four little-endian bytes: 0x01020304 becomes 04 03 02 01.
		 */
		public SimpleTag(int tag, int data) {
			super(tag);
			this.data = new byte[4];
			for (int i = 0; i < 4; i++) {
				this.data[i] = (byte)(data & 0xff);
				data >>= 8;
			}
		}
		
		public void encode(ByteArrayOutputStream buf) {
			super.encode(buf);
			encodeLength(buf, data.length);
			try {
				buf.write(data);
			} catch (IOException e) {
			}
		}

		private SimpleTag(byte[] buffer, int pos) throws BufferUnderrunException {
			super(buffer, pos);
			// Checks the value against the buffer end only; ComplexTag checks a child against its
			// parent's length.
			if (buffer.length - pos < header + length)
				throw new BufferUnderrunException();
			data = Arrays.copyOfRange(buffer, pos + header, pos + header + length);
		}

		public byte[] getData() {
			return data;
		}

		/**
		 * Reads the value as a little-endian number: 2C 01 gives 300.
		 */
		public int getIntLE() {
			int v = 0;
			for (int i = length - 1; i >= 0; i--) {
				v <<= 8;
				v |= (data[i] & 0xff);
			}
			return v;
		}

		public String getASCII() {
			return new String(data, ASCII);
		}
		
		public String toString() {
			return String.format("%X (%d): %s", tagId, length, HexUtils.toHex(data));
		}
	}

	private static int getTagIdBytes(byte[] buffer, int pos) throws BufferUnderrunException {
		if (buffer.length - pos < 1)
			throw new BufferUnderrunException();
		if ((buffer[pos] & 0x1f) != 0x1f)	/* Check extended tag ID bits - mask 0x1F */
			return 1;

		// Further id bytes continue while bit 0x80 is set: 9F 02 stops at 02 and returns 2. The
		// check before each read keeps pos + n inside the buffer.
		int n = 0;
		for (;;) {
			++n;
			if (buffer.length - pos < n + 1)
				throw new BufferUnderrunException();
			if ((buffer[pos + n] & 0x80) != 0x80)
				return n + 1;
		}
	}

	private static int getTagId(byte[] buffer, int pos, int bytes) {
		int id = 0;
		for (int i = 0; i < bytes; i++) {
			id <<= 8;
			id |= (buffer[pos + i] & 0xff);
		}
		return id;
	}

	private static int getTagLengthBytes(byte[] buffer, int pos) throws BufferUnderrunException {
		if (buffer.length - pos < 1)
			throw new BufferUnderrunException();
		if ((buffer[pos] & 0x80) != 0x80)	/* Check extended length bit - bit 0x80 */
			return 1;
		// In long form the low seven bits count the following length bytes, so 81 C8 returns 2.
		int n = buffer[pos] & 0x7f;		
		if (buffer.length - pos < n + 1)
			throw new BufferUnderrunException();					
		return n + 1;
	}

	private static int getTagLength(byte[] buffer, int pos, int bytes) {
		// Long form joins the bytes after the first, big-endian: 81 C8 gives 200.
		if (bytes > 1) {
			int v = 0;
			for (int i = 0; i < bytes - 1; i++) {
				v <<= 8;
				v |= (buffer[pos + i + 1] & 0xff);
			}
			return v;
		}
		else
			return buffer[pos] & 0x7f;
	}

	public static class BufferUnderrunException extends Exception {
		private static final long serialVersionUID = 1L;		
	}
}
