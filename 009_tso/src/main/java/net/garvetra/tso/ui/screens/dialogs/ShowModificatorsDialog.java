/*
 * Lets the user choose up to three variant options for a product and set its quantity or weight,
 * then add it to the basket or buy it in one click. Three parallel lists hold the combo boxes,
 * their list models and their labels; index 0 to 2 matches popup names ending in 1 to 3. showPopup
 * loads an item into the item model, builds a ProductSkuDataHelper and shows the dialog. The combo
 * state listeners call that helper, so they rely on showPopup having run first. Keyboard input
 * goes to the weight field, to the characteristic map's current weight input, or to the quantity
 * through '+' and '-'.
 */
package net.garvetra.tso.ui.screens.dialogs;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLayeredPane;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.config.jaxb.ui.XmlPanel;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.Models;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.core.ShopItemSkusManager;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.utils.ProductSkuDataHelper;
import net.garvetra.tso.dto.DtoShopItemDetails;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.annotations.UiModel;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiComboBox;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiPopupBox;
import net.garvetra.tso.ui.components.UiTextField;
import net.garvetra.tso.ui.events.EscapeKeyListener;
import net.garvetra.tso.ui.events.KeyboardListener;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.TabKeyListener;
import net.garvetra.tso.ui.screens.BuyOneClickHelper;
import net.garvetra.tso.ui.screens.KeypadHelper;
import net.garvetra.tso.ui.screens.models.BasketModel;
import net.garvetra.tso.ui.screens.models.ShopItemSkusListModel;
import net.garvetra.tso.ui.screens.models.SkuShopItemModel;
import net.garvetra.tso.ui.utils.CustomBordersFactory;

