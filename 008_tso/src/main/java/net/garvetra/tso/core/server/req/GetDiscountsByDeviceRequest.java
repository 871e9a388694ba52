/*
 * Requests the discounts set up for one device and expects a DiscountsByDeviceResponse. It is
 * marked PipoCacheable with no arguments, and its only parameter is the device id under device_id.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoCacheable;
import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestField;
import net.garvetra.tso.core.server.resp.DiscountsByDeviceResponse;

@PipoRequestCommand(url = "iretail/discount/get-by-device")
@PipoCacheable
public class GetDiscountsByDeviceRequest extends BaseServerRequest {

    @PipoRequestField(name = "device_id") public int deviceId;

    public GetDiscountsByDeviceRequest (int deviceId)
    {
        super(DiscountsByDeviceResponse.class);
        this.deviceId = deviceId;
    }

}
