package net.garvetra.tso.core;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.Utils;
import net.garvetra.tso.config.jaxb.pays.FieldType;
import net.garvetra.tso.config.jaxb.pays.XmlFieldValueOption;
import net.garvetra.tso.config.jaxb.pays.XmlPayMethod;
import net.garvetra.tso.config.jaxb.pays.XmlProvider;
import net.garvetra.tso.config.jaxb.pays.XmlProviderField;
import net.garvetra.tso.core.server.EGAISException;
import net.garvetra.tso.core.server.TransactionException;
import net.garvetra.tso.core.server.req.SyncOrdersRequest;
import net.garvetra.tso.core.server.resp.TaxesResponse;
import net.garvetra.tso.core.shop.Discount;
import net.garvetra.tso.hw.print.PrintManager;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.screens.context.CashPaidContext;
import net.garvetra.tso.ui.screens.context.IssueBillContext;
import net.garvetra.tso.ui.screens.context.PaymentContext;

/**
 * shiftManager is not required at startup, but issueBill and refundOrder read the shift id from
 * it, so it must be injected before either is called.
 */
public class PaysManager implements AppModule {

    @UiAutowire(requiredOnStart = false)
    private ShiftManager shiftManager;
    @UiAutowire
    private PosConfiguration config;
    @UiAutowire
    private PrintManager printManager;
    private int channelId;


    /**
     * Writes one receipt line into fields under "order.items.<n>." and adds its tax to the
     * per-rate totals in taxes. price and quantity must be non-null, as must realTax, whose rate
     * is a percentage.
     */
    public void fillShopItemFields(Map<String, String> fields, Map<TaxesResponse.Tax, BigDecimal> taxes, int n, String name, Currency currency, BigDecimal price, TaxesResponse.Tax realTax, BigDecimal quantity, Discount rt, Locale locale, String egaisCode, String dmCode) {
        String prefix = "order.items." + n;
        fields.put(prefix + ".n", Integer.toString(n));
        fields.put(prefix + ".name", name);
        fields.put(prefix + ".quantity", quantity.toString());
        BigDecimal totalAmount = price.multiply(quantity);
        BigDecimal discountAmount;
        if (rt != null) {
            discountAmount = rt.calculate(totalAmount);
            totalAmount = totalAmount.subtract(discountAmount);
            // With a discount, the printed unit price is recalculated from the discounted total
            // and rounded to the currency's scale. For example, 3 × 10.00 with a 1.00 discount
            // gives a total of 29.00 and a price of 9.67. A zero quantity throws
            // ArithmeticException here.
            price = totalAmount.divide(quantity, currency.getDefaultFractionDigits(), RoundingMode.HALF_EVEN);
            fields.put(prefix + ".discount.amount", discountAmount.setScale(currency.getDefaultFractionDigits(), RoundingMode.HALF_EVEN).toString());
        } else {
            fields.put(prefix + ".discount.amount", BigDecimal.ZERO.setScale(currency.getDefaultFractionDigits()).toString());
        }


        // Splits the tax out of a gross, tax-inclusive total: net = total / (1 + rate/100),
        // rounded to the currency's scale. For example, 118.00 at rate 18 gives 100.00 net and
        // 18.00 tax. A zero rate divides by 1 and yields zero tax.
        BigDecimal taxSum = totalAmount.divide(new BigDecimal(1.0 + realTax.rate / 100.0), currency.getDefaultFractionDigits(), RoundingMode.HALF_EVEN);

        BigDecimal taxAmount = totalAmount.subtract(taxSum);


        // The cast drops any fractional part of the rate, so 10.5 is printed as "10".
        fields.put(prefix + ".tax.rate", Integer.toString((int) realTax.rate));
        fields.put(prefix + ".tax.amount", taxAmount.toString());
        if (!taxes.containsKey(realTax)) {
            taxes.put(realTax, BigDecimal.ZERO);
        }
        // Adds this item's tax to a running sum per rate in the caller's map, so the caller can
        // pass one map across all items of the receipt.
        taxes.put(realTax, taxes.get(realTax).add(taxAmount));

        NumberFormat fmt = NumberFormat.getCurrencyInstance(locale);
        fmt.setCurrency(currency);
        fmt.setMinimumFractionDigits(currency.getDefaultFractionDigits());
        fmt.setMaximumFractionDigits(currency.getDefaultFractionDigits());
        fields.put(prefix + ".price", fmt.format(price));
        fields.put(prefix + ".amount", fmt.format(totalAmount));

        if (egaisCode != null) {
            // Splitting needs at least 3 characters; a shorter code throws
            // StringIndexOutOfBoundsException.
            fields.put(prefix + ".code.1", egaisCode.substring(0, egaisCode.length() / 2 + 1));
            fields.put(prefix + ".code.2", egaisCode.substring(egaisCode.length() / 2 + 2));
        }
        if (dmCode != null) {
            // The same 3-character minimum applies to the marking code.
            fields.put(prefix + ".dmmark.1", dmCode.substring(0, dmCode.length() / 2 + 1));
            fields.put(prefix + ".dmmark.2", dmCode.substring(dmCode.length() / 2 + 2));
        }
        // Agent fields are written only when the whole printer → cloud settings → agent chain is
        // present.
        if (config.getPrinter() != null && config.getPrinter().getCloudSettings() != null && config.getPrinter().getCloudSettings().getAgent() != null) {
            fields.put(prefix + ".agent", "1");
            fields.put(prefix + ".agent.type", getAgentTypeForReceipt(config.getPrinter().getCloudSettings().getAgent().getType()));
        }
        // Supplier fields also require an agent. A supplier without one is never printed.
        if (config.getPrinter() != null && config.getPrinter().getCloudSettings() != null && config.getPrinter().getCloudSettings().getAgent() != null && config.getPrinter().getCloudSettings().getAgent().getSupplier() != null) {
            fields.put(prefix + ".supplier", "1");
            fields.put(prefix + ".supplier.name", config.getPrinter().getCloudSettings().getAgent().getSupplier().getName());
            fields.put(prefix + ".supplier.phone", config.getPrinter().getCloudSettings().getAgent().getSupplier().getPhone());
            fields.put(prefix + ".supplier.inn", config.getPrinter().getCloudSettings().getAgent().getSupplier().getInn());
        }
    }

