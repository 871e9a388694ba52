package com.ixrenor.android.sdk.reader.miura.listener;

import com.ixrenor.android.sdk.reader.miura.CommandSource;
import com.ixrenor.android.sdk.reader.miura.tlv.ResetDeviceResponseMessage;
import com.ixrenor.tlv.BerTlv;

/**
 * The reader's device info: kept in the context, its serial number goes to the presenter, then the
 * reader's configuration is asked for.
 */
public class ResetDeviceResponseListener implements IEventListener<ResetDeviceResponseMessage> {

    @Override
    public ResetDeviceResponseMessage accept(BerTlv aTlv, EventContext aContext, byte[] aRaw) {
        return ResetDeviceResponseMessage.isApplied(aTlv) ? new ResetDeviceResponseMessage(aTlv, aRaw) : null;
    }

    @Override
    public void handle(EventContext aContext, ResetDeviceResponseMessage aEvent) {
        aContext.deviceInfo = aEvent.event;
        aContext.presenter.onReaderSerialNumber(aEvent.event.deviceId);
        aContext.sendGetConfigurationRequest(CommandSource.RESET_DEVICE_RESPONSE_LISTENER);
    }
}
