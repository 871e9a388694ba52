/*
 * Lets the customer spend wallet credit on a phone top-up. The customer picks a provider in the
 * grid model, types the number on the keypad, sees the commission, then pays. The model's state
 * change runs updateProvider, which takes the provider's first field, clears the input and fetches
 * the commission in the background. When that result arrives, enablePayButton decides whether
 * paying is allowed, and each keypad edit runs it again. The shared fields providerField and
 * commission stay null until a provider is selected and its commission arrives. doPay checks the
 * field masks, then runs payByCash in the background and deducts the credit only after it
 * succeeds.
 */
package net.garvetra.tso.ui.screens;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.HashMap;

import javax.imageio.ImageIO;

import net.garvetra.tso.UiResources;
import net.garvetra.tso.config.jaxb.pays.XmlFieldValidator;
import net.garvetra.tso.config.jaxb.pays.XmlProviderField;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.PaysManager;
import net.garvetra.tso.core.WalletManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.TransactionManager;
import net.garvetra.tso.core.server.req.CalcForwardCommisionRequest;
import net.garvetra.tso.core.server.resp.CommissionResponse;
import net.garvetra.tso.ui.BackgroundOperation;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiModel;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiCompositePanel;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiTextField;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.screens.context.CashPaidContext;
import net.garvetra.tso.ui.screens.context.NullContext;
import net.garvetra.tso.ui.screens.context.ProviderEditContext;
import net.garvetra.tso.ui.screens.models.ChangeToPhoneGridModel;

/**
 * Listens to the provider grid model so that changing the selection re-runs updateProvider.
 */
public class ChangeToPhoneScreen extends BaseScreen<NullContext> implements ModelDataListener, PaymentHeaderScreen {
    private final static String BTN_000 = "btn.000";
    private final static String LABEL_COMMISSION = "label.commission";
    private final static String LABEL_CLEAR_AMOUNT = "label.clearAmount";
    private final static String LABEL_CASHED_IN = "label.cashedIn";
    private final static String EDIT_PHONE_INPUT = "edit.phone.input";
    private final static String BTN_BACKSPACE = "btn.backspace";
    private final static String BTN_GO_HOME = "btn.goHome";

    private final static String BTN_PAY = "btn.pay";

    @UiModel("changeToPhone.providers")
    private ChangeToPhoneGridModel changeModel;

    @UiModel
    private PaidByCashScreen.HeaderTitleModel headerTitle;

    @UiPanelComponent(id = BTN_PAY)
    private UiButton btnPay;

    @UiPanelComponent(id = EDIT_PHONE_INPUT)
    private UiTextField phoneField;

    @UiPanelComponent(id = LABEL_CASHED_IN)
    private UiLabel labelCashedIn;

    @UiPanelComponent(id = LABEL_CLEAR_AMOUNT)
    private UiLabel labelClearAmount;

    @UiPanelComponent(id = LABEL_COMMISSION)
    private UiLabel labelCommission;

    @UiAutowire
    private CurrencyManager currencyManager;

    @UiAutowire
    private WalletManager walletManager;

    @UiAutowire
    private PaysManager paysManager;

    /**
     * First field of the selected provider, which receives the typed phone number; null after
     * showScreen and whenever no provider is selected, and keypad input is ignored while it is
     * null.
     */
    private XmlProviderField providerField;

    @UiAutowire
    private TransactionManager transactionManager;

    /**
     * Commission for the current provider and credit, or null while it is unknown; pay stays
     * disabled while it is null.
     */
    private BigDecimal commission;

    /**
     * changeModel and btnPay are used right after super(...), so the annotated fields must already
     * be filled when the base constructor returns.
     */
    public ChangeToPhoneScreen() {
        super(UiResources.getPanel("screen.changeToPhone"), TsoScreen.changeToPhone);
        changeModel.addModelDataListener(this);

        ((UiButton)getById(BTN_GO_HOME)).addActionListener(e -> {
           navigator.navigateHome();
        });

        btnPay.addActionListener(e -> doPay());

        // Digits come from buttons btn.0 to btn.9, which share one listener that reads the digit
        // from the pressed button's text.
        UiCompositePanel keyPadPanel = getPanel("pays.keypad");
        KeyPadListener keypadListener = new KeyPadListener();
        for (int i = 0; i<=9; i++) {
            ((UiButton)keyPadPanel.getById("btn."+i)).addActionListener(keypadListener);
        }
        // Hiding the 000 button means each key press adds exactly one digit.
        keyPadPanel.getById(BTN_000).setVisible(false);

        ((UiButton)keyPadPanel.getById(BTN_BACKSPACE)).addActionListener(e -> removeCharacter());
    }

