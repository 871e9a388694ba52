package net.garvetra.tso.core;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.Main;
import net.garvetra.tso.Utils;
import net.garvetra.tso.config.jaxb.pays.XmlPayMethod;
import net.garvetra.tso.config.jaxb.pays.XmlProviderField;
import net.garvetra.tso.config.jaxb.print.XmlTemplate;
import net.garvetra.tso.core.server.EGAISException;
import net.garvetra.tso.core.server.TransactionException;
import net.garvetra.tso.core.server.TransactionManager;
import net.garvetra.tso.core.server.req.PipoAuthRequest;
import net.garvetra.tso.core.server.req.PipoSetApiKeyRequest;
import net.garvetra.tso.core.server.req.StartOrderProcessingRequest;
import net.garvetra.tso.core.server.req.SyncOrdersRequest;
import net.garvetra.tso.core.server.req.TopUpRequest;
import net.garvetra.tso.core.server.resp.DiscountsByDeviceResponse;
import net.garvetra.tso.core.server.resp.PipoAuthResponse;
import net.garvetra.tso.core.server.resp.PipoSetApiKeyResponse;
import net.garvetra.tso.core.server.resp.ShopEmployeesResponse;
import net.garvetra.tso.core.server.resp.TaxesResponse;
import net.garvetra.tso.core.server.resp.TopUpResponse;
import net.garvetra.tso.core.shop.Discount;
import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.dto.DtoShopItemDetails;
import net.garvetra.tso.hw.acquiring.SlipField;
import net.garvetra.tso.hw.print.PrintManager;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.screens.context.BasketContext;
import net.garvetra.tso.ui.screens.context.CashPaidContext;
import net.garvetra.tso.ui.screens.context.PayBasketContext;
import net.garvetra.tso.ui.screens.context.PaymentContext;
import net.garvetra.tso.ui.screens.context.PipoTopupContext;
import net.garvetra.tso.ui.screens.context.ProviderEditContext;
import net.garvetra.tso.ui.screens.context.QuickBuyContext;
import net.garvetra.tso.ui.screens.models.basket.items.AbstractShopBasketItem;
import net.garvetra.tso.ui.screens.models.basket.items.PayBasketItem;
import net.garvetra.tso.ui.screens.models.basket.items.ShopBasketItem;
import net.garvetra.tso.utils.ShopInfoHelper;

/**
 * Builds order, product and service-payment data for the server, pays by card, tops up the PIPO
 * account and holds the current employee. Fields are injected through UiAutowire, and coffeeMaker
 * and shopManager are not required at start.
 */
public class PaysManager implements AppModule {

    @UiAutowire
    private PosConfiguration config;

    @UiAutowire
    private TransactionManager transactionManager;

    @UiAutowire
    private PrintManager printManager;

    @UiAutowire(requiredOnStart = false)
    private CoffeeMaker coffeeMaker;

    @UiAutowire(requiredOnStart = false)
    private ShopManager shopManager;

    private ShopEmployeesResponse.Employee currentEmployee;

    private String cryptedPin;

    private int channelId;

    private DiscountsByDeviceResponse.DiscountInfo discountInfo;

    private TaxesResponse.Tax defaultTax;

    ArrayList<XmlPayMethod> result = new ArrayList<XmlPayMethod>();

