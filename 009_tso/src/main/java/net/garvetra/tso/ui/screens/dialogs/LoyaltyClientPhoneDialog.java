/*
 * Asks a loyalty client for a phone number and checks that the client found by it owns the coupon
 * held in the LoyaltyClientContext. One instance is kept in a static field and reused, and the
 * factory rebinds the context and clears the field on each call. Digits come from the keyboard
 * callbacks or the keypad panel. The continue button, clicked directly, by Enter or when the
 * field's pattern completes, runs checkClientPhone. That method validates the text, closes the
 * dialog and looks the client up in the background, reopening the dialog with a warning when the
 * coupon has another owner or the lookup fails.
 */
package net.garvetra.tso.ui.screens.dialogs;

import java.awt.Color;
import java.math.BigDecimal;
import java.util.Currency;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.config.jaxb.ui.XmlPanel;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.LoyaltyManager;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.resp.CouponInfoResponse;
import net.garvetra.tso.ui.BackgroundOperation;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiPopupBox;
import net.garvetra.tso.ui.components.UiTextField;
import net.garvetra.tso.ui.components.UiToggleButton;
import net.garvetra.tso.ui.events.KeyboardListener;
import net.garvetra.tso.ui.events.TabKeyListener;
import net.garvetra.tso.ui.screens.KeypadHelper;
import net.garvetra.tso.ui.screens.common.ContactFieldInput;
import net.garvetra.tso.ui.screens.context.LoyaltyClientContext;
import net.garvetra.tso.ui.screens.context.PaymentContext;
import net.garvetra.tso.ui.screens.models.BasketModel;

import org.slf4j.Logger;

public class LoyaltyClientPhoneDialog extends UiPopupBox<Void> implements KeyboardListener, TabKeyListener, ContactFieldInput {

	private static final String LABEL_RECEIPT_PHONE = "label.receipt.phone";

	private static final String BTN_CONTINUE = "btn.continue";

	private static final String LABEL_PROMO_WARNING = "label.promo.warning";

	private static final String INPUT_PHONE = "input.phone";

	private static final String LABEL_CLOSE = "label.close";
	
	UiTextField phoneInput;
	
	UiButton btnContinue;
	UiLabel labelWarning;
	/**
	 * While this toggle is selected, the phone format is checked on continue; it starts selected.
	 */
	private UiToggleButton toggleBtnPhone;

	LoyaltyManager loyaltyMan;
	ShopManager shopManager;

	ScreenNavigator navi;
	
	LoyaltyClientContext context;
	
	/**
	 * Set while Enter's click runs, so a nested Enter during that click is dropped.
	 */
	private boolean scannerBlock = false;

	Logger log = Main.logger;
	
	/**
	 * Shared instance, built by the first factory call, so its widgets and listeners are created
	 * once.
	 */
	private static LoyaltyClientPhoneDialog dialog;

	/**
	 * On the first call initData runs twice, once in the constructor and once here; each run
	 * replaces the context, empties the field and hides the warning.
	 */
	public static LoyaltyClientPhoneDialog getLoyaltyClientPhoneDialog(LoyaltyClientContext loyaltyClientContext) {
		if (dialog == null) dialog = new LoyaltyClientPhoneDialog(loyaltyClientContext);
		dialog.initData(loyaltyClientContext);
		return dialog;
	}
	
	/**
	 * Builds the widgets and listeners once; the context is read only when continue is clicked, so
	 * initData must have set it by then.
	 */
	private LoyaltyClientPhoneDialog(XmlPanel scheme, int autocloseSeconds) {
		super(scheme, autocloseSeconds);
		panel.setBackground(new Color(0, 0, 0, 85));
		
		loyaltyMan = Main.findService(LoyaltyManager.class);
		navi = Main.findService(ScreenNavigator.class);
		shopManager = Main.findService(ShopManager.class);

		((UiLabel) panel.getById(LABEL_CLOSE)).addActionListener((e) -> endModal(null));
		
		phoneInput = (UiTextField) panel.getById(INPUT_PHONE);
		labelWarning = (UiLabel) panel.getById(LABEL_PROMO_WARNING);
		btnContinue = (UiButton) panel.getById(BTN_CONTINUE);

		toggleBtnPhone = (UiToggleButton) panel.getById(LABEL_RECEIPT_PHONE);
		toggleBtnPhone.setSelected(true);

		phoneInput.setText(CurrencyManager.getPhoneStartsWithFormat());
		// Selecting the phone toggle makes the keypad panel visible.
		toggleBtnPhone.addActionListener((e) ->	panel.getById("panel.keypad").setVisible(true));

		btnContinue.addActionListener((e) -> {
			System.out.println("Continue click");
			checkClientPhone(context.getCoupon());
		});

		new KeypadHelper(this, panel.getPanel("panel.keypad"));
		setListenersToButton();
	}
	
	private LoyaltyClientPhoneDialog(LoyaltyClientContext loyaltyClientContext) {
		this(UiResources.getPanel("panel.bonus.phone.registration"), 30);
		initData(loyaltyClientContext);
		setView();

	}
	
	private void initData(LoyaltyClientContext loyaltyClientContext) {
		context = loyaltyClientContext;
		phoneInput.setText("");
		labelWarning.setVisible(false);
	}
	
	/**
	 * The field is emptied after the popup closes, so reopening after a failed lookup starts
	 * blank.
	 */
	@Override
	public void endModal(Void result) {
		super.endModal(result);
		phoneInput.setText("");
	}
	
