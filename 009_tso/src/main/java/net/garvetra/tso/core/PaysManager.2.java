package net.garvetra.tso.core;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.config.jaxb.main.XmlPrinter;
import net.garvetra.tso.config.jaxb.pays.XmlFieldValueOption;
import net.garvetra.tso.config.jaxb.pays.XmlPayMethod;
import net.garvetra.tso.config.jaxb.pays.XmlProviderField;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.req.SyncOrdersRequest;
import net.garvetra.tso.core.server.resp.OrderStatusResponse;
import net.garvetra.tso.core.server.resp.ShopEmployeesResponse;
import net.garvetra.tso.hw.print.PrintManager;
import net.garvetra.tso.hw.print.drivers.IRetailCloud;
import net.garvetra.tso.hw.print.drivers.ReKassaKZ;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.utils.ShopInfoHelper;

/**
 * Builds the flat string maps that receipt templates read, with keys such as
 * "order.items.<n>.price" or "kkm.fn"; values are ready-formatted text.
 */
public class PaysManager implements AppModule {

    @UiAutowire(requiredOnStart = false) private ShiftManager       shiftManager;
    @UiAutowire(requiredOnStart = false) private CurrencyManager    currencyManager;
    @UiAutowire                          private PosConfiguration   config;
    @UiAutowire                          private PrintManager       printManager;
    @UiAutowire(requiredOnStart = false) private ReKassaTransactionManager rekTransMan;

    private ShopEmployeesResponse.Employee currentEmployee;

    public static String getFieldCaption(XmlProviderField f) {
        return TextResources.getPaysString(f.getNameStringKey());
    }

    public static String getOptionCaption(XmlFieldValueOption option) {
        return TextResources.getPaysString("field.option." + option.getTitle());
    }

    public void addNonFiscalReceiptFields(BigDecimal acceptedCash, BigDecimal change, Map<String, String> fields) {
        fields.put("mode.fiscal", "1");
        NumberFormat fmt = NumberFormat.getCurrencyInstance(PosConfiguration.getInstance().getMainLocale());
        fmt.setCurrency(CurrencyManager.getMainCurrency());
        fields.put("fiscal.accepted", fmt.format(acceptedCash));
        fields.put("fiscal.change", fmt.format(change));
        // The total is accepted cash minus change: 1000.00 accepted with 150.00 change gives
        // 850.00.
        fields.put("fiscal.total", fmt.format(acceptedCash.subtract(change)));
    }

    public void fillCommonFields(Map<String, String> fields) {
        DateFormat fmt = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

        fields.put("shop.name", ShopInfoHelper.getShopName());
        // With no current employee the cashier name is empty; otherwise it is the last name, then
        // the first name.
        fields.put("cashier.name", (currentEmployee == null) ? "" : currentEmployee.last_name + " " + currentEmployee.first_name);
        fields.put("point.id", Integer.toString(config.getShop().getDeviceId()));
        fields.put("shop.inn", ShopInfoHelper.getShopINN());
        fields.put("shop.www", ShopInfoHelper.getOnlineShopUrl());
        fields.put("shop.address", ShopInfoHelper.getShopAddress());
        fields.put("shop.kpp", ShopInfoHelper.getShopKPP());

        // The shift id is zero-padded to six digits, so 42 becomes 000042.
        fields.put("point.shift", String.format("%06d", shiftManager.getShiftId()));
        fields.put("date", fmt.format(new Date()));
        fields.put("e-receipt.sender", "info@receipts.example");

        XmlPrinter xmlPrinter = config.getPrinter();
        // Agent fields are written only when the cloud settings have an agent, and each sub-field
        // only when it is non-null.
        if ((xmlPrinter.getCloudSettings() != null) &&
                (xmlPrinter.getCloudSettings().getAgent() != null)) {
            fields.put("agent", "1");
            if (xmlPrinter.getCloudSettings().getAgent().getName() != null)
                fields.put("agent.name", xmlPrinter.getCloudSettings().getAgent().getName());
            if (xmlPrinter.getCloudSettings().getAgent().getPhone() != null)
                fields.put("agent.phone", xmlPrinter.getCloudSettings().getAgent().getPhone());
            if (xmlPrinter.getCloudSettings().getAgent().getAddress() != null)
                fields.put("agent.address", xmlPrinter.getCloudSettings().getAgent().getAddress());
            if (xmlPrinter.getCloudSettings().getAgent().getType() != null)
                fields.put("agent.type", getAgentTypeForReceipt(xmlPrinter.getCloudSettings().getAgent().getType()));
        }

        if (printManager.isInFiscalMode()) {
            fields.put("kkm", "1");
            fields.put("kkm.fn", printManager.getFiscalNumber());
            fields.put("kkm.rn_kkt", printManager.getRegistryNumber());
            // ReKassa transaction details are read only when the active printer is a ReKassaKZ
            // driver.
            if (printManager.getPrinter() instanceof ReKassaKZ) {
                fields.putAll(rekTransMan.getKkmInfo());
            }
        }
    }

