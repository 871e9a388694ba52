/*
 * Builds a shop request for "iretail/employee/get-by-shop" with no fields of its own, passing its
 * channelId argument and ShopEmployeesResponse to the BaseShopRequest constructor.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.resp.ShopEmployeesResponse;

@PipoRequestCommand(url="iretail/employee/get-by-shop")
public class GetShopEmployeesRequest extends BaseShopRequest {

    public GetShopEmployeesRequest(int channelId) {
        super(ShopEmployeesResponse.class, channelId);
    }

}
