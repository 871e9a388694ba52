/*
 * Tells "iretail/device/locked-screen-notify" that the device screen is locked, sending the device
 * id, device code and block reason; the reply is read as BaseResponse. None of the three fields is
 * marked ommitable, and the constructor stores each one as given.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestField;
import net.garvetra.tso.core.server.resp.BaseResponse;

@PipoRequestCommand(url = "iretail/device/locked-screen-notify")
public class TerminalBlockerNotifyRequest extends BaseServerRequest {

    @PipoRequestField(name = "device_id")
    public int deviceId;

    @PipoRequestField(name = "device_code")
    public String deviceCode;

    @PipoRequestField(name = "block_reason")
    public String blockReason;


    public TerminalBlockerNotifyRequest(int deviceId, String deviceCode, String blockReason) {
        super(BaseResponse.class);
        this.deviceId = deviceId;
        this.deviceCode = deviceCode;
        this.blockReason = blockReason;
    }
}
