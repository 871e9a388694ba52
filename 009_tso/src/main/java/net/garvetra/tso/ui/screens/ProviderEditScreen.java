/*
 * Runs a step-by-step editor for the input fields of one payment provider and ends by moving to
 * the confirmation screen. showScreen takes the provider, the field-value map and the starting
 * index from the context, then showField opens the card for that field type and fills it from the
 * map. Keyboard, keypad and button events change the value held in the active card, and
 * enableForwardButton re-checks it after each change. goForward saves the value into the shared
 * map, runs the field's validators and either advances to the next field or, after the last one,
 * works out the commission and navigates on.
 */
package net.garvetra.tso.ui.screens;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.imageio.ImageIO;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.UiSchemeErrorException;
import net.garvetra.tso.Utils;
import net.garvetra.tso.config.jaxb.pays.FieldType;
import net.garvetra.tso.config.jaxb.pays.XmlFieldValidator;
import net.garvetra.tso.config.jaxb.pays.XmlProvider;
import net.garvetra.tso.config.jaxb.pays.XmlProviderField;
import net.garvetra.tso.core.ContentManager;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.PaysManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.TransactionManager;
import net.garvetra.tso.core.server.req.CalcBackwardCommissionRequest;
import net.garvetra.tso.core.server.req.CalcForwardCommisionRequest;
import net.garvetra.tso.core.server.resp.CommissionResponse;
import net.garvetra.tso.core.shop.AmountValue;
import net.garvetra.tso.ui.BackgroundOperation;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiModel;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiCardPanel;
import net.garvetra.tso.ui.components.UiCompositePanel;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiTextField;
import net.garvetra.tso.ui.events.KeyboardListener;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.screens.context.ProviderEditContext;
import net.garvetra.tso.ui.screens.dialogs.AskAmountDialog;
import net.garvetra.tso.ui.screens.models.ProviderEditModel;

/**
 * Provider info editing screen
 */
public class ProviderEditScreen extends BaseScreen<ProviderEditContext> implements KeyboardListener, PaymentHeaderScreen {

    /** UI node IDs*/
    private final static String BTN_GO_BACK = "btn.goBack", BTN_GO_HOME = "btn.goHome", BTN_GO_FORWARD = "btn.goForward",
        PANEL_KEYBOARD = "panel.keyboard", PAYS_KEYPAD = "pays.keypad",
        CRUMBS_GROUP = "crumbs.group", CRUMBS_NAME = "crumbs.name", CRUMBS_LOGO = "crumbs.logo",
        EDITOR_CARD_1 = "editor.card.1", EDITOR_CARD_2 = "editor.card.2", EDITOR_CARD_3 = "editor.card.3",
        EDITOR = "editor",
        LABEL_FIELD_NAME = "label.fieldName", LABEL_INPUT_HINT = "label.input.hint", LABEL_INPUT = "label.input",
        BTN_000 = "btn.000";


    /** Current provider being edited */
    private XmlProvider currentProvider;
    /**
     * Index into currentProvider.getFields() of the field being shown; showField sets it only
     * after the card has been filled.
     */
    private int nCurrentField;
    @UiAutowire
    private ContentManager contentManager;
    /** Map contains all the user input values for each field */
    private Map<XmlProviderField, String> fieldValues;
    /**
     * Card returned by getFieldPanel for the current field; every input read or write looks up
     * LABEL_INPUT inside it.
     */
    private UiCompositePanel currentPanel;
    private KeyboardHelper keyboardHelper;
    private KeypadHelper keypadHelper;
    @UiAutowire
    private TransactionManager transactionManager;
    @UiModel
    private ProviderEditModel provEditModel;

