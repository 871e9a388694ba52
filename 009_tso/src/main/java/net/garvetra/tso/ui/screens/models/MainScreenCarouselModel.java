/*
 * Supplies a flip carousel with offer cards grouped by slider type, keeping one list of offer
 * items per type in a map. The constructor fills that map: the gifts type is built locally from
 * the loyalty coupon, and every other type is fetched from the server. It then picks the starting
 * type in the order newOffers, hits, popular. getTotalItems and prepareComponent turn carousel
 * positions into list entries, with a QR card first while the online shop is open. Each card sets
 * its clickable parts' action command to the offer id, and the listeners built in the constructor
 * use that id to add the item to the basket, open its screen or explain the gift.
 */
package net.garvetra.tso.ui.screens.models;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.garvetra.tso.Main;
import net.garvetra.tso.config.jaxb.main.BarcodeReaderMode;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.LoyaltyManager;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.core.ShopItemSkusManager;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.TransactionException;
import net.garvetra.tso.core.server.TransactionManager;
import net.garvetra.tso.core.server.req.GetSliderOffersRequest;
import net.garvetra.tso.core.server.resp.CouponInfoResponse;
import net.garvetra.tso.core.server.resp.SliderOffersResponse;
import net.garvetra.tso.dto.DtoShopCategory;
import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.dto.DtoShopItemDetails;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.model.DefaultFlipModel;
import net.garvetra.tso.ui.screens.TsoScreen;
import net.garvetra.tso.ui.screens.context.ShopItemContext;
import net.garvetra.tso.ui.screens.dialogs.ShowModificatorsDialog;
import net.garvetra.tso.ui.screens.dialogs.SliderScreen;
import net.garvetra.tso.ui.utils.QRCreator;
import net.garvetra.tso.utils.ShopInfoHelper;

public class MainScreenCarouselModel extends DefaultFlipModel implements ActionListener {
	/**
	 * Component ids looked up in each card panel through getById; buildQrItem uses LABEL_NAME for
	 * the URL and LABEL_CATEGORY for its caption.
	 */
	private final static String LABEL_PRICE = "label.price";
	private final static String LABEL_CATEGORY = "label.category";
	private final static String PANEL_PRICE = "panel.price";
	private final static String LABEL_INFO = "label.info";
	private final static String LABEL_NAME = "label.name";
	private final static String LABEL_PICTURE = "label.picture";

	private TransactionManager transactionManager = Main.findService(TransactionManager.class);
	private ScreenNavigator navigator = Main.findService(ScreenNavigator.class);
	private PosConfiguration posConfig;
	private ShopManager shopManager = Main.findService(ShopManager.class);
	private LoyaltyManager loyaltyManager;
	/**
	 * Stays null when none of newOffers, hits or popular got a list; getTotalItems then returns 0,
	 * because the map holds no null key.
	 */
	public GetSliderOffersRequest.Type currentPageType;
	/**
	 * A type has an entry only if its list was built, so a missing key means failed or disabled,
	 * while an empty list means no items.
	 */
	private Map<GetSliderOffersRequest.Type, List<SliderScreen.SliderItem>> sliders;

