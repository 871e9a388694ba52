/*
 * Runs the screen shown once an order is paid. It shows the sale receipt: a fiscal receipt is
 * printed asynchronously and drawn on screen when its result arrives, while a non-fiscal one is
 * printed and drawn at once. It also dispenses vending items and cash change, closes the order
 * with the loyalty service, and then starts the coffee and the soft drinks. showScreen drives this
 * flow and stores the order in context. The flags changeDispensed, coffeeMade and softDrinksFilled
 * hold back the exit until the hardware callbacks (dispensingComplete, fillStopped,
 * coffeeMakingComplete) report back. A failed coffee or a timed-out soft drink leads to a refund
 * order, a fiscal refund receipt joined to the sale image, and a reversal of a card payment.
 */
package net.garvetra.tso.ui.screens;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.SwingUtilities;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.config.app.GlobalData;
import net.garvetra.tso.core.AcquiringManager;
import net.garvetra.tso.core.AlcoholManager;
import net.garvetra.tso.core.ChangeDispenserManager;
import net.garvetra.tso.core.CoffeeMaker;
import net.garvetra.tso.core.CofixTransactionManager;
import net.garvetra.tso.core.ContentManager;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.LoyaltyManager;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.MoneyDispenseListener;
import net.garvetra.tso.core.ServerNotificator;
import net.garvetra.tso.core.WalletManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.EGAISException;
import net.garvetra.tso.core.server.TransactionException;
import net.garvetra.tso.core.server.req.SyncOrdersRequest;
import net.garvetra.tso.dto.DtoShopItemDetails;
import net.garvetra.tso.hw.acquiring.AcquiringException;
import net.garvetra.tso.hw.acquiring.AcquringListener;
import net.garvetra.tso.hw.acquiring.CardMessageType;
import net.garvetra.tso.hw.acquiring.SlipField;
import net.garvetra.tso.hw.cashin.CashInManager;
import net.garvetra.tso.hw.print.FiscalPrinter;
import net.garvetra.tso.hw.print.PrintException;
import net.garvetra.tso.hw.print.PrintManager;
import net.garvetra.tso.hw.print.drivers.PopupPrinter;
import net.garvetra.tso.ui.annotations.UiModel;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.model.UiTextModel;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.annotations.UiTsoPanel;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiVScroller;
import net.garvetra.tso.ui.events.EscapeKeyListener;
import net.garvetra.tso.ui.screens.context.CashPaidContext;
import net.garvetra.tso.ui.screens.context.CheckOrderContext;
import net.garvetra.tso.ui.screens.context.PayBasketContext;
import net.garvetra.tso.ui.screens.context.ShopItemContext;
import net.garvetra.tso.ui.screens.dialogs.SendReceiptToEmailDialog;
import net.garvetra.tso.ui.screens.dialogs.cofix.CantReachCofixServiceDialog;
import net.garvetra.tso.ui.screens.dialogs.cofix.ContinueOrderDialog;
import net.garvetra.tso.ui.utils.UiUtils;

/**
 * Registered as the "screen.cashPaid" panel. As a MoneyDispenseListener it gets the change
 * dispenser's result through dispensingComplete, and as an EscapeKeyListener it treats Escape like
 * Enter.
 */
@UiTsoPanel("screen.cashPaid")
public class PaidByCashScreen extends BaseFinalPaymentScreen<CashPaidContext> implements MoneyDispenseListener, EscapeKeyListener, PaymentHeaderScreen, DeniedBannerScreen, DeniedGoHomeByTimer {
    @UiAutowire
    private ContentManager contentManager;
    @UiAutowire
    private AlcoholManager alcoManager;
    @UiAutowire
    private ChangeDispenserManager changeDispenser;
    @UiAutowire
    protected WalletManager walletManager;
    @UiAutowire
    private LoyaltyManager loyaltyManager;
    @UiAutowire
    private AcquiringManager acquiringManager;
    @UiAutowire
    private CurrencyManager currencyManager;
    /**
     * Both receipt display and refund printing are skipped when this device is available and named
     * "PromoCashin".
     */
    @UiAutowire
    private CashInManager cashinMan;
    /**
     * showScreen reads its salt, saltId and acceptedQR fields to decide whether the order must be
     * closed with the loyalty service.
     */
    @UiAutowire
    private CofixTransactionManager cofixManager;
    @UiAutowire
    private ServerNotificator serverNotificator;

    /**
     * Hidden together with the receipt scroller for PromoCashin cash and promo payments; otherwise
     * it opens the e-mail dialog for the current order.
     */
    @UiPanelComponent(id = "btn.send.receipt")
    TsoPanel btnSendReceipt;
    @UiPanelComponent(id = "scrollerReceipt")
    private UiVScroller scrollerReceipt;
    /**
     * Shows either a caption (printing, error) or the rendered receipt image. The refund paths
     * read its image back as the sale receipt so they can join the refund receipt to it.
     */
    @UiPanelComponent(id = "label.receipt")
    protected UiLabel labelReceipt;
    @UiPanelComponent(id = "label.header.text")
    protected UiLabel labelHeaderText;
    /**
     * The constructor dereferences this and the other bound components right after super returns,
     * so they must already be set by then.
     */
    @UiPanelComponent(id = "panel.offer")
    private TsoPanel panelOffer;

