/*
 * Models for a product screen whose item is a SKU with nested products. SkuShopItemModel holds the
 * item details and quantity. The nested models read them: ItemPriceModel formats the line total,
 * and ArticleModel caches an article code. SkuCharacteristicModel fills one row panel per nested
 * product. Weight products get their own keypad popup; other products step their quantity by one
 * with the plus and minus buttons. A weight edit runs from startEdit, through the
 * CurrentEditingWeight record, to updateState, which ends in refreshQnty; the model's edit flag
 * and current record tie these steps together.
 */
package net.garvetra.tso.ui.screens.models;

import java.math.BigDecimal;

import javax.swing.JLayeredPane;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.config.jaxb.ui.XmlPopupPanel;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.Models;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.dto.DtoShopItemDetails;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.TsoPopupPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiPopupBox;
import net.garvetra.tso.ui.components.UiTextField;
import net.garvetra.tso.ui.events.KeyboardListener;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.model.UiTextModel;
import net.garvetra.tso.ui.screens.KeypadHelper;
import net.garvetra.tso.utils.BigDecimalUtils;

public class SkuShopItemModel extends ShopItemModel {
	/**
	 * Both fields are assigned before the event fires, so any listener that reads getItemDetails
	 * and getQuantity during the event sees the new pair.
	 */
	@Override
	public void setItemDetails(DtoShopItem itemDetails, BigDecimal quantity) {
		this.itemDetails = itemDetails;
		this.quantity = quantity;
		fireModelChanged(5);
	}

	public static class QuantityModel extends ShopItemModel.QuantityModel {
		public QuantityModel(SkuShopItemModel itemModel) {
			super(itemModel);
		}
	}

	public static class UnitModel extends ShopItemModel.UnitModel {
		public UnitModel(SkuShopItemModel itemModel) {
			super(itemModel);
		}
	}

	public static class PriceModel extends ShopItemModel.PriceModel {
		public PriceModel(SkuShopItemModel itemModel) {
			super(itemModel);
		}
	}

	/**
	 * Formats the line total rather than the unit price, by multiplying the quantity by the item's
	 * price.
	 */
	public static class ItemPriceModel extends ShopItemModel.PriceModel {
		public ItemPriceModel(SkuShopItemModel itemModel) {
			super(itemModel);
		}

		@Override
		public String getText() {
			// For example, quantity 3 and price 2.50 give the formatted value of 7.50. Missing
			// details or a missing price give an empty string.
			if (itemModel.getItemDetails() != null && itemModel.getItemDetails().getPrice() != null)
				return priceFormat.format(itemModel.getQuantity().multiply(itemModel.getItemDetails().getPrice()));
			else
				return "";
		}
	}

	/**
	 * Caches the article text and refreshes it only on events that carry the dependent-content
	 * flag. It then fires its own data-changed event for its listeners.
	 */
	public static class ArticleModel extends DefaultUiModel implements UiTextModel, ModelDataListener {
		private ShopItemModel itemModel;
		private String article;

		public ArticleModel(ShopItemModel itemModel) {
			this.itemModel = itemModel;
			this.article = "";
			itemModel.addModelDataListener(this);
		}

		@Override
		public void modelDataChanged(ModelChangedEvent e) {
			// The variant's article wins over the shop offer id. With no details at all, the
			// cached text stays as it was and no event fires.
			if ((e.getWhatChanged() & ModelChangedEvent.CHANGED_DEPENDENT_CONTENT) != 0)
				if (itemModel.getItemDetails() != null && itemModel.getItemDetails().getVariant() != null) {
					article = itemModel.getItemDetails().getVariant().getArticle();
					fireModelChanged(ModelChangedEvent.CHANGED_DATA);
				} else if (itemModel.getItemDetails() != null) {
					article = itemModel.getItemDetails().getShopOfferId();
					fireModelChanged(ModelChangedEvent.CHANGED_DATA);
				}
		}

		@Override
		public String getText() {
			return article;
		}
	}

	/**
	 * Prepares one row per nested product and tracks at most one weight edit at a time through the
	 * two public fields below.
	 */
	public static class SkuCharacteristicModel extends ShopItemModel.CharacteristicModel {

