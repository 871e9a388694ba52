/*
 * Sets a discount on one basket item when the context carries one, or otherwise on the whole
 * basket, entered either as a percentage or as a currency amount. The two text fields hold the
 * only copy of the entered values: editing the selected field recomputes the other from the
 * subject amount, and getPercents/getValue parse the text back. Amounts are handled as long minor
 * units of getCurrency. The limit from PaysManager disables Apply when it is exceeded. Apply
 * builds a Discount from the selected field, may ask for confirmation, stores it in BasketModel
 * and navigates back.
 */
package net.garvetra.tso.ui.screens;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Currency;

import net.garvetra.tso.core.PaysManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.shop.Discount;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiModel;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.annotations.UiTsoPanel;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiCompositePanel;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiTextField;
import net.garvetra.tso.ui.events.KeyboardListener;
import net.garvetra.tso.ui.events.TabKeyListener;
import net.garvetra.tso.ui.screens.context.DiscountContext;
import net.garvetra.tso.ui.screens.models.BasketModel;

@UiTsoPanel("screen.set_discount")
public class SetDiscountScreen extends BaseScreen<DiscountContext> implements KeyboardListener, TabKeyListener {
	/** Discount percents input field. */
	@UiPanelComponent(id="input.percents")
	private UiTextField inputPercents;
	/** Discount value input field. */
	@UiPanelComponent(id="input.value")
	private UiTextField inputValue;
	/** Maximum discount label. */
	@UiPanelComponent(id="label.max_percents")
	private UiLabel labelMaxDiscount;
	/** Maximum discount title label. */
	@UiPanelComponent(id="label.max_percents_title")
	private UiLabel labelMaxDiscountTitle;
	/** Apply discount button. */
	@UiPanelComponent(id="btn.apply")
	private UiButton btnApply;
	/** Clear discount button. */
	@UiPanelComponent(id="btn.clear")
	private UiButton btnClear;
	/** Percents input label. */
	@UiPanelComponent(id="label.percents")
	private UiLabel labelPercents;
	/** Value input label. */
	@UiPanelComponent(id="label.value")
	private UiLabel labelValue;
	/** Basket model. */
	@UiModel("app.basket")
	private BasketModel basketModel;
	/** Pays manager. */
	@UiAutowire private PaysManager paysManager;
	/** Maximum allowed discount in percents. */
	private int maxDiscount;
	/** Discount context. */
	private DiscountContext context;
	/** Action listeners selecting the input fields. */
	private ActionListener inputPercentsAction, inputValueAction;

