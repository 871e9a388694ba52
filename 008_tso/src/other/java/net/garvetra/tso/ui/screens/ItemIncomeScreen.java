/*
 * Records incoming stock for shop items: the user picks an item, enters a purchase price and a
 * quantity, and adds the entry to a list. An item can be chosen from live search results typed on
 * a keyboard popup, by pressing Enter on an all-digit search text, or by a barcode scanner whose
 * characters are collected while no input is focused. Choosing an item shows its details, zeroes
 * the inputs and fetches the purchase price and stock count in the background. Price and quantity
 * are typed on keypad popups and live only as label text, which is parsed back whenever needed. OK
 * or Enter adds the entry to the items model, and the total labels open the list screen once it
 * holds entries.
 */
package net.garvetra.tso.ui.screens;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.SearchManager;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.TransactionManager;
import net.garvetra.tso.core.server.req.GetOfferByIdRequest;
import net.garvetra.tso.core.server.resp.ShopOfferInfoResponse;
import net.garvetra.tso.dto.DtoShopCategory;
import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.dto.DtoShopItemDetails;
import net.garvetra.tso.ui.BackgroundOperation;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiHeadlessScreen;
import net.garvetra.tso.ui.annotations.UiModel;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.annotations.UiTsoPanel;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiComboBox;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.events.ItemScrollEvent;
import net.garvetra.tso.ui.events.ItemScrollListener;
import net.garvetra.tso.ui.events.KeyboardListener;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.events.TabKeyListener;
import net.garvetra.tso.ui.model.ComponentsCloningModel;
import net.garvetra.tso.ui.model.DefaultFlipModel;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.screens.context.ItemIncomeContext;
import net.garvetra.tso.ui.screens.context.NullContext;

@UiTsoPanel("screen.itemIncome")
@UiHeadlessScreen
public class ItemIncomeScreen extends BaseScreen<ItemIncomeContext> implements KeyboardListener, TabKeyListener {
	/**
	 * Callback that SearchResultModel invokes when a result label is clicked, passing details
	 * looked up again by offer id.
	 */
	public static interface SearchItemClickListener {
		public void itemSelected(DtoShopItem item);
	}

	@UiPanelComponent(id = "label.back")
	private UiLabel labelBack;

	@UiPanelComponent(id = "label.incomePrice")
	private UiLabel labelIncomePrice;

	@UiPanelComponent(id = "label.incomeQuantity")
	private UiLabel labelQuantity;

	@UiPanelComponent(id = "label.inStock")
	private UiLabel labelInStock;

	@UiPanelComponent(id = "label.salePrice")
	private UiLabel labelSalePrice;

	@UiPanelComponent(id = "combo.category")
	private UiComboBox comboCategory;

	@UiPanelComponent(id = "label.search")
	private UiLabel labelSearch;

	@UiPanelComponent(id = "label.message")
	private UiLabel labelMessage;

	@UiPanelComponent(id = "panel.itemInfo")
	private TsoPanel panelItemInfo;

	@UiPanelComponent(id = "label.itemName")
	private UiLabel labelItemName;

	@UiPanelComponent(id = "label.itemArticle")
	private UiLabel labelItemArticle;

	@UiPanelComponent(id = "label.itemCatName")
	private UiLabel labelItemCategoryName;

	@UiPanelComponent(id = "label.totalIncomeCnt")
	private UiLabel labelTotalIncomeCnt;

	@UiPanelComponent(id = "label.totalIncomeAmount")
	private UiLabel labelTotalIncomeAmount;

	@UiPanelComponent(id = "btn.ok")
	private UiButton btnOk;

	@UiPanelComponent(id = "btn.cancel")
	private UiButton btnCancel;

	@UiModel("itemIncome.categories")
	private ItemIncomeCatListModel catListModel;

	@UiModel("itemIncome.searchResult")
	private SearchResultModel searchModel;

	@UiModel("itemIncome.item.pictures")
	private ItemPicturesModel picturesModel;

