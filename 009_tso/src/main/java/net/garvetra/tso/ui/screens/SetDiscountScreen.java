/*
 * Shows a modal popup for setting a discount on one basket item or on the whole basket, entered
 * either as a percentage or as a money amount in minor currency units. showPopup stores the
 * context, reads the percentage limit from PaysManager and seeds the input from any existing
 * discount. After that, keypad digits, backspace, Tab and the four preset labels all go through
 * updateDiscountValue, which keeps discountPercent and discountAmount in step and formats the
 * field. updateButtonsAndLabels then shows the limit warning and disables Apply while the
 * percentage exceeds the limit. Apply builds a Discount, may ask for confirmation, and writes it
 * to the BasketModel.
 */
package net.garvetra.tso.ui.screens;

import java.awt.Color;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.NumberFormat;
import java.util.Currency;

import javax.swing.JLayeredPane;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.PaysManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.shop.Discount;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.annotations.UiTsoPanel;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiPopupBox;
import net.garvetra.tso.ui.components.UiTextField;
import net.garvetra.tso.ui.events.EscapeKeyListener;
import net.garvetra.tso.ui.events.KeyboardListener;
import net.garvetra.tso.ui.events.TabKeyListener;
import net.garvetra.tso.ui.screens.context.DiscountContext;
import net.garvetra.tso.ui.screens.models.BasketModel;
import net.garvetra.tso.ui.utils.CustomBordersFactory;

@UiTsoPanel("screen.set_discount")
public class SetDiscountScreen extends UiPopupBox<Void> implements EscapeKeyListener, KeyboardListener, TabKeyListener {
	private static final String LABEL_CLOSE = "label.close";
	private static final String BTN_APPLY = "btn.apply";
	private static final String LABEL_4 = "label.4";
	private static final String LABEL_3 = "label.3";
	private static final String LABEL_2 = "label.2";
	private static final String LABEL_1 = "label.1";
	private static final String LABEL_PERCENTS = "label.percents";
	private static final String LABEL_VALUE = "label.value";
	private static final String LABEL_MAX_PERCENTS = "label.max_percents";
	private static final String LABEL_MAX_PERCENTS_TITLE = "label.max_percents_title";
	private static final String POPUP_PRICE_KEYPAD = "popup.price_keypad";
	private static final String INPUT_DISCOUNT = "input.discount";
	private ScreenNavigator navigator;
	private PaysManager paysManager;
	private UiTextField inputDiscount;
	private UiLabel labelMaxDiscount;
	private UiLabel labelMaxDiscountTitle;
	private UiButton btnApply;
	private UiLabel labelPercents;
	private UiLabel labelValue;
	private UiLabel roadTape;
	private BasketModel basketModel;
	private CustomBordersFactory.RoadTapeBorder roadTapeBorder;
	/**
	 * Upper limit in whole percent, reread on every showPopup; it only gates Apply and Enter, so
	 * typing past it is still allowed.
	 */
	private int maxDiscount;
	private DiscountContext context;
	private ActionListener inputPercentsAction;
	private ActionListener inputValueAction;
	/**
	 * The current entry is stored as a percent and an amount; the amount is in minor currency
	 * units, for example 15000 for 150.00 with two fraction digits. Only updateDiscountValue
	 * writes these two fields.
	 */
	private int discountPercent = 0;
	private long discountAmount = 0l;

