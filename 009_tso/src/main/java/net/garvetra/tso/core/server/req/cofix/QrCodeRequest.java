/*
 * Describes an order sent with a QR code under the request tagged "qr-code": the code, order id,
 * total, point-of-sale info and the order itself. Order holds menu items and order-wide discounts,
 * and each MenuItem holds its own modifiers and item discounts, so discounts can appear at both
 * levels. Every nested class overrides toString to print its fields, and the outer toString chains
 * them into one line.
 */
package net.garvetra.tso.core.server.req.cofix;

import java.util.ArrayList;
import java.util.List;

import net.garvetra.tso.core.server.annotations.PipoRequestCommand;

@PipoRequestCommand(url="qr-code")
public class QrCodeRequest {
	
    public String qrCode;
    public String orderId;
    public Double total;
    /**
     * posInfo and order are created with the request, so their fields can be set directly on a new
     * instance.
     */
    public PosInfo posInfo = new PosInfo();
    public Order order = new Order();
    
    public QrCodeRequest(String saltId, String authorizationToken, String salt){
    }
    
    public static class PosInfo {
        /**
         * Wrapper types let each of these fields stay null until assigned.
         */
        public Integer establishmentId;
        public String terminalId;
        public Long terminalCurrentTimestamp;
        public String terminalTimeZone;
		@Override
		public String toString() {
			return "PosInfo [establishmentId=" + establishmentId
					+ ", terminalId=" + terminalId
					+ ", terminalCurrentTimestamp=" + terminalCurrentTimestamp
					+ ", terminalTimeZone=" + terminalTimeZone + "]";
		}
        
    }
    
    /**
     * Like Order, the modifiers and discounts lists start empty.
     */
    public static class MenuItem {
        public String itemId;
        public String title;
        public Double price;
        public Integer quantity;
        public List<Modifier> modifiers = new ArrayList<>();
        public List<Discount> discounts = new ArrayList<>();
		@Override
		public String toString() {
			return "MenuItem [itemId=" + itemId + ", title=" + title
					+ ", price=" + price + ", quantity=" + quantity
					+ ", modifiers=" + modifiers + ", discounts=" + discounts
					+ "]";
		}
        
    }
    
    public static class Modifier {
        
        public String itemId;
        public String title;
        public Integer quantity;
        public Double price;
		@Override
		public String toString() {
			return "Modifier [itemId=" + itemId + ", title=" + title
					+ ", quantity=" + quantity + ", price=" + price + "]";
		}
        
    }
    
    /**
     * Used both inside Order and inside MenuItem; type and value are free-form here, with no fixed
     * set of values.
     */
    public static class Discount {
        
        public String discountId;
        public String type;
        public Double value;
		@Override
		public String toString() {
			return "Discount [discountId=" + discountId + ", type=" + type
					+ ", value=" + value + "]";
		}
        
    }
    
    public static class Order {
        
        /**
         * Both lists start empty, so a new order prints as empty brackets in toString rather than
         * null.
         */
        public List<MenuItem> menuItems = new ArrayList<>();
        public List<Discount> discounts = new ArrayList<>();
		@Override
		public String toString() {
			return "Order [menuItems=" + menuItems + ", discounts=" + discounts
					+ "]";
		}
        
    }
    
	@Override
	public String toString() {
		return "QrCodeRequest [qrCode=" + qrCode + ", orderId=" + orderId
				+ ", total=" + total + ", posInfo=" + posInfo + ", order="
				+ order + "]";
	}
	
}
