/*
 * Shows the items of a paid order for refund and sends the refund either to a card-refund screen
 * or through a cash refund with printing. showScreen loads the context's items into
 * RefundOrderModel, which marks every row selected. Three companion text models listen to it and
 * derive the piece count, discount total and amount total of the selected rows. The Enter
 * operation picks the card or cash path by comparing the context's pay method with the credit pay
 * method. The cash path prints a plain or fiscal refund document first; only after that does it
 * run the refund in the background, store the fiscal receipt data, commit the refund order and
 * return to the orders list.
 */
package net.garvetra.tso.ui.screens;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.config.jaxb.pays.XmlPayMethod;
import net.garvetra.tso.core.AcquiringManager;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.PaysManager;
import net.garvetra.tso.core.ShiftManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.req.SyncOrdersRequest;
import net.garvetra.tso.hw.print.FiscalPrinter;
import net.garvetra.tso.hw.print.PrintException;
import net.garvetra.tso.hw.print.PrintManager;
import net.garvetra.tso.ui.BackgroundOperation;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiModel;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.model.DefaultScrollableModel;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.model.UiTextModel;
import net.garvetra.tso.ui.screens.context.CheckOrderContext;
import net.garvetra.tso.ui.screens.context.OrdersViewContext;
import net.garvetra.tso.ui.screens.context.RefundCardContext;
import net.garvetra.tso.ui.screens.context.RefundContext;
import net.garvetra.tso.ui.screens.models.orders.OrderProductItem;

public class RefundScreen extends BaseScreen<RefundContext> implements ModelDataListener {

    /**
     * List model bound to the screen; the screen listens to it so that selection changes
     * re-evaluate the refund button.
     */
    @UiModel
    private RefundOrderModel refundModel;

    @UiPanelComponent(id = "btn.refund")
    private UiButton btnRefund;
    @UiPanelComponent(id = "btn_current_order")
    private UiLabel btnCurrentOrder;

    @UiAutowire
    private PaysManager paysManager;
    @UiAutowire
    private ShiftManager shiftManager;
    @UiAutowire
    private PrintManager printManager;
    @UiAutowire
    private AcquiringManager acquiring;

    /**
     * Order id and pay method are copied from the context on each showScreen; the cash path and
     * doRefund read these fields rather than the context.
     */
    private String orderId;
    private XmlPayMethod method;

    public RefundScreen() {
        super(UiResources.getPanel("screen.refundOrder"), TsoScreen.refundOrder);

        // The refund button shares its logic with the Enter key, so both go through the enabled
        // check in doDefaultEnterOperation.
        btnRefund.addActionListener(e -> doDefaultEnterOperation());
        refundModel.addModelDataListener(this);

        ((UiButton)getById("btn_catalog")).addActionListener(e -> navigator.navigateHome());
        ((UiLabel)getById("btn_orders")).addActionListener(e -> navigator.navigateTo(TsoScreen.orders, new OrdersViewContext()));

        btnCurrentOrder.addActionListener(e -> {
            // The full order number is expected as "first|second": for example "12|34" gives the
            // tokens "12" and "34" for CheckOrderContext. With no '|' the tokens[1] access throws
            // ArrayIndexOutOfBoundsException.
            String[] tokens = context.getFullOrderNumber().split("\\|");
            navigator.navigateTo(TsoScreen.checkOrder, new CheckOrderContext(tokens[0],tokens[1]));
        });
    }

    @Override
    public void modelDataChanged(ModelChangedEvent e) {
        // flag 2: the selection has changed
        if ((e.getWhatChanged() & ModelChangedEvent.CHANGED_STATE) != 0)
            updateGoButton();
    }

    /**
     * Refunding is allowed only while at least one row is selected; since setItems selects every
     * row, this matches the order having any items.
     */
    private void updateGoButton() {
        btnRefund.setEnabled(!refundModel.selected.isEmpty());
    }

    @Override
    protected void doDefaultEnterOperation() {

        // A disabled button also blocks the Enter key, so an order with no items never reaches
        // either refund path.
        if (btnRefund.isEnabled()) {

            // The card path is chosen only when the order's pay method equals the credit pay
            // method; every other method goes to the cash path.
            if (context.getPayMethod().equals(paysManager.getCreditPayMethod()))
                refundOrderByCard();
            else
                refundOrderByCash();
        }
    }

    @Override
    protected boolean isBackAndHomeExists() {
        return false;
    }

    @Override
    public boolean isSearchActive() {
        return false;
    }

    @Override
    protected boolean isBasketActive() {
        return false;
    }

