/*
 * Builds a flip-through list of side items recommended for what is in the basket. It collects them
 * from ShopManager for each shop item in the basket, rebuilding the list lazily on first count and
 * again whenever the basket reports a data change. Each card shows picture, category, name and
 * price. The info label always opens the item view. A click elsewhere on the card either adds the
 * item or opens it, depending on the configured click mode. Both paths resolve the offer id
 * carried as the action command into item details.
 */
package net.garvetra.tso.ui.screens.models;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

import net.garvetra.tso.Main;
import net.garvetra.tso.config.jaxb.main.BarcodeReaderMode;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.core.ShopItemSkusManager;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.dto.DtoShopCategory;
import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.dto.DtoShopItemDetails;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.model.DefaultFlipModel;
import net.garvetra.tso.ui.screens.TsoScreen;
import net.garvetra.tso.ui.screens.context.ShopItemContext;
import net.garvetra.tso.ui.screens.models.basket.items.AbstractShopBasketItem;
import net.garvetra.tso.ui.screens.models.basket.items.ShopBasketItem;
import net.garvetra.tso.ui.utils.UiUtils;

public class BasketRecommendationsModel extends DefaultFlipModel implements ModelDataListener, ActionListener {

	private static final String LABEL_INFO = "label.info";

	private static final String LABEL_PRICE = "label.price";

	private static final String LABEL_NAME = "label.name";

	private static final String LABEL_CATEGORY = "label.category";

	private static final String LABEL_PICTURE = "label.picture";

	protected BasketModel basketModel;
	protected ShopManager shopManager;
	protected PosConfiguration posConfig;

	/**
	 * Stays null until the first getTotalItems call or data change, so prepareComponent relies on
	 * one of these having run first.
	 */
	protected List<DtoShopItem> items;
	protected ScreenNavigator screenNavigator;
	private ActionListener actionShopOffer;
	private ActionListener actionShopItemView;


	public BasketRecommendationsModel(BasketModel basketModel) {
		this.basketModel = basketModel;
		shopManager = Main.findService(ShopManager.class);
		posConfig = Main.findService(PosConfiguration.class);
		screenNavigator = Main.findService(ScreenNavigator.class);
		basketModel.addModelDataListener(this);
		// Adds the offer directly through ShopItemSkusManager without showing the item screen.
		actionShopOffer = e -> {
			DtoShopItemDetails item = shopManager.getItemDetails(e.getActionCommand());
			ShopItemSkusManager.processDtoShopItem(item, false);
		};
		actionShopItemView = e -> {
			DtoShopItemDetails item = shopManager.getItemDetails(e.getActionCommand());
			if (item != null) {
				// In the basket scenario, viewing an item adds it instead of navigating away from
				// the basket.
				if (!posConfig.isBasketScenario()) {
					screenNavigator.navigateTo(TsoScreen.shopItem, new ShopItemContext(item));
				} else {
					ShopItemSkusManager.processDtoShopItem(item, false);
				}
			}
		};
	}

	@Override
	public int getTotalItems() {
		if (items == null) {
			updateItems();
		}
		return items.size();
	}

	private void updateItems() {
		// The check runs after each item's side items are added, so the list can pass 30. For
		// example, if each call returned ten, three basket items give 30, which continues, and a
		// fourth gives 40 and stops. Custom and payment items contribute nothing.
		items = new ArrayList<>();
		for (AbstractShopBasketItem i : basketModel.getItems()) {
			if (i instanceof ShopBasketItem) {
				items.addAll(shopManager.getSideItems(((ShopBasketItem) i).getShopItem(), 0, 10));
			}
			if (items.size() > 30) {
				break;
			}
		}
	}

	@Override
	public void modelDataChanged(ModelChangedEvent e) {
		// Only changes that include the CHANGED_DATA bit trigger a rebuild; other bits are
		// ignored.
		if ((e.getWhatChanged() & ModelChangedEvent.CHANGED_DATA) != 0) {
			updateItems();
			fireModelChanged(ModelChangedEvent.CHANGED_DATA);
		}
	}

	@Override
	public void prepareComponent(int nItem, UiComponent component) {
		DtoShopItem shopItem = items.get(nItem);

		String offerId = shopItem.getOfferId();

		TsoPanel panel = (TsoPanel) component;
		UiLabel labelPicture = (UiLabel) panel.getById(LABEL_PICTURE);
		UiLabel labelCategory = (UiLabel) panel.getById(LABEL_CATEGORY);
		UiLabel labelName = (UiLabel) panel.getById(LABEL_NAME);
		UiLabel labelPrice = (UiLabel) panel.getById(LABEL_PRICE);
		UiLabel labelInfo = (UiLabel) panel.getById(LABEL_INFO);

		// The item's currency code is turned into a Currency to pick the price format.
		NumberFormat fmt = CurrencyManager.getPriceFormater(Currency.getInstance(shopItem.getCurrency()));

		// set picture
		labelPicture.setImageIcon(shopManager.getItemPicture(offerId));
		// set category name
		DtoShopCategory cat = shopManager.getCategory(shopItem.getCategory());
		// When the category is not found, the category label keeps whatever text it already had.
		if (cat != null) {
			String categoryName = cat.getName();
			labelCategory.setText(categoryName);
		}

		// set item name
		labelName.setText(shopItem.getName());
		// set item price
		labelPrice.setText(fmt.format(shopItem.getPrice()));
		// The offer id travels as the action command so the shared listeners can resolve the item.
		labelInfo.setActionCommand(offerId);
		labelInfo.addActionListener(actionShopItemView);

		// add to cart by click or view product
		if (posConfig.getShopItemClickMode() == BarcodeReaderMode.addToBasket) {
			UiUtils.setActionForControls(panel, actionShopOffer, offerId, labelInfo);
		} else {
			UiUtils.setActionForControls(panel, actionShopItemView, offerId, labelInfo);
		}
	}

	/**
	 * No refresh is needed; cards are filled completely in prepareComponent.
	 */
	@Override
	public void updateComponentState(int nItem, UiComponent component) {
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		screenNavigator.navigateTo(TsoScreen.shopItem,
				new ShopItemContext(shopManager.getItemDetails(e.getActionCommand())));
	}

	/**
	 * Items are already held in memory, so there is nothing to prefetch.
	 */
	@Override
	public void preFetchPage(int nItemFrom, int nItemTo) {
	}
}