    /**
     * Writes one provider payment under "order.pays.<n>.": its fields, id, and gross, commission
     * and net amounts. Net is gross minus commission.
     */
    private void fillProviderPayFields(Map<String, String> fields, int n, XmlProvider provider, Map<XmlProviderField, String> payFields, String paymentId, BigDecimal amount, BigDecimal commission, Locale locale) {
        String prefix = "order.pays." + n;
        fields.put(prefix + ".n", Integer.toString(n));
        fields.put(prefix + ".provider.name", getProviderFullName(provider));


        int nField = 1;
        // Pay fields are numbered from 1 in the payFields map's iteration order, so the order they
        // appear on the receipt follows that map.
        for (Map.Entry<XmlProviderField, String> e : payFields.entrySet()) {
            String fieldPrefix = prefix + ".fields." + nField;
            fields.put(fieldPrefix + ".name", getFieldCaption(e.getKey()));
            String v = "";
            if (e.getKey().getFieldType() == FieldType.select) {
                XmlFieldValueOption option = e.getKey().getOption(e.getValue());
                if (option != null) {
                    // A select value with no matching option is printed as the raw value.
                    v = getOptionCaption(option);
                } else {
                    v = e.getValue();
                }
            } else if (e.getKey().getFieldType() == FieldType.amount) {
                NumberFormat fmt = NumberFormat.getCurrencyInstance(locale);
                // Currency.getInstance throws if the provider currency is not an ISO 4217 code.
                Currency c = Currency.getInstance(provider.getCurrency());
                fmt.setCurrency(c);
                try {
                    // Amount field values are integer minor units scaled by the provider currency.
                    // For example, "12345" in a 2-digit currency is formatted as 123.45. A value
                    // that is not an integer is shown unformatted.
                    v = fmt.format(new BigDecimal(new BigInteger(e.getValue()), c.getDefaultFractionDigits()));
                } catch (NumberFormatException ex) {
                    v = e.getValue();
                }
            } else {
                v = Utils.mergePatternAndValue(e.getKey().getPattern(), e.getValue());
            }
            fields.put(fieldPrefix + ".value", v);
            nField++;
        }
        fields.put(prefix + ".id", paymentId);
        NumberFormat fmt = NumberFormat.getCurrencyInstance(locale);
        fmt.setCurrency(Currency.getInstance(provider.getCurrency()));
        fields.put(prefix + ".amount.gross", fmt.format(amount));
        fields.put(prefix + ".amount.commission", fmt.format(commission));
        fields.put(prefix + ".amount.net", fmt.format(amount.subtract(commission)));

    }

