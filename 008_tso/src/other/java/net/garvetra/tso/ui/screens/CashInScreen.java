/*
 * Shows the bank notes inserted into the device as wallet credit, the commission and the amount
 * still needed or left over, and then pays by cash. The constructor looks up services, wires the
 * buttons and registers as the cash-in listener. showScreen stores the payment context, fills the
 * breadcrumb and calls updateAmountAndCommission, which cashInserted calls again after every note.
 * When the context has no amount, the commission is requested from the server in the background on
 * the current credit. Otherwise the amount and commission come from the context.
 * proceedWithPayment pays in the background, deducts the credit on success and opens the result
 * screen. Cash input is enabled on show and disabled on leave.
 */
package net.garvetra.tso.ui.screens;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Currency;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.config.jaxb.pays.XmlPayMethod;
import net.garvetra.tso.core.CashInListener;
import net.garvetra.tso.core.ChangeDispenserManager;
import net.garvetra.tso.core.ContentManager;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.PaysManager;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.WalletManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.TransactionManager;
import net.garvetra.tso.core.server.req.CalcForwardCommisionRequest;
import net.garvetra.tso.core.server.resp.CommissionResponse;
import net.garvetra.tso.hw.cashin.CashInManager;
import net.garvetra.tso.ui.BackgroundOperation;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.screens.context.CashInContext;
import net.garvetra.tso.ui.screens.context.CashPaidContext;
import net.garvetra.tso.ui.screens.context.PayBasketContext;
import net.garvetra.tso.ui.screens.context.PaymentContext;
import net.garvetra.tso.ui.screens.context.ProviderEditContext;
import net.garvetra.tso.ui.screens.context.QuickBuyContext;
import net.garvetra.tso.ui.screens.models.BasketModel;

/**
 * The "cash in" screen: the user inserts bank notes into the device, the
 * screen shows the cashed-in amount and the commission, and then pays.
 */
public class CashInScreen extends BaseScreen<CashInContext> implements CashInListener {

    /**
     * Stores the inner payment context, not the CashInContext passed to showScreen.
     */
    protected PaymentContext context;

    protected BasketModel basketModel = (BasketModel) MainFrame.findModel("app.basket");

    protected ScreenNavigator navigator = (ScreenNavigator) Main.findService(ScreenNavigator.class);

    protected ContentManager contentManager = (ContentManager) Main.findService(ContentManager.class);

    protected CurrencyManager currencyManager = (CurrencyManager) Main.findService(CurrencyManager.class);

    protected WalletManager walletManager = (WalletManager) Main.findService(WalletManager.class);

    protected PaysManager paysManager = (PaysManager) Main.findService(PaysManager.class);

    /**
     * Its currency formats the cashed-in label when the amount is fixed.
     */
    protected XmlPayMethod payMethod;

    private CashInManager cashIn;

    @UiAutowire
    private ShopManager shopManager;

    protected UiLabel labelCommission;

    protected UiLabel labelCashedIn;

    protected UiLabel labelClearAmount;

    protected UiButton buttonPay;

    /**
     * Set to the required amount in fixed-amount mode and to the credit in open-amount mode.
     * proceedWithPayment deducts this value after a successful payment.
     */
    protected BigDecimal paymentAmount;

    /**
     * In open-amount mode this goes into the rebuilt provider context that is paid.
     */
    protected BigDecimal paymentCommission;
    protected TransactionManager transactionManager = (TransactionManager) Main.findService(TransactionManager.class);
    private UiLabel labelNoChange;
    private ChangeDispenserManager changeManager;

