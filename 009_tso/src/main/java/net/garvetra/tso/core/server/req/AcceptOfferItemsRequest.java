/*
 * Request bean for the storage acceptance command. The annotations map each public field to a
 * server parameter name, and the nested AcceptItem beans form the offers_data array. The
 * constructor turns the Date into a string with Utils.formatServerShortTime. It passes
 * BaseResponse as the expected response type and the channel id to the base class.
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
	@PipoRequestField(name = "employee_id")
	public int employeeId;
	@PipoRequestField(name = "profile_id")
	public int profileId;
	@PipoRequestField(name = "comment")
	public String comment;
	@PipoRequestField(name = "date")
	public String date;
	/**
	 * Marked as an array so that each AcceptItem is sent as an element of offers_data. The list is
	 * stored as passed, not copied.
	 */
	@PipoRequestArray
	@PipoRequestField(name = "offers_data")
	public List<AcceptItem> items;
	
	public AcceptOfferItemsRequest(int channelId, int profileId, int employeeId, String comment, Date date, List<AcceptItem> items) {
		super(BaseResponse.class, channelId);
		this.employeeId = employeeId;
		this.profileId = profileId;
		this.comment = comment;
		this.items = items;
		this.date = Utils.formatServerShortTime(date);
	}
	
	@PipoRequestBean
	public static class AcceptItem {
		@PipoRequestField(name = "offer_id")
		public int offerId;
		@PipoRequestField(name = "quantity")
		public String quantity;
		@PipoRequestField(name = "price")
		public String price;
		
		/**
		 * offerId must parse as an int or NumberFormatException is thrown. The price is sent as
		 * BigDecimal.toPlainString, so it never uses exponent form, e.g. "1000" rather than "1E+3".
		 */
		public AcceptItem(String offerId, int quantity, BigDecimal price) {
			this.offerId = Integer.parseInt(offerId);
			// The quantity goes out as a decimal string; for example, 3 becomes "3".
			this.quantity = Integer.toString(quantity);
			this.price = price.toPlainString();
		}

		@Override
		public String toString() {
			return "AcceptItem [offerId=" + offerId + ", quantity=" + quantity + ", price=" + price + "]";
		}

	}
	
}
