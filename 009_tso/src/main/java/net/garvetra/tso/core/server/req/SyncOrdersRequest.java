/*
 * Sends a batch of device orders to "iretail/order/synchronize" as the SyncInfo held in the
 * request field, and the reply is read as BaseResponse. SyncInfo holds the device id, the
 * counters, the shift and a list of OrderInfo. Each order nests its check, products with discounts
 * and nested products, services with fields, status and payment histories, operations, and an
 * optional forward order and contact details. The nested classes are plain holders with public
 * snake_case fields and no annotations, filled directly by callers. Most have no constructor, so
 * unset fields stay null, 0 or false.
 */
package net.garvetra.tso.core.server.req;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestJSON;
import net.garvetra.tso.core.server.resp.BaseResponse;
import net.garvetra.tso.core.server.resp.OrderStatusResponse;

@PipoRequestCommand(url = "iretail/order/synchronize")
public class SyncOrdersRequest extends BaseServerRequest {

    /**
     * This is the only field, and it is carried under PipoRequestJSON rather than PipoRequestField
     * like the parameters of the other requests.
     */
    @PipoRequestJSON
    public SyncInfo request;

    public SyncOrdersRequest(SyncInfo request) {
        super(BaseResponse.class);
        this.request = request;
    }

    public static class SyncInfo {
        public String client_id;
        public String access_token;
        public String client_secret;
        public int device_id;
        public CounterInfo counters;
        public ShiftInfo shift;
        public List<OrderInfo> orders;

        /**
         * client_id, access_token and client_secret are not constructor parameters and stay null
         * until a caller sets them.
         */
        public SyncInfo(int device_id, CounterInfo counters, ShiftInfo shift, List<OrderInfo> orders) {
            this.device_id = device_id;
            this.counters = counters;
            this.shift = shift;
            this.orders = orders;
        }


    }

    /**
     * Holds three running counters plus a date, which is taken as already formatted text.
     */
    public static class CounterInfo {
        public int order_counter;
        public int operation_counter;
        public int refund_counter;
        public String date;

        public CounterInfo(int order_counter, int operation_counter, int refund_counter, String date) {
            this.order_counter = order_counter;
            this.operation_counter = operation_counter;
            this.refund_counter = refund_counter;
            this.date = date;
        }
    }

    /**
     * Holds the shift id together with its check counter.
     */
    public static class ShiftInfo{
        public int id;
        public int check_counter;

        public ShiftInfo(int id, int check_counter) {
            this.id = id;
            this.check_counter = check_counter;
        }
    }

    /**
     * Has no constructor: type_id starts at 1, currency_id at 643, and every other field at its
     * Java default. The amounts sum and ibonus_discount_sum are BigDecimal, while discount_sum is
     * a String. status_history, payment_status_history and operations are arrays, while products
     * and services are lists.
     */
    public static class OrderInfo{
        public int type_id = 1;
        public  int employee_id;
        public int channel_id;
        public int number_to_day;
        public int shift_id;
        public int device_id;
        public int currency_id = 643;
        public int order_status_id;
        public int payment_status_id;
        public BigDecimal sum;
        public BigDecimal ibonus_discount_sum;
        public String order_number;
        public  String short_number;
        public String time_create;
        public String service_in_slug;
        public String discount_sum;
        public String phone;
        public String rrn;
        public String card_number;
        public String terminal_id;
        public String authorization_code;
        public String card_holder;
        public String card_type;
        public String print_data;
        public String response_code;
        public CheckInfo check;
        public List<ProductInfo> products;
        public List<ServiceInfo> services;
        public EgaisInfo egais;
        public StatusHistoryInfo[] status_history;
        /**
         * The order carries both a numeric client_id and a client bean reused from
         * OrderStatusResponse.
         */
        public int client_id;
        public OrderStatusResponse.Client client;
        public PaymentStatushistoryInfo[] payment_status_history;
        public OperationInfo[] operations;
        public String payers_identifier;
        public ForwardOrder forwardOrder;
        public String forward_number;
        public ClientContactDetails client_contact_details;
        public String client_card_id;
        public String comment;
    }

    public static class ClientContactDetails {
        public String primary_phone;
        public String primary_email;
        public String secondary_phone;
        public String secondary_email;
    }


    public static class CheckInfo{
        public int number;
        public String uuid;
        public String fn_serial;
        public String kkt_rnm;
        public Integer fn_shift;
        public String fd_attribute;
        public String fd_number;
    }