    /**
     * Builds the product lines for an order sync. QuickBuyContext gives one line and
     * PayBasketContext gives one line per basket item. Any other context gives an empty list.
     */
    private List<SyncOrdersRequest.ProductInfo> createItemsList(PaymentContext context, Date now) {
        List<SyncOrdersRequest.ProductInfo> result = new ArrayList<>();
        if (context instanceof QuickBuyContext) {
            DtoShopItem item = ((QuickBuyContext) context).getItem();
            SyncOrdersRequest.ProductInfo pi = new SyncOrdersRequest.ProductInfo();
            pi.uuid = createUUID();
            // The offer id must be numeric, or parseInt throws NumberFormatException.
            pi.offer_id = Integer.parseInt(item.getOfferId());
            pi.id_yml = item.getShopOfferId();
            pi.name = item.getName();
            // commit_time comes from the shop's last update time, not from now.
            pi.commit_time = Utils.formatServerShortDateWithTZ(shopManager.getLastTimeUpdate());
            pi.base_price = item.getPrice().doubleValue();
            pi.price = pi.base_price;
            pi.type_id = item.getOfferType().getCode();
            pi.currency_id = Currency.getInstance(item.getCurrency()).getNumericCode();
            pi.tax_included_in_price = true;
            pi.tax_number_in_printer = getTax(item.getTaxId()).number_in_printer;
            // The int cast drops any fraction of the tax rate.
            pi.tax_rate = (int) getTax(item.getTaxId()).rate;
            result.add(pi);
        } else if (context instanceof PayBasketContext) {
            PayBasketContext basketContext = (PayBasketContext) context;
            for (AbstractShopBasketItem basketItem : basketContext.getItems()) {
                if (basketItem instanceof AbstractShopBasketItem) {
                    AbstractShopBasketItem shopItem = (AbstractShopBasketItem) basketItem;
                    SyncOrdersRequest.ProductInfo pi = new SyncOrdersRequest.ProductInfo();
                    pi.uuid = createUUID();
                    pi.offer_id = shopItem instanceof ShopBasketItem ? Integer.parseInt(((ShopBasketItem) shopItem).getOfferId()) : null;
                    pi.id_yml = shopItem instanceof ShopBasketItem ? ((ShopBasketItem) shopItem).getShopItem().getShopOfferId() : null;
                    pi.name = shopItem.getName();
                    pi.commit_time = Utils.formatServerShortDateWithTZ(shopManager.getLastTimeUpdate());
                    pi.barcode = shopItem.getBarcode();

                    if (shopItem instanceof ShopBasketItem && ((ShopBasketItem) shopItem).getVariantId() != null)
                        pi.modifier_option_id = ((ShopBasketItem) shopItem).getVariantId();

                    pi.base_price = shopItem.getAmount().doubleValue();
                    if (shopItem instanceof ShopBasketItem)
                        pi.type_id = ((ShopBasketItem) shopItem).getShopItem().getOfferType().getCode();

                    pi.currency_id = shopItem.getCurrency().getNumericCode();
                    pi.quantity = shopItem.getQuantity();
                    pi.tax_included_in_price = true;
                    // Items that are not ShopBasketItem fall back to defaultTax. Nested products
                    // always take the parent's tax.
                    TaxesResponse.Tax tax = defaultTax;
                    if (shopItem instanceof ShopBasketItem) {
                        tax = getTax(((ShopBasketItem) shopItem).getShopItem().getTaxId());
                    }

                    pi.tax_number_in_printer = tax.number_in_printer;
                    pi.tax_rate = (int) tax.rate;

                    // filling_leftover is set to 0 only for items the coffee maker recognises.
                    if (coffeeMaker.isCoffee(shopItem.getShopItem())) {
                        pi.filling_leftover = 0;
                    }

                    if (!shopItem.getNestedProducts().isEmpty()) {
                        pi.nestedProducts = new ArrayList<>();
                        for (DtoShopItemDetails.NestedShopItem nsi : shopItem.getNestedProducts()) {
                            SyncOrdersRequest.NestedProduct np = new SyncOrdersRequest.NestedProduct();
                            np.offer_id = nsi.offerId;
                            np.price = nsi.price.doubleValue();
                            np.quantity = nsi.quantity.doubleValue();
                            np.tax_rate = (int) tax.rate;
                            np.tax_included_in_price = true;
                            np.tax_number_in_printer = tax.number_in_printer;
                            np.uuid = createUUID();
                            // A modifier option id of 0 is treated the same as none.
                            if (nsi.modifierOptionId != null && nsi.modifierOptionId != 0)
                                np.modifier_option_id = nsi.modifierOptionId;

                            // Component tech maps are expanded exactly one level. Children are not
                            // checked for further nesting.
                            if (shopManager.isComponentTechMap(nsi.offerId)) {
                                List<DtoShopItemDetails.NestedShopItem> nestedProduts = ShopManager.getNestedProducts(nsi.offerId);
                                np.nestedProducts = new ArrayList<>();
                                for (DtoShopItemDetails.NestedShopItem nsiChild : nestedProduts) {
                                    SyncOrdersRequest.NestedProduct npChild = new SyncOrdersRequest.NestedProduct();
                                    npChild.offer_id = nsiChild.offerId;
                                    npChild.price = nsiChild.price.doubleValue();
                                    npChild.quantity = nsiChild.quantity.doubleValue();
                                    npChild.tax_rate = (int) tax.rate;
                                    npChild.tax_included_in_price = true;
                                    npChild.tax_number_in_printer = tax.number_in_printer;
                                    npChild.uuid = createUUID();
                                    if (nsiChild.modifierOptionId != null && nsiChild.modifierOptionId != 0)
                                        npChild.modifier_option_id = nsiChild.modifierOptionId;
                                    np.nestedProducts.add(npChild);
                                }
                            }
                            pi.nestedProducts.add(np);
                        }
                    }

                    if (basketContext.getBasketDiscount() != null) {
                        if (basketContext.getBasketDiscount().getPercents() != null) {
                            //Процентквая скидка на общую корзину
                            DiscountCounter.setPercentDiscount(basketContext, shopItem, pi);
                        } else {
                            //Денежная скидка на общую корзину
                            DiscountCounter.setAmountDiscount(basketContext, shopItem, pi);
                        }
                    } else DiscountCounter.setNullDiscount();

                    if (shopItem.isCouponOffer()) {
                        pi.is_coupon = shopItem.isCouponOffer();
                        pi.coupon_token = shopItem.getCouponToken();
                    }

                    // A manual item discount runs after the basket discount and replaces the
                    // discount_sum and price set there. Bonuses are applied on top afterwards.
                    if (shopItem.getDiscount() != null) {
                        Discount d = shopItem.getDiscount();
                        pi.discounts = new ArrayList<>();
                        SyncOrdersRequest.DiscountInfo discount = new SyncOrdersRequest.DiscountInfo();

                        // currentEmployee and discountInfo must already be set here, because both
                        // are read without a check.
                        discount.employee_id = currentEmployee.id;
                        discount.name = "Manual discount";
                        if (d.getPercents() != null)
                            discount.rate_in_percent = d.getPercents().intValue();
                        else
                            discount.rate_in_currency = d.getValue().doubleValue();

                        discount.commit_time = Utils.formatServerShortTime(now);
                        discount.discount_id = discountInfo.id;
                        discount.discount_type_id = discountInfo.type_id;
                        discount.uuid = createUUID();

                        pi.discounts.add(discount);


                        // div by quantity!
                        pi.discount_sum = d.calculate(basketItem.getTotalAmount());
                        // A discount of 30 on a total of 300 with quantity 3 gives a unit price of
                        // 100 − 10 = 90.
                        pi.price = pi.base_price - d.calculate(basketItem.getTotalAmount()).divide(shopItem.getQuantity(), 6, RoundingMode.HALF_EVEN).doubleValue();
                    }

                    // Bonuses run last, because setBonusDiscount builds on the discount_sum left
                    // by the steps above.
                    if (basketContext.getBonusAmount().compareTo(BigDecimal.ZERO) != 0) {
                        DiscountCounter.setBonusDiscount(basketContext, shopItem, pi);
                    }

                    // The basket item's own discount is replaced by the combined sum computed
                    // here.
                    if(pi.discount_sum != null){
                        shopItem.setDiscount(new Discount(pi.discount_sum));
                    }

                    // A price of exactly zero with no bonuses is sent as undiscounted: full price
                    // and a zero discount.
                    if (pi.price == 0.0 && basketContext.getBonusAmount().compareTo(BigDecimal.ZERO) == 0) {
                        pi.price = pi.base_price;
                        pi.discount_sum = BigDecimal.ZERO;
                    }

                    // When the whole order amount and the bonuses are both zero, every item is
                    // sent at zero price with no discount.
                    if(context.getAmount().compareTo(BigDecimal.ZERO) == 0 && context.getBonusAmount().compareTo(BigDecimal.ZERO) == 0) {
                        pi.base_price = 0.0;
                        pi.price = pi.base_price;
                        pi.discount_sum = BigDecimal.ZERO;
                    }

                    result.add(pi);
                }
            }
        }
        return result;
    }

