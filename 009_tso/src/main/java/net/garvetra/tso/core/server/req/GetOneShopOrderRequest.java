/*
 * Fetches one shop order for a profile. The constructor sets only the profile id; the order number
 * is added through the chainable setter.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestField;
import net.garvetra.tso.core.server.resp.GetOneShopOrderResponse;

@PipoRequestCommand(url = "iretail/order/get-one")
public class GetOneShopOrderRequest extends BaseServerRequest {
    @PipoRequestField(name = "profile_id")
    public int profileId;
    @PipoRequestField(name = "order_number")
    public String orderNumber;
    
    public GetOneShopOrderRequest(int profileId) {
        super(GetOneShopOrderResponse.class);
        this.profileId = profileId;
    }
    
    /**
     * Returns this, so creation and setting can be chained, as in new
     * GetOneShopOrderRequest(id).setOrderNumber(n). Until this is called, orderNumber stays null.
     */
    public GetOneShopOrderRequest setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
        return this;
    }
}