    public CashPaidContext payByCash(PaymentContext paymentContext, BigDecimal acceptedCash) throws TransactionException, EGAISException {
        return payInstantly(paymentContext, getCashPayMethod(), acceptedCash, null, null);
    }

    public CashPaidContext payViaOnline(PaymentContext paymentContext, BigDecimal acceptedCash, XmlPayMethod payMethod) throws TransactionException, EGAISException {
        return payInstantly(paymentContext, payMethod, acceptedCash, null, null, 5, 9, 0);
    }


    public IssueBillContext issueBill(PaymentContext context, XmlPayMethod payMethod, String externalId) throws TransactionException, EGAISException {
        Date now = new Date();
        // The day counter is one past today's existing orders. It feeds the long order number,
        // number_to_day and, in fiscal mode, the check number.
        int dayCounter = getTodayTodayOrders(now) + 1;
        SyncOrdersRequest.OrderInfo order = new SyncOrdersRequest.OrderInfo();
        order.employee_id = getCurrentEmployee().id;
        order.channel_id = channelId;
        order.sum = context.getAmount();
        order.shift_id = shiftManager.getShiftId();
        order.device_id = config.getShop().getDeviceId();

        order.order_status_id = 1;
        order.payment_status_id = 1;

        // order_number must be set before short_number and the operation's operation_number, since
        // both are derived from it.
        order.order_number = createLongOrderNumber(now, dayCounter);
        order.short_number = encodeNewOrder(order.order_number).substring(1);
        order.number_to_day = dayCounter;
        order.time_create = Utils.formatServerShortTime(now);
        order.service_in_slug = payMethod.getSlug();
        order.payers_identifier = externalId;
        order.phone = context.getLoyaltyPhone();

        // Outside fiscal mode order.check stays null.
        if (printManager.isInFiscalMode()) {
            order.check = new SyncOrdersRequest.CheckInfo();
            order.check.uuid = createUUID();
            order.check.number = dayCounter;
            order.check.kkt_rnm = printManager.getRegistryNumber();
            order.check.fn_serial = printManager.getFiscalNumber();
            order.check.fn_shift = printManager.getFiscalShiftNumber();
        }

        setOrderDiscount(order, context);

        order.products = createItemsList(context, now);

        order.services = createPaymentsList(context, now);

        // processEgais runs after products and services are filled. The result below reads
        // order.egais, which gives empty URL and sign strings when it stays null.
        processEgais(context, order);

        order.status_history = new SyncOrdersRequest.StatusHistoryInfo[1];
        order.status_history[0] = new SyncOrdersRequest.StatusHistoryInfo();
        order.status_history[0].uuid = createUUID();
        order.status_history[0].time_create = Utils.formatServerShortTime(now);
        order.status_history[0].order_status_id = 1;
        order.status_history[0].employee_id = order.employee_id;
        order.status_history[0].device_id = config.getShop().getDeviceId();

        order.operations = new SyncOrdersRequest.OperationInfo[1];
        order.operations[0] = new SyncOrdersRequest.OperationInfo();
        order.operations[0].channel_id = order.channel_id;
        order.operations[0].currency_id = CurrencyManager.getMainCurrency().getNumericCode();
        order.operations[0].device_id = order.device_id;
        order.operations[0].employee_id = order.employee_id;
        // operation_number is the order number without its first two characters.
        order.operations[0].operation_number = order.order_number.substring(2);
        order.operations[0].service_in_slug = payMethod.getSlug();
        order.operations[0].shift_id = order.shift_id;
        order.operations[0].status_id = 1;
        order.operations[0].sum = context.getAmount().doubleValue();
        order.operations[0].syncStatus = 1;
        order.operations[0].time_create = order.time_create;
        order.operations[0].type_id = 1;
        order.operations[0].status_history = new SyncOrdersRequest.OperationStatusHistoryInfo[1];
        order.operations[0].status_history[0] = new SyncOrdersRequest.OperationStatusHistoryInfo();
        order.operations[0].status_history[0].uuid = createUUID();
        order.operations[0].status_history[0].time_create = order.time_create;
        order.operations[0].status_history[0].status_id = 1;
        order.operations[0].status_history[0].employee_id = order.employee_id;
        order.operations[0].status_history[0].device_id = order.device_id;

        order.payment_status_history = new SyncOrdersRequest.PaymentStatushistoryInfo[1];
        order.payment_status_history[0] = new SyncOrdersRequest.PaymentStatushistoryInfo(createUUID(), Utils.formatServerShortTime(now), 1, order.employee_id, order.device_id);

        addNewOrder(order, payMethod, dayCounter, now, 0, UUID.randomUUID());

        // A new bill carries no commission and no paid pays yet, so it gets zero and an empty
        // list.
        IssueBillContext result = new IssueBillContext(payMethod, externalId, context, order.order_number, order.order_number, context.getAmount(), BigDecimal.ZERO, new ArrayList<>(), order.egais != null ? order.egais.alcohol_url : "", order.egais != null ? order.egais.alcohol_sign : "");
        return result;
    }

