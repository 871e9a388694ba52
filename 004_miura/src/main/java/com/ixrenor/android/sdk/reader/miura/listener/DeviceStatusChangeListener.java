/*
 * Recognises the reader's status-change TLV and wraps it with its raw bytes. It then forwards the
 * message built from it to the presenter as a MIURA_DEVICE_STATUS_CHANGE state event.
 */
package com.ixrenor.android.sdk.reader.miura.listener;

import com.ixrenor.android.sdk.reader.CardReaderEvent;
import com.ixrenor.android.sdk.reader.CardReaderState;
import com.ixrenor.android.sdk.reader.miura.tlv.DeviceStatusChangeMessage;
import com.ixrenor.tlv.BerTlv;

/**
 * Passes the reader's status changes (PIN entry, application selection, power) to the presenter.
 */
public class DeviceStatusChangeListener implements IEventListener<DeviceStatusChangeMessage> {

    @Override
    public DeviceStatusChangeMessage accept(BerTlv aTlv, EventContext aContext, byte[] aRaw) {
        // Returning null tells the caller that this TLV belongs to another listener.
        return DeviceStatusChangeMessage.isApplied(aTlv) ? new DeviceStatusChangeMessage(aTlv, aRaw) : null;
    }

    @Override
    public void handle(EventContext aContext, DeviceStatusChangeMessage aEvent) {
        aContext.presenter.cardReaderStateChanged(CardReaderEvent.of(CardReaderState.MIURA_DEVICE_STATUS_CHANGE, aEvent.createMessage()));
    }
}
