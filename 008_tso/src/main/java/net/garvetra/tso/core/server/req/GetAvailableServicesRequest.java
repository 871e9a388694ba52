/*
 * Shop-scoped request for iretail/markup/get-available-services; its only parameter is the
 * trade_point_id from BaseShopRequest, and replies map to AvailableServicesResponse.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.resp.AvailableServicesResponse;

@PipoRequestCommand(url = "iretail/markup/get-available-services")
public class GetAvailableServicesRequest extends BaseShopRequest{

    public GetAvailableServicesRequest(int shopId) {
        super(AvailableServicesResponse.class, shopId);
    }
    
}
