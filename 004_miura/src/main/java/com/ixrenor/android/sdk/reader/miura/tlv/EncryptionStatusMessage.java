/*
 * Decodes the P2PE status byte of a reset-device response into readiness flags or an error. A
 * value with the top bit set is an error code: it is mapped to Error and all three flags are
 * false. Otherwise the low three bits give the initialised, PIN-ready and SRED-ready flags, and
 * error is null. A missing or empty value is treated as 0x86, so it reports STATE_NOT_FOUND.
 */
package com.ixrenor.android.sdk.reader.miura.tlv;

import com.ixrenor.android.sdk.util.LoggerUtil;
import com.ixrenor.tlv.BerTlv;

import org.slf4j.Logger;

public class EncryptionStatusMessage {

    private static final Logger LOG = LoggerUtil.create(EncryptionStatusMessage.class);

    public enum Error {
        ROOT_CRT_ERROR, PRODUCT_CRT_ERROR, TERMINAL_CRT_ERROR, KEY_SIGN_ERROR, INTERNAL_ERROR, UNKNOWN_VALUE, STATE_NOT_FOUND,
    }

    public final boolean    initialised;
    public final boolean    pinReady;
    public final boolean    sredReady;
    public final Error      error;
    public final BerTlv     tlv;
    public final byte[]     raw;
    
    /**
     * Requires an E1 root holding the P2PE status tag, which the constructor then reads.
     */
    public static boolean isApplied(BerTlv aTlv) {
        return aTlv.isTag(Tags.TAG_E1_RESET_DEVICE) && aTlv.find(Tags._DFAE01_P2PE_STATUS) != null;
    }

    public EncryptionStatusMessage(BerTlv aTlv, byte[] aRaw) {
        tlv = aTlv;
        raw = aRaw;
        // For example, 0x03 has the top bit clear and gives initialised and pinReady true with
        // sredReady false. 0x82 gives PRODUCT_CRT_ERROR with all flags false. 0x8F is logged and
        // becomes UNKNOWN_VALUE.
        int value = findValueTag(aTlv);
        if((value & 0x80) == 0x80) {
            error = switch (value) {
                case 0x81 -> Error.ROOT_CRT_ERROR;
                case 0x82 -> Error.PRODUCT_CRT_ERROR;
                case 0x83 -> Error.TERMINAL_CRT_ERROR;
                case 0x84 -> Error.KEY_SIGN_ERROR;
                case 0x85 -> Error.INTERNAL_ERROR;
                case 0x86 -> Error.STATE_NOT_FOUND;
                default -> {
                    LOG.error("Unknown value for 0x{}", Integer.toHexString(value));
                    yield Error.UNKNOWN_VALUE;
                }
            };
            initialised = false;
            pinReady    = false;
            sredReady   = false;
        } else {
            initialised = (value & 0x1) == 0x1;
            pinReady    = (value & 0x2) == 0x2;
            sredReady   = (value & 0x4) == 0x4;
            error       = null;
        }
    }

    /**
     * Only the first value byte is used; a byte 0x81 yields 129 rather than -127, and any later
     * bytes are ignored.
     */
    private int findValueTag(BerTlv aTlv) {
        BerTlv      tag   = aTlv.find(Tags._DFAE01_P2PE_STATUS);
        int         value;
        if(tag.getBytesValue() == null || tag.getBytesValue().length < 1) {
            value = 0x86;
            LOG.error("No value for tag {}", aTlv);
        } else {
            // unsigned, so that error codes 0x81..0x86 match
            value = tag.getBytesValue()[0] & 0xFF;
        }
        return value;
    }

    @Override
    public String toString() {
        return "EncryptionStatusMessage{" +
                "initialised="  + initialised +
                ", pinReady="   + pinReady +
                ", sredReady="  + sredReady +
                ", error="      + error +
                ", tlv="        + tlv +
                '}';
    }
}
