/*
 * Reports the result of an Inpas card payment for an order; amount, RRN, bill number and printed
 * receipt are given, and two fields keep their defaults.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestField;
import net.garvetra.tso.core.server.resp.BaseResponse;

@PipoRequestCommand(url = "payment-in/send-inpas-callback")
public class SendInpasCallbackRequest extends BaseServerRequest {

    /**
     * The order id is sent as "iretail_order_id", while the key "orderId" belongs to billNumber
     * below; keep the two apart.
     */
    @PipoRequestField(name = "iretail_order_id")
    public int orderId;
    @PipoRequestField(name = "rrn")
    public String rrn;
    /**
     * The amount is a long taken as given and is not converted here.
     */
    @PipoRequestField(name = "sum")
    public long amount;
    @PipoRequestField(name = "orderId")
    public String billNumber;
    /**
     * The currency and operation codes are set only by these initialisers, never by the
     * constructor.
     */
    @PipoRequestField(name = "currencyCode")
    public int currencyCode = 643;
    @PipoRequestField(name = "printData")
    public String receipt;
    @PipoRequestField(name = "operationCode")
    public int operationCode = 1;

    public SendInpasCallbackRequest(int orderId, String rrn, long amount, String billNumber, String receipt) {
        super(BaseResponse.class);
        this.orderId = orderId;
        this.rrn = rrn;
        this.amount = amount;
        this.billNumber = billNumber;
        this.receipt = receipt;
    }
}
