/*
 * Describes a closed order for the request tagged "order-closed": establishment, order id and
 * total, the order's items and discounts (reusing QrCodeRequest.Order), the payments and the
 * waiter. Fields are public and filled after construction. The nested order, payments list and
 * waiter start as empty objects, not null.
 */
package net.garvetra.tso.core.server.req.cofix;

import java.util.ArrayList;
import java.util.List;

import net.garvetra.tso.core.server.annotations.PipoRequestCommand;

@PipoRequestCommand(url="order-closed")
public class OrderClosedRequest {
    
    public Integer establishmentId;
    public String orderId;
    public Double orderTotal;
    /**
     * Initialized here so callers can add to order.menuItems or payments without creating the
     * containers first.
     */
    public QrCodeRequest.Order order = new QrCodeRequest.Order();
    public List<Payment> payments = new ArrayList<>();
    public Waiter waiter = new Waiter();
    
    public OrderClosedRequest(String saltId, String authorizationToken, String salt){
    }
    
    public static class Payment {
        
        public String type;
        public Double amount;
        public String transactionId;
		@Override
		public String toString() {
			return "Payment [type=" + type + ", amount=" + amount
					+ ", transactionId=" + transactionId + "]";
		}
        
    }
    
    public static class Waiter {
        
        public String posId;
        public String name;
		@Override
		public String toString() {
			return "Waiter [posId=" + posId + ", name=" + name + "]";
		}
        
    }
    
	@Override
	public String toString() {
		return "OrderClosedRequest [establishmentId=" + establishmentId
				+ ", orderId=" + orderId + ", orderTotal=" + orderTotal
				+ ", order=" + order + ", payments=" + payments + ", waiter="
				+ waiter + "]";
	}
    
}