    /**
     * Handlers registered here read currentProvider and fieldValues, so they work only after
     * showScreen has run.
     */
    public ProviderEditScreen() {
        super(UiResources.getPanel("screen.provider.edit"), TsoScreen.providerEdit);

        // go back
        ((UiButton)getById(BTN_GO_BACK)).addActionListener($->{
            // On the first field, going back leaves the screen. Otherwise the current input is
            // saved first so it comes back when the user returns to this field.
            if (nCurrentField == 0) {
                navigator.navigateBack();
            } else {
                fieldValues.put(currentProvider.getFields().get(nCurrentField),
                        getFieldValue(currentProvider.getFields().get(nCurrentField)));
                showField(nCurrentField - 1);
            }
        });

        // go home
        ((UiButton)getById(BTN_GO_HOME)).addActionListener($->{
            navigator.navigateHome();
        });

        // go forward
        ((UiButton)getById(BTN_GO_FORWARD)).addActionListener($->{
            goForward();
        });

        // init text keyboard
        keyboardHelper = new KeyboardHelper(this, getPanel(PANEL_KEYBOARD), config.getMainLanguage(), true);

        // keypad
        keypadHelper = new KeypadHelper(this, getPanel(PAYS_KEYPAD));
        // The keypad helper is shared, but the triple-zero key is hidden on this screen.
        getPanel(PAYS_KEYPAD).getById(BTN_000).setVisible(false);

        // screen wires
        ((ProviderEditModel.SelectModel) MainFrame.findModel("pays.provider.edit.options")).addModelDataListener($->{
            // Only state changes of the select model re-evaluate the forward button; other change
            // kinds are ignored.
            if (($.getWhatChanged() & ModelChangedEvent.CHANGED_STATE) != 0) {
                enableForwardButton();
            }
        });

        ((UiLabel) getById(CRUMBS_GROUP)).addActionListener(e -> navigator.navigateBack());
    }