	/**
	 * Items model registered under the same id as ItemIncomeItemsScreen's list; entries added here
	 * are what the list screen shows, and showScreen clears it only for an empty context.
	 */
	@UiModel("itemIncome.items")
	private ItemIncomeItemsScreen.ItemIcomeListModel itemsModel;

	@UiAutowire
	private CurrencyManager currencyManager;

	@UiAutowire
	private ShopManager shopManager;

	@UiAutowire
	private SearchManager searchManager;

	@UiAutowire
	private TransactionManager transactionManager;

	/**
	 * Null means no item is chosen: inputs stay disabled, prices format in the main currency and
	 * typed characters go to the barcode buffer. The background fetch in selectItem compares
	 * against this field to drop stale replies.
	 */
	private DtoShopItem selectedItem;

	/**
	 * Scanner buffer, appended to only while no input is selected and no item is chosen; consumed
	 * on Enter and emptied by every selectItem call.
	 */
	private StringBuilder barcode = new StringBuilder();

	private TsoPanel popupSearch;
	private TsoPanel popupIncomePrice;
	private TsoPanel popupIncomeQuantity;

	/**
	 * Index 0 of the cached list is null and stands for all categories. The list is built lazily
	 * on the first getCloneCount, so prepareComponent and updateComponentState depend on that call
	 * having come first. Change code 1 comes from reset and code 6 from a click; the screen's
	 * listener reacts to bit 4 only, so only a click updates the combo text and closes the popup.
	 */
	@UiModel("itemIncome.categories")
	public static class ItemIncomeCatListModel extends DefaultUiModel implements ComponentsCloningModel,
			ActionListener {
		@UiAutowire
		private ShopManager shopManager;

		private List<DtoShopCategory> categories;
		private DtoShopCategory selectedCategory;

		/**
		 * Dropping the cached list makes the next getCloneCount reload the categories from
		 * shopManager.
		 */
		public void reset() {
			selectedCategory = null;
			categories = null;
			fireModelChanged(1);
		}

		public DtoShopCategory getSelectedCategory() {
			return selectedCategory;
		}

		@Override
		public int getCloneCount() {
			if (categories == null) {
				categories = new ArrayList<>(shopManager.getAllCategories());
				// first entry stands for "all categories"
				categories.add(0, null);
			}
			return categories.size();
		}

		@Override
		public void prepareComponent(int n, UiComponent component) {
			UiLabel l = (UiLabel) component;
			if (n > 0) {
				l.setText(categories.get(n).getName());
				l
						.setSelected(selectedCategory != null
								&& categories.get(n).getId().equals(selectedCategory.getId()));
				l.setActionCommand(categories.get(n).getId());
			} else {
				l.setText(TextResources.getString("captions.income.all_categories"));
				l.setSelected(selectedCategory == null);
				l.setActionCommand("");
			}
			l.addActionListener(this);
		}

		@Override
		public void updateComponentState(int n, UiComponent component) {
			UiLabel l = (UiLabel) component;
			if (n > 0) {
				l.setSelected(selectedCategory != null
						&& categories.get(n).getId().equals(selectedCategory.getId()));
			} else {
				l.setSelected(selectedCategory == null);
			}
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (!e.getActionCommand().isEmpty()) {
				selectedCategory = shopManager.getCategory(e.getActionCommand());
			} else {
				selectedCategory = null;
			}
			fireModelChanged(6);
		}
	}

	/**
	 * Holds the list most recently passed to setResults by updateSearch, one cloned label per
	 * item.
	 */
	@UiModel("itemIncome.searchResult")
	public static class SearchResultModel extends DefaultUiModel implements ComponentsCloningModel,
			ActionListener {
		private List<DtoShopItem> searchResult = new ArrayList<>();
		private SearchItemClickListener listener;

		@UiAutowire
		private ShopManager shopManager;

		@Override
		public void actionPerformed(ActionEvent e) {
			if (listener != null) {
				listener.itemSelected(shopManager.getItemDetails(e.getActionCommand()));
			}
		}

		public void setResults(List<DtoShopItem> items) {
			this.searchResult = items;
			fireModelChanged(1);
		}

		@Override
		public int getCloneCount() {
			return searchResult.size();
		}

		@Override
		public void prepareComponent(int n, UiComponent component) {
			UiLabel label = (UiLabel) component;
			label.setText(searchResult.get(n).getName());
			label.setActionCommand(searchResult.get(n).getOfferId());
			label.addActionListener(this);
		}

		@Override
		public void updateComponentState(int n, UiComponent component) {
		}

		public void setListener(SearchItemClickListener listener) {
			this.listener = listener;
		}
	}