    /**
     * True unless cash change is still owed. showScreen clears it only when the dispenser is asked
     * for a positive amount, and dispensingComplete sets it again. canExitFromScreen requires it.
     */
    private boolean changeDispensed;
    /**
     * The order currently on screen. fiscalReceiptPrinted compares against it by identity to drop
     * a receipt result that belongs to an earlier order, and leaveScreen commits the order it
     * names.
     */
    protected CashPaidContext context;

    /**
     * Formatter for the main currency; here it is used only for the promo item's price.
     */
    private NumberFormat nf = CurrencyManager.getCurrencyFormat(CurrencyManager.getMainCurrency());

    public PaidByCashScreen() {
        super(TsoScreen.paidByCash);

        // The offer panel appears only when a promo offer is configured and the display is not
        // small, but its labels are filled whenever an offer exists.
        panelOffer.setVisible(config.isPromoOfferExists() && !UiResources.getInstance().isDisplaySmall());
        if(config.isPromoOfferExists()) {
            ((UiLabel)panelOffer.getById("label.offer.header")).setText(config.getPromoOffer().getHeaderText());
            ((UiLabel)panelOffer.getById("label.offer.row.1")).setText(config.getPromoOffer().getTextRow1());
            ((UiLabel)panelOffer.getById("label.offer.row.2")).setText(config.getPromoOffer().getTextRow2());

            // A picture-only offer shows one downloaded banner. Any other offer shows a shop
            // item's name, price and picture, and a tap opens that item.
            if(config.getPromoOffer().isJustPicture()) {
                panelOffer.getById("panel.picture").setVisible(true);
                panelOffer.getById("offer.banner").setVisible(false);
                // The banner is loaded into promo_banner.png in the pictures directory and read
                // back from there. Any IOException from loading or reading leaves the label
                // without an image and does not stop construction.
                File promoBanner = new File(shopManager.getPicturesDir(), "promo_banner.png");
                try {
                    shopManager.loadPicture(promoBanner, config.getPromoOffer().getPictureUrl(), true);
                    ((UiLabel)panelOffer.getById("label.picture")).setImageIcon(javax.imageio.ImageIO.read(promoBanner));
                    ((UiLabel)panelOffer.getById("label.picture")).revalidate();
                    ((UiLabel)panelOffer.getById("label.picture")).repaint();
                } catch(IOException e) {
                    //no picture
                }

            } else {
                panelOffer.getById("panel.picture").setVisible(false);
                panelOffer.getById("offer.banner").setVisible(true);
                ((UiLabel)panelOffer.getById("label.offer.item.name")).setText(config.getPromoOffer().getTextItemName());
                ((UiLabel)panelOffer.getById("label.offer.item.price")).setText(nf.format(config.getPromoOffer().getTextItemPrice()));
                ((UiLabel)panelOffer.getById("label.picture.item")).setImageIcon(shopManager.getItemPicture(config.getPromoOffer().getTextItemOfferId()));
                ((UiLabel)panelOffer.getById("label.picture.item")).revalidate();
                ((UiLabel)panelOffer.getById("label.picture.item")).repaint();

                // The item details are looked up once, when the screen is built. If the lookup
                // returns null, taps on the offer do nothing.
                DtoShopItemDetails item = shopManager.getItemDetails(config.getPromoOffer().getTextItemOfferId());
                // The same handler is attached to the controls of the whole offer panel, so a tap
                // anywhere on the banner navigates.
                UiUtils.setActionForControls(panelOffer, e1 -> {
                    if(item != null) {
                        navigator.navigateTo(TsoScreen.shopItem, new ShopItemContext(item));
                    }
                }, "");
            }
        }

        if(UiResources.getInstance().isDisplaySmall()) {
            // getByIdWithNull tolerates layouts without this panel, so only small layouts that
            // define it make it visible.
            TsoPanel panelCTree = (TsoPanel)getByIdWithNull("panel.chr_tree");
            if(panelCTree != null) {
                panelCTree.setVisible(true);
            }
        }

        // The lambda reads context when clicked, not when built, so the dialog always gets the
        // order number of the most recently shown order.
        UiUtils.setActionForControls(btnSendReceipt, e1 -> new SendReceiptToEmailDialog(context.getOrderNumber()).showModal(), "");
        btnClose.addActionListener(e1 -> navigator.navigateHome());
    }

    /**
     * The base screen's showScreen only marks the coffee and the soft drinks as pending here;
     * showScreen below starts them after the club's box.
     */
    @Override
    public void doCoffeeItems(String orderNumber) {
        // Clearing the flag marks the coffee as pending, so the check near the end of showScreen
        // calls the base implementation.
        coffeeMade = false;
    }

