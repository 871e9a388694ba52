/*
 * Request for order/create that describes one sale: order and channel ids, device and employee
 * with PIN, a total sum string, a currency id and a creation time, plus three lists of nested
 * beans. Product lines reference an offer and may carry excise mark barcodes, while CustomProduct
 * lines give only price and quantity. Each Service line holds two amounts, a service id, a back
 * flag and its template Field values. The constructor formats the Date once and stores all other
 * arguments as given.
 */
package net.garvetra.tso.core.server.req;

import java.util.Date;
import java.util.List;

import net.garvetra.tso.Utils;
import net.garvetra.tso.core.server.annotations.PipoRequestArray;
import net.garvetra.tso.core.server.annotations.PipoRequestBean;
import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestField;
import net.garvetra.tso.core.server.resp.CreateOrderResponse;

@PipoRequestCommand(url = "order/create")
public class CreateOrderRequest extends BaseServerRequest {

    /**
     * Monetary values arrive already as strings, so callers decide their formatting; only
     * timeCreate is converted here.
     */
    public CreateOrderRequest(int id, int channelId, int deviceId, String deviceCode, int employeeId, String pin, String sum, int currencyCode, Date timeCreate, List<Product> products, List<CustomProduct> customProducts, List<Service> services, String alcoholUrl, String alcoholSign) {
        super(CreateOrderResponse.class);
        this.id = id;
        this.channelId = channelId;
        this.sum = sum;
        this.currencyCode = currencyCode;
        this.products = products;
        this.customProducts = customProducts;
        this.services = services;
        this.deviceId = deviceId;
        this.deviceCode = deviceCode;
        this.employeeId = employeeId;
        this.pin = pin;
        this.alcoholUrl = alcoholUrl;
        this.alcoholSign = alcoholSign;
        // Uses formatServerShortTime, the same helper AcceptOfferItemsRequest uses for its date.
        this.timeCreate = Utils.formatServerShortTime(timeCreate);
    }

    @PipoRequestField(name = "id")
    public int id;
    @PipoRequestField(name = "channel_id")
    public int channelId;
    @PipoRequestField(name = "sum")
    public String sum;
    @PipoRequestField(name = "device_id")
    public int deviceId;
    @PipoRequestField(name = "employee_id")
    public int employeeId;
    @PipoRequestField(name = "device_code")
    public String deviceCode;
    @PipoRequestField(name = "currency_id")
    public int currencyCode;
    @PipoRequestField(name = "time_create")
    public String timeCreate;
    @PipoRequestField(name = "pin")
    public String pin;
    @PipoRequestArray
    @PipoRequestField(name = "products", ommitable = true)
    public List<Product> products;
    @PipoRequestArray
    @PipoRequestField(name = "custom_products", ommitable = true)
    public List<CustomProduct> customProducts;
    /**
     * Of the three lists, only services lacks the ommitable flag that products and custom_products
     * carry.
     */
    @PipoRequestArray
    @PipoRequestField(name = "services")
    public List<Service> services;

    /**
     * Flagged ommitable, like alcohol_sign below.
     */
    @PipoRequestField(name = "alcohol_url", ommitable = true)
    public String alcoholUrl;

    @PipoRequestField(name = "alcohol_sign", ommitable = true)
    public String alcoholSign;

    @PipoRequestBean
    public static class Product {

        /**
         * The product is identified by offerId as a string, with an integer quantity and a price
         * string; alcoCodes holds the barcodes sent as excise_mark_barcode.
         */
        public Product(String offerId, int quantity, String price, List<String> alcoCodes) {
            this.offerId = offerId;
            this.quantity = quantity;
            this.price = price;
            this.alcoCodes = alcoCodes;
        }

        @PipoRequestField(name = "offer_id")
        public String offerId;
        @PipoRequestField(name = "quantity")
        public int quantity;
        @PipoRequestField(name = "price")
        public String price;
        /**
         * Sent as an array with one entry per barcode string, and flagged ommitable.
         */
        @PipoRequestField(name = "excise_mark_barcode", ommitable = true)
        @PipoRequestArray
        public List<String> alcoCodes;

    }

    @PipoRequestBean
    public static class CustomProduct {

        /**
         * The argument order is price then quantity, the reverse of Product, which takes quantity
         * before price.
         */
        public CustomProduct(String price, int quantity) {
            this.quantity = quantity;
            this.price = price;
        }

        @PipoRequestField(name = "quantity")
        public int quantity;
        @PipoRequestField(name = "price")
        public String price;
    }

    @PipoRequestBean
    public static class Service {

        /**
         * clearAmount goes out as sum and amount as sum_with_commission; both are strings, so
         * swapping these two arguments at a call site still compiles.
         */
        public Service(String clearAmount, String amount, int serviceId, boolean backCommission, List<Field> fields) {
            this.clearAmount = clearAmount;
            this.backCommission = backCommission;
            this.amount = amount;
            this.serviceId = serviceId;
            this.fields = fields;
        }

        @PipoRequestField(name = "sum")
        public String clearAmount;
        @PipoRequestField(name = "sum_with_commission")
        public String amount;
        @PipoRequestField(name = "service_out_id")
        public int serviceId;
        @PipoRequestField(name = "back")
        public boolean backCommission;
        @PipoRequestField(name = "fields")
        @PipoRequestArray
        public List<Field> fields;
    }

    @PipoRequestBean
    public static class Field {

        /**
         * Pairs a template_field_id with its value; both are kept as strings.
         */
        public Field(String id, String value) {
            this.id = id;
            this.value = value;
        }

        @PipoRequestField(name = "template_field_id")
        public String id;
        @PipoRequestField(name = "value")
        public String value;
    }
}
