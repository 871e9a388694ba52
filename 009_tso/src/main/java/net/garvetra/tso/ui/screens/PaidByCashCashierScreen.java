/*
 * Finishes a cashier-side order after payment. It builds a map of receipt fields, prints either a
 * fiscal receipt or a plain order document, shows a rendered receipt image, sends coffee items to
 * the coffee maker and commits the order. showScreen drives this flow; in fiscal mode the print
 * listener calls fiscalReceiptPrinted, which adds the fiscal data and redraws the receipt only if
 * the context field still refers to the same order object. The context field is shared by
 * showScreen, the button listeners, that callback and leaveScreen, so the send-receipt button and
 * leaveScreen depend on showScreen having run first.
 */
package net.garvetra.tso.ui.screens;

import java.awt.Color;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import net.garvetra.tso.config.app.GlobalData;
import net.garvetra.tso.core.AlcoholManager;
import net.garvetra.tso.core.CoffeeMaker;
import net.garvetra.tso.core.ContentManager;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.LoyaltyManager;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.PaysManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.hw.print.FiscalPrinter;
import net.garvetra.tso.hw.print.PrintException;
import net.garvetra.tso.hw.print.PrintManager;
import net.garvetra.tso.hw.print.drivers.PopupPrinter;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.annotations.UiTsoPanel;
import net.garvetra.tso.ui.components.BaseScrollablePanel;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiVScroller;
import net.garvetra.tso.ui.events.EscapeKeyListener;
import net.garvetra.tso.ui.events.TabKeyListener;
import net.garvetra.tso.ui.screens.context.CashPaidContext;
import net.garvetra.tso.ui.screens.context.PayBasketContext;
import net.garvetra.tso.ui.screens.context.QuickBuyContext;
import net.garvetra.tso.ui.screens.dialogs.SendReceiptToEmailDialog;
import net.garvetra.tso.ui.screens.models.basket.items.AbstractShopBasketItem;
import net.garvetra.tso.ui.screens.models.basket.items.ShopBasketItem;
import net.garvetra.tso.ui.utils.CustomBordersFactory;

@UiTsoPanel("screen.cashPaidCashier")
public class PaidByCashCashierScreen extends BaseScreen<CashPaidContext> implements EscapeKeyListener, TabKeyListener, PaymentHeaderScreen, DeniedBannerScreen {

    /**
     * Template key used both to print the order document and to render the on-screen receipt image
     * from the same fields.
     */
    private static final String ORDER_ISSUED = "order.issued";
    private static final String CAPTIONS_ERROR = "captions.error";
    private static final String CAPTIONS_PRINTING_RECEIPT = "captions.printing_receipt";
    /**
     * Looked up through getById in showScreen; it matches the id of the scrollerReceipt component.
     */
    private static final String SCROLLER_RECEIPT = "scrollerReceipt";

    @UiPanelComponent(id = "label.title")
    private UiLabel labelOrderPaid;

    @UiPanelComponent(id = "label.paid.check.number")
    private UiLabel labelOrderNumber;

    @UiPanelComponent(id = "btn.send.receipt")
    UiButton btnSendReceipt;

    @UiPanelComponent(id = "label.pay.total")
    private UiLabel labelTotal;

    @UiPanelComponent(id = "btn.openCashBox")
    private UiLabel btnOpenCashbox;

    @UiPanelComponent(id = "btn.close")
    private UiLabel btnClose;

    @UiPanelComponent(id = "label.receipt")
    private UiLabel labelReceipt;

    @UiPanelComponent(id = "scrollerReceipt")
    private UiVScroller scrollerReceipt;

    @UiAutowire
    private PrintManager printManager;

    @UiAutowire
    private PaysManager paysManager;

    @UiAutowire
    private AlcoholManager alcoManager;

    @UiAutowire
    private ContentManager contentManager;

    @UiAutowire
    private CoffeeMaker coffeeMaker;

    @UiAutowire
    private LoyaltyManager loyaltyManager;

    private CashPaidContext context;
    /**
     * Rebuilt on every showScreen, with one entry per unit bought, so the same DtoShopItem can
     * appear several times.
     */
    private List<DtoShopItem> coffeeItems = new ArrayList<>();

    public PaidByCashCashierScreen() {
        super(TsoScreen.paidByCash);
        btnOpenCashbox.addActionListener(e -> printManager.openCashBox());
        btnClose.addActionListener(e -> navigator.navigateHome());
        // The lambda reads the context field at click time, so it sends the receipt of whichever
        // order was shown last.
        btnSendReceipt.addActionListener(e -> new SendReceiptToEmailDialog(context.getOrderNumber()).show());

        scrollerReceipt.setBorder(CustomBordersFactory.createRoundBorder(Color.decode("#D8D8D8"),45,1,15));
    }