    /**
     * Wires the header's return and logo; if the logo cannot be read, the stack trace is printed
     * and the header is left without the image.
     */
    @Override
    public void setConfigForHeader() {
        System.out.println("setting header controls");
        ((TsoPanel)getById("header.return")).addClickListener(e -> navigator.navigateBack());

        try {
            ((UiLabel)getById("header.btn_logo")).setImageIcon(ImageIO.read(getLogoImage()));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Refuses to pay until a provider is selected and its field is known, showing the
     * select-operator message instead.
     */
    protected void doPay() {
        if (changeModel.getSelectedProvider() == null || providerField == null) {
            MessageBox.show(TextResources.getString("captions.error"), TextResources.getString("msg.select_operator"),
                    BoxButton.getBtnOk());
            return;
        }

        // String.matches needs the whole text to match each mask; the first mask that fails shows
        // its message and stops the payment.
        if (providerField.getValidators() != null) {
            for (XmlFieldValidator v : providerField.getValidators()) {
                if (!phoneField.getText().matches(v.getMask())) {
                    MessageBox.show(TextResources.getString("captions.error_field"),
                            TextResources.getPaysString("provider.message."+v.getMessage()), BoxButton.getBtnOk());
                    return;
                }
            }
        }

        // The whole credit in the provider's currency is passed as the paid sum, and deducted once
        // the payment succeeds.
        Currency currency = Currency.getInstance(changeModel.getSelectedProvider().getCurrency());
        BigDecimal credit = walletManager.getCredit(currency);
        // Disabled before the background call so that a second tap cannot start another payment
        // while this one runs.
        btnPay.setEnabled(false);

        HashMap<XmlProviderField, String> fieldMap = new HashMap<>();
        fieldMap.put(providerField, phoneField.getText());
        paysManager.getCashPayMethod();
        ProviderEditContext ctx = new ProviderEditContext(changeModel.getSelectedProvider(),
                0, fieldMap, credit, commission,false);

        BackgroundOperation.runBackground(new BackgroundOperation<CashPaidContext>() {
            @Override
            public CashPaidContext run() throws Exception {
                return paysManager.payByCash(ctx, credit);
            }

            @Override
            public void success(CashPaidContext bill) {
               // Credit is deducted only after payByCash returns; on an exception the wallet is
               // untouched and the user is sent home.
               walletManager.deductCredit(credit, currency);
               navigator.navigateTo(TsoScreen.paidByCash,bill);
            }

            @Override
            public void exception(Exception e) {
                MainFrame.displayErrorMessage("Pay mobile by change", e);
                navigator.navigateHome();
            }
        });

    }

    /**
     * providerField and commission are cleared before the model is reset, so no stale value from
     * an earlier visit can enable pay. The cashed-in label shows credit in the main currency,
     * while commission uses the provider's currency.
     */
    @Override
    public void showScreen(NullContext context) {
        super.showScreen(context);
        NumberFormat moneyFormat = currencyManager.getCurrencyFormat(currencyManager.getMainCurrency());
        providerField = null;
        commission = null;
        labelCashedIn.setText(moneyFormat.format(walletManager.getCredit(currencyManager.getMainCurrency())));
        changeModel.reset();
        updateProvider();
        revalidateRecursive();
        headerTitle.setText(TextResources.getString("captions.header.phone.pay"));
        headerTitle.fireModelChanged(ModelChangedEvent.CHANGED_DATA);
    }

    @Override
    public void modelDataChanged(ModelChangedEvent e) {
        // whatChanged is a bit mask; only a change that carries the CHANGED_STATE bit reloads the
        // provider, and data-only changes are ignored.
        if ((e.getWhatChanged() & ModelChangedEvent.CHANGED_STATE) != 0) {
            updateProvider();
        }
    }


    /**
     * Resets the input for the current selection and starts the commission request; pay stays
     * disabled until that request succeeds.
     */
    private void updateProvider() {
        if (changeModel.getSelectedProvider() == null) {
            phoneField.setPattern(null);
            phoneField.setText("");
            labelClearAmount.setText("");
            labelCommission.setText("");
            btnPay.setEnabled(false);
        } else {
            // Only the provider's first field is filled, with the phone number text.
            providerField = changeModel.getSelectedProvider().getFields().get(0);
            // Captured so that the async result can tell whether the selection changed while the
            // request was running.
            final XmlProviderField requestedField = providerField;
            // The previous provider's commission is dropped until this one's arrives.
            commission = null;
            labelClearAmount.setText("");
            labelCommission.setText("");
            btnPay.setEnabled(false);
            phoneField.setPattern(providerField.getPattern());
            phoneField.setText("");
            // Credit is read once on the calling thread; the request and the clear-amount label
            // both use this same snapshot.
            final BigDecimal creditAmount = walletManager.getCredit(Currency.getInstance(changeModel.getSelectedProvider().getCurrency()));

            BackgroundOperation.runBackground(new BackgroundOperation<BigDecimal>() {
                @Override
                public BigDecimal run() throws Exception {
                    CommissionResponse resp = (CommissionResponse)transactionManager.sendRequest(
                            new CalcForwardCommisionRequest(shopManager.getChannelId(), changeModel.getSelectedProvider().getId(), creditAmount));
                    // The response result is the amount left after commission, rounded to the
                    // currency's fraction digits. For example, credit 100.00 and result 97.456
                    // give 97.46 (HALF_EVEN), so the commission is 2.54.
                    return creditAmount.subtract(new BigDecimal(resp.result).setScale(Currency.getInstance(changeModel.getSelectedProvider().getCurrency()).getDefaultFractionDigits(),
                            RoundingMode.HALF_EVEN));
                }

                @Override
                public void success(BigDecimal commission) {
                    // Drops a response for a provider that is no longer selected, by comparing
                    // field identity, so a slow reply cannot overwrite a newer one.
                    if (providerField != requestedField || changeModel.getSelectedProvider() == null)
                        return;
                    NumberFormat fmt = currencyManager.getCurrencyFormat(Currency.getInstance(changeModel.getSelectedProvider().getCurrency()));
                    ChangeToPhoneScreen.this.commission = commission;
                    // With the example above, this shows a clear amount of 100.00 - 2.54 = 97.46.
                    labelClearAmount.setText(TextResources.getString("captions.cashin.clear_amount", fmt.format(creditAmount.subtract(commission))));
                    labelCommission.setText(TextResources.getString("captions.cashin.commission_is", fmt.format(commission)));
                    labelClearAmount.repaint();
                    phoneField.repaint();
                    labelCommission.repaint();
                    enablePayButton();
                }

                @Override
                public void exception(Exception e) {
                    // On failure the commission stays null, so pay stays disabled until another
                    // provider selection succeeds.
                    MainFrame.displayErrorMessage("Calculate commission", e);
                }
            });


        }
    }

    /**
     * Pay is enabled only with a known commission that is below the credit, plus a complete
     * pattern or, when there is no pattern, any non-empty text.
     */
    private void enablePayButton() {
        if (commission == null || providerField == null || changeModel.getSelectedProvider() == null) {
            btnPay.setEnabled(false);
        } else {
            // For example, credit 2.00 with commission 2.54 gives nothing to top up, so pay stays
            // off.
            if (commission.compareTo(walletManager.getCredit(Currency.getInstance(changeModel.getSelectedProvider().getCurrency()))) >= 0) {
                btnPay.setEnabled(false);
            } else if (providerField.getPattern() != null) {
                btnPay.setEnabled(phoneField.isPatternComplete());
            } else {
                btnPay.setEnabled(phoneField.getText().length() > 0);
            }
        }
    }

    @Override
    public NullContext getCurrentContext() {
        return null;
    }

    @Override
    protected boolean isBasketActive() {
        return false;
    }

    @Override
    protected boolean isSearchActive() {
        return false;
    }

    /**
     * Once a patterned number is complete, further digits are dropped, and only the button state
     * is rechecked.
     */
    public void addCharacter(char ch) {
        if (providerField == null) return;

        if (providerField.getPattern() != null && phoneField.isPatternComplete()) {
            enablePayButton();
            return;
        }

        phoneField.setText(phoneField.getText()+ch);
        phoneField.repaint();
        enablePayButton();
    }

    /**
     * Removes the last character; on empty text it only rechecks the pay button.
     */
    public void removeCharacter() {
        if (providerField == null) return;

        if (!phoneField.getText().isEmpty()) {
            phoneField.setText(phoneField.getText().substring(0,phoneField.getText().length()-1));
            phoneField.repaint();
        }
        enablePayButton();
    }

    @Override
    protected boolean isWalletActive() {
        return false;
    }

    /**
     * Shows the select-operator message if no provider is chosen; otherwise passes the first
     * character of the button text, and a button with empty text adds nothing.
     */
    private class KeyPadListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            if (changeModel.getSelectedProvider() == null) {
                MessageBox.show(TextResources.getString("captions.error"), TextResources.getString("msg.select_operator"),
                        BoxButton.getBtnOk());
                return;
            }

            String s = ((UiButton)e.getSource()).getText();
            if (!s.isEmpty()) {
                addCharacter(s.charAt(0));
            }
        }
    }


    @Override
    protected boolean isBackAndHomeExists() {
        return false;
    }
}
