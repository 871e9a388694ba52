/*
 * Builds the query for the order list endpoint "order/get", and the reply is parsed as
 * ShopOrdersResponse through the class passed to the base constructor. The annotated public fields
 * carry the query parameters, and the fields marked ommitable are the optional filters. Each
 * constructor fills one subset for one kind of lookup: a paged filtered listing, a lookup by long
 * order number, a free-text search, a plain first page, or a lookup by bill, short and long
 * number. Fields a constructor does not touch keep their Java defaults (null or 0), except
 * withReviews, which starts true.
 */
package net.garvetra.tso.core.server.req;

import java.util.ArrayList;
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

    @PipoRequestArray
    @PipoRequestField(name = "channels_id", ommitable = true)
    public List<Integer> shops;

    @PipoRequestField(name = "page_size")
    public int pageSize;

    /**
     * Although named pageFrom, this is tagged as the page_number parameter. Only the paged listing
     * constructor copies it from an argument; every other constructor leaves it at 0.
     */
    @PipoRequestField(name = "page_number")
    public int pageFrom;

    @PipoRequestField(name = "number", ommitable = true)
    public String billId;

    @PipoRequestField(name = "short_number", ommitable = true)
    public String shortNumber;

    @PipoRequestArray
    @PipoRequestField(name = "search_string", ommitable = true)
    public List<String> searchString;

    @PipoRequestField(name = "order_number", ommitable = true)
    public String longNumber;

    @PipoRequestArray
    @PipoRequestField(name = "payment_statuses_id", ommitable = true)
    public List<String> paymentStatuses;

    @PipoRequestArray
    @PipoRequestField(name = "order_statuses_id", ommitable = true)
    public List<String> orderStatuses;

    @PipoRequestField(name = "date_add_begin", ommitable = true)
    public String dateFrom;

    @PipoRequestField(name = "date_add_end", ommitable = true)
    public String dateTo;

    @PipoRequestArray
    @PipoRequestField(name = "devices_id", ommitable = true)
    public List<Integer> devicesId;

    @PipoRequestField(name = "device_id", ommitable = true)
    public Integer deviceId;
    
    /**
     * It defaults to true and no constructor changes it, so each request built here asks for
     * reviews unless a caller resets the public field.
     */
    @PipoRequestField(name = "with_reviews", ommitable = true)
    public boolean withReviews = true;

    /**
     * Builds a paged listing with filters. shopId, devicesId, deviceId, longNumber and payStatus
     * are stored as given, nulls included, while order statuses, search strings, bill number and
     * short number stay unset.
     */
    public GetShopOrdersRequest(int profileId, List<Integer> shopId, Integer deviceId, List<Integer> devicesId, String longNumber, Date dateFrom, Date dateTo, int pageSize, int pageFrom, List<String> payStatus) {
        super(ShopOrdersResponse.class);
        this.shops = shopId;
        this.profileId = profileId;
        this.devicesId = devicesId;
        this.deviceId = deviceId;
        // Each date becomes a string through Utils.formatServerShortTime only when it is present.
        // A null date leaves its field null instead of being passed to the formatter.
        if (dateFrom != null)
            this.dateFrom = Utils.formatServerShortTime(dateFrom);
        if (dateTo != null)
            this.dateTo = Utils.formatServerShortTime(dateTo);
        this.pageSize = pageSize;
        this.pageFrom = pageFrom;
        this.paymentStatuses = payStatus;
        this.longNumber = longNumber;
    }


    /**
     * Looks up orders by long number within the given shops. pageSize 1 asks for a single result,
     * and the page number stays 0.
     */
    public GetShopOrdersRequest(int profileId, List<Integer> shopId, String longNumber) {
        super(ShopOrdersResponse.class);
        this.shops = shopId;
        this.profileId = profileId;
        this.longNumber = longNumber;
        this.pageSize = 1;
    }

    /**
     * Runs a free-text search. The single string is wrapped in a fixed-size one-element list, and
     * shops is set to an empty mutable list rather than left null.
     */
    public GetShopOrdersRequest(int profileId, String searchString) {
        super(ShopOrdersResponse.class);
        this.shops = new ArrayList<>();
        this.profileId = profileId;
        this.searchString = Arrays.asList(searchString);
        this.pageSize = 1;
    }
    
    /**
     * Requests the first page of the given shops, with a size the caller chooses and no filters;
     * pageFrom stays 0.
     */
    public GetShopOrdersRequest(int profileId, List<Integer> shopId, int pageSize) {
        super(ShopOrdersResponse.class);
        this.shops = shopId;
        this.pageSize = pageSize;
        this.profileId = profileId;
    }

    /**
     * Looks up one order by any of bill, short or long number. All three are stored as given,
     * nulls included, and pageSize is 1.
     */
    public GetShopOrdersRequest(int profileId, List<Integer> shopId, String billId, String shortNumber, String longNumber) {
        super(ShopOrdersResponse.class);
        this.shops = shopId;
        this.pageSize = 1;
        this.billId = billId;
        this.profileId = profileId;
        this.shortNumber = shortNumber;
        this.longNumber = longNumber;
    }
    
    

    @Override
    public String toString() {
        return "GetShopOrdersRequest [profileId=" + profileId + ", shops=" + shops + ", pageSize=" + pageSize
                + ", pageFrom=" + pageFrom + ", billId=" + billId + ", shortNumber=" + shortNumber + ", searchString="
                + searchString + ", longNumber=" + longNumber + ", paymentStatuses=" + paymentStatuses
                + ", orderStatuses=" + orderStatuses + ", dateFrom=" + dateFrom + ", dateTo=" + dateTo + ", devicesId="
                + devicesId + ", deviceId=" + deviceId + ", withReviews=" + withReviews + "]";
    }

    
}
