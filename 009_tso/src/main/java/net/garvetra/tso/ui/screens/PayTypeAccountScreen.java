/*
 * Lets a customer pay with a chosen payment method by entering an account identifier, an amount
 * (unless one is preset), and an optional loyalty phone, then issues a bill. showScreen picks one
 * of two editor cards by the account field type, binds the three text fields from that card and
 * fills them in. The keyboard and keypad helpers send keys to onCharacterTyped, onBackspace and
 * onEnterPressed, which edit the selected field. setAccountId and setAmount each recompute a
 * validity flag, and the forward button is enabled only when both flags are true. issueOrder
 * checks the phone and then takes one of three paths: it computes the commission and asks the user
 * first, or it runs a top-up, or it issues the bill directly, always in a background operation.
 * showScreen must run before any input handler, because every handler reads context and
 * currentPanel.
 */
package net.garvetra.tso.ui.screens;

import java.awt.event.ActionListener;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Currency;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.imageio.ImageIO;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.UiSchemeErrorException;
import net.garvetra.tso.Utils;
import net.garvetra.tso.config.jaxb.pays.FieldType;
import net.garvetra.tso.config.jaxb.pays.XmlCommissionRange;
import net.garvetra.tso.config.jaxb.pays.XmlPayMethod;
import net.garvetra.tso.core.ContentManager;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.PaysManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.TransactionManager;
import net.garvetra.tso.core.server.req.CalcBackwardCommissionRequest;
import net.garvetra.tso.core.server.req.CalcForwardCommisionRequest;
import net.garvetra.tso.core.server.resp.CommissionResponse;
import net.garvetra.tso.ui.BackgroundOperation;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.annotations.UiAutowire;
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
 * Implements KeyboardListener to receive key events from the keyboard and keypad helpers, and
 * PaymentHeaderScreen so that setConfigForHeader can wire the header controls.
 */
public class PayTypeAccountScreen extends BaseScreen<PaymentMethodContext> implements KeyboardListener, PaymentHeaderScreen {

	/**
	 * Component ids resolved through getById and getPanel; the two card ids name the alternative
	 * editor cards, and each card holds its own copy of the input, label and hint components.
	 */
	private static final String LABEL_INPUT_HINT = "label.input.hint";
	private static final String LABEL_ACCOUNT_TITLE = "label.account.title";
	private static final String LABEL_COMMISSION = "label.commission";
	private static final String LABEL_PHONE_NUMBER = "label.phoneNumber";
	private static final String LABEL_LOGO = "label.logo";
	private static final String EDITOR = "editor";
	private static final String CRUMBS_LOGO = "crumbs.logo";
	private static final String CRUMBS_NAME = "crumbs.name";
	private static final String BTN_GO_FORWARD = "btn.goForward";
	private static final String LABEL_AMOUNT_INPUT = "label.amount.input";
	private static final String PANEL_KEYBOARD = "panel.keyboard";
	private static final String INPUT_LOYALTY = "input.loyalty";
	private static final String LABEL_ACCOUNT_INPUT = "label.account.input";
	private static final String BTN_000 = "btn.000";
	private static final String PAYS_KEYPAD = "pays.keypad";
	private static final String CRUMBS_GROUP = "crumbs.group";
	private static final String SCREEN_PAY_TYPE_ACCOUNT_CARD_2 = "screen.payTypeAccount.card.2";
	private static final String SCREEN_PAY_TYPE_ACCOUNT_CARD_1 = "screen.payTypeAccount.card.1";
	/**
	 * Display mask for the loyalty phone field; showScreen also uses it to strip the mask from a
	 * phone already stored in the payment context.
	 */
	private static final String LOYALTY_PATTERN = "+7 (###) ###-##-##";

	/**
	 * Assigned by showScreen; every handler below dereferences it, so none of them can run before
	 * the first showScreen.
	 */
	private PaymentMethodContext context;

	@UiAutowire
	private ContentManager contentManager;
	/**
	 * The card currently shown in the editor; the amount field, hint and commission labels are
	 * always read from this card.
	 */
	private UiCompositePanel currentPanel;

