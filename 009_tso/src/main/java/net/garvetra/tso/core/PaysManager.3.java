package net.garvetra.tso.core;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.Utils;
import net.garvetra.tso.config.jaxb.pays.XmlProvider;
import net.garvetra.tso.core.server.req.SyncOrdersRequest;
import net.garvetra.tso.core.server.resp.TaxesResponse;
import net.garvetra.tso.core.shop.Discount;
import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.hw.print.FiscalPrinter;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.screens.context.CashPaidContext;
import net.garvetra.tso.ui.screens.context.IssueBillContext;
import net.garvetra.tso.ui.screens.context.PayBasketContext;
import net.garvetra.tso.ui.screens.context.PaymentContext;
import net.garvetra.tso.ui.screens.context.ProviderEditContext;
import net.garvetra.tso.ui.screens.context.QuickBuyContext;
import net.garvetra.tso.ui.screens.models.basket.items.AbstractShopBasketItem;
import net.garvetra.tso.ui.screens.models.basket.items.CustomBasketItem;
import net.garvetra.tso.ui.screens.models.basket.items.PayBasketItem;
import net.garvetra.tso.ui.screens.models.basket.items.ShopBasketItem;

/**
 * Builds fiscal printer receipts (sales and refunds) and the key/value fields for bill templates
 * from the payment contexts of a sale.
 */
public class PaysManager implements AppModule
{
    @UiAutowire(requiredOnStart = false)
    private ShiftManager shiftManager;
    @UiAutowire(requiredOnStart = false)
    private CurrencyManager currencyManager;

    private TaxesResponse.Tax defaultTax;