    @Override
    protected void doSoftDrinksItems(String orderNumber) {
        softDrinksFilled = false;
    }

    /**
     * Opens the order-check screen with a fresh, empty context.
     */
    protected void goToCheckOrder() {
        navigator.navigateTo(TsoScreen.checkOrder, new CheckOrderContext());
    }

    @Override
    public void showScreen(CashPaidContext context) {
        // The base call runs first; per the note above it invokes the doCoffeeItems and
        // doSoftDrinksItems overrides, which only clear the flags. The actual start comes at the
        // end of this method.
        super.showScreen(context);
        this.context = context;
        // Defaults to true so the exit is not blocked when no change has to be dispensed; it is
        // cleared below only when change is requested.
        changeDispensed = true;

        // Clears the previous order's receipt image and shows the printing caption until the new
        // receipt is ready.
        labelReceipt.setImageIcon(null);
        labelReceipt.setText(TextResources.getString("captions.printing_receipt"));
        labelReceipt.revalidate();
        labelReceipt.repaint();

        Currency currency = CurrencyManager.getMainCurrency();
        // For accepted 500.00 and issue 430.00 the change is 70.00. Because of abs(), a shortfall
        // such as 0 against 430.00 also becomes 430.00, but the change is dispensed only for the
        // cash method.
        BigDecimal change = context.getAcceptedCash().subtract(context.getIssueAmount()).abs();

        // Asks for an immediate repaint so the cleared label is drawn before the receipt work
        // below.
        MainFrame.getInstance().repaint(0);
        Map<String, String> fields = new HashMap<>();
        paysManager.fillPaymentContextFields(context, fields);
        // Accepted cash and change lines are added only to non-fiscal receipts.
        if (!printManager.isInFiscalMode()) {
            paysManager.addNonFiscalReceiptFields(context.getAcceptedCash(), change, fields);
        }
        if(context.hasAlcohol()) {
            alcoManager.fillAlcoholFields(context, fields); //вывод номеров бутылок на чек
        }

        // No receipt is shown either for a cash payment taken by the PromoCashin device or for the
        // promo pay method. Vending, change and loyalty steps below still run.
        if((cashinMan.isCashInAvailable() && "PromoCashin".equals(cashinMan.getName()) && context.getMethod().equals(paysManager.getCashPayMethod())) ||
                context.getMethod().getId() == BasePayTypeChooseScreen.TypesListModel.PAY_BY_PROMO) {
            //При оплате наличкой через PromoCashin чек не показываем
            btnSendReceipt.setVisible(false);
            scrollerReceipt.setVisible(false);
        } else {
            // Fiscal mode prints through the fiscal printer and reports through the listener. On
            // success fiscalReceiptPrinted fills in the fiscal fields and draws the receipt; on
            // error the label shows the error caption on the EDT.
            if (printManager.isInFiscalMode()) {
                labelReceipt.setText(TextResources.getString("captions.printing_receipt"));
                labelReceipt.setImageIcon(null);
                // The cash method reports the accepted cash, and any other (card, online) the issue
                // amount paid electronically, as the refund below does.
                printManager.printReceipt(true,
                        context.getMethod().equals(paysManager.getCashPayMethod()) ? context.getAcceptedCash() : context.getIssueAmount(),
                        context.getMethod().equals(paysManager.getCashPayMethod()) ? FiscalPrinter.PaymentType.cash : FiscalPrinter.PaymentType.card,
                        paysManager.createFiscalReceipt(context),
                        fields,
                        new PrintManager.ReceiptListener<PrintManager.ReceiptResult>() {
                            @Override
                            public void success(PrintManager.ReceiptResult result) {
                                fiscalReceiptPrinted(context, fields, result);
                            }

                            @Override
                            public void error(PrintException exception) {
                                SwingUtilities.invokeLater(() -> {
                                    labelReceipt.setImageIcon(null);
                                    labelReceipt.setText(TextResources.getString("captions.error"));
                                    labelReceipt.repaint();
                                    // The error message box opens only when the order has no
                                    // coffee items; otherwise the label caption is the only sign
                                    // of the failure.
                                    if(coffeeItems.isEmpty()) {
                                        MessageBox.show(TextResources.getString("captions.error"),
                                                printManager.getErrorMessageByType(exception),
                                                BoxButton.getBtnOk());
                                    }
                                });
                            }
                        });
            } else {
                // Without fiscal mode the "order.issued" document is printed and the same template
                // is drawn to the label at once.
                printManager.printDocument("order.issued", fields);
                showScreenReceipt(fields);
            }

            btnSendReceipt.setVisible(true);
            scrollerReceipt.setVisible(true);
        }

        // Items and change are dispensed only in self-service with vending enabled. dispenseItems
        // is called before change is requested.
        if(config.isYourselfService() && vendingManager.isVendingEnabled()) {
            dispenseItems(context.getOrderNumber());
            if(changeDispenser.isChangeDispenserEnabled() && context.getMethod().equals(paysManager.getCashPayMethod())) {
                // With 70.00 change the flag becomes false and dispenseChange is called with this
                // screen as listener, so dispensingComplete releases the exit later. With zero
                // change the flag stays true and nothing is dispensed.
                changeDispensed = change.compareTo(BigDecimal.ZERO) <= 0;
                if(!changeDispensed) {
                    changeDispenser.dispenseChange(currency, change, this);
                }
            }
        }

        // Visibility changes above alter the layout, so the whole tree is revalidated before the
        // scroller is reset to the top.
        revalidateRecursive();

        scrollerReceipt.setScrollPosition(0);

        // After payment the screen returns home after 30 s of inactivity; the timer is re-armed
        // with this period below.
        inactivityGoHomePeriod = 30_000;
        // The order is closed with the loyalty service only when the feature is enabled and the
        // session holds a salt, a salt id and an accepted QR code.
        if(config.getConfig().getCofixSettings().isEnabled() && cofixManager.salt != null && cofixManager.saltId != null && cofixManager.acceptedQR) {
            if(!cofixManager.sendOrderClosedRequest(context.getMethod().getId(), context.getOrderNumber(), context.getIssueAmount())) {
                // If the first close request fails, the dialog's action retries it once and shows
                // a message when that retry fails too. If the dialog returns null, a
                // ContinueOrderDialog follows.
                if(new CantReachCofixServiceDialog(e -> {
                    if(!cofixManager.sendOrderClosedRequest(context.getMethod().getId(), context.getOrderNumber(), context.getIssueAmount())) {
                        MessageBox.show("",
                                "Невозможно воспользоваться сервисом программы лояльности\nЗаказ завершится без накопления баллов",
                                BoxButton.getBtnOk());
                    }
                }).showModal() == null) {
                    new ContinueOrderDialog().showModal();
                }
            } else {
                //Начисленные баллы ... шт.
                MessageBox.show("", TextResources.getString("msg.cofix.rewarded.points", cofixManager.pointsReward), BoxButton.getBtnOk());
                // The session is cleared only here, after the close request succeeds and the
                // points message is shown.
                cofixManager.clearSession();
            }
        }
        // The coffee and the soft drinks, whose cup prompts are boxes of their own, start only
        // after the club's box.
        if(!coffeeMade) {
            // super is called explicitly because the overrides in this class only clear the flags.
            super.doCoffeeItems(context.getOrderNumber());
        }
        if(!softDrinksFilled) {
            super.doSoftDrinksItems(context.getOrderNumber());
        }
        // Removing the action first means only one inactivity timer is active, with the 30 s
        // period set above.
        inactivityTimer.removeTimer(inactivityAction);
        inactivityTimer.addTimer(inactivityGoHomePeriod, false, inactivityAction);

        if(UiResources.getInstance().isDisplaySmall()) {
            // On small displays the header text shows only once coffee, tea and dispensed items
            // are all done at this point.
            labelHeaderText.setVisible(coffeeMade && teaMade && itemsDispensed);
        }
    }

