// Stand-in for the card reader vendor's protobuf messages (see ProtoMessage): a contactless transaction and its result.
package com.termt.intellireader.contactless.transaction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.protobuf.ByteString;
import com.termt.intellireader.ProtoMessage;
import com.termt.intellireader.contactless.emv_tag.EmvTagOuterClass.EmvTag;
import com.termt.intellireader.contactless.poll.PollForTokenOuterClass.PollForToken;

public final class Transaction {
	private Transaction() {}

	public static final class PerformTransaction extends ProtoMessage {
		private PerformTransaction(Map<Integer, Object> fields) { super(fields); }

		public static Builder newBuilder() { return new Builder(); }

		public static final class Builder extends FieldsBuilder {
			public Builder setPollForToken(PollForToken value) { set(1, value); return this; }
			public Builder setAmountAuthorized(long value) { set(2, value); return this; }
			public Builder setTransactionDate(ByteString value) { set(3, value); return this; }
			public Builder setTransactionTime(ByteString value) { set(4, value); return this; }
			public Builder setTransactionType(ByteString value) { set(5, value); return this; }
			public Builder setTerminalCountryCode(ByteString value) { set(6, value); return this; }
			public Builder setTransactionCurrencyCode(ByteString value) { set(7, value); return this; }
			public PerformTransaction build() { return new PerformTransaction(values); }
		}
	}

	public static final class TransactionResult extends ProtoMessage {
		private TransactionResult(Map<Integer, Object> fields) { super(fields); }

		public static TransactionResult parseFrom(byte[] data) throws IOException { return new TransactionResult(parseFields(data)); }

		/**
		 * Tags are parsed on each call, so a malformed one throws IllegalStateException here,
		 * where a generated parseFrom would already have thrown InvalidProtocolBufferException.
		 */
		public List<EmvTag> getEmvTagsList() {
			List<EmvTag> result = new ArrayList<>();
			for (ByteString b : getBytesList(1)) {
				try {
					result.add(EmvTag.parseFrom(b.toByteArray()));
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			}
			return result;
		}
	}
}
