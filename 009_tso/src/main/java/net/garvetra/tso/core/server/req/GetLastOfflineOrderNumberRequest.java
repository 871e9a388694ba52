/*
 * Builds a request for "iretail/order/get-last-offline-order-number" keyed by an int device id and
 * a date string, expecting GetLastOfflineOrderNumberResponse.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestField;
import net.garvetra.tso.core.server.resp.GetLastOfflineOrderNumberResponse;

@PipoRequestCommand(url="iretail/order/get-last-offline-order-number")
public class GetLastOfflineOrderNumberRequest extends BaseServerRequest {

    @PipoRequestField(name = "device_id")
    public int device_id;

    @PipoRequestField(name = "date")
    public String date;

    public GetLastOfflineOrderNumberRequest(int device_id, String date) {
        super(GetLastOfflineOrderNumberResponse.class);
        this.device_id = device_id;
        // The date string is kept unparsed, so its format is whatever the caller supplies.
        this.date = date;
    }

}
