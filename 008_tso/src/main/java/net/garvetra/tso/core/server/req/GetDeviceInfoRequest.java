/*
 * Fetches information about one device and expects a DeviceInfoResponse. Like the shift query, it
 * carries PipoCacheable with no key argument and binds its single device id to device_id.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoCacheable;
import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestField;
import net.garvetra.tso.core.server.resp.DeviceInfoResponse;

@PipoRequestCommand(url = "iretail/device/get-device-info")
@PipoCacheable
public class GetDeviceInfoRequest extends BaseServerRequest {
    @PipoRequestField(name = "device_id") public int deviceId;

    public GetDeviceInfoRequest(int deviceId) {
        super(DeviceInfoResponse.class);
        this.deviceId = deviceId;
    }
}
