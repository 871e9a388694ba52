/*
 * Builds an order search for one profile and shop, with four constructors that each fill a
 * different subset of filters. Every constructor wraps the shop id in a one-element list sent as
 * the channel array. Object fields marked ommitable stay null when a constructor does not set
 * them, and primitive fields that are left unset stay zero.
 */
package net.garvetra.tso.core.server.req;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.garvetra.tso.Utils;
import net.garvetra.tso.core.server.annotations.PipoRequestArray;
import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestField;
import net.garvetra.tso.core.server.resp.ShopOrdersResponse;

@PipoRequestCommand(url = "order/get")
public class GetShopOrdersRequest extends BaseServerRequest {

    @PipoRequestField(name = "profile_id")
    public int profileId;

    /**
     * Every constructor fills this with Arrays.asList(shopId), a fixed-size list whose single
     * element is the boxed shop id.
     */
    @PipoRequestArray
    @PipoRequestField(name = "channel")
    public List<Integer> shops;

    @PipoRequestField(name = "page_size")
    public int pageSize;

    /**
     * Only the last constructor assigns this, so the other three leave it at zero.
     */
    @PipoRequestField(name = "page_number")
    public int pageFrom;

    @PipoRequestField(name = "number", ommitable = true)
    public String billId;

    @PipoRequestField(name = "short_number", ommitable = true)
    public String shortNumber;

    @PipoRequestField(name = "order_number", ommitable = true)
    public String longNumber;

    @PipoRequestField(name = "payment_statuses_id", ommitable = true)
    public String paymentStatuses;

    @PipoRequestField(name = "date_add_begin", ommitable = true)
    public String dateFrom;

    @PipoRequestField(name = "date_add_end", ommitable = true)
    public String dateTo;

    @PipoRequestField(name = "device_id", ommitable = true)
    public Integer deviceId;

    /**
     * Looks up orders by bill, short or long number, with a page size fixed at 1. A null number
     * leaves its field null, the same as an unset one.
     */
    public GetShopOrdersRequest(int profileId, int shopId, String billId, String shortNumber, String longNumber)
    {
        super(ShopOrdersResponse.class);

        this.shops = Arrays.asList(shopId);
        this.pageSize = 1;
        this.billId = billId;
        this.profileId = profileId;
        this.shortNumber = shortNumber;
        this.longNumber = longNumber;
    }

    public GetShopOrdersRequest(int profileId, int shopId, int pageSize)
    {
        super(ShopOrdersResponse.class);
        this.shops = Arrays.asList(shopId);
        this.pageSize = pageSize;
        this.profileId = profileId;
    }

    /**
     * Looks up orders by long number alone, again with a page size of 1.
     */
    public GetShopOrdersRequest(int profileId, int shopId, String longNumber)
    {
        super(ShopOrdersResponse.class);
        this.shops = Arrays.asList(shopId);
        this.profileId = profileId;
        this.longNumber = longNumber;
        this.pageSize = 1;
    }

    public GetShopOrdersRequest(int profileId, int shopId, Integer deviceId, String longNumber, Date dateFrom, Date dateTo, int pageSize, int pageFrom, String payStatus)
    {
        super(ShopOrdersResponse.class);
        this.shops = Arrays.asList(shopId);
        this.profileId = profileId;
        this.deviceId = deviceId;
        // Each date is formatted only when it is given. For example, a search with only dateTo set
        // fills date_add_end and leaves date_add_begin null.
        if (dateFrom != null)
            this.dateFrom = Utils.formatServerShortTime(dateFrom);
        if (dateTo != null)
            this.dateTo = Utils.formatServerShortTime(dateTo);
        this.pageSize = pageSize;
        this.pageFrom = pageFrom;
        this.paymentStatuses = payStatus;
        this.longNumber = longNumber;
    }
}
