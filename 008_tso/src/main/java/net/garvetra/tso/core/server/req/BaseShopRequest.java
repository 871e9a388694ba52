/*
 * Abstract base that adds a trade_point_id field, held as shopId, for requests scoped to one shop.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoRequestField;

public abstract class BaseShopRequest extends BaseServerRequest{

    @PipoRequestField(name = "trade_point_id")
    public int shopId;

    protected BaseShopRequest(Class<?> clazz, int shopId) {
        super(clazz);
        this.shopId = shopId;
    }
    
    
    
    
}