    @Override
    public void showScreen(RefundContext context) {

        super.showScreen(context);

        refundModel.setItems(context.getItems());
        orderId = context.getOrderId();
        method = context.getPayMethod();

        btnCurrentOrder.setText(context.getOrderId());

        // Needed because setItems fires only CHANGED_DATA, which modelDataChanged ignores; without
        // this call the button would keep its state from the previous order.
        updateGoButton();
        revalidateRecursive();

        // The screen is filled first and the shift is checked afterwards; a closed or expired
        // shift shows an error and leaves the screen.
        if (!shiftManager.isShiftOpened() || shiftManager.isShiftExpired()) {

            MessageBox.show(
                    TextResources.getString("captions.error"),
                    TextResources.getString("msg.shift_closed"),
                    BoxButton.getBtnOk());
            // Navigation back is posted to the event queue rather than done inline, so it runs
            // after showScreen has returned to its caller.
            SwingUtilities.invokeLater(() -> navigator.navigateBack());
        }
    }

    @Override
    public RefundContext getCurrentContext() {
        return context;
    }

    /**
     * Confirms with the user, insists on a full refund and hands the order to the card-refund
     * screen; no card transaction is made here.
     */
    private void refundOrderByCard() {

        if (MessageBox.show(
                "",
                TextResources.getString("msg.want.refund.by_card"),
                BoxButton.getBtnYes(TextResources.getString("messageBox.ok")),
                BoxButton.getBtnNo(TextResources.getString("messageBox.cancel")))
            == BoxButton.BoxButtonType.yes ) {

            // Partial refunds are rejected: the number of selected rows must equal the number of
            // items.
            if (refundModel.selected.size() != refundModel.items.size()) {

                MessageBox.show(
                        TextResources.getString("captions.error"),
                        TextResources.getString("msg.cashier.refund_not_complete"),
                        BoxButton.getBtnOk());
                return;
            }

            // The locally stored order supplies the RRN checked below and is passed on to the
            // card-refund screen.
            final SyncOrdersRequest.OrderInfo order = paysManager.getLocalOrder(orderId);

            // without an RRN the card refund is impossible, so offer a cash refund instead
            if (order.rrn == null || order.rrn.isEmpty()) {

                MessageBox.show(
                        TextResources.getString("captions.error"),
                        TextResources.getString("msg.cashier.refund.no_rrn"),
                        BoxButton.getBtnOk());
                // Posted rather than called directly, so the cash confirmation opens only after
                // this handler has returned.
                SwingUtilities.invokeLater(() -> refundOrderByCash());
                return;
            }

            navigator.navigateTo(
                    TsoScreen.refundCardPayment,
                    new RefundCardContext(
                            context.getOrderId(),
                            context.getFullOrderNumber(),
                            context.getPayMethod(),
                            context.getItems(),
                            order));
        }

    }

    /**
     * Confirms with the user, insists on a full refund, prints the refund document and then
     * records the refund through doRefund.
     */
    private void refundOrderByCash() {

        if (MessageBox.show(
                "",
                TextResources.getString("msg.want.refund.by_cash"),
                BoxButton.getBtnYes(TextResources.getString("messageBox.ok")),
                BoxButton.getBtnNo(TextResources.getString("messageBox.cancel")))
                == BoxButton.BoxButtonType.yes ) {

            if (refundModel.selected.size() != refundModel.items.size()) {

                MessageBox.show(
                        TextResources.getString("captions.error"),
                        TextResources.getString("msg.cashier.refund_not_complete"),
                        BoxButton.getBtnOk());
                return;
            }

            final SyncOrdersRequest.OrderInfo order = paysManager.getLocalOrder(orderId);

            final Map<String,String> fields = new HashMap<>();
            // The same field map, filled from the local order, is given to whichever print branch
            // runs below.
            paysManager.fillOrderFields(order, fields);

            // Outside fiscal mode, a plain "order.refund" document is printed with the pay method
            // title added. The refund then runs with no receipt, so no fiscal fields are stored
            // for it.
            if (!printManager.isInFiscalMode()) {

                fields.put("order.paytype", method.getTitle());
                printManager.printDocument("order.refund", fields);
                doRefund(order, null);

            } else {

                // In fiscal mode the whole order sum is refunded as cash on the fiscal printer.
                // The refund itself starts only from the success callback, so a print failure
                // leaves the order unrefunded.
                printManager.printRefund(
                        true,
                        order.sum,
                        FiscalPrinter.PaymentType.cash,
                        paysManager.createRefundReceipt(order),
                        fields, new PrintManager.ReceiptListener<PrintManager.ReceiptResult>() {

                    @Override
                    public void success(PrintManager.ReceiptResult result) {

                        doRefund(order, result);
                    }

                    @Override
                    public void error(PrintException x) {
                        // The error box is opened through invokeLater so that it is shown on the
                        // Swing event thread.
                        SwingUtilities.invokeLater(() -> MessageBox.show(TextResources.getString("captions.error"),
                                printManager.getErrorMessageByType(x), BoxButton.getBtnOk()));
                    }
                });
            }
        }
    }