    /**
     * Maps the agent type name to its receipt caption and returns null for unknown names instead
     * of throwing.
     */
    private static String getAgentTypeForReceipt(String type) {
        IRetailCloud.AgentType t;
        try {
            t = IRetailCloud.AgentType.valueOf(type);
        } catch (IllegalArgumentException e) {
            return null;
        }
        switch (t) {
            case paying_agent: return "Агент";
            case paying_subagent: return "Субагент";
            case attorney: return "Поверенный";
            case bank_paying_agent: return "Банковский агент";
            case bank_paying_subagent: return "Банковский субагент";
            case another: return "Другое";
            case commission_agent: return "Комиссионер";
            default: return null;
        }
    }

    /**
     * Only RUB and KZT get a check URL; for any other main currency the map is left unchanged.
     */
    public void createFNSUrl(Map<String, String> fields) {
        if (CurrencyManager.getMainCurrency().getCurrencyCode().equals("RUB"))
            createRusFNSUrl(fields);
        else if (CurrencyManager.getMainCurrency().getCurrencyCode().equals("KZT"))
            createKazUrl(fields);
    }

    private void createKazUrl(Map<String, String> fields) {
        StringBuilder url = new StringBuilder("https://app.cfr.kz/CFRSystem/ViewCashVoucher.aspx?ID=");
        // "kkm.fd" must already be in the map; if it is absent, StringBuilder appends the text
        // "null".
        url.append(fields.get("kkm.fd"));
        fields.put("fns.url", url.toString());
    }

    public void createRusFNSUrl(Map<String, String> fields) {
        Locale locale = PosConfiguration.getInstance().getMainLocale();
        DateFormat srcDateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        Currency mainCurrency = CurrencyManager.getMainCurrency();
        NumberFormat mainFormat = NumberFormat.getCurrencyInstance(locale);
        mainFormat.setCurrency(mainCurrency);
        // Fraction digits are pinned to the currency default, so formatting and parsing agree on
        // the number of decimals.
        mainFormat.setMinimumFractionDigits(mainCurrency.getDefaultFractionDigits());
        mainFormat.setMaximumFractionDigits(mainCurrency.getDefaultFractionDigits());
        try {
            Date date = srcDateFormat.parse(fields.get("date"));
            // The timestamp is compact, with no separators apart from the literal T between date
            // and time.
            DateFormat fmsDateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss");

            StringBuilder url = new StringBuilder("");
            url.append("t=");
            url.append(fmsDateFormat.format(date));
            url.append("&s=");
            // FNS expects a dot ('.') as the fractional separator.
            url.append(String.format(Locale.ENGLISH, "%.2f", mainFormat.parse(fields.get("order.amount")).doubleValue()));
            url.append("&fn=");
            url.append(fields.get("kkm.fn"));
            url.append("&i=");
            url.append(fields.get("kkm.fd"));
            url.append("&fp=");
            url.append(fields.get("kkm.fpd"));
            url.append("&n=1");
            fields.put("fns.url", url.toString());

        } catch (Exception e) {

        }
    }

