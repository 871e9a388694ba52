/*
 * Supplies a paged grid for a shop screen. For the category held by the shared ShopCategoryModel,
 * it lays out a static slot, then the subcategories, then the shop items, all in one index space.
 * getTotalItems computes and caches the counts that preFetchPage uses to split that space.
 * preFetchPage loads one page into a buffer, and prepareComponent fills each cell from that buffer
 * as an offer, category or return-button cell. When the category model reports a dependent-content
 * change, the cached count and filters are reset and a data change is fired so the grid reloads.
 */
package net.garvetra.tso.ui.screens.models;

import java.awt.Color;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.garvetra.tso.config.jaxb.main.BarcodeReaderMode;
import net.garvetra.tso.core.ContentManager;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.LoyaltyManager;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.core.ShopItemSkusManager;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.shop.FilterValue;
import net.garvetra.tso.dto.DtoShopCategory;
import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiCompositePanel;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.model.DefaultFlipModel;
import net.garvetra.tso.ui.screens.ShopItemFavoritesScreen;
import net.garvetra.tso.ui.screens.TsoScreen;
import net.garvetra.tso.ui.screens.context.ShopItemContext;
import net.garvetra.tso.ui.screens.usecases.GoCookWithoutPaymentUseCase;
import net.garvetra.tso.ui.utils.CustomBordersFactory;
import net.garvetra.tso.ui.utils.UiUtils;

public class ShopCategoryItemsModel extends DefaultFlipModel implements ModelDataListener {

	private static final String LABEL_FULLNAME = "label.fullname";

	private static final String LABEL_SHORT_NAME = "label.shortName";

	private static final String LABEL_PICTURE = "label.picture";

	private static final String LABEL_PRICE = "label.price";

	private static final String LABEL_NAME = "label.name";

	private static final String LABEL_CATEGORY = "label.category";

	private static final String ADDITIONAL_BUTTON_RETURN = "additional.button.return";

	private static final String PANEL_RETURN = "panel.return";

	private static final String SHOP_ITEM_OFFER_INNER_COMPACT = "shop.item.offer.inner.compact";

	private static final String SHOP_ITEM_OFFER_HORIZONTAL = "shop.item.offer.horizontal";

	private static final String PANEL_ADDITIONAL_BUTTON = "panel.additional.button";

	private static final String SHOP_ITEM_CATEGORY = "shop.item.category";

	private ShopCategoryModel catListModel;

	@UiAutowire
	private ShopManager shop;
	@UiAutowire
	private PosConfiguration config;
	@UiAutowire
	private ScreenNavigator navigator;
	@UiAutowire
	private LoyaltyManager loyaltyMan;

	/**
	 * Current page buffer in display order, mixing DtoShopCategory entries (null for the static
	 * slot at index 0) and DtoShopItem entries.
	 */
	private List<Object> prefetch = new ArrayList<Object>();
	/**
	 * Global index of the first buffer element; prepareComponent subtracts it to find a cell's
	 * slot.
	 */
	private int itemOffset;
	private ShopManager.Sorting sorting = ShopManager.Sorting.offerName;
	/**
	 * Cached result of getTotalItems; -1 means not yet computed for the current category.
	 */
	private int totalCount = -1;
	private Map<String, FilterValue> filters = new HashMap<String, FilterValue>();
	private int nOffersCount;
	/**
	 * Subcategory count plus one for the static slot; preFetchPage reads indexes below this (plus
	 * nOtherStuff) as categories.
	 */
	private int nCategoriesCount;
	private int nOtherStuff;

	private ActionListener openItemAction;
	private ActionListener addToCartAction;
	private ActionListener goToCategoryAction;
	private ActionListener returnAction;

	ActionListener actionGoCook;
	
	private NumberFormat priceFormat = CurrencyManager.getPriceFormater(CurrencyManager.getMainCurrency());

