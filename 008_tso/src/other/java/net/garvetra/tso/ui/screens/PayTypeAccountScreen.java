/*
 * Lets a customer pay through a chosen payment method by entering an account identifier, an amount
 * and an optional loyalty phone, then issues the bill. showScreen picks one of two card panels by
 * the account field type, binds the three text fields from that card and fills them from the
 * PaymentMethodContext. Keyboard and keypad callbacks edit whichever field is selected. setAmount
 * and setAccountId each update one validity flag, and the forward button is enabled only while
 * both flags hold. issueOrder then branches on the payment context: a provider payment with no
 * preset amount first fetches two commission figures in the background and asks the user which to
 * apply, a top-up goes to PaysManager, and every other case issues the bill through
 * IssueBillOperation. showScreen must run before any handler, since the context and the fields
 * stay null until it does.
 */
package net.garvetra.tso.ui.screens;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Currency;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.UiSchemeErrorException;
import net.garvetra.tso.Utils;
import net.garvetra.tso.config.jaxb.pays.FieldType;
import net.garvetra.tso.config.jaxb.pays.XmlCommissionRange;
import net.garvetra.tso.config.jaxb.pays.XmlPayMethod;
import net.garvetra.tso.core.ContentManager;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.PaysManager;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.TransactionManager;
import net.garvetra.tso.core.server.req.CalcBackwardCommissionRequest;
import net.garvetra.tso.core.server.req.CalcForwardCommisionRequest;
import net.garvetra.tso.core.server.resp.CommissionResponse;
import net.garvetra.tso.ui.BackgroundOperation;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiCardPanel;
import net.garvetra.tso.ui.components.UiCompositePanel;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiTextField;
import net.garvetra.tso.ui.events.KeyboardListener;
import net.garvetra.tso.ui.screens.context.IssueBillContext;
import net.garvetra.tso.ui.screens.context.PayBasketContext;
import net.garvetra.tso.ui.screens.context.PaymentContext;
import net.garvetra.tso.ui.screens.context.PaymentMethodContext;
import net.garvetra.tso.ui.screens.context.PipoTopupContext;
import net.garvetra.tso.ui.screens.context.ProviderEditContext;
import net.garvetra.tso.ui.screens.context.QuickBuyContext;

/**
 * Passes itself to the keyboard and keypad helpers in the constructor, so typed characters,
 * backspace and enter arrive through the KeyboardListener callbacks below.
 */
public class PayTypeAccountScreen extends BaseScreen<PaymentMethodContext> implements KeyboardListener {
    /**
     * Serves both as the input pattern of the loyalty field and as the template for extracting the
     * stored phone in showScreen, so changing it affects both places at once.
     */
    private static final String LOYALTY_PATTERN = "+7 (###) ###-##-##";
    /**
     * Set by showScreen; every handler that reads the method or the payment context depends on it
     * being set.
     */
    private PaymentMethodContext context;
    private ScreenNavigator navigator = Main.findService(ScreenNavigator.class);
    private ContentManager contentManager = Main.findService(ContentManager.class);
    /**
     * The card chosen in showScreen; setAmount, getAmount and setAccountId look their widgets up
     * in this card, not in the other one.
     */
    private UiCompositePanel currentPanel;
    private UiTextField fieldAmount;
    private UiTextField fieldAccountId;
    private UiTextField fieldLoyaltyPhone;
    private PaysManager paysManager = Main.findService(PaysManager.class);
    private KeyboardHelper keyboardHelper;
    private KeypadHelper keypadHelper;
    /**
     * Kept by setAccountId and read together with amountIsOk to enable the forward button.
     */
    private boolean accountIsOk;
    /**
     * Kept by setAmount; true only for an amount above zero minor units.
     */
    private boolean amountIsOk;
    private TransactionManager transactionManager = Main.findService(TransactionManager.class);
    private ShopManager shopManager = Main.findService(ShopManager.class);

