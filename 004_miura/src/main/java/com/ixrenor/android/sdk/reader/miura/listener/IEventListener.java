package com.ixrenor.android.sdk.reader.miura.listener;

import com.ixrenor.tlv.BerTlv;

/**
 * Handles one kind of message from the reader.
 */
public interface IEventListener<T> {

    /**
     * @return the message read from the TLV, or null when the TLV is not this listener's kind
     */
    T accept(BerTlv aTlv, EventContext aContext, byte[] aRaw);

    void handle(EventContext aContext, T aEvent);
}
