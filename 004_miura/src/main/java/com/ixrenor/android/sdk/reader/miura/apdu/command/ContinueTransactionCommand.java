/*
 * Builds the body that hands the issuer's reply to the reader: an E0 template holding the
 * authorisation response code as ASCII bytes, followed by the issuer's TLVs. The base command
 * receives it with the header DE D2 00 00.
 */
package com.ixrenor.android.sdk.reader.miura.apdu.command;

import com.ixrenor.android.sdk.reader.miura.tlv.Tags;
import com.ixrenor.tlv.BerTlv;
import com.ixrenor.tlv.BerTlvBuilder;
import com.ixrenor.tlv.BerTlvs;

import java.nio.charset.StandardCharsets;

/**
 * Hands the issuer's answer to the card: E0 { 8A authorisation response code, the other issuer
 * TLVs (e.g. 91 issuer authentication data, 71/72 scripts) }.
 */
public class ContinueTransactionCommand extends AbstractApduBodyLengthCommand {

    /**
     * The encoded E0 template, which is the same array given to the base command.
     */
    public final byte[] tlvsBuffer;

    public ContinueTransactionCommand(BerTlvs aIssuerTlvs, String aAuthResponseCode) {
        this(createArray(aIssuerTlvs, aAuthResponseCode));
    }

    private ContinueTransactionCommand(byte[] aTlvsBuffer) {
        super(0xDE, 0xD2, 0x00, 0x00, aTlvsBuffer);
        tlvsBuffer = aTlvsBuffer;
    }

    private static byte[] createArray(BerTlvs aIssuerTlvs, String aAuthResponseCode) {
        BerTlvBuilder builder = new BerTlvBuilder(Tags.CONTINUE_TRANSACTION_E0_TEMPLATE);
        // A null code leaves 8A out. A null TLV list adds only the code. With both null, the
        // template is empty.
        if (aAuthResponseCode != null) {
            builder.addBytes(Tags._8A_AUTHORISATION_RESPONSE_CODE, aAuthResponseCode.getBytes(StandardCharsets.US_ASCII));
        }
        if (aIssuerTlvs != null) {
            for (BerTlv tlv : aIssuerTlvs.getList()) {
                // the response code is already in from aAuthResponseCode
                if (!tlv.isTag(Tags._8A_AUTHORISATION_RESPONSE_CODE)) {
                    // Each other tag is copied with its value as it is, so an 8A inside
                    // aIssuerTlvs never appears twice in the template.
                    builder.addBytes(tlv.getTag(), tlv.getBytesValue());
                }
            }
        }
        return builder.buildArray();
    }

    @Override
    public String toString() {
        return "ContinueTransactionCommand";
    }
}