    /**
     * Runs paysManager.refundOrder off the event thread; the refund order number it returns is
     * then used to attach fiscal receipt data and to commit the order.
     */
    private void doRefund(final SyncOrdersRequest.OrderInfo order, final PrintManager.ReceiptResult receipt) {

        BackgroundOperation.runBackground(
            new BackgroundOperation<String>() {
                @Override
                public String run() throws Exception {

                    return paysManager.refundOrder(
                            order,
                            method);
                }

                @Override
                public void success(String refundOrderNumber) {
                    // Receipt data is stored before commitOrder, so the committed refund order
                    // already carries the receipt number, fiscal document and fiscal sign; receipt
                    // is null on the non-fiscal path.
                    if (receipt != null)
                        paysManager.setOrderKKMFields(
                                refundOrderNumber,
                                receipt.getReceiptNumber(),
                                receipt.getFiscalDocument(),
                                receipt.getFiscalSign());

                    paysManager.commitOrder(refundOrderNumber);
                    // On success the navigator returns to the orders screen rather than just to
                    // the previous screen.
                    navigator.navigateBack(TsoScreen.orders);
                }

                @Override
                public void exception(Exception x) {
                    // A failed refund only reports the error; the screen stays open and nothing is
                    // committed.
                    MainFrame.displayErrorMessage("Refund", x);
                }
            }
        );

    }

    /**
     * Read-only list of the order's items. Every row is selected when the items are set, and the
     * index set is read directly by the outer screen and by the companion text models.
     */
    @UiModel("refund.list")
    public static class RefundOrderModel extends DefaultScrollableModel {

        private static final String SPIN_PLUS = "spin_plus";
        private static final String SPIN_MINUS = "spin_minus";
        private static final String LABEL_TOTAL_AMOUNT = "label.total.amount";
        private static final String LABEL_DISCOUNT = "label.discount";
        private static final String LABEL_AMOUNT_WITHOUT_DSCNT = "label.amount.without.dscnt";
        private static final String LABEL_TAX = "label.tax";
        private static final String LABEL_AMOUNT = "label.amount";
        private static final String LABEL_COUNT = "label.count";
        private static final String LABEL_NAME = "label.name";
        private static final String LABEL_ARTICLE = "label.article";


        private List<OrderProductItem> items;
        /**
         * Holds row indices into items, not item objects, so it is only meaningful for the current
         * items list.
         */
        private Set<Integer> selected =new HashSet<>();
        private NumberFormat currencyFormat = CurrencyManager.getCurrencyFormat(CurrencyManager.getMainCurrency());


        /**
         * Replacing the items resets the selection to every index (three items give {0, 1, 2}) and
         * then notifies listeners with CHANGED_DATA.
         */
        public void setItems(List<OrderProductItem> items) {
            this.items = items;
            selected.clear();
            for (int i=0;i<items.size();i++)
                selected.add(i);
            fireModelChanged(ModelChangedEvent.CHANGED_DATA);
        }

        @Override
        public int getTotalItems() {
            // Reports zero rows before the first setItems, so the list can render empty.
            return items == null ? 0 : items.size();
        }

        @Override
        public void prepareComponent(int nItem, UiComponent component) {

            final TsoPanel panel = (TsoPanel) component;


            final UiLabel labelArticle = (UiLabel)panel.getById(LABEL_ARTICLE);
            final UiLabel labelName = (UiLabel)panel.getById(LABEL_NAME);
            final UiLabel labelCount = (UiLabel)panel.getById(LABEL_COUNT);
            final UiLabel labelAmount = (UiLabel)panel.getById(LABEL_AMOUNT);
            final UiLabel labelTax = (UiLabel)panel.getById(LABEL_TAX);
            final UiLabel labelWithoutDiscnt = (UiLabel)panel.getById(LABEL_AMOUNT_WITHOUT_DSCNT);
            final UiLabel labelDiscount = (UiLabel)panel.getById(LABEL_DISCOUNT);
            final UiLabel labelTotalAmount = (UiLabel)panel.getById(LABEL_TOTAL_AMOUNT);

            // The quantity spin buttons are disabled on every row, so the refund always covers the
            // stored quantities.
            panel.getById(SPIN_MINUS).setEnabled(false);

            panel.getById(SPIN_PLUS).setEnabled(false);

            OrderProductItem item = items.get(nItem);

            labelArticle.setText(item.getArticle());
            labelName.setText(item.getName());
            labelCount.setText("" + item.getQuantity());
            labelAmount.setText(currencyFormat.format(item.getBasePrice()));
            labelTax.setText(item.getTaxRate() + "%");

            // Row totals are unit price times quantity. For example, base price 100, price 80 and
            // quantity 2 give 200 without discount, 160 in total and 40 of discount.
            BigDecimal totalBasePrice = item.getBasePrice().multiply(item.getQuantity());

            labelWithoutDiscnt.setText(
                    currencyFormat.format(totalBasePrice));
            BigDecimal totalAmount = item.getPrice().multiply(item.getQuantity());
            labelTotalAmount.setText(
                    currencyFormat.format(totalAmount));

            BigDecimal discountAmount = totalBasePrice.subtract(totalAmount);

            labelDiscount.setText(currencyFormat.format(discountAmount));
        }