    @Override
    public void setConfigForHeader(){
        // Makes the header's return control navigate back and loads the provider logo into the
        // header; a failed image read is only printed, leaving the logo unset.
        System.out.println("setting header controls");
        ((TsoPanel)getById("header.return")).addClickListener($$->{
            navigator.navigateBack();
        });
        try {
            ((UiLabel) getById("header.btn_logo")).setImageIcon(ImageIO.read(getLogoImage()));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showScreen(ProviderEditContext context) {
        super.showScreen(context);
        Main.logger.debug("Provider #{} ({}) screen shown", context.getProvider().getId(), PaysManager.getProviderFullName(context.getProvider()));

        // The context's field map becomes this screen's map (held by reference here), so values
        // saved while editing are the ones handed on in each new context built from fieldValues.
        currentProvider = context.getProvider();
        fieldValues = context.getFieldMap();
        provEditModel.setProvider(currentProvider);

        // refresh top panel
        ((UiLabel) getById(CRUMBS_GROUP)).setText(TextResources.getPaysString("group." + currentProvider.getGroup().getId()));
        ((UiLabel) getById(CRUMBS_NAME)).setText(TextResources.getPaysString("provider." + currentProvider.getId() + ".full"));
        ((UiLabel) getById(CRUMBS_LOGO)).setImageIcon(contentManager.getContentImage(ContentManager.ContentType.providers, Integer.toString(currentProvider.getId())));

        // show current field
        showField(context.getCurrentField());

        revalidateRecursive();
    }

    /**
     * Chooses the editor card by field type: digits and amount share card 1, text uses card 2 and
     * select uses card 3; any other type also falls back to card 1.
     */
    private UiCompositePanel getFieldPanel(int n){
        XmlProviderField field = currentProvider.getFields().get(n);
        switch (field.getFieldType()) {
            case digits:
            case amount:
                return getPanel(EDITOR_CARD_1);
            case text:
                return getPanel(EDITOR_CARD_2);
            case select:
                return getPanel(EDITOR_CARD_3);
            default:
                return getPanel(EDITOR_CARD_1);
        }
    }

    @Override
    protected void doDefaultEnterOperation() {
        goForward();
    }

    /**
     * Shows field
     */
    private void showField(int n) {
        // Switches the card, labels, input value, keyboard and select model to field n and then
        // refreshes the forward button; n must be a valid index into the provider's field list.
        XmlProviderField field = currentProvider.getFields().get(n);

        // show proper field panel
        currentPanel = getFieldPanel(n);
        ((UiCardPanel) getPanel(EDITOR)).showCard(currentPanel);

        // setup header label
        UiLabel labelName = (UiLabel) currentPanel.getById(LABEL_FIELD_NAME);
        // When the lookup returns the id itself, the field has no example text and only its title
        // is shown; otherwise title and example are joined by the field_name caption.
        String exampleStringId = "field.example." + field.getServerId();
        String example = TextResources.getPaysString(exampleStringId);
        if (example.equals(exampleStringId)) {
            labelName.setText(TextResources.getPaysString("field.title."+field.getServerId()));
        } else {
            labelName.setText(TextResources.getString("captions.pays.field_name",
                    TextResources.getPaysString("field.title."+field.getServerId()),
                    example));
        }
        // setup description label (might not exists)
        UiLabel labelDescription = null;
        // Some cards have no hint label; the lookup then throws, and the description step is
        // skipped.
        try {
            labelDescription = (UiLabel) currentPanel.getById(LABEL_INPUT_HINT);
        } catch (UiSchemeErrorException e) {
        }
        if (labelDescription != null) {
            labelDescription.setText(TextResources.getPaysString("field.title."+field.getServerId() + ".description"));
        }

        // setup input
        setFieldValue(field, fieldValues.get(field));

        // Set before enableForwardButton, which reads the field at this index.
        nCurrentField = n;

        // select proper keyboard on text field
        if (field.getFieldType() == FieldType.text) {
            // Text fields always open with the keyboard in the language of the JVM default locale.
            keyboardHelper.switchKeyboardLanguage(Locale.getDefault().getLanguage(), false);
        }

        // setup model for select
        if (field.getFieldType() == FieldType.select) {
            // The select model receives the stored value, which lets a selection made earlier be
            // shown again.
            provEditModel.setField(field, fieldValues.get(field));
        }

        enableForwardButton();
        revalidateRecursive();
    }

    /**
     * Writes a stored value into the active card. Digits and text show the raw string under the
     * field's input pattern. Amounts are stored as whole minor units and shown as a formatted
     * decimal.
     */
    private void setFieldValue(XmlProviderField field, String value) {
        if (field.getFieldType() == FieldType.digits || field.getFieldType() == FieldType.text) {
            UiTextField textField = (UiTextField) currentPanel.getById(LABEL_INPUT);
            textField.setPattern(field.getPattern());
            textField.setSelected(true);
            textField.setText(value == null ? "" : value);
            textField.repaint();
        } else if (field.getFieldType() == FieldType.amount) {
            // amount is stored in minor currency units and displayed with the currency's fraction digits
            UiTextField textField = (UiTextField) currentPanel.getById(LABEL_INPUT);
            // A null or empty amount counts as zero. With 2 fraction digits, "12345" becomes 12345
            // / 10^2 = 123.45 and is shown by the currency format as 123.45.
            int n = Integer.parseInt(value == null || value.isEmpty() ? "0" : value);
            Currency currency = Currency.getInstance(currentProvider.getCurrency());
            NumberFormat fmt = CurrencyManager.getCurrencyFormat(currency);
            fmt.setMinimumFractionDigits(currency.getDefaultFractionDigits());
            fmt.setMaximumFractionDigits(currency.getDefaultFractionDigits());
            // Amount text is formatted by this method, so no input pattern is applied to it.
            textField.setPattern(null);
            textField.setText(fmt.format(n / Math.pow(10, currency.getDefaultFractionDigits())));
            textField.repaint();
        }
    }

    /**
     * Retrieves field's value from user input fields
     */
    private String getFieldValue(XmlProviderField field) {
        // Reads the active card back into the stored string form; this is the inverse of
        // setFieldValue. Any field type not handled here yields an empty string.
        if (field.getFieldType() == FieldType.digits || field.getFieldType() == FieldType.text) {
            UiTextField textField = (UiTextField) currentPanel.getById(LABEL_INPUT);
            return textField.getText();
        } else if (field.getFieldType() == FieldType.amount) {
            UiTextField textField = (UiTextField) currentPanel.getById(LABEL_INPUT);
            Currency currency = Currency.getInstance(currentProvider.getCurrency());
            // Parsing uses the price formatter, while setFieldValue uses the currency format, so
            // the shown amount text is read back through a different formatter.
            NumberFormat fmt = CurrencyManager.getPriceFormater(currency);
            fmt.setCurrency(currency);
            int n;
            try {
                // amount is stored as a number of minor currency units
                n = (int) Math.round(fmt.parse(textField.getText()).doubleValue() * Math.pow(10, currency.getDefaultFractionDigits()));
            } catch (ParseException e) {
                // Text that cannot be parsed counts as an amount of zero, which keeps the forward
                // button disabled.
                return "0";
            }
            // The parsed decimal is scaled back to minor units and rounded: "123.45" with 2
            // fraction digits gives round(123.45 * 100) = 12345.
            return Integer.toString(n);
        } else if (field.getFieldType() == FieldType.select) {
            return provEditModel.getSelectedValue();
        }
        return "";
    }

    /**
     * Decides whether the current input may be submitted. Digits and text need either no pattern
     * or a completed pattern. Amounts must be above zero. A select needs a value other than null.
     */
    private void enableForwardButton() {
        // when entering screen for the first time currentProvider = null
        if (currentProvider == null)
            return;

        UiButton btnNext = (UiButton) getById(BTN_GO_FORWARD);

        XmlProviderField field = currentProvider.getFields().get(nCurrentField);

        if (field.getFieldType() == FieldType.digits || field.getFieldType() == FieldType.text) {
            UiTextField textField = (UiTextField) currentPanel.getById(LABEL_INPUT);
            btnNext.setEnabled(textField.getPattern() == null || textField.getPattern().isEmpty() || textField.isPatternComplete());
        } else if (field.getFieldType() == FieldType.amount) {
            btnNext.setEnabled(Integer.parseInt(getFieldValue(field)) > 0);
        } else if (field.getFieldType() == FieldType.select) {
            btnNext.setEnabled(getFieldValue(field) != null);
        }
    }


    /**
     * Saves the current value, then runs the field's validators in list order and stops at the
     * first one that fails, leaving the user on this field. After the last field, amount-required
     * providers go through the amount dialog and a commission calculation; other providers move
     * straight to confirmation.
     */
    protected void goForward() {
        // validate field
        XmlProviderField field = currentProvider.getFields().get(nCurrentField);
        fieldValues.put(field, getFieldValue(field));
        if (field.getValidators() != null) {
            for (XmlFieldValidator v : field.getValidators()) {
                if (!validateField(field, v))
                    return;
            }
        }

        if (nCurrentField < currentProvider.getFields().size()-1) {
                showField(nCurrentField + 1);
        } else {
            // A null result from the dialog means the amount was not given, and the user stays on
            // the last field.
            if (currentProvider.isAmountRequired()) {
                AskAmountDialog dlg = new AskAmountDialog(Currency.getInstance(currentProvider.getCurrency()));
                AmountValue amount = dlg.showModal();
                if (amount == null)
                    return;

                // Both commission requests run off the UI thread. success builds the next context
                // from the returned pair; exception shows an error and stays on this screen.
                BackgroundOperation.runBackground(new BackgroundOperation<Utils.Pair<BigDecimal>>() {
                    @Override
                    public Utils.Pair<BigDecimal> run() throws Exception {
                        // calculate both commission variants
                        CommissionResponse resp = (CommissionResponse)transactionManager.sendRequest(new CalcBackwardCommissionRequest(shopManager.getChannelId(), currentProvider.getId(), amount.getValue()));
                        // The backward request result, scaled to the currency's fraction digits,
                        // minus the entered amount is the commission added on top. For example,
                        // amount 100.00 with result 102.5 gives 2.50.
                        BigDecimal addedCommission = new BigDecimal(resp.result).setScale(Currency.getInstance(currentProvider.getCurrency()).getDefaultFractionDigits(), RoundingMode.HALF_EVEN).subtract(amount.getValue());
                        resp = (CommissionResponse)transactionManager.sendRequest(new CalcForwardCommisionRequest(shopManager.getChannelId(), currentProvider.getId(), amount.getValue()));
                        // The entered amount minus the forward request result is the commission
                        // taken out of it. For example, amount 100.00 with result 97.5 gives 2.50.
                        BigDecimal substractedCommission = amount.getValue().subtract(new BigDecimal(resp.result).setScale(Currency.getInstance(currentProvider.getCurrency()).getDefaultFractionDigits(), RoundingMode.HALF_EVEN));
                        return new Utils.Pair<>(addedCommission, substractedCommission);
                    }

                    @Override
                    public void success(Utils.Pair<BigDecimal> commissions) {
                        ProviderEditContext newContext;
                        // if commission is zero - shortcut
                        if (commissions.getFirst().compareTo(BigDecimal.ZERO) == 0 && commissions.getSecond().compareTo(BigDecimal.ZERO) == 0) {
                            newContext = new ProviderEditContext(currentProvider, nCurrentField, fieldValues,
                                    amount.getValue(), BigDecimal.ZERO, true);
                        }else {
                            // ask what commission type to use
                            NumberFormat fmt = CurrencyManager.getCurrencyFormat(Currency.getInstance(currentProvider.getCurrency()));
                            BoxButton.BoxButtonType userResponse = MessageBox.show(
                                    TextResources.getString("captions.commission"),
                                    TextResources.getString("msg.commission.choose",
                                            fmt.format(commissions.getFirst()),
                                            fmt.format(amount.getValue()),
                                            fmt.format(commissions.getSecond())),
                                    BoxButton.getBtnYes(), BoxButton.getBtnNo(), BoxButton.getBtnCancel());
                            // Yes charges amount plus the added commission with the flag true. No
                            // keeps the entered amount with the subtracted commission and the flag
                            // false. Any other answer, such as cancel, stays on this screen.
                            if (userResponse == BoxButton.BoxButtonType.yes) {
                                newContext = new ProviderEditContext(currentProvider, nCurrentField, fieldValues,
                                        amount.getValue().add(commissions.getFirst()), commissions.getFirst(), true);
                            } else if (userResponse == BoxButton.BoxButtonType.no) {
                                newContext = new ProviderEditContext(currentProvider, nCurrentField, fieldValues,
                                        amount.getValue(), commissions.getSecond(), false);
                            } else {
                                return;
                            }
                        }
                        navigator.navigateTo(TsoScreen.providerConfirm, newContext);
                    }

                    @Override
                    public void exception(Exception e) {
                        MainFrame.displayErrorMessage("Calculate commission", e);
                    }
                });
            } else {
                navigator.navigateTo(TsoScreen.providerConfirm, getCurrentContext());
            }
        }
    }

    /**
     * Validate single field
     * @param field - currently being validated field
     * @param v - validator
     * @return true if success, false otherwise
     */
    private boolean validateField(XmlProviderField field, XmlFieldValidator v) {
        // get source string
        StringBuffer source = new StringBuffer();
        // With a source template, every {name} is replaced by the stored value of the field with
        // that name, and unknown names become empty. For example, "{phone}-{code}" with phone
        // "123" and no code gives "123-".
        if (v.getSource() != null) {
            // prepare parsing of {fieldName} mask
            Map<String, String> fieldNameMap = new HashMap<>();
            for (Map.Entry<XmlProviderField, String> e : fieldValues.entrySet()) {
                fieldNameMap.put(e.getKey().getName(), e.getValue());
            }
            // parsing {fieldName}
            Pattern pattern = Pattern.compile("\\{(\\w+)\\}");
            Matcher m = pattern.matcher(v.getSource());
            while (m.find()) {
                // quoteReplacement makes $ and backslash inside field values literal text instead
                // of group references.
                m.appendReplacement(source, fieldNameMap.containsKey(m.group(1)) ? Matcher.quoteReplacement(fieldNameMap.get(m.group(1))) : "");
            }
            m.appendTail(source);
        } else {
            // Without a template, the field's own stored value is checked, after its transform
            // regex replacement if one is configured.
            String value = fieldValues.get(field);
            // replace chars, if needed for transform
            if (field.getTransform() != null) {
                value = value.replaceAll(field.getTransform().getRegex(), field.getTransform().getReplace());
            }
            source.append(value);
        }

        // compare source w/ regex
        try {
            Pattern pattern = Pattern.compile(v.getMask());
            // The mask must match the whole source string, not just part of it.
            if (pattern.matcher(source == null ? "" : source).matches()) {
                return true;
            } else {
                // The message id comes from the validator and is resolved from the pays resources
                // before being shown in an error box.
                String message = TextResources.getPaysString("provider.message." + v.getMessage());
                MessageBox.show(TextResources.getString("captions.error_field"), message, BoxButton.getBtnOk());
                return false;
            }
        } catch (PatternSyntaxException e) {
            Main.logger.error("Regex error in pattern " + v.getMask());
            // A mask that does not compile is logged, and the field counts as valid, so validation
            // continues.
            return true;
        }

    }

    @Override
    public ProviderEditContext getCurrentContext() {
        // Carries the provider, current index and field map without amount or commission data,
        // which is used for confirmation when no amount is required.
        return new ProviderEditContext(currentProvider, nCurrentField, fieldValues);
    }


    @Override
    public void onCharacterTyped(char ch) {
        // Digits fields ignore anything that is not a digit. Text and digits append only while the
        // field allows more input.
        XmlProviderField field = currentProvider.getFields().get(nCurrentField);
        if (field.getFieldType() == FieldType.digits || field.getFieldType() == FieldType.text) {
            if (field.getFieldType() == FieldType.digits && !Character.isDigit(ch))
                return;

            UiTextField textField = (UiTextField) currentPanel.getById(LABEL_INPUT);

            if (textField.canAppend()) {
                setFieldValue(field, getFieldValue(field) + ch);
            }
        } else if (field.getFieldType() == FieldType.amount) {
            // Amount typing shifts the minor-unit value one decimal place: 12345 with '6' becomes
            // 123456, shown as 1234.56. The product is computed as a long, and a result above
            // Integer.MAX_VALUE is dropped, keeping the old value.
            long n = Integer.parseInt(getFieldValue(field)) * 10L + Character.digit(ch, 10);
            if (n <= Integer.MAX_VALUE) {
                setFieldValue(field, Integer.toString((int) n));
            }
        }
        enableForwardButton();
    }

    @Override
    public void onBackspace() {
        XmlProviderField field = currentProvider.getFields().get(nCurrentField);
        // Text and digits drop the last character, and an empty field is left as is.
        if (field.getFieldType() == FieldType.digits || field.getFieldType() == FieldType.text) {
            UiTextField textField = (UiTextField) currentPanel.getById(LABEL_INPUT);
            if (!textField.getText().isEmpty())
                setFieldValue(field, textField.getText().substring(0, textField.getText().length() - 1));
        } else if (field.getFieldType() == FieldType.amount) {
            // Amount backspace removes the last minor-unit digit through integer division: 12345
            // becomes 1234, shown as 12.34.
            long n = Integer.parseInt(getFieldValue(field)) / 10;
            setFieldValue(field, Integer.toString((int) n));
        }
        enableForwardButton();
    }

    @Override
    public void onEnterPressed() {
        // Enter acts only while the forward button is enabled, so it follows the same rules as
        // that button.
        if (((UiButton) getById(BTN_GO_FORWARD)).isEnabled()) {
            goForward();
        }
    }

    /**
     * This screen turns off the basket, search and the base back/home controls, because it uses
     * its own navigation buttons.
     */
    @Override
    protected boolean isBasketActive() {
        return false;
    }

    @Override
    protected boolean isSearchActive() {
        return false;
    }

    @Override
    protected boolean isBackAndHomeExists() {
        return false;
    }
}
