/*
 * Base class for the kiosk screens. It sets up header controls, back and home navigation, seasonal
 * decoration panels and a timer that returns to the home screen after inactivity. On screens that
 * listen for barcodes, typed characters collect in a buffer, and Enter sends the scanned text to
 * one handler chosen by prefix, length or pattern: order retrieval, loyalty, staff navigation,
 * order details, client card or shop item lookup. The static scannerBlock, currentScannedItem and
 * config fields are shared by every screen. showScreen arms the timer and clears the buffer, and
 * leaveScreen removes the timer again.
 */
package net.garvetra.tso.ui.screens;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.Timer;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.config.app.GlobalData;
import net.garvetra.tso.config.jaxb.main.XmlRunMode;
import net.garvetra.tso.config.jaxb.ui.XmlPanel;
import net.garvetra.tso.core.CoffeeMaker;
import net.garvetra.tso.core.CofixTransactionManager;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.InactivityTimer;
import net.garvetra.tso.core.LoyaltyManager;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.PasswordsManager;
import net.garvetra.tso.core.PaysManager;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.core.ServerNotificator;
import net.garvetra.tso.core.ShopItemSkusManager;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.SplashScreenActivator;
import net.garvetra.tso.core.VendingManager;
import net.garvetra.tso.core.WalletManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.TransactionException;
import net.garvetra.tso.core.server.TransactionManager;
import net.garvetra.tso.core.server.req.GetOneShopOrderRequest;
import net.garvetra.tso.core.server.req.LogDeviceRequest;
import net.garvetra.tso.core.server.resp.GetOneShopOrderResponse;
import net.garvetra.tso.core.server.resp.OrderStatusResponse;
import net.garvetra.tso.dto.DtoShopItemDetails;
import net.garvetra.tso.ui.AppScreen;
import net.garvetra.tso.ui.BackgroundOperation;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiHeadlessScreen;
import net.garvetra.tso.ui.annotations.UiModel;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiPopupBox;
import net.garvetra.tso.ui.components.UiTextField;
import net.garvetra.tso.ui.events.EscapeKeyListener;
import net.garvetra.tso.ui.screens.context.CashPaidContext;
import net.garvetra.tso.ui.screens.context.CheckOrderContext;
import net.garvetra.tso.ui.screens.context.NullContext;
import net.garvetra.tso.ui.screens.context.PayBasketContext;
import net.garvetra.tso.ui.screens.context.PaymentContext;
import net.garvetra.tso.ui.screens.context.ScreenContext;
import net.garvetra.tso.ui.screens.dialogs.ScanDataMatrixDialog;
import net.garvetra.tso.ui.screens.models.BasketModel;
import net.garvetra.tso.ui.screens.models.basket.items.AbstractShopBasketItem;
import net.garvetra.tso.ui.screens.models.basket.items.ShopBasketItem;
import net.garvetra.tso.ui.utils.CustomBordersFactory;
import net.garvetra.tso.ui.utils.UiUtils;

/**
 * CTX is the context type that showScreen receives. Subclasses use the abstract is* hooks to
 * choose which header features exist and whether typed input counts as a barcode.
 */