    /**
     * Only records the order and returns home; the receipt and hardware steps are all in
     * showScreen.
     */
    @Override
    protected void doOperation(CashPaidContext context) {
        this.context = context;
        navigator.navigateHome();
    }

    /**
     * Called from the fiscal printer listener. It adds the fiscal document, sign, fiscal number,
     * registry number, INN and the receipt header and footer to the field map before the receipt
     * is rendered.
     */
    protected void fiscalReceiptPrinted(CashPaidContext orderContext, Map<String, String> fields, PrintManager.ReceiptResult result) {
        fields.put("kkm.fd", result.getFiscalDocument());
        fields.put("kkm.fpd", result.getFiscalSign());
        fields.put("kkm.fn", printManager.getFiscalNumber());
        fields.put("kkm.rn_kkt", printManager.getRegistryNumber());
        fields.put("shop.inn", printManager.getINN());
        fields.put("receipt.header", result.getHeader());
        fields.put("receipt.footer", result.getFooter());

        scrollerReceipt.setScrollPosition(5);
        // createFNSUrl is given the map after all fiscal fields are in it.
        paysManager.createFNSUrl(fields);
        // The receipt is shown only while this order's screen is still up.
        SwingUtilities.invokeLater(() -> {
            // Identity check: if showScreen has since run for another order, context has changed
            // and this stale receipt is not drawn. The fiscal data is still saved to the order
            // below.
            if (orderContext == context) {
                showScreenReceipt(fields);
                scrollerReceipt.setScrollPosition(0);
            }
        });
        // Saves the receipt number and fiscal data on the local order whether or not the receipt
        // was drawn.
        paysManager.setOrderKKMFields(orderContext.getOrderNumber(), result.getReceiptNumber(), result.getFiscalDocument(), result.getFiscalSign());
    }