	public ShopCategoryItemsModel(ShopCategoryModel catListModel, BasketModel basketModel,
			ShopItemFavoritesScreen.ShopItemFavoritesModel favoritesModel) {

		this.catListModel = catListModel;
		// Registering here means every category change reaches modelDataChanged, which drops the
		// cached counts.
		this.catListModel.addModelDataListener(this);

		// Each handler takes the offer or category id from the action command; shop and navigator
		// are read when the handler fires, not when it is created here.
		openItemAction = e -> {
			navigator.navigateTo(TsoScreen.shopItem, new ShopItemContext(shop.getItemDetails(e.getActionCommand())));
		};

		addToCartAction = e -> {
			ShopItemSkusManager.addToBasketItem(e.getActionCommand());
		};

		actionGoCook = e -> {
			GoCookWithoutPaymentUseCase.execute(e.getActionCommand());
		};
		
		goToCategoryAction = e -> {
			DtoShopCategory cat;

			// An empty command means go up one level; at a root category (no parent id) it leaves
			// the screen instead.
			if (e.getActionCommand().isEmpty()) {
				// return from all offers
				if (catListModel.getCategory().getParentId() == null) {
					navigator.navigateBack();
					return;
				}
				cat = shop.getCategory(catListModel.getCategory().getParentId());
			} else
				cat = shop.getCategory(e.getActionCommand());

			catListModel.setCurrentCategory(cat);
		};

		returnAction = e -> {
			// return to parent category
			if (catListModel.getCategory().getParentId() == null)
				navigator.navigateBack();
			else
				catListModel.setCurrentCategory(shop.getCategory(catListModel.getCategory().getParentId()));
		};

	}

	@Override
	public void preFetchPage(int nItemFrom, int nItemTo) {
		// Clearing first means a missing category yields an empty page. The branch taken depends
		// on nCategoriesCount and nOtherStuff, set by getTotalItems, so that must run for the
		// current category before paging; until then both are zero and every index is read as a
		// shop item.
		prefetch.clear();

		if (catListModel.getCategory() == null)
			return;

		// shop items are fetched after category tree exhausted
		if (nItemFrom >= (nCategoriesCount + nOtherStuff))
			prefetch.addAll(shop.getCategoryItems(catListModel.getCategory(), true,
					nItemFrom - nCategoriesCount - nOtherStuff, nItemTo - nItemFrom + 1, sorting, filters));
		else {
			// first page includes "all offers" category
			List<DtoShopCategory> categories = shop.getSubcategories(catListModel.getCategory());

			// The null at 0 aligns the list with the global indexes: slot 0 is the static button
			// and subcategory k sits at k+1. With three subcategories and page 0..5, the loop adds
			// null and the three categories, stops at n=4, and the fetch below asks for item
			// offset 0, count 2. The next page, 6..11, then starts at item offset 6-4=2.
			categories.add(0, null);
			int n = nItemFrom;

			// load as many categories as needed
			for (; n <= nItemTo && n != categories.size(); ++n)
				prefetch.add(categories.get(n));

			// if less categories to fill the page, return beginning of shop
			// items database
			if (n <= nItemTo)
				prefetch.addAll(shop.getCategoryItems(catListModel.getCategory(), true,
						0, nItemTo - n + 1, sorting, filters));
		}

		// Recorded after loading so prepareComponent can map global indexes onto the buffer.
		itemOffset = nItemFrom;
	}

	@Override
	public int getTotalItems() {

		if (catListModel.getCategory() == null)
			return 0;

		// Counts are queried once per category; modelDataChanged resets the cache to -1.
		if (totalCount != -1)
			return totalCount;

		nOffersCount = shop.getCategoryItemsCount(catListModel.getCategory(), filters);

		nCategoriesCount = shop.getSubcategoriesCount(catListModel.getCategory());

		nCategoriesCount++; // Additional static button

		nOtherStuff = 0;

		// Example: 5 offers and 3 subcategories give nCategoriesCount 4 and a total of 9 cells.
		totalCount = nOffersCount + nCategoriesCount + nOtherStuff;

		return totalCount;
	}

	public ShopManager.Sorting getSorting() {
		return sorting;
	}

	private void prepareOfferComponent(int nItem, UiCompositePanel panel, DtoShopItem item) {
		TsoPanel shopItemPanel = null;

		// The layout setting picks which of the cell's two offer sub-panels is shown and filled.
		if (config.getConfig().getMainScreenView().isUseHorizontalPanel()) {
			shopItemPanel = (TsoPanel) panel.getById(SHOP_ITEM_OFFER_HORIZONTAL);
		} else {
			shopItemPanel = (TsoPanel) panel.getById(SHOP_ITEM_OFFER_INNER_COMPACT);
		}

		shopItemPanel.setVisible(true);

		UiLabel labelCategory = (UiLabel) shopItemPanel.getById(LABEL_CATEGORY);
		UiLabel labelName = (UiLabel) shopItemPanel.getById(LABEL_NAME);

		labelName.setText(item.getName());
		// Free status comes from the item record looked up by offer id, while the shown name and
		// price come from the list entry.
		DtoShopItem itemDetails = shop.getShopItem(item.getOfferId());

		labelCategory.setText("");

		UiLabel labelPrice = (UiLabel) shopItemPanel.getById(LABEL_PRICE);

		if (itemDetails.isFree())
			labelPrice.setText("");
		else
			labelPrice.setText(priceFormat.format(item.getPrice()));

		// Fill picture
		UiLabel labelPicture = (UiLabel) shopItemPanel.getById(LABEL_PICTURE);
		labelPicture.setImageIcon(shop.getItemPicture(item));

		// Free items go to cooking without payment. Other items either go straight to the basket
		// or open the item screen, depending on the configured click mode.
		if (itemDetails.isFree())
			UiUtils.setActionForControls(panel, actionGoCook, item.getOfferId());
		else
			if (config.getShopItemClickMode() == BarcodeReaderMode.addToBasket)
				UiUtils.setActionForControls(panel, addToCartAction, item.getOfferId());
			else
				UiUtils.setActionForControls(panel, openItemAction, item.getOfferId());
	}