    /**
     * Fills fields for an order from a sync request. Items are numbered from 1, and no per-rate
     * tax totals or payment split are produced here.
     */
    public void fillOrderFields(SyncOrdersRequest.OrderInfo order, Map<String, String> fields) {
        Locale locale = PosConfiguration.getInstance().getMainLocale();
        Currency mainCurrency = CurrencyManager.getMainCurrency();
        NumberFormat mainFormat = NumberFormat.getCurrencyInstance(locale);
        mainFormat.setCurrency(mainCurrency);
        mainFormat.setMinimumFractionDigits(mainCurrency.getDefaultFractionDigits());
        mainFormat.setMaximumFractionDigits(mainCurrency.getDefaultFractionDigits());

        fillCommonFields(fields);

        fields.put("order.id", order.order_number);
        fields.put("order.number_encoded", order.short_number);

        fields.put("order.items.size", Integer.toString(order.products.size()));

        int n = 1;
        for (SyncOrdersRequest.ProductInfo p : order.products) {
            String prefix = "order.items." + n;
            fields.put(prefix + ".n", Integer.toString(n));
            fields.put(prefix + ".name", p.name);
            fields.put(prefix + ".quantity", p.quantity + "");

            NumberFormat fmt = NumberFormat.getCurrencyInstance(locale);
            Currency c = currencyManager.getCurrency(p.currency_id);
            fmt.setCurrency(c);
            fmt.setMaximumFractionDigits(c.getDefaultFractionDigits());
            fmt.setMinimumFractionDigits(c.getDefaultFractionDigits());
            fmt.setCurrency(currencyManager.getCurrency(p.currency_id));

            // Price is rounded to the currency's fraction digits before multiplying, so the amount
            // is built from the price exactly as printed; both roundings use HALF_EVEN.
            BigDecimal price = new BigDecimal(p.price).setScale(c.getDefaultFractionDigits(), RoundingMode.HALF_EVEN);
            BigDecimal amount = price.multiply(p.quantity).setScale(c.getDefaultFractionDigits(), RoundingMode.HALF_EVEN);
            BigDecimal discount = (p.discount_sum != null) ?
                    p.discount_sum.setScale(c.getDefaultFractionDigits(), RoundingMode.HALF_EVEN) :
                    BigDecimal.ZERO.setScale(c.getDefaultFractionDigits(), RoundingMode.HALF_EVEN);

            int taxRate = p.tax_rate;
            // The item amount already includes tax, so the net part is found by dividing out the
            // rate: amount 120.00 at rate 20 gives 120.00 / 1.2 = 100.00, so tax is 20.00.
            BigDecimal sumWithoutTax = amount.divide(new BigDecimal(1 + (double)taxRate / 100),
                    c.getDefaultFractionDigits(), RoundingMode.HALF_EVEN);
            BigDecimal tax = amount.subtract(sumWithoutTax);

            fields.put(prefix + ".name", p.name);
            fields.put(prefix + ".quantity", p.quantity + "");
            fields.put(prefix + ".amount", fmt.format(amount));
            fields.put(prefix + ".price", fmt.format(price));
            fields.put(prefix + ".tax.rate", Integer.toString(taxRate));
            // Tax and discount are written as plain decimals at the currency scale, such as 20.00,
            // without a currency symbol.
            fields.put(prefix + ".tax.amount", tax.toString());
            fields.put(prefix + ".discount.amount", discount.toString());
            n++;
        }
        fields.put("order.items.amount", mainFormat.format(order.sum));
        fields.put("order.amount", mainFormat.format(order.sum));
    }

