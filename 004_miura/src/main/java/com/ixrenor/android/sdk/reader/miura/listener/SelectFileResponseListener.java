package com.ixrenor.android.sdk.reader.miura.listener;

import com.ixrenor.android.sdk.reader.miura.tlv.SelectFileResponseMessage;
import com.ixrenor.tlv.BerTlv;

/**
 * The reader selected a file. A file that waits to be read is read now; a selection for writing
 * needs nothing more.
 */
public class SelectFileResponseListener implements IEventListener<SelectFileResponseMessage> {

    private final ReadBinaryListener readBinaryListener;

    public SelectFileResponseListener(ReadBinaryListener aReadBinaryListener) {
        readBinaryListener = aReadBinaryListener;
    }

    @Override
    public SelectFileResponseMessage accept(BerTlv aTlv, EventContext aContext, byte[] aRaw) {
        return SelectFileResponseMessage.isApplied(aTlv) ? new SelectFileResponseMessage(aTlv, aRaw) : null;
    }

    @Override
    public void handle(EventContext aContext, SelectFileResponseMessage aEvent) {
        if (aContext.readCompletion != null) {
            readBinaryListener.start(aContext, aEvent.getFileLength());
        }
    }
}
