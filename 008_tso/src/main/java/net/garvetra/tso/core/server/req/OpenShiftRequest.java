/*
 * Opens a shift for one device, identified by its id and code, for an employee who is checked by
 * PIN; all four values are stored unchanged and the reply is a plain BaseResponse.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestField;
import net.garvetra.tso.core.server.resp.BaseResponse;

@PipoRequestCommand(url = "iretail/shift/open-shift")
public class OpenShiftRequest extends BaseServerRequest {

    @PipoRequestField(name = "device_id")
    public int deviceId;
    @PipoRequestField(name = "device_code")
    public String deviceCode;
    @PipoRequestField(name = "employee_id")
    public int employeeId;
    /**
     * The Java name employee_pin differs from the key; the annotation binds the field to "pin".
     */
    @PipoRequestField(name = "pin")
    public String employee_pin;

    public OpenShiftRequest(int deviceId, String deviceCode, int employeeId, String employee_pin) {
        super(BaseResponse.class);
        this.deviceId = deviceId;
        this.deviceCode = deviceCode;
        this.employeeId = employeeId;
        this.employee_pin = employee_pin;
    }
}