    public PayTypeAccountScreen() {
        super(UiResources.getPanel("screen.payTypeAccount"), TsoScreen.payMethodAccount);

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
        ((UiButton) getById("btn.goForward")).addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                issueOrder();
            }
        });
        // Clicks are ignored while the amount field is disabled, which happens when the payment
        // context already carries an amount.
        ActionListener amountClickListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (fieldAmount.isEnabled()) setSelectedTextField(fieldAmount);
            }
        };
        ((UiTextField) getPanel("screen.payTypeAccount.card.1").getById("label.amount.input")).addActionListener(amountClickListener);
        ((UiTextField) getPanel("screen.payTypeAccount.card.2").getById("label.amount.input")).addActionListener(amountClickListener);
        // The listeners are attached to the widgets of both cards, but they select the field bound
        // by the latest showScreen, so a click always acts on the card currently shown.
        ActionListener accountClickListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setSelectedTextField(fieldAccountId);
            }
        };
        ActionListener loyaltyClickListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setSelectedTextField(fieldLoyaltyPhone);
            }
        };
        ((UiLabel) getById("crumbs.group")).addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                navigator.navigateBack();
            }
        });
        ((UiTextField) getPanel("screen.payTypeAccount.card.1").getById("label.account.input")).addActionListener(accountClickListener);
        ((UiTextField) getPanel("screen.payTypeAccount.card.2").getById("label.account.input")).addActionListener(accountClickListener);
        ((UiTextField) getPanel("screen.payTypeAccount.card.1").getById("input.loyalty")).addActionListener(loyaltyClickListener);
        ((UiTextField) getPanel("screen.payTypeAccount.card.2").getById("input.loyalty")).addActionListener(loyaltyClickListener);
        keyboardHelper = new KeyboardHelper(this, (TsoPanel) getPanel("panel.keyboard"), "en", false);
        keypadHelper = new KeypadHelper(this, (TsoPanel) getPanel("pays.keypad"));
        getPanel("pays.keypad").getById("btn.000").setVisible(false);
    }

    /**
     * Unlike onEnterPressed, this path calls issueOrder without checking whether the forward
     * button is enabled.
     */
    @Override
    protected void doDefaultEnterOperation() {
        issueOrder();
    }

    @Override
    public void onBackspace() {
        // Each branch edits only the selected field; with no matching selection nothing happens.
        UiTextField sel = getSelectedTextField();
        if (sel == fieldAccountId) {
            String s = getAccountId();
            setAccountId(s.isEmpty() ? s : s.substring(0, s.length() - 1));
        } else if (sel == fieldAmount) {
            // The amount is held in minor units, so dividing by 10 removes the last digit typed:
            // 12345 (123.45) becomes 1234 (12.34).
            setAmount(getAmount() / 10);
        } else if (sel == fieldLoyaltyPhone) {
            if (!fieldLoyaltyPhone.getText().isEmpty()) {
                // Removes the last character of the stored text, and does nothing when the text is
                // already empty.
                fieldLoyaltyPhone.setText(fieldLoyaltyPhone.getText().substring(0, fieldLoyaltyPhone.getText().length() - 1));
            }
            fieldLoyaltyPhone.repaint();
        }
    }

    @Override
    public void onEnterPressed() {
        // Enter moves the focus from amount to account to phone, and only submits from the phone
        // field.
        UiTextField sel = getSelectedTextField();
        if (sel == fieldAmount) {
            setSelectedTextField(fieldAccountId);
        } else if (sel == fieldAccountId) {
            setSelectedTextField(fieldLoyaltyPhone);
        } else if (sel == fieldLoyaltyPhone) {
            if (getById("btn.goForward").isEnabled()) {
                issueOrder();
            }
        }
    }

    @Override
    public void onCharacterTyped(char ch) {
        UiTextField sel = getSelectedTextField();
        if (sel == fieldAccountId) {
            // Any character is accepted here; setAccountId rechecks the validator and pattern
            // after each keystroke.
            setAccountId(getAccountId() + ch);
        } else if (sel == fieldAmount) {
            if (Character.isDigit(ch)) {
                int d = Character.digit(ch, 10);
                int a = getAmount();
                // 214748364 is Integer.MAX_VALUE / 10, so a * 10 + d stays within int range: the
                // largest accepted a, 214748363, gives at most 2147483639.
                if (a < 214748364) {
                    // A digit shifts the minor-unit amount left: 1234 followed by 5 gives 12345,
                    // shown as 123.45 for a currency with two fraction digits.
                    setAmount(a * 10 + d);
                }
            }
        } else if (sel == fieldLoyaltyPhone && Character.isDigit(ch)) {
            // Only digits are added, and only until the loyalty pattern is filled.
            if (!fieldLoyaltyPhone.isPatternComplete()) {
                fieldLoyaltyPhone.setText(fieldLoyaltyPhone.getText() + ch);
                fieldLoyaltyPhone.repaint();
            }
        }
    }

    private String getAccountId() {
        String text = fieldAccountId.getText();
        // A null text is treated as empty, so the callers' string operations never see null.
        return text == null ? "" : text;
    }

    /**
     * Rewrites the account field, then revalidates it and recomputes accountIsOk and the forward
     * button.
     */
    private void setAccountId(String account) {
        if (account == null) {
            account = "";
        }
        fieldAccountId.setText(account);
        fieldAccountId.repaint();
        String errorMessage = null;
        if (context.getMethod().getAccount().getValidator() != null) {
            try {
                // The validator mask is compiled on every call and must match the whole account
                // text, not just a part of it.
                Pattern pattern = Pattern.compile(context.getMethod().getAccount().getValidator().getMask());
                if (!pattern.matcher(account).matches()) {
                    errorMessage = TextResources.getPayTypeString(context.getMethod().getAccount().getValidator().getMessage());
                }
            } catch (PatternSyntaxException e) {
                // A mask that fails to compile is logged and treated as no error, so only the
                // pattern-completeness rule below decides the flag.
                Main.logger.error("Regex error in pattern " + context.getMethod().getAccount().getValidator().getMask());
            }
        }
        UiLabel hint = (UiLabel) currentPanel.getById("label.input.hint");
        if (errorMessage != null) {
            hint.setText(errorMessage);
            hint.setSelected(true);
            accountIsOk = false;
        } else {
            hint.setText(TextResources.getString("captions.pays.checkField"));
            hint.setSelected(false);
            // With no field pattern, any text that passes the validator counts as valid; otherwise
            // the pattern must be completely filled.
            accountIsOk = fieldAccountId.getPattern() == null || fieldAccountId.isPatternComplete();
        }
        ((UiButton) getById("btn.goForward")).setEnabled(amountIsOk && accountIsOk);
    }

    @Override
    public void showScreen(PaymentMethodContext context) {
        // The breadcrumb labels are filled according to the payment context type, and other
        // context types leave them as they were.
        super.showScreen(context);
        this.context = context;
        if (this.context.getPaymentContext() instanceof ProviderEditContext) {
            ProviderEditContext pCtx = (ProviderEditContext) this.context.getPaymentContext();
            ((UiLabel) getById("crumbs.group")).setText(TextResources.getPaysString("group." + pCtx.getProvider().getGroup().getId()));
            ((UiLabel) getById("crumbs.name")).setText(TextResources.getPaysString("provider." + pCtx.getProvider().getId() + ".full"));
            ((UiLabel) getById("crumbs.logo")).setImageIcon(contentManager.getContentImage(ContentManager.ContentType.providers, Integer.toString(pCtx.getProvider().getId())));
        } else if (this.context.getPaymentContext() instanceof PayBasketContext) {
            ((UiLabel) getById("crumbs.group")).setText(TextResources.getString("captions.basket"));
            ((UiLabel) getById("crumbs.name")).setText(TextResources.getString("captions.basket_pay"));
            ((UiLabel) getById("crumbs.logo")).setImageIcon(UiResources.getInstance().loadImage("icon_basket"));
        } else if (this.context.getPaymentContext() instanceof QuickBuyContext) {
            ((UiLabel) getById("crumbs.logo")).setImageIcon(UiResources.getInstance().loadImage("icon_basket"));
            ((UiLabel) getById("crumbs.group")).setText(TextResources.getString("captions.quick_buy"));
            ((UiLabel) getById("crumbs.name")).setText(((QuickBuyContext) this.context.getPaymentContext()).getItem().getName());
        } else if (this.context.getPaymentContext() instanceof PipoTopupContext) {
            ((UiLabel) getById("crumbs.logo")).setImageIcon(UiResources.getInstance().loadImage("icon_crumb_logo"));
            ((UiLabel) getById("crumbs.group")).setText(TextResources.getString("captions.pipo_topup"));
            ((UiLabel) getById("crumbs.name")).setText(shopManager.getMerchantName());
        }
        // A method without an account definition is a configuration error and stops the screen
        // from showing.
        if (this.context.getMethod().getAccount() == null) {
            throw new UiSchemeErrorException("Payment type has no account");
        } else if (this.context.getMethod().getAccount().getType() == FieldType.digits) {
            // Digit-only accounts get card 1 and all other types get card 2; the field references
            // below are rebound to the chosen card on every show.
            currentPanel = getPanel("screen.payTypeAccount.card.1");
        } else {
            currentPanel = getPanel("screen.payTypeAccount.card.2");
        }
        ((UiCardPanel) getPanel("editor")).showCard(currentPanel);
        ((UiLabel) currentPanel.getById("label.logo")).setImageIcon(contentManager.getContentImage(ContentManager.ContentType.payMethods, Integer.toString(this.context.getMethod().getId())));
        fieldAccountId = (UiTextField) currentPanel.getById("label.account.input");
        fieldAmount = (UiTextField) currentPanel.getById("label.amount.input");
        fieldLoyaltyPhone = (UiTextField) currentPanel.getById("input.loyalty");
        // All three fields are deselected first, so the setSelectedTextField calls below leave
        // exactly one of them selected.
        fieldLoyaltyPhone.setSelected(false);
        fieldAmount.setSelected(false);
        fieldAccountId.setSelected(false);

        fieldLoyaltyPhone.setPattern(LOYALTY_PATTERN);
        // The stored phone is turned back into the raw text the masked field expects by matching
        // it against LOYALTY_PATTERN; a null stored phone gives an empty field.
        fieldLoyaltyPhone.setText(
                context.getPaymentContext().getLoyaltyPhone() == null
                        ? ""
                        : Utils.extractValueFromMergedPattern(LOYALTY_PATTERN, context.getPaymentContext().getLoyaltyPhone()));
        if (shopManager.isLoyaltyActive()) {
            ((UiLabel) currentPanel.getById("label.phoneNumber")).setText(TextResources.getString("captions.cashier.phone_for_bonus"));
        } else {
            ((UiLabel) currentPanel.getById("label.phoneNumber")).setText(TextResources.getString("captions.cashier.phone_for_receipt"));
        }

        // With no preset amount, the user types one starting from 0 and the commission label stays
        // blank until it is known.
        if (this.context.getPaymentContext().getAmount() == null) {
            ((UiTextField) currentPanel.getById("label.amount.input")).setEnabled(true);
            setSelectedTextField(fieldAmount);
            setAmount(0);

            UiLabel labelCommission = (UiLabel) currentPanel.getById("label.commission");
            labelCommission.setText("");
        } else {
            // The unscaled value is taken as minor units: 150.00 at scale 2 gives 15000, which
            // setAmount shows back as 150.00 with the currency's fraction digits.
            setAmount(this.context.getPaymentContext().getAmount().unscaledValue().intValue());
            ((UiTextField) currentPanel.getById("label.amount.input")).setEnabled(false);
            setSelectedTextField(fieldAccountId);
            UiLabel labelCommission = (UiLabel) currentPanel.getById("label.commission");
            labelCommission.setSelected(true);
            // A commission of zero or below is shown as a fixed caption; any positive one is
            // formatted in the payment currency.
            if (this.context.getPaymentContext().getCommission().compareTo(BigDecimal.ZERO) <= 0) {
                labelCommission.setText(TextResources.getString("captions.zero_commission"));
            } else {
                NumberFormat fmt = NumberFormat.getCurrencyInstance();
                fmt.setCurrency(this.context.getPaymentContext().getCurrency());
                labelCommission.setText(TextResources.getString("captions.commission_v", fmt.format(this.context.getPaymentContext().getCommission())));
            }
            labelCommission.repaint();
        }
        ((UiLabel) currentPanel.getById("label.account.title")).setText(TextResources.getPayTypeString(this.context.getMethod().getAccount().getTitle()));
        // The pattern is set and the text cleared before setAccountId runs, so the completeness
        // check uses this method's pattern. setAmount above ran with the previous accountIsOk, and
        // this call recomputes the button state from both flags.
        fieldAccountId.setPattern(this.context.getMethod().getAccount().getPattern());
        fieldAccountId.setText("");
        setAccountId(this.context.getAccount());
        revalidateRecursive();
    }

    /**
     * Walks the ranges from last to first and returns the last whose lower bound is at most the
     * amount. If none matches, the first range is returned. For ranges starting at 0, 100 and 500,
     * an amount of 250 returns the range starting at 100; the list is assumed to be in ascending
     * order of its lower bounds. Returns null when the method has no commission or no ranges.
     */
    private XmlCommissionRange getCommissionRange(BigDecimal amount) {
        if (context.getMethod().getCommission() == null
                || context.getMethod().getCommission().getRanges() == null
                || context.getMethod().getCommission().getRanges().isEmpty()) return null;
        List<XmlCommissionRange> ranges = context.getMethod().getCommission().getRanges();
        for (int i = ranges.size() - 1; i >= 0; i--) {
            XmlCommissionRange r = ranges.get(i);
            if (r.getFrom().compareTo(amount) <= 0) {
                return r;
            }
        }
        return ranges.get(0);
    }

    /**
     * Translate algorimic amount to string and show it as user formatted text
     *
     * @param amount
     */
    private void setAmount(int amount) {
        // The amount is in minor units and is scaled by the currency's default fraction digits:
        // 12345 with two digits becomes 123.45 before formatting.
        Currency c = context.getPaymentContext().getCurrency();
        NumberFormat fmt = NumberFormat.getCurrencyInstance();
        fmt.setCurrency(c);
        // Forcing the minimum fraction digits to the maximum keeps trailing zeros, so 100 shows as
        // 1.00 instead of 1.
        fmt.setMinimumFractionDigits(fmt.getMaximumFractionDigits());
        BigDecimal decimalValue = new BigDecimal(BigInteger.valueOf(amount), c.getDefaultFractionDigits());
        String a = fmt.format(decimalValue);
        UiTextField f = ((UiTextField) currentPanel.getById("label.amount.input"));
        // The formatted text is the only copy of the amount; getAmount parses it back instead of
        // reading a stored number.
        f.setText(a);
        f.repaint();
        amountIsOk = amount > 0;
        ((UiButton) getById("btn.goForward")).setEnabled(amountIsOk && accountIsOk);
    }

    /**
     * Convert amount from shown string to algorithmic (integer) value
     *
     * @return algorithmic (integer) amount
     */
    private int getAmount() {
        // Reverses setAmount with the same locale currency format: the text for 123.45 parses to
        // 123.45, times 10^2 gives 12345. Rounding absorbs the error of the double arithmetic.
        Currency c = context.getPaymentContext().getCurrency();
        NumberFormat fmt = NumberFormat.getCurrencyInstance();
        fmt.setCurrency(c);
        try {
            double n = fmt.parse(((UiTextField) currentPanel.getById("label.amount.input")).getText()).doubleValue();
            n *= Math.pow(10, c.getDefaultFractionDigits());
            return (int) Math.round(n);
        } catch (ParseException e) {
            // Text that does not parse reads as 0, so typing and backspace start again from an
            // empty amount.
            return 0;
        }
    }

    @Override
    public PaymentMethodContext getCurrentContext() {
        // Carries the account typed so far, so a later showScreen with this context fills it in
        // again through setAccountId.
        return new PaymentMethodContext(context.getMethod(), context.getPaymentContext(), fieldAccountId.getText());
    }

    private void issueOrder() {
        // A partly typed phone blocks submission; an empty phone is allowed because it is
        // optional.
        if (fieldLoyaltyPhone.isVisible() && !fieldLoyaltyPhone.isPatternComplete() && !fieldLoyaltyPhone.getText().isEmpty()) {
            MessageBox.show(TextResources.getString("captions.error"), TextResources.getString("msg.cashier.incorrect_phone"), BoxButton.ok);
            setSelectedTextField(fieldLoyaltyPhone);
            return;
        }
        // History is cleared before any background work starts, so it stays cleared even if the
        // commission dialog is cancelled or a request fails.
        navigator.clearHistory();
        // An empty phone becomes null, so IssueBillOperation leaves the phone already in the
        // context untouched.
        final String loyalityPhone = fieldLoyaltyPhone.getText().isEmpty() ? null : fieldLoyaltyPhone.getText();
        // The basket is emptied here, and that payment then goes on to the general bill issue at
        // the end.
        if(context.getPaymentContext() instanceof PayBasketContext) {
            ((PayBasketContext)context.getPaymentContext()).clearBasket();
        } else if (context.getPaymentContext() instanceof ProviderEditContext) {
            final ProviderEditContext p = (ProviderEditContext) context.getPaymentContext();
            // Only a provider payment with no preset amount goes through the commission choice;
            // the typed minor units are scaled to the provider currency, so 12345 becomes 123.45.
            if (p.getAmount() == null) {
                final BigDecimal a = new BigDecimal(BigInteger.valueOf(getAmount()), Currency.getInstance(p.getProvider().getCurrency()).getDefaultFractionDigits());
                //we have round amount, not including commission. Ask user if he wants to pay it with current commission, with and without it.
                BackgroundOperation.runBackground(new BackgroundOperation<Utils.Pair<BigDecimal>>() {
                    @Override
                    public Utils.Pair<BigDecimal> run() throws Exception {
                        //calculate two commissions
                        CommissionResponse resp = (CommissionResponse) transactionManager.sendRequest(
                                new CalcBackwardCommissionRequest(
                                        shopManager.getChannelId(),
                                        p.getProvider().getId(),
                                        a));
                        // The first server result, rounded half-even to the currency scale, minus
                        // the typed amount gives the commission added on top: a result of 126.00
                        // for 123.45 gives 2.55.
                        final BigDecimal addedCommission = new BigDecimal(resp.result).setScale(Currency.getInstance(p.getProvider().getCurrency()).getDefaultFractionDigits(), RoundingMode.HALF_EVEN).subtract(a);
                        resp = (CommissionResponse) transactionManager.sendRequest(
                                new CalcForwardCommisionRequest(
                                        shopManager.getChannelId(),
                                        p.getProvider().getId(),
                                        a));
                        // The second result is subtracted from the typed amount to give the
                        // commission taken out of it: a result of 120.50 for 123.45 gives 2.95.
                        // Both requests run one after the other on the background thread.
                        final BigDecimal substractedCommission = a.subtract(new BigDecimal(resp.result).setScale(Currency.getInstance(p.getProvider().getCurrency()).getDefaultFractionDigits(), RoundingMode.HALF_EVEN));
                        return new Utils.Pair<>(addedCommission, substractedCommission);
                    }

                    @Override
                    public void exception(Exception e) {
                        MainFrame.displayErrorMessage("Calculate commission", e);
                    }

                    @Override
                    public void success(Utils.Pair<BigDecimal> commissions) {
                        final ProviderEditContext payContext;
                        // When both figures are zero, no dialog is shown and the typed amount is
                        // paid with zero commission.
                        if (commissions.getFirst().compareTo(BigDecimal.ZERO) == 0 && commissions.getSecond().compareTo(BigDecimal.ZERO) == 0) {
                            //no commission at all
                            payContext = new ProviderEditContext(p.getProvider(), p.getCurrentField(), p.getFieldMap(), a, BigDecimal.ZERO, true);
                        } else {
                            NumberFormat fmt = NumberFormat.getCurrencyInstance();
                            fmt.setCurrency(Currency.getInstance(p.getProvider().getCurrency()));
                            final BoxButton userResponse = MessageBox.show(
                                    TextResources.getString("captions.commission"),
                                    TextResources.getString("msg.commission.choose",
                                            fmt.format(commissions.getFirst()),
                                            fmt.format(a),
                                            fmt.format(commissions.getSecond()))
                                    ,
                                    BoxButton.yes,
                                    BoxButton.no,
                                    BoxButton.cancel
                            );
                            if (userResponse == BoxButton.yes) {
                                // Yes pays the typed amount plus the added commission, for example
                                // 123.45 + 2.55 = 126.00.
                                payContext = new ProviderEditContext(p.getProvider(), p.getCurrentField(), p.getFieldMap(), a.add(commissions.getFirst()), commissions.getFirst(), true);
                            } else if (userResponse == BoxButton.no) {
                                // No keeps the typed amount and records the commission taken out
                                // of it, with the last flag false.
                                payContext = new ProviderEditContext(p.getProvider(), p.getCurrentField(), p.getFieldMap(), a, commissions.getSecond(), false);
                            } else {
                                // Cancel returns without issuing a bill, and the user stays on
                                // this screen.
                                return;
                            }
                        }
                        // The bill is issued with a new context that carries the chosen amount and
                        // commission, not with the original one.
                        BackgroundOperation.runBackground(
                                new IssueBillOperation(payContext, fieldAccountId.getText(), context.getMethod(), loyalityPhone));
                    }
                });
                // Returning here keeps the general branches below from also issuing a bill while
                // the commission requests are still running.
                return;
            }
        }
        // A top-up does not use the loyalty phone, and it goes back home whether it succeeds or
        // fails.
        if(context.getPaymentContext() instanceof PipoTopupContext) {
            BackgroundOperation.runBackground(new BackgroundOperation<Void>() {
                @Override
                public Void run() throws Exception {
                    paysManager.topUpGarveTra((PipoTopupContext)context.getPaymentContext(), context.getMethod(), fieldAccountId.getText());
                    return null;
                }

                @Override
                public void success(Void value) {
                    navigator.navigateHome();
                }

                @Override
                public void exception(Exception e) {
                    MainFrame.displayErrorMessage("Issue bill", e);
                    navigator.navigateHome();
                }
            });
        } else {
            // Baskets, quick buys and provider payments with a preset amount issue the bill
            // directly.
            IssueBillOperation operation = new IssueBillOperation(context.getPaymentContext(), fieldAccountId.getText(), context.getMethod(), loyalityPhone);
            BackgroundOperation.runBackground(operation);
        }


    }

    /**
     * Receives the payment context, account, method and phone in its constructor and finds its
     * services itself, so run never reads the screen's fields.
     */
    private static class IssueBillOperation extends BackgroundOperation<IssueBillContext> {
        private PaymentContext context;
        private String account;
        private XmlPayMethod payMethod;
        private String loyalityPhone;
        private PaysManager paysManager;
        private ScreenNavigator navigator;

        public IssueBillOperation(PaymentContext context, String account, XmlPayMethod payMethod, String loyalityPhone) {
            this.context = context;
            this.account = account;
            this.payMethod = payMethod;
            this.loyalityPhone = loyalityPhone;
            this.paysManager = Main.findService(PaysManager.class);
            this.navigator = Main.findService(ScreenNavigator.class);
        }

        @Override
        public IssueBillContext run() throws Exception {
            // The phone is written into the context only when one was typed, just before the bill
            // is issued with it.
            if (loyalityPhone != null && !loyalityPhone.isEmpty()) {
                context.setLoyaltyPhone(loyalityPhone);
            }
            return paysManager.issueBill(context, payMethod, account);
        }

        @Override
        public void success(IssueBillContext bill) {
            // On success history is cleared again and the issued-bill screen shows the returned
            // bill; on failure the error is shown and navigation goes home.
            navigator.clearHistory();
            navigator.navigateTo(TsoScreen.orderIssued, bill);
        }

        @Override
        public void exception(Exception e) {
            MainFrame.displayErrorMessage("Issue bill", e);
            navigator.navigateHome();
        }
    }
}