    /**
     * Renders the "order.issued" template into an image stream instead of a printer, adds a footer
     * and sets the result as the label's icon. A PrintException turns the label into the error
     * caption.
     */
    private void showScreenReceipt(Map<String, String> fields) {
        PopupPrinter.ImageStream imageStream = new PopupPrinter.ImageStream(12, 350);
        try {
            // The text is cleared first so that the label shows only the image.
            labelReceipt.setText(null);
            printManager.streamDocument("order.issued", fields, imageStream);
            labelReceipt.setImageIcon(UiUtils.addFooterForReceipt(imageStream.getReceipt()));
        } catch(PrintException e) {
            labelReceipt.setText(TextResources.getString("captions.error"));
            labelReceipt.setImageIcon(null);
        }
        labelReceipt.revalidate();
        labelReceipt.repaint();
    }

    /**
     * Renders the "order.refund" template and joins it with the earlier sale image on a white
     * background. On a PrintException the label keeps whatever its caller last put there.
     */
    private void addRefundReceipt(BufferedImage saleReceipt, Map<String, String> fields) {
        PopupPrinter.ImageStream imageStream = new PopupPrinter.ImageStream(12, 350);
        try {
            printManager.streamDocument("order.refund", fields, imageStream);
            labelReceipt.setImageIcon(UiUtils.appendImage(imageStream.getReceipt(), saleReceipt, Color.white));
            labelReceipt.setText(null);
        } catch(PrintException e) {
        }
        labelReceipt.revalidate();
    }

    @Override
    public void leaveScreen() {
        // A customer may have switched languages during the order; the main locale is restored and
        // every screen is relocalised before the next customer.
        if(!GlobalData.currentLocale.equals(config.getMainLocale())) {
            GlobalData.setCurrentLocale(config.getMainLocale());
            TextResources.setLocale(GlobalData.currentLocale);
            MainFrame.getInstance().changeLocaleForAll();
        }
        // In self-service without vending, a non-empty wallet is opened through walletIconClicked.
        // invokeLater delays this until after the leave sequence finishes.
        if(config.isYourselfService() && !vendingManager.isVendingEnabled() && !walletManager.isEmpty()) {
            SwingUtilities.invokeLater(() -> walletIconClicked());
        }
        GlobalData.currentClientId = "";
        // Commits the order named by context; context has to be set by showScreen or doOperation
        // before this screen is left.
        paysManager.commitOrder(context.getOrderNumber());
        super.leaveScreen();
    }

    @Override
    protected boolean canExitFromScreen() {
        // Exit waits for the base conditions, dispensed change, finished coffee and tea, and the
        // absence of any open popup such as a loyalty or error box.
        return super.canExitFromScreen() && changeDispensed && coffeeMade && teaMade && MainFrame.getInstance().getVisiblePopup() == null;
    }

    /**
     * The dispenser calls this with the requested total and the part it could not pay out. Work
     * moves to the EDT because it changes the flag and the buttons.
     */
    @Override
    public void dispensingComplete(Currency currency, BigDecimal total, BigDecimal notDispensed) {
        SwingUtilities.invokeLater(() -> {
            changeDispensed = true;
            updateExitButtons();

            // A slip is printed only when part of the change was not paid out. For example, a
            // total of 70.00 with 20.00 missing prints both amounts, formatted in the main locale
            // but in the dispenser's currency.
            if(notDispensed.compareTo(BigDecimal.ZERO) > 0) {
                //Print a notice about change that was not dispensed
                Map<String, String> fields = new HashMap<>();
                paysManager.fillCommonFields(fields);
                Locale locale = config.getMainLocale();
                NumberFormat moneyFormat = NumberFormat.getCurrencyInstance(locale);
                moneyFormat.setCurrency(currency);
                fields.put("change.total", moneyFormat.format(total));
                fields.put("change.failed", moneyFormat.format(notDispensed));
                printManager.printDocument("change.fail", fields);
            }
        });
    }