    public FiscalPrinter.FiscalReceipt createFiscalReceipt(CashPaidContext context)
    {
        PaymentContext paymentContext = context.getPaymentContext();
        List<FiscalPrinter.SaleItem> items = new ArrayList<>();
        FiscalPrinter.Discount basketDiscount = null;

        if(paymentContext instanceof QuickBuyContext)
        {
            QuickBuyContext qbctx = (QuickBuyContext) paymentContext;

            if(qbctx.getProductCodes() != null)
            {
                // Marked goods are split into one-unit lines so that each line carries its own
                // product code. intValue() truncates the quantity, so 2.5 gives two lines. When
                // there are fewer codes than units, the extra lines get a null code.
                for(int n = 0; n < qbctx.getQuantity().intValue(); n++)
                {
                    items.add(createShopFiscalItem(qbctx.getItem().getName(), qbctx.getItem().getPrice(),
                        getTax(qbctx.getItem().getTaxId()), BigDecimal.ONE,

                        null, n < qbctx.getProductCodes().size() ? qbctx.getProductCodes().get(n) : null, "offer.unit.piece",
                        qbctx.getItem().getExtraMark()));
                }
            }else
            {
                // Without product codes, the whole quantity goes on a single line.
                items.add(createShopFiscalItem(qbctx.getItem().getName(), qbctx.getItem().getPrice(),
                    getTax(qbctx.getItem().getTaxId()), qbctx.getQuantity(),

                    null, null, "offer.unit.piece", null));
            }
        }else if(paymentContext instanceof ProviderEditContext)
        {
            // A provider payment is always a single line. Its commission is folded into that line
            // by createProviderFiscalItem.
            items.add(createProviderFiscalItem(((ProviderEditContext) paymentContext).getProvider(), paymentContext.getAmount(),
                paymentContext.getCommission()));
        }else if(paymentContext instanceof PayBasketContext)
        {
            for(AbstractShopBasketItem item : ((PayBasketContext)paymentContext).getItems()) {
                if(item instanceof PayBasketItem)
                {
                    items.add(createProviderFiscalItem(((PayBasketItem) item).getProvider(), ((PayBasketItem)item).getAmount(),
                        ((PayBasketItem) item).getCommission()));
                }else if(item instanceof ShopBasketItem)
                {
                    ShopBasketItem sbi = (ShopBasketItem)item;
                    DtoShopItem dto = sbi.getItemDetails();
                    if(dto.getProductCodes() != null)
                    {
                        // Same per-unit split as the quick-buy branch. Each unit line repeats the
                        // item's own discount.
                        for(int n = 0; n < sbi.getQuantity().intValue(); n++)
                        {
                            items.add(createShopFiscalItem(sbi.getName(), sbi.getShopItem().getPrice(),
                                getTax(sbi.getShopItem().getTaxId()), BigDecimal.ONE,
                                sbi.getDiscount(), n < dto.getProductCodes().size() ? dto.getProductCodes().get(n) : null,
                                dto.getWeightName(), dto.getExtraMark()));
                        }
                    }else
                    {
                        items.add(createShopFiscalItem(sbi.getName(), sbi.getShopItem().getPrice(),
                            getTax(sbi.getShopItem().getTaxId()), sbi.getQuantity(),
                            sbi.getDiscount(), null, dto.getWeightName(), dto.getExtraMark()));
                    }
                }else if(item instanceof CustomBasketItem)
                {
                    // Custom items have no tax id of their own, so they always use defaultTax.
                    items.add(createShopFiscalItem(((CustomBasketItem) item).getName(), ((CustomBasketItem) item).getAmount(),
                        defaultTax, ((CustomBasketItem) item).getQuantity(),
                        ((CustomBasketItem) item).getDiscount(), null, "offer.unit.piece", null));
                }
            }

            if(((PayBasketContext) paymentContext).getBasketDiscount() != null)
            {
                // A percentage takes precedence over a fixed value when the basket discount has
                // both.
                if(((PayBasketContext) paymentContext).getBasketDiscount().getPercents() != null)
                {
                    basketDiscount = new FiscalPrinter.Discount(((PayBasketContext) paymentContext).getBasketDiscount().getPercents());
                }else
                {
                    basketDiscount = new FiscalPrinter.Discount(((PayBasketContext) paymentContext).getBasketDiscount().getValue());
                }
            }

            if(!paymentContext.getBonusAmount().equals(BigDecimal.ZERO))
            {
                // The bonus is added to an existing fixed-amount basket discount. If the basket
                // discount has no amount, a discount built from the bonus alone takes its place.
                if(basketDiscount != null && basketDiscount.getAmount() != null)
                {
                    basketDiscount.setAmount(basketDiscount.getAmount().add(paymentContext.getBonusAmount()));
                }else
                {
                    basketDiscount = new FiscalPrinter.Discount(paymentContext.getBonusAmount());
                }
            }
        }else throw new IllegalArgumentException("Unknown context type");

        return new FiscalPrinter.FiscalReceipt(items, basketDiscount, context.getPaymentContext().getLoyaltyPhone(),
            context.getPaymentContext().getReceiptEmail());
    }

    public FiscalPrinter.FiscalReceipt createRefundReceipt(SyncOrdersRequest.OrderInfo order)
    {
        return createRefundReceipt(order, null);
    }

