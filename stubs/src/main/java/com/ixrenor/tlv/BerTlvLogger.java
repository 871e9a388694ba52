// Stand-in for the SDK maker's BER-TLV library: logs a TLV tree one line per TLV, children indented.
package com.ixrenor.tlv;

public class BerTlvLogger {

    public static void log(String aPadding, BerTlvs aTlvs, IBerTlvLogger aLogger) {
        for (BerTlv tlv : aTlvs.getList()) {
            log(aPadding, tlv, aLogger);
        }
    }

    public static void log(String aPadding, BerTlv aTlv, IBerTlvLogger aLogger) {
        if (!aLogger.isDebugEnabled()) {
            return;
        }
        log(aPadding, aTlv, aLogger, "");
    }

    private static void log(String aPadding, BerTlv aTlv, IBerTlvLogger aLogger, String aLevel) {
        if (aTlv.isConstructed()) {
            aLogger.debug("{}{}- {}", aLevel, aPadding, aTlv.getTag());
            for (BerTlv child : aTlv.getValues()) {
                log(aPadding, child, aLogger, aLevel + aPadding);
            }
        } else {
            aLogger.debug("{}{}- {} {}", aLevel, aPadding, aTlv.getTag(), aTlv.getHexValue());
        }
    }
}