public abstract class BaseScreen<CTX extends ScreenContext> extends TsoPanel implements AppScreen<CTX>,
        EscapeKeyListener {

    private static final String PANEL_CHR_CANDY = "panel.chr_candy";
    private static final String PANEL_CHR_TREE = "panel.chr_tree";
    private static final long serialVersionUID = 1L;
    private static final String PANEL_CHR_BALLS = "panel.chr_balls";
    private static final String HEADER_BTN_LOGO = "header.btn_logo";
    private static final String PANEL_SEARCH = "panel.search";
    private static final String HEADER_BTN_SEARCH = "header.btn_search";
    protected static final String APP_HEADER = "app.header";
    private static final String BTN_GO_HOME = "btn.goHome";
    private static final String BTN_GO_BACK = "btn.goBack";
    protected static final String SCREEN_SIDE_BASKET_PANEL = "screen.sideBasketPanel";
    protected static final String HEADER_RETURN = "header.return";

    private TsoScreen screen;
    @UiAutowire
    protected ScreenNavigator navigator;
    /**
     * Looked up once when the class loads and shared by every screen. The constructors,
     * initBaseScreen, showScreen and the Enter dispatch all read it.
     */
    public static PosConfiguration config = Main.findService(PosConfiguration.class);

    @UiAutowire
    protected ShopManager shopManager;

    @UiAutowire
    protected InactivityTimer inactivityTimer;

    @UiAutowire
    protected LoyaltyManager loyaltyMan;

    @UiAutowire
    protected TransactionManager transactionManager;

    @UiAutowire
    private PasswordsManager passwordsManager;

    @UiAutowire
    protected ServerNotificator notificator;

    @UiAutowire
    protected CofixTransactionManager ctm;

    @UiAutowire
    protected PaysManager paysManager;
    
    @UiAutowire
    protected CoffeeMaker coffeeMaker;

    @UiModel
    BasketModel basketModel;

    /**
     * Created in initBaseScreen, but it stays null on screens annotated UiHeadlessScreen. That is
     * why showScreen and leaveScreen check it for null.
     */
    protected ActionListener inactivityAction;
    /**
     * Filled one character at a time by onCharacterTyped, read and cleared by onEnterPressed, and
     * also cleared by showScreen so leftover keystrokes from another screen are dropped.
     */
    protected StringBuilder barcode = new StringBuilder();
    /**
     * Milliseconds. Any value of zero or less means showScreen never arms the go-home timer;
     * BaseVendingScreen sets it to 0.
     */
    protected int inactivityGoHomePeriod = 60000;
    protected CTX context;
    /**
     * Static and volatile because every screen shares it and a background thread in onEnterPressed
     * resets it. While it is true, typed characters and Enter are ignored.
     */
    public static volatile boolean scannerBlock = false;
    /**
     * Only the scheme-based constructor can replace this, and only with a non-empty configured
     * mask.
     */
    private String barcodeMatcher = "^\\d{12}$";   //по-умолчанию берем 12 цифр
    /**
     * Set while a marked item still lacks its extra mark, so the next Enter stores the scan as
     * that item's DataMatrix code instead of looking it up as a new barcode.
     */
    public static DtoShopItemDetails currentScannedItem = null;
    static ControlPulsator buyPulsator = new ControlPulsator();

    /**
     * Animates one component's border. A repeating 30 ms Swing timer adds 1 to the stroke on each
     * tick until stopPulse resets it to 1, so after 10 ticks (about 300 ms) the stroke is 11.
     */
    public static class ControlPulsator {
        Timer changeSize;
        ActionListener action;
        JComponent control = null;
        CustomBordersFactory.WhiteBorder border = new CustomBordersFactory.WhiteBorder();

        BasketModel basketModel;

        public ControlPulsator() {
            action = event -> {
                border.setStroke(border.stroke + 1f);
                if (control != null) {
                    control.repaint();
                }
            };

            changeSize = new Timer(30, action);
            changeSize.setRepeats(true);
        }

        public void startPulse() {
            // restart only resets the timer's delay. The stroke keeps growing from its current
            // value, because only stopPulse sets it back to 1.
            changeSize.restart();
        }

        public void stopPulse() {
            changeSize.stop();

            border.setStroke(1f);
            if (control != null) {
                control.repaint();
            }
        }

        public JComponent getControl() {
            return control;
        }

        /**
         * The control must not be null, since setOpaque is called on it before any check. The
         * single shared border object is installed on it.
         */
        public void setControl(JComponent control) {
            this.control = control;
            control.setOpaque(true);
            if (control instanceof UiButton) {
                ((UiButton) control).setBorderPainted(true);
            }

            control.setBorder(border);
        }
    }

    /**
     * Shows the list of the given view in the side cart and hides the other list.
     */
    public static void checkAndOpenRightPanel(SideCartController.CurrentView view, SideCartController cart) {
        // Any view other than workCart counts as the abandoned-cart list.
        boolean workCart = view == SideCartController.CurrentView.workCart;
        cart.getById("sideCart").setVisible(workCart);
        cart.getById("abandonedCart").setVisible(!workCart);
        cart.repaint();
    }

    /**
     * Parses the six-character yyMMdd suffix of 23-character barcodes into a Date at the start of
     * that day.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
    /**
     * A 23-character code is handled as an item barcode followed by a six-character date: the
     * lookup uses the first 17 characters.
     */
    private static final int BARCODE_WITH_DATE_LENGTH = 23;
    private static final String EDIT_CLIENT_ID_CARD = "edit.client_id_card";

    /**
     * super(scheme) builds the components before initBaseScreen, so the getById lookups there can
     * find them.
     */
    public BaseScreen(XmlPanel scheme, TsoScreen screen) {
        super(scheme);
        initBaseScreen(screen);
        if (!config.getAccount().getClientCardIdMask().isEmpty()) {
            barcodeMatcher = config.getAccount().getClientCardIdMask();
        }
    }

    /**
     * Does not pass a scheme to the superclass and never reads the configured client-card mask, so
     * barcodeMatcher keeps its default.
     */
    protected BaseScreen(TsoScreen screen) {
        this.screen = screen;
        initBaseScreen(screen);
    }

    private void initBaseScreen(TsoScreen screen) {
        this.screen = screen;

        // Headless screens skip header wiring, the inactivity action and the decoration handling.
        if (getClass().getAnnotation(UiHeadlessScreen.class) != null) {
            return;
        }

        // A subclass returning true must define both buttons, because the lookup result is cast
        // and used without a null check.
        if (isBackAndHomeExists()) {
            ((UiButton) getById(BTN_GO_BACK)).addActionListener((ActionEvent e) -> {
                navigator.navigateBack();
            });
            ((UiButton) getById(BTN_GO_HOME)).addActionListener((ActionEvent e) -> {
                navigator.navigateHome();
            });
        }

        setConfigForHeader();

        inactivityAction = new GoHomeOnInactivityAction();

        // Each decoration panel is optional, so each one is hidden only if getByIdWithNull finds
        // it.
        if(!config.getConfig().getMainScreenView().isNewYearTheme()){
            if(getByIdWithNull(PANEL_CHR_BALLS) != null)
                getByIdWithNull(PANEL_CHR_BALLS).setVisible(false);
            if(getByIdWithNull(PANEL_CHR_TREE) != null)
                getByIdWithNull(PANEL_CHR_TREE).setVisible(false);
            if(getByIdWithNull(PANEL_CHR_CANDY) != null)
                getByIdWithNull(PANEL_CHR_CANDY).setVisible(false);
        }
    }

    /**
     * The logo is replaced only when both an image and the label exist. The return panel checks
     * isEnabled at click time, so disabling it later blocks back navigation without removing the
     * listener.
     */
    public void setConfigForHeader() {
        BufferedImage logo = UiResources.getInstance().getLogo();
        if (logo != null && getByIdWithNull(HEADER_BTN_LOGO) != null) {
            ((UiLabel) getById(HEADER_BTN_LOGO)).setImageIcon(logo);
        }
        TsoPanel panelReturn = (TsoPanel) getByIdWithNull(HEADER_RETURN);
        if (panelReturn != null) {
            panelReturn.addClickListener(e -> {
                if  (panelReturn.isEnabled())
                    navigator.navigateBack();
            });
        }
    }


    /**
     * Does nothing when the wallet is empty. Otherwise it shows the credit in the main currency
     * and, only on Yes, opens changeToPhone with a NullContext.
     */
    protected void walletIconClicked() {
        WalletManager wallet = Main.findService(WalletManager.class);
        if (!wallet.isEmpty()) {
            NumberFormat fmt = CurrencyManager.getPriceFormater(CurrencyManager.getMainCurrency());

            if (BoxButton.BoxButtonType.yes == MessageBox.show(TextResources.getString("captions.change"),
                    TextResources.getString("msg.q_change_to_operator", fmt.format(
                            wallet.getCredit(CurrencyManager.getMainCurrency())
                    )), BoxButton.getBtnYes(), BoxButton.getBtnNo())) {
                navigator.navigateTo(TsoScreen.changeToPhone, new NullContext());
            }
        }
    }

    public TsoScreen getScreenType() {
        return screen;
    }

    /**
     * The context is stored first, so subclasses that call super before their own code can already
     * read it.
     */
    public void showScreen(CTX context) {
        this.context = context;

        barcode.delete(0, barcode.length());

        if (inactivityGoHomePeriod > 0) {
            // INACTIVITY TIMER
            if (config.isYourselfService()) {
                if (inactivityAction != null) {
                    inactivityTimer.addTimer(inactivityGoHomePeriod, false, inactivityAction);
                }
            }
        }
        // The old focused field is told it lost focus and focus is cleared, so the shown screen
        // starts with nothing focused.
        if (currentFocus != null) {
            currentFocus.onFocus(false);
        }
        changeFocus(null);
        revalidateRecursive();
    }

    /**
     * Must pair with showScreen. Without it, a screen that is no longer visible could still fire
     * its inactivity action and navigate home.
     */
    public void leaveScreen() {
        if (inactivityAction != null) {
            inactivityTimer.removeTimer(inactivityAction);
        }
        changeFocus(null);
    }

    /**
     * Lays out the texts again, then loads the icon named "icon_flag_" plus the lower-case
     * language code, for example "icon_flag_en" for an English locale.
     */
    public void changeLanguage() {
        super.revalidateRecursive();

        UiLabel btnLanguage = (UiLabel) getByIdWithNull("header.btn_language");
        if (btnLanguage != null) {
            String lng = GlobalData.currentLocale.getLanguage();
            btnLanguage.setImageIcon(UiResources.getInstance().loadImage("icon_flag_" + lng.toLowerCase()));
            btnLanguage.repaint();
        }
    }

    protected abstract boolean isBasketActive();

    protected abstract boolean isSearchActive();

    protected boolean isWalletActive() {
        return true;
    }

    protected boolean isBellActive() {
        return true;
    }

    /**
     * False by default, so typed characters are dropped. BaseVendingScreen overrides it to return
     * true.
     */
    protected boolean isBarcodeListener() {
        return false;
    }

    protected abstract boolean isBackAndHomeExists();

    @Override
    public void onCharacterTyped(char ch) {
        // True while an earlier scan is being handled or during the 4000 ms pause after it.
        if (scannerBlock) {
            return;
        }
        if (!isBarcodeListener()) {
            return;
        }
        barcode.append(ch);
    }

    @Override
    public void onBackspace() {
    }

    /**
     * Items that are not marked go to ShopItemSkusManager. Marked items are added to the basket,
     * and if addItem returns 1 nothing more happens. Otherwise the item becomes currentScannedItem
     * so its DataMatrix code can be collected. A null item shows a not-found message that includes
     * the scanned code.
     */
    protected void shopItemBarcodeRead(String bc, DtoShopItemDetails item) {
        if (item != null) {
            item.setFullBarCode(item.getFullBarCode());
            item.setBarcode(item.getBarcode());
            if (!item.isMarked()) {
                ShopItemSkusManager.processDtoShopItem(item, false, true);
            } else {
                if(basketModel.addItem(item, BigDecimal.ONE) == 1) {
                    return;
                }
                // Обрабатываем случай, когда программа пакуется по QR коду маркировки
                currentScannedItem = item;
                if(item.isMarked() && currentScannedItem.getExtraMark() == null) {
                    barcode.delete(0, barcode.length()); // Продолжаем считывать с ТСД
                    // onEnterPressed set the block before dispatching, so without this reset the
                    // nested onEnterPressed call below would return at once and the mark would
                    // never be stored.
                    scannerBlock = false; // Продолжаем работу со сканером
                    String result = new ScanDataMatrixDialog().showModal();
                    if (result != null) {
                        barcode.append(result);
                        // Re-enters the dispatch with the dialog result. Because
                        // currentScannedItem is still pending, that result is stored as the item's
                        // extra mark.
                        onEnterPressed();
                    }
                } else {
                    currentScannedItem = null;
                }
            }
        } else {
            MessageBox.show(TextResources.getString("captions.error"),
                    TextResources.getString("msg.item_w_bc_not_found", bc), BoxButton.getBtnOk());
        }
    }

    protected void doDefaultEnterOperation() {
    }

    @Override
    public void onEnterPressed() {
        if (scannerBlock) {
            return;
        }
        super.onEnterPressed();
        // Set before dispatch, so Enter or characters that arrive while a handler runs, including
        // modal dialogs, are ignored.
        scannerBlock = true;
        Main.logger.debug("Scanned row - " + barcode);
        if (isBarcodeListener() && barcode.length() != 0) {

            if (!UiUtils.isDataMatrixMarker(barcode.toString()))
                UiUtils.checkRussianQRText(barcode);

            String bc = barcode.toString().trim();
            // While a marked item waits for its mark, the scan is checked only as a DataMatrix
            // code. A scan that is not one shows a message and the item stays pending.
            if (currentScannedItem != null && currentScannedItem.getExtraMark() == null) {
                if (UiUtils.isDataMatrixMarker(bc)) {
                    if (currentScannedItem != null) {
                        currentScannedItem.setExtraMark(VendingManager.parseProductMark(bc));
                    }
                } else {
                    MessageBox.show("", TextResources.getString("msg.datamatrix.is.not.recognized"), BoxButton.getBtnOk());
                }
            } else {
                // The first matching branch wins. For example, "get order 123" is longer than 10
                // characters, and substring(10) gives "123" as the order number.
                if ( bc.startsWith("get order") && bc.length() > 10) {
                    processGetOrderQRCode(bc);
                } else  if (bc.length() == 42 && config.getConfig().getCofixSettings().isEnabled()) { // Assume cofix loyalty id
                    processCofixLoyalty(bc);
                } else if (config.isYourselfService() && bc.contains("waiterId=")) {
                    Main.logger.debug("Navigate by user role");
                    passwordsManager.navigateByUserRole(bc);
                } else if (bc.startsWith("{") && bc.endsWith("}") && config.isLoyaltyEnabled()) {
                       processLoyaltyCard(bc);
                } else if (bc.startsWith("%")) {
                    Main.logger.debug("Go to order details");
                    navigator.navigateTo(TsoScreen.checkOrder, new CheckOrderContext(bc.substring(1)));
                } else if (config.isUseCardClientID() && bc.length() == config.getAccount().getClientCardIdLength() && bc.matches(barcodeMatcher)) {
                    useClientCardId(bc);
                } else {
                    findAndProcessShopItem(bc);
                }
            }
            // The buffer is cleared at once, but scannerBlock stays true for 4000 ms on a separate
            // thread, so a repeat scan in that window is ignored. An interrupt only ends the wait
            // early.
            barcode.delete(0, barcode.length());

            new Thread(() -> {
                try {
                    Thread.sleep(4000);
                } catch (InterruptedException e) {
                }
                scannerBlock = false;
            }).start();

            return;

        } else {
            // Reached when the screen is not a barcode listener or the buffer is empty. The
            // default Enter action runs only in cashier mode, and the block is then lifted at
            // once.
            if (config.getRunMode() == XmlRunMode.cashier) {
                doDefaultEnterOperation();
            }
        }
        scannerBlock = false;
        barcode.delete(0, barcode.length());
    }

    /**
     * Gives the basket an order number if it has none: today's order count plus 1 is passed with
     * the current time to createLongOrderNumber. The short number is the encoded order number
     * without its first character.
     */
    private void processCofixLoyalty(String scannedCode) {
        Main.logger.debug("Cofix loyalty program");
        // Если не создан уже новый
        if (basketModel.getOrderNumber() == null) {
            Date now = new Date();
            int dayCounter = paysManager.getTodayTodayOrders(now) + 1 ;
            basketModel.setOrderNumber(paysManager.createLongOrderNumber(now, dayCounter));
            basketModel.setShortNumber(PaysManager.encodeNewOrder(basketModel.getOrderNumber()).substring(1));
        }

        ctm.tryAuth(scannedCode);
    }


    private void processLoyaltyCard(String scannedCode) {

        Main.logger.debug("Go to loyalty program");


            // On BasePayTypeChooseScreen the scan is ignored. Elsewhere the QR check runs in the
            // background, and doAfterShowing runs on success whatever Boolean is returned.
            if (!(this instanceof BasePayTypeChooseScreen)) {
                BackgroundOperation.runBackground(new BackgroundOperation<Boolean>() {
                    @Override
                    public Boolean run() throws Exception {
                        return loyaltyMan.checkQR(scannedCode, this);
                    }

                    @Override
                    public void success(Boolean value) {
                        System.err.println("Success");
                        doAfterShowing();
                    }

                    @Override
                    public void exception(Exception e) {
                        System.err.println("Exception");
                    }
                }, true);
        }

    }

    /**
     * The order number is the text after the first 10 characters. If coffeeMaker reports the order
     * as already in progress, nothing is requested. A null response or result also does nothing. A
     * TransactionException is logged and its message is shown.
     */
    private void processGetOrderQRCode(String scannedCode) {
        String orderNumber = scannedCode.substring(10);
        try {
            if (coffeeMaker.isNotCookingCurrentOrder( orderNumber)) {
                GetOneShopOrderRequest requestGetOrder = new GetOneShopOrderRequest(paysManager.getProfileId())
                        .setOrderNumber(orderNumber);
                GetOneShopOrderResponse orderResponse =
                        (GetOneShopOrderResponse) transactionManager.sendRequest(requestGetOrder);
                if (orderResponse != null && orderResponse.result != null) {
                    // Any filling status other than "not_filling" means the drink was already
                    // made, so no payment screen opens.
                    if (orderResponse.result.filling != null && !"not_filling".equals(orderResponse.result.filling.fillingStatus.slug)) {
                        MessageBox.show("", TextResources.getString("msg.coffee.was.cooked.earlier"), BoxButton.getBtnOk());
                    } else {
                        List<AbstractShopBasketItem> basket = new ArrayList<>();
                        // Products whose offer_id has no local item details are left out of the
                        // basket. The server sum is still used as the total.
                        for (OrderStatusResponse.Product product : orderResponse.result.products) {
                            DtoShopItemDetails dsi = shopManager.getItemDetails(product.offer_id);
                            if (dsi != null) {
                                ShopBasketItem sbi = new ShopBasketItem(dsi, product.quantity);
                                basket.add(sbi);
                            }
                        }
                        PaymentContext paymentContext =
                                new PayBasketContext(basket, CurrencyManager.getMainCurrency(),
                                        new BigDecimal(orderResponse.result.sum), BigDecimal.ZERO);
                        CashPaidContext context =
                                new CashPaidContext(paysManager.getCreditPayMethod(), paymentContext, orderNumber,
                                        orderNumber, new BigDecimal(orderResponse.result.sum), BigDecimal.ZERO, new ArrayList<>(),
                                        new BigDecimal(orderResponse.result.sum), null, null, "", "",
                                        new BigDecimal(orderResponse.result.discount_sum), true);
                        navigator.navigateTo(TsoScreen.paidByCash, context);
                    }
                }
            } else {
                Main.logger.debug("The same qr-code. Continue working");
            }

        } catch (TransactionException e) {
            Main.logger.error("Error during cooking coffee from app {}", e.getLocalizedMessage());
            MessageBox.show("", TextResources.getServerString(e.getLocalizedMessage()), BoxButton.getBtnOk());

        }
    }

    /**
     * The 23-character check uses bc, which is trimmed, but the date and the vending screen's raw
     * barcode come from the untrimmed buffer. This method therefore depends on running before
     * onEnterPressed clears that buffer.
     */
    protected void findAndProcessShopItem(String bc) {
        MainFrame.getInstance().hideAllPopups();
        SplashScreenActivator.closeBannerAndSlider();
        Main.logger.debug("Go to search shop item by barcode");
        // Vending lookups are used on vending screens, in mini-market mode, or whenever vending is
        // configured.
        boolean isVendingScreen = this instanceof BaseVendingScreen || config.isMiniMarket() || (config.getVending() != null && !config.getVending().isEmpty());
        DtoShopItemDetails item = null;
        boolean isBarcodeExpDate = bc.length() == BARCODE_WITH_DATE_LENGTH;
        if (isBarcodeExpDate) {
            item = shopManager.getItemByBarcode(bc.substring(0, bc.length() - 6), isVendingScreen);
        } else {
            item = shopManager.getItemByBarcode(bc, isVendingScreen);
        }
        // Vending screens get the item, which may be null, with no expiry check. The raw text is
        // passed only for dated codes, and null otherwise.
        if (this instanceof BaseVendingScreen) {
            ((BaseVendingScreen) this).processScannedItem(item, isBarcodeExpDate ? barcode.toString() : null);
        } else {
            boolean addIsPossible = true;
            if (isBarcodeExpDate) {
                Date expireTime;
                String date = barcode.substring(barcode.length() - 6);
                try {
                    expireTime = sdf.parse(date);
                    // The parsed date is the start of that day, so an item dated today is already
                    // rejected as expired.
                    if (expireTime != null && expireTime.before(new Date())) {
                        MessageBox.show(TextResources.getString("captions.error"),
                                TextResources.getString("captions.error.expiration.date.incorrect"),
                                BoxButton.getBtnOk());
                        notificator.addNotification(LogDeviceRequest.Source.vending,
                                LogDeviceRequest.Event.warning_mode,
                                LogDeviceRequest.Condition.expired_item_scanned);
                        addIsPossible = false;
                    }
                } catch (Exception e) {
                    Main.logger.error("Date parsing error");
                }
            }
            if (addIsPossible) shopItemBarcodeRead(bc, item);
        }
    }

    /**
     * Does nothing on screens without the client-id field. Where the field exists,
     * btn.applyClientId must exist too, because it is enabled and clicked without a null check.
     */
    private void useClientCardId(String bc) {
        UiTextField clientId = (UiTextField) getByIdWithNull(EDIT_CLIENT_ID_CARD); // Проинициализировали нашим сканом
        if (clientId != null) {
            clientId.setText(bc);
            clientId.repaint();
            GlobalData.currentClientId = bc;
            getById("btn.applyClientId").setEnabled(true);  // Тут мы включаем кнопку и нажимаем её
            ((UiButton)getById("btn.applyClientId")).doClick();
        }
    }

    /**
     * Checked both by onEscapePressed and by the inactivity action. BaseVendingScreen returns
     * false.
     */
    protected boolean canExitFromScreen() {
        return true;
    }

    /**
     * Этот метод - универсальное проявление нашего желания вернуться "на главную"
     */
    @Override
    public void onEscapePressed() {
        // The banner is closed even when the screen refuses to exit.
        SplashScreenActivator.closeBannerAndSlider();
        if (canExitFromScreen()) {
            navigator.navigateHome();
        }
    }

    /**
     * While a popup is shown or the screen refuses to exit, the action re-arms itself for the same
     * period. It keeps retrying until it can go home or leaveScreen removes it.
     */
    protected class GoHomeOnInactivityAction implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            if ((!UiPopupBox.isPopupDisplayed()) && canExitFromScreen()) {
                navigator.navigateHome();
            } else {
                inactivityTimer.addTimer(inactivityGoHomePeriod, false, inactivityAction);
            }
        }
    }

    /**
     * Empty hook. This class calls it after a successful background loyalty QR check.
     */
    public void doAfterShowing() {
    }

}