    static abstract class DiscountCounter {

        public static void setNullDiscount() {
        }

        // basket discount and bonuses
        public static void setBonusDiscount(PayBasketContext basketContext, AbstractShopBasketItem shopItem, SyncOrdersRequest.ProductInfo pi) {
            if (shopItem.isCouponOffer())
                return;
            BigDecimal bonusDiscount = basketContext.getBonusAmount();
            BigDecimal wholeAmount = basketContext.getAmount();
            // Restores the total as it was before the basket discount. A fixed discount is added
            // back. A percent discount is divided out: 90 after 10% becomes 90 / 0.9 = 100.
            if (basketContext.getBasketDiscount() != null) {
                Discount discnt = basketContext.getBasketDiscount();
                if (discnt.getValue() != null)
                    wholeAmount = wholeAmount.add(discnt.getValue());
                else
                    wholeAmount = wholeAmount.divide(new BigDecimal(((100 - discnt.getPercents().intValue()) / 100.0)), 6, RoundingMode.HALF_EVEN);
            }

            // This is the share of the basket that stays after bonuses. Bonus 20 on a total of 100
            // gives 0.8.
            BigDecimal percent = BigDecimal.ONE.subtract(bonusDiscount.divide(wholeAmount, 6, RoundingMode.HALF_EVEN));
            int round = 2;
            BigDecimal itemDiscount = null;
            if (pi.discount_sum != null) {
                if (shopItem.getDiscount() == null) {
                    itemDiscount = shopItem.getTotalAmount().multiply(percent).setScale(6, RoundingMode.HALF_EVEN);
                    pi.discount_sum = itemDiscount.setScale(round, RoundingMode.HALF_EVEN);
                } else {
                    // When the item already has its own discount, bonuses apply only to what
                    // remains. Total 100 with discount 10 and share 0.8 leaves 90, takes 18 more,
                    // and gives a discount_sum of 28.
                    itemDiscount = shopItem.getTotalAmount().subtract(pi.discount_sum)
                            .subtract((shopItem.getTotalAmount().subtract(pi.discount_sum)).multiply(percent)).setScale(round, RoundingMode.HALF_EVEN);
                    pi.discount_sum = pi.discount_sum.add(itemDiscount).setScale(round, RoundingMode.HALF_EVEN);
                }
                pi.price = shopItem.getAmount().subtract(pi.discount_sum.divide(shopItem.getQuantity(), round, RoundingMode.HALF_EVEN)).setScale(round, RoundingMode.HALF_EVEN).doubleValue();
            } else {
                // With no earlier discount the item gives up total × (1 − share). A total of 50 at
                // 0.8 gives 10, and the unit price drops by 10 / quantity, rounded to 2 places.
                itemDiscount = shopItem.getTotalAmount().subtract((shopItem.getTotalAmount().multiply(percent))).setScale(round, RoundingMode.HALF_EVEN);
                pi.discount_sum = itemDiscount.setScale(6, RoundingMode.HALF_EVEN);
                pi.price = shopItem.getAmount().subtract(pi.discount_sum.divide(shopItem.getQuantity(), round, RoundingMode.HALF_EVEN)).setScale(round, RoundingMode.HALF_EVEN).doubleValue();
            }
        }