		private static final String POPUP_KEYPAD = "popup.askModificatorWeight";

		private ScreenNavigator navi;

		/**
		 * isEditingQuantity is true from startEdit until the keypad's close label is clicked.
		 * currentEditingWeight holds the row being edited during that time and is null otherwise.
		 */
		public boolean isEditingQuantity = false;
		public CurrentEditingWeight currentEditingWeight;

		public SkuCharacteristicModel(ShopItemModel model) {
			super(model);
			navi = Main.findService(ScreenNavigator.class);
			model.addModelDataListener(this);
		}

		/**
		 * The component must be a TsoPanel containing the named child ids. Row n maps to the
		 * nested product at index n.
		 */
		@Override
		public void prepareComponent(int n, UiComponent component) {
			TsoPanel panel = (TsoPanel) component;
			DtoShopItemDetails.NestedShopItem nsi = nestedProducts.get(n);
			UiLabel labelName = (UiLabel) panel.getById("label.item.name");
			UiButton btnQtyMinus = (UiButton) panel.getById("btn.quantity.minus");
			UiLabel labelQuantity = (UiLabel) panel.getById("label.quantity");
			UiTextField inputWeight = (UiTextField) panel.getById("input.weight");
			UiButton btnQtyPlus = (UiButton) panel.getById("btn.quantity.plus");
			UiLabel labelPrice = (UiLabel) panel.getById("label.item.price");
			UiLabel labelUnitName = (UiLabel) panel.getById("label.unit.name");
			// Clicking the weight field opens the keypad edit for this row, whatever the product
			// type.
			inputWeight.addActionListener(e -> {
				startEdit(inputWeight, labelQuantity, n, labelPrice, nsi);
			});
			DtoShopItemDetails dsid = shopMan.getItemDetails(nsi.offerId);
			Main.logger.debug("Get nestedproduct dsid " + dsid);
			// The unit caption comes from the nested product's details; with no details or no
			// weight name, the no-unit caption is used.
			if (dsid != null && dsid.getWeightName() != null) {
				labelUnitName.setText(TextResources.getString(dsid.getWeightName()));
			} else {
				labelUnitName.setText(TextResources.getString("offer.unit.noUnit"));
			}
			// Rows whose quantity may not change are hidden instead of filled.
			if (nsi.isQuantityChange) {
				labelName.setText(nsi.name);
				labelQuantity.setText("" + nsi.quantity);
				inputWeight.setText("" + nsi.quantity);
				setPrice(nsi, labelPrice);
				// Weight products are edited through a keypad popup. Typed characters append to
				// the field and backspace removes the last one. Enter does nothing; the value is
				// committed only by the close label.
				if (dsid != null && dsid.isWeight()) {
					TsoPopupPanel keypad = new TsoPopupPanel((XmlPopupPanel) UiResources.getPanel(POPUP_KEYPAD));

					((UiLabel) keypad.getById("label.close")).addActionListener(e -> {
						// Commits the typed value first, then clears the edit state so the next
						// startEdit begins a fresh record.
						currentEditingWeight.updateState();
						isEditingQuantity = false;
						currentEditingWeight = null;
					});
					new KeypadHelper(new KeyboardListener() {

						@Override
						public void onEnterPressed() {
						}

						@Override
						public void onCharacterTyped(char ch) {
							inputWeight.setText(inputWeight.getText() + ch);
							inputWeight.repaint();
						}

						@Override
						public void onBackspace() {
							if (!inputWeight.getText().isEmpty()) {
								inputWeight.setText(
										inputWeight.getText().substring(0, inputWeight.getText().length() - 1));
								inputWeight.repaint();
							}
						}
					}, keypad);
					// each row gets its own keypad popup, keyed by popup id plus row index
					MainFrame.getInstance().getPopups().put(keypad.getId() + n, keypad);

					btnQtyMinus.addActionListener(e -> {
						startEdit(inputWeight, labelQuantity, n, labelPrice, nsi);
					});
					btnQtyPlus.addActionListener(e -> {
						startEdit(inputWeight, labelQuantity, n, labelPrice, nsi);
					});
				} else {
					// Non-weight products change by exactly one per click and are applied at once,
					// without a keypad.
					btnQtyMinus.addActionListener(e -> {
						refreshQnty(nsi, BigDecimalUtils.decreaseValueByOne(nsi.quantity), labelQuantity, labelPrice);
					});
					btnQtyPlus.addActionListener(e -> {
						refreshQnty(nsi, BigDecimalUtils.increaseValueByOne(nsi.quantity), labelQuantity, labelPrice);
					});
				}
			} else {
				panel.setVisible(false);
			}

		}

