/*
 * Builds a request for "online-shop/get" that extends BaseServerRequest directly and carries its
 * own profile_id int field, expecting an OnlineShopInfoResponse.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestField;
import net.garvetra.tso.core.server.resp.OnlineShopInfoResponse;

@PipoRequestCommand(url = "online-shop/get")
public class GetOnlineShopInfoRequest extends BaseServerRequest {

    @PipoRequestField(name = "profile_id")
    public int profile_id;

    public GetOnlineShopInfoRequest(int profile_id) {
        super(OnlineShopInfoResponse.class);
        this.profile_id = profile_id;
    }

}
