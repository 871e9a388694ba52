/*
 * Immutable snapshot of six card-status flags, filled through the nested Builder and then read
 * directly from its public final fields. Callers chain the Builder setters in any order and call
 * build(). Each build() copies the Builder's current values into a new instance, so later setter
 * calls do not change messages already built.
 */
package com.ixrenor.android.sdk.message;

public class MiuraCardStatusMessage {

	public final boolean isCardPresent;

	public final boolean isEmvCompatable;

	public final boolean isMsrDataAvailable;

	public final boolean isTrack1Available;

	public final boolean isTrack2Available;

	public final boolean isTrack3Available;

	/**
	 * Private, so instances come only from Builder.build(). Every flag not set on the Builder
	 * stays false.
	 */
	private MiuraCardStatusMessage(Builder aBuilder) {
		isCardPresent = aBuilder.theIsCardPresent;
		isEmvCompatable = aBuilder.theIsEmvCompatable;
		isMsrDataAvailable = aBuilder.theIsMsrDataAvailable;
		isTrack1Available = aBuilder.theIsTrack1Available;
		isTrack2Available = aBuilder.theIsTrack2Available;
		isTrack3Available = aBuilder.theIsTrack3Available;
	}

	@Override
	public String toString() {
		// Formats all six flags as name=value pairs, giving a one-line dump of the card state for
		// logging.
		return "MiuraCardStatusMessage{" +
				"isCardPresent=" + isCardPresent +
				", isEmvCompatable=" + isEmvCompatable +
				", isMsrDataAvailable=" + isMsrDataAvailable +
				", isTrack1Available=" + isTrack1Available +
				", isTrack2Available=" + isTrack2Available +
				", isTrack3Available=" + isTrack3Available +
				'}';
	}

	/**
	 * Mutable and reusable. Each setter returns the same Builder so calls can be chained, and
	 * setting a flag twice keeps the last value.
	 */
	public static class Builder {
		private boolean theIsCardPresent;
		private boolean theIsEmvCompatable;
		private boolean theIsMsrDataAvailable;
		private boolean theIsTrack1Available;
		private boolean theIsTrack2Available;
		private boolean theIsTrack3Available;

		public Builder isCardPresent(boolean aIsCardPresent) {
			theIsCardPresent = aIsCardPresent;
			return this;
		}

		public Builder isEmvCompatable(boolean aIsEmvCompatable) {
			theIsEmvCompatable = aIsEmvCompatable;
			return this;
		}

		public Builder isMsrDataAvailable(boolean aIsMsrDataAvailable) {
			theIsMsrDataAvailable = aIsMsrDataAvailable;
			return this;
		}

		public Builder isTrack1Available(boolean aIsTrack1Available) {
			theIsTrack1Available = aIsTrack1Available;
			return this;
		}

		public Builder isTrack2Available(boolean aIsTrack2Available) {
			theIsTrack2Available = aIsTrack2Available;
			return this;
		}

		public Builder isTrack3Available(boolean aIsTrack3Available) {
			theIsTrack3Available = aIsTrack3Available;
			return this;
		}

		public MiuraCardStatusMessage build() {
			return new MiuraCardStatusMessage(Builder.this);
		}
	}
}
