/*
 * Walks the user through a payment provider's input fields one at a time, showing an editor card
 * that fits each field's type and keeping each entered value in a map keyed by field. Keyboard,
 * keypad and button events edit the current field's text field, and each edit re-checks whether
 * the forward button may be enabled. Going forward stores the value and runs the field's
 * validators. At the last field it either opens the confirmation screen or asks for an amount,
 * gets two commission figures from the server in the background, and lets the user choose how the
 * commission is applied. Amount values are kept as strings of minor currency units and formatted
 * only for display.
 */
package net.garvetra.tso.ui.screens;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.UiSchemeErrorException;
import net.garvetra.tso.Utils;
import net.garvetra.tso.config.jaxb.pays.FieldType;
import net.garvetra.tso.config.jaxb.pays.XmlFieldValidator;
import net.garvetra.tso.config.jaxb.pays.XmlProvider;
import net.garvetra.tso.config.jaxb.pays.XmlProviderField;
import net.garvetra.tso.core.ContentManager;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.PaysManager;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.TransactionManager;
import net.garvetra.tso.core.server.req.CalcBackwardCommissionRequest;
import net.garvetra.tso.core.server.req.CalcForwardCommisionRequest;
import net.garvetra.tso.core.server.resp.CommissionResponse;
import net.garvetra.tso.core.shop.AmountValue;
import net.garvetra.tso.ui.BackgroundOperation;
import net.garvetra.tso.ui.ScreenNavigator;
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
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.screens.context.ProviderEditContext;
import net.garvetra.tso.ui.screens.dialogs.AskAmountDialog;
import net.garvetra.tso.ui.screens.models.ProviderEditModel;

public class ProviderEditScreen extends BaseScreen<ProviderEditContext> implements KeyboardListener {

	private XmlProvider currentProvider;
	/**
	 * Index into currentProvider.getFields() of the field on screen; showField sets it, and every
	 * handler reads it.
	 */
	private int nCurrentField;
	
	@UiAutowire
	private ContentManager contentManager;
	
	/**
	 * Holds the map from the context, so values entered here go into every context built later.
	 * Digits and text fields store raw text, amount fields store minor units and select fields
	 * store the selected value.
	 */
	private Map<XmlProviderField, String> fieldValues;
	/**
	 * The card for the current field; setFieldValue, getFieldValue and enableForwardButton all
	 * read "label.input" from it, so it must match nCurrentField.
	 */
	private UiCompositePanel currentPanel;
	
	@UiAutowire
	private ScreenNavigator navigator;
	
	private KeyboardHelper keyboardHelper;
	private KeypadHelper keypadHelper;
	
	@UiAutowire
	private TransactionManager transactionManager;
	
	@UiAutowire
	private ShopManager shopManager;
	
	@UiModel
	private ProviderEditModel provEditModel;
	
