/*
 * Registers a device by its code and expects a RegisterDeviceResponse, from which the caller
 * presumably gets the device data.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestField;
import net.garvetra.tso.core.server.resp.RegisterDeviceResponse;

@PipoRequestCommand(url = "iretail/device/register")
public class RegisterDeviceRequest extends BaseServerRequest {

    @PipoRequestField(name = "device_code")
    public String deviceCode;

    public RegisterDeviceRequest(String deviceCode) {
        super(RegisterDeviceResponse.class);
        this.deviceCode = deviceCode;
    }
}
