/*
 * Builds device information from a reset-device response: the serial number, whether a test or
 * development OS is present, and the OS and MPI versions. Software entries are EF containers, each
 * with an identifier and a version. findEf picks the first entry whose identifier contains a given
 * substring, and getByName reads that entry's version. Any value that cannot be found becomes
 * null, and in that case detectTestOs returns false.
 */
package com.ixrenor.android.sdk.reader.miura.tlv;

import com.ixrenor.android.sdk.message.MiuraDeviceInfoMessage;
import com.ixrenor.android.sdk.util.LoggerUtil;
import com.ixrenor.tlv.BerTag;
import com.ixrenor.tlv.BerTlv;

import java.util.List;

import org.slf4j.Logger;

public class ResetDeviceResponseMessage {

    private static final Logger LOG = LoggerUtil.create(ResetDeviceResponseMessage.class);

    public final byte[]                     raw;
    public final MiuraDeviceInfoMessage     event;

    public static boolean isApplied(BerTlv aTlv) {
        return aTlv.isTag(Tags.TAG_E1_RESET_DEVICE)
           &&  aTlv.find(Tags.TAG_9F1E_DEVICE_SERIAL_NUMBER) != null;
    }

    public ResetDeviceResponseMessage(BerTlv aTlv, byte[] aRaw) {
        raw = aRaw;

        event = new MiuraDeviceInfoMessage.Builder()
                .deviceId(getText(aTlv, Tags.TAG_9F1E_DEVICE_SERIAL_NUMBER))
                .testOs(detectTestOs(aTlv))
                .osVersion(getByName("OS", aTlv))
                .mpiVersion(getByName("MPI", aTlv))
                .build();
    }

    /**
     * True when any software identifier contains either of the two OS markers.
     */
    private boolean detectTestOs(BerTlv aTlv) {
        return findEf(aTlv, "M000-TESTOS") != null
            || findEf(aTlv, "M000-DEVOS") != null;
    }

    private static String getByName(String aSubstring, BerTlv aTlv) {
        BerTlv ef = findEf(aTlv, aSubstring);
        return getText(ef, Tags.TAG_DF7F_SOFT_VERSION);
    }

    /**
     * Matching is by substring, so the first entry whose identifier contains, say, "OS" wins even
     * if a later entry also matches. An empty list only logs a warning and returns null.
     */
    private static BerTlv findEf(BerTlv aTlv, String aSubstring) {
        List<BerTlv> list = aTlv.findAll(Tags.TAG_EF_SOFT_INFO);
        if(list.size() == 0) {
            LOG.warn("Unable to find DF0D tags");
        }
        for(BerTlv ef : list) {
            String id = getText(ef, Tags.TAG_DF0D_SOFT_ID);
            if(id != null && id.contains(aSubstring)) {
                return ef;
            }
        }
        return null;
    }

    /**
     * Accepts a null container, which lets getByName pass findEf's result straight through.
     */
    private static String getText(BerTlv aTlv, BerTag aTag) {
        if(aTlv == null) {
            return null;
        }
        BerTlv found = aTlv.find(aTag);
        return found != null ? found.getTextValue() : null;
    }

    @Override
    public String toString() {
        return "ResetDeviceResponseMessage{" +
                "event=" + event +
                '}';
    }

}
