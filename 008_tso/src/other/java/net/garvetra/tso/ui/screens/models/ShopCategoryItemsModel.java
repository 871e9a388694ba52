/*
 * Drives a paged grid for one shop category, listed in this order: a leading "up" entry, the
 * category's subcategories, a free-price button in cashier run mode only, and then the category's
 * offers, which are queried from ShopManager with the current sorting and filters. getTotalItems
 * must run before preFetchPage, because it sets the counts that preFetchPage uses to split a page
 * between categories and offers. prepareComponent then reads from that prefetched slice. A
 * category change reported by the ShopCategoryModel with bit 4 clears the filters and the cached
 * total. FilterModel edits a copy of the filters and writes it back through setFilters.
 */
package net.garvetra.tso.ui.screens.models;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.config.jaxb.main.XmlRunMode;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.shop.EnumedShopItemParameter;
import net.garvetra.tso.core.shop.FilterListedValue;
import net.garvetra.tso.core.shop.FilterRangedValue;
import net.garvetra.tso.core.shop.FilterValue;
import net.garvetra.tso.core.shop.PriceParameter;
import net.garvetra.tso.core.shop.RangedShopItemParameter;
import net.garvetra.tso.core.shop.ShopItemParameter;
import net.garvetra.tso.dto.DtoShopCategory;
import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.dto.DtoShopItemDetails;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiComboBox;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiCompositePanel;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.model.ComponentsCloningModel;
import net.garvetra.tso.ui.model.DefaultFlipModel;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.screens.TsoScreen;
import net.garvetra.tso.ui.screens.context.CashierContext;
import net.garvetra.tso.ui.screens.context.PayBasketContext;
import net.garvetra.tso.ui.screens.context.ShopItemContext;
import net.garvetra.tso.ui.screens.dialogs.EditRangeValueDialog;
import net.garvetra.tso.ui.screens.dialogs.MultiSelectValueDialog;

public class ShopCategoryItemsModel extends DefaultFlipModel implements ModelDataListener {

	// marks the position of the free price button in the prefetched items
	private static class FreePriceObject {
	}

	/**
	 * Supplies one filter panel per parameter of the current category, with price always in the
	 * first row. Dialog edits go into currentFilterValues only; the outer model's filters change
	 * only when applyFilters runs.
	 */
	public static class FilterModel extends DefaultUiModel implements ComponentsCloningModel, ModelDataListener {

		private ShopCategoryItemsModel model;
		private List<ShopItemParameter<?>> parameters;
		/**
		 * Keyed by parameter name. After updateFilterParameter, an entry exists only while its
		 * range has a bound or its list has a value.
		 */
		private Map<String, FilterValue> currentFilterValues = new HashMap<String, FilterValue>();

		public FilterModel(ShopCategoryItemsModel model) {
			this.model = model;
			model.addModelDataListener(this);
		}

		@Override
		public void modelDataChanged(ModelChangedEvent e) {
			// Mask 5 matches bits 1 and 4. The outer model fires 1 after a category change,
			// setFilters and setSorting, so parameters and the local copy reload each time and any
			// edits not yet applied are dropped.
			if ((e.getWhatChanged() & 5) != 0) {
				if (model.catListModel.getCategory() != null) {
					parameters = model.shop.getAvailableParameters(model.catListModel.getCategory());
					parameters.add(0, model.shop.getPriceParameter(model.catListModel.getCategory()));
					// This copies the outer model's map, so edits here stay local until
					// applyFilters. The listing is re-queried only through applyFilters.
					currentFilterValues = new HashMap<String, FilterValue>(model.filters);
				}
				// Fired even when the category is null; in that case parameters keep their
				// previous list.
				fireModelChanged(1);
			}
		}

		@Override
		public int getCloneCount() {
			// Zero until a category has been loaded.
			return parameters == null ? 0 : parameters.size();
		}