	public MainScreenCarouselModel(BasketModel basketModel) {
		this.posConfig = Main.findService(PosConfiguration.class);
		this.loyaltyManager = Main.findService(LoyaltyManager.class);
		sliders = new HashMap<>();

		// A TransactionException skips only the type whose request failed. The other types still
		// get their lists.
		for (GetSliderOffersRequest.Type type : GetSliderOffersRequest.Type.values()) {
			try {
				// The gifts list is built locally from the loyalty coupon and exists only if
				// loyalty is enabled at this point. A new user's coupon takes precedence over the
				// regular customer's; with no client signed in, the regular customer's is used.
				if (type == GetSliderOffersRequest.Type.gifts && loyaltyManager.isLoyaltyEnabled()) {
					sliders.put(type, new ArrayList<>());
					CouponInfoResponse.CouponInfo ci = null;
					if (loyaltyManager.getCurrentClient() != null && loyaltyManager.getCurrentClient().isNewUser && loyaltyManager.getNewCustomerLoyalty() != null) {
						ci = loyaltyManager.getCouponInfoByIBonusId(loyaltyManager.getNewCustomerLoyalty().couponId);
					} else if (loyaltyManager.getCustomerLoyalty() != null) {
						ci = loyaltyManager.getCouponInfoByIBonusId(loyaltyManager.getCustomerLoyalty().couponId);
					}

					if (ci != null) {
						sliders.get(type).add(new SliderScreen.SliderItem(ci.offer_id));
					}

				} else if (type != GetSliderOffersRequest.Type.gifts) {
					SliderOffersResponse response = (SliderOffersResponse) transactionManager
							.sendRequest(new GetSliderOffersRequest(shopManager.getProfileId(), shopManager.getChannelId(), type));

					// A null offer list or a disabled slider leaves the type out of the map rather
					// than storing an empty list.
					if (response.result.offers != null && response.result.enable) {
						sliders.put(type, new ArrayList<>());
						for (SliderOffersResponse.Offer offer : response.result.offers) {
							sliders.get(type).add(new SliderScreen.SliderItem(offer.id));
						}
					}
				}
			} catch (TransactionException e) {
				// The exception is only printed, so the failed type simply has no key in the map.
				e.printStackTrace();
			}
		}

		if (sliders.containsKey(GetSliderOffersRequest.Type.newOffers)) {
			currentPageType = GetSliderOffersRequest.Type.newOffers;
		} else if (sliders.containsKey(GetSliderOffersRequest.Type.hits)) {
			currentPageType = GetSliderOffersRequest.Type.hits;
		} else if (sliders.containsKey(GetSliderOffersRequest.Type.popular)) {
			currentPageType = GetSliderOffersRequest.Type.popular;
		}

		// These listeners are built here because actionShopOffer needs the basketModel argument;
		// each one reads the offer id from the event's action command, set by buildShopItem or
		// buildGiftItem.
		actionShopOffer = e -> {
			DtoShopItemDetails item = shopManager.getItemDetails(e.getActionCommand());
			if (item != null) {
				// adding item to basket
				if (ShopItemSkusManager.getDefaultSku(item) == null) {
					basketModel.addItem(item, BigDecimal.ONE);
				} else {
					// Check has modifiers or skus
					ShowModificatorsDialog.getInstance().showPopup(item);
				}
			}
		};

		actionGiftOffer = e -> {
			MessageBox.show("", TextResources.getString("promo.how.to.get.gift"), BoxButton.getBtnOk());
		};

		actionShopItemView = e -> {
			DtoShopItemDetails item = shopManager.getItemDetails(e.getActionCommand());
			if (item != null) {
				navigator.navigateTo(TsoScreen.shopItem, new ShopItemContext(item));
			}
		};
	}

	/**
	 * Changes which list getTotalItems and prepareComponent read; no model-change event is fired
	 * here.
	 */
	public void setCurrentPageType(GetSliderOffersRequest.Type currentPageType) {
		this.currentPageType = currentPageType;
	}

	/**
	 * Nothing to prefetch, since every list is already in memory after construction.
	 */
	@Override
	public void preFetchPage(int nItemFrom, int nItemTo) {
	}

	@Override
	public int getTotalItems() {
		// Example: shop open and three offers in the current list gives 4; shop closed gives 3.
		// With no list for the current type the result is 0, even though the QR card would apply.
		int size = 0;
		// the QR item comes first when the online shop is open
		if (ShopInfoHelper.isOnlineShopOpen()) {
			size++;
		}
		
		if (sliders.containsKey(currentPageType)) {
			return sliders.get(currentPageType).size() + size;
		}
		return 0;
	}