        /**
         * Applies the basket discount's calculated sum for this item's total. Unit price is
         * lowered by that sum / quantity at 6 places: 20 off a total of 200 with quantity 2 gives
         * 100 − 10 = 90.
         */
        public static void setPercentDiscount(PayBasketContext basketContext, AbstractShopBasketItem shopItem, SyncOrdersRequest.ProductInfo pi) {
            BigDecimal discount = basketContext.getBasketDiscount().calculate(shopItem.getTotalAmount());
            pi.discount_sum = discount;
            pi.price = shopItem.getAmount().subtract(discount.divide(shopItem.getQuantity(), 6, RoundingMode.HALF_EVEN)).doubleValue();
        }

        public static void setPercentDiscountBonuses() {
        }

        /**
         * Spreads a fixed basket discount in proportion to each item's total. Discount 30 on a
         * paid amount of 270 gives an undiscounted 300 and a share of 0.9. An item totalling 100
         * then gets discount_sum 10, and its unit price is multiplied by 0.9, without rounding.
         */
        public static void setAmountDiscount(PayBasketContext basketContext, AbstractShopBasketItem shopItem, SyncOrdersRequest.ProductInfo pi) {
            BigDecimal wholeDiscount = basketContext.getBasketDiscount().getValue();
            BigDecimal wholeAmount = basketContext.getAmount().add(wholeDiscount);
            BigDecimal percent = BigDecimal.ONE.subtract(wholeDiscount.divide(wholeAmount, 6, RoundingMode.HALF_EVEN));
            System.out.println("wholeDiscount " + wholeDiscount);
            System.out.println("wholeAmount " + wholeAmount);
            System.out.println("Synth percent " + percent);
            pi.discount_sum = shopItem.getTotalAmount().subtract(shopItem.getTotalAmount().multiply(percent));
            pi.price = shopItem.getAmount().multiply(percent).doubleValue();
            System.out.println("pi.discount_sum " + pi.discount_sum);
            System.out.println("pi.price " + pi.price);
        }

