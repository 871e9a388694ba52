/*
 * Handles the reader's clock reply. When the reader's time differs from this device's by more than
 * a minute in either direction, a command setting it to now is queued. In every case a soft reset
 * is queued after that, so the clock step always leads on to the device-info step.
 */
package com.ixrenor.android.sdk.reader.miura.listener;

import com.ixrenor.android.sdk.reader.miura.CommandSource;
import com.ixrenor.android.sdk.reader.miura.apdu.command.ResetDeviceCommand;
import com.ixrenor.android.sdk.reader.miura.apdu.command.SetSystemClockCommand;
import com.ixrenor.android.sdk.reader.miura.tlv.GetSystemClockMessage;
import com.ixrenor.android.sdk.util.LoggerUtil;
import com.ixrenor.tlv.BerTlv;

import java.util.Date;

import org.slf4j.Logger;

/**
 * The reader's clock: set to this machine's time when it is more than a minute off, then the
 * reader's device info is asked for with a soft reset.
 */
public class GetSystemClockListener implements IEventListener<GetSystemClockMessage> {

    private static final Logger LOG = LoggerUtil.create(GetSystemClockListener.class);
    /**
     * One minute in milliseconds, compared against an absolute difference.
     */
    private static final long MAX_CLOCK_DIFFERENCE = 60 * 1000;

    @Override
    public GetSystemClockMessage accept(BerTlv aTlv, EventContext aContext, byte[] aRaw) {
        return GetSystemClockMessage.isApplied(aTlv) ? new GetSystemClockMessage(aTlv, aRaw) : null;
    }

    @Override
    public void handle(EventContext aContext, GetSystemClockMessage aEvent) {
        Date now = new Date();
        // For example, a reader at 12:00:30 and a host at 12:02:00 differ by 90000 ms, which is
        // above 60000, so the clock is set. A gap of exactly 60000 ms is left alone.
        if (Math.abs(now.getTime() - aEvent.date.getTime()) > MAX_CLOCK_DIFFERENCE) {
            LOG.debug("Setting reader clock {} to {}", aEvent.date, now);
            aContext.commands.add(CommandSource.GET_SYSTEM_CLOCK_LISTENER, new SetSystemClockCommand(now));
        }
        aContext.commands.add(CommandSource.GET_SYSTEM_CLOCK_LISTENER, new ResetDeviceCommand(ResetDeviceCommand.Option.SOFT));
    }
}