	public SetDiscountScreen() {
		super(UiResources.getPanel("popup.set_discount"), 0);
		// Semi-transparent black backdrop with alpha 85 of 255 behind the popup panel.
		panel.setBackground(new Color(0, 0, 0, 85));
		navigator = Main.findService(ScreenNavigator.class);
		paysManager = Main.findService(PaysManager.class);
		basketModel = (BasketModel) MainFrame.findModel("app.basket");
		inputDiscount = (UiTextField) panel.getById(INPUT_DISCOUNT);
		inputDiscount.setBorder(CustomBordersFactory.createBorder("lineGrayBorder"));
		final TsoPanel priceKeypad = (TsoPanel) navigator.getPopup(POPUP_PRICE_KEYPAD);
		// The keypad sits on the popup layer of this box's layered pane, so it draws above the
		// discount panel.
		getLayeredPane().add(priceKeypad, JLayeredPane.POPUP_LAYER);
		inputDiscount.addActionListener((e) -> {
			MainFrame.getInstance().showPopup(POPUP_PRICE_KEYPAD);
			inputDiscount.setBorder(CustomBordersFactory.createBorder("lineGreenBorder"));
		});
		labelMaxDiscountTitle = (UiLabel) panel.getById(LABEL_MAX_PERCENTS_TITLE);
		labelMaxDiscount = (UiLabel) panel.getById(LABEL_MAX_PERCENTS);
		labelPercents = (UiLabel) panel.getById(LABEL_PERCENTS);
		labelValue = (UiLabel) panel.getById(LABEL_VALUE);
		final UiLabel dscn1 = (UiLabel) panel.getById(LABEL_1);
		final UiLabel dscn2 = (UiLabel) panel.getById(LABEL_2);
		final UiLabel dscn3 = (UiLabel) panel.getById(LABEL_3);
		final UiLabel dscn4 = (UiLabel) panel.getById(LABEL_4);
		// The presets start in percent mode; the action command holds the number that
		// clickDscnAmount parses, and the text is only what is shown.
		dscn1.setActionCommand("5");
		dscn2.setActionCommand("10");
		dscn3.setActionCommand("15");
		dscn4.setActionCommand("20");
		dscn1.setText("5%");
		dscn2.setText("10%");
		dscn3.setText("15%");
		dscn4.setText("20%");

		roadTape = (UiLabel) panel.getById("road.tape");
		roadTapeBorder = new CustomBordersFactory.RoadTapeBorder(0, 0);
		roadTape.setBorder(roadTapeBorder);
		final String[] amountlabelIds = new String[]{LABEL_1, LABEL_2, LABEL_3, LABEL_4};
		// Clears every preset selection and sets the tape to zero before deciding anything, so a
		// rejected value-mode preset leaves nothing selected.
		final ActionListener clickDscnAmount = (e) -> {
			// clear
			for (final String id : amountlabelIds) {
				((UiLabel) panel.getById(id)).setSelected(false);
			}
			roadTape.repaint();
			long amount = 0;
			int percents = 0;

			// set values
			roadTapeBorder.setPercent(percents);
			if (labelPercents.isSelected()) {
				percents = Integer.valueOf(((UiLabel) e.getSource()).getActionCommand());
				// Integer division rounds down, so 10% of a subject of 12345 gives 1234.
				amount = getSubjectAmount() * percents / 100l;
				updateDiscountValue(percents, percents, amount);
				// Re-running the mode action rewrites the presets and clears their selection,
				// which is why the clicked label is selected only afterwards.
				inputPercentsAction.actionPerformed(null);
				((UiLabel) e.getSource()).setSelected(true);
				roadTapeBorder.setPercent(percents);
				roadTape.repaint();
			} else {
				// In value mode the preset is in major units, so "300" becomes 30000 minor units.
				// It is accepted only if it is below the subject and within the limit; with a
				// subject of 100000 it gives 30%, which is rejected when the limit is 20. Because
				// the amount is at least 100, a subject of 0 fails the first test, and the
				// division is never reached.
				amount = 100 * Integer.valueOf(((UiLabel) e.getSource()).getActionCommand());
				if (amount < getSubjectAmount() && amount * 100l / getSubjectAmount() <= maxDiscount) {
					percents = (int) (amount * 100l / getSubjectAmount());
					updateDiscountValue(amount, percents, amount);
					inputValueAction.actionPerformed(null);
					((UiLabel) e.getSource()).setSelected(true);
					roadTapeBorder.setAmount(amount);
					roadTape.repaint();
				}
			}
			updateButtonsAndLabels();
		};
		dscn1.addActionListener(clickDscnAmount);
		dscn2.addActionListener(clickDscnAmount);
		dscn3.addActionListener(clickDscnAmount);
		dscn4.addActionListener(clickDscnAmount);

		btnApply = (UiButton) panel.getById(BTN_APPLY);
		// Switches to percent mode, restores the percent presets and re-renders the current
		// percent. showPopup, Tab and the preset handler call it with a null event, so it must not
		// read its event.
		inputPercentsAction = (e) -> {
			labelPercents.setSelected(true);
			labelValue.setSelected(false);
			dscn1.setActionCommand("5");
			dscn2.setActionCommand("10");
			dscn3.setActionCommand("15");
			dscn4.setActionCommand("20");
			dscn1.setText("5%");
			dscn2.setText("10%");
			dscn3.setText("15%");
			dscn4.setText("20%");
			repaint();
			for (final String id : amountlabelIds) {
				((UiLabel) panel.getById(id)).setSelected(false);
			}
			updateDiscountValue(getPercents(), getPercents(), getValue());
		};
		labelPercents.addActionListener(inputPercentsAction);

		// Mirror of the percent action: the presets become amounts, and the field shows the stored
		// amount while the stored percent is kept.
		inputValueAction = (e) -> {
			labelPercents.setSelected(false);
			labelValue.setSelected(true);
			dscn1.setActionCommand("100");
			dscn2.setActionCommand("150");
			dscn3.setActionCommand("300");
			dscn4.setActionCommand("500");
			dscn1.setText("100 ₽");
			dscn2.setText("150 ₽");
			dscn3.setText("300 ₽");
			dscn4.setText("500 ₽");
			repaint();
			for (final String id : amountlabelIds) {
				((UiLabel) panel.getById(id)).setSelected(false);
			}
			updateDiscountValue(getValue(), getPercents(), getValue());
		};
		labelValue.addActionListener(inputValueAction);

		((UiLabel) panel.getById(LABEL_CLOSE)).addActionListener((e) -> {
			clearDiscount();
			endModal(null);
		});
		btnApply.addActionListener((e) -> {
			applyDiscount();
			endModal(null);
		});

		new KeypadHelper(this, priceKeypad);
	}

