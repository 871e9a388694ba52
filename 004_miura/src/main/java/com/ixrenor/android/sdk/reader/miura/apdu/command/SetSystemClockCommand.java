/*
 * Builds a set-clock command (CLA 0xD0, INS 0x10, P1 and P2 0) whose body is a TLV template
 * holding the date under 9A and the time under 9F21, both taken from the one Date given. The Date
 * is kept for toString, which also appends the superclass text.
 */
package com.ixrenor.android.sdk.reader.miura.apdu.command;

import com.ixrenor.android.sdk.reader.miura.tlv.Tags;
import com.ixrenor.android.sdk.util.HexUtil;
import com.ixrenor.android.sdk.util.LoggerUtil;
import com.ixrenor.tlv.BerTlvBuilder;

import java.util.Date;

import org.slf4j.Logger;

public class SetSystemClockCommand extends AbstractApduBodyLengthCommand {

    public SetSystemClockCommand(Date aDate) {
        super(
                0xD0,
                0x10,
                0,
                0,
                createArray(aDate)
        );
        date = aDate;
    }

    private static byte[] createArray(Date aDate) {
        BerTlvBuilder builder = new BerTlvBuilder(Tags.SET_SYSTEM_CLOCK_TEMPLATE);
        builder.addDate(Tags._9A_TRANSACTION_DATE, aDate);
        builder.addTime(Tags._9F21_TRANSACTION_TIME, aDate);

        byte[] tlv = builder.buildArray();

        // The finished TLV is logged in hex at debug level before it becomes the body.
        LOG.debug("SystemClock TLV: {}", HexUtil.formatHex(tlv));

        return tlv;
    }

    private final Date date;
    private static final Logger LOG = LoggerUtil.create(SetSystemClockCommand.class);

    @Override
    public String toString() {
        return "SetSystemClockCommand{" +
                "date=" + date +
                "} " + super.toString();
    }
}
