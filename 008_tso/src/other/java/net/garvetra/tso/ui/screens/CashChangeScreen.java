/*
 * Lets the operator enter the cash taken from a customer, either digit by digit through a keypad
 * or by pressing banknote buttons, and then pays by cash. showScreen must run first, because it
 * stores the context whose payment currency every parse and format step reads. The accepted amount
 * is kept only as formatted text in the entry field. Each edit parses that text back to minor
 * units, changes the count, reformats it and enables Next only when it reaches the amount due.
 * Next runs payByCash in the background and opens the paid-by-cash result. The nested
 * BanknotesModel makes one button per banknote of the main currency and forwards its clicks to the
 * screen.
 */
package net.garvetra.tso.ui.screens;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.List;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.core.ContentManager;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.PaysManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.ui.BackgroundOperation;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiModel;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.annotations.UiTsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiTextField;
import net.garvetra.tso.ui.events.KeyboardListener;
import net.garvetra.tso.ui.model.ComponentsCloningModel;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.screens.context.CashPaidContext;
import net.garvetra.tso.ui.screens.context.PayBasketContext;
import net.garvetra.tso.ui.screens.context.PaymentContext;
import net.garvetra.tso.ui.screens.context.PaymentMethodContext;
import net.garvetra.tso.ui.screens.context.ProviderEditContext;
import net.garvetra.tso.ui.screens.context.QuickBuyContext;

/**
 * Cash change screen for "pay by cash" operation. There is user required to
 * input amount of cash that was accepted from the client. After that, the app
 * will proceed with the payment.
 *
 * @see net.garvetra.tso.core.PaysManager
 */
