/*
 * Maps the second status byte of a reader error response to a CardErrorType. Each constant carries
 * its status byte as a hex string, parsed once when the enum is loaded. find scans the constants
 * in declaration order and returns the first whose byte matches.
 */
package com.ixrenor.android.sdk.reader.miura.apdu.response;

import com.ixrenor.android.sdk.reader.CardErrorType;
import com.ixrenor.android.sdk.util.HexUtil;

public enum ApduResponseError {

    USER_CANCELLED("41", CardErrorType.USER_CANCELLED),
    SKIP("FF", CardErrorType.SKIP),
    INVALID_DATA_IN_COMMAND_APDU("21", CardErrorType.INVALID_DATA_IN_COMMAND_APDU),
    TERMINAL_NOR_READY("22", CardErrorType.TERMINAL_NOR_READY),
    NO_SMART_CARD_IN_SLOT("23", CardErrorType.NO_SMART_CARD_IN_SLOT),
    INVALID_CARD_NO_MSR_FALLBACK_ALLOWED("25", CardErrorType.INVALID_CARD_NO_MSR_FALLBACK_ALLOWED),
    TRANSACTION_ALREADY_IN_PROGRESS("26", CardErrorType.TRANSACTION_ALREADY_IN_PROGRESS),
    DATA_MISSING_FROM_COMMAND_APDU("27", CardErrorType.DATA_MISSING_FROM_COMMAND_APDU),
    UNSUPPORTED_CARD("28", CardErrorType.UNSUPPORTED_CARD),
    MISSING_FILE("2A", CardErrorType.MISSING_FILE),
    ICC_READ_ERROR("30", CardErrorType.ICC_READ_ERROR),
    INVALID_ISSUE_PUBLIC_KEY("40", CardErrorType.INVALID_ISSUE_PUBLIC_KEY),
    UNKNOWN("00", CardErrorType.UNKNOWN);
    
    public final CardErrorType error;
    
    private final byte sw2;
    
    ApduResponseError(String aHex, CardErrorType aError) {
        // Only the first byte parsed from the hex string is kept, so each code here is written as
        // exactly two hex digits.
        this.sw2 = HexUtil.parseHex(aHex)[0];
        this.error = aError;
    }
    
    /**
     * Linear search over values(). A status byte that matches no constant yields UNKNOWN, never
     * null.
     */
    public static ApduResponseError find(byte aSw2) {
        for(ApduResponseError error : values()) {
            if(error.sw2 == aSw2) {
                return error;
            }
        }
        // UNKNOWN also carries its own code, so that byte is matched inside the loop before this
        // fallback is reached.
        return ApduResponseError.UNKNOWN;
    }
}