        public static void setAmountDiscountBonuses() {
        }


        public static void setPercentItemDiscount() {
        }

        public static void setPercentItemDiscountBonuses() {
        }

        public static void setAmountItemDiscount() {
        }

        public static void setAmountItemDiscountBonuses() {
        }
    }

    /**
     * Builds the service payment lines. ProviderEditContext gives one line, and a basket gives one
     * line per PayBasketItem. Other contexts give an empty list.
     */
    private List<SyncOrdersRequest.ServiceInfo> createPaymentsList(PaymentContext context, Date now) {
        List<SyncOrdersRequest.ServiceInfo> result = new ArrayList<>();

        if (context instanceof ProviderEditContext) {
            ProviderEditContext ctx = (ProviderEditContext) context;
            SyncOrdersRequest.ServiceInfo sInfo = new SyncOrdersRequest.ServiceInfo();
            sInfo.uuid = createUUID();
            // sum_with_commission is amount minus commission. back is true when the commission was
            // not added on top.
            sInfo.sum_with_commission = ctx.getAmount().subtract(ctx.getCommission());
            sInfo.sum = ctx.getAmount();
            sInfo.name = ctx.getProvider().getServerName();
            sInfo.back = !ctx.isCommissionAdded();
            sInfo.service_out_id = ctx.getProvider().getId();
            sInfo.fields = new ArrayList<>();
            for (XmlProviderField f : ctx.getProvider().getFields()) {
                SyncOrdersRequest.ServiceField sf = new SyncOrdersRequest.ServiceField();
                sf.template_field_id = f.getServerId();
                sf.uuid = createUUID();
                // A provider field with no entry in the map is sent with a null value.
                sf.value = (String) ctx.getFieldMap().get(f);
                sInfo.fields.add(sf);
            }
            result.add(sInfo);
        } else if (context instanceof BasketContext) {
            for (AbstractShopBasketItem basketItem : ((PayBasketContext) context).getItems()) {
                if (basketItem instanceof PayBasketItem) {
                    PayBasketItem item = (PayBasketItem) basketItem;
                    SyncOrdersRequest.ServiceInfo sInfo = new SyncOrdersRequest.ServiceInfo();
                    sInfo.uuid = createUUID();
                    sInfo.sum_with_commission = item.getAmount().subtract(item.getCommission());
                    sInfo.sum = item.getTotalAmount();
                    sInfo.name = item.getProvider().getServerName();
                    sInfo.back = !item.isCommissionAdded();
                    sInfo.service_out_id = item.getProvider().getId();
                    sInfo.fields = new ArrayList<>();
                    for (XmlProviderField f : item.getProvider().getFields()) {
                        SyncOrdersRequest.ServiceField sf = new SyncOrdersRequest.ServiceField();
                        sf.template_field_id = f.getServerId();
                        sf.uuid = createUUID();
                        sf.value = (String) item.getFields().get(f);
                        sInfo.fields.add(sf);
                    }
                    result.add(sInfo);
                }
            }
        }

        return result;
    }