	@Override
	public void prepareComponent(int nItem, UiComponent component) {
		System.out.println("MainScreenCarouselModel prepareComponent");
		TsoPanel panel = (TsoPanel) component;

		// With the shop open, position 0 is the QR card and position n uses list index n-1. When
		// closed, nItem is raised by one so position 0 maps to index 0, e.g. position 2 becomes
		// nItem 3, index 2.
		if (nItem == 0 && ShopInfoHelper.isOnlineShopOpen()) {
			buildQrItem(panel);
			return;
		}
		
		if(!ShopInfoHelper.isOnlineShopOpen()) {
			nItem++;
		}
		
		// nItem is now 1-based, so for a list of 3 only values 1 to 3 reach the builders.
		if (nItem > getSliders().get(currentPageType).size()) {
			return;
		}

		// Each card holds both a shopItem and a giftItem sub-panel; one is hidden and the other
		// shown, so the card displays exactly one kind.
		if (currentPageType == GetSliderOffersRequest.Type.gifts) {
			panel.getById("shopItem").setVisible(false);
			panel = (TsoPanel) panel.getById("giftItem");
			panel.setVisible(true);
			buildGiftItem(panel, nItem);
		} else {
			panel.getById("giftItem").setVisible(false);
			panel = (TsoPanel) panel.getById("shopItem");
			panel.setVisible(true);
			buildShopItem(panel, nItem);
		}
	}

	/**
	 * The QR card points to the online shop: the picture shows the shop URL code, and the info
	 * label and price panel are hidden.
	 */
	private void buildQrItem(TsoPanel panel) {
		UiLabel labelPicture = (UiLabel) panel.getById(LABEL_PICTURE);
		UiLabel labelUrl = (UiLabel) panel.getById(LABEL_NAME);
		UiLabel labelName = (UiLabel) panel.getById(LABEL_CATEGORY);

		labelPicture.setImageIcon(QRCreator.MAIN_SHOP_URL_QR);
		labelName.setText(TextResources.getString("captions.go.online"));
		labelUrl.setText(ShopInfoHelper.getShortOnlineShopUrl());

		labelUrl.setVisible(true);
		panel.getById(LABEL_INFO).setVisible(false);
		panel.getById(PANEL_PRICE).setVisible(false);
	}

	private void buildShopItem(TsoPanel panel, int nItem) {
		UiLabel labelPicture = (UiLabel) panel.getById(LABEL_PICTURE);
		UiLabel labelCategory = (UiLabel) panel.getById(LABEL_CATEGORY);
		UiLabel labelName = (UiLabel) panel.getById(LABEL_NAME);
		UiLabel labelPrice = (UiLabel) panel.getById(LABEL_PRICE);
		UiLabel labelInfo = (UiLabel) panel.getById(LABEL_INFO);

		// Uses the 1-based nItem; a slider item without a resolved shop item returns early and
		// leaves the labels unchanged.
		DtoShopItem shopItem = sliders.get(currentPageType).get(nItem - 1).shopItem;
		if (shopItem == null) {
			return;
		}

		String offerId = shopItem.getOfferId();
		labelPicture.setImageIcon(shopManager.getItemPicture(offerId));

		DtoShopCategory cat = shopManager.getCategory(shopItem.getCategory());
		if (cat != null) {
			String categoryName = cat.getName();
			labelCategory.setText(categoryName);
		}

		labelName.setText(shopItem.getName());
		// The item's currency code picks the java.util.Currency, and CurrencyManager supplies the
		// matching price format.
		NumberFormat fmt = CurrencyManager.getPriceFormater(Currency.getInstance(shopItem.getCurrency()));
		labelPrice.setText(fmt.format(shopItem.getPrice()));

		// Every clickable part carries the offer id, which the listeners pass to
		// shopManager.getItemDetails.
		labelPicture.setActionCommand(offerId);
		labelCategory.setActionCommand(offerId);
		labelName.setActionCommand(offerId);
		labelPrice.setActionCommand(offerId);
		panel.setActionCommand(offerId);
		labelInfo.setActionCommand(offerId);
		// The info label always opens the item screen, whatever the click mode.
		labelInfo.addActionListener(actionShopItemView);

		// The configured click mode decides whether tapping the price, picture, name or card adds
		// to the basket or opens the item screen.
		if (posConfig.getShopItemClickMode() == BarcodeReaderMode.addToBasket) {
			labelPrice.addActionListener(actionShopOffer);
			labelPicture.addActionListener(actionShopOffer);
			labelName.addActionListener(actionShopOffer);
			panel.addClickListener(actionShopOffer);
		} else {
			labelPrice.addActionListener(actionShopItemView);
			labelPicture.addActionListener(actionShopItemView);
			labelName.addActionListener(actionShopItemView);
			panel.addClickListener(actionShopItemView);
		}
	}

