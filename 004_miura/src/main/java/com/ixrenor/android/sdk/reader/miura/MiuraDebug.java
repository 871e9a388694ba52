package com.ixrenor.android.sdk.reader.miura;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Debug switches: -Dmiura.debug=true logs every merged read buffer; FORCE_INIT_KEY makes the next
 * encryption status start key injection.
 */
public class MiuraDebug {

    public static final AtomicBoolean FORCE_INIT_KEY = new AtomicBoolean(false);

    public static boolean isDebugEnabled() {
        return Boolean.getBoolean("miura.debug");
    }
}