	/**
	 * The two selection listeners are kept in fields because onTabPressed calls them directly to
	 * switch fields.
	 */
	public SetDiscountScreen() {
		super(TsoScreen.setDiscount);
		((UiButton) getById("btn.goBack")).addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				navigator.navigateBack();
			}
		});
		// Which field is selected decides which one digits edit and which kind of Discount
		// createDiscount builds; the matching label is highlighted along with it.
		inputPercentsAction = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				inputPercents.setSelected(true);
				labelPercents.setSelected(true);
				inputValue.setSelected(false);
				labelValue.setSelected(false);
			}
		};
		inputPercents.addActionListener(inputPercentsAction);
		inputValueAction = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				inputPercents.setSelected(false);
				inputValue.setSelected(true);
				labelPercents.setSelected(false);
				labelValue.setSelected(true);
			}
		};
		inputValue.addActionListener(inputValueAction);
		btnApply.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				applyDiscount();
			}
		});
		btnClear.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				clearDiscount();
			}
		});
		new KeypadHelper(this, (UiCompositePanel) getById("pays.keypad"));
	}
	
	/**
	 * Always returns null.
	 */
	@Override
	public DiscountContext getCurrentContext() {
		return null;
	}

	/**
	 * Item discounts use the item's currency, and basket discounts use the basket's default
	 * currency; every conversion between amounts and text goes through this.
	 */
	private Currency getCurrency() {
		return (context.getBasketItem() != null) ?
			context.getBasketItem().getCurrency() : basketModel.getDefaultCurrency();
	}
	
	/**
	 * Returns minor units, for example 12.50 gives 1250; this holds when the amount's scale equals
	 * the currency's default fraction digits.
	 */
	private long getSubjectAmount() {
		BigDecimal v = (context.getBasketItem() != null) ? 
				context.getBasketItem().getTotalAmount() :
				basketModel.getTotalShopAmount(basketModel.getDefaultCurrency());
		return v.unscaledValue().longValue();
	}
	
	@Override
	public void showScreen(DiscountContext context) {
		super.showScreen(context);
		this.context = context;
		inputPercents.setSelected(false);
		inputValue.setSelected(false);
		labelPercents.setSelected(false);
		labelValue.setSelected(false);
		// Item and basket discounts each have their own limit; the value is truncated to int.
		maxDiscount = (int) (context.getBasketItem() != null ? 
				paysManager.getMaximumItemDiscount() : 
				paysManager.getMaximumCartDiscount());
		labelMaxDiscount.setText(String.format("%d%%", maxDiscount));
		Discount discount = context.getBasketItem() != null ?
				context.getBasketItem().getDiscount() : basketModel.getBasketDiscount();
		if (discount != null) {
			if (discount.getPercents() != null) {
				updatePercents(discount.getPercents());
				// The amount is derived from the stored percentage, for example 10% of 1250 gives
				// 125.
				updateValue(getSubjectAmount()*discount.getPercents()/100);
				inputPercents.setSelected(true);
				labelPercents.setSelected(true);
			}
			else {
				long value = discount.getValue().unscaledValue().longValue();
				updateValue(value);
				// Integer division truncates, for example 125*100/1250 gives 10 and 100*100/1250
				// gives 8.
				updatePercents((int)(value*100/getSubjectAmount()));
				inputValue.setSelected(true);
				labelValue.setSelected(true);
			}
			updateButtonsAndLabels();
		}
		else {
			// With no existing discount, both fields show zero and the percentage field is
			// selected.
			updatePercents(0);
			updateValue(0L);
			inputPercents.setSelected(true);
			labelPercents.setSelected(true);
		}
	}
	
	/**
	 * Scales the minor units back by the currency's fraction digits, for example 1250 with 2
	 * digits becomes 12.50, and formats it as currency in the default locale.
	 */
	private void updateValue(long amount) {
		NumberFormat fmt = NumberFormat.getCurrencyInstance();
		Currency currency = getCurrency();
		fmt.setCurrency(currency);
		fmt.setMinimumFractionDigits(currency.getDefaultFractionDigits());
		fmt.setMaximumFractionDigits(currency.getDefaultFractionDigits());
		inputValue.setText(fmt.format(new BigDecimal(
				BigInteger.valueOf(amount), currency.getDefaultFractionDigits())));
		inputValue.repaint();
	}
	
	/**
	 * 15 is formatted as 0.15, which shows as 15% with no decimals.
	 */
	private void updatePercents(int percents) {
		NumberFormat fmt = NumberFormat.getPercentInstance();
		fmt.setMinimumFractionDigits(0);
		fmt.setMaximumFractionDigits(0);
		inputPercents.setText(fmt.format(percents/100.0));
		inputPercents.repaint();
	}

	/**
	 * A percentage equal to the limit is allowed; only a greater one highlights both labels and
	 * disables Apply.
	 */
	private void updateButtonsAndLabels() {
		labelMaxDiscount.setSelected(getPercents() > maxDiscount);
		labelMaxDiscountTitle.setSelected(labelMaxDiscount.isSelected());
		btnApply.setEnabled(!labelMaxDiscount.isSelected());
	}

	/**
	 * Non-digits are ignored, and each digit is appended in decimal.
	 */
	@Override
	public void onCharacterTyped(char ch) {
		if (!Character.isDigit(ch))
			return;
		if (inputPercents.isSelected()) {
			// For example, typing 1 and then 5 gives 15; a further 0 would give 150, which is
			// rejected, so the percentage stays below 100.
			int percents = getPercents()*10+(ch-'0');
			if (percents >= 100)
				return;
			updatePercents(percents);
			updateValue(getSubjectAmount()*percents/100);
		}
		else {
			// Digits enter minor units, for example 12 followed by 5 gives 125, which is 1.25; a
			// value that reaches the subject amount is rejected.
			long value = getValue()*10+(ch-'0');
			long subjectAmount = getSubjectAmount();
			if (value >= subjectAmount)
				return;
			updateValue(value);
			updatePercents((int)(value*100/subjectAmount));
		}
		updateButtonsAndLabels();
	}

	/**
	 * Applies the same limit that disables btnApply.
	 */
	@Override
	public void onEnterPressed() {
		if (getPercents() > maxDiscount)
			return;
		applyDiscount();
	}
	
	/**
	 * Toggles between the two fields whatever the shift state; the listeners do not read their
	 * event, so null is passed.
	 */
	@Override
	public void onTabPressed(boolean shift) {
		if (inputPercents.isSelected()) 
			inputValueAction.actionPerformed(null);
		else
			inputPercentsAction.actionPerformed(null);
	}

	/**
	 * Drops the last digit, for example 15 becomes 1, and then recomputes the other field.
	 */
	@Override
	public void onBackspace() {
		if (inputPercents.isSelected()) {
			int percents = getPercents()/10;
			updatePercents(percents);
			updateValue(getSubjectAmount()*percents/100);
		}
		else {
			long value = getValue()/10;
			updateValue(value);
			long subjectAmount = getSubjectAmount();
			updatePercents((int) (value*100/subjectAmount));
		}
		updateButtonsAndLabels();
	}

	/**
	 * Parses the displayed text back, for example 15% gives 0.15, multiplied by 100 gives 15; the
	 * rounding absorbs floating-point error.
	 */
	private int getPercents() {
		NumberFormat fmt = NumberFormat.getPercentInstance();
		try {
			return (int) Math.round(fmt.parse(inputPercents.getText()).doubleValue()*100);
		} catch (ParseException e) { /* not possible */ }
		return 0;
	}
	
	/**
	 * Parses the formatted amount and scales it to minor units, for example 12.50 with 2 digits
	 * gives 1250.
	 */
	private long getValue() {
		NumberFormat fmt = NumberFormat.getCurrencyInstance();
		Currency currency = getCurrency();
		fmt.setCurrency(currency);
		try {
			return Math.round(
				fmt.parse(inputValue.getText()).doubleValue()*
				Math.pow(10, getCurrency().getDefaultFractionDigits())
			);
		} catch (ParseException e) { /* not possible */ }
		return 0;
	}
	
	/**
	 * A zero in the selected field produces null, so applying zero stores no discount.
	 */
	private Discount createDiscount() {
		if (inputPercents.isSelected()) {
			int percents = getPercents();
			return percents == 0 ? null : new Discount(Integer.valueOf(percents));
		}
		else {
			long value = getValue();
			return value == 0 ? null :
				new Discount(new BigDecimal(BigInteger.valueOf(value), getCurrency().getDefaultFractionDigits()));
		}
	}
	
	/**
	 * For an item, confirmation is asked only when a basket discount already exists and the new
	 * discount is non-null. It is asked if the new discount is an amount, or if the basket
	 * discount is an amount. For the basket, any non-null discount is confirmed. Any answer other
	 * than yes returns without changing anything or navigating.
	 */
	private void applyDiscount() {
		if (context.getBasketItem() != null) {
			Discount discount = createDiscount();
			if (discount != null && basketModel.getBasketDiscount() != null) {
				if (discount.getValue() != null) {
					if (BoxButton.yes != MessageBox.show(
						TextResources.getString("captions.warn"), 
						TextResources.getString("msg.discount.set_item_value"), 
						BoxButton.yes, BoxButton.no
					))
						return;
				}
				else {
					if (basketModel.getBasketDiscount().getValue() != null)
						if (BoxButton.yes != MessageBox.show(
							TextResources.getString("captions.warn"), 
							TextResources.getString("msg.discount.set_item_value"), 
							BoxButton.yes, BoxButton.no
						))
							return;
				}
			}
			basketModel.setItemDiscount(context.getBasketItem(), discount);	
		}
		else {
			Discount discount = createDiscount();
			if (discount != null) {
				if (discount.getValue() != null) {
					if (BoxButton.yes != MessageBox.show(
						TextResources.getString("captions.warn"), 
						TextResources.getString("msg.discount.set_basket_value"), 
						BoxButton.yes, BoxButton.no
					))
						return;
				}
				else {
					if (BoxButton.yes != MessageBox.show(
						TextResources.getString("captions.warn"), 
						TextResources.getString("msg.discount.set_basket_percents"), 
						BoxButton.yes, BoxButton.no
					))
						return;
				}
			}
			basketModel.setBasketDiscount(discount);
		}
		navigator.navigateBack();
	}
	
	/**
	 * Removes the discount without confirmation and goes back.
	 */
	private void clearDiscount() {
		if (context.getBasketItem() != null)
			basketModel.setItemDiscount(context.getBasketItem(), null);	
		else
			basketModel.setBasketDiscount(null);
		navigator.navigateBack();
	}
}
