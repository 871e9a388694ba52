/*
 * Lets a cashier enter the cash a customer hands over and shows the change due before a cash
 * payment is sent. showScreen must run first, because it builds the currency formatter and loads
 * the amount due into the total model. Every later keystroke, denomination button or backspace
 * goes through setAccepted, which rewrites the text field, recomputes the change and decides
 * whether the forward button is enabled. The forward button, or Enter while that button is
 * enabled, hands the accepted sum to the pays manager on a background thread.
 */
package net.garvetra.tso.ui.screens;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParseException;

import net.garvetra.tso.core.ContentManager;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.PaysManager;
import net.garvetra.tso.ui.BackgroundOperation;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiModel;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.annotations.UiTsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiTextField;
import net.garvetra.tso.ui.events.KeyboardListener;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.model.UiTextModel;
import net.garvetra.tso.ui.screens.context.CashPaidContext;
import net.garvetra.tso.ui.screens.context.PayBasketContext;
import net.garvetra.tso.ui.screens.context.PaymentContext;
import net.garvetra.tso.ui.screens.context.PaymentMethodContext;
import net.garvetra.tso.ui.screens.models.BasketModel;

@UiTsoPanel("screen.cashChange")
public class CashChangeScreen extends BaseScreen<PaymentMethodContext>
        implements KeyboardListener, ActionListener, PaymentHeaderScreen {

    private static final String PAYS_KEYPAD = "panel.keyboard";

    /**
     * Null until showScreen runs; proceedWithPayment reads its payment context.
     */
    private PaymentMethodContext context;
    @UiAutowire
    private ContentManager contentManager;

    @UiPanelComponent(id = "label.takeFromClient")
    private UiTextField takeFromClient;

    @UiPanelComponent(id = "btn.goForward")
    private UiButton btnNext;

    @UiPanelComponent(id = "btn.goBack")
    private UiButton btnBack;

    @UiPanelComponent(id = "btn.noChange")
    private UiButton btnNoChange;

    @UiModel
    private CashChangeTotalAmountModel cashTotalAmountModel;
    @UiModel
    private CashChangeTotalChangeModel cashChangeTotalChangeModel;
    @UiModel
    private BasketModel basketModel;

    @UiAutowire
    private PaysManager paysManager;
    @UiAutowire
    private CurrencyManager currencyManager;

    /**
     * Built per payment in showScreen from the context's currency. setAccepted formats with it and
     * getValue parses the field back through it, so the text field itself is where the accepted
     * sum is stored.
     */
    private NumberFormat formatter;

    public CashChangeScreen() {
        super(TsoScreen.cashierChange);

        new KeypadHelper(this, getPanel(PAYS_KEYPAD));

        btnBack.addActionListener((ActionListener) e -> navigator.navigateBack());
        btnNext.addActionListener((ActionListener) e -> proceedWithPayment());

        // Shared by the denomination buttons: each button's action command holds its face value,
        // which is added to the sum parsed from the field, e.g. 200 accepted plus the 500 button
        // gives 700.
        ActionListener addAmount = (ActionListener) e -> {
            BigDecimal v = getAccepted();
            BigDecimal bd = new BigDecimal(e.getActionCommand());
            setAccepted(v.add(bd));
        };

        ((UiButton) getById("btn.100")).setActionCommand("100");
        ((UiButton) getById("btn.200")).setActionCommand("200");
        ((UiButton) getById("btn.500")).setActionCommand("500");
        ((UiButton) getById("btn.1000")).setActionCommand("1000");

        ((UiButton) getById("btn.100")).addActionListener(addAmount);
        ((UiButton) getById("btn.200")).addActionListener(addAmount);
        ((UiButton) getById("btn.500")).addActionListener(addAmount);
        ((UiButton) getById("btn.1000")).addActionListener(addAmount);

        // showScreen sets this button's action command to the amount due, so pressing it replaces
        // the accepted sum with exactly that amount and leaves zero change.
        btnNoChange.addActionListener((ActionListener) e -> {
            BigDecimal bd = new BigDecimal(e.getActionCommand());
            setAccepted(bd);
        });
    }

    @Override
    public void showScreen(PaymentMethodContext context) {
        super.showScreen(context);
        this.context = context;

        PaymentContext pCtx = context.getPaymentContext();

        // The formatter must exist before setAccepted below, which formats through it; the minimum
        // fraction digits make whole sums show the currency's decimals, e.g. 5 as 5.00 for a
        // two-digit currency.
        formatter = CurrencyManager.getCurrencyFormat(context.getPaymentContext().getCurrency());
        formatter.setMinimumFractionDigits(context.getPaymentContext().getCurrency().getDefaultFractionDigits());

        // The amount due is the payment amount minus the bonus, e.g. 400 with a bonus of 50 gives
        // 350; the same figure feeds the total model below.
        btnNoChange.setActionCommand(pCtx.getAmount().subtract(pCtx.getBonusAmount()).toString());

        cashTotalAmountModel.setTotalAmount(pCtx.getAmount().subtract(pCtx.getBonusAmount()));
        cashTotalAmountModel.fireModelChanged(ModelChangedEvent.CHANGED_DATA);

        cashChangeTotalChangeModel.setTotalChange(BigDecimal.ZERO);
        cashTotalAmountModel.fireModelChanged(ModelChangedEvent.CHANGED_DATA);

        // Resets the field and recomputes the change and the forward button against the new total.
        setAccepted(BigDecimal.ZERO);

        revalidateRecursive();
    }

    /**
     * Text the formatter cannot parse counts as zero instead of raising an error.
     */
    private BigDecimal getValue(String text) {
        try {
            return new BigDecimal(formatter.parse(text).toString());
        } catch (ParseException e) {
            return BigDecimal.ZERO;
        }
    }

    @Override
    public PaymentMethodContext getCurrentContext() {
        return null;
    }

    @Override
    public void onBackspace() {
        // Dividing by ten removes the last typed digit but keeps it as a fraction, e.g. 123
        // becomes 12.3 rather than 12.
        setAccepted(getAccepted().divide(new BigDecimal(10)));
    }

    private BigDecimal getAccepted() {
        return getValue(takeFromClient.getText());
    }

    private BigDecimal getAcceptedCash() {
        return getAccepted();
    }

    @Override
    public void onCharacterTyped(char ch) {
        if (Character.isDigit(ch)) {
            int digit = Character.digit(ch, 10);
            BigDecimal a = getAccepted();
            // The bound is the largest long divided by ten, so a*10 + digit stays within long
            // range and further digits are ignored once it is reached; longValue also drops any
            // fraction, e.g. 12 followed by 3 gives 12*10+3 = 123.
            if (a.compareTo(new BigDecimal(922337203685477580l)) < 0) {
                long v = a.multiply(new BigDecimal(10)).longValue() + digit;
                setAccepted(new BigDecimal(v));
            }
        }
    }

    /**
     * This is the single place that keeps the field, the change model and the forward button in
     * step with the accepted sum v.
     */
    private void setAccepted(BigDecimal v) {

        BigDecimal value = v;
        takeFromClient.setText(formatter.format(value));
        takeFromClient.repaint();

        BigDecimal a = cashTotalAmountModel.getTotalAmount();

        cashTotalAmountModel.fireModelChanged(ModelChangedEvent.CHANGED_DATA);

        // Calculating the change
        if (v.compareTo(a) > 0) {
            // Change is never negative: with 350 due and 500 accepted it is 150, and any sum up to
            // 350 leaves it at zero.
            cashChangeTotalChangeModel.setTotalChange(value.subtract(cashTotalAmountModel.getTotalAmount()));
        } else {
            cashChangeTotalChangeModel.setTotalChange(BigDecimal.ZERO);
        }

        // setTotalChange does not notify listeners, so this explicit fire is what refreshes the
        // change display.
        cashChangeTotalChangeModel.fireModelChanged(ModelChangedEvent.CHANGED_DATA);

        // Forward needs the full amount due, or, for a basket holding one item with a coupon, any
        // non-negative sum.
        btnNext.setEnabled(v.compareTo(a) >= 0 ||
                basketModel.isCouponAdded() && basketModel.getTotalQuantity() == 1.0 &&
                        v.compareTo(BigDecimal.ZERO) >= 0);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Applies the same addition as the denomination listener, for action events delivered to
        // the screen itself.
        BigDecimal v = getAccepted();
        BigDecimal bd = new BigDecimal(e.getActionCommand());
        setAccepted(v.add(bd));
    }

    @Override
    public void onEnterPressed() {
        // Enter goes through the button, so it follows the same enabled rule and listener as a
        // click.
        if (btnNext.isEnabled()) {
            btnNext.doClick();
        }
    }

    protected void proceedWithPayment() {

        BackgroundOperation.runBackground(new BackgroundOperation<CashPaidContext>() {

            @Override
            public CashPaidContext run() throws Exception {
                // The accepted sum, not the amount due, is sent as the cash paid.
                return CashChangeScreen.this.paysManager.payByCash(CashChangeScreen.this.context.getPaymentContext(), getAcceptedCash());
            }

            @Override
            public void success(CashPaidContext bill) {
                // Navigation happens before the basket is cleared, and only basket payments clear
                // anything.
                CashChangeScreen.this.navigator.navigateTo(TsoScreen.paidByCash, bill);
                if (CashChangeScreen.this.context.getPaymentContext() instanceof PayBasketContext) {
                    ((PayBasketContext) CashChangeScreen.this.context.getPaymentContext()).clearBasket();
                }
            }

            @Override
            public void exception(Exception e) {
                // Any failure shows the error and returns to the home screen.
                MainFrame.displayErrorMessage("Pay by cash", e);
                CashChangeScreen.this.navigator.navigateHome();
            }
        });

    }

    /**
     * Holds the amount due, and setTotalAmount notifies listeners, including the change model that
     * listens to this one. Its text uses the main currency's format, not the payment's.
     */
    @UiModel("cash.change.total.amount")
    public static class CashChangeTotalAmountModel extends DefaultUiModel implements UiTextModel {

        private BigDecimal totalAmount = BigDecimal.ZERO;
        NumberFormat formatter = CurrencyManager.getCurrencyFormat(CurrencyManager.getMainCurrency());

        @Override
        public String getText() {
            return formatter.format(totalAmount);
        }

        public BigDecimal getTotalAmount() {
            return totalAmount;
        }

        public void setTotalAmount(BigDecimal totalAmount) {
            this.totalAmount = totalAmount;
            fireModelChanged(ModelChangedEvent.CHANGED_DATA);
        }
    }

    /**
     * Holds the change. It refires whenever the total-amount model it was built with fires, but
     * setTotalChange does not notify on its own.
     */
    @UiModel("cash.change.total.change")
    public static class CashChangeTotalChangeModel extends DefaultUiModel implements UiTextModel, ModelDataListener {

        private BigDecimal totalChange = BigDecimal.ZERO;
        CashChangeTotalAmountModel cashChangeTotalAmountModel;
        NumberFormat formatter = CurrencyManager.getCurrencyFormat(CurrencyManager.getMainCurrency());

        public CashChangeTotalChangeModel(CashChangeTotalAmountModel cashChangeTotalAmountModel) {
            this.cashChangeTotalAmountModel = cashChangeTotalAmountModel;
            this.cashChangeTotalAmountModel.addModelDataListener(this);
        }

        @Override
        public String getText() {
            return formatter.format(totalChange);
        }

        @Override
        public void modelDataChanged(ModelChangedEvent e) {
            fireModelChanged(ModelChangedEvent.CHANGED_DATA);
        }

        public BigDecimal getTotalChange() {
            return totalChange;
        }

        public void setTotalChange(BigDecimal totalChange) {
            this.totalChange = totalChange;
        }

    }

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
}