    /**
     * Builds a refund receipt for a synced order. Each entry in except is one cooked unit that is
     * left out of the refund. It is matched to a product by comparing its offer id with offer_id
     * as a string.
     */
    public FiscalPrinter.FiscalReceipt createRefundReceipt(SyncOrdersRequest.OrderInfo order, List<CoffeeMaker.ItemCooked> except)
    {
        Currency cur = currencyManager.getCurrency(order.currency_id);
        // The order-level discount is kept only when it is positive. It is rounded half-even to
        // the currency's fraction digits, for example 2 digits for a currency with cents.
        BigDecimal receiptDiscount = (order.discount_sum != null && (new BigDecimal(order.discount_sum)).compareTo(BigDecimal.ZERO) > 0)
                ? new BigDecimal(order.discount_sum).setScale(cur.getDefaultFractionDigits(), RoundingMode.HALF_EVEN) : null;

        List<FiscalPrinter.SaleItem> items = new ArrayList<FiscalPrinter.SaleItem>();
        for(SyncOrdersRequest.ProductInfo p : order.products)
        {
            BigDecimal discount = null;
            if(p.discount_sum != null && p.discount_sum.compareTo(BigDecimal.ZERO) > 0)
            {
                discount = p.discount_sum.setScale(cur.getDefaultFractionDigits(), RoundingMode.HALF_EVEN);
            }

            BigDecimal quantity = p.quantity;

            if(except != null)
            {
                int exceptQuantity = 0;
                for(CoffeeMaker.ItemCooked si : except)
                {
                    if(si.item.getOfferId().equals(Integer.toString(p.offer_id)))
                    {
                        exceptQuantity++;
                    }
                }
                if(exceptQuantity > 0)
                {
                    // When every unit of a product is excepted, the product line is dropped and
                    // its whole discount comes off the order-level discount.
                    quantity = quantity.subtract(new BigDecimal(exceptQuantity));
                    if(quantity.compareTo(BigDecimal.ZERO) == 0)
                    {
                        if(receiptDiscount != null && p.discount_sum != null)
                        {
                            receiptDiscount = receiptDiscount.subtract(p.discount_sum);
                        }
                        continue;
                    }
                    if(p.discount_sum != null && p.discount_sum.compareTo(BigDecimal.ZERO) > 0)
                    {
                        // Otherwise the product discount is prorated to the remaining quantity at
                        // the scale of discount_sum. For example, a discount of 3.00 on 3 units
                        // with 1 excepted gives 3.00 * 2 / 3 = 2.00, and that 2.00 is subtracted
                        // from the order-level discount.
                        discount = p.discount_sum.multiply(quantity).divide(p.quantity, p.discount_sum.scale(), RoundingMode.HALF_EVEN);
                        if(receiptDiscount != null)
                        {
                            receiptDiscount = receiptDiscount.subtract(discount);
                        }
                    }
                }
            }

            // base_price is rounded half-even to the currency's fraction digits. A line discount
            // is attached only when it is positive.
            items.add(new FiscalPrinter.SaleItem(p.name, new BigDecimal(p.base_price).setScale(cur.getDefaultFractionDigits(),
                    RoundingMode.HALF_EVEN), quantity,
                    p.tax_number_in_printer,
                    discount != null && discount.compareTo(BigDecimal.ZERO) > 0 ? new FiscalPrinter.Discount(discount) : null, null,
                    Double.valueOf(p.tax_rate).doubleValue(), "offer.unit.piece", null));
        }
        for(SyncOrdersRequest.ServiceInfo s : order.services)
        {
            // Each service is refunded as one unit at its sum including commission, under the
            // default tax.
            items.add(new FiscalPrinter.SaleItem(s.name, s.sum_with_commission, BigDecimal.ONE, defaultTax.number_in_printer, null,
                    null, null));
        }

        // The subtractions above can bring the order-level discount to zero or below. In that case
        // the receipt carries no discount at all.
        if(receiptDiscount != null && receiptDiscount.compareTo(BigDecimal.ZERO) <= 0)
        {
            receiptDiscount = null;
        }
        return new FiscalPrinter.FiscalReceipt(items, receiptDiscount != null ?
                new FiscalPrinter.Discount(receiptDiscount) : null, null, null);
    }

    private FiscalPrinter.SaleItem createProviderFiscalItem(XmlProvider provider, BigDecimal amount, BigDecimal commission)
    {
        // The commission is taken out of the price and added back as a negative discount. For
        // example, an amount of 100 with a commission of 5 gives a price of 95 and a discount of
        // -5.
        BigDecimal a = amount;
        FiscalPrinter.Discount d = null;
        if(commission != null)
        {
            d = new FiscalPrinter.Discount(commission.negate());
            a = amount.subtract(commission);
        }

        return new FiscalPrinter.SaleItem(getProviderFullName(provider), a, BigDecimal.ONE, getPaymentTax().number_in_printer, d,
            null, null);
    }

