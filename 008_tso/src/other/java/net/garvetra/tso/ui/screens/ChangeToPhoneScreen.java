/*
 * Lets the customer spend credit held in the wallet on a mobile phone top-up. The provider list
 * model drives the screen: when its selection changes, updateProvider clears the phone entry,
 * binds the provider's first field and asks the server, in the background, for the commission on
 * the whole credit in the provider's currency. The on-screen keypad fills the phone field, and
 * enablePayButton keeps Pay enabled only while a commission is known and below the credit and the
 * number is complete. Pay validates the number and sends a cash payment in the background; on
 * success it deducts the credit and moves to the paid-by-cash screen.
 */
package net.garvetra.tso.ui.screens;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.HashMap;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.config.jaxb.pays.XmlFieldValidator;
import net.garvetra.tso.config.jaxb.pays.XmlProviderField;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.PaysManager;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.WalletManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.TransactionManager;
import net.garvetra.tso.core.server.req.CalcForwardCommisionRequest;
import net.garvetra.tso.core.server.resp.CommissionResponse;
import net.garvetra.tso.ui.BackgroundOperation;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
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

public class ChangeToPhoneScreen extends BaseScreen<NullContext> implements ModelDataListener {

    /**
     * Shared model looked up by name when the screen is built. This screen listens to it and
     * resets it on each show.
     */
    private ChangeToPhoneGridModel changeModel = (ChangeToPhoneGridModel) MainFrame.findModel("changeToPhone.providers");

    private UiButton btnPay;
    private UiTextField phoneField;
    
    private UiLabel labelCashedIn;
    private UiLabel labelClearAmount;
    private UiLabel labelCommission;
    
    private CurrencyManager currencyManager;
    private WalletManager walletManager;
    private PaysManager paysManager;
    /**
     * The provider field that the phone number is entered for. showScreen clears it,
     * updateProvider sets it, and doPay, the keypad handlers and enablePayButton read it. Its
     * identity is also used to drop commission replies meant for an earlier selection.
     */
    private XmlProviderField providerField;
    private TransactionManager transactionManager;
    /**
     * Commission for the current provider and credit, as computed in updateProvider. It stays null
     * until the server reply arrives, which keeps Pay disabled.
     */
    private BigDecimal commission;
    private @UiAutowire ShopManager shopManager;