	private void buildGiftItem(TsoPanel panel, int nItem) {
		UiLabel labelPicture = (UiLabel) panel.getById(LABEL_PICTURE);
		UiLabel labelCategory = (UiLabel) panel.getById(LABEL_CATEGORY);
		UiLabel labelName = (UiLabel) panel.getById(LABEL_NAME);

		// Same 1-based indexing and null-item early return as buildShopItem.
		DtoShopItem shopItem = sliders.get(currentPageType).get(nItem - 1).shopItem;
		if (shopItem == null) {
			return;
		}

		String offerId = shopItem.getOfferId();
		labelPicture.setImageIcon(shopManager.getItemPicture(offerId));
		// Gift cards show a fixed caption in place of the category and have no price or info
		// label.
		labelCategory.setText(TextResources.getString("captions.gift.for.you"));
		labelName.setText(shopItem.getName());

		labelPicture.setActionCommand(offerId);
		labelCategory.setActionCommand(offerId);
		labelName.setActionCommand(offerId);
		panel.setActionCommand(offerId);

		// Tapping a gift shows a message on how to get it instead of adding anything to the
		// basket.
		labelPicture.addActionListener(actionGiftOffer);
		labelName.addActionListener(actionGiftOffer);
		panel.addClickListener(actionGiftOffer);
	}

	/**
	 * Builds the gifts list anew, as the constructor does, so it also exists when loyalty was not
	 * yet enabled when the model was built.
	 */
	public void updateGiftBlock() {
		if (loyaltyManager.isLoyaltyEnabled()) {
			System.out.println("offers model updateGiftBlock");
			// Replaces any earlier gifts list, so it ends up empty when no coupon info is found.
			// When loyalty is disabled nothing is touched and the old list stays.
			sliders.put(GetSliderOffersRequest.Type.gifts, new ArrayList<>());
			CouponInfoResponse.CouponInfo ci = null;
			if (loyaltyManager.getCurrentClient() != null && loyaltyManager.getCurrentClient().isNewUser && loyaltyManager.getNewCustomerLoyalty() != null) {
				ci = loyaltyManager.getCouponInfoByIBonusId(loyaltyManager.getNewCustomerLoyalty().couponId);
			} else if (loyaltyManager.getCustomerLoyalty() != null) {
				ci = loyaltyManager.getCouponInfoByIBonusId(loyaltyManager.getCustomerLoyalty().couponId);
			}

			if (ci != null) {
				sliders.get(GetSliderOffersRequest.Type.gifts).add(new SliderScreen.SliderItem(ci.offer_id));
			}

			// Tells listeners the data changed so the carousel can re-read counts and cards.
			fireModelChanged(ModelChangedEvent.CHANGED_DATA);
		}
	}

	@Override
	public void updateComponentState(int nItem, UiComponent component) {

	}

	/**
	 * Assigned once in the constructor and shared by every card built afterwards.
	 */
	private ActionListener actionShopOffer;
	private ActionListener actionGiftOffer;
	private ActionListener actionShopItemView;

	@Override
	public void actionPerformed(ActionEvent e) {
	}

	/**
	 * Returns the model's own map, so changes made by a caller are seen directly by
	 * prepareComponent and getTotalItems.
	 */
	public Map<GetSliderOffersRequest.Type, List<SliderScreen.SliderItem>> getSliders() {
		return sliders;
	}

	/**
	 * Swaps the whole map without firing a change event or choosing currentPageType again.
	 */
	public void setSliders(Map<GetSliderOffersRequest.Type, List<SliderScreen.SliderItem>> sliders) {
		this.sliders = sliders;
	}

}