    /**
     * The refund steps run only on a timeout, and only when every item in the dispense set is a
     * soft drink. If any other item was dispensed, the order is not refunded and a warning is
     * logged.
     */
    @Override
    public void fillStopped(boolean timeout) {
        super.fillStopped(timeout);
        if(timeout) {
            long nonSoftDrinks = itemsForDispense.getItemsSet().stream().filter(e -> !softDrinksManager.isSoftDrink(e.getKey())).count();
            if(nonSoftDrinks > 0) {
                Main.logger.warn("Can't refund for soft drink - {} items was dispensed", nonSoftDrinks);
            } else {
                Main.logger.debug("Failed to fill soft drink");

                // softDrinksFilled is cleared so the exit stays blocked while the refund runs.
                // Each early return and each final listener outcome sets it back and refreshes the
                // buttons.
                softDrinksFilled = false;
                updateExitButtons();

                CashPaidContext cashPaidContext = context;
                SyncOrdersRequest.OrderInfo order = paysManager.getLocalOrder(cashPaidContext.getOrderNumber());
                if(order == null) {
                    Main.logger.error("Can't find local order #{}", cashPaidContext.getOrderNumber());

                    softDrinksFilled = true;
                    updateExitButtons();

                    return;
                }
                String refundOrder;
                try {
                    // Creates the refund order locally. A TransactionException or EGAISException
                    // ends the refund with only a log entry.
                    refundOrder = paysManager.refundOrder(order, context.getMethod());
                } catch(TransactionException | EGAISException e) {
                    Main.logger.error("Error creating refund order", e);

                    softDrinksFilled = true;
                    updateExitButtons();

                    return;
                }
                BigDecimal refundAmount = null;
                if (!cashinMan.isCashInAvailable() || !"PromoCashin".equals(cashinMan.getName())) {
                    //Без PromoCashin нужно напечатать чек возврата
                    if(printManager.isInFiscalMode()) {
                        // The sale receipt image is kept before the label switches to the printing
                        // caption, so the refund receipt can be joined to it later.
                        BufferedImage saleReceipt = labelReceipt.getImageIcon();
                        labelReceipt.setText(TextResources.getString("captions.printing_receipt"));
                        labelReceipt.setImageIcon(null);
                        labelReceipt.revalidate();
                        // Reference comparison selects cash for the cash method and card for every
                        // other method.
                        FiscalPrinter.PaymentType pt =
                                (cashPaidContext.getMethod() == paysManager.getCashPayMethod()) ?
                                        FiscalPrinter.PaymentType.cash : FiscalPrinter.PaymentType.card;

                        FiscalPrinter.FiscalReceipt refundReceipt = null;
                        refundReceipt = paysManager.createRefundReceipt(order, new ArrayList<>());
                        refundAmount = refundReceipt.getTotalAmount();
                        // Because the receipt total is replaced whenever it differs from the full
                        // amount, the printed refund is in effect always order.sum minus
                        // order.discount_sum. For example, a sum of 300 with a discount of 50
                        // gives 250, even if the receipt totals 180.
                        BigDecimal fullAmount = order.sum.subtract(new BigDecimal(order.discount_sum));
                        if(refundAmount == null || refundAmount.compareTo(BigDecimal.ZERO) == 0 || refundAmount.compareTo(fullAmount) != 0) {
                            //Возвращаем полную сумму заказа
                            refundAmount = fullAmount;
                        }
                        Main.logger.info("Printing refund receipt for {}...", refundAmount);
                        Map<String, String> fields = new HashMap<>();
                        paysManager.fillPaymentContextFields(context, fields);

                        printManager.printRefund(
                                true,
                                refundAmount,
                                pt,
                                refundReceipt,
                                fields,
                                new PrintManager.ReceiptListener<PrintManager.ReceiptResult>() {
                                    @Override
                                    public void success(PrintManager.ReceiptResult result) {
                                        // The refund order is committed only after its fiscal data
                                        // has been stored; the fields then feed the on-screen
                                        // refund receipt.
                                        paysManager.setOrderKKMFields(refundOrder, result.getReceiptNumber(),
                                                result.getFiscalDocument(), result.getFiscalSign());
                                        paysManager.commitOrder(refundOrder);

                                        fields.put("kkm.fd", result.getFiscalDocument());
                                        fields.put("kkm.fpd", result.getFiscalSign());
                                        fields.put("kkm.fn", printManager.getFiscalNumber());
                                        fields.put("kkm.rn_kkt", printManager.getRegistryNumber());
                                        fields.put("shop.inn", printManager.getINN());
                                        fields.put("receipt.header", result.getHeader());
                                        fields.put("receipt.footer", result.getFooter());
                                        addRefundReceipt(saleReceipt, fields);

                                        softDrinksFilled = true;
                                        updateExitButtons();
                                    }

                                    @Override
                                    public void error(PrintException exception) {
                                        Main.logger.error("Error printing fiscal refund", exception);

                                        softDrinksFilled = true;
                                        updateExitButtons();
                                    }
                                });
                    } else {
                        // Without fiscal mode no refund is printed; the receipt is built only for
                        // its total, and the exit is released at once.
                        refundAmount = paysManager.createRefundReceipt(order, new ArrayList<>()).getTotalAmount();

                        softDrinksFilled = true;
                        updateExitButtons();
                    }
                }
                // A card payment with a positive refund also reverses the last acquiring
                // transaction. When PromoCashin skips the block above, refundAmount stays null and
                // no reversal happens.
                if(cashPaidContext.getMethod() == paysManager.getCreditPayMethod() && refundAmount != null &&
                        refundAmount.compareTo(BigDecimal.ZERO) > 0) {
                    SwingUtilities.invokeLater(() -> labelSoftDrinkMessage.setText(TextResources.getString("captions.card_refund")));
                    // Only a decline or an acceptance changes the on-screen message. The other
                    // callbacks log or do nothing, and leave the card-refund caption in place.
                    AcquringListener cancelListener = new AcquringListener() {
                        @Override
                        public void transactionDeclined(Map<SlipField, String> fields) {
                            Main.logger.warn("Can't cancel transaction - reversal declined");

                            if(labelSoftDrinkMessage != null) {
                                SwingUtilities.invokeLater(
                                        () -> labelSoftDrinkMessage.setText(TextResources.getString("captions.card_refund.error")));
                            }
                        }

                        @Override
                        public void transactionAccepted(Map<SlipField, String> fields, String invoiceId, String slipReceipt) {
                            Main.logger.info("Transaction was reversed");

                            if(labelSoftDrinkMessage != null) {
                                SwingUtilities.invokeLater(
                                        () -> labelSoftDrinkMessage.setText(TextResources.getString("captions.card_refund.complete")));
                            }
                        }

                        @Override
                        public void initializationError(String errorMessage) {
                            Main.logger.warn("Pin pad initialization error");
                        }

                        @Override
                        public void displayMessageString(String message) {
                        }

                        @Override
                        public void displayMessage(CardMessageType msgType) {
                        }

                        @Override
                        public void processingError() {
                            Main.logger.warn("Transaction reversing error");
                        }

                        @Override
                        public void cardError(String errorMessage) {
                        }
                    };

                    try {
                        // An AcquiringException thrown when starting the reversal is only logged;
                        // the label keeps the card-refund caption.
                        acquiringManager.cancelLastTransaction(cancelListener);
                    } catch (AcquiringException e) {
                        Main.logger.warn("Can't cancel transaction", e);
                    }
                }
            }
        }
    }

