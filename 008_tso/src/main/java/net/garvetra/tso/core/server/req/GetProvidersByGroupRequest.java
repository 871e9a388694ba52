/*
 * Requests the services available to one shop, grouped by group. It extends BaseShopRequest rather
 * than the channel base and expects ProvidersByGroups.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.resp.ProvidersByGroups;

@PipoRequestCommand(url = "iretail/markup/get-available-services-by-group")
public class GetProvidersByGroupRequest extends BaseShopRequest {
    public GetProvidersByGroupRequest(int shopId) {
        super(ProvidersByGroups.class, shopId);
    }
}