	/**
	 * Uses the item's currency for an item discount and the basket's default currency for a basket
	 * discount.
	 */
	private Currency getCurrency() {
		return context.getBasketItem() != null
				? context.getBasketItem().getCurrency()
				: basketModel.getDefaultCurrency();
	}

	// amount in minor currency units
	private long getSubjectAmount() {
		// unscaledValue drops the scale, so the result is in minor units only when the scale
		// matches the currency's fraction digits; for example, 1234.50 at scale 2 gives 123450.
		final BigDecimal v = context.getBasketItem() != null
				? context.getBasketItem().getTotalAmount()
				: basketModel.getTotalShopAmount(basketModel.getDefaultCurrency());
		return v.unscaledValue().longValue();
	}

	/**
	 * Must be called before any handler runs, because each handler reads context. Percent mode is
	 * forced first so the field is formatted as a percentage unless an existing value discount
	 * switches it.
	 */
	public void showPopup(DiscountContext context) {
		this.context = context;
		labelPercents.setSelected(true);
		labelValue.setSelected(false);
		inputPercentsAction.actionPerformed(null);
		// An item uses the item limit and a basket uses the cart limit; the cast to int drops any
		// fraction.
		maxDiscount = (int) (context.getBasketItem() != null ? paysManager.getMaximumItemDiscount()
				: paysManager.getMaximumCartDiscount());
		labelMaxDiscount.setText(String.format("%d%%", maxDiscount));
		final Discount discount = context.getBasketItem() != null ? context.getBasketItem().getDiscount() : basketModel.getBasketDiscount();
		if (discount != null) {
			if (discount.getPercents() != null) {
				// An existing percent discount is shown as is, and its amount is derived by
				// integer division from the current subject.
				updateDiscountValue(discount.getPercents(), discount.getPercents(), getSubjectAmount() * discount.getPercents() / 100l);
				labelPercents.setSelected(true);
				roadTapeBorder.setPercent(discount.getPercents());
				roadTape.repaint();
			} else {
				// An existing value discount is read as minor units. The mode is switched before
				// the update so the field is formatted as currency; for example, 5000 on a subject
				// of 20000 gives 25%.
				final long amount = discount.getValue().unscaledValue().longValue();
				inputValueAction.actionPerformed(null);
				updateDiscountValue(amount, (int) (amount * 100l / getSubjectAmount()), amount);
				labelValue.setSelected(true);
				roadTapeBorder.setAmount(amount);
				roadTape.repaint();
			}
			updateButtonsAndLabels();
		} else {
			// With no existing discount, both values are zero in percent mode, and the warning
			// state is not recomputed here.
			labelPercents.setSelected(true);
			updateDiscountValue(0l, 0, 0l);
		}
		showModal();
	}