    @Override
    public void coffeeMakingComplete(List<CoffeeMaker.ItemCooked> success, List<CoffeeMaker.ItemCooked> failed) {
        super.coffeeMakingComplete(success, failed);
        // Refund steps run only when at least one coffee failed. If the counts differ, for example
        // 3 items to dispense but 2 coffees, the difference of 1 is logged as dispensed and
        // nothing is refunded.
        if(!failed.isEmpty() && context instanceof CashPaidContext) {
            if(coffeeItems.size() != itemsForDispense.size()) {
                Main.logger.warn("Can't refund for coffee - {} items was dispensed", itemsForDispense.size() - coffeeItems.size());
            } else {
                Main.logger.debug("Failed items -> {}", failed);
                // For coffee makers other than Necta and new Digi, unless a failed item reports 0
                // percent the method ends here, with no refund order, receipt or reversal.
                if(!coffeeMaker.isNecta() && !config.getCoffeeMaker().isNewDigi()) {    //Necta, DigiMatic - возвращаем при любом количестве кофе
                    //Дигимат и ITL возвращают деньги только при нулевом розливе кофе
                    boolean isZeroFilling = false;
                    for(CoffeeMaker.ItemCooked item : failed) {
                        if(item.percent == 0) {
                            isZeroFilling = true;
                            break;
                        }
                    }
                    System.err.println("Exit before refund");
                    if(!isZeroFilling) {
                        return;
                    }
                }

                // Unlike fillStopped, this path does not clear a flag before refunding. It only
                // refreshes the buttons, and the listener refreshes them again at the end.
                updateExitButtons();

                CashPaidContext cashPaidContext = context;
                SyncOrdersRequest.OrderInfo order = paysManager.getLocalOrder(cashPaidContext.getOrderNumber());
                if(order == null) {
                    Main.logger.error("Can't find local order #{}", cashPaidContext.getOrderNumber());
                    return;
                }
                String refundOrder;
                try {
                    refundOrder = paysManager.refundOrder(order, context.getMethod());
                } catch(TransactionException | EGAISException e) {
                    Main.logger.error("Error creating refund order", e);
                    return;
                }
                BigDecimal refundAmount = null;
                // Besides PromoCashin, the promo pay method also prints no refund receipt.
                if ((!cashinMan.isCashInAvailable() || !"PromoCashin".equals(cashinMan.getName())) && context.getMethod().getId() != BasePayTypeChooseScreen.TypesListModel.PAY_BY_PROMO) {
                    //Без PromoCashin нужно напечатать чек возврата
                    if(printManager.isInFiscalMode()) {

                        BufferedImage saleReceipt = labelReceipt.getImageIcon();
                        labelReceipt.setText(TextResources.getString("captions.printing_receipt"));
                        labelReceipt.setImageIcon(null);
                        labelReceipt.revalidate();
                        FiscalPrinter.PaymentType pt =
                                (cashPaidContext.getMethod() == paysManager.getCashPayMethod()) ?
                                        FiscalPrinter.PaymentType.cash : FiscalPrinter.PaymentType.card;

                        FiscalPrinter.FiscalReceipt refundReceipt = null;
                        // The cooked items are passed so the refund receipt can take into account
                        // what was made; the printed amount is still set to the full order amount
                        // below.
                        refundReceipt = paysManager.createRefundReceipt(order, success);
                        refundAmount = refundReceipt.getTotalAmount();
                        BigDecimal fullAmount = order.sum.subtract(new BigDecimal(order.discount_sum));
                        if(refundAmount == null || refundAmount.compareTo(BigDecimal.ZERO) == 0 || refundAmount.compareTo(fullAmount) != 0) {
                            //Возвращаем полную сумму заказа
                            refundAmount = fullAmount;
                        }
                        Main.logger.info("Printing refund receipt for {}...", refundAmount);
                        Map<String, String> fields = new HashMap<>();

                        // If some coffee was made for a basket payment, the method ends here: the
                        // refund order stays created, but no fiscal refund is printed and no card
                        // reversal is made.
                        if(!success.isEmpty() && context.getPaymentContext() instanceof PayBasketContext) {
                            return;
                        }
                        paysManager.fillPaymentContextFields(context, fields);

                        printManager.printRefund(
                                true,
                                refundAmount,
                                pt,
                                refundReceipt,
                                fields,
                                new PrintManager.ReceiptListener<PrintManager.ReceiptResult>() {
                                    @Override
                                    public void success(PrintManager.ReceiptResult result) {
                                        paysManager.setOrderKKMFields(refundOrder, result.getReceiptNumber(),
                                                result.getFiscalDocument(), result.getFiscalSign());
                                        paysManager.commitOrder(refundOrder);

                                        fields.put("kkm.fd", result.getFiscalDocument());
                                        fields.put("kkm.fpd", result.getFiscalSign());
                                        fields.put("kkm.fn", printManager.getFiscalNumber());
                                        fields.put("kkm.rn_kkt", printManager.getRegistryNumber());
                                        fields.put("shop.inn", printManager.getINN());
                                        fields.put("receipt.header", result.getHeader());
                                        fields.put("receipt.footer", result.getFooter());
                                        addRefundReceipt(saleReceipt, fields);
                                        updateExitButtons();
                                    }

                                    @Override
                                    public void error(PrintException exception) {
                                        Main.logger.error("Error printing fiscal refund", exception);
                                        updateExitButtons();
                                    }
                                });
                    } else {
                        // Without fiscal mode, the refund receipt built from the cooked items
                        // supplies only the amount that decides the card reversal below.
                        refundAmount = paysManager.createRefundReceipt(order, success).getTotalAmount();
                    }
                }
                // Same reversal as in fillStopped, but the progress is shown in the coffee message
                // label.
                if(cashPaidContext.getMethod() == paysManager.getCreditPayMethod() &&
                        refundAmount != null && refundAmount.compareTo(BigDecimal.ZERO) > 0) {
                    SwingUtilities.invokeLater(() -> labelCoffeeMessage.setText(TextResources.getString("captions.card_refund")));
                    AcquringListener cancelListener = new AcquringListener() {
                        @Override
                        public void transactionDeclined(Map<SlipField, String> fields) {
                            Main.logger.warn("Can't cancel transaction - reversal declined");

                            if(labelCoffeeMessage != null) {
                                SwingUtilities.invokeLater(
                                        () -> labelCoffeeMessage.setText(TextResources.getString("captions.card_refund.error")));
                            }
                        }

                        @Override
                        public void transactionAccepted(Map<SlipField, String> fields, String invoiceId, String slipReceipt) {
                            Main.logger.info("Transaction was reversed");

                            if(labelCoffeeMessage != null) {
                                SwingUtilities.invokeLater(
                                        () -> labelCoffeeMessage.setText(TextResources.getString("captions.card_refund.complete")));
                            }
                        }

                        @Override
                        public void initializationError(String errorMessage) {
                            Main.logger.warn("Pin pad initialization error");
                        }

                        @Override
                        public void displayMessageString(String message) {
                        }

                        @Override
                        public void displayMessage(CardMessageType msgType) {
                        }

                        @Override
                        public void processingError() {
                            Main.logger.warn("Transaction reversing error");
                        }

                        @Override
                        public void cardError(String errorMessage) {
                        }
                    };

                    try {
                        acquiringManager.cancelLastTransaction(cancelListener);
                    } catch (AcquiringException e) {
                        Main.logger.warn("Can't cancel transaction", e);
                    }
                }
            }
        }
    }

    @Override
    public void onEscapePressed() {
        // Escape behaves exactly like Enter on this screen.
        onEnterPressed();
    }

    @Override
    protected boolean isBackAndHomeExists() {
        // This screen shows no back or home buttons; btnClose returns home instead.
        return false;
    }

    /**
     * Title shown in the payment header; the screen that shows it sets the text and fires a change.
     */
    @UiModel("payment.header.title")
    public static class HeaderTitleModel extends DefaultUiModel implements UiTextModel {
        /**
         * Starts empty, so getText returns a non-null value before any setText.
         */
        private String text = "";

        public void setText(String text) {
            this.text = text;
        }

        @Override
        public String getText() {
            return text;
        }
    }
}