    public static class StatusHistoryInfo{
        public String uuid;
        public String time_create;
        public int order_status_id;
        public int employee_id;
        public int device_id;
        public String user_id;
    }

    public static class PaymentStatushistoryInfo{
        public String uuid;
        public String time_create;
        public int payment_status_id;
        public int employee_id;
        public int device_id;
        public String operation_number;
        public String user_id;

        /**
         * Sets the five identifying fields; operation_number and user_id stay null until assigned.
         */
        public PaymentStatushistoryInfo(String uuid, String time_create, int payment_status_id, int employee_id, int device_id) {
            this.uuid = uuid;
            this.time_create = time_create;
            this.payment_status_id = payment_status_id;
            this.employee_id = employee_id;
            this.device_id = device_id;
        }
    }

    public static class OperationStatusHistoryInfo{
        public String uuid;
        public String time_create;
        public int status_id;
        public int employee_id;
        public int device_id;
    }

    /**
     * Amounts here (change and sum) are double rather than BigDecimal as in OrderInfo. syncStatus
     * is the one camelCase field, and status_history holds OperationStatusHistoryInfo entries.
     */
    public static class OperationInfo{
        public double change;
        public int channel_id;
        public int currency_id;
        public int device_id;
        public int employee_id;
        public String operation_number;
        public String service_in_slug;
        public int shift_id;
        public int status_id;
        public double sum;
        public int syncStatus;
        public String time_create;
        public int type_id;
        public OperationStatusHistoryInfo[] status_history;
    }


    /**
     * quantity defaults to BigDecimal.ONE, so a product whose quantity is never set still carries
     * one. offer_id and modifier_option_id are boxed and may be null.
     */
    public static class ProductInfo{
        public double base_price;
        public double price;
        public String uuid;
        public Integer offer_id;
        public int currency_id;
        public String id_yml;
        public String name;
        public String commit_time;
        public int tax_rate;
        public int type_id;
        public Integer modifier_option_id;
        public boolean tax_included_in_price;
        public int tax_number_in_printer;
        public BigDecimal quantity = BigDecimal.ONE;
        public String barcode;
        public BigDecimal discount_sum;
        public List<DiscountInfo> discounts;
        public boolean is_coupon;
        public String coupon_token;
        /**
         * Declared as ArrayList here, while the NestedProduct level declares List.
         */
        public ArrayList<NestedProduct> nestedProducts;
        public Integer filling_leftover;
    }

    /**
     * sum and sum_with_commission are separate BigDecimal amounts, and fields carries one
     * ServiceField for each template_field_id with its value.
     */
    public static class ServiceInfo{
        public BigDecimal sum;
        public BigDecimal sum_with_commission;
        public String uuid;
        public String name;
        public int service_out_id;
        public boolean back;
        public List<ServiceField> fields;
    }

    public static class ServiceField{
        public String template_field_id;
        public String value;
        public String uuid;
    }

    public static class EgaisInfo{
        public String uuid;
        public String alcohol_url;
        public String alcohol_sign;
    }


    public static class DiscountInfo {
        public int discount_id;
        public int discount_type_id;
        public String commit_time;
        public String uuid;
        public String name;
        public double rate_in_percent;
        public double rate_in_currency;
        public int employee_id;
    }

    /**
     * Repeats the header fields of OrderInfo, with cashier_id in place of employee_id and the same
     * defaults: type_id 1 and currency_id 643.
     */
    public static class ForwardOrder{

        public int type_id = 1;
        public int cashier_id;
        public int channel_id;
        public BigDecimal sum;
        public int shift_id;
        public int device_id;
        public int currency_id = 643;
        public String time_create;
        public int order_status_id;
        public int payment_status_id;
        public String order_number;
        public int number_to_day;
        public String short_number;
        public String service_in_slug;
        public String discount_sum;
        public String phone;
    }

    /**
     * This class is recursive: each entry can hold its own nestedProducts, so nesting may go to
     * any depth. offer_id is a String here, unlike the Integer in ProductInfo, and price is a
     * boxed Double that may be null.
     */
    public static class NestedProduct {
        public String offer_id;
        public Double price;
        public double quantity;
        public int tax_rate;
        public boolean tax_included_in_price;
        public int tax_number_in_printer;
        public String uuid;
        public Integer modifier_option_id;
        public List<NestedProduct> nestedProducts;
    }

}
