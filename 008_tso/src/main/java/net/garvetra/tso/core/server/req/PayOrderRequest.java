/*
 * Pays an existing order on a device for an employee checked by PIN and expects a
 * PayOrderResponse; the cash amount and the customer phone are optional and tagged ommitable.
 */
package net.garvetra.tso.core.server.req;

import java.math.BigDecimal;

import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestField;
import net.garvetra.tso.core.server.resp.PayOrderResponse;

@PipoRequestCommand(url = "order/pay")
public class PayOrderRequest extends BaseServerRequest {

    @PipoRequestField(name = "order_id")
    public int orderId;
    /**
     * The pay type id is bound to the "service_in_id" key, not to a name that matches the field.
     */
    @PipoRequestField(name = "service_in_id")
    public int payTypeId;
    @PipoRequestField(name = "phone", ommitable = true)
    public String userPhone;
    @PipoRequestField(name = "device_id")
    public int deviceId;
    @PipoRequestField(name = "device_code")
    public String deviceCode;
    @PipoRequestField(name = "employee_id")
    public int employeeId;
    @PipoRequestField(name = "pin")
    public String employeePin;
    @PipoRequestField(name = "cash", ommitable = true)
    public String cash;

    public PayOrderRequest(int orderId, int payTypeId, int deviceId, String deviceCode, int employeeId, String employeePin, BigDecimal cash) {
        super(PayOrderResponse.class);
        this.orderId = orderId;
        this.payTypeId = payTypeId;
        this.deviceId = deviceId;
        this.deviceCode = deviceCode;
        this.employeeId = employeeId;
        this.employeePin = employeePin;
        // A null cash leaves the field null, which is the ommitable case; otherwise
        // BigDecimal.toString keeps the scale, so 100.00 is stored as "100.00".
        if (cash != null) {
            this.cash = cash.toString();
        }
    }

    /**
     * The constructor takes no phone, so userPhone stays null unless this setter is called.
     */
    public void setUserPhone(String userPhone) {
        this.userPhone = userPhone;
    }
}