	/**
	 * Flip model with one page per picture of the current item and zero pages when no item is set.
	 */
	@UiModel("itemIncome.item.pictures")
	public static class ItemPicturesModel extends DefaultFlipModel {
		@UiAutowire
		private ShopManager shopManager;

		private DtoShopItem item;

		@Override
		public void preFetchPage(int nItemFrom, int nItemTo) {
		}

		@Override
		public int getTotalItems() {
			return item == null ? 0 : item.getPictures();
		}

		@Override
		public void prepareComponent(int nItem, UiComponent component) {
			UiLabel l = (UiLabel) component;
			l.setImageIcon(shopManager.getItemPicture(item, ShopManager.PictureResolution.low));
		}

		@Override
		public void updateComponentState(int nItem, UiComponent component) {
		}

		/**
		 * Called from selectItem; the change event is also forwarded by ItemPicturesPagingModel.
		 */
		public void setItem(DtoShopItem item) {
			this.item = item;
			fireModelChanged(1);
		}
	}

	/**
	 * One indicator per picture; only the indicator whose index equals the pictures model's
	 * current page is enabled. Scrolling fires code 2 so the states are refreshed, and data
	 * changes are forwarded with their original code.
	 */
	@UiModel("itemIncome.item.pictures.paging")
	public static class ItemPicturesPagingModel extends DefaultUiModel implements ComponentsCloningModel,
			ItemScrollListener, ModelDataListener {
		private ItemPicturesModel picModel;

		/**
		 * Listens to the given pictures model, so the indicators follow the same instance that the
		 * pictures view scrolls.
		 */
		public ItemPicturesPagingModel(ItemPicturesModel picModel) {
			this.picModel = picModel;
			picModel.addItemScrollListener(this);
			picModel.addModelDataListener(this);
		}

		@Override
		public void modelDataChanged(ModelChangedEvent e) {
			fireModelChanged(e.getWhatChanged());
		}

		@Override
		public void itemScrolled(ItemScrollEvent e) {
			fireModelChanged(2);
		}

		@Override
		public int getCloneCount() {
			return picModel.item == null ? 0 : picModel.item.getPictures();
		}

		@Override
		public void prepareComponent(int n, UiComponent component) {
			updateComponentState(n, component);
		}

		@Override
		public void updateComponentState(int n, UiComponent component) {
			UiLabel l = (UiLabel) component;
			l.setEnabled(n == picModel.getCurrentPage());
		}
	}

