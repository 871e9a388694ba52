/*
 * Immutable event describing a device status change with optional PIN-entry details. It is built
 * through the nested Builder and read from public final fields.
 */
package com.ixrenor.android.sdk.message;

public class MiuraDeviceStatusChangeMessage {

	public final Status status;

	public final String statusText;

	public final PinEntryStatus pinEntryStatus;

	/**
	 * Boxed so it can be null when an event carries no digit count. Unboxing a null value into an
	 * int throws NullPointerException.
	 */
	public final Integer pinDigits;

	/**
	 * status and pinEntryStatus stay null unless set on the Builder. Code that switches on them
	 * must check for null first, since a switch on a null enum throws NullPointerException.
	 */
	private MiuraDeviceStatusChangeMessage(Builder aBuilder) {
		status = aBuilder.theStatus;
		statusText = aBuilder.theStatusText;
		pinEntryStatus = aBuilder.thePinEntryStatus;
		pinDigits = aBuilder.thePinDigits;
	}

	public enum Status {
		DEVICE_POWERED_ON,
		PIN_ENTRY_EVENT,
		APPLICATION_SELECTION,
		DEVICE_POWERING_OFF,
		DEVICE_REBOOTING,
		MPI_RESTARTING,
		UNKNOWN
	}

	public enum PinEntryStatus {
		LAST_POSSIBLE_ATTEMPT,
		PIN_OK,
		INCORRECT_PIN,
		PIN_ENTRY_ERROR,
		PIN_ENTRY_COMPLETED
	}

	@Override
	public String toString() {
		return "MiuraDeviceStatusChangeMessage{" +
				"  status=" + status +
				", statusText='" + statusText + '\'' +
				", pinEntryStatus=" + pinEntryStatus +
				", pinDigits=" + pinDigits +
				'}';
	}

	public static class Builder {
		private Status theStatus;
		private String theStatusText;
		private PinEntryStatus thePinEntryStatus;
		private Integer thePinDigits;

		public Builder status(Status aStatus) {
			theStatus = aStatus;
			return this;
		}

		public Builder statusText(String aStatusText) {
			theStatusText = aStatusText;
			return this;
		}

		public Builder pinEntryStatus(PinEntryStatus aPinEntryStatus) {
			thePinEntryStatus = aPinEntryStatus;
			return this;
		}

		public Builder pinDigits(Integer aPinDigits) {
			thePinDigits = aPinDigits;
			return this;
		}

		public MiuraDeviceStatusChangeMessage build() {
			return new MiuraDeviceStatusChangeMessage(Builder.this);
		}
	}
}
