// Stand-in for the SDK maker's BER-TLV library: the TLVs of one buffer, in order.
package com.ixrenor.tlv;

import java.util.List;

public class BerTlvs {

    private final List<BerTlv> list;

    public BerTlvs(List<BerTlv> aList) {
        list = aList;
    }

    public List<BerTlv> getList() {
        return list;
    }

    @Override
    public String toString() {
        return list.toString();
    }
}
