/*
 * Adapts the TLV library's logger interface to slf4j. isDebugEnabled reports the slf4j level, and
 * debug passes the format and arguments through unchanged.
 */
package com.ixrenor.android.sdk.reader.miura.tlv;

import com.ixrenor.tlv.IBerTlvLogger;

import org.slf4j.Logger;

/**
 * Writes TLV dumps to an slf4j logger at debug level.
 */
public class SlfBerTlvLogger implements IBerTlvLogger {

    private final Logger log;

    public SlfBerTlvLogger(Logger aLog) {
        log = aLog;
    }

    @Override
    public boolean isDebugEnabled() {
        return log.isDebugEnabled();
    }

    @Override
    public void debug(String aFormat, Object... aArguments) {
        log.debug(aFormat, aArguments);
    }
}