	/**
	 * displayValue is a percent in percent mode and minor units in value mode, and both are
	 * divided by 100. The percent formatter multiplies back, so 15 becomes 0.15 and shows as 15%;
	 * 15000 shows as 150.00 in the currency format.
	 */
	private void updateDiscountValue(long displayValue, int percents, long amount) {
		discountPercent = percents;
		discountAmount = amount;

		if (labelPercents.isSelected()) {
			NumberFormat fmt = NumberFormat.getPercentInstance();
			fmt.setMinimumFractionDigits(0);
			fmt.setMaximumFractionDigits(0);
			inputDiscount.setText(fmt.format(displayValue / 100d));
			inputDiscount.repaint();
		} else {
			final Currency currency = getCurrency();
			final NumberFormat fmt = CurrencyManager.getPriceFormater(currency);
			inputDiscount.setText(fmt.format(displayValue / 100d));
			inputDiscount.repaint();
		}
	}

	/**
	 * The warning and its title are visible, and Apply is disabled, only while the percent exceeds
	 * the limit; with a limit of 20, an entry of 25 disables Apply.
	 */
	private void updateButtonsAndLabels() {
		labelMaxDiscount.setSelected(getPercents() > maxDiscount);
		labelMaxDiscountTitle.setSelected(labelMaxDiscount.isSelected());
		labelMaxDiscount.setVisible(labelMaxDiscount.isSelected());
		labelMaxDiscountTitle.setVisible(labelMaxDiscount.isSelected());
		btnApply.setEnabled(!labelMaxDiscount.isSelected());
		revalidate();
		repaint();
	}

	/**
	 * Appends a digit to the current entry the way a calculator does; the tape resets even for
	 * non-digit keys. In percent mode, 7 then 5 gives 75, and a digit that would reach 100 is
	 * ignored.
	 */
	@Override
	public void onCharacterTyped(final char ch) {
		roadTapeBorder.setPercent(0);
		roadTape.repaint();
		if (!Character.isDigit(ch)) {
			return;
		}

		if (labelPercents.isSelected()) {
			final int percents = getPercents() * 10 + (ch - (int) '0');
			if (percents >= 100) {
				return;
			}
			roadTapeBorder.setPercent(percents);
			roadTape.repaint();
			updateDiscountValue(percents, percents, getSubjectAmount() * percents / 100l);
		} else {
			// Digits build minor units, so typing 1,5,0,0,0 gives 15000, which is 150.00. A value
			// at or above the subject is ignored, which blocks every digit when the subject is 0
			// and keeps the division below from using zero.
			final long value = getValue() * 10l + (ch - (int) '0');
			final long subjectAmount = getSubjectAmount();
			if (value >= subjectAmount) {
				return;
			}
			roadTapeBorder.setAmount(value);
			roadTape.repaint();
			updateDiscountValue(value, (int) (value * 100 / subjectAmount), value);
		}
		updateButtonsAndLabels();
	}

	/**
	 * Enter applies only within the limit; applyDiscount closes the popup itself, so no endModal
	 * call is needed here.
	 */
	@Override
	public void onEnterPressed() {
		if (getPercents() > maxDiscount) {
			return;
		}
		applyDiscount();
	}

	/**
	 * Tab toggles the mode whatever the shift state is; the stored percent and amount are kept,
	 * and only the display changes.
	 */
	@Override
	public void onTabPressed(boolean shift) {
		if (labelPercents.isSelected()) {
			inputValueAction.actionPerformed(null);
		} else {
			inputPercentsAction.actionPerformed(null);
		}
	}

