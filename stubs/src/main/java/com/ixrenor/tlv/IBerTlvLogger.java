// Stand-in for the SDK maker's BER-TLV library: where BerTlvLogger writes its lines.
package com.ixrenor.tlv;

public interface IBerTlvLogger {

    boolean isDebugEnabled();

    void debug(String aFormat, Object... aArguments);
}
