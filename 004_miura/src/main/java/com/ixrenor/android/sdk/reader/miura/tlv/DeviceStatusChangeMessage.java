/*
 * Decodes a device status change notification into a state, optional text, a PIN-entry status and
 * a PIN digit count. The constructor maps the numeric state code to the State enum and reads the
 * other fields through SafeTlv, so any absent tag becomes null. createMessage converts everything
 * into the SDK-level message. It translates the state through each constant's out field and the
 * PIN-entry code through findPinEntryStatus.
 */
package com.ixrenor.android.sdk.reader.miura.tlv;

import com.ixrenor.android.sdk.message.MiuraDeviceStatusChangeMessage;
import com.ixrenor.tlv.BerTlv;

public class DeviceStatusChangeMessage {

    /**
     * NOT_FOUND (tag absent) and UNKNOWN (unmapped code) are separate here, as toString shows, but
     * both export as Status.UNKNOWN.
     */
    public enum State {
        DEVICE_POWER_ON             (MiuraDeviceStatusChangeMessage.Status.DEVICE_POWERED_ON),
        PIN_ENTRY_EVENT             (MiuraDeviceStatusChangeMessage.Status.PIN_ENTRY_EVENT),
        APPLICATION_SELECTION       (MiuraDeviceStatusChangeMessage.Status.APPLICATION_SELECTION),
        DEVICE_POWERING_OFF         (MiuraDeviceStatusChangeMessage.Status.DEVICE_POWERING_OFF),
        DEVICE_REBOOTING            (MiuraDeviceStatusChangeMessage.Status.DEVICE_REBOOTING),
        MPI_RESTARTING              (MiuraDeviceStatusChangeMessage.Status.MPI_RESTARTING),
        NOT_FOUND                   (MiuraDeviceStatusChangeMessage.Status.UNKNOWN),
        UNKNOWN                     (MiuraDeviceStatusChangeMessage.Status.UNKNOWN),
        ;
        private final MiuraDeviceStatusChangeMessage.Status out;

        State(MiuraDeviceStatusChangeMessage.Status out) {
            this.out = out;
        }
    }

    private final String            theMessage;
    private final State             theState;
    private final Integer           thePinEntryStatus;
    private final Integer           thePinDigits;
    public final byte[]             raw;

    public DeviceStatusChangeMessage(BerTlv aTlv, byte[] aRaw) {
        theState            = findState(aTlv.find(Tags.DEVICE_STATUS_CHANGE_STATE));
        raw                 = aRaw;
        theMessage          = SafeTlv.getText(aTlv, Tags.MESSAGE);
        thePinEntryStatus   = SafeTlv.getInteger(aTlv, Tags.TAG_DFA102_PIN_ENTRY_STATUS);
        thePinDigits        = SafeTlv.getInteger(aTlv, Tags.TAG_DFA101_PIN_DIGITS);
    }

    /**
     * Codes 1 to 3 and 10 to 12 are mapped. Any other code, such as 0 or 4, gives UNKNOWN, and a
     * missing tag gives NOT_FOUND, so theState is never null.
     */
    private State findState(BerTlv aChangeTag) {
        if(aChangeTag != null) {
            int stateCode = aChangeTag.getIntValue();
            return switch (stateCode) {
                case 1 -> State.DEVICE_POWER_ON;
                case 2 -> State.PIN_ENTRY_EVENT;
                case 3 -> State.APPLICATION_SELECTION;
                case 10 -> State.DEVICE_POWERING_OFF;
                case 11 -> State.DEVICE_REBOOTING;
                case 12 -> State.MPI_RESTARTING;
                default -> State.UNKNOWN;
            };
        } else {
            return State.NOT_FOUND;
        }
    }

    public State getState() {
        return theState;
    }

    /**
     * Compares the root tag with equals instead of searching the tree, so a status change nested
     * inside another container does not match.
     */
    public static boolean isApplied(BerTlv aTlv) {
        return aTlv.getTag().equals(Tags.DEVICE_STATUS_CHANGE);
    }

    @Override
    public String toString() {
        return "DeviceStatusChangeMessage{" +
                "theMessage='"              + theMessage + '\'' +
                ", theState="               + theState +
                ", thePinEntryStatus="      + thePinEntryStatus +
                '}';
    }

    public String getMessage() {
        return theMessage;
    }

    /**
     * theState is never null, so reading its out field cannot fail. A null text, PIN status or
     * digit count passes to the builder as null.
     */
    public MiuraDeviceStatusChangeMessage createMessage() {
        return new MiuraDeviceStatusChangeMessage.Builder()
                .status(theState.out)
                .statusText(theMessage)
                .pinEntryStatus(findPinEntryStatus())
                .pinDigits(thePinDigits)
                .build();
    }

    /**
     * Codes 1 to 5 are mapped. A missing status, or any other code such as 0 or 6, yields null, so
     * the exported message then carries no PIN-entry status.
     */
    private MiuraDeviceStatusChangeMessage.PinEntryStatus findPinEntryStatus() {
        if(thePinEntryStatus == null) {
            return null;
        }
        return switch (thePinEntryStatus) {
            case 1 -> MiuraDeviceStatusChangeMessage.PinEntryStatus.LAST_POSSIBLE_ATTEMPT;

            case 2 -> MiuraDeviceStatusChangeMessage.PinEntryStatus.PIN_OK;
            case 3 -> MiuraDeviceStatusChangeMessage.PinEntryStatus.INCORRECT_PIN;
            case 4 -> MiuraDeviceStatusChangeMessage.PinEntryStatus.PIN_ENTRY_ERROR;
            case 5 -> MiuraDeviceStatusChangeMessage.PinEntryStatus.PIN_ENTRY_COMPLETED;
            default -> null;
        };
    }
}