        /**
         * Row state needs no refresh because nothing on a row can be changed.
         */
        @Override
        public void updateComponentState(int nItem, UiComponent component) {

        }
    }

    /**
     * Text model showing the total piece count of the selected rows; it re-announces every change
     * of the refund list.
     */
    @UiModel("refund.list.count")
    public static class RefundItemsModel extends DefaultUiModel implements UiTextModel, ModelDataListener {

        private RefundOrderModel model;

        public RefundItemsModel(RefundOrderModel model) {

            this.model = model;
            model.addModelDataListener(this);
        }

        @Override
        public void modelDataChanged(ModelChangedEvent e) {

            // getText computes the count on demand, so this method only forwards the change to its
            // own listeners.
            fireModelChanged(ModelChangedEvent.CHANGED_DATA);
        }

        @Override
        public String getText() {
            int n=0;
            for (int nItem : model.selected) {

                OrderProductItem i = model.items.get(nItem);
                // intValue truncates fractional quantities, so quantities of 2 and 1.5 add up to
                // 3.
                n+=i.getQuantity().intValue();
            }
            // Appends a fixed unit suffix to the count.
            return ""+n+" шт.";
        }
    }

    /**
     * Text model showing the total discount of the selected rows in the main currency; the result
     * is cached in text and rebuilt on each change of the refund list.
     */
    @UiModel("refund.list.discount")
    public static class RefundDiscountModel extends DefaultUiModel implements UiTextModel, ModelDataListener {

        private RefundOrderModel model;
        /**
         * Starts empty and stays empty until the refund list fires its first change.
         */
        private String text= "";
        private CurrencyManager currencyManager;
        private NumberFormat fmt= CurrencyManager.getCurrencyFormat(CurrencyManager.getMainCurrency());

        public RefundDiscountModel(RefundOrderModel model) {
            currencyManager= Main.findService(CurrencyManager.class);
            this.model= model;
            model.addModelDataListener(this);
        }

        @Override
        public void modelDataChanged(ModelChangedEvent e) {
            recalcDiscount();
            fireModelChanged(ModelChangedEvent.CHANGED_DATA);
        }

        private void recalcDiscount() {

            BigDecimal amount= BigDecimal.ZERO;

            for (int nItem: model.selected)
            {
                OrderProductItem i= model.items.get(nItem);
                // Each row adds (base price − price) × quantity, converted from the item's
                // currency to the main currency before summing. For an item already in the main
                // currency, (100 − 80) × 2 adds 40.
                amount= amount.add(
                        currencyManager.convert(
                                i.getCurrency(),
                                CurrencyManager.getMainCurrency(),
                                i.getBasePrice().subtract(i.getPrice()).multiply(i.getQuantity())));
            }
            text= fmt.format(amount);
        }

        @Override
        public String getText() {
            return text;
        }
    }

    /**
     * Text model showing the amount due for the selected rows: price times quantity, converted to
     * the main currency and summed, then cached and rebuilt in the same way as the discount model.
     */
    @UiModel("refund.list.amount")
    public static class RefundAmountModel extends DefaultUiModel implements UiTextModel, ModelDataListener {

        private RefundOrderModel model;
        private String text= "";
        private CurrencyManager currencyManager;
        private NumberFormat fmt= CurrencyManager.getCurrencyFormat(CurrencyManager.getMainCurrency());

        public RefundAmountModel(RefundOrderModel model) {
            currencyManager= Main.findService(CurrencyManager.class);
            this.model= model;
            model.addModelDataListener(this);
        }

        @Override
        public void modelDataChanged(ModelChangedEvent e) {
            // The text is recalculated before listeners are notified, so they read the new value.
            recalcAmount();
            fireModelChanged(ModelChangedEvent.CHANGED_DATA);
        }

        private void recalcAmount() {
            BigDecimal amount= BigDecimal.ZERO;

            for (int nItem: model.selected)
            {
                OrderProductItem i= model.items.get(nItem);
                amount= amount.add(
                        currencyManager.convert(
                                i.getCurrency(),
                                CurrencyManager.getMainCurrency(),
                                i.getPrice().multiply(i.getQuantity())));
            }
            text= fmt.format(amount);
        }

        @Override
        public String getText() {
            return text;
        }
    }
}
