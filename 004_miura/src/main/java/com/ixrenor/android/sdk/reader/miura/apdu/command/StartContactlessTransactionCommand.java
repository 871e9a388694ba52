/*
 * Builds a contactless start command (CLA 0xDE, INS 0xC1) whose body is assembled as a hex string
 * of TLV elements and parsed to bytes at the end. The amount and currency code are kept only for
 * toString.
 */
package com.ixrenor.android.sdk.reader.miura.apdu.command;

import com.ixrenor.android.sdk.util.HexUtil;
import com.ixrenor.android.sdk.util.LoggerUtil;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;

public class StartContactlessTransactionCommand extends AbstractApduBodyLengthCommand {

    public StartContactlessTransactionCommand(BigDecimal aAmount, String aCurrencyCode) {
        super(
                0xDE,
                0xC1,
                0x00,
                0x00,
                createArray(aAmount, aCurrencyCode)
        );
        amount = aAmount;
        currency = aCurrencyCode;
    }

    private static byte[] createArray(BigDecimal aAmount, String aCurrencyCode) {

        byte[] amount = getAmount(aAmount);

        StringBuilder sb = new StringBuilder();

        // E0 template with length 0x2B, which must equal the 43 bytes appended after it: 3 for the
        // type, 9 for the amount, 5 for the currency, 4 for the exponent, 5 for the date, 6 for
        // the time and 11 for 9F1C.
        sb.append("E02b"); // E0
        sb.append("9C01009F0206 "); // Transaction type 00, followed by the 6-byte amount tag
        sb.append(HexUtil.formatHexRaw(amount, 0, amount.length));
        sb.append("5F2A02");
        if("USD".equals(aCurrencyCode)) {
            sb.append("0840"); // 5F2A - Transaction currency code
        } else {
            sb.append("0643"); // 5F2A - Transaction currency code
        }
        sb.append("5F36 01 "); // 5F36 - Transaction currency exponent
        sb.append("02");

        // One Date feeds both 9A and 9F21, so the date and time agree; each six-digit form reads
        // as three bytes, e.g. 14:05:09 gives 14 05 09.
        Date now = new Date();
        sb.append("9a 03 ").append(new SimpleDateFormat("yyMMdd").format(now));
        sb.append("9F21 03 ").append(new SimpleDateFormat("HHmmss").format(now));
        sb.append("9f1c 08 ").append(HexUtil.formatHexRaw("06799991".getBytes(),0,8));

        LOG.debug("Start tx command: {}", sb);
        return HexUtil.parseHex(sb.toString());
    }

    /**
     * Scales the amount to minor units, keeps the integer part, left-pads it to 12 decimal digits
     * and reads those digits as hex, e.g. 12.34 gives 000000001234, which becomes the bytes 00 00
     * 00 00 12 34.
     */
    private static byte[] getAmount(BigDecimal aAmount) {
        Long value = aAmount.multiply(BIG_DECIMAL_100).longValue();
        StringBuilder sb = new StringBuilder();
        sb.append(value);
        while(sb.length() < 12) {
            sb.insert(0, '0');
        }
        return HexUtil.parseHex(sb.toString());
    }

    @Override
    public String toString() {
        return "StartContactlessTransactionCommand ( "+amount+" "+ currency + " )";
    }

    private final BigDecimal amount;
    private final String     currency;

    private static final Logger LOG = LoggerUtil.create(StartContactlessTransactionCommand.class);
    public static final BigDecimal BIG_DECIMAL_100 = new BigDecimal(100);
}
