/*
 * Asks for the current shift of one device. The class is marked PipoCacheable with no arguments,
 * its reply type is CurrentShiftResponse, and its single device id is bound to device_id.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoCacheable;
import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestField;
import net.garvetra.tso.core.server.resp.CurrentShiftResponse;

@PipoRequestCommand(url = "iretail/shift/get-current")
@PipoCacheable
public class GetCurrentShiftRequest extends BaseServerRequest {

    @PipoRequestField(name = "device_id") public int deviceId;

    public GetCurrentShiftRequest (int deviceId)
    {
        super(CurrentShiftResponse.class);
        this.deviceId = deviceId;
    }
}