public class ShowModificatorsDialog extends UiPopupBox<Void>
		implements EscapeKeyListener, KeyboardListener, TabKeyListener {
	private final static String LABEL_QUANTITY = "label.quantity";
	private final static String INPUT_WEIGHT_MAIN = "input.weight.main";
	private final static String LABEL_NAME = "label.name";
	private final static String LABEL_CLOSE = "label.close";
	private final static String BTN_QUANTITY_PLUS = "btn.quantity.plus";
	private final static String BTN_QUANTITY_MINUS = "btn.quantity.minus";
	private final static String LABEL_SKU_TYPE3 = "label.sku.type3";
	private final static String LABEL_SKU_TYPE2 = "label.sku.type2";
	private final static String LABEL_SKU_TYPE1 = "label.sku.type1";
	private final static String POPUP_SHOP_ITEM_SKUS3 = "popup.shopItem.skus3";
	private final static String POPUP_SHOP_ITEM_SKUS2 = "popup.shopItem.skus2";
	private final static String POPUP_SHOP_ITEM_SKUS1 = "popup.shopItem.skus1";
	private final static String POPUP_SKUS_COMBO3 = "popup.skus.combo3";
	private final static String POPUP_SKUS_COMBO2 = "popup.skus.combo2";
	private final static String POPUP_SKUS_COMBO1 = "popup.skus.combo1";
	private final static String BTN_BUY_ONE_CLICK = "btn.buyOneClick";
	private final static String BTN_TO_BASKET = "btn.toBasket";
	private final static String LABEL_OUTOFSTOCK = "label.outofstock";
	private final static String MODAL_COMBO_NAME = "popup.modal.skus";
	private final static String POPUP_KEYPAD = "popup.askModificatorWeight";
    /**
     * Static, so every instance uses one keypad panel, and it is fetched only once.
     */
    private static TsoPanel popupKeypad = null;
	KeypadHelper khelper;
	@UiModel
    private SkuShopItemModel itemModel;
	private SkuShopItemModel.SkuCharacteristicModel charMapModel;

	@UiModel
	private BasketModel basketModel;
	private List<UiComboBox> combos = new ArrayList<UiComboBox>();
	private List<ShopItemSkusListModel> comboModels = new ArrayList<ShopItemSkusListModel>();
	private List<UiLabel> labels = new ArrayList<UiLabel>();
	private ProductSkuDataHelper skuHelper;
	private static PosConfiguration config = Main
			.findService(PosConfiguration.class);
	private static ScreenNavigator navi = Main
			.findService(ScreenNavigator.class);
	private UiLabel outOfStock;
	private UiButton toBasket;
	private UiButton buyOneClick;
	private UiTextField inputWeight;
	private UiLabel labelQuantity;
	private TsoPanel panelCharMap;
	

	/**
	 * Held by getInstance; the public constructors still build separate dialogs.
	 */
	private static ShowModificatorsDialog instance;

	/**
	 * Made on the first call, then the same dialog is shown again.
	 */
	public static ShowModificatorsDialog getInstance() {
		if (instance == null)
			instance = new ShowModificatorsDialog();
		return instance;
	}

	public ShowModificatorsDialog() {
		this(UiResources.getPanel("popup.show.modificators"), 0);
	}

	@SuppressWarnings("unchecked")
	public ShowModificatorsDialog(XmlPanel scheme, int autocloseSeconds) {
		// Autoclose is passed as zero, whatever the argument.
		super(scheme, 0);
		charMapModel = Models.findModel(SkuShopItemModel.SkuCharacteristicModel.class);

		// Alpha 85 of 255 gives a translucent dark backdrop.
		panel.setBackground(new Color(0, 0, 0, 85));

		outOfStock = (UiLabel) panel.getById(LABEL_OUTOFSTOCK);
		toBasket = (UiButton) panel.getById(BTN_TO_BASKET);
		buyOneClick = (UiButton) panel.getById(BTN_BUY_ONE_CLICK);

		inputWeight = (UiTextField) panel.getById(INPUT_WEIGHT_MAIN);
		labelQuantity = (UiLabel) panel.getById(LABEL_QUANTITY);

		combos.add((UiComboBox) panel.getById(POPUP_SKUS_COMBO1));
		combos.add((UiComboBox) panel.getById(POPUP_SKUS_COMBO2));
		combos.add((UiComboBox) panel.getById(POPUP_SKUS_COMBO3));

		comboModels.add((ShopItemSkusListModel) MainFrame
				.findModel(POPUP_SHOP_ITEM_SKUS1));
		comboModels.add((ShopItemSkusListModel) MainFrame
				.findModel(POPUP_SHOP_ITEM_SKUS2));
		comboModels.add((ShopItemSkusListModel) MainFrame
				.findModel(POPUP_SHOP_ITEM_SKUS3));

		itemModel = Models.findModel(SkuShopItemModel.class);
		basketModel = Models.findModel(BasketModel.class);

		labels.add((UiLabel) panel.getById(LABEL_SKU_TYPE1));
		labels.add((UiLabel) panel.getById(LABEL_SKU_TYPE2));
		labels.add((UiLabel) panel.getById(LABEL_SKU_TYPE3));

		panelCharMap = (TsoPanel) panel.getById("panel.characteristic.map");

		if(popupKeypad == null)
			popupKeypad = (TsoPanel) Main.findService(ScreenNavigator.class)
                    .getPopup(POPUP_KEYPAD);
		khelper = new KeypadHelper(this, popupKeypad);
		// A Swing component has only one parent, so this moves the static keypad into this
		// dialog's layered pane.
		getLayeredPane().add(popupKeypad, JLayeredPane.POPUP_LAYER);

		// Listeners are attached only to models that don't have a data listener yet
		for (int i = 1; i <= combos.size(); i++) {
			if (combos.get(i - 1) != null) {
				// A fixed copy of the loop index, so the lambdas below capture 1, 2 or 3.
				int num = i;
				UiComboBox comboSku = combos.get(i - 1);
				ShopItemSkusListModel skuModel = comboModels.get(i - 1);
				if (!skuModel.isSetDataListener()) {
					comboSku.addActionListener(e -> {
						// The dropdown sits just under the combo, is at least 260 wide and shows
						// at most 8 rows; for example, a 40-pixel combo with 12 variants gives a
						// height of (40 + 10) * 8 = 400.
						MainFrame
								.getInstance()
								.showPopup(
										MODAL_COMBO_NAME + num,
										new Rectangle(
												0,
												comboSku.getHeight(),
												Math.max(260,
														comboSku.getWidth()),
												(comboSku.getHeight() + 10)
														* Math.min(
																skuModel.getCloneCount(),
																8)), comboSku);
					});

					skuModel.addModelDataListener(e -> {
						if (e.getWhatChanged() == ModelChangedEvent.CHANGED_STATE) {
							ShopItemSkusManager.ShopItemVariant c = skuModel.getSelectedSku();
							if (c != null) {
								comboSku.setText(c.name);
								// A result of zero marks the chosen variant as out of stock: the
								// label shows and both buy buttons are disabled.
								Integer result = skuHelper.changeVariant();
								outOfStock.setVisible(result == 0);
								toBasket.setEnabled(result != 0);
								buyOneClick.setEnabled(result != 0);
							}
							// The dropdown is hidden on every state change, even when no variant
							// is selected.
							MainFrame.getInstance().hidePopup(
									MODAL_COMBO_NAME + num);
							comboSku.repaint();
						}
					});
				}
			}
		}

		// Clicking the weight field selects it, so typed keys go to it, and then shows the keypad.
		inputWeight.addActionListener(e -> {
			inputWeight.setSelected(true);
			navi.showPopup(POPUP_KEYPAD);
		});

		// When only one coffee is allowed in the cart, both quantity buttons are disabled and get
		// no listeners.
		if (!config.isOnlyOneCoffeeInCart()) {
			((UiButton) panel.getById(BTN_QUANTITY_MINUS)).addActionListener(e -> {
				// Weight items get no plus or minus step; instead the buttons swap the quantity
				// label for the weight field and open the keypad.
				if (itemModel.getItemDetails().isWeight()) {
					inputWeight.setVisible(true);
					labelQuantity.setVisible(false);
					inputWeight.setBorder(CustomBordersFactory
							.createBorder("lineGreenBorder"));
					inputWeight.setSelected(true);
					navi.showPopup(POPUP_KEYPAD);
				} else {
					decreaseQuantity();
				}
			});

			((UiButton) panel.getById(BTN_QUANTITY_PLUS)).addActionListener(e -> {
				if (itemModel.getItemDetails().isWeight()) {
					inputWeight.setVisible(true);
					labelQuantity.setVisible(false);
					inputWeight.setBorder(CustomBordersFactory
							.createBorder("lineGreenBorder"));
					inputWeight.setSelected(true);
					navi.showPopup(POPUP_KEYPAD);
				} else {
					increaseQuantity();
				}
			});
		} else {
			((UiButton) panel.getById(BTN_QUANTITY_MINUS)).setEnabled(false);
			((UiButton) panel.getById(BTN_QUANTITY_PLUS)).setEnabled(false);
		}

		// endModal runs first; it resets the combo models but not the item model, so the chosen
		// details and quantity can still be read afterwards.
		pickToBasket = e -> {
			endModal(null);
			basketModel.addItem(itemModel.getItemDetails(),
					itemModel.getQuantity());
		};

		toBasket.addActionListener(pickToBasket);

		buyOneClick.addActionListener(e -> {
			endModal(null);
			BuyOneClickHelper.buyInOneClick(itemModel);
		});

		((UiLabel) panel.getById(LABEL_CLOSE)).addActionListener(e -> endModal(null));

		panel.setBorder(BorderFactory.createLineBorder(Color.gray));
	}

	private ActionListener pickToBasket;

	protected void increaseQuantity() {
		// Adds exactly one and keeps any fraction; for example, 2.5 becomes 3.5.
		itemModel.setQuantity(itemModel.getQuantity().add(BigDecimal.ONE));
	}

	protected void decreaseQuantity() {
		// Drops the fraction, subtracts one and never goes below 1; for example, 3.7 gives 2, and
		// 1 stays 1.
		itemModel.setQuantity(new BigDecimal(Math.max(
				itemModel.getQuantity().intValue(), 2) - 1));
	}

	private void updateQuantityFromInput() {
		// The label shows the raw text, even when it does not parse.
		labelQuantity.setText(inputWeight.getText());
		try {
			// A comma is read as a decimal point, so "1,5" sets 1.5.
			itemModel.setQuantity(new BigDecimal(inputWeight.getText().replace(',', '.')));
		} catch (NumberFormatException ignored) {
			// Incomplete text such as "" or "." keeps the last valid quantity.
		}
	}

	public void showPopup(DtoShopItemDetails itemDetails) {
		Main.logger.debug("Open popup for {}", itemDetails);
		// The item model starts at quantity one, matching the "1" put into the weight field below.
		itemModel.setItemDetails(itemDetails, BigDecimal.ONE);

		// A new helper is made for each item; the combo listeners call it when a variant changes.
		skuHelper = new ProductSkuDataHelper(panel, itemModel);
		skuHelper.initSkuModels(combos, comboModels, labels);

		// The buttons start enabled and the out-of-stock label starts hidden; the combo listeners
		// update them from changeVariant's result.
		toBasket.setEnabled(true);
		buyOneClick.setEnabled(true);

		outOfStock.setVisible(false);
		skuHelper.changeVariant();

		((UiLabel) panel.getById(LABEL_NAME)).setText(itemModel
				.getItemDetails().getName());

		inputWeight.setText("1");

		// The three combo dropdowns move into this dialog's layered pane at layer 100 so they
		// appear over it; endModal moves them back.
		getLayeredPane().add(
				MainFrame.getInstance().getPopup(MODAL_COMBO_NAME + "1"), 100);
		getLayeredPane().add(
				MainFrame.getInstance().getPopup(MODAL_COMBO_NAME + "2"), 100);
		getLayeredPane().add(
				MainFrame.getInstance().getPopup(MODAL_COMBO_NAME + "3"), 100);

		// The characteristic map shows only for items that ShopManager reports as a tech map.
		panelCharMap.setVisible(ShopManager.isShopItemIsTechMap(itemDetails));

		System.out.println("Start to load popup sku 3 " + System.nanoTime());
		showModal();
	}

	@Override
	public void endModal(Void result) {
		// Each dropdown returns to the main frame's popup layer, undoing the move made in
		// showPopup.
		MainFrame.getInstance().getLayeredPane().add(
				MainFrame.getInstance().getPopup(MODAL_COMBO_NAME + "1"),
				JLayeredPane.POPUP_LAYER);
		MainFrame.getInstance().getLayeredPane().add(
				MainFrame.getInstance().getPopup(MODAL_COMBO_NAME + "2"),
				JLayeredPane.POPUP_LAYER);
		MainFrame.getInstance().getLayeredPane().add(
				MainFrame.getInstance().getPopup(MODAL_COMBO_NAME + "3"),
				JLayeredPane.POPUP_LAYER);
		// Resetting the combo models clears the variant choice before the next item.
		for (ShopItemSkusListModel skuModel : comboModels) {
			skuModel.reset();
		}

		super.endModal(result);
	}

	@Override
	public void onEscapePressed() {
		endModal(null);
	}

	@Override
	public void onBackspace() {
		// When the weight field is selected, backspace edits it and updates the quantity;
		// otherwise it trims the characteristic map's current weight input and leaves the quantity
		// alone.
		if (inputWeight.isSelected() && !inputWeight.getText().isEmpty()) {
			inputWeight.setText(inputWeight.getText().substring(0,
					inputWeight.getText().length() - 1));
			inputWeight.repaint();
			updateQuantityFromInput();
		} else {
			if(charMapModel.currentEditingWeight != null && !charMapModel.currentEditingWeight.input.getText().isEmpty()) {
				charMapModel.currentEditingWeight.input.setText(charMapModel.currentEditingWeight.input.getText()
						.substring(0, charMapModel.currentEditingWeight.input.getText().length() - 1));
				charMapModel.currentEditingWeight.input.repaint();
			}
		}
	}

	@Override
	public void onCharacterTyped(char ch) {
		// Only digits, '.' and ',' reach the weight field.
		if (inputWeight.isSelected()
				&& (Character.isDigit(ch) || ch == '.' || ch == ',')) {
			// A separator already in the text is ignored; for example, "1." followed by '.' stays
			// "1.".
			if (inputWeight.getText().indexOf(ch) >= 0
					&& (ch == '.' || ch == ',')) {
				return;
			}

			inputWeight.setText(inputWeight.getText() + ch);
			inputWeight.repaint();

			updateQuantityFromInput();
		} else {
			if (charMapModel.currentEditingWeight != null && (Character.isDigit(ch) || ch == '.' || ch == ',')) {
				if (charMapModel.currentEditingWeight.input.getText().indexOf(ch) >= 0 &&
						(ch == '.' || ch == ',')) {
					return;
				}
				charMapModel.currentEditingWeight.input.setText(charMapModel.currentEditingWeight.input.getText() + ch);
				charMapModel.currentEditingWeight.input.repaint();
			}

			// Outside the weight field, '+' and '-' step the quantity by the same rules the
			// buttons use for non-weight items.
			if (ch == '+') {
				increaseQuantity();
			} else if (ch == '-') {
				decreaseQuantity();
			}
		}
	}

	@Override
	public void onEnterPressed() {
		// Enter first closes the weight field and keypad and stores the quantity; failing that, it
		// ends characteristic quantity editing; failing that, it acts like the basket button if
		// that button is enabled.
		if (inputWeight.isSelected()) {
			inputWeight.setSelected(false);
			inputWeight.setBorder(CustomBordersFactory
					.createBorder("lineGrayBorder"));
			inputWeight.setVisible(false);
			labelQuantity.setVisible(true);
			updateQuantityFromInput();
			navi.hidePopup(POPUP_KEYPAD);
		} else if(charMapModel.isEditingQuantity){
			charMapModel.isEditingQuantity = false;
			if(charMapModel.currentEditingWeight != null) {
				// updateState runs on the edited entry before the reference is dropped.
				charMapModel.currentEditingWeight.updateState();
				charMapModel.currentEditingWeight = null;
			}
		} else {
			if (toBasket.isEnabled())
				toBasket.doClick();
		}
	}

	@Override
	public void onTabPressed(boolean shift) {
		// Tab leaves the weight field without hiding the keypad; the quantity was already updated
		// on each keystroke.
		if (inputWeight.isSelected()) {
			inputWeight.setSelected(false);
			inputWeight.setBorder(CustomBordersFactory
					.createBorder("lineGrayBorder"));
			inputWeight.setVisible(false);
			labelQuantity.setVisible(true);
		}
	}

}
