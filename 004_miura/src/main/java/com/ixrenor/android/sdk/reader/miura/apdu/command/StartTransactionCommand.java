/*
 * Builds a start-transaction command (CLA 0xDE, INS 0xD1) whose body is an E0 TLV template filled
 * through BerTlvBuilder. The amount and currency code are kept for toString, which also prints the
 * full buffer in hex.
 */
package com.ixrenor.android.sdk.reader.miura.apdu.command;

import com.ixrenor.android.sdk.reader.miura.tlv.Tags;
import com.ixrenor.android.sdk.util.HexUtil;
import com.ixrenor.android.sdk.util.LoggerUtil;
import com.ixrenor.tlv.BerTlvBuilder;

import java.math.BigDecimal;
import java.util.Date;

import org.slf4j.Logger;

public class StartTransactionCommand extends AbstractApduBodyLengthCommand {

    public StartTransactionCommand(BigDecimal aAmount, String aCurrencyCode) {
        super(
                0xDE,
                0xD1,
                0x00,
                0x00,
                createArray(aAmount, aCurrencyCode)
        );
        amount = aAmount;
        currency = aCurrencyCode;
    }

    private static byte[] createArray(BigDecimal aAmount, String aCurrencyCode) {
        BerTlvBuilder builder = new BerTlvBuilder(Tags.START_TRANSACTION_E0_TEMPLATE);

        // One Date supplies both the transaction date and the time, so the two cannot fall on
        // either side of midnight between separate calls.
        Date currentDate = new Date();

        builder.addHex(Tags._9C_TRANSACTION_TYPE, "00");
        builder.addAmount(Tags._9F02_TRANSACTION_AMOUNT, aAmount);
        builder.addHex(Tags._5F2A_TRANSACTION_CURRENCY, getCurrencyHex(aCurrencyCode)); // 0840 - USA, 0643 - RU
        builder.addHex(Tags._5F36_TRANSACTION_EXPONENT, "02"); // 01 - 10, 02 - 100
        builder.addDate(Tags._9A_TRANSACTION_DATE, currentDate);
        builder.addTime(Tags._9F21_TRANSACTION_TIME, currentDate);

        builder.addHex(Tags._DFA204_SELECT_APPLICATION, "01");

        // buildArray runs only after every element has been added, and the result is logged in hex
        // at debug level.
        byte[] tlv = builder.buildArray();

        LOG.debug("StartTransaction TLV: {}", HexUtil.formatHex(tlv));

        return tlv;
    }

    /**
     * Only the exact string USD maps to 0840; any other code, including null or lowercase usd,
     * yields 0643.
     */
    private static String getCurrencyHex(String aCurrencyCode) {
        return "USD".equals(aCurrencyCode) ? "0840" : "0643";
    }

    @Override
    public String toString() {
        return "StartTransactionCommand ( "+amount+" "+ currency + " ), hex=" + HexUtil.formatHex(getBuffer());
    }

    private final BigDecimal amount;
    private final String     currency;

    private static final Logger LOG = LoggerUtil.create(StartTransactionCommand.class);
}
