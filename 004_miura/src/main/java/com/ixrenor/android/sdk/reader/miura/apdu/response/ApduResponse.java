/*
 * Holds one decoded response frame from the reader: the address and control bytes, the body, and
 * the two status bytes. The body, address and control bytes are read through getters, and the
 * error check looks only at the first status byte.
 */
package com.ixrenor.android.sdk.reader.miura.apdu.response;

import com.ixrenor.android.sdk.util.HexUtil;

public class ApduResponse {

    private final byte[] theBody;
    private final byte theSw1;
    public final byte theSw2;
    private final byte nad;
    private final byte pcb;

    public ApduResponse(byte aNad, byte aPcb, byte[] aBody, byte aSw1, byte aSw2) {
        theBody = aBody;
        theSw1 = aSw1;
        theSw2 = aSw2;
        nad = aNad;
        pcb = aPcb;
    }

    public byte[] getBody() {
        return theBody;
    }

    /**
     * Returns true if theSw1 signals an error
     */
    public boolean hasError() {
        return theSw1 == (byte) 0x9f;
    }

    @Override
    public String toString() {
        // Status bytes are masked with 0xff so that a value such as (byte) 0x9f prints as 9f
        // rather than as a negative, sign-extended number.
        return String.format("ApduResponse[ body=%s, sw1=%s, sw2=%s ]}",
                HexUtil.formatHex(theBody, 0, theBody.length),
                Integer.toHexString(theSw1 & 0xff),
                Integer.toHexString(theSw2 & 0xff)
        );
    }

    public byte getNad() {
        return nad;
    }

    public byte getPcb() {
        return pcb;
    }
}
