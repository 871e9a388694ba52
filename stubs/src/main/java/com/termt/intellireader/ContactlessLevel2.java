// Stand-in for the card reader vendor's protobuf messages (see ProtoMessage): the contactless module command.
package com.termt.intellireader;

import java.util.Map;

import com.termt.intellireader.contactless.transaction.Transaction.PerformTransaction;

public final class ContactlessLevel2 extends ProtoMessage {
	private ContactlessLevel2(Map<Integer, Object> fields) { super(fields); }

	public static Builder newBuilder() { return new Builder(); }

	public static final class Builder extends FieldsBuilder {
		public Builder mergePerformTransaction(PerformTransaction value) { set(1, value); return this; }
		public ContactlessLevel2 build() { return new ContactlessLevel2(values); }
	}
}