    /**
     * Returns a new, unfilled Tax on every call. Provider lines therefore get whatever
     * number_in_printer that default object holds.
     */
    private TaxesResponse.Tax getPaymentTax()
    {
        return new TaxesResponse.Tax();
    }

    private FiscalPrinter.SaleItem createShopFiscalItem(String name, BigDecimal price, TaxesResponse.Tax tax, BigDecimal quantity,
        Discount discount, String productCode, String unitType, String dmMark)
    {
        FiscalPrinter.Discount d = null;
        if (discount != null) {
            // A percentage takes precedence over a fixed value.
            if (discount.getPercents() != null) {
                d = new FiscalPrinter.Discount(discount.getPercents());
            } else {
                d = new FiscalPrinter.Discount(discount.getValue());
            }
        }

        return new FiscalPrinter.SaleItem(name, price, quantity, tax.number_in_printer, d, productCode, tax.rate, unitType,
            dmMark);
    }

    /**
     * Fills the bill template fields for an issued bill. All money fields are formatted in the
     * main currency and locale, using that currency's default fraction digits.
     */
    public void fillPaymentContextFields(IssueBillContext billContext, Map<String, String> fields)
    {
        final Locale locale = PosConfiguration.getInstance().getMainLocale();
        final Currency mainCurrency = CurrencyManager.getMainCurrency();
        NumberFormat mainFormat = NumberFormat.getCurrencyInstance(locale);
        mainFormat.setCurrency(mainCurrency);
        mainFormat.setMinimumFractionDigits(mainCurrency.getDefaultFractionDigits());
        mainFormat.setMaximumFractionDigits(mainCurrency.getDefaultFractionDigits());

        // Common fields are written first. Any key they share with the order fields below is
        // overwritten.
        fillCommonFields(fields);

        fields.put("bill.id", billContext.getBillNumber());
        fields.put("order.id", billContext.getOrderNumber());
        fields.put("order.number_encoded", encodeNewOrder(billContext.getOrderNumber()));
        fields.put("shift.id", Integer.toString(shiftManager.getShiftId()));

        BigDecimal totalDiscount = BigDecimal.ZERO;
        PaymentContext paymentContext = billContext.getPaymentContext();
        Map<TaxesResponse.Tax, BigDecimal> taxes = new HashMap<>();

        if(paymentContext instanceof QuickBuyContext)
        {
            fillShopItemFields(fields, taxes, 1, ((QuickBuyContext) paymentContext).getItem(),
                    ((QuickBuyContext) paymentContext).getQuantity(),
                    null, locale, null, null);
            fields.put("order.items.size", "1");
            // The amount is converted from the context currency to the main currency before
            // formatting.
            fields.put("order.items.amount", mainFormat.format(currencyManager.convert(paymentContext.getCurrency(),
                    mainCurrency, paymentContext.getAmount())));
        }else if(paymentContext instanceof ProviderEditContext)
        {
            fields.put("order.pays.size", "1");
            fields.put("order.pays.amount", mainFormat.format(currencyManager.convert(paymentContext.getCurrency(), mainCurrency,
                    paymentContext.getAmount())));
            fillProviderPayFields(fields, 1, ((ProviderEditContext) paymentContext).getProvider(), ((ProviderEditContext) paymentContext).getFieldMap(), "",
                    paymentContext.getAmount(), paymentContext.getCommission(), locale);
        }else if(paymentContext instanceof PayBasketContext)
        {
            // Payments and goods are numbered separately, starting from 1. These numbers build the
            // per-item field keys.
            int nPays = 0;
            int nGoods = 0;

            BigDecimal totalPays = BigDecimal.ZERO;
            BigDecimal totalGoods = BigDecimal.ZERO;
            for(AbstractShopBasketItem item : ((PayBasketContext)paymentContext).getItems())
            {
                if(item instanceof PayBasketItem)
                {
                    nPays++;
                    PayBasketItem payment = (PayBasketItem)item;
                    fillProviderPayFields(fields, nPays, payment.getProvider(), payment.getFields(), "",
                        payment.getAmount(), payment.getCommission(), locale);
                    // The payment total uses the amount alone, converted to the main currency. The
                    // commission is not subtracted here.
                    totalPays = totalPays.add(currencyManager.convert(payment.getCurrency(), mainCurrency, payment.getAmount()));
                }else if(item instanceof ShopBasketItem)
                {
                    nGoods++;
                    ShopBasketItem stuff = (ShopBasketItem)item;
                    DtoShopItem dto = stuff.getShopItem();
                    String productCode = null;
                    if(dto.getProductCodes() != null && !dto.getProductCodes().isEmpty())
                    {
                        // Only the first product code of an item goes into the bill fields.
                        productCode = dto.getProductCodes().get(0);
                    }
                    fillShopItemFields(fields, taxes, nGoods, dto, stuff.getQuantity(), stuff.getDiscount(), locale,
                            productCode, dto.getExtraMark());
                    BigDecimal a = stuff.getTotalAmount();
                    if(stuff.getDiscount() != null)
                    {
                        // The item's discount is computed on its total amount. The net amount is
                        // what goes into the goods total, after conversion to the main currency.
                        BigDecimal d = stuff.getDiscount().calculate(a);
                        a = a.subtract(d);

                        totalDiscount = totalDiscount.add(d);
                    }

                    totalGoods = totalGoods.add(currencyManager.convert(stuff.getCurrency(), mainCurrency, a));
                }else if(item instanceof CustomBasketItem)
                {
                    nGoods++;
                    fillShopItemFields(fields, taxes, nGoods, ((CustomBasketItem)item).getName(), ((CustomBasketItem)item).getCurrency(),
                        ((CustomBasketItem)item).getAmount(), defaultTax, ((CustomBasketItem) item).getQuantity(),
                            ((CustomBasketItem)item).getDiscount(), locale, null, null);

                    BigDecimal a = ((CustomBasketItem)item).getTotalAmount();
                    if(((CustomBasketItem) item).getDiscount() != null)
                    {
                        BigDecimal d = ((CustomBasketItem) item).getDiscount().calculate(a);
                        a = a.subtract(d);

                        totalDiscount = totalDiscount.add(d);
                    }

                    totalGoods = totalGoods.add(currencyManager.convert(((CustomBasketItem) item).getCurrency(), mainCurrency, a));
                }
            }
            fields.put("order.pays.size", Integer.toString(nPays));
            fields.put("order.pays.amount", mainFormat.format(totalPays));
            fields.put("order.items.size", Integer.toString(nGoods));
            fields.put("order.items.amount", mainFormat.format(totalGoods));
        }

        NumberFormat payTypeFormat = NumberFormat.getCurrencyInstance(locale);
        payTypeFormat.setCurrency(mainCurrency);
        payTypeFormat.setMinimumFractionDigits(mainCurrency.getDefaultFractionDigits());
        payTypeFormat.setMaximumFractionDigits(mainCurrency.getDefaultFractionDigits());

        fields.put("order.amount", payTypeFormat.format(billContext.getIssueAmount()));
        fields.put("order.commission", payTypeFormat.format(billContext.getCommission()));
        fields.put("order.paytype", billContext.getMethod().getTitle());
        BigDecimal totalDscnt = totalDiscount;

        fields.put("order.discount", mainFormat.format(totalDscnt));

        if(billContext.getMethod().getAccount() != null && billContext.getMethod().getAccount().getPattern() != null
                && billContext.getPayerAccount() != null)
        {
            fields.put("order.paytype.account", Utils.mergePatternAndValue(billContext.getMethod().getAccount().getPattern(),
                    billContext.getPayerAccount()));
        }

        // Cash and change are shown only when the method is the very cash method object. Change is
        // accepted cash minus the issue amount. Every other method reports the whole issue amount
        // as electronic.
        if(billContext instanceof CashPaidContext && billContext.getMethod() == getCashPayMethod())
        {
            fields.put("order.paid.cash", mainFormat.format(((CashPaidContext)billContext).getAcceptedCash()));
            fields.put("order.paid.change", mainFormat.format(((CashPaidContext)billContext).getAcceptedCash().subtract(billContext.getIssueAmount())));
            fields.put("order.paid.electronic", mainFormat.format(BigDecimal.ZERO));
        }else
        {
            fields.put("order.paid.cash", mainFormat.format(BigDecimal.ZERO));
            fields.put("order.paid.change", mainFormat.format(BigDecimal.ZERO));
            fields.put("order.paid.electronic", mainFormat.format(billContext.getIssueAmount()));
        }

        if(billContext instanceof CashPaidContext)
        {
            // order.paid is set for any cash-paid context, whatever the method.
            fields.put("order.paid", "1");
            if(((CashPaidContext)billContext).getSlipPreFormatted() != null)
            {
                fields.put("acquire.slip", ((CashPaidContext)billContext).getSlipPreFormatted());
            }
        }

        if(!taxes.isEmpty())
        {
            int n = 1;
            // The taxes map is filled by fillShopItemFields. Taxes whose total is zero are
            // skipped, so the numbering stays contiguous from 1. HashMap gives no fixed order
            // between taxes.
            for(Map.Entry<TaxesResponse.Tax, BigDecimal> e : taxes.entrySet())
            {
                if(e.getValue().compareTo(BigDecimal.ZERO) == 0)
                {
                    continue;
                }
                String prefix = "order.taxes." + n;

                // The rate is truncated to an integer, so 18.5 prints as 18.
                fields.put(prefix + ".rate", Integer.toString((int)e.getKey().rate));
                fields.put(prefix + ".amount", mainFormat.format(e.getValue()));

                n++;
            }
        }

        // An e-receipt is flagged when there is a non-empty email or a phone that is not blank
        // after trimming. The phone itself is stored untrimmed.
        if((billContext.getPaymentContext().getReceiptEmail() != null && !billContext.getPaymentContext().getReceiptEmail().isEmpty())
                || (billContext.getPaymentContext().getLoyaltyPhone() != null
               && !billContext.getPaymentContext().getLoyaltyPhone().trim().isEmpty()))
        {
            fields.put("e-receipt", "1");

            if((billContext.getPaymentContext().getReceiptEmail() != null && !billContext.getPaymentContext().getReceiptEmail().isEmpty()))
                fields.put("e-receipt.email", billContext.getPaymentContext().getReceiptEmail());
            if((billContext.getPaymentContext().getLoyaltyPhone() != null
                && !billContext.getPaymentContext().getLoyaltyPhone().trim().isEmpty()))
                fields.put("e-receipt.phone", billContext.getPaymentContext().getLoyaltyPhone());
        }
    }

    public void fillShopItemFields(Map<String, String> fields, Map<TaxesResponse.Tax, BigDecimal> taxes, int n, DtoShopItem item,
                                    BigDecimal quantity, Discount discount, Locale locale, String productCode, String dmMark)
    {
        // Currency.getInstance throws IllegalArgumentException for an unknown currency code. The
        // tax is resolved from the item's tax id.
        fillShopItemFields(fields, taxes, n, item.getName(), Currency.getInstance(item.getCurrency()),
            item.getPrice(), getTax(item.getTaxId()), quantity, discount, locale, productCode, dmMark);
    }

}
