/*
 * Plain mutable holder with public fields: a terminal id, four byte arrays and a test-device flag.
 */
package com.ixrenor.android.sdk.processing.rki;

public class KeyRequest {
    public String terminalId;
    public byte[] product;
    public byte[] terminal;
    public byte[] ksn;
    public byte[] temp;
    public boolean testDevice;
}