    /**
     * Creates a refund order for the given original order.
     *
     * @return the number of the refund order
     */
    public String refundOrder(SyncOrdersRequest.OrderInfo originalOrder, XmlPayMethod payMethod) throws TransactionException, EGAISException {
        Date now = new Date();
        int dayCounter = 0;
        if (originalOrder.order_number.contains("-")) {
            // The refund's day counter is the number after the original's last '-', plus one. For
            // example, a suffix of 17 gives 18. If the original number has no '-', the counter
            // stays 0. A non-numeric suffix throws NumberFormatException.
            final Integer originalOrderNumber = Integer.valueOf(originalOrder.order_number.substring(originalOrder.order_number.lastIndexOf("-") + 1));
            dayCounter = originalOrderNumber + 1;
        }
        SyncOrdersRequest.OrderInfo order = new SyncOrdersRequest.OrderInfo();
        order.employee_id = getCurrentEmployee().id;
        order.channel_id = channelId;
        order.sum = originalOrder.sum;

        order.shift_id = shiftManager.getShiftId();
        order.device_id = config.getShop().getDeviceId();

        order.order_status_id = 3;
        order.payment_status_id = 3;
        order.currency_id = originalOrder.currency_id;

        final String orderNumber = createLongOrderNumber(now, dayCounter);
        // refund order numbers use "D" where sale numbers use "A"
        order.order_number = orderNumber.replace('A', 'D');
        order.short_number = encodeNewOrder(order.order_number).substring(1);
        order.number_to_day = dayCounter;
        order.time_create = Utils.formatServerShortTime(now);
        order.service_in_slug = payMethod.getSlug();
        order.phone = originalOrder.phone;
        order.discount_sum = originalOrder.discount_sum;

        // The refund and the original share the same products object, so a change through one is
        // visible through the other.
        order.products = originalOrder.products;
        order.type_id = 3;

        order.forward_number = originalOrder.order_number;
        order.client = originalOrder.client;
        order.client_id = originalOrder.client_id;

        // Unlike a sale, the refund's check gets no number.
        if (printManager.isInFiscalMode()) {
            order.check = new SyncOrdersRequest.CheckInfo();
            order.check.uuid = createUUID();
            order.check.kkt_rnm = printManager.getRegistryNumber();
            order.check.fn_serial = printManager.getFiscalNumber();
            order.check.fn_shift = printManager.getFiscalShiftNumber();
        }

        // forwardOrder is a snapshot of the original order's header fields, sent along with the
        // refund.
        order.forwardOrder = new SyncOrdersRequest.ForwardOrder();
        order.forwardOrder.type_id = originalOrder.type_id;
        order.forwardOrder.cashier_id = originalOrder.employee_id;
        order.forwardOrder.channel_id = originalOrder.channel_id;
        order.forwardOrder.sum = originalOrder.sum;
        order.forwardOrder.shift_id = originalOrder.shift_id;
        order.forwardOrder.device_id = originalOrder.device_id;
        order.forwardOrder.currency_id = originalOrder.currency_id;
        order.forwardOrder.time_create = originalOrder.time_create;
        order.forwardOrder.order_status_id = originalOrder.order_status_id;
        order.forwardOrder.payment_status_id = originalOrder.payment_status_id;
        order.forwardOrder.order_number = originalOrder.order_number;
        order.forwardOrder.number_to_day = originalOrder.number_to_day;
        order.forwardOrder.short_number = originalOrder.short_number;
        order.forwardOrder.service_in_slug = originalOrder.service_in_slug;
        order.forwardOrder.discount_sum = originalOrder.discount_sum;
        order.forwardOrder.phone = originalOrder.phone;

        // The refund's history records status 1 and then status 3 with the same timestamp, ending
        // at the order_status_id set above.
        order.status_history = new SyncOrdersRequest.StatusHistoryInfo[2];
        order.status_history[0] = new SyncOrdersRequest.StatusHistoryInfo();
        order.status_history[0].uuid = createUUID();
        order.status_history[0].time_create = Utils.formatServerShortTime(now);
        order.status_history[0].order_status_id = 1;
        order.status_history[0].employee_id = order.employee_id;
        order.status_history[0].device_id = config.getShop().getDeviceId();

        order.status_history[1] = new SyncOrdersRequest.StatusHistoryInfo();
        order.status_history[1].uuid = createUUID();
        order.status_history[1].time_create = Utils.formatServerShortTime(now);
        order.status_history[1].order_status_id = 3;
        order.status_history[1].employee_id = order.employee_id;
        order.status_history[1].device_id = config.getShop().getDeviceId();

        order.operations = new SyncOrdersRequest.OperationInfo[1];
        order.operations[0] = new SyncOrdersRequest.OperationInfo();
        order.operations[0].change = 0.0;
        order.operations[0].channel_id = order.channel_id;
        // The operation's currency is the main currency, not the original order's currency_id
        // copied above.
        order.operations[0].currency_id = CurrencyManager.getMainCurrency().getNumericCode();
        order.operations[0].device_id = order.device_id;
        order.operations[0].employee_id = order.employee_id;
        order.operations[0].operation_number = order.order_number.substring(2);
        order.operations[0].service_in_slug = payMethod.getSlug();
        order.operations[0].shift_id = order.shift_id;
        order.operations[0].status_id = 2;
        order.operations[0].sum = order.sum.doubleValue();
        order.operations[0].syncStatus = 1;
        order.operations[0].time_create = order.time_create;
        order.operations[0].type_id = 2;
        // The operation history likewise goes 1 then 2, matching status_id 2 on the operation.
        order.operations[0].status_history = new SyncOrdersRequest.OperationStatusHistoryInfo[2];
        order.operations[0].status_history[0] = new SyncOrdersRequest.OperationStatusHistoryInfo();
        order.operations[0].status_history[1] = new SyncOrdersRequest.OperationStatusHistoryInfo();
        order.operations[0].status_history[0].uuid = createUUID();
        order.operations[0].status_history[0].time_create = order.time_create;
        order.operations[0].status_history[0].status_id = 1;
        order.operations[0].status_history[0].employee_id = order.employee_id;
        order.operations[0].status_history[0].device_id = order.device_id;
        order.operations[0].status_history[1].uuid = createUUID();
        order.operations[0].status_history[1].time_create = order.time_create;
        order.operations[0].status_history[1].status_id = 2;
        order.operations[0].status_history[1].employee_id = order.employee_id;
        order.operations[0].status_history[1].device_id = order.device_id;

        order.payment_status_history = new SyncOrdersRequest.PaymentStatushistoryInfo[2];
        order.payment_status_history[0] = new SyncOrdersRequest.PaymentStatushistoryInfo(createUUID(), Utils.formatServerShortTime(now), 1, order.employee_id, order.device_id);
        order.payment_status_history[1] = new SyncOrdersRequest.PaymentStatushistoryInfo(createUUID(), Utils.formatServerShortTime(now), 3, order.employee_id, order.device_id);

        addNewOrder(order, payMethod, dayCounter, now, 0, UUID.randomUUID());

        return order.order_number;
    }
}