	/**
	 * Drops the last digit: 75 becomes 7, and 15000 becomes 1500; the percent is recomputed with a
	 * guard for a zero subject.
	 */
	@Override
	public void onBackspace() {
		if (labelPercents.isSelected()) {
			final int percents = getPercents() / 10;
			updateDiscountValue(percents, percents, getSubjectAmount() * percents / 100l);
		} else {
			final long value = getValue() / 10l;
			final long subjectAmount = getSubjectAmount();
			updateDiscountValue(value, subjectAmount == 0l ? 0 : (int) (value * 100l / subjectAmount), value);
		}

		updateButtonsAndLabels();
	}

	private int getPercents() {
		return discountPercent;
	}

	private long getValue() {
		return discountAmount;
	}

	/**
	 * A zero entry gives null, meaning no discount. An amount becomes a BigDecimal scaled by the
	 * currency's fraction digits, so 15000 at two digits is 150.00.
	 */
	private Discount createDiscount() {
		if (labelPercents.isSelected()) {
			int percents = getPercents();
			return percents == 0 ? null : new Discount(percents);
		} else {
			final long value = getValue();
			if (value == 0l) {
				return null;
			} else {
				return new Discount(new BigDecimal(BigInteger.valueOf(value), getCurrency().getDefaultFractionDigits()));
			}
		}
	}

	/**
	 * For an item, confirmation is asked when a basket discount already exists, unless both the
	 * new discount and the basket discount are percentages. The popup is closed before the message
	 * box; answering anything but yes reopens it with the same context and saves nothing.
	 */
	private void applyDiscount() {
		if (context.getBasketItem() != null) {
			final Discount discountToApply = createDiscount();
			if (discountToApply != null && basketModel.getBasketDiscount() != null) { 
				if (discountToApply.getValue() != null) { // спросить, если выбрали сумму, а на корзину уже есть скидка
					endModal(null);
					if (BoxButton.BoxButtonType.yes != MessageBox.show(TextResources.getString("captions.warn"),
							TextResources.getString("msg.discount.set_item_value"),
							BoxButton.getBtnYes(), BoxButton.getBtnNo())) {
						showPopup(context);
						return;
					}
				} else if (basketModel.getBasketDiscount().getValue() != null) { // спросить, если выбрали проценты, а скидка на корзину - сумма
					endModal(null);
					if (BoxButton.BoxButtonType.yes != MessageBox.show(TextResources.getString("captions.warn"),
							TextResources.getString("msg.discount.set_item_value"),
							BoxButton.getBtnYes(), BoxButton.getBtnNo())) {
						showPopup(context);
						return;
					}
				}
			}
			// A null discount removes the item's discount.
			basketModel.setItemDiscount(context.getBasketItem(), discountToApply);
		} else {
			// For the basket, any non-null discount asks for confirmation, with separate messages
			// for an amount and a percentage; a null discount clears it without asking.
			final Discount discountToApply = createDiscount();
			if (discountToApply != null) {
				if (discountToApply.getValue() != null) {
					endModal(null);

					if (BoxButton.BoxButtonType.yes != MessageBox.show(TextResources.getString("captions.warn"),
							TextResources.getString("msg.discount.set_basket_value"),
							BoxButton.getBtnYes(), BoxButton.getBtnNo())) {
						showPopup(context);
						return;
					}

				} else {
					endModal(null);
					if (BoxButton.BoxButtonType.yes != MessageBox.show(TextResources.getString("captions.warn"),
							TextResources.getString("msg.discount.set_basket_percents"),
							BoxButton.getBtnYes(), BoxButton.getBtnNo())) {
						showPopup(context);
						return;
					}
				}
			}
			basketModel.setBasketDiscount(discountToApply);
		}
		endModal(null);
	}

	private void clearDiscount() {
		if (context.getBasketItem() != null) {
			basketModel.setItemDiscount(context.getBasketItem(), null);
		} else {
			basketModel.setBasketDiscount(null);
		}
	}

	/**
	 * Closes without changing any stored discount.
	 */
	@Override
	public void onEscapePressed() {
		endModal(null);
	}
}