	/**
	 * Rebound from currentPanel on each showScreen, so they always point at the fields of the
	 * visible card.
	 */
	private UiTextField fieldAmount;
	private UiTextField fieldAccountId;
	private UiTextField fieldLoyaltyPhone;

	@UiAutowire
	private PaysManager paysManager;
	private KeyboardHelper keyboardHelper;
	private KeypadHelper keypadHelper;

	/**
	 * Together these gate the forward button; only setAccountId changes accountIsOk and only
	 * setAmount changes amountIsOk.
	 */
	private boolean accountIsOk; 
	private boolean amountIsOk;

	@UiAutowire
	private TransactionManager transactionManager;
	
	/**
	 * Listeners are attached to both cards because the card to show is chosen only later in
	 * showScreen; the lambdas read the field references when clicked, so they select the fields
	 * bound for the current card.
	 */
	public PayTypeAccountScreen() {
		super(UiResources.getPanel("screen.payTypeAccount"), TsoScreen.payMethodAccount);
		((UiButton) getById(BTN_GO_FORWARD)).addActionListener(e -> {
			issueOrder();
		});

		// A click on the amount field is ignored while it is disabled, which showScreen does when
		// the payment context already carries an amount.
		ActionListener amountClickListener = e -> {
			if (fieldAmount.isEnabled())
				setSelectedTextField(fieldAmount);
		};
		((UiTextField) getPanel(SCREEN_PAY_TYPE_ACCOUNT_CARD_1).getById(LABEL_AMOUNT_INPUT)).addActionListener(amountClickListener);
		((UiTextField) getPanel(SCREEN_PAY_TYPE_ACCOUNT_CARD_2).getById(LABEL_AMOUNT_INPUT)).addActionListener(amountClickListener);

		ActionListener accountClickListener = (e) -> setSelectedTextField(fieldAccountId);
		ActionListener loyaltyClickListener = (e) -> setSelectedTextField(fieldLoyaltyPhone);
		((UiLabel)getById(CRUMBS_GROUP)).addActionListener((e)-> navigator.navigateBack());

		((UiTextField) getPanel(SCREEN_PAY_TYPE_ACCOUNT_CARD_1).getById(LABEL_ACCOUNT_INPUT)).addActionListener(accountClickListener);
		((UiTextField) getPanel(SCREEN_PAY_TYPE_ACCOUNT_CARD_2).getById(LABEL_ACCOUNT_INPUT)).addActionListener(accountClickListener);
		((UiTextField) getPanel(SCREEN_PAY_TYPE_ACCOUNT_CARD_1).getById(INPUT_LOYALTY)).addActionListener(loyaltyClickListener);
		((UiTextField) getPanel(SCREEN_PAY_TYPE_ACCOUNT_CARD_2).getById(INPUT_LOYALTY)).addActionListener(loyaltyClickListener);
		// Both helpers report keys back to this screen through the KeyboardListener methods.
		keyboardHelper = new KeyboardHelper(this, getPanel(PANEL_KEYBOARD), "en", false);
		keypadHelper = new KeypadHelper(this, getPanel(PAYS_KEYPAD));
		// Hides the keypad's 000 key, so amounts are typed one digit at a time.
		getPanel(PAYS_KEYPAD).getById(BTN_000).setVisible(false);
	}