    /**
     * When no slip text is given but slip fields are, the text is rendered from the
     * "acquiring.slip.approved" template at 40 columns. If that template is absent, slip stays
     * null.
     */
    public CashPaidContext payByCard(final PaymentContext context, Map<SlipField, String> slipFields, String slip) throws EGAISException, TransactionException {
        Main.logger.debug("Pay by card");
        if (slip == null && slipFields != null) {
            XmlTemplate slipTemplate = printManager.templates.getTemplate("acquiring.slip.approved");
            if (slipTemplate != null) {
                NumberFormat fmt = NumberFormat.getCurrencyInstance(PosConfiguration.getInstance().getMainLocale());
                fmt.setCurrency(CurrencyManager.getMainCurrency());
                PrintManager.StringPrinterStream stream = new PrintManager.StringPrinterStream(40);
                Map<String, String> printFields = new HashMap<>();
                // Slip fields are exposed to the template under an "acquire." prefix.
                slipFields.entrySet().forEach(e ->
                        printFields.put("acquire." + e.getKey(), e.getValue())
                );
                BigDecimal amount = context.getAmount();
                // The printed order amount excludes bonuses. The amount passed to payInstantly
                // below is the full context amount.
                if (context instanceof BasketContext) {
                    PayBasketContext basketContext = (PayBasketContext) context;
                    if (basketContext.getModel().getBonusAmount() != null)
                        amount = amount.subtract(basketContext.getModel().getBonusAmount());
                }
                printFields.put("order.amount", fmt.format(amount));
                Main.logger.debug("slipTemplate, stream, printFields = {}, {}, {}", slipTemplate, stream, printFields);
                printManager.processTemplate(slipTemplate, stream, printFields);
                slip = stream.toString();
            }
        }
        return payInstantly(context, getCreditPayMethod(), context.getAmount(), slipFields, slip);
    }

    public int getChannelId() {
        return channelId;
    }

    /**
     * Steps run in a fixed order: check the linked account, authenticate, obtain an API key if
     * none came back, top up, then start order processing with the top-up result.
     */
    public void topUpGarveTra(PipoTopupContext context, XmlPayMethod method, String accountId) throws TransactionException {
        // A merchant account id of 0 means no account is linked.
        if (ShopInfoHelper.getMerchantAccountId() == 0L) {
            throw new TransactionException("No PIPO account linked to this shop");
        }
        PipoAuthResponse authResponse = (PipoAuthResponse) transactionManager.sendRequest(new PipoAuthRequest(config.getMerchant().getLogin(), config.getMerchant().getPassword()));
        if (authResponse.api_key == null || authResponse.api_key.isEmpty()) {
            PipoSetApiKeyResponse keyResponse =
                    (PipoSetApiKeyResponse) transactionManager.sendRequest(new PipoSetApiKeyRequest(authResponse.id_user));
            authResponse.api_key = keyResponse.api_key;
        }
        TopUpResponse response = (TopUpResponse) transactionManager.sendRequest(new TopUpRequest(context.getAmount(), context.getCurrency().getNumericCode(), authResponse.id_user, ShopInfoHelper.getMerchantAccountId(), authResponse.api_key));
        StartOrderProcessingRequest req = new StartOrderProcessingRequest(config.getShop().getId(), response.result, method.getSlug(), method.getAccount().getId(), accountId);
        transactionManager.sendRequest(req);
    }

    /**
     * employee must not be null, because its last name is set as the cashier name for printing.
     */
    public void setCurrentEmployee(ShopEmployeesResponse.Employee employee, String cryptedPin) {
        this.currentEmployee = employee;
        this.cryptedPin = cryptedPin;
        printManager.setCashierName(employee.last_name);
    }

    public ShopEmployeesResponse.Employee getCurrentEmployee() {
        return currentEmployee;
    }
}
