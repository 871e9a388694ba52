/*
 * Takes cash through the acceptor and pays once the wallet credit is enough. The constructor
 * registers the screen with the cash-in manager, so each inserted note calls
 * updateAmountAndCommission, which refreshes the cashed-in, commission and clear-amount labels and
 * the Pay button. showScreen runs the same update, and leaveScreen turns the acceptor off. When
 * the payment context has no amount, the sum is open and the commission is requested from the
 * server for the current credit; otherwise the amount and commission come from the context.
 * proceedWithPayment sends the credit to the pays manager in the background and deducts from the
 * wallet only on success.
 */
package net.garvetra.tso.ui.screens;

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
import net.garvetra.tso.core.WalletManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.TransactionManager;
import net.garvetra.tso.core.server.req.CalcForwardCommisionRequest;
import net.garvetra.tso.core.server.resp.CommissionResponse;
import net.garvetra.tso.hw.cashin.CashInManager;
import net.garvetra.tso.ui.BackgroundOperation;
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
import net.garvetra.tso.ui.screens.models.BasketModel;

public class CashInScreen
        extends BaseScreen<CashInContext>
        implements CashInListener, PaymentHeaderScreen, DeniedBannerScreen {

    private static final String BTN_PAY = "btn.pay";
    private static final String LABEL_CLEAR_AMOUNT = "label.clearAmount";
    private static final String LABEL_CASHED_IN = "label.cashedIn";
    private static final String LABEL_COMMISSION = "label.commission";
    private static final String LABEL_NO_CHANGE = "label.noChange";

    /**
     * Set from the shown context in showScreen; updateAmountAndCommission does nothing while it is
     * null.
     */
    protected PaymentContext context;

    protected BasketModel basketModel;

    @UiAutowire
    protected ContentManager contentManager;

    @UiAutowire
    protected CurrencyManager currencyManager;

    @UiAutowire
    protected WalletManager walletManager;

    @UiAutowire
    protected PaysManager paysManager;

    protected XmlPayMethod payMethod;

    @UiAutowire
    private CashInManager cashIn;

    protected UiLabel labelCommission;
    protected UiLabel labelCashedIn;
    protected UiLabel labelClearAmount;
    protected UiButton buttonPay;

    /**
     * Figures from the latest update, which proceedWithPayment reuses, so an update must have
     * finished before paying.
     */
    protected BigDecimal paymentAmount;
    protected BigDecimal paymentCommission;

    @UiAutowire
    protected TransactionManager transactionManager;

    private UiLabel labelNoChange;

    @UiAutowire
    private ChangeDispenserManager changeManager;

    /**
     * Credit is read, and the commission scaled, in the main currency.
     */
    private Currency currency = CurrencyManager.getMainCurrency();

    public CashInScreen() {
        super(UiResources.getPanel("screen.cashIn"), TsoScreen.cashIn);

        // Shared basket model, read for the coupon rule that can enable Pay.
        basketModel = (BasketModel) MainFrame.findModel("app.basket");

        payMethod = Main.findService(PaysManager.class).getCashPayMethod();

        ((UiButton) getById(BTN_PAY)).addActionListener(e -> proceedWithPayment());

        labelNoChange = (UiLabel) getById(LABEL_NO_CHANGE);

        labelCommission = (UiLabel) getById(LABEL_COMMISSION);
        labelCashedIn = (UiLabel) getById(LABEL_CASHED_IN);
        labelClearAmount = (UiLabel) getById(LABEL_CLEAR_AMOUNT);

        buttonPay = (UiButton) getById(BTN_PAY);

        // From here on, every inserted note reaches cashInserted, even before the first
        // showScreen.
        cashIn.addListener(this);
    }

    @Override
    public void showScreen(CashInContext cashInContext) {
        super.showScreen(cashInContext);

        context = cashInContext.getPaymentContext();

        // The no-change notice is visible only when the change dispenser is not enabled.
        labelNoChange.setVisible(!changeManager.isChangeDispenserEnabled());

        // Pass-through pays at once, using the Pay state left by the previous calculation. The
        // acceptor is re-enabled on this path only where the credit no longer covers a fixed amount.
        if (cashInContext.isPayThrough() && buttonPay.isEnabled()) {
            updateAmountAndCommission(true);
        } else {
            updateAmountAndCommission(false);
            revalidateRecursive();
            cashIn.enableCashInput(true);
        }
    }

    @Override
    public void leaveScreen() {

        // The acceptor is switched off before the base class leaves the screen.
        cashIn.enableCashInput(false);

        super.leaveScreen();
    }

    @Override
    public void cashInserted(Currency currency, BigDecimal amount) {
        // The arguments are ignored because the update rereads the whole credit from the wallet.
        updateAmountAndCommission(false);
    }

    protected void updateAmountAndCommission(boolean passThrough) {

        // Guards against notes that arrive before any context has been shown.
        if (context == null) {
            return;
        }

        // A missing amount marks an open-sum provider payment, and the cast below requires the
        // context to be a ProviderEditContext in that case.
        if (context.getAmount() == null) {
            ProviderEditContext ctx = (ProviderEditContext) context;
            // Credit is read once here, so the request, the labels and the clear amount all use
            // this one figure even if more cash arrives meanwhile.
            BigDecimal cashedInAmount = walletManager.getCredit(this.currency);

            BackgroundOperation.runBackground(new BackgroundOperation<BigDecimal>() {

                @Override
                public BigDecimal run() throws Exception {

                    // With no credit, the server call is skipped and zero is returned at the
                    // currency's scale.
                    if (cashedInAmount.compareTo(BigDecimal.ZERO) <= 0) {
                        return BigDecimal.ZERO.setScale(CashInScreen.this.currency.getDefaultFractionDigits());
                    }

                    CommissionResponse resp = (CommissionResponse)
                            CashInScreen.this.transactionManager.sendRequest(
                                    new CalcForwardCommisionRequest(
                                            CashInScreen.this.shopManager.getChannelId(),
                                            ctx.getProvider().getId(), cashedInAmount));

                    // The returned value is the credit minus the server's result rounded half-even
                    // to the currency's digits, e.g. a credit of 100.00 and a result of 97.5 give
                    // 2.50.
                    return cashedInAmount.subtract(
                            new BigDecimal(resp.result).setScale(CashInScreen.this.currency.getDefaultFractionDigits(), RoundingMode.HALF_EVEN));
                }

                @Override
                public void success(BigDecimal commission) {
                    NumberFormat format = CurrencyManager.getCurrencyFormat(CashInScreen.this.currency);

                    String sCommission = format.format(commission);
                    String sClearAmount = format.format(cashedInAmount.subtract(commission));

                    // paymentAmount is reread from the wallet, so it can exceed the credit the
                    // commission was computed for.
                    CashInScreen.this.paymentAmount = getCashedInAmount();
                    CashInScreen.this.paymentCommission = commission;

                    // Pay needs the credit to exceed the commission, or to equal it when a coupon
                    // is in the basket; 2.50 out of 100.00 enables it, while no credit at all does
                    // not.
                    CashInScreen.this.buttonPay.setEnabled(CashInScreen.this.paymentAmount.compareTo(CashInScreen.this.paymentCommission) > 0 ||
                            CashInScreen.this.basketModel.isCouponAdded() && CashInScreen.this.paymentAmount.compareTo(CashInScreen.this.paymentCommission) >= 0);

                    // clearAmount = cashedIn - commission

                    CashInScreen.this.labelCommission.setText(sCommission);
                    CashInScreen.this.labelClearAmount.setText(sClearAmount);
                    CashInScreen.this.labelCashedIn.setText(format.format(getCashedInAmount()));

                    CashInScreen.this.labelCommission.repaint();
                    CashInScreen.this.labelCashedIn.repaint();
                    CashInScreen.this.labelClearAmount.repaint();

                    // A pass-through update pays as soon as the commission is known.
                    if (passThrough) {
                        proceedWithPayment();
                    }
                }

                @Override
                public void exception(Exception e) {
                    // On failure, the labels and the Pay button keep their previous state.
                    MainFrame.displayErrorMessage("Calculate commission", e);
                }
            });

        } else {
            // The required amount is the context amount minus its bonus, e.g. 300 with a bonus of
            // 20 gives 280; the commission is used as the context gives it.
            PaysManager.RequiredAmount requiredAmount = new PaysManager.RequiredAmount(
                    context.getCurrency(),
                    context.getAmount().subtract(context.getBonusAmount()),
                    context.getCommission());

            NumberFormat format = CurrencyManager.getCurrencyFormat(requiredAmount.getCurrency());

            // Amounts are shown in the main currency's symbol whatever currency the required
            // amount carries.
            format.setCurrency(currency);
            String sCommission = format.format(requiredAmount.getCommission());
            String sClearAmount = format.format(requiredAmount.getRequiredAmount());

            paymentAmount = requiredAmount.getRequiredAmount();
            paymentCommission = requiredAmount.getCommission();

            labelCommission.setText(sCommission);
            labelClearAmount.setText(sClearAmount);
            labelCashedIn.setText(format.format(getCashedInAmount()));

            labelCommission.repaint();
            labelCashedIn.repaint();
            labelClearAmount.repaint();

            // Pay needs credit of at least a positive required amount, or a coupon on a one-item
            // basket with a non-negative amount; with 280 required, 200 inserted keeps it off and
            // another 100 turns it on.
            buttonPay.setEnabled(
                    (getCashedInAmount().compareTo(requiredAmount.getRequiredAmount()) >= 0 &&
                            requiredAmount.getRequiredAmount().compareTo(BigDecimal.ZERO) > 0) ||
                            basketModel.isCouponAdded() && basketModel.getTotalQuantity() == 1.0 &&
                                    requiredAmount.getRequiredAmount().compareTo(BigDecimal.ZERO) >= 0);

            // Pass-through pays when the credit still covers the amount, and otherwise takes cash.
            if (passThrough) {
                if (buttonPay.isEnabled()) {
                    proceedWithPayment();
                } else {
                    cashIn.enableCashInput(true);
                }
            }
        }
    }

    /**
     * Each caption helper formats the amount and inserts it into its localized text resource.
     */
    protected String formatRequiredAmountText(NumberFormat format, BigDecimal amount) {
        return TextResources.getString("captions.cashin.need_to_cashin", format.format(amount));
    }

    protected String formatClearAmountText(NumberFormat format, BigDecimal amount) {
        return TextResources.getString("captions.cashin.clear_amount", format.format(amount));
    }

    protected String formatCommissionText(NumberFormat format, BigDecimal amount) {
        return TextResources.getString("captions.cashin.commission_is", format.format(amount));
    }

    /**
     * Every credit check, and the amount sent to pay, uses the main-currency credit.
     */
    protected BigDecimal getCashedInAmount() {
        return walletManager.getCredit(CurrencyManager.getMainCurrency());
    }

    protected void proceedWithPayment() {

        PaymentContext ctx = context;

        // An open-sum payment is rebuilt as a provider context whose amount is the whole credit
        // and whose commission is the one last computed.
        if (context instanceof ProviderEditContext && context.getAmount() == null) {
            paymentAmount = getCashedInAmount();
            ctx = new ProviderEditContext(((ProviderEditContext) context).getProvider(), 0,
                    ((ProviderEditContext) context).getFieldMap(),
                    getCashedInAmount(), paymentCommission, false);
        }

        final PaymentContext tmpCtx = ctx;
        // Values are captured before the background step, so notes inserted meanwhile do not
        // change this payment. The full credit is sent as cash paid, while only deductAmount
        // leaves the wallet, e.g. 300 out of a credit of 500 for a fixed amount of 300.
        final BigDecimal tmpPaymentAmount = getCashedInAmount();
        final BigDecimal deductAmount = paymentAmount;

        BackgroundOperation.runBackground(new BackgroundOperation<CashPaidContext>() {

            @Override
            public CashPaidContext run() throws Exception {
                return CashInScreen.this.paysManager.payByCash(tmpCtx, tmpPaymentAmount);
            }

            @Override
            public void success(CashPaidContext bill) {
                // The wallet is charged only after the pays manager succeeds, in the context's
                // currency.
                CashInScreen.this.walletManager.deductCredit(deductAmount,
                        CashInScreen.this.context.getCurrency());

                CashInScreen.this.navigator.navigateTo(TsoScreen.paidByCash, bill);

                if (tmpCtx instanceof PayBasketContext) {
                    ((PayBasketContext) tmpCtx).clearBasket();
                }
            }

            @Override
            public void exception(Exception e) {
                // Any failure shows the error and goes home without deducting from the wallet.
                MainFrame.displayErrorMessage("Pay by cash", e);
                CashInScreen.this.navigator.navigateHome();
            }
        });
    }

    @Override
    public CashInContext getCurrentContext() {
        return null;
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
    protected boolean canExitFromScreen() {

        // With an empty wallet the user may leave at once; otherwise the user is asked, and a yes
        // answer keeps the screen open.
        if (walletManager.isEmpty()) {
            return true;
        }

        return MessageBox.show(
                TextResources.getString("captions.warn"),
                TextResources.getString("msg.need_more_time"),
                BoxButton.getBtnYes(), BoxButton.getBtnNo()) != BoxButton.BoxButtonType.yes;
    }

    @Override
    protected boolean isBackAndHomeExists() {
        return false;
    }

}