    @Override
    public CashPaidContext getCurrentContext() {
        return null;
    }

    @Override
    public void showScreen(CashPaidContext context) {
        super.showScreen(context);
        // The list is reused across shows; clearing it keeps the previous order's coffee from
        // being made again.
        coffeeItems.clear();

        // Kept in a field because the send-receipt button and leaveScreen read the order from the
        // most recent show; fiscalReceiptPrinted gets its own order.
        this.context = context;
        labelOrderPaid.setText(TextResources.getString("captions.order.orderNo", context.getOrderNumber()));
        labelOrderNumber.setText(context.getBillNumber());
        // Amounts are formatted in the payment's own currency, not a fixed one.
        NumberFormat fmt = CurrencyManager.getPriceFormater(context.getPaymentContext().getCurrency());
        context.getAcceptedCash().subtract(context.getIssueAmount()).abs();
        labelTotal.setText(fmt.format(context.getIssueAmount()));

        // One coffee order per unit of coffee bought
        if (context.getPaymentContext() instanceof PayBasketContext) {
            for (AbstractShopBasketItem item : ((PayBasketContext) context.getPaymentContext()).getItems()) {
                if (item instanceof ShopBasketItem && coffeeMaker.isCoffee(((ShopBasketItem) item).getShopItem())) {
                    // The item is added once per whole unit: a quantity of 3 adds it three times,
                    // and intValue truncates a fractional quantity, so 2.5 adds it twice.
                    for (int i = 0; i< ((ShopBasketItem) item).getQuantity().intValue(); i++) {
                        coffeeItems.add(((ShopBasketItem) item).getShopItem());
                    }
                }
            }
        } else if (context.getPaymentContext() instanceof QuickBuyContext &&
                coffeeMaker.isCoffee(((QuickBuyContext) context.getPaymentContext()).getItem())) {
            // Quick-buy holds a single item, so it goes through the same per-unit loop without
            // iterating over a basket.
            for (int i = 0; i< ((QuickBuyContext) context.getPaymentContext()).getQuantity().intValue(); i++) {
                coffeeItems.add(((QuickBuyContext) context.getPaymentContext()).getItem());
            }
        }

        // This one map is passed to printing, captured by the print listener and later extended
        // with fiscal keys, so every stage sees the same entries.
        Map<String, String> fields = new HashMap<>();
        paysManager.fillPaymentContextFields(context, fields);
        // Alcohol fields are added only for orders that contain alcohol, so the receipt template
        // gets those keys only in that case.
        if (context.hasAlcohol()) {
            alcoManager.fillAlcoholFields(context, fields);
        }

        // In fiscal mode the receipt image is not drawn here; the label shows a printing caption
        // until the listener reports success or failure.
        if (printManager.isInFiscalMode()) {
            labelReceipt.setText(TextResources.getString(CAPTIONS_PRINTING_RECEIPT));
            labelReceipt.setImageIcon(null);
            // Card payments are fiscalized for the issue amount, cash ones for the accepted cash
            printManager.printReceipt(true,
        context.getMethod().equals(paysManager.getCreditPayMethod()) ?
                            context.getIssueAmount() : context.getAcceptedCash(),
                    context.getMethod().equals(paysManager.getCreditPayMethod()) ?
                            FiscalPrinter.PaymentType.card : FiscalPrinter.PaymentType.cash,
                    paysManager.createFiscalReceipt(context),
                    fields, new PrintManager.ReceiptListener<PrintManager.ReceiptResult>() {
                        // For example, with accepted cash of 1000 and an issue amount of 850, a
                        // cash payment is fiscalized as 1000 of type cash, while a credit payment
                        // would be fiscalized as 850 of type card.
                        @Override
                        public void success(PrintManager.ReceiptResult result) {
                            // Passes the context captured by this call rather than the field, so
                            // the fiscal data is stored against the order that was printed.
                            fiscalReceiptPrinted(context, fields, result);
                        }

                        @Override
                        public void error(PrintException exception) {
                            // Label and dialog updates are posted to the Swing event thread. The
                            // label shows the error caption, and the error text appears in the
                            // message box.
                            SwingUtilities.invokeLater(() -> {
                                labelReceipt.setImageIcon(null);
                                labelReceipt.setText(TextResources.getString(CAPTIONS_ERROR));
                                labelReceipt.repaint();
                                MessageBox.show(TextResources.getString(CAPTIONS_ERROR),
                                        printManager.getErrorMessageByType(exception),
                                        BoxButton.getBtnOk());
                            });
                        }
                    });

        } else {
            // Without a fiscal printer the document is printed and rendered right away, with no
            // callback involved.
            printManager.printDocument(ORDER_ISSUED, fields);
            showScreenReceipt(fields);
        }
        ((BaseScrollablePanel) getById(SCROLLER_RECEIPT)).setScrollPosition(0);

        // Coffee is ordered only when at least one unit was found, under this order's number and
        // the payment's loyalty phone.
        if (!coffeeItems.isEmpty()) {
            coffeeMaker.makeCoffee(null, coffeeItems, context.getOrderNumber(), null, context.getPaymentContext().getLoyaltyPhone(), true);
        }

        // The layout is recomputed after the label contents change, and only then is the scroller
        // reset to the top.
        revalidateRecursive();
        scrollerReceipt.setScrollPosition(0);

        // The order is committed by its number; leaveScreen commits the same number again.
        paysManager.commitOrder(context.getOrderNumber());
    }