@UiTsoPanel("screen.cashChange")
public class CashChangeScreen extends BaseScreen<PaymentMethodContext>
        implements KeyboardListener, ActionListener {
    // Current context.
    private PaymentMethodContext context;

    @UiAutowire
    private ContentManager contentManager;

    /**
     * Holds the formatted amount due, written in showScreen and parsed again in setAccepted for
     * the comparison that enables Next.
     */
    @UiPanelComponent(id = "label.takeFromClient")
    private UiLabel editAmount;

    /**
     * The accepted amount exists only as this field's text, so every keystroke parses it before
     * changing it.
     */
    @UiPanelComponent(id = "edit.amount")
    private UiTextField editAccepted;

    @UiPanelComponent(id = "btn.goForward")
    private UiButton btnNext;

    @UiPanelComponent(id = "btn.goBack")
    private UiButton btnBack;

    @UiAutowire
    private PaysManager paysManager;

    @UiAutowire
    private CurrencyManager currencyManager;

    /**
     * The constructor registers this screen as the model's banknote listener.
     */
    @UiModel("screen.cashChange.banknotes")
    private BanknotesModel banknotesModel;

    /**
     * Creates new {@link TsoScreen#cashierChange cashierChange} screen and
     * connects all necessary components.
     */
    public CashChangeScreen() {
        super(TsoScreen.cashierChange);

        // The helper receives this screen, as KeyboardListener, together with the keypad panel.
        new KeypadHelper(this, getPanel("pays.keypad"));

        // attach main buttons
        this.btnBack.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // just return back to previous screen
                navigator.navigateBack();
            }
        });

        this.btnNext.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                proceedWithPayment();
            }
        });

        // configure breadcrumb
        ((UiLabel) getById("crumbs.group")).addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                navigator.navigateBack();
            }
        });

        // Banknote clicks arrive at this screen's actionPerformed, which adds the note's value to
        // the accepted amount.
        this.banknotesModel.setBanknoteListener(this);
    }

    /**
     * Initializes screen with specified payment processing context.
     *
     * @param context context of payment.
     */
    @Override
    public void showScreen(PaymentMethodContext context) {
        super.showScreen(context);
        // Must be stored before setAccepted(0) below, since setAccepted reads the currency through
        // this context.
        this.context = context;

        PaymentContext pCtx = context.getPaymentContext();
        if (pCtx instanceof ProviderEditContext) {
            ProviderEditContext providerContext = (ProviderEditContext) pCtx;

            ((UiLabel) getById("crumbs.group")).setText(
                    TextResources.getPaysString("group." + providerContext.getProvider().getGroup().getId()));
            ((UiLabel) getById("crumbs.name")).setText(
                    TextResources.getPaysString("provider." + providerContext.getProvider().getId() + ".full"));
            ((UiLabel) getById("crumbs.logo")).setImageIcon(
                    this.contentManager.getContentImage(ContentManager.ContentType.providers, Integer.toString(providerContext.getProvider().getId())));

        } else if (pCtx instanceof PayBasketContext) {
            ((UiLabel) getById("crumbs.group")).setText(TextResources.getString("captions.basket"));
            ((UiLabel) getById("crumbs.name")).setText(TextResources.getString("captions.basket_pay"));
            ((UiLabel) getById("crumbs.logo")).setImageIcon(UiResources.getInstance().loadImage("icon_basket"));

        } else if (pCtx instanceof QuickBuyContext) {
            ((UiLabel) getById("crumbs.logo")).setImageIcon(UiResources.getInstance().loadImage("icon_basket"));
            ((UiLabel) getById("crumbs.group")).setText(TextResources.getString("captions.quick_buy"));
            ((UiLabel) getById("crumbs.name")).setText(((QuickBuyContext) pCtx).getItem().getName());

        } else {
            // Payment contexts other than the three types above are rejected before any amount is
            // shown.
            throw new IllegalArgumentException("Unsupported context");
        }

        NumberFormat fmt = NumberFormat.getCurrencyInstance();
        fmt.setCurrency(pCtx.getCurrency());
        editAmount.setText(fmt.format(pCtx.getAmount()));
        // Resets the entry to zero, so Next stays disabled unless the due amount parses to zero or
        // less.
        setAccepted(0);
        revalidateRecursive();
    }

    /**
     * Turns currency text into a count of minor units. For example, with 2 fraction digits the
     * formatted 12.34 gives 12.34 × 100 = 1234. Math.round absorbs double errors such as
     * 1233.9999. Text that does not parse counts as 0.
     */
    private long getValue(String text) {
        NumberFormat fmt = NumberFormat.getCurrencyInstance();
        fmt.setCurrency(this.context.getPaymentContext().getCurrency());
        try {
            return Math.round(fmt.parse(text).doubleValue() *
                    Math.pow(10, this.context.getPaymentContext().getCurrency().getDefaultFractionDigits()));
        } catch (ParseException e) {
            return 0;
        }
    }

    @Override
    public PaymentMethodContext getCurrentContext() {
        return null;
    }

    @Override
    public void onBackspace() {
        // Integer division drops the last entered digit: 1234 (12.34) becomes 123 (1.23).
        setAccepted(getAccepted() / 10);
    }

    private long getAccepted() {
        return getValue(this.editAccepted.getText());
    }

    private BigDecimal getAcceptedCash() {
        // Rebuilds the decimal from minor units: unscaled 1234 with scale 2 is 12.34.
        return new BigDecimal(BigInteger.valueOf(getAccepted()),
                this.context.getPaymentContext().getCurrency().getDefaultFractionDigits());
    }

    @Override
    public void onCharacterTyped(char ch) {
        if (Character.isDigit(ch)) {
            int value = Character.digit(ch, 10);
            long a = getAccepted();
            // Keeps a × 10 + 9 within long range. The largest allowed a, 922337203685477579, gives
            // 9223372036854775799. Digits typed at or beyond the limit are ignored.
            if (a < Long.MAX_VALUE / 10) {
                setAccepted(a * 10 + value);
            }
        }
    }

    private void setAccepted(long v) {
        NumberFormat fmt = NumberFormat.getCurrencyInstance();
        fmt.setCurrency(this.context.getPaymentContext().getCurrency());
        // Forces trailing zeros, so 500 minor units show as 5.00 rather than 5.
        fmt.setMinimumFractionDigits(this.context.getPaymentContext().getCurrency().getDefaultFractionDigits());
        this.editAccepted.setText(fmt.format(v / Math.pow(10, this.context.getPaymentContext().getCurrency().getDefaultFractionDigits())));
        this.editAccepted.repaint();
        // The due amount is re-parsed from the label rather than read from the context.
        long a = getValue(this.editAmount.getText());
        // An exact amount is enough: accepted 1000 against due 1000 enables Next.
        this.btnNext.setEnabled(v >= a);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // add the value of the pressed banknote to the accepted amount
        long v = getAccepted();
        // The action command is the banknote's decimal string. Scaling it to the main currency's
        // fraction digits makes its unscaled value minor units, for example "50" at scale 2 gives
        // 5000, which is added to v.
        BigDecimal bd = new BigDecimal(e.getActionCommand())
                .setScale(currencyManager.getMainCurrency().getDefaultFractionDigits(), RoundingMode.HALF_EVEN);
        v += bd.unscaledValue().longValue();
        setAccepted(v);
    }

    @Override
    public void onEnterPressed() {
        super.onEnterPressed();
    }

    /**
     * Finishes payment: cash on the table and goes to the
     * {@link TsoScreen#paidByCash cash payment result} screen.
     */
    protected void proceedWithPayment() {
        // The payment runs off the UI thread, and exactly one of success or exception follows.
        BackgroundOperation.runBackground(new BackgroundOperation<CashPaidContext>() {
            @Override
            public CashPaidContext run() throws Exception {
                return paysManager.payByCash(context.getPaymentContext(), getAcceptedCash());
            }

            @Override
            public void success(CashPaidContext bill) {
                // Navigation happens first; a basket payment then has its basket emptied.
                navigator.navigateTo(TsoScreen.paidByCash, bill);
                if (context.getPaymentContext() instanceof PayBasketContext) {
                    ((PayBasketContext) context.getPaymentContext()).clearBasket();
                }
            }

            @Override
            public void exception(Exception e) {
                // On failure the error is shown and the user is sent to the home screen instead of
                // the result.
                MainFrame.displayErrorMessage("Pay by cash", e);
                navigator.navigateHome();
            }
        });
    }

    /**
     * Supplies the clone count and per-clone setup for a cloned button template, one button per
     * banknote.
     */
    @UiModel("screen.cashChange.banknotes")
    static public class BanknotesModel extends DefaultUiModel
            implements ComponentsCloningModel, ActionListener {
        private List<BigDecimal> banknotes;
        /**
         * Looked up when the field is initialised, so the constructor can already use it.
         */
        private CurrencyManager currencyManager = (CurrencyManager)
                Main.findService(CurrencyManager.class);
        private ActionListener listener;

        public BanknotesModel() {
            // The banknote list is read once, for the main currency at construction time.
            this.banknotes = CurrencyManager.getBankNotes(this.currencyManager.getMainCurrency());
        }

        public void setBanknoteListener(ActionListener l) {
            this.listener = l;
        }

        @Override
        public int getCloneCount() {
            return this.banknotes.size();
        }

        @Override
        public void prepareComponent(int n, UiComponent component) {
            UiButton btn = (UiButton) component;
            NumberFormat fmt = NumberFormat.getCurrencyInstance();
            fmt.setCurrency(this.currencyManager.getMainCurrency());
            btn.setText(fmt.format(this.banknotes.get(n)));
            // The plain decimal string becomes the command that the screen parses back into minor
            // units.
            btn.setActionCommand(this.banknotes.get(n).toString());
            // Every button reports to the model, which relays the click to the registered
            // listener.
            btn.addActionListener(this);
        }

        @Override
        public void updateComponentState(int n, UiComponent component) {
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Clicks that arrive before setBanknoteListener has been called are dropped.
            if (this.listener != null) {
                this.listener.actionPerformed(e);
            }
        }
    }
}