	@Override
	public void setConfigForHeader() {
		System.out.println("setting header controls");
		((TsoPanel)getById("header.return")).addClickListener(e1->navigator.navigateBack());

		// If the logo cannot be read, the stack trace is printed and the header logo label is left
		// as it was.
		try {
			((UiLabel)getById("header.btn_logo")).setImageIcon(ImageIO.read(getLogoImage()));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void doDefaultEnterOperation() {
		issueOrder();
	}

	@Override
	public void onBackspace() {
		// Each field shrinks in its own way: the account and phone lose their last character,
		// while the amount is held in minor units and is divided by ten.
		UiTextField sel = getSelectedTextField();
		if (sel == fieldAccountId) {
			String s = getAccountId();
			setAccountId(s.isEmpty() ? s : s.substring(0, s.length() - 1));
		} else if (sel == fieldAmount) {
			// Integer division drops the last digit, e.g. 12345 (123.45) becomes 1234 (12.34), and
			// 5 becomes 0.
			setAmount(getAmount()/10);
		} else if (sel == fieldLoyaltyPhone) {
			if (!fieldLoyaltyPhone.getText().isEmpty())
				fieldLoyaltyPhone.setText(fieldLoyaltyPhone.getText().substring(0, fieldLoyaltyPhone.getText().length()-1));
			fieldLoyaltyPhone.repaint();
		}
	}

	@Override
	public void onEnterPressed() {
		// Enter moves focus from amount to account to phone; only on the phone field does it issue
		// the order, and only while the forward button is enabled.
		UiTextField sel = getSelectedTextField();
		if (sel == fieldAmount) {
			setSelectedTextField(fieldAccountId);
		} else if (sel == fieldAccountId) {
			setSelectedTextField(fieldLoyaltyPhone);
		} else if (sel == fieldLoyaltyPhone && getById(BTN_GO_FORWARD).isEnabled()) {
			issueOrder();
		}
	}

	@Override
	public void onCharacterTyped(char ch) {
		UiTextField sel = getSelectedTextField();
		// Any character is accepted here; setAccountId then validates the whole string.
		if (sel == fieldAccountId) {
			setAccountId(getAccountId() + ch);
		} else if (sel == fieldAmount) {
			// Typed digits shift the amount left in minor units, e.g. 123 with a typed 4 gives
			// 1234 (12.34).
			if (Character.isDigit(ch)) {
				int d = Character.digit(ch, 10);
				int a = getAmount();
				// The guard keeps a*10+d within int range: the largest accepted a is 214748363,
				// giving at most 2147483639; further digits are ignored.
				if (a < Integer.MAX_VALUE/10)
					setAmount(a*10 + d);
			}
		} else if (sel == fieldLoyaltyPhone) {
			// The phone takes digits only, and none once the mask reports it is full.
			if (Character.isDigit(ch) && !fieldLoyaltyPhone.isPatternComplete()) {
				fieldLoyaltyPhone.setText(fieldLoyaltyPhone.getText() + ch);
				fieldLoyaltyPhone.repaint();
			}
		}
	}

	private String getAccountId() {
		String text = fieldAccountId.getText();
		// A null field text becomes an empty string, so callers can take its length and append to
		// it.
		return text == null ? "" : text;
	}

	/**
	 * Shows the account text, validates it, sets accountIsOk and then updates the forward button.
	 */
	private void setAccountId(String account) {

		if (account == null)
			account = "";

		fieldAccountId.setText(account);
		fieldAccountId.repaint();

		String errorMessage = null;
		// The validator mask is a regular expression that must match the whole account (matches,
		// not find), e.g. a mask of \d{10} rejects a 9-digit account.
		if (context.getMethod().getAccount().getValidator() != null)
			try {
				Pattern pattern = Pattern.compile(context.getMethod().getAccount().getValidator().getMask());
				if (!pattern.matcher(account).matches()) {
					errorMessage = TextResources.getPayTypeString(context.getMethod().getAccount().getValidator().getMessage());
				}
			} catch (PatternSyntaxException e) {
				// An invalid regex is only logged; errorMessage stays null, so the account is
				// judged by the field pattern alone.
				Main.logger.error("Regex error in pattern " + context.getMethod().getAccount().getValidator().getMask());
			}

		// The hint on the current card shows the validator's message, highlighted, or the generic
		// check-field caption.
		final UiLabel hint = (UiLabel) currentPanel.getById(LABEL_INPUT_HINT);

		if (errorMessage != null) {
			hint.setText(errorMessage);
			hint.setSelected(true);
			accountIsOk =  false;
		} else {
			hint.setText(TextResources.getString("captions.pays.checkField")); 
			hint.setSelected(false);
			// Without a validator error, the account is accepted when the field has no pattern or
			// its pattern is completely filled.
			accountIsOk = fieldAccountId.getPattern() == null || fieldAccountId.isPatternComplete();
		}
		
		getById(BTN_GO_FORWARD).setEnabled(amountIsOk && accountIsOk);
	}

	@Override
	public void showScreen(PaymentMethodContext context) {
		// The base class sees the context first; the crumbs and fields below are then filled from
		// it.
		super.showScreen(context);
		this.context = context;

		// Crumbs are set per payment-context subtype; for any other subtype they keep whatever the
		// previous showing left.
		if (this.context.getPaymentContext() instanceof ProviderEditContext) {
			final ProviderEditContext pCtx = (ProviderEditContext) this.context.getPaymentContext();
			((UiLabel)getById(CRUMBS_GROUP)).setText(TextResources.getPaysString("group." + pCtx.getProvider().getGroup().getId()));
			((UiLabel)getById(CRUMBS_NAME)).setText(TextResources.getPaysString("provider." + pCtx.getProvider().getId() + ".full"));
			((UiLabel)getById(CRUMBS_LOGO)).setImageIcon(contentManager.getContentImage(ContentManager.ContentType.providers, Integer.toString(pCtx.getProvider().getId())));
		} else if (this.context.getPaymentContext() instanceof PayBasketContext) {
			((UiLabel)getById(CRUMBS_GROUP)).setText(TextResources.getString("captions.basket"));
			((UiLabel)getById(CRUMBS_NAME)).setText(TextResources.getString("captions.basket_pay"));
			((UiLabel)getById(CRUMBS_LOGO)).setImageIcon(UiResources.getInstance().loadImage("icon_basket"));
		} else if (this.context.getPaymentContext() instanceof QuickBuyContext) {
			((UiLabel)getById(CRUMBS_LOGO)).setImageIcon(UiResources.getInstance().loadImage("icon_basket"));
			((UiLabel)getById(CRUMBS_GROUP)).setText(TextResources.getString("captions.quick_buy"));
			((UiLabel)getById(CRUMBS_NAME)).setText(((QuickBuyContext) this.context.getPaymentContext()).getItem().getName());
		} else if (this.context.getPaymentContext() instanceof PipoTopupContext) {
			((UiLabel)getById(CRUMBS_LOGO)).setImageIcon(UiResources.getInstance().loadImage("icon_crumb_logo"));
			((UiLabel)getById(CRUMBS_GROUP)).setText(TextResources.getString("captions.pipo_topup"));
			((UiLabel)getById(CRUMBS_NAME)).setText(shopManager.getMerchantName());
		}

		// An account definition is required; the exception is thrown before any card or field is
		// bound.
		if (this.context.getMethod().getAccount() == null)
			throw new UiSchemeErrorException("Payment type has no account");

		// Digit-only accounts use card 2 and every other field type uses card 1.
		if (this.context.getMethod().getAccount().getType() != FieldType.digits) {
			currentPanel = getPanel(SCREEN_PAY_TYPE_ACCOUNT_CARD_1);
		} else {
			currentPanel = getPanel(SCREEN_PAY_TYPE_ACCOUNT_CARD_2);
		}

		((UiCardPanel)getPanel(EDITOR)).showCard(currentPanel);

		((UiLabel)currentPanel.getById(LABEL_LOGO)).setImageIcon(contentManager.getContentImage(ContentManager.ContentType.payMethods, Integer.toString(this.context.getMethod().getId())));
		fieldAccountId = (UiTextField) currentPanel.getById(LABEL_ACCOUNT_INPUT);
		fieldAmount = (UiTextField) currentPanel.getById(LABEL_AMOUNT_INPUT);
		fieldLoyaltyPhone = (UiTextField) currentPanel.getById(INPUT_LOYALTY);

		// Selection is cleared on all three fields before one is chosen below.
		fieldLoyaltyPhone.setSelected(false);
		fieldAmount.setSelected(false);
		fieldAccountId.setSelected(false);
		fieldLoyaltyPhone.setPattern(LOYALTY_PATTERN);
		// A stored loyalty phone has the mask removed before being set, since the field adds the
		// mask itself.
		fieldLoyaltyPhone.setText(context.getPaymentContext().getLoyaltyPhone() == null ? "" : Utils.extractValueFromMergedPattern(LOYALTY_PATTERN, context.getPaymentContext().getLoyaltyPhone()));
		if (shopManager.isLoyaltyActive()) {
			((UiLabel)currentPanel.getById(LABEL_PHONE_NUMBER)).setText(TextResources.getString("captions.cashier.phone_for_bonus"));
		} else
			((UiLabel)currentPanel.getById(LABEL_PHONE_NUMBER)).setText(TextResources.getString("captions.cashier.phone_for_receipt"));

		// Without a preset amount, the amount starts at zero and is editable and selected;
		// amountIsOk is false, so the button stays disabled until a digit is typed.
		if (this.context.getPaymentContext().getAmount() == null) {
			((UiTextField)currentPanel.getById(LABEL_AMOUNT_INPUT)).setEnabled(true);
			setSelectedTextField(fieldAmount);
			setAmount(0);
			UiLabel labelCommission = (UiLabel)currentPanel.getById(LABEL_COMMISSION);
			labelCommission.setText("");
		} else {
			// The preset amount's unscaled value is used as minor units, e.g. 150.00 (scale 2)
			// gives 15000, which setAmount shows again as 150.00 in a two-decimal currency.
			setAmount(this.context.getPaymentContext().getAmount().unscaledValue().intValue());
			((UiTextField)currentPanel.getById(LABEL_AMOUNT_INPUT)).setEnabled(false);
			setSelectedTextField(fieldAccountId);
			
			UiLabel labelCommission = (UiLabel)currentPanel.getById(LABEL_COMMISSION);
			labelCommission.setSelected(true);
			// A commission at or below zero shows the zero-commission caption; a positive one is
			// formatted in the payment currency.
			if(this.context.getPaymentContext().getCommission().compareTo(BigDecimal.ZERO)<=0) {
				labelCommission.setText(TextResources.getString("captions.zero_commission"));
			}
			else {
				NumberFormat fmt = CurrencyManager.getCurrencyFormat(this.context.getPaymentContext().getCurrency());
				labelCommission.setText(TextResources.getString("captions.commission_v",
						fmt.format(this.context.getPaymentContext().getCommission())));
			}
			labelCommission.repaint();
		}

		((UiLabel)currentPanel.getById(LABEL_ACCOUNT_TITLE)).setText(TextResources.getPayTypeString(this.context.getMethod().getAccount().getTitle()));
		// The pattern is set before setAccountId so that the completeness check uses this method's
		// pattern; setAccountId also recomputes the button state that setAmount set with the
		// previous accountIsOk.
		fieldAccountId.setPattern(this.context.getMethod().getAccount().getPattern());
		fieldAccountId.setText("");
		// A null account from the context becomes empty inside setAccountId.
		setAccountId(this.context.getAccount());

		revalidateRecursive();
	}

	/**
	 * Scans the ranges from last to first and returns the last one whose lower bound is at or
	 * below the amount, so the list is read as ascending by from.
	 */
	private XmlCommissionRange getCommissionRange(BigDecimal amount) {
		if (context.getMethod().getCommission() == null || context.getMethod().getCommission().getRanges() == null
				|| context.getMethod().getCommission().getRanges().isEmpty())
			return null;

		List<XmlCommissionRange> ranges = context.getMethod().getCommission().getRanges();
		// E.g. ranges starting at 0, 100 and 1000 with an amount of 500 return the range starting
		// at 100.
		for (int i = ranges.size() - 1; i >= 0; i--) {
			XmlCommissionRange r = ranges.get(i);
			if (r.getFrom().compareTo(amount) <= 0)
				return r;
		}
		// An amount below every lower bound falls back to the first range; null is returned only
		// when no ranges exist.
		return ranges.get(0);
	}

	/**
	 * Takes the amount in minor units and shows it in currency form, e.g. 12345 in a two-decimal
	 * currency is shown as 123.45.
	 */
	private void setAmount(int amount) {
		Currency c = context.getPaymentContext().getCurrency();
		NumberFormat fmt = CurrencyManager.getCurrencyFormat(c);
		// Forcing the minimum fraction digits to the maximum keeps trailing zeros, so 100 is shown
		// as 1.00 rather than 1.
		fmt.setMinimumFractionDigits(fmt.getMaximumFractionDigits());
		BigDecimal decimalValue = new BigDecimal(BigInteger.valueOf(amount), c.getDefaultFractionDigits());
		String a = fmt.format(decimalValue);

		UiTextField f = (UiTextField) currentPanel.getById(LABEL_AMOUNT_INPUT);
		f.setText(a);
		f.repaint();
		// Zero is shown but is not a payable amount.
		amountIsOk = amount>0 ;
		getById(BTN_GO_FORWARD).setEnabled(amountIsOk && accountIsOk);
	}

	/**
	 * Reverses setAmount by parsing the displayed text back into minor units; unparseable text
	 * gives 0.
	 */
	private int getAmount() {
		Currency c = context.getPaymentContext().getCurrency();
		NumberFormat fmt = CurrencyManager.getCurrencyFormat(c);
		try {
			double n = fmt.parse(((UiTextField) currentPanel.getById(LABEL_AMOUNT_INPUT)).getText()).doubleValue();
			n *= Math.pow(10, c.getDefaultFractionDigits());
			// Rounding absorbs binary error in the double, e.g. 1.15 times 100 evaluates to
			// 114.99999999999999 and rounds to 115.
			return (int) Math.round(n);
		} catch (ParseException e) {
			return 0;
		}
	}

	@Override
	public PaymentMethodContext getCurrentContext() {
		// Carries the typed account text; showScreen feeds getAccount back into setAccountId, so a
		// context built here brings the typed account back.
		return new PaymentMethodContext(context.getMethod(), context.getPaymentContext(), fieldAccountId.getText());
	}

	private void issueOrder() {
		// A partly typed phone is rejected and refocused, while an empty phone is allowed and
		// passed on as null.
		if (fieldLoyaltyPhone.isVisible() && !fieldLoyaltyPhone.isPatternComplete() && !fieldLoyaltyPhone.getText().isEmpty()) {
			MessageBox.show(TextResources.getString("captions.error"), TextResources.getString("msg.cashier.incorrect_phone"), BoxButton.getBtnOk());
			setSelectedTextField(fieldLoyaltyPhone);
			return;
		}

		// History is cleared before any bill work starts, including on the commission path that
		// may later be cancelled or fail.
		navigator.clearHistory();

		String loyalityPhone = fieldLoyaltyPhone.getText().isEmpty() ? null : fieldLoyaltyPhone.getText();

		if (context.getPaymentContext() instanceof PayBasketContext) {
			// The basket is cleared only once the bill has been issued.
		} else if (context.getPaymentContext() instanceof ProviderEditContext) {
			final ProviderEditContext p = (ProviderEditContext) context.getPaymentContext();
			if (p.getAmount() == null) {
				// The amount is scaled by the provider currency's fraction digits, e.g. 10050
				// minor units with two digits gives 100.50.
				final BigDecimal a2 = new BigDecimal(BigInteger.valueOf(getAmount()), Currency.getInstance(p.getProvider().getCurrency()).getDefaultFractionDigits());

				// Two server calls run off the UI thread. Each result is rounded HALF_EVEN to the
				// currency scale. The added commission is the backward result minus the amount,
				// and the subtracted commission is the amount minus the forward result. E.g. with
				// an amount of 100.00, a backward 102.50 gives 2.50 and a forward 97.56 gives
				// 2.44.
				BackgroundOperation.runBackground(new BackgroundOperation<Utils.Pair<BigDecimal>>() {
					@Override
					public Utils.Pair<BigDecimal> run() throws Exception {
						CommissionResponse resp = transactionManager.sendRequest(new CalcBackwardCommissionRequest(shopManager.getChannelId(), p.getProvider().getId(), a2));
						final BigDecimal addedCommission =new BigDecimal(resp.result).setScale(Currency.getInstance(p.getProvider().getCurrency()).getDefaultFractionDigits(), RoundingMode.HALF_EVEN).subtract(a2);
						resp = transactionManager.sendRequest(new CalcForwardCommisionRequest(shopManager.getChannelId(), p.getProvider().getId(), a2));
						final BigDecimal substractedCommission = a2.subtract(new BigDecimal(resp.result).setScale(Currency.getInstance(p.getProvider().getCurrency()).getDefaultFractionDigits(), RoundingMode.HALF_EVEN));
						return new Utils.Pair<BigDecimal>(addedCommission, substractedCommission);
					}
					@Override
					public void exception(Exception e) {
						// On failure only the error is shown; no navigation happens, so the user
						// stays on this screen.
						MainFrame.displayErrorMessage("Calculate commission", e);
					}

					@Override
					public void success(Utils.Pair<BigDecimal> commissions) {
						final ProviderEditContext pCtx;
						// With both commissions at zero there is no prompt; the bill is for the
						// typed amount with zero commission.
						if (commissions.getFirst().compareTo(BigDecimal.ZERO) == 0 && commissions.getSecond().compareTo(BigDecimal.ZERO) == 0) {
							pCtx = new ProviderEditContext(p.getProvider(), p.getCurrentField(), p.getFieldMap(), a2, BigDecimal.ZERO, true);
						} else {
							NumberFormat fmt = CurrencyManager.getCurrencyFormat(Currency.getInstance(p.getProvider().getCurrency()));
							// Yes makes the payer cover the commission (amount plus added
							// commission), No deducts it from the typed amount, and any other
							// answer returns without issuing a bill.
							BoxButton.BoxButtonType userResponse = MessageBox.show(TextResources.getString("captions.commission"), TextResources.getString("msg.commission.choose", fmt.format(commissions.getFirst()), fmt.format(a2), fmt.format(commissions.getSecond())),
									BoxButton.getBtnYes(), BoxButton.getBtnNo(), BoxButton.getBtnCancel());
							if (userResponse == BoxButton.BoxButtonType.yes) {
								pCtx = new ProviderEditContext(p.getProvider(), p.getCurrentField(), p.getFieldMap(), a2.add(commissions.getFirst()), commissions.getFirst(), true);
							} else if (userResponse == BoxButton.BoxButtonType.no) {
								pCtx = new ProviderEditContext(p.getProvider(), p.getCurrentField(), p.getFieldMap(), a2, commissions.getSecond(), false);
							} else
								return;
						}
						// Issuing is a second background operation started from the success
						// callback; the account text is read at that moment.
						BackgroundOperation.runBackground(new IssueBillOperation(pCtx, fieldAccountId.getText(), context.getMethod(), loyalityPhone));
					}
				});
				
				// Keeps this path from falling through to the direct issue below.
				return;
			}
		}

		// A top-up goes through topUpGarveTra without the loyalty phone. It returns home on
		// both success and failure.
		if (context.getPaymentContext() instanceof PipoTopupContext) {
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
			// Covers baskets, quick buys and provider payments that already carry an amount.
			IssueBillOperation operation = new IssueBillOperation(context.getPaymentContext(), fieldAccountId.getText(), context.getMethod(), loyalityPhone);
			BackgroundOperation.runBackground(operation);
		}
	}

	/**
	 * Static, so it cannot reach the screen's fields; it gets its services through
	 * Main.findService when constructed.
	 */
	private static class IssueBillOperation extends BackgroundOperation<IssueBillContext> {

		private PaymentContext context;
		private String account;
		private XmlPayMethod payMethod;
		private String loyalityPhone;
		private PaysManager paysManager;
		private ScreenNavigator navigator;

		public IssueBillOperation(PaymentContext context, String account, XmlPayMethod method, String loyalityPhone) {
			this.context = context;
			this.account = account;
			this.payMethod = method;
			this.loyalityPhone = loyalityPhone;
			paysManager = Main.findService(PaysManager.class);
			navigator = Main.findService(ScreenNavigator.class);
		}

		@Override
		public IssueBillContext run() throws Exception {
			// A non-empty phone replaces the context's loyalty phone; otherwise any phone already
			// in the context is kept.
			if (loyalityPhone != null && ! loyalityPhone.isEmpty()) {
				context.setLoyaltyPhone(loyalityPhone);
			}
			return paysManager.issueBill(context, payMethod, account);
		}

		@Override
		public void success(IssueBillContext bill) {
			if (context instanceof PayBasketContext)
				((PayBasketContext) context).clearBasket();
			// On success history is cleared again and the issued bill is passed to the
			// order-issued screen.
			navigator.clearHistory();
			navigator.navigateTo(TsoScreen.orderIssued, bill);
		}

		@Override
		public void exception(Exception e) {
			// On failure the error is shown and the screen returns home.
			MainFrame.displayErrorMessage("Issue bill", e);
			navigator.navigateHome();
		}

	}

	/**
	 * Tell the base screen to show back and home controls and to disable the basket and search.
	 */
	@Override
	protected boolean isBackAndHomeExists() {
		return true;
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