		/**
		 * A null value leaves the map unchanged and fires nothing. A range with neither bound, or
		 * an empty list, removes the key instead of storing an empty filter. For example, clearing
		 * both bounds of a price range drops the "price" entry entirely. Code 2 is fired after any
		 * non-null value.
		 */
		private void updateFilterParameter(ShopItemParameter<?> p, FilterValue value) {
			if (value != null) {
				if (value instanceof FilterRangedValue) {
					if (((FilterRangedValue) value).getMin() == null && ((FilterRangedValue) value).getMax() == null) {
						currentFilterValues.remove(p.getName());
					} else {
						currentFilterValues.put(p.getName(), value);
					}
				} else if (value instanceof FilterListedValue) {
					if (((FilterListedValue) value).getValues().isEmpty()) {
						currentFilterValues.remove(p.getName());
					} else {
						currentFilterValues.put(p.getName(), value);
					}
				}
				fireModelChanged(2);
			}
		}

		@Override
		public void prepareComponent(int n, UiComponent component) {

			UiCompositePanel panel = (UiCompositePanel) component;
			// Clones beyond the parameter count stay hidden.
			if (n >= parameters.size()) {
				panel.setVisible(false);
				return;
			}
			NumberFormat numFormat = NumberFormat.getInstance();
			numFormat.setMinimumFractionDigits(0);
			numFormat.setMaximumFractionDigits(2);

			final ShopItemParameter<?> p = parameters.get(n);
			final FilterValue value = currentFilterValues.get(p.getName());
			UiLabel labelName = (UiLabel) panel.getById("criterion.name");
			// Ranged parameters use the from/to label pair and hide the combo.
			if (p instanceof RangedShopItemParameter) {
				panel.getById("criterion.combo").setVisible(false);
				UiLabel labelFrom = (UiLabel) panel.getById("criterion.from");
				UiLabel labelTo = (UiLabel) panel.getById("criterion.to");
				UiLabel labelUnits = (UiLabel) panel.getById("criterion.units");
				if (p instanceof PriceParameter) {
					labelName.setText(TextResources.getString("captions.price") + ":");
					// The price row shows a localized caption and no units. Other ranged rows set
					// the units label only when units are non-null.
					labelUnits.setText("");
				} else {
					labelName.setText(p.getName() + ":");
					if (((RangedShopItemParameter<?>) p).getUnits() != null) {
						labelUnits.setText(((RangedShopItemParameter<?>) p).getUnits());
					}
				}
				setRangedValue(labelFrom, labelTo, (FilterRangedValue) value);

				// The listener reads the current value when clicked, and the dialog starts from
				// that value.
				labelFrom.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						// Both bound labels open the same dialog on the stored value. They differ
						// only in this boolean, which is false here and true for the To label.
						EditRangeValueDialog dlg = new EditRangeValueDialog((RangedShopItemParameter<?>) p, (FilterRangedValue) currentFilterValues.get(p.getName()), false);
						updateFilterParameter(p, dlg.showModal());
					}
				});

