// Stand-in for the SDK maker's BER-TLV library: builds one constructed TLV from primitive values.
package com.ixrenor.tlv;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BerTlvBuilder {

    private final BerTag                template;
    private final ByteArrayOutputStream values = new ByteArrayOutputStream();

    public BerTlvBuilder(BerTag aTemplate) {
        template = aTemplate;
    }

    public BerTlvBuilder addBytes(BerTag aTag, byte[] aValue) {
        write(values, aTag, aValue);
        return this;
    }

    public BerTlvBuilder addHex(BerTag aTag, String aHex) {
        return addBytes(aTag, Hex.parse(aHex));
    }

    /**
     * Six BCD bytes of the amount in hundredths: 12.34 gives 00 00 00 00 12 34.
     */
    public BerTlvBuilder addAmount(BerTag aTag, BigDecimal aAmount) {
        return addHex(aTag, String.format("%012d", aAmount.movePointRight(2).longValue()));
    }

    /**
     * yyMMdd as three BCD bytes.
     */
    public BerTlvBuilder addDate(BerTag aTag, Date aDate) {
        return addHex(aTag, new SimpleDateFormat("yyMMdd").format(aDate));
    }

    /**
     * HHmmss as three BCD bytes.
     */
    public BerTlvBuilder addTime(BerTag aTag, Date aDate) {
        return addHex(aTag, new SimpleDateFormat("HHmmss").format(aDate));
    }

    public byte[] buildArray() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, template, values.toByteArray());
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream aOut, BerTag aTag, byte[] aValue) {
        aOut.write(aTag.bytes, 0, aTag.bytes.length);
        int length = aValue.length;
        if (length < 0x80) {
            aOut.write(length);
        } else if (length < 0x100) {
            aOut.write(0x81);
            aOut.write(length);
        } else {
            aOut.write(0x82);
            aOut.write(length >> 8);
            aOut.write(length);
        }
        aOut.write(aValue, 0, length);
    }
}