	private void prepareCategoryComponent(int nItem, UiCompositePanel panel, DtoShopCategory category) {

		if (category == null) // Additional static button
		{
			panel.getById(PANEL_ADDITIONAL_BUTTON).setVisible(true);
		} else {
			TsoPanel categoryPanel = null;
			categoryPanel = (TsoPanel) panel.getById(SHOP_ITEM_CATEGORY);
			categoryPanel.setVisible(true);

			UiLabel shortName = (UiLabel) panel.getById(LABEL_SHORT_NAME);
			UiLabel name = (UiLabel) panel.getById(LABEL_FULLNAME);

			shortName.setText(ContentManager.createShortName(category.getName(), 2));
			name.setText(category.getName());

			// The category id becomes the action command, so a click makes goToCategoryAction
			// switch to this subcategory.
			UiUtils.setActionForControls(categoryPanel, goToCategoryAction, category.getId());
		}
	}

	private void prepareAdditionalButtons(UiCompositePanel panel) {
		// add return button
		panel.getById(PANEL_ADDITIONAL_BUTTON).setVisible(true);

		TsoPanel returnPanel = (TsoPanel) panel.getById(PANEL_RETURN);
		returnPanel.setVisible(true);

		UiLabel labelReturn = (UiLabel) panel.getById(ADDITIONAL_BUTTON_RETURN);
		labelReturn.setText(TextResources.getString("captions.return"));

		// returnAction ignores the command and moves to the parent category, or leaves the screen
		// at a root.
		UiUtils.setActionForControls(returnPanel, returnAction, "");
	}

	@Override
	public void prepareComponent(int nItem, UiComponent component) {

		UiCompositePanel panel = (UiCompositePanel) component;
		panel.setBorder(CustomBordersFactory.createRoundBorder(Color.decode("#D8D8D8"), 45, 1, 15));

		// Cell 0 is always the return button, and the buffer's null placeholder only ever sits at
		// this index, so it never reaches prepareCategoryComponent from here.
		if (nItem == 0) {
			prepareAdditionalButtons(panel);

			panel.revalidate();
			return;
		}

		// item index down to index in prefetch buffer
		if (nItem < itemOffset || nItem - itemOffset >= prefetch.size()) {
			// invisible case
			panel.setVisible(false);
			// Cells outside the loaded page are hidden rather than filled.
			return;
		}

		// Buffer slot is the global index minus itemOffset; for a page starting at 6, cell 8 reads
		// slot 2.
		Object item = prefetch.get(nItem - itemOffset);

		if (item instanceof DtoShopItem) {
			prepareOfferComponent(nItem, panel, (DtoShopItem) item);
		} else if (item instanceof FreePriceObject) {

			// A FreePriceObject entry leaves the cell unfilled and skips revalidate.
			return;
		} else {
			// Anything else is treated as a category; the cast would fail on any other type.
			prepareCategoryComponent(nItem, panel, (DtoShopCategory) item);
		}

		// Re-lays out the cell after sub-panels were made visible and labels changed.
		panel.revalidate();
	}

	@Override
	public void updateComponentState(int nItem, UiComponent component) {

	}

	@Override
	public void modelDataChanged(ModelChangedEvent e) {
		// Model has changed, reload data
		if ((e.getWhatChanged() & ModelChangedEvent.CHANGED_DEPENDENT_CONTENT) != 0) {
			// Resetting totalCount forces getTotalItems to requery both counts for the new
			// category, and clearing filters makes that category start unfiltered.
			totalCount = -1;
			filters.clear();

			fireModelChanged(ModelChangedEvent.CHANGED_DATA);
		}
	}

	/**
	 * Marker type that prepareComponent recognizes and skips.
	 */
	private static class FreePriceObject {

	};
}
