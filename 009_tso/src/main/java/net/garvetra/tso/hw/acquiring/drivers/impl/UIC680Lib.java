/*
 * JNA mapping of a native library: each method calls the native function of the same name and
 * returns its int result.
 */
package net.garvetra.tso.hw.acquiring.drivers.impl;

import com.sun.jna.Library;

public interface UIC680Lib extends Library {
    public int openConnection();
    public int closeConnection();
    public int doPayment(String amount, int currencyCode);
    public int doCancel(String rrn, int currencyCode, String amount);
    public int doCancelLast(String currencyCode);
}