	/**
	 * The annotated components and models are dereferenced right after super(...), so the base
	 * constructor must already have filled them. Each input label routes focus through
	 * updateInputs; clicking the message label passes a label that is never selectable, which
	 * unselects all inputs and hides every keypad.
	 */
	public ItemIncomeScreen() {
		super(TsoScreen.itemIncome);
		labelBack.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				navigator.navigateBack();
			}
		});
		labelSearch.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateInputs(labelSearch);
			}
		});
		labelQuantity.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateInputs(labelQuantity);
			}
		});
		labelIncomePrice.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateInputs(labelIncomePrice);
			}
		});
		labelMessage.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateInputs(labelMessage);
			}
		});

		// The category popup opened here is closed by the catListModel listener below once a
		// category is clicked.
		comboCategory.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				MainFrame.getInstance().showPopup("popup.income.catList");
			}
		});

		// Bit 4 is set by the click code 6 but not by reset's code 1, so reset leaves the combo
		// text and popup alone.
		catListModel.addModelDataListener(new ModelDataListener() {
			@Override
			public void modelDataChanged(ModelChangedEvent e) {
				// react to selection changes only
				if ((e.getWhatChanged() & 4) != 0) {
					DtoShopCategory c = catListModel.getSelectedCategory();
					if (c == null) {
						comboCategory.setText(TextResources.getString("captions.income.category"));
					} else {
						comboCategory.setText(c.getName());
					}
					MainFrame.getInstance().hidePopup("popup.income.catList");
					comboCategory.repaint();
				}
			}
		});

		searchModel.setListener(new SearchItemClickListener() {
			@Override
			public void itemSelected(DtoShopItem item) {
				selectItem(item, true);
			}
		});

		btnCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				selectItem(null, true);
			}
		});

		// Quantity and price are read back from the label texts. The button is enabled only when
		// both are above zero, but the handler itself checks only that an item is chosen.
		btnOk.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (selectedItem == null) {
					return;
				}
				itemsModel.add(new ItemIncomeItemsScreen.ItemInfo(selectedItem, getQuantity(),
						getIncomePriceBigDecimal()));
				selectItem(null, true);
			}
		});

		itemsModel.addModelDataListener(new ModelDataListener() {
			@Override
			public void modelDataChanged(ModelChangedEvent e) {
			}
		});

		// Shared by both total labels, the total icon and the total panel; it does nothing while
		// the items model is empty.
		ActionListener actionGoNext = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!itemsModel.isEmpty()) {
					navigator.navigateTo(TsoScreen.itemIncomeList, new NullContext());
				}
			}
		};
		((UiLabel) getById("label.totalIncomeCnt")).addActionListener(actionGoNext);
		((UiLabel) getById("label.totalIncomeAmount")).addActionListener(actionGoNext);
		((UiLabel) getById("label.total.icon")).addActionListener(actionGoNext);
		((TsoPanel) getById("panel.total")).addClickListener(actionGoNext);

		// Each helper is given this screen, which implements the keyboard callbacks below, and its
		// popup; updateInputs shows and hides these popups by id.
		popupSearch = (TsoPanel) navigator.getPopup("popup.income.search_keyboard");
		new KeyboardHelper(this, popupSearch, config.getMainLanguage(), true);

		popupIncomePrice = (TsoPanel) navigator.getPopup("popup.income.price_keypad");
		new KeypadHelper(this, popupIncomePrice);

		popupIncomeQuantity = (TsoPanel) navigator.getPopup("popup.income.quantity_keypad");
		new KeypadHelper(this, popupIncomeQuantity);
	}

	/**
	 * Converts the price in minor units to a decimal with the currency's scale: 12345 in a
	 * currency with two fraction digits gives 123.45. Requires a chosen item for its currency
	 * code.
	 */
	private BigDecimal getIncomePriceBigDecimal() {
		Currency c = Currency.getInstance(selectedItem.getCurrency());
		return new BigDecimal(BigInteger.valueOf(getIncomePrice()), c.getDefaultFractionDigits());
	}

	/**
	 * Cycles search, price, quantity and back to search; shift is ignored. If the target label is
	 * disabled, updateInputs leaves every input unselected, so with no item Tab goes from search
	 * to nothing selected and then back to search.
	 */
	@Override
	public void onTabPressed(boolean shift) {
		if (labelSearch.isSelected()) {
			updateInputs(labelIncomePrice);
		} else if (labelIncomePrice.isSelected()) {
			updateInputs(labelQuantity);
		} else {
			updateInputs(labelSearch);
		}
	}

	@Override
	protected void doDefaultEnterOperation() {
		if (!itemsModel.isEmpty()) {
			navigator.navigateTo(TsoScreen.itemIncomeList, new NullContext());
		}
	}

	/**
	 * Marks only the active label and only if it is enabled. The search caption acts as a
	 * placeholder: it is cleared when the search gains focus and restored when focus leaves an
	 * empty search. Each popup is shown only for its own active label, and the keypads only when
	 * that label is enabled.
	 */
	private void updateInputs(UiLabel active) {
		labelIncomePrice.setSelected(active == labelIncomePrice && labelIncomePrice.isEnabled());
		labelQuantity.setSelected(active == labelQuantity && labelQuantity.isEnabled());
		labelSearch.setSelected(active == labelSearch && labelSearch.isEnabled());
		if (active == labelSearch) {
			if (labelSearch.getText().equals(TextResources.getString("captions.income.search"))) {
				labelSearch.setText("");
			}
		} else {
			if (labelSearch.getText().isEmpty()) {
				labelSearch.setText(TextResources.getString("captions.income.search"));
			}
		}
		labelSearch.repaint();
		if (active == labelSearch) {
			MainFrame.getInstance().showPopup("popup.income.search_keyboard");
		} else {
			MainFrame.getInstance().hidePopup("popup.income.search_keyboard");
		}
		if (active == labelIncomePrice && active.isEnabled()) {
			MainFrame.getInstance().showPopup("popup.income.price_keypad");
		} else {
			MainFrame.getInstance().hidePopup("popup.income.price_keypad");
		}
		if (active == labelQuantity && active.isEnabled()) {
			MainFrame.getInstance().showPopup("popup.income.quantity_keypad");
		} else {
			MainFrame.getInstance().hidePopup("popup.income.quantity_keypad");
		}
	}

	@Override
	public ItemIncomeContext getCurrentContext() {
		return new ItemIncomeContext(selectedItem, getQuantity(), getIncomePrice(), labelInStock.getText());
	}

	@Override
	public void showScreen(ItemIncomeContext context) {
		super.showScreen(context);
		if (context.isEmptyContext()) {
			itemsModel.clear();
		}
		labelIncomePrice.setSelected(false);
		labelQuantity.setSelected(false);
		labelSearch.setSelected(false);

		comboCategory.setText(TextResources.getString("captions.income.category"));

		labelSearch.setText(TextResources.getString("captions.income.search"));
		catListModel.reset();

		setQuantity(context.getQuantity());
		setIncomePrice(context.getIncomePrice());
		labelInStock.setText(context.getInStock());

		selectItem(context.getItem(), false);
	}

	@Override
	public void onCharacterTyped(char ch) {
		if (labelSearch.isSelected()) {
			labelSearch.setText(labelSearch.getText() + ch);
			labelSearch.repaint();

			updateSearch();
		} else if (labelIncomePrice.isSelected()) {
			if (Character.isDigit(ch)) {
				setIncomePrice(getIncomePrice() * 10 + Character.digit(ch, 10));
			}
		} else if (labelQuantity.isSelected()) {
			if (Character.isDigit(ch)) {
				setQuantity(getQuantity() * 10 + Character.digit(ch, 10));
			}
		} else if (selectedItem == null) {
			// no input focused: collect characters from the barcode scanner
			barcode.append(ch);
		}
	}

	@Override
	public void onBackspace() {
		if (labelSearch.isSelected()) {
			if (!labelSearch.getText().isEmpty()) {
				labelSearch.setText(labelSearch.getText().substring(0, labelSearch.getText().length() - 1));
				labelSearch.repaint();

				updateSearch();
			}
		} else if (labelIncomePrice.isSelected()) {
			setIncomePrice(getIncomePrice() / 10);
		} else if (labelQuantity.isSelected()) {
			setQuantity(getQuantity() / 10);
		}
	}

	/**
	 * The label text is the only storage of the quantity. OK is enabled only while both quantity
	 * and price are positive.
	 */
	private void setQuantity(int v) {
		labelQuantity.setText(Integer.toString(v));
		labelQuantity.repaint();

		btnOk.setEnabled(getIncomePrice() > 0 && v > 0);
	}

	/**
	 * v is in minor units and is formatted in the item's currency, or the main currency when no
	 * item is chosen, with the fraction digits fixed to that currency's default: 1999 with two
	 * digits shows as 19.99 with the currency sign in the default locale.
	 */
	private void setIncomePrice(long v) {
		NumberFormat fmt = NumberFormat.getCurrencyInstance();
		Currency currency = selectedItem == null ? currencyManager.getMainCurrency() : Currency
				.getInstance(selectedItem.getCurrency());
		fmt.setCurrency(currency);
		fmt.setMinimumFractionDigits(currency.getDefaultFractionDigits());
		fmt.setMaximumFractionDigits(currency.getDefaultFractionDigits());
		labelIncomePrice.setText(fmt.format(new BigDecimal(BigInteger.valueOf(v), currency
				.getDefaultFractionDigits())));
		labelIncomePrice.repaint();

		btnOk.setEnabled(v > 0 && getQuantity() > 0);
	}

	/**
	 * Parses the label text with a formatter for the same currency and scales back to minor units,
	 * so 19.99 gives round(19.99 × 100) = 1999. Returns 0 when no item is chosen or the text
	 * cannot be parsed.
	 */
	private long getIncomePrice() {
		if (selectedItem == null) {
			return 0;
		}

		NumberFormat fmt = NumberFormat.getCurrencyInstance();
		Currency currency = Currency.getInstance(selectedItem.getCurrency());
		fmt.setCurrency(currency);
		try {
			return Math.round(fmt.parse(labelIncomePrice.getText()).doubleValue()
					* Math.pow(10, currency.getDefaultFractionDigits()));
		} catch (ParseException e) {
			return 0;
		}
	}

	/**
	 * Text that is not a plain integer counts as zero.
	 */
	private int getQuantity() {
		try {
			return Integer.parseInt(labelQuantity.getText());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private void updateSearch() {
		// An empty search or the placeholder caption hides the results instead of searching.
		if (labelSearch.getText().isEmpty()
				|| labelSearch.getText().equals(TextResources.getString("captions.income.search"))) {
			MainFrame.getInstance().hidePopup("popup.income.searchResult");
			return;
		}
		// Filters by the selected category's shop category id, or by no category when the
		// all-categories entry is selected, and sorts by relevance.
		List<SearchManager.SearchHit> hits = searchManager.search(labelSearch.getText(), SearchManager.HitType.shop,
				catListModel.getSelectedCategory() == null ? null : catListModel.getSelectedCategory()
						.getShopCatId(), ShopManager.Sorting.relevance, null);
		List<DtoShopItem> items = new ArrayList<>();
		for (SearchManager.SearchHit h : hits) {
			DtoShopItemDetails i = shopManager.getItemDetails(h.getId());
			if (i != null) {
				items.add(i);
			}
			// The size is checked after each add, so at most 101 items are collected; hits without
			// details are skipped.
			if (items.size() > 100) {
				break;
			}
		}
		// Hiding first and showing only when items exist leaves the popup closed for a search with
		// no usable hits.
		MainFrame.getInstance().hidePopup("popup.income.searchResult");
		if (!items.isEmpty()) {
			searchModel.setResults(items);
			MainFrame.getInstance().showPopup("popup.income.searchResult");
		}
	}

	@Override
	public void onEnterPressed() {
		if (labelSearch.isSelected()) {
			String search = labelSearch.getText();
			if (search.matches("^\\d+$")) {
				DtoShopItem item = shopManager.getItemByBarcode(search);
				if (item == null) {
					MessageBox.show("", TextResources.getString("msg.item_w_bc_not_found", search),
							BoxButton.ok);
					selectItem(null, true);
				} else {
					selectItem(item, true);
				}
				labelSearch.setText("");
				labelSearch.repaint();
			}
		} else if (selectedItem == null) {
			if (barcode.length() > 0) {
				DtoShopItem item = shopManager.getItemByBarcode(barcode.toString());
				if (item == null) {
					MessageBox.show("", TextResources.getString("msg.item_w_bc_not_found", barcode),
							BoxButton.ok);
					selectItem(null, true);
				} else {
					selectItem(item, true);
				}
			}
		} else if (getQuantity() > 0 && getIncomePrice() > 0) {
			itemsModel.add(new ItemIncomeItemsScreen.ItemInfo(selectedItem, getQuantity(),
					getIncomePriceBigDecimal()));
			selectItem(null, true);
			updateInputs(labelSearch);
		}
	}

	/**
	 * Common reset first: both search popups are hidden, the search text and barcode buffer are
	 * emptied and the item is passed to the pictures model. A non-null item shows the info panel
	 * and enables the inputs; null hides it, disables inputs and OK, zeroes the values and drops
	 * focus from every input.
	 */
	private void selectItem(final DtoShopItem item, boolean updateFromServer) {
		MainFrame.getInstance().hidePopup("popup.income.searchResult");
		MainFrame.getInstance().hidePopup("popup.income.search_keyboard");
		labelSearch.setText("");
		labelSearch.repaint();

		barcode.delete(0, barcode.length());

		selectedItem = item;

		picturesModel.setItem(item);

		if (item != null) {
			labelMessage.setVisible(false);
			panelItemInfo.setVisible(true);

			labelQuantity.setEnabled(true);
			labelIncomePrice.setEnabled(true);

			btnCancel.setEnabled(true);

			NumberFormat fmt = NumberFormat.getCurrencyInstance();
			fmt.setCurrency(Currency.getInstance(item.getCurrency()));
			// The sale price is formatted in the item's own currency, independent of the price
			// input.
			labelSalePrice.setText(fmt.format(item.getPrice()));

			labelItemName.setText(item.getName());
			labelItemArticle.setText(item.getOfferId());
			labelItemCategoryName.setText(item.getCategory() == null ? TextResources
					.getString("captions.no_category") : shopManager.getCategory(item.getCategory())
					.getName());

			if (updateFromServer) {
				// Called after selectedItem is assigned, so the zero price is formatted in the new
				// item's currency.
				setIncomePrice(0);
				setQuantity(0);
				labelInStock.setText("0");

				// The reply is ignored if another item was chosen meanwhile, which the reference
				// comparison detects. The server's purchase price string is scaled to minor units,
				// so 12.5 with two fraction digits becomes 1250. The article is replaced by the
				// server's id, and a missing stock count shows as 0.
				BackgroundOperation.runBackground(new BackgroundOperation<ShopOfferInfoResponse>() {
					@Override
					public ShopOfferInfoResponse run() throws Exception {
						return (ShopOfferInfoResponse) transactionManager
								.sendRequest(new GetOfferByIdRequest(item.getOfferId()));
					}

					@Override
					public void success(ShopOfferInfoResponse value) {
						if (selectedItem != item) {
							return;
						}
						labelItemArticle.setText(value.result.id_yml);
						labelItemArticle.repaint();
						if (value.result.price_purchase != null) {
							Currency c = Currency.getInstance(item.getCurrency());
							setIncomePrice(Math.round(Double.parseDouble(value.result.price_purchase)
									* Math.pow(10, c.getDefaultFractionDigits())));
						}
						labelInStock.setText(value.result.countOnStore != null ? Integer
								.toString(value.result.countOnStore.intValue()) : "0");
					}

					@Override
					public void exception(Exception e) {
						MainFrame.displayErrorMessage(TextResources.getString("captions.income.title"), e);
					}
				});
			}
		} else {
			labelMessage.setVisible(true);
			panelItemInfo.setVisible(false);

			labelInStock.setText("-");
			labelSalePrice.setText("-");

			labelQuantity.setEnabled(false);
			labelIncomePrice.setEnabled(false);
			btnOk.setEnabled(false);

			btnCancel.setEnabled(false);

			setIncomePrice(0);
			setQuantity(0);

			labelQuantity.setSelected(false);
			labelSearch.setSelected(false);
			labelIncomePrice.setSelected(false);
		}

		// Both labels change in either branch, so both are repainted here.
		labelInStock.repaint();
		labelSalePrice.repaint();
	}
}
