package com.ixrenor.android.sdk.reader.miura.listener;

import com.ixrenor.android.sdk.reader.miura.tlv.StreamBinaryDataResponseMessage;
import com.ixrenor.tlv.BerTlv;

/**
 * The reader received streamed file data; the writer waiting in the context goes on.
 */
public class StreamBinaryDataResponseListener implements IEventListener<StreamBinaryDataResponseMessage> {

    @Override
    public StreamBinaryDataResponseMessage accept(BerTlv aTlv, EventContext aContext, byte[] aRaw) {
        return StreamBinaryDataResponseMessage.isApplied(aTlv) ? new StreamBinaryDataResponseMessage(aTlv, aRaw) : null;
    }

    @Override
    public void handle(EventContext aContext, StreamBinaryDataResponseMessage aEvent) {
        aContext.fileWritten(aEvent.md5sum);
    }
}