    public CashInScreen() {
        super(UiResources.getPanel("screen.cashIn"), TsoScreen.cashIn);
        this.changeManager = (ChangeDispenserManager) Main.findService(ChangeDispenserManager.class);
        // The cash pay method is fetched once, at construction.
        this.payMethod = ((PaysManager) Main.findService(PaysManager.class)).getCashPayMethod();

        ((UiButton) getById("btn.goBack")).addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                navigator.navigateBack();
            }
        });
        ((UiButton) getById("btn.goHome")).addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                navigator.navigateHome();
            }
        });
        ((UiButton) getById("btn.pay")).addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                proceedWithPayment();
            }
        });

        ((UiLabel) getById("crumbs.group")).addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                navigator.navigateBack();
            }
        });

        this.labelNoChange = (UiLabel) getById("label.noChange");
        this.labelCommission = (UiLabel) getById("label.commission");
        this.labelCashedIn = (UiLabel) getById("label.cashedIn");
        this.labelClearAmount = (UiLabel) getById("label.clearAmount");
        this.buttonPay = (UiButton) getById("btn.pay");

        this.cashIn = (CashInManager) Main.findService(CashInManager.class);
        // Registration happens once per screen instance; each visit only toggles cash input on and
        // off.
        this.cashIn.addListener(this);
    }

    public void showScreen(CashInContext cashInContext) {
        super.showScreen(cashInContext);
        this.context = cashInContext.getPaymentContext();

        // Context types other than these three leave the breadcrumb texts as they were.
        if ((this.context instanceof ProviderEditContext)) {
            ProviderEditContext pCtx = (ProviderEditContext) this.context;

            ((UiLabel) getById("crumbs.group")).setText(
                    TextResources.getPaysString("group." + pCtx.getProvider().getGroup().getId()));
            ((UiLabel) getById("crumbs.name")).setText(
                    TextResources.getPaysString("provider." + pCtx.getProvider().getId() + ".full"));
            ((UiLabel) getById("crumbs.logo")).setImageIcon(
                    this.contentManager.getContentImage(ContentManager.ContentType.providers, Integer.toString(pCtx.getProvider().getId())));
        } else if ((this.context instanceof PayBasketContext)) {
            ((UiLabel) getById("crumbs.group")).setText(TextResources.getString("captions.basket"));
            ((UiLabel) getById("crumbs.name")).setText(TextResources.getString("captions.basket_pay"));
            ((UiLabel) getById("crumbs.logo")).setImageIcon(UiResources.getInstance().loadImage("icon_basket"));
        } else if ((this.context instanceof QuickBuyContext)) {
            ((UiLabel) getById("crumbs.logo")).setImageIcon(UiResources.getInstance().loadImage("icon_basket"));
            ((UiLabel) getById("crumbs.group")).setText(TextResources.getString("captions.quick_buy"));
            ((UiLabel) getById("crumbs.name")).setText(((QuickBuyContext) this.context).getItem().getName());
        }
        // The notice shows only when the change dispenser is disabled.
        this.labelNoChange.setVisible(!this.changeManager.isChangeDispenserEnabled());

        // Pass-through relies on the Pay state left by the previous update: it recomputes and pays
        // at once; cash input is re-enabled only where the credit no longer covers a fixed amount.
        if ((cashInContext.isPayThrough()) && (this.buttonPay.isEnabled())) {
            updateAmountAndCommission(true);
        } else {
            updateAmountAndCommission(false);

            revalidateRecursive();

            // Input is enabled after the labels are laid out, so notes are accepted only once the
            // screen is ready.
            this.cashIn.enableCashInput(true);
        }
    }

    public void leaveScreen() {
        // Stops note acceptance before the base screen handles leaving.
        this.cashIn.enableCashInput(false);
        super.leaveScreen();
    }

    public void cashInserted(Currency currency, BigDecimal amount) {
        // The reported currency and amount are not used; the wallet credit is read again instead.
        updateAmountAndCommission(false);
    }

    protected void updateAmountAndCommission(final boolean passThrough) {
        if (this.context.getAmount() == null) {
            // A null amount marks an open-amount payment, and the cast requires such contexts to
            // be provider contexts.
            final ProviderEditContext providerContext = (ProviderEditContext) this.context;
            final Currency currency = Currency.getInstance(providerContext.getProvider().getCurrency());

            // The credit is read on the UI thread, so the background calculation works on this
            // snapshot.
            final BigDecimal cashedInAmount = this.walletManager.getCredit(currency);

            BackgroundOperation.runBackground(new BackgroundOperation<BigDecimal>() {
                public BigDecimal run() throws Exception {
                    // A credit of zero or less skips the server and yields zero with the
                    // currency's scale.
                    if (cashedInAmount.compareTo(BigDecimal.ZERO) <= 0) {
                        return BigDecimal.ZERO.setScale(currency.getDefaultFractionDigits());
                    }
                    CommissionResponse resp = (CommissionResponse) CashInScreen.this.transactionManager.sendRequest(
                            new CalcForwardCommisionRequest(CashInScreen.this.shopManager.getChannelId(), providerContext
                            .getProvider().getId(), cashedInAmount));

                    // The returned value is the credit minus the server result, rounded to the
                    // currency's scale. For example, credit 100.00 and result "98.50" give 1.50,
                    // which success treats as the commission.
                    return cashedInAmount.subtract(new BigDecimal(resp.result)
                            .setScale(currency.getDefaultFractionDigits(), RoundingMode.HALF_EVEN));
                }

                public void success(BigDecimal commission) {
                    NumberFormat format = NumberFormat.getCurrencyInstance();
                    format.setCurrency(currency);

                    String sCommission = formatCommissionText(format, commission);
                    // Credit minus commission, which equals the rounded server result: 98.50 in
                    // the example.
                    String sClearAmount = formatClearAmountText(format, cashedInAmount.subtract(commission));

                    // Reads the main-currency credit again rather than the snapshot used for the
                    // calculation.
                    paymentAmount = getCashedInAmount();
                    paymentCommission = commission;
                    // Pay needs the credit to exceed the commission strictly: 1.50 against 1.50
                    // leaves it disabled.
                    buttonPay.setEnabled(paymentAmount.compareTo(paymentCommission) > 0);

                    labelCommission.setText(sCommission);
                    labelClearAmount.setText(sClearAmount);
                    labelCashedIn.setText(format.format(getCashedInAmount()));

                    labelCommission.repaint();
                    labelCashedIn.repaint();
                    labelClearAmount.repaint();

                    // Pass-through pays only after the labels reflect the new figures.
                    if (passThrough) {
                        proceedWithPayment();
                    }
                }

                public void exception(Exception e) {
                    // On failure only the error is shown; the labels and the Pay state keep their
                    // previous values.
                    MainFrame.displayErrorMessage("Calculate commission", e);
                }
            });
        } else {
            NumberFormat format = NumberFormat.getCurrencyInstance();
            PaysManager.RequiredAmount requiredAmount = new PaysManager.RequiredAmount(this.context
                    .getCurrency(), this.context
                    .getAmount(), this.context
                    .getCommission());
            format.setCurrency(requiredAmount.getCurrency());

            String sCommission = formatCommissionText(format, requiredAmount.getCommission());
            String sClearAmount = formatRequiredAmountText(format, requiredAmount.getRequiredAmount());

            paymentAmount = requiredAmount.getRequiredAmount();
            paymentCommission = requiredAmount.getCommission();

            this.labelCommission.setText(sCommission);
            this.labelClearAmount.setText(sClearAmount);

            // The cashed-in credit is formatted in the cash pay method's currency, while the other
            // figures use the context currency.
            format.setCurrency(Currency.getInstance(this.payMethod.getCurrency()));

            this.labelCashedIn.setText(format.format(getCashedInAmount()));

            this.labelCommission.repaint();
            this.labelCashedIn.repaint();
            this.labelClearAmount.repaint();

            // Enabled when the credit covers the required amount and that amount is positive.
            // Required 10.00 with credit 10.00 enables Pay; a required amount of zero never does.
            this.buttonPay
                    .setEnabled((getCashedInAmount().compareTo(requiredAmount.getRequiredAmount()) >= 0) &&
                    (requiredAmount.getRequiredAmount().compareTo(BigDecimal.ZERO) > 0));

            // Pass-through pays when the credit still covers the amount, and otherwise takes cash.
            if (passThrough) {
                if (this.buttonPay.isEnabled()) {
                    proceedWithPayment();
                } else {
                    // On this pass-through path showScreen did not enable input, so it is reopened
                    // here when the credit falls short.
                    this.cashIn.enableCashInput(true);
                }
            }
        }
    }

    /**
     * Each formatter puts the formatted amount into a localized caption template, and subclasses
     * can override them.
     */
    protected String formatRequiredAmountText(NumberFormat format, BigDecimal amount) {
        return TextResources.getString("captions.cashin.need_to_cashin", new Object[]{format.format(amount)});
    }

    protected String formatClearAmountText(NumberFormat format, BigDecimal amount) {
        return TextResources.getString("captions.cashin.clear_amount", new Object[]{format.format(amount)});
    }

    protected String formatCommissionText(NumberFormat format, BigDecimal amount) {
        return TextResources.getString("captions.cashin.commission_is", new Object[]{format.format(amount)});
    }

    protected BigDecimal getCashedInAmount() {
        // The credit is always taken in the main currency.
        return this.walletManager.getCredit(this.currencyManager.getMainCurrency());
    }

    protected void proceedWithPayment() {
        PaymentContext ctx = this.context;
        if (((this.context instanceof ProviderEditContext)) && (this.context.getAmount() == null)) {
            // Open-amount provider payments are paid with a new provider context carrying the
            // current credit as the amount and the last computed commission.
            ctx = new ProviderEditContext(((ProviderEditContext) this.context).getProvider(), 0,
                    ((ProviderEditContext) this.context).getFieldMap(), getCashedInAmount(), this.paymentCommission, false);
        }

        // Captured before the background task, so notes inserted meanwhile do not change what is
        // paid or deducted.
        final PaymentContext tmpCtx = ctx;
        final BigDecimal tmpPaymentAmount = getCashedInAmount();
        final BigDecimal deductAmount = this.paymentAmount;
        BackgroundOperation.runBackground(new BackgroundOperation<CashPaidContext>() {
            public CashPaidContext run() throws Exception {
                return CashInScreen.this.paysManager.payByCash(tmpCtx, tmpPaymentAmount);
            }

            public void success(CashPaidContext bill) {
                // Credit is deducted only after a successful payment, in the context currency,
                // before navigating to the result.
                CashInScreen.this.walletManager.deductCredit(deductAmount, CashInScreen.this.context.getCurrency());

                CashInScreen.this.navigator.navigateTo(TsoScreen.paidByCash, bill);
                if ((tmpCtx instanceof PayBasketContext)) {
                    ((PayBasketContext) tmpCtx).clearBasket();
                }
            }

            public void exception(Exception e) {
                MainFrame.displayErrorMessage("Pay by cash", e);
                // On failure the credit is not deducted and the user goes home.
                CashInScreen.this.navigator.navigateHome();
            }
        });
    }

    public CashInContext getCurrentContext() {
        return null;
    }

    /**
     * Reports basket, search and wallet as inactive to the base screen.
     */
    protected boolean isBasketActive() {
        return false;
    }

    protected boolean isSearchActive() {
        return false;
    }

    protected boolean isWalletActive() {
        return false;
    }

    protected boolean canExitFromScreen() {
        // With an empty wallet the user may leave without a prompt.
        if (this.walletManager.isEmpty()) {
            return true;
        }

        // Leaving is allowed for any answer other than yes, so yes keeps the user on the screen
        // with the remaining credit.
        return MessageBox.show(TextResources.getString("captions.warn"),
                TextResources.getString("msg.need_more_time"), new BoxButton[]{BoxButton.yes, BoxButton.no}) != BoxButton.yes;
    }
}
