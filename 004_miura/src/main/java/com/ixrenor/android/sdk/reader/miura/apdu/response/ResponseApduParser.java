/*
 * Validates and decodes reader response frames. A frame is an address byte, a control byte and a
 * length byte, then that many payload bytes, then a check byte: len+4 bytes in all. isApduResponse
 * classifies a buffer, and split cuts a buffer of back-to-back frames into one array per frame.
 * parseLastOrSingle and parseChained turn one frame into an ApduResponse. The parse methods check
 * nothing themselves; they read at the offsets the length byte gives.
 */
package com.ixrenor.android.sdk.reader.miura.apdu.response;

import com.ixrenor.android.sdk.reader.miura.apdu.LrcUtil;
import com.ixrenor.android.sdk.util.BitOperations;

import java.util.ArrayList;
import java.util.List;

public class ResponseApduParser {

    private static final int MIN_APDU_LENGTH = 6;

    private static final int LEN_OFFSET   = 2;
    private static final int PCB_OFFSET   = 1;
    private static final int LRC_OFFSET   = 3;
    private static final int BODY_OFFSET  = 3;

    private static final byte RESPONSE_NAD = (byte) 0x01;

    /**
     * The last two payload bytes are the status bytes, so the body is len-2 bytes. For example,
     * len 5 gives a body at offsets 3..5, status bytes at from+6 and from+7, and the check byte at
     * from+8.
     */
    public static ApduResponse parseLastOrSingle(byte[] aBuffer, int aFrom, int aLength) {
        int len = (aBuffer[aFrom+LEN_OFFSET] & 0xff);
        byte[] body = new byte[len - 2];
        System.arraycopy(aBuffer, aFrom + BODY_OFFSET, body, 0, len - 2);
        return new ApduResponse(
                aBuffer[aFrom],
                aBuffer[aFrom+PCB_OFFSET],
                body,
                aBuffer[aFrom+len+1],
                aBuffer[aFrom+len+2]
        );
    }

    /**
     * A chained frame has no status bytes, so the whole payload becomes the body and the status is
     * fixed at 0x90 0x00.
     */
    public static ApduResponse parseChained(byte[] aBuffer, int aFrom, int aLength) {
        int len = (aBuffer[aFrom+LEN_OFFSET] & 0xff);
        byte[] body = new byte[len];
        System.arraycopy(aBuffer, aFrom + BODY_OFFSET, body, 0, len);
        return new ApduResponse(
                aBuffer[aFrom],
                aBuffer[aFrom+PCB_OFFSET],
                body,
                (byte) 0x90,
                (byte) 0x00
        );
    }

    public static enum Type {
        LAST_OR_SINGLE, 
        LEN_LESS_THEN_MIN_APDU_LENGTH,
        FIRST_BYTE_IS_NOT_RESPONSE_NAD,
        SECOND_BYTE_IS_NOT_RESPONSE_PCB,
        LRC_FAILED,
        INVALID_LENGTH,
        CHAINED, LARGE
    }

    public static Type isApduResponse(byte[] aBuffer) {
        return isApduResponse(aBuffer, 0, aBuffer.length);
    }
    
    /**
     * Checks run in order and the first one that fails decides the result, so a short buffer is
     * reported before its address or check byte is examined.
     */
    public static Type isApduResponse(byte[] aBuffer, int aFrom, int aLength) {
        
        if( aBuffer == null ) 
            throw new IllegalArgumentException("The buffer is null");
        if( aBuffer.length < aFrom + aLength ) 
            throw new IllegalArgumentException(String.format("The buffer length is less than from+length [ %d < %d", aBuffer.length, aFrom+aLength));
        
        if(aLength < MIN_APDU_LENGTH) {
            return Type.LEN_LESS_THEN_MIN_APDU_LENGTH;
        }
        
        if( aBuffer[aFrom] != RESPONSE_NAD ) {
            return Type.FIRST_BYTE_IS_NOT_RESPONSE_NAD;
        }
        
        // Mask 0xbe tests every control bit except bits 0 and 6. For example, 0x41 passes, while
        // 0x02 is rejected.
        if( (aBuffer[aFrom+PCB_OFFSET] & 0xbe) > 0 ) {
            return Type.SECOND_BYTE_IS_NOT_RESPONSE_PCB ;
        }
        
        int len = (aBuffer[aFrom+LEN_OFFSET] & 0xff);
        
        // The payload must at least hold the two status bytes that parseLastOrSingle reads.
        if( len < 2 || len >= 0xff ) {
            return Type.INVALID_LENGTH ;
        }
        
        // A buffer holding more than one frame is reported as LARGE rather than parsed; split
        // separates such frames.
        if( aLength > len+4 ) {
            return Type.LARGE;
        }
        
        // Fewer bytes than one frame means the frame is not complete yet.
        if( aLength < len+4 ) {
            return Type.LEN_LESS_THEN_MIN_APDU_LENGTH;
        }
        
        // The check byte covers the address, control, length and payload bytes (the first len+3
        // bytes) and is compared with the byte right after them.
        byte lrc = LrcUtil.computeLrc(aBuffer, aFrom, len+3);
        
        if( lrc != aBuffer[aFrom + len + 3] ) {
            return Type.LRC_FAILED ;
        }
        
        // A set flag at position 0 of the control byte marks the frame as chained; otherwise it is
        // the last or only frame.
        if(BitOperations.isSet(aBuffer[aFrom + PCB_OFFSET], 0)) {
            return Type.CHAINED;
        }
        
        return Type.LAST_OR_SINGLE;
    }

    /**
     * Steps len+4 bytes per frame, starting at aInitialFrom. aLength works as an end index capped
     * at the buffer size, not as a count. A trailing partial frame is dropped: with end 12 and two
     * frames of len 2 (6 bytes each) from 0, both are returned, but with end 10 only the first is.
     */
    public static List<byte[]> split(byte[] aBuffer, int aInitialFrom, int aLength) {
        
        List<byte[]> ret = new ArrayList<byte[]>();

        int end = Math.min(aLength, aBuffer.length);
        
        for(int from=aInitialFrom ; from<end ;) {
            // Stops when the length byte itself would lie at or past the end.
            if(from + LEN_OFFSET >= end) {
                break;
            }
            int len = (aBuffer[from+LEN_OFFSET] & 0xff);
            if(from + len + 4 > end) {
                break;
            }
            byte[] body = new byte[len + 4];
            System.arraycopy(aBuffer, from, body, 0, len+4);
            ret.add(body);
            from = from + len + 4;
        }
        
        return ret;
    }
}
