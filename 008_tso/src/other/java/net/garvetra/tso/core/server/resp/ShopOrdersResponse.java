/*
 * Models a reply with a list of shop orders and a count. Each order reuses the payment and order
 * status types from OrderStatusResponse.
 */
package net.garvetra.tso.core.server.resp;

import java.util.List;

public class ShopOrdersResponse extends BaseResponse {
    public OrdersList result;

    public static class Order {
        public int id;
        public String order_number;
        public String short_number;
        /**
         * Kept as a string, as is time_create_from_device.
         */
        public String sum;
        public int currency_id;
        public int status_id;

        public OrderStatusResponse.PaymentStatus paymentStatus;
        public OrderStatusResponse.OrderStatus orderStatus;
        public String[] payment_in_number;

        public String  time_create_from_device;
    }

    public static class OrdersList {
        public List<Order> orders;
        public int count;
    }
}