    public ChangeToPhoneScreen() {
        super(UiResources.getPanel("screen.changeToPhone"), TsoScreen.changeToPhone);
        
        // Registering here routes selection changes to modelDataChanged. Services are fetched with
        // Main.findService, while shopManager is injected through @UiAutowire.
        changeModel.addModelDataListener(this);
        currencyManager = Main.findService(CurrencyManager.class);
        walletManager = Main.findService(WalletManager.class);
        paysManager = Main.findService(PaysManager.class);
        transactionManager = Main.findService(TransactionManager.class);
        
        ((UiButton) getById("btn.goHome")).addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                navigator.navigateHome();
            }
        });
        
        btnPay = (UiButton) getById("btn.pay");
        btnPay.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                doPay();
            }
        });
        
        // Digit buttons 0 to 9 share one listener that appends the first character of the button's
        // text. The "000" key is hidden on this screen.
        UiCompositePanel keyPadPanel = getPanel("pays.keypad");
        KeyPadListener keypadListener = new KeyPadListener();
        for(int i=0; i<10; i++)
            ((UiButton) keyPadPanel.getById("btn."+i)).addActionListener(keypadListener);
        keyPadPanel.getById("btn."+"000").setVisible(false);
        BackspanceListener bsListener = new BackspanceListener();
        ((UiButton) keyPadPanel.getById("btn.backspace")).addActionListener(bsListener);
        
        phoneField = (UiTextField) getById("edit.phone.input");
        labelCashedIn = (UiLabel) getById("label.cashedIn");
        labelClearAmount = (UiLabel) getById("label.clearAmount");
        labelCommission = (UiLabel) getById("label.commission");
    }
    
    protected void doPay() {
    	// Stops payment with an error until a provider has been chosen and its field bound.
    	if(changeModel.getSelectedProvider()==null || providerField==null) {
            MessageBox.show(TextResources.getString("captions.error"), TextResources.getString("msg.select_operator"), BoxButton.ok);
            return;
    	}
        
        if(providerField.getValidators()!=null) {
            for(XmlFieldValidator v : providerField.getValidators()) {
                // String.matches requires the whole text to match each mask. The first validator
                // that fails shows its message, looked up under "provider.message." plus its key,
                // and stops the payment.
                if(!phoneField.getText().matches(v.getMask())) {
                    MessageBox.show(TextResources.getString("captions.error_field"),
                            TextResources.getPaysString("provider.message."+v.getMessage()), BoxButton.ok);
                    return;
                }
            }
        }

        // The credit is read in the provider's currency and captured as final, so the background
        // payment and the later deduction use the same amount.
        Currency currency = Currency.getInstance(changeModel.getSelectedProvider().getCurrency());
        final BigDecimal credit = walletManager.getCredit(currency);
        final Currency payCurrency = currency;
        // Disabled before the request so a repeated click cannot start a second payment. It is not
        // re-enabled here, because both outcomes navigate away from the screen.
        btnPay.setEnabled(false);
        
        HashMap<XmlProviderField, String> fieldMap = new HashMap<>();
        fieldMap.put(providerField, phoneField.getText());
        paysManager.getCashPayMethod();
        // Only the phone number is passed, keyed by the provider field. The commission is whatever
        // updateProvider last stored.
        final ProviderEditContext ctx = new ProviderEditContext(changeModel.getSelectedProvider(), 0, fieldMap, credit, commission, false);
        BackgroundOperation.runBackground(new BackgroundOperation<CashPaidContext>() {

            @Override
            public CashPaidContext run() throws Exception {
                return paysManager.payByCash(ctx, credit);
            }

            @Override
            public void success(CashPaidContext bill) {
                // The credit is deducted only after payByCash succeeds, using the amount captured
                // before the call.
                walletManager.deductCredit(credit, payCurrency);
                navigator.navigateTo(TsoScreen.paidByCash, bill);
            }

            @Override
            public void exception(Exception e) {
                MainFrame.displayErrorMessage("Pay mobile by change", e);
                navigator.navigateHome();
            }
            
        });
    }

    /**
     * Each show starts clean: provider field and commission are cleared, the credit is shown in
     * the main currency, and the model is reset. updateProvider then puts the phone field and Pay
     * button into the no-provider or new-provider state.
     */
    @Override
    public void showScreen(NullContext context) {
        super.showScreen(context);
        NumberFormat moneyFormat = NumberFormat.getCurrencyInstance();
        moneyFormat.setCurrency(currencyManager.getMainCurrency());
        providerField = null;
        commission = null;
        labelCashedIn.setText(moneyFormat.format(walletManager.getCredit(currencyManager.getMainCurrency())));
        changeModel.reset();
        updateProvider();
        revalidateRecursive();
    }

    @Override
    public NullContext getCurrentContext() {
        return null;
    }

    @Override
    protected boolean isBasketActive() {
        return true;
    }

    @Override
    protected boolean isSearchActive() {
        return true;
    }

    @Override
    public void modelDataChanged(ModelChangedEvent e) {
        // bit 2 signals a change of the selected provider
        if((e.getWhatChanged() & 2)!=0) {
            updateProvider();
        }
    }
    
    /**
     * Example: a credit of 100.00 in a currency with two fraction digits and a server result of
     * 95.5. run returns 100.00 - 95.50 = 4.50 as the commission, the clear-amount label shows
     * 95.50 and the commission label shows 4.50. With no provider selected, the fields are cleared
     * and Pay is disabled without contacting the server.
     */
    private void updateProvider() {
        if(changeModel.getSelectedProvider()==null) {
            phoneField.setPattern(null);
            phoneField.setText("");
            labelClearAmount.setText("");
            labelCommission.setText("");
            btnPay.setEnabled(false);
            return;
        }
        // Only the provider's first field is used; List.get(0) throws if the provider has no
        // fields.
        providerField = changeModel.getSelectedProvider().getFields().get(0);
        // Captured so that success can tell whether the selection changed while the request ran.
        // providerField is reassigned on every update, so a reply for an older field is ignored.
        final XmlProviderField requestedField = providerField;
        commission = null;
        labelClearAmount.setText("");
        labelCommission.setText("");
        btnPay.setEnabled(false);
        phoneField.setPattern(providerField.getPattern());
        phoneField.setText("");

        final BigDecimal creditAmount = walletManager.getCredit(Currency.getInstance(changeModel.getSelectedProvider().getCurrency()));
        BackgroundOperation.runBackground(new BackgroundOperation<BigDecimal>() {

            @Override
            public BigDecimal run() throws Exception {
                CommissionResponse resp = (CommissionResponse) transactionManager.sendRequest(new CalcForwardCommisionRequest(
                        shopManager.getChannelId(), changeModel.getSelectedProvider().getId(), creditAmount));
                // The server result is rounded half-even to the currency's default fraction digits
                // before it is subtracted from the credit. The difference is what the screen
                // treats as the commission.
                return creditAmount.subtract(new BigDecimal(resp.result).setScale(Currency.getInstance(changeModel.getSelectedProvider().getCurrency()).getDefaultFractionDigits(), RoundingMode.HALF_EVEN));
            }

            @Override
            public void success(BigDecimal commission) {
                // The update is also skipped if the selection was cleared in the meantime.
                if(providerField!=requestedField || changeModel.getSelectedProvider()==null)
                    return;
                NumberFormat fmt = NumberFormat.getCurrencyInstance();
                fmt.setCurrency(Currency.getInstance(changeModel.getSelectedProvider().getCurrency()));
                ChangeToPhoneScreen.this.commission = commission;
                labelClearAmount.setText(TextResources.getString("captions.cashin.clear_amount", fmt.format(creditAmount.subtract(commission))));
                labelCommission.setText(TextResources.getString("captions.cashin.commission_is", fmt.format(commission)));
                labelClearAmount.repaint();
                phoneField.repaint();
                labelCommission.repaint();
                enablePayButton();
            }

            @Override
            public void exception(Exception e) {
                // On failure the commission stays null, so Pay remains disabled for this provider.
                MainFrame.displayErrorMessage("Calculate commission", e);
            }
            
        });
    }
    
    /**
     * The null checks come first so compareTo and getPattern never see null. The credit must be
     * strictly greater than the commission: a credit of 10.00 with a commission of 10.00 keeps Pay
     * disabled. With a pattern the field must be complete; without one, any non-empty text is
     * enough.
     */
    private void enablePayButton() {
        if(commission==null || providerField==null || changeModel.getSelectedProvider()==null) {
            btnPay.setEnabled(false);
        } else if(commission.compareTo(walletManager.getCredit(Currency.getInstance(changeModel.getSelectedProvider().getCurrency())))>=0) {
            btnPay.setEnabled(false);
        } else if(providerField.getPattern()!=null) {
            btnPay.setEnabled(phoneField.isPatternComplete());
        } else {
            btnPay.setEnabled(phoneField.getText().length()>0);
        }
    }
    
    /**
     * A key press before a provider is chosen shows an error instead of typing.
     */
    private class KeyPadListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            if(changeModel.getSelectedProvider()==null) {
                MessageBox.show(TextResources.getString("captions.error"), TextResources.getString("msg.select_operator"), BoxButton.ok);
                return;
            }
            String s = ((UiButton)e.getSource()).getText();
            if(!s.isEmpty())
                addCharacter(s.charAt(0));
        }
    }
    
    public void addCharacter(char ch) {
        if(providerField==null) 
            return;
        
        // Once a patterned field is complete, further digits are ignored, but the button state is
        // still checked again.
        if(providerField.getPattern()!=null) {
            if(phoneField.isPatternComplete()) {
                enablePayButton();
                return;
            }
        }
        phoneField.setText(phoneField.getText()+ch);
        phoneField.repaint();
        enablePayButton();
    }
    
    private class BackspanceListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            removeCharacter();
        }
    }
    
    /**
     * Deletes the last character, if there is one. When a provider field is set, the Pay state is
     * checked again even if the field is already empty.
     */
    public void removeCharacter() {
        if(providerField==null) 
            return;
        if(!phoneField.getText().isEmpty()) {
            phoneField.setText(phoneField.getText().substring(0, phoneField.getText().length()-1));
            phoneField.repaint();
        }
        enablePayButton();
    }

    @Override
    protected boolean isWalletActive() {
        return false;
    }
    
}