	public ProviderEditScreen() {
		super(UiResources.getPanel("screen.provider.edit"), TsoScreen.providerEdit);
		
		UiButton btnGoBack = (UiButton) getById("btn.goBack");
		btnGoBack.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// On the first field Back leaves the screen. Otherwise the current value is saved
				// first so it reappears when the user returns to this field.
				if(nCurrentField == 0)
					navigator.navigateBack();
				else {
					fieldValues.put(currentProvider.getFields().get(nCurrentField), getFieldValue(currentProvider.getFields().get(nCurrentField)));
					showField(nCurrentField - 1);
				}
			}
		});

		UiButton btnGoHome = (UiButton) getById("btn.goHome");
		btnGoHome.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				navigator.navigateHome();
			}
		});
		
		UiButton btnGoForward = (UiButton) getById("btn.goForward");
		btnGoForward.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				goForward();
			}
		});
		
		keyboardHelper = new KeyboardHelper(this, (TsoPanel) getPanel("panel.keyboard"), config.getMainLanguage(), true);
		keypadHelper = new KeypadHelper(this, (TsoPanel) getPanel("pays.keypad"));
		getPanel("pays.keypad").getById("btn.000").setVisible(false);
		
		((ProviderEditModel.SelectModel) MainFrame.findModel("pays.provider.edit.options")).addModelDataListener(new ModelDataListener() {
			@Override
			public void modelDataChanged(ModelChangedEvent e) {
				// Only changes with bit value 2 set in getWhatChanged() re-check the forward
				// button; other changes from the select model are ignored.
				if((e.getWhatChanged() & 2) != 0)
					enableForwardButton();
			}
		});
		
		((UiLabel) getById("crumbs.group")).addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				navigator.navigateBack();
			}
		});
	}

	@Override
	public void showScreen(ProviderEditContext context) {
		super.showScreen(context);

		Main.logger.debug("Provider #{} ({}) screen shown", 
				context.getProvider().getId(),
				PaysManager.getProviderFullName(context.getProvider())
				);

		currentProvider = context.getProvider();

		// Uses the context's map rather than a new one, so values entered earlier are kept when
		// this screen is shown again.
		fieldValues = context.getFieldMap();
		
		provEditModel.setProvider(currentProvider);
		
		((UiLabel) getById("crumbs.group"))
			.setText(TextResources.getPaysString(
					"group." + currentProvider.getGroup().getId()
					));
		
		((UiLabel) getById("crumbs.name"))
			.setText(TextResources.getPaysString(
					"provider." + currentProvider.getId() + ".full"
					));
		
		((UiLabel) getById("crumbs.logo"))
			.setImageIcon(contentManager.getContentImage(ContentManager.ContentType.providers, 
					Integer.toString(currentProvider.getId())));
		
		// Resumes at the field index stored in the context, not always at the first field.
		showField(context.getCurrentField());

		revalidateRecursive();
	}

	private UiCompositePanel getFieldPanel(int index) {
		XmlProviderField field = currentProvider.getFields().get(index);
		// Digits and amount fields share card 1, and any other type also falls back to card 1.
		switch (field.getFieldType()) {
		case digits:
		case amount:
			return getPanel("editor.card.1");

		case text:
			return getPanel("editor.card.2");
		case select:
			return getPanel("editor.card.3");
		
		default:
			return getPanel("editor.card.1");
		}
	}
	
	@Override
	protected void doDefaultEnterOperation() {
		goForward();
	}
	
	private void showField(int index) {
		XmlProviderField field = currentProvider.getFields().get(index);
		
		currentPanel = getFieldPanel(index);
		((UiCardPanel) getPanel("editor")).showCard(currentPanel);
		
		UiLabel labelName = (UiLabel) currentPanel.getById("label.fieldName");
		String exampleStringId = "field.example." + field.getServerId();
		String example = TextResources.getPaysString(exampleStringId);
		// When the lookup returns its key unchanged, the example is treated as missing and only
		// the title is shown. Otherwise the title and example are joined through the field_name
		// caption.
		if(example.equals(exampleStringId))
			labelName.setText(TextResources.getPaysString("field.title." + field.getServerId()));
		else
			labelName.setText(TextResources.getString(
					"captions.pays.field_name",
					TextResources.getPaysString("field.title." + field.getServerId()),
					example
					));
		
		UiLabel labelDescription = null;
		// Not every card has a hint label; the UiSchemeErrorException thrown for a missing id is
		// swallowed, so the description is simply skipped.
		try {
			labelDescription = (UiLabel) currentPanel.getById("label.input.hint");
		} catch (UiSchemeErrorException e) {
		}
		if(labelDescription != null) {
			labelDescription.setText(
					TextResources.getPaysString(
							"field.title." + field.getServerId() + ".description"
							));
		}
		
		// Runs after currentPanel has been switched, so the stored value is written into the new
		// card's input.
		setFieldValue(field, fieldValues.get(field));
		
		// Set before enableForwardButton, which looks up the field by this index.
		nCurrentField = index;
		
		if(field.getFieldType() == FieldType.text)
			keyboardHelper.switchKeyboardLanguage(Locale.getDefault().getLanguage(), false);
		
		// Select fields get their value from the model, which is given the stored selection here.
		if(field.getFieldType() == FieldType.select)
			provEditModel.setField(field, fieldValues.get(field));
		
		enableForwardButton();
		
		revalidateRecursive();
	}
	
	private void setFieldValue(XmlProviderField field, String value) {
		if(field.getFieldType() == FieldType.digits || field.getFieldType() == FieldType.text) {
			UiTextField textField = (UiTextField) currentPanel.getById("label.input");
			textField.setPattern(field.getPattern());
			textField.setSelected(true);
			textField.setText(value == null ? "" : value);
			textField.repaint();
		} else if(field.getFieldType() == FieldType.amount) {
			UiTextField textField = (UiTextField) currentPanel.getById("label.input");
			// The stored value counts minor units. For example "12345" with a currency of 2
			// fraction digits is 12345 / 100 = 123.45, formatted with the currency symbol in the
			// default locale. A null or empty value shows as zero.
			int minorUnits = Integer.parseInt(value == null || value.isEmpty() ? "0" : value);
			NumberFormat fmt = NumberFormat.getCurrencyInstance();
			Currency currency = Currency.getInstance(currentProvider.getCurrency());
			fmt.setCurrency(currency);
			fmt.setMinimumFractionDigits(currency.getDefaultFractionDigits());
			fmt.setMaximumFractionDigits(currency.getDefaultFractionDigits());
			// Pattern masks apply only to digits and text fields, so any pattern left from an
			// earlier field is cleared.
			textField.setPattern(null);
			textField.setText(fmt.format(minorUnits / Math.pow(10, currency.getDefaultFractionDigits())));
			textField.repaint();
		}
	}
	
	private String getFieldValue(XmlProviderField field) {
		if(field.getFieldType() == FieldType.digits || field.getFieldType() == FieldType.text) {
			UiTextField textField = (UiTextField) currentPanel.getById("label.input");
			return textField.getText();
		} else if(field.getFieldType() == FieldType.amount) {
			UiTextField textField = (UiTextField) currentPanel.getById("label.input");
			NumberFormat fmt = NumberFormat.getCurrencyInstance();
			Currency currency = Currency.getInstance(currentProvider.getCurrency());
			fmt.setCurrency(currency);
			try {
				// Reverses the display format. For example "123.45" with its symbol parses to
				// 123.45, and × 100 gives 12345.0, returned as "12345". Rounding absorbs binary
				// floating error. Text that cannot be parsed counts as "0".
				int val = (int) Math.round(fmt.parse(textField.getText()).doubleValue() * Math.pow(10, currency.getDefaultFractionDigits()));
				return Integer.toString(val);
			} catch (ParseException e) {
				return "0";
			}
		} else if(field.getFieldType() == FieldType.select) {
			return provEditModel.getSelectedValue();
		}
		return "";
	}
	
	private void enableForwardButton() {
		// The select model's listener can fire before showScreen has set a provider.
		if(currentProvider == null)
			return;
		UiButton btnNext = (UiButton) getById("btn.goForward");
		XmlProviderField field = currentProvider.getFields().get(nCurrentField);
		if(field.getFieldType() == FieldType.digits || field.getFieldType() == FieldType.text) {
			UiTextField textField = (UiTextField) currentPanel.getById("label.input");
			// Digits and text fields can go forward when they have no pattern or the pattern is
			// completely filled.
			btnNext.setEnabled(
					textField.getPattern() == null || 
					textField.getPattern().isEmpty() ||
					textField.isPatternComplete()
					);
		} else if(field.getFieldType() == FieldType.amount) {
			// An amount must be more than zero minor units.
			btnNext.setEnabled(Integer.parseInt(getFieldValue(field)) > 0);
		} else if(field.getFieldType() == FieldType.select) {
			// A select field needs a selected value.
			btnNext.setEnabled(getFieldValue(field) != null);
		}
	}
	
	protected void goForward() {
		XmlProviderField field = currentProvider.getFields().get(nCurrentField);
		// Stored before validation, so a value that fails validation is still kept in the map.
		fieldValues.put(field, getFieldValue(field));
		
		// Validators run in order; the first failure shows its message and keeps the user on this
		// field.
		if(field.getValidators() != null) {
			for(XmlFieldValidator v : field.getValidators()) {
				if(!validateField(field, v))
					return;
			}
		}
		
		if(nCurrentField < currentProvider.getFields().size() - 1) {
			showField(nCurrentField + 1);
		} else {
			// Here we determine whether either commission calculation or amount price selection dialog should be performed
			if(currentProvider.isAmountRequired()) {
				// The dialog returns null when the user cancels; the screen then stays on the last
				// field.
				AskAmountDialog dlg = new AskAmountDialog(Currency.getInstance(currentProvider.getCurrency()));
				final AmountValue amount = dlg.showModal();
				if(amount == null)
					return; // cancel
				
				// Both commission requests run off the UI thread. success or exception is called
				// with the outcome.
				BackgroundOperation.runBackground(new BackgroundOperation<Utils.Pair<BigDecimal>>() {
					@Override
					public Utils.Pair<BigDecimal> run() throws Exception {
						CommissionResponse resp = (CommissionResponse)
								transactionManager.sendRequest(new CalcBackwardCommissionRequest(
										shopManager.getChannelId(), currentProvider.getId(), amount.getValue()));
						// Added commission is the backward result rounded HALF_EVEN to the
						// currency's fraction digits, minus the amount. For example, amount 100.00
						// and result 102.5 give 102.50 − 100.00 = 2.50.
						BigDecimal	addedCommission = new BigDecimal(resp.result)
							.setScale(Currency.getInstance(currentProvider.getCurrency()).getDefaultFractionDigits(), RoundingMode.HALF_EVEN)
							.subtract(amount.getValue());
						
						resp = (CommissionResponse)
								transactionManager.sendRequest(new CalcForwardCommisionRequest(
										shopManager.getChannelId(), currentProvider.getId(), amount.getValue()));
						// Subtracted commission is the amount minus the rounded forward result.
						// For example, amount 100.00 and result 97.56 give 2.44.
						BigDecimal substractedCommission = amount.getValue()
							.subtract(new BigDecimal(resp.result)
								.setScale(Currency.getInstance(currentProvider.getCurrency()).getDefaultFractionDigits(), RoundingMode.HALF_EVEN));
						return new Utils.Pair<BigDecimal>(addedCommission, substractedCommission);
					}
					
					@Override
					public void success(Utils.Pair<BigDecimal> commissions) {

						ProviderEditContext newContext;
						
						// When both commissions are zero, the user is not asked. The amount is
						// passed on unchanged with zero commission, and the last flag is true.
						if(commissions.getFirst().compareTo(BigDecimal.ZERO) == 0 &&
								commissions.getSecond().compareTo(BigDecimal.ZERO) == 0) {
							
							newContext = new ProviderEditContext(currentProvider, nCurrentField, fieldValues,
									amount.getValue(), BigDecimal.ZERO, true);
							
						} else {

							NumberFormat fmt = NumberFormat.getCurrencyInstance();
							fmt.setCurrency(Currency.getInstance(currentProvider.getCurrency()));
							
							BoxButton userResponse = MessageBox.show(
								TextResources.getString("captions.commission"),
								TextResources.getString(
									"msg.commission.choose", 
									fmt.format(commissions.getFirst()), 
									fmt.format(amount.getValue()),
									fmt.format(commissions.getSecond())
									), 
								BoxButton.yes, BoxButton.no, BoxButton.cancel);
							
							// Yes passes the amount plus the added commission with the flag true.
							// No passes the amount unchanged with the subtracted commission and
							// the flag false. Cancel leaves the screen as it is.
							if(userResponse == BoxButton.yes) {
								newContext = new ProviderEditContext(currentProvider, nCurrentField, fieldValues,
										amount.getValue().add(commissions.getFirst()), commissions.getFirst(), true);
							} else if(userResponse == BoxButton.no) {
								newContext = new ProviderEditContext(currentProvider, nCurrentField, fieldValues,
										amount.getValue(), commissions.getSecond(), false);
							} else
								return; // user cancelled
							
						}

						navigator.navigateTo(TsoScreen.providerConfirm, newContext);
					}
					
					@Override
					public void exception(Exception e) {
						MainFrame.displayErrorMessage("Calculate commission", e);
					}
				});

			}
			else
				navigator.navigateTo(TsoScreen.providerConfirm, getCurrentContext());
		}
	}

	private boolean validateField(XmlProviderField field,
			XmlFieldValidator v) {
		// The string to check is either built from a template of several fields or taken from this
		// field's own value.
		StringBuffer source = new StringBuffer();
		if(v.getSource() != null) {
			// Match fields using regexp
			// Example of field source mask: {hostIp}{hostPort}
			
			Map<String, String> fieldNameMap = new HashMap<String, String>();
			
			// Template placeholders refer to fields by name. If two fields share a name, the later
			// one in iteration order wins.
			for(Map.Entry<XmlProviderField, String> e : fieldValues.entrySet())
				fieldNameMap.put(e.getKey().getName(), e.getValue());
			
			Pattern pattern = Pattern.compile("\\{(\\w+)\\}");
		    Matcher m = pattern.matcher(v.getSource());
		    while (m.find()) {
		        // Each {name} is replaced by that field's value, quoted so that $ and \ stay
		        // literal. Unknown names become empty. For example, "{a}-{b}" with a="12" and
		        // b="34" gives "12-34".
		        m.appendReplacement(source, fieldNameMap.containsKey(m.group(1)) ? Matcher.quoteReplacement(fieldNameMap.get(m.group(1))) : "");
		    }
		    m.appendTail(source);
			
		} else {
			String value = fieldValues.get(field);
			// The transform is applied only when the field's own value is checked, not to template
			// sources.
			if(field.getTransform() != null)
				value = value.replaceAll(field.getTransform().getRegex(), field.getTransform().getReplace());
			source.append(value);
		}

		try {
			// matches() requires the mask to cover the whole string, not just part of it.
			Pattern pattern = Pattern.compile(v.getMask());
			if(pattern.matcher(source == null ? "" : source).matches())
				return true;
		} catch (PatternSyntaxException e) {
			// An invalid mask is logged and the check passes, so a broken mask never blocks the
			// user.
			Main.logger.error("Regex error in pattern " + v.getMask());
			// Ignore errors and return true
			return true;
		}

		// The validator's message id selects the text shown in the error box.
		String message = TextResources.getPaysString("provider.message." + v.getMessage());
		
		MessageBox.show(TextResources.getString("captions.error_field"), 
				message, 
				BoxButton.ok);

		return false;
	}

	@Override
	public ProviderEditContext getCurrentContext() {
		// Carries only provider, field index and values; amount and commission are added only on
		// the commission path.
		return new ProviderEditContext(currentProvider, nCurrentField, fieldValues);
	}
	
	
	@Override
	public void onCharacterTyped(char ch) {
		XmlProviderField field = currentProvider.getFields().get(nCurrentField);
		if(field.getFieldType() == FieldType.digits || field.getFieldType() == FieldType.text) {
			// Digits fields drop any character that is not a digit; text fields accept any
			// character.
			if(field.getFieldType() == FieldType.digits && !Character.isDigit(ch))
				return;
			
			UiTextField textField = (UiTextField) currentPanel.getById("label.input");
			// The character is appended only while the text field reports room for it, and the
			// whole text is then re-set through setFieldValue.
			if(textField.canAppend())
				setFieldValue(field, getFieldValue(field) + ch);
		} else if(field.getFieldType() == FieldType.amount) {
			if(!Character.isDigit(ch))
				return;
			// Typed digits shift the minor units left. For example "1234" plus '5' gives 12345,
			// shown as 123.45. Using long catches values past Integer.MAX_VALUE, which are
			// rejected.
			long newValue = Integer.parseInt(getFieldValue(field)) * 10L + Character.digit(ch, 10);
			if(newValue <= Integer.MAX_VALUE)
				setFieldValue(field, Integer.toString((int)newValue));
		}
		enableForwardButton();
	}

	@Override
	public void onBackspace() {
		XmlProviderField field = currentProvider.getFields().get(nCurrentField);
		
		if(field.getFieldType() == FieldType.digits || field.getFieldType() == FieldType.text) {
			UiTextField textField = (UiTextField) currentPanel.getById("label.input");
			if(!textField.getText().isEmpty())
				setFieldValue(field, textField.getText().substring(0, textField.getText().length() - 1));
		} else if(field.getFieldType() == FieldType.amount) {
			// Backspace drops the last minor digit: 12345 becomes 1234, shown as 12.34.
			long newValue = Integer.parseInt(getFieldValue(field)) / 10;
			setFieldValue(field, Integer.toString((int)newValue));
		}
		enableForwardButton();
	}

	@Override
	public void onEnterPressed() {
		// Unlike doDefaultEnterOperation, which calls goForward directly, Enter here is ignored
		// while the forward button is disabled.
		if(((UiButton)getById("btn.goForward")).isEnabled())
			goForward();
	}
	
	@Override
	protected boolean isBasketActive() {
		return false;
	}

	@Override
	protected boolean isSearchActive() {
		return false;
	}
}