				labelTo.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						EditRangeValueDialog dlg = new EditRangeValueDialog((RangedShopItemParameter<?>) p, (FilterRangedValue) currentFilterValues.get(p.getName()), true);
						updateFilterParameter(p, dlg.showModal());
					}
				});

			} else if (p instanceof EnumedShopItemParameter<?>) {
				// Enumerated parameters use the combo and hide the range labels, the dash and the
				// units label.
				UiComboBox box = (UiComboBox) panel.getById("criterion.combo");
				box.setVisible(true);
				labelName.setText(p.getName() + ":");
				panel.getById("criterion.from").setVisible(false);
				panel.getById("criterion.dash").setVisible(false);
				panel.getById("criterion.to").setVisible(false);
				panel.getById("criterion.units").setVisible(false);
				setListedValue(box, (FilterListedValue) value);
				box.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						updateFilterParameter(p, new MultiSelectValueDialog((EnumedShopItemParameter<?>) p, (FilterListedValue) currentFilterValues.get(p.getName())).showModal());
					}
				});
			} else {
				// A parameter of any other kind hides its panel.
				panel.setVisible(false);
			}
		}

		/**
		 * Formats with 0 to 2 fraction digits in the default locale. In an English locale, 3 shows
		 * as "3", 12.5 as "12.5" and 1.239 as "1.24". A missing bound or a missing value shows as
		 * empty text.
		 */
		private void setRangedValue(UiLabel labelFrom, UiLabel labelTo, FilterRangedValue value) {
			NumberFormat numFormat = NumberFormat.getInstance();
			numFormat.setMinimumFractionDigits(0);
			numFormat.setMaximumFractionDigits(2);
			if (value != null) {
				labelFrom.setText(value.getMin() == null ? "" : numFormat.format(value.getMin()));
				labelTo.setText(value.getMax() == null ? "" : numFormat.format(value.getMax()));
			} else {
				labelFrom.setText("");
				labelTo.setText("");
			}
		}

		/**
		 * Joins the selected values with ", ", so ["Red", "Blue"] becomes "Red, Blue". A null or
		 * empty selection shows the "not selected" caption.
		 */
		private void setListedValue(UiComboBox combo, FilterListedValue value) {
			StringBuilder display = new StringBuilder();
			if (value != null) {
				for (String s : value.getValues()) {
					if (display.length() > 0) {
						display.append(", ");
					}
					display.append(s);
				}
			}
			if (display.length() == 0) {
				display.append(TextResources.getString("captions.shop.filter.not_selected"));
			}
			combo.setText(display.toString());
		}

		@Override
		public void updateComponentState(int n, UiComponent component) {
			UiCompositePanel panel = (UiCompositePanel) component;
			if (n >= parameters.size()) {
				panel.setVisible(false);
				return;
			}
			ShopItemParameter<?> p = parameters.get(n);
			FilterValue value = currentFilterValues.get(p.getName());

			if (p instanceof RangedShopItemParameter) {
				UiLabel labelFrom = (UiLabel) panel.getById("criterion.from");
				UiLabel labelTo = (UiLabel) panel.getById("criterion.to");
				setRangedValue(labelFrom, labelTo, (FilterRangedValue) value);
			} else if (p instanceof EnumedShopItemParameter<?>) {
				UiComboBox box = (UiComboBox) panel.getById("criterion.combo");
				setListedValue(box, (FilterListedValue) value);
			}
			panel.repaint();
		}

		/**
		 * Clears only the local copy. The listing keeps its filters until applyFilters runs.
		 */
		public void clearFilters() {
			currentFilterValues.clear();
			fireModelChanged(2);
		}

		public void applyFilters() {
			// setFilters copies the map, so later edits here do not reach the listing until the
			// next apply.
			model.setFilters(currentFilterValues);
		}
	}

	public class FreePriceListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			// The cast assumes the model registered as "app.basket" is a BasketModel.
			navigator.navigateTo(TsoScreen.cashierInput,
					new CashierContext(new PayBasketContext((BasketModel) MainFrame.findModel("app.basket"))));
		}
	}

	public class GoToCategoryAction implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			DtoShopCategory cat;
			// An empty command comes from the "up" entry. A top-level category leaves the screen;
			// otherwise its parent is shown. setCurrentCategory fires code 5, whose bit 4 resets
			// this model.
			if (e.getActionCommand().isEmpty()) {
				if (catListModel.getCategory().getParentId() == null) {
					navigator.navigateBack();
					return;
				}
				cat = shop.getCategory(catListModel.getCategory().getParentId());
			} else {
				cat = shop.getCategory(e.getActionCommand());
			}
			catListModel.setCurrentCategory(cat);
		}
	}

	public class OpenItemAtion implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			// The action command carries the offer id.
			Main.findService(ScreenNavigator.class).navigateTo(TsoScreen.shopItem,
					new ShopItemContext(shop.getItemDetails(e.getActionCommand())));
		}
	}

	public class AddToCartAction implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			// Adds one unit of the offer whose id is in the action command.
			DtoShopItemDetails item = shop.getItemDetails(e.getActionCommand());
			basketModel.addItem(item, 1);
		}
	}

	private ShopCategoryModel catListModel;
	private ShopManager shop;
	/**
	 * Holds the current page as null for the "up" entry, DtoShopCategory, FreePriceObject or
	 * DtoShopItem. Element 0 corresponds to grid index itemOffset.
	 */
	private List<Object> prefetch = new ArrayList<Object>();
	private int itemOffset;
	private ShopManager.Sorting sorting = ShopManager.Sorting.popularity;
	/**
	 * -1 means not yet computed. Category changes and setFilters reset it.
	 */
	private int totalCount = -1;
	private Map<String, FilterValue> filters = new HashMap<String, FilterValue>();
	private OpenItemAtion openItemAction;
	private AddToCartAction addToCartAction;
	private BasketModel basketModel;
	/**
	 * These three counts are set only by getTotalItems. nCategoriesCount includes the "up" entry.
	 */
	private int nOffersCount;
	private int nCategoriesCount;
	private int nOtherStuff;
	private GoToCategoryAction goToCategoryAction;
	private PosConfiguration config;
	private FreePriceListener freePriceListener;
	private ScreenNavigator navigator;
	private CurrencyManager currencyManager;

	public ShopCategoryItemsModel(ShopCategoryModel catListModel, BasketModel basketModel) {
		this.catListModel = catListModel;
		this.basketModel = basketModel;
		this.shop = Main.findService(ShopManager.class);
		this.config = Main.findService(PosConfiguration.class);
		this.navigator = Main.findService(ScreenNavigator.class);
		this.currencyManager = Main.findService(CurrencyManager.class);
		catListModel.addModelDataListener(this);
		openItemAction = new OpenItemAtion();
		addToCartAction = new AddToCartAction();
		goToCategoryAction = new GoToCategoryAction();
		freePriceListener = new FreePriceListener();
	}

	@Override
	public void preFetchPage(int nItemFrom, int nItemTo) {
		// Cleared first, so with no category the slice stays empty and every component is hidden.
		prefetch.clear();
		if (catListModel.getCategory() == null) {
			return;
		}
		// The page starts at or after the first offer. With 3 subcategories in cashier mode (4 +
		// 1), page 10..19 asks for 10 offers from offer index 5.
		if (nItemFrom >= nCategoriesCount + nOtherStuff) {
			prefetch.addAll(shop.getCategoryItems(catListModel.getCategory(), nItemFrom - nCategoriesCount - nOtherStuff,
					nItemTo - nItemFrom + 1, sorting, filters));
		} else {
			List<DtoShopCategory> categories = shop.getSubcategories(catListModel.getCategory());
			// Null at index 0 stands for the "up" entry and lines indices up with
			// nCategoriesCount, which counts it.
			categories.add(0, null);
			int n;
			// Stops at the page end or when the categories run out.
			for (n = nItemFrom; n <= nItemTo && n != categories.size(); n++) {
				prefetch.add(categories.get(n));
			}
			if (nOtherStuff > 0) {
				prefetch.add(new FreePriceObject());
				n++;
			}
			// The rest of the page is filled from offer 0. With 3 subcategories in cashier mode,
			// page 0..9 gets 4 category entries, the free-price marker (n becomes 5), and then 9 -
			// 5 + 1 = 5 offers.
			if (n <= nItemTo) {
				prefetch.addAll(shop.getCategoryItems(catListModel.getCategory(), 0, nItemTo - n + 1, sorting, filters));
			}
		}
		itemOffset = nItemFrom;
	}

	@Override
	public int getTotalItems() {
		if (catListModel.getCategory() == null) {
			return 0;
		}
		if (totalCount != -1) {
			return totalCount;
		}
		// Recomputed only while totalCount is -1, so repeated calls reuse the cached sum.
		nOffersCount = shop.getCategoryItemsCount(catListModel.getCategory(), filters);
		nCategoriesCount = shop.getSubcategoriesCount(catListModel.getCategory());
		nCategoriesCount++;
		// The free-price slot exists only in cashier run mode.
		nOtherStuff = config.getRunMode() == XmlRunMode.cashier ? 1 : 0;
		totalCount = nOffersCount + nCategoriesCount + nOtherStuff;
		return totalCount;
	}

	public ShopManager.Sorting getSorting() {
		return sorting;
	}

	/**
	 * Currency.getInstance throws IllegalArgumentException for an unknown currency code. The info
	 * label and the outer panel open the item; the picture, price, name, inner panel and bottom
	 * bar add it to the basket. Every one of them carries the offer id.
	 */
	private void prepareOfferComponent(int nItem, UiCompositePanel panel, DtoShopItem item) {
		panel.getById("shop.item.category").setVisible(false);
		panel.getById("shop.item.free_price").setVisible(false);
		panel.getById("shop.item.offer").setVisible(true);
		UiLabel labelName = (UiLabel) panel.getById("label.name");
		labelName.setText(item.getName());
		NumberFormat priceFormat = NumberFormat.getCurrencyInstance();
		priceFormat.setCurrency(Currency.getInstance(item.getCurrency()));
		UiLabel labelPrice = (UiLabel) panel.getById("label.price");
		labelPrice.setText(priceFormat.format(item.getPrice()));
		UiLabel labelPicture = (UiLabel) panel.getById("label.picture");
		labelPicture.setImageIcon(shop.getItemPicture(item, ShopManager.PictureResolution.low));
		UiLabel labelInfo = (UiLabel) panel.getById("label.info");
		labelInfo.setActionCommand(item.getOfferId());
		labelInfo.addActionListener(openItemAction);
		labelPicture.setActionCommand(item.getOfferId());
		labelPicture.addActionListener(addToCartAction);
		labelPrice.setActionCommand(item.getOfferId());
		labelPrice.addActionListener(addToCartAction);
		labelName.setActionCommand(item.getOfferId());
		labelName.addActionListener(addToCartAction);
		((TsoPanel) panel.getById("shop.item.offer.inner")).setActionCommand(item.getOfferId());
		((TsoPanel) panel.getById("shop.item.offer.inner")).addClickListener(addToCartAction);
		((TsoPanel) panel).setActionCommand(item.getOfferId());
		((TsoPanel) panel).addClickListener(openItemAction);
		((TsoPanel) ((TsoPanel) panel).getById("shop.item.bottom")).setActionCommand(item.getOfferId());
		((TsoPanel) ((TsoPanel) panel).getById("shop.item.bottom")).addClickListener(addToCartAction);
	}

	private void prepareCategoryComponent(int nItem, UiCompositePanel panel, DtoShopCategory category) {
		panel.getById("shop.item.category").setVisible(true);
		panel.getById("shop.item.free_price").setVisible(false);
		panel.getById("shop.item.offer").setVisible(false);
		UiButton buttonName = (UiButton) panel.getById("category.name");
		// A null category is the "up" entry: it shows an icon and an empty command, which
		// GoToCategoryAction treats as going to the parent.
		if (category != null) {
			buttonName.setText(category.getName());
			buttonName.setImage(null);
			buttonName.setActionCommand(category.getId());
			((TsoPanel) panel).setActionCommand(category.getId());
		} else {
			buttonName.setText("");
			buttonName.setImage(UiResources.getInstance().loadImage("icon_vend_fold_up"));
			buttonName.setActionCommand("");
			((TsoPanel) panel).setActionCommand("");
		}
		buttonName.addActionListener(goToCategoryAction);
		((TsoPanel) panel).addClickListener(goToCategoryAction);
	}

	private void prepareFreePriceButton(UiCompositePanel panel) {
		panel.getById("shop.item.category").setVisible(false);
		panel.getById("shop.item.free_price").setVisible(true);
		panel.getById("shop.item.offer").setVisible(false);
		((UiButton) panel.getById("btn.free_price")).addActionListener(freePriceListener);
	}

	@Override
	public void prepareComponent(int nItem, UiComponent component) {
		UiCompositePanel panel = (UiCompositePanel) component;
		// An index outside the prefetched slice hides the component.
		if (nItem >= itemOffset && nItem - itemOffset < prefetch.size()) {
			Object item = prefetch.get(nItem - itemOffset);
			if (item instanceof DtoShopItem) {
				prepareOfferComponent(nItem, panel, (DtoShopItem) item);
			} else if (item instanceof FreePriceObject) {
				prepareFreePriceButton(panel);
			} else {
				prepareCategoryComponent(nItem, panel, (DtoShopCategory) item);
			}
			panel.revalidate();
		} else {
			panel.setVisible(false);
		}
	}

	@Override
	public void updateComponentState(int nItem, UiComponent component) {
	}

	@Override
	public void modelDataChanged(ModelChangedEvent e) {
		// Both codes that ShopCategoryModel fires, 5 and 6, include bit 4, so every category
		// change clears filters and the cached total.
		if ((e.getWhatChanged() & 4) != 0) {
			totalCount = -1;
			filters.clear();
			fireModelChanged(1);
		}
	}

	public Map<String, FilterValue> getFilters() {
		return filters;
	}

	public void setFilters(Map<String, FilterValue> filters) {
		// Copied, so the caller's map can keep changing without affecting the listing.
		this.filters = new HashMap<String, FilterValue>(filters);
		totalCount = -1;
		fireModelChanged(1);
	}

	public void setSorting(ShopManager.Sorting sorting) {
		// Sorting does not change the count, so totalCount is kept.
		this.sorting = sorting;
		fireModelChanged(1);
	}
}