    @Override
    public void onTabPressed(boolean shift) {
        super.onTabPressed(shift);
    }

    /**
     * Enter does nothing on this screen.
     */
    @Override
    protected void doDefaultEnterOperation() {

    }

    @Override
    public void changeFocus(UiComponent newFocus) {
        super.changeFocus(newFocus);
    }

    /**
     * Adds the fiscal document number, fiscal sign, registry and tax numbers, and the header and
     * footer to the shared map. createFNSUrl receives the map only after those keys are in place.
     */
    protected void fiscalReceiptPrinted(CashPaidContext orderContext, Map<String, String> fields, PrintManager.ReceiptResult result) {
        fields.put("kkm.fd", result.getFiscalDocument());
        fields.put("kkm.fpd", result.getFiscalSign());
        fields.put("kkm.fn", printManager.getFiscalNumber());
        fields.put("kkm.rn_kkt", printManager.getRegistryNumber());
        fields.put("shop.inn", printManager.getINN());
        fields.put("receipt.header", result.getHeader());
        fields.put("receipt.footer", result.getFooter());


        paysManager.createFNSUrl(fields);
        scrollerReceipt.setScrollPosition(5);
        // The receipt is shown only while this order's screen is still up.
        SwingUtilities.invokeLater(() -> {
            // The comparison is by reference, so if a later show has set a different context
            // object, even an equal one, the stale receipt is not drawn over the new screen.
            if (orderContext == context) {
                showScreenReceipt(fields);
                scrollerReceipt.setScrollPosition(0);
            }
        });
        // The fiscal data is saved for the printed order whether or not its receipt was redrawn.
        paysManager.setOrderKKMFields(orderContext.getOrderNumber(), result.getReceiptNumber(), result.getFiscalDocument(), result.getFiscalSign());
    }

    @Override
    public void leaveScreen() {
        // Reads the context field, so it commits the order of the most recent show.
        paysManager.commitOrder(context.getOrderNumber());
        // The locale is reset only when a customer switched it; changeLocaleForAll then refreshes
        // the text across the main frame.
        if (!GlobalData.currentLocale.equals(config.getMainLocale())) {
            GlobalData.setCurrentLocale(config.getMainLocale());
            TextResources.setLocale(GlobalData.currentLocale);
            MainFrame.getInstance().changeLocaleForAll();
        }
        // Clearing the client id means the next customer starts without the previous one's
        // identity.
        GlobalData.currentClientId = "";
        super.leaveScreen();
    }

    private void showScreenReceipt(Map<String, String> fields) {
        // The receipt is drawn into an in-memory image instead of being sent to a physical
        // printer.
        PopupPrinter.ImageStream imageStream = new PopupPrinter.ImageStream(12, 350);
        try {
            // Renders the same template and fields as the printed document, so the screen matches
            // the paper receipt.
            printManager.streamDocument(ORDER_ISSUED, fields, imageStream);
            labelReceipt.setText(null);
            labelReceipt.setImageIcon(imageStream.getReceipt());
        } catch (PrintException e) {
            // On a render failure the label falls back to the error caption and clears any
            // previous image.
            labelReceipt.setText(TextResources.getString(CAPTIONS_ERROR));
            labelReceipt.setImageIcon(null);
        }

        labelReceipt.revalidate();
    }

    /**
     * Typed characters and Backspace are ignored; the screen takes no text input.
     */
    @Override
    public void onCharacterTyped(char ch) {

    }

    @Override
    public void onBackspace() {

    }

    /**
     * Escape leaves the same way as the close button, by going straight home.
     */
    @Override
    public void onEscapePressed() {
        navigator.navigateHome();
    }

    /**
     * Back/home, basket, search, wallet and bell controls are all reported inactive, so the header
     * offers no way out other than this screen's own buttons.
     */
    @Override
    protected boolean isBackAndHomeExists() {
        return false;
    }

    @Override
    protected boolean isBasketActive() {
        return false;
    }

    @Override
    public boolean isSearchActive() {
        return false;
    }

    @Override
    protected boolean isWalletActive() {
        return false;
    }

    @Override
    protected boolean isBellActive() {
        return false;
    }
}
