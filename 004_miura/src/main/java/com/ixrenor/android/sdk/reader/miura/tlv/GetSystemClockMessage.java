/*
 * Reads the reader's clock from a reset-device response as a Date. The date and time tags are
 * taken as hex strings, so each value byte supplies two digits. The two strings are joined to fit
 * the yyMMdd HHmmss pattern. If parsing fails, the error is logged and the local current time is
 * used instead.
 */
package com.ixrenor.android.sdk.reader.miura.tlv;

import com.ixrenor.android.sdk.util.LoggerUtil;
import com.ixrenor.tlv.BerTlv;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.slf4j.Logger;

public class GetSystemClockMessage {

    private static final Logger LOG     = LoggerUtil.create(GetSystemClockMessage.class);
    /**
     * One formatter is shared by every instance, and it parses in the device's default time zone.
     */
    private static final SimpleDateFormat format = new SimpleDateFormat("yyMMdd HHmmss", Locale.ENGLISH);

    public final Date   date;

    public GetSystemClockMessage(BerTlv aTlv, byte[] aRaw) {
        String date = aTlv.find(Tags._9A_TRANSACTION_DATE).getHexValue();
        String time = aTlv.find(Tags._9F21_TRANSACTION_TIME).getHexValue();
        Date currentDate;
        try {
            currentDate = format.parse(date + ' ' + time);
        } catch (ParseException e) {
            LOG.error("Could parse date and time " + date + ' ' + time, e);
            currentDate = new Date();
        }
        LOG.debug("Date is {}", currentDate);
        this.date = currentDate;
    }

    /**
     * Both tags must exist under an E1 root, because the constructor reads them without null
     * checks.
     */
    public static boolean isApplied(BerTlv aTlv) {
        return aTlv.isTag(Tags.TAG_E1_RESET_DEVICE)
                && aTlv.find(Tags._9A_TRANSACTION_DATE) != null
                && aTlv.find(Tags._9F21_TRANSACTION_TIME) != null;
    }

    @Override
    public String toString() {
        return "GetSystemClockMessage{" +
                "date=" + date +
                '}';
    }
}