		/**
		 * Puts this row's keypad into the current window's popup layer, then shows it and marks
		 * the field selected. It then records the row so that updateState can commit to it later.
		 */
		private void startEdit(UiTextField inputWeight, UiLabel labelQuantity, int n, UiLabel labelPrice,
				DtoShopItemDetails.NestedShopItem nsi) {
			TsoPopupPanel keypad = (TsoPopupPanel) navi.getPopup(POPUP_KEYPAD + n);
			UiPopupBox.getCurrentWindow().getLayeredPane().add(keypad, JLayeredPane.POPUP_LAYER);

			inputWeight.setSelected(true);
			navi.showPopup(POPUP_KEYPAD + n);
			isEditingQuantity = true;
			// Constructing the record hides the quantity label and shows the input field in its
			// place.
			currentEditingWeight = new CurrentEditingWeight(POPUP_KEYPAD + n, inputWeight, labelQuantity, labelPrice,
					nsi);
		}

		/**
		 * Applies the quantity through changeData, then makes the shared PriceModel recompute with
		 * CHANGED_ALL, using the quantity label as the event source.
		 */
		public void refreshQnty(DtoShopItemDetails.NestedShopItem nsi, BigDecimal qnty, UiLabel labelQuantity,
				UiLabel labelPrice) {
			changeData(nsi, qnty, labelQuantity, labelPrice);
			Models.findModel(SkuShopItemModel.PriceModel.class)
					.modelDataChanged(new ModelChangedEvent(labelQuantity, ModelChangedEvent.CHANGED_ALL));
		}

		/**
		 * Holds one edit in progress: the keypad id plus the widgets and nested product of the row
		 * being edited.
		 */
		public static class CurrentEditingWeight {

			/**
			 * Both static fields are shared by every record. The model is looked up on the first
			 * construction and reused afterwards.
			 */
			static ScreenNavigator navi = Main.findService(ScreenNavigator.class);
			static SkuCharacteristicModel model;
			public String keypadId;
			public UiTextField input;
			public UiLabel labelQnty;
			public UiLabel labelPrice;
			public DtoShopItemDetails.NestedShopItem nsi;

			public CurrentEditingWeight(String keypadId, UiTextField input, UiLabel labelQnty, UiLabel labelPrice,
					DtoShopItemDetails.NestedShopItem nsi) {
				if (model == null) {
					model = Models.findModel(SkuCharacteristicModel.class);
				}
				this.keypadId = keypadId;
				this.input = input;
				this.labelQnty = labelQnty;
				this.labelPrice = labelPrice;
				this.nsi = nsi;
				input.setVisible(true);
				labelQnty.setVisible(false);
			}

			/**
			 * Restores the label with the typed text and hides the input. It then hides the keypad
			 * and moves it back into the main frame's popup layer before applying the quantity.
			 * For example, typing 2.5 sets the quantity to 2.5.
			 */
			public void updateState() {
				labelQnty.setText(input.getText());
				labelQnty.setVisible(true);
				input.setVisible(false);
				navi.hidePopup(keypadId);
				MainFrame.getInstance().getLayeredPane().add(navi.getPopup(keypadId), JLayeredPane.POPUP_LAYER);
				// An empty field counts as quantity 1; text that is not a decimal number keeps the
				// previous quantity.
				if (!input.getText().isEmpty()) {
					try {
						model.refreshQnty(nsi, new BigDecimal(input.getText()), labelQnty, labelPrice);
					} catch (NumberFormatException ex) {
						input.setText("" + nsi.quantity);
						labelQnty.setText("" + nsi.quantity);
					}
				} else {
					model.refreshQnty(nsi, BigDecimal.ONE, labelQnty, labelPrice);
				}
			}
		}

	}
}