    /**
     * Fills fields for an order status response. Products and services are optional, and their
     * ".size" keys are written only when the list is non-null.
     */
    public void fillOrderFields(OrderStatusResponse.OrderInfo order, Map<String, String> fields) {
        Locale locale = PosConfiguration.getInstance().getMainLocale();
        Currency mainCurrency = CurrencyManager.getMainCurrency();
        NumberFormat mainFormat = NumberFormat.getCurrencyInstance(locale);
        mainFormat.setCurrency(mainCurrency);
        mainFormat.setMinimumFractionDigits(mainCurrency.getDefaultFractionDigits());
        mainFormat.setMaximumFractionDigits(mainCurrency.getDefaultFractionDigits());

        fillCommonFields(fields);

        fields.put("order.id", order.order_number);
        fields.put("order.number_encoded", "%" + order.short_number);

        Map<Integer, BigDecimal> taxRates = new TreeMap<>();
        // The discount total uses the main currency's scale and adds up every product's discount.
        BigDecimal totalDiscount = BigDecimal.ZERO.setScale(mainCurrency.getDefaultFractionDigits());

        int n = 0;
        if (order.products != null) {
            NumberFormat fmt = NumberFormat.getCurrencyInstance(locale);

            for (OrderStatusResponse.Product product : order.products) {
                n++;
                String prefix = "order.items." + n;
                fields.put(prefix + ".n", Integer.toString(n));

                // Here currency_id must be an ISO 4217 code, because Currency.getInstance throws
                // IllegalArgumentException on anything else.
                Currency c = Currency.getInstance(product.offer.currency_id);
                fmt.setCurrency(c);
                fmt.setMaximumFractionDigits(c.getDefaultFractionDigits());
                fmt.setMinimumFractionDigits(c.getDefaultFractionDigits());

                BigDecimal price = new BigDecimal(product.price).setScale(c.getDefaultFractionDigits(), RoundingMode.HALF_EVEN);
                BigDecimal amount = price.multiply(product.quantity).setScale(c.getDefaultFractionDigits(), RoundingMode.HALF_EVEN);
                BigDecimal discount = new BigDecimal(product.discount_sum).setScale(c.getDefaultFractionDigits(), RoundingMode.HALF_EVEN);

                int taxRate = product.tax_rate;
                BigDecimal sumWithoutTax = amount.divide(new BigDecimal(1 + (double)taxRate / 100),
                        c.getDefaultFractionDigits(), RoundingMode.HALF_EVEN);
                BigDecimal tax = amount.subtract(sumWithoutTax);

                fields.put(prefix + ".name", product.offer.name);
                fields.put(prefix + ".quantity", product.quantity + "");
                fields.put(prefix + ".amount", fmt.format(amount));
                fields.put(prefix + ".price", fmt.format(price));
                fields.put(prefix + ".tax.rate", Integer.toString(taxRate));
                fields.put(prefix + ".tax.amount", tax.toString());
                fields.put(prefix + ".discount.amount", discount.toString());

                // Tax is summed per rate; the TreeMap makes the tax lines print in ascending rate
                // order.
                if (!taxRates.containsKey(taxRate))
                    taxRates.put(taxRate, BigDecimal.ZERO.setScale(c.getDefaultFractionDigits()));
                taxRates.put(taxRate, taxRates.get(taxRate).add(tax));
                totalDiscount = totalDiscount.add(discount);
            }
            fields.put("order.items.size", Integer.toString(n));
        }

        n = 0;
        if (order.services != null) {
            NumberFormat fmt = NumberFormat.getCurrencyInstance(locale);

            for (OrderStatusResponse.Service service : order.services) {
                n++;
                String prefix = "order.pays." + n;
                fields.put(prefix + ".n", Integer.toString(n));

                Currency c = currencyManager.getCurrency(service.currency_id);
                fmt.setCurrency(c);
                fmt.setMaximumFractionDigits(c.getDefaultFractionDigits());
                fmt.setMinimumFractionDigits(c.getDefaultFractionDigits());

                BigDecimal gross = new BigDecimal(service.sum_with_commission).setScale(c.getDefaultFractionDigits(), RoundingMode.HALF_EVEN);
                BigDecimal net = new BigDecimal(service.sum).setScale(c.getDefaultFractionDigits(), RoundingMode.HALF_EVEN);
                // Commission is gross minus net: 1020.00 with commission and 1000.00 without gives
                // 20.00.
                BigDecimal commission = gross.subtract(net);

                fields.put(prefix + ".amount.gross", fmt.format(gross));
                fields.put(prefix + ".amount.commission", fmt.format(commission));
                fields.put(prefix + ".amount.net", fmt.format(net));
            }
            fields.put("order.pays.size", Integer.toString(n));
        }

        fields.put("order.discount", mainFormat.format(totalDiscount));

        // Amount.
        BigDecimal totalAmount = new BigDecimal(order.sum).setScale(mainCurrency.getDefaultFractionDigits(), RoundingMode.HALF_EVEN);
        fields.put("order.amount", mainFormat.format(totalAmount));

        // Change
        BigDecimal change = BigDecimal.ZERO.setScale(mainCurrency.getDefaultFractionDigits());
        if (order.change != null) {
            change = new BigDecimal(order.change).setScale(mainCurrency.getDefaultFractionDigits(), RoundingMode.HALF_EVEN);
            // Change is printed as an absolute value, whichever sign the order carries.
            if (change.compareTo(BigDecimal.ZERO) < 0)
                change = change.negate();
        }
        fields.put("order.paid.change", mainFormat.format(change));

        // Cash or electronic.
        XmlPayMethod payMethod = getPayMethodBySlug(order.service_in_slug);
        if (payMethod == getCashPayMethod()) {
            // The paid sum is amount plus change (950.00 plus 50.00 gives 1000.00), and all of it
            // goes to cash or to electronic, never split. The pay method is compared by reference.
            fields.put("order.paid.cash", mainFormat.format(totalAmount.add(change)));
            fields.put("order.paid.electronic", mainFormat.format(BigDecimal.ZERO));
        } else {
            fields.put("order.paid.cash", mainFormat.format(BigDecimal.ZERO));
            fields.put("order.paid.electronic", mainFormat.format(totalAmount.add(change)));
        }

        // Taxes.
        n = 0;
        for (Map.Entry<Integer, BigDecimal> e : taxRates.entrySet()) {
            // Rates whose summed tax is zero or less are skipped, so "order.taxes.<n>" counts only
            // printed rates and "order.taxes.size" matches that count.
            if (e.getValue().compareTo(BigDecimal.ZERO) > 0) {
                n++;
                String prefix = "order.taxes." + n;
                fields.put(prefix + ".rate", Integer.toString(e.getKey()));
                fields.put(prefix + ".amount", mainFormat.format(e.getValue()));
            }
        }
        fields.put("order.taxes.size", Integer.toString(n));
    }
}
