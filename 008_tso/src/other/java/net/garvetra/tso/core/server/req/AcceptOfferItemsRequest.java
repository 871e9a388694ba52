/*
 * Channel-scoped request for iretail/storage/acceptance/create that records goods received:
 * employee, profile, comment, a formatted date and a list of AcceptItem beans sent as offers_data.
 * Each AcceptItem converts its constructor arguments into the types the request sends.
 */
package net.garvetra.tso.core.server.req;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import net.garvetra.tso.Utils;
import net.garvetra.tso.core.server.annotations.PipoRequestArray;
import net.garvetra.tso.core.server.annotations.PipoRequestBean;
import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestField;
import net.garvetra.tso.core.server.resp.BaseResponse;

@PipoRequestCommand(url = "iretail/storage/acceptance/create")
public class AcceptOfferItemsRequest extends BaseChannelRequest {
    @PipoRequestBean
    public static class AcceptItem{
        public AcceptItem(String offerId, int quantity, BigDecimal price) {
            // The string offer id is parsed into an int, so "42" becomes 42; a non-numeric or null
            // id throws NumberFormatException at construction.
            this.offerId = Integer.parseInt(offerId);
            // Quantity goes the other way, from int to text, so 3 is sent as "3"; price is text
            // from BigDecimal.toString, and a null price throws NullPointerException.
            this.quantity = Integer.toString(quantity);
            this.price = price.toString();
        }

        @PipoRequestField(name = "offer_id")
        public int offerId;
        @PipoRequestField(name = "quantity")
        public String quantity;
        @PipoRequestField(name = "price")
        public String price;
    }
    
    @PipoRequestField(name= "employee_id")
    public int employeeId;
    @PipoRequestField(name= "profile_id")
    public int profileId;
    @PipoRequestField(name= "comment")
    public String comment;
    @PipoRequestField(name= "date")
    public String date;
    @PipoRequestField(name= "offers_data")
    @PipoRequestArray
    public List<AcceptItem> items;

    public AcceptOfferItemsRequest(int channelId, int profileId, int employeeId, String comment, Date date, List<AcceptItem> items){
        super(BaseResponse.class, channelId);
        this.employeeId=employeeId;
        this.profileId =profileId;
        this.comment = comment;
        this.items=items;
        // The Date is formatted at construction with the same helper CreateOrderRequest uses for
        // time_create.
        this.date = Utils.formatServerShortTime(date);
    }    
    
    
}