	/**
	 * The coupon argument is only logged; the ownership test reads the coupon again from the
	 * context inside the callback.
	 */
	private void checkClientPhone(CouponInfoResponse.CouponInfo couponInfo) {
		log.debug("Check coupon id "+couponInfo);
		labelWarning.setVisible(false);
		String phone = phoneInput.getText();
		// && binds tighter than ||, so an empty phone always fails. The format is checked only
		// while the phone toggle is selected: the field holds the digits after the pattern's "+",
		// which is put before them for a prefix followed by 11 to 15 digits. "+79991234567"
		// matches through the bare "+" branch with 11 digits.
		if (toggleBtnPhone.isSelected() && !("+" + phone).matches("^(\\+7|\\+38|\\+44|\\+375|\\+)\\d{11,15}$") || phone.isEmpty()) {
			log.debug("Incorrect number phone");
			showError(TextResources.getString("promo.coupon.incorrect.phone"));
		} else {
			// The dialog closes before the lookup runs and is reopened when the coupon belongs to
			// someone else or the lookup fails.
			endModal(null);
			BackgroundOperation.runBackground(new BackgroundOperation<Boolean>() {
				@Override
				public Boolean run() throws Exception {
					// The lookup always gets a leading "+": "79991234567" is searched as
					// "+79991234567".
					if (!phone.startsWith("+")) return loyaltyMan.findClient("+" + phone, true, false);
					else return loyaltyMan.findClient(phone, true, false);
				}

				@Override
				public void success(Boolean isClientFound) {
					System.err.println("Success");
					// A false or null result does nothing further and leaves the dialog closed.
					if (Boolean.TRUE.equals(isClientFound)) {
						log.debug("Client found");
						// Ownership is decided by whether the current client's coupon map has the
						// coupon's merchant token as a key; if so, the dialog stays closed.
						if (loyaltyMan.getCurrentClient().coupons.containsKey(context.getCoupon().merchantToken)) {
							log.debug("Client has this coupon");

						} else {
							log.debug("Client do not has this coupon");
							// The found client is cleared before the dialog is shown again with
							// the warning.
							loyaltyMan.setCurrentClient(null, false);
							showModal();
							showError(TextResources.getString("promo.coupon.another.owner"));
						}
					}
				}

				// The exception's message becomes the warning text, set before the dialog is shown
				// again.
				@Override
				public void exception(Exception e) {
					System.err.println("Exception");
					log.error("Client lookup failed", e);
					showError(e.getMessage());
					showModal();
				}
			});
		}
	}

	private void showError(String errorText) {
		labelWarning.setText(errorText);
		labelWarning.setVisible(true);
	}

	@Override
	public void onTabPressed(boolean shift) {
		activity();
	}

	@Override
	public void onBackspace() {
		activity();
		if (phoneInput.getText().length() > 0) {
			phoneInput.setText(phoneInput.getText().substring(0, phoneInput.getText().length() - 1));
		}
	}

	@Override
	public void onCharacterTyped(char ch) {
		activity();
		// Only digits are appended, and the field holds at most 14 characters, so typing stops
		// once it reaches that length.
		if (Character.isDigit(ch) && phoneInput.getText().length() < 14) {
			phoneInput.setText(phoneInput.getText() + ch);
		}
		// This check runs after every key, even a rejected one, so a complete pattern submits at
		// once without Enter.
		if (phoneInput.isPatternComplete()) {
			btnContinue.doClick();
		}
	}

	@Override
	public void onEnterPressed() {
		if (scannerBlock) return;
		scannerBlock = true;
		btnContinue.doClick();
		scannerBlock = false;
	}

	@Override
	public UiToggleButton getBtnPhone() {
		return toggleBtnPhone;
	}

	@Override
	public UiTextField getTextField() {
		return phoneInput;
	}

	@Override
	public ScreenNavigator getNavigator() {
		return navi;
	}

	/**
	 * Builds a fresh placeholder context on each call: phone and email live only in that instance,
	 * amounts and bonus are zero, the card id is empty, the basket model is null, and the amount,
	 * bonus and card setters do nothing.
	 */
	@Override
	public PaymentContext getContext() {
		return new PaymentContext() {
			String phone;
			String email;

			@Override
			public Currency getCurrency() {
				return CurrencyManager.getMainCurrency();
			}

			@Override
			public BigDecimal getAmount() {
				return BigDecimal.ZERO;
			}

			@Override
			public BigDecimal getCommission() {
				return BigDecimal.ZERO;
			}

			@Override
			public String getLoyaltyPhone() {
				return phone;
			}

			@Override
			public void setLoyaltyPhone(String phone) {
				this.phone = phone;
			}

			@Override
			public String getReceiptEmail() {
				return email;
			}

			@Override
			public void setReceiptEmail(String email) {
				this.email = email;
			}

			@Override
			public void setAmount(BigDecimal totalAmount) {
			}

			@Override
			public void setBonusAmount(BigDecimal bigDecimal) {
			}

			@Override
			public BigDecimal getBonusAmount() {
				return BigDecimal.ZERO;
			}

			@Override
			public String getClientCardID() {
				return "";
			}

			@Override
			public void setClientCardID(String clientCardID) { }

			@Override
			public void clearBasket() {}

			@Override
			public BasketModel getModel() {
				return null;
			}
			
		};
	}

	@Override
	public String getPhoneKeyboard() {
		return "";
	}

}
