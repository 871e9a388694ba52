/*
 * Shows a full-screen carousel of shop offers grouped by slider type: popular, new offers, hits
 * and a loyalty gift list. Each type has a header toggle, and the screen also has arrow buttons, a
 * paging indicator and a detail card for the current slide. The constructor loads the
 * type-to-slides map, hides headers whose lists are missing or empty, picks a starting type and
 * fixes the cycling order in usedTypes. show registers sliderMoverAction with the inactivity
 * timer, so each firing advances through showNextSlide, which renders a slide with handleNextSlide
 * or switches type by clicking the next header. hide unregisters the action.
 */
package net.garvetra.tso.ui.screens.dialogs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.plaf.basic.BasicInternalFrameUI;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.core.ContentManager;
import net.garvetra.tso.core.InactivityTimer;
import net.garvetra.tso.core.LoyaltyManager;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.ShopItemSkusManager;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.TransactionException;
import net.garvetra.tso.core.server.req.GetSliderOffersRequest;
import net.garvetra.tso.core.server.resp.CouponInfoResponse;
import net.garvetra.tso.core.server.resp.LoyaltySettingsResponse;
import net.garvetra.tso.dto.DtoShopCategory;
import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.dto.DtoShopItemDetails;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.components.MouseInterceptor;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiToggleButton;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.PageFlipEvent;
import net.garvetra.tso.ui.events.PageFlipListener;
import net.garvetra.tso.ui.model.ComponentsCloningModel;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.screens.models.SliderItemModel;
import net.garvetra.tso.ui.utils.CustomBordersFactory;

/**
 * Internal frame whose navigation state is kept in current, currentPageType and
 * currentySliderType, which the methods below update together.
 */
@SuppressWarnings("WeakerAccess")
public class SliderScreen extends JInternalFrame implements MouseInterceptor {

	/**
	 * Component ids looked up in the "popup.slider" panel layout; SLIDER_PICTURE_PAGING also names
	 * the paging model found through MainFrame.findModel.
	 */
	private static final String LABEL_PICTURE_CASHBACK = "label.picture.cashback";
	private static final String LABEL_QR = "label.qr";
	private static final String LABEL_ROW_3 = "label.row.3";
	private static final String LABEL_ROW_2 = "label.row.2";
	private static final String LABEL_PRICE = "label.price";
	private static final String LABEL_ROW_1 = "label.row.1";
	private static final String PNL_MAIN = "pnl.main";
	private static final String PNL_LOYALTY = "pnl.loyalty";
	private static final String BTN_GIFT = "btn.gift";
	private static final String BTN_SCROLL_RIGHT = "btn.scrollRight";
	private static final String BTN_SCROLL_LEFT = "btn.scrollLeft";
	private static final String SLIDER_PAGING = "slider.paging";
	private static final String BTN_POPULAR = "btn.popular";
	private static final String BTN_NEW_OFFERS = "btn.newOffers";
	private static final String BTN_HITS = "btn.hits";
	private static final String LABEL_CATEGORY = "label.category";
	private static final String LABEL_PRODUCT_NAME = "label.productName";
	private static final String PANEL_PRICE_BLOCK = "panel.priceBlock";
	private static final String LABEL_PICTURE = "label.picture";
	private static final String BTN_START_PURCHASING = "btn.startPurchasing";
	private static final String SLIDER_PICTURE_PAGING = "slider.picture.paging";
	/**
	 * Shared model for the offer on screen: handleNextSlide writes it and goToSaleItem reads it,
	 * so it must follow the slide shown.
	 */
	private SliderItemModel itemModel;
	private SliderPagingModel sliderPaging;

	/**
	 * Index of the shown slide in the current type's list; -1 means none yet, so the next
	 * showNextSlide lands on 0.
	 */
	private int current;
	private UiLabel productName;
	private UiLabel category;
	private UiLabel labelImage;
	private UiLabel labelImageCashBack;
	private UiLabel labelQr;
	private UiLabel labelPrice;
	private UiLabel labelLoyalRow1;
	private UiLabel labelLoyalRow2;
	private UiLabel labelLoyalRow3;
	private UiToggleButton headerHits;
	private UiToggleButton headerNewOffers;
	private UiToggleButton headerPopular;
	private UiToggleButton headerGift;

	/**
	 * Key of the list being shown; stays null when the constructor finds no type, and then the
	 * containsKey guards in the navigation methods skip all work.
	 */
	private GetSliderOffersRequest.SliderType currentPageType;
	private Map<GetSliderOffersRequest.SliderType, List<SliderItem>> sliders;
	/**
	 * Cycle order for automatic type switching: only types whose header is visible, added in the
	 * order popular, new offers, hits, gift.
	 */
	private List<GetSliderOffersRequest.SliderType> usedTypes;
	/**
	 * Position of currentPageType in usedTypes, or -1 if absent. With popular present but empty,
	 * indexOf gives -1 and the next wrap computes (-1 + 1) % n = 0, the first used type.
	 */
	private int currentySliderType = -1;
	private ShopManager shopManager;
	private ScreenNavigator navigator;
	private InactivityTimer inactivityTimer;
	private LoyaltyManager loyaltyMan;
	private ContentManager contentMan;

	private TsoPanel panelLoyalty;
	private TsoPanel panelMain;
	public TsoPanel panel;
	/**
	 * A single listener instance is kept so hide can give removeTimer the same object that show
	 * passed to addTimer.
	 */
	ActionListener sliderMoverAction = (e1) -> showNextSlide();

	public SliderScreen() {
		// Strips the border and, on the next line, the internal-frame title pane, then sizes the
		// frame to the whole display.
		this.setBorder(null);

		((BasicInternalFrameUI) this.getUI()).setNorthPane(null);
		this.setOpaque(false);
		this.setBounds(0, 0, UiResources.getInstance().displayWidth, UiResources.getInstance().displayHeight);

		panel = new TsoPanel(UiResources.getPanel("popup.slider"));
		panel.changeFocus(null);
		add(panel, BorderLayout.CENTER);

		// Services are resolved before loadSliderInfo and setVisibility, which use contentMan and
		// loyaltyMan.
		shopManager = Main.findService(ShopManager.class);
		navigator = Main.findService(ScreenNavigator.class);
		inactivityTimer = Main.findService(InactivityTimer.class);
		loyaltyMan = Main.findService(LoyaltyManager.class);
		contentMan = Main.findService(ContentManager.class);
		sliders = new HashMap<>();
		itemModel = (SliderItemModel) MainFrame.findModel("slider.item");
		itemModel.setQuantity(BigDecimal.ONE);

		usedTypes = new ArrayList<>();
		// If loading fails the stack trace is printed and sliders stays the empty map created
		// above, so only a gift list added by setVisibility can be shown.
		try {
			loadSliderInfo();
		} catch (TransactionException e) {
			e.printStackTrace();
		}

		// initViews must run before setVisibility and initStartedPage, which both use the header
		// fields it fills.
		initViews();
		setVisibility();

		// Everything below needs a starting type. Without one, sliderPaging stays null and no
		// listeners are attached, and the navigation guards never pass because currentPageType is
		// null.
		if (initStartedPage()) {

			setBorderForButton(headerGift, headerPopular, headerNewOffers, headerHits);
			current = 0;
			sliderPaging = (SliderPagingModel) MainFrame.findModel(SLIDER_PICTURE_PAGING);
			// The page count is written directly here; setPages writes it again whenever a type
			// starts.
			sliderPaging.nPages = sliders.get(currentPageType).size();
			sliderPaging.fireModelChanged(ModelChangedEvent.CHANGED_DATA);

			TsoPanel panelPriceBlock = (TsoPanel) panel.getByIdWithNull(PANEL_PRICE_BLOCK);
			if(panelPriceBlock!=null) {
				panelPriceBlock.setBorder(CustomBordersFactory.createGreenTopBorder());
			}
			panel.getById(SLIDER_PAGING).setBorder(CustomBordersFactory.createWhiteRoundBorder());
			// Scroll arrows are shown only when the starting type has more than one slide, and
			// this is decided once, here.
			panel.getById(BTN_SCROLL_LEFT).setVisible(sliders.get(currentPageType).size() > 1);
			panel.getById(BTN_SCROLL_RIGHT).setVisible(sliders.get(currentPageType).size() > 1);

			setListeners();

			// This order sets the automatic cycle even though initStartedPage prefers gift first.
			// Example: with gift and popular visible, usedTypes is [popular, gift], the starting
			// type gift has index 1, and after its last slide (1 + 1) % 2 = 0 moves to popular.
			if (headerPopular.isVisible()) {
				usedTypes.add(GetSliderOffersRequest.Type.popular);
			}
			if (headerNewOffers.isVisible()) {
				usedTypes.add(GetSliderOffersRequest.Type.newOffers);
			}
			if (headerHits.isVisible()) {
				usedTypes.add(GetSliderOffersRequest.Type.hits);
			}
			if (headerGift.isVisible()) {
				usedTypes.add(GetSliderOffersRequest.TypeLoyalty.gift);
			}

			currentySliderType = usedTypes.indexOf(currentPageType);
		}
	}

	/**
	 * Gift shows only when loyalty is on and either the new-customer or the regular loyalty
	 * settings carry a coupon id; only then are its slides put into sliders. The other headers
	 * need a present, non-empty list, so a present but empty list keeps its key while its header
	 * is hidden.
	 */
	private void setVisibility() {
		boolean isGiftVisible = loyaltyMan.isLoyaltyEnabled() && (loyaltyMan.getNewCustomerLoyalty() != null && loyaltyMan.getNewCustomerLoyalty().couponId != null
				|| loyaltyMan.getCustomerLoyalty() != null && loyaltyMan.getCustomerLoyalty().couponId != null);
		if (isGiftVisible) {
			sliders.put(GetSliderOffersRequest.TypeLoyalty.gift, loyaltyMan.getPromoForSliders());
		}
		headerGift.setVisible(isGiftVisible);
		headerNewOffers.setVisible(sliders.containsKey(GetSliderOffersRequest.Type.newOffers) && !sliders.get(GetSliderOffersRequest.Type.newOffers).isEmpty());
		headerPopular.setVisible(sliders.containsKey(GetSliderOffersRequest.Type.popular) && !sliders.get(GetSliderOffersRequest.Type.popular).isEmpty());
		headerHits.setVisible(sliders.containsKey(GetSliderOffersRequest.Type.hits) && !sliders.get(GetSliderOffersRequest.Type.hits).isEmpty());
	}

	/**
	 * Picks the first present key in the order gift, popular, new offers, hits and selects its
	 * header, returning false when none exist; a present but empty list still wins here.
	 */
	private boolean initStartedPage() {
		if (sliders.containsKey(GetSliderOffersRequest.TypeLoyalty.gift)) {
			currentPageType = GetSliderOffersRequest.TypeLoyalty.gift;
			headerGift.setSelected(true);
		} else if (sliders.containsKey(GetSliderOffersRequest.Type.popular)) {
			currentPageType = GetSliderOffersRequest.Type.popular;
			headerPopular.setSelected(true);
		} else if (sliders.containsKey(GetSliderOffersRequest.Type.newOffers)) {
			currentPageType = GetSliderOffersRequest.Type.newOffers;
			headerNewOffers.setSelected(true);
		} else if (sliders.containsKey(GetSliderOffersRequest.Type.hits)) {
			currentPageType = GetSliderOffersRequest.Type.hits;
			headerHits.setSelected(true);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * All header clicks go through changeTypeAndStart, which is also the path showNextSlide takes
	 * when it switches type via doClick.
	 */
	private void setListeners() {
		((UiButton) panel.getById(BTN_SCROLL_LEFT)).addActionListener(e -> showPrevSlide());

		((UiButton) panel.getById(BTN_SCROLL_RIGHT)).addActionListener(e -> showNextSlide());

		labelImage.addActionListener(e -> goToSaleItem());

		productName.addActionListener(e -> goToSaleItem());

		headerHits.addActionListener((e) -> changeTypeAndStart(GetSliderOffersRequest.Type.hits));
		headerPopular.addActionListener((e) -> changeTypeAndStart(GetSliderOffersRequest.Type.popular));
		headerNewOffers.addActionListener((e) -> changeTypeAndStart(GetSliderOffersRequest.Type.newOffers));
		headerGift.addActionListener((e) -> changeTypeAndStart(GetSliderOffersRequest.TypeLoyalty.gift));

		((UiButton) panel.getById(BTN_START_PURCHASING)).addActionListener((e) -> {
			navigator.navigateHome();
			hide();
		});

		// On each showing, re-renders the slide at current so the card matches the index that show
		// has just set.
		addComponentListener(new ComponentAdapter() {

			@Override
			public void componentShown(ComponentEvent e) {
				Main.logger.debug("Slider is shown");
				handleNextSlide(current);
			}

		});

		// A click that reaches the frame itself hides the screen.
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				hide();
			}
		});
	}

	/**
	 * The casts require the layout to give these ids these component types; the three row labels
	 * are found inside the loyalty panel, the rest from the root panel.
	 */
	private void initViews() {
		headerPopular = (UiToggleButton) panel.getById(BTN_POPULAR);
		headerNewOffers = (UiToggleButton) panel.getById(BTN_NEW_OFFERS);
		headerHits = (UiToggleButton) panel.getById(BTN_HITS);
		headerGift = (UiToggleButton) panel.getById(BTN_GIFT);
		panelLoyalty = ((TsoPanel) panel.getById(PNL_LOYALTY));
		panelMain = ((TsoPanel) panel.getById(PNL_MAIN));
		labelLoyalRow1 = (UiLabel) panelLoyalty.getById(LABEL_ROW_1);
		labelLoyalRow2 = (UiLabel) panelLoyalty.getById(LABEL_ROW_2);
		labelLoyalRow3 = (UiLabel) panelLoyalty.getById(LABEL_ROW_3);
		labelPrice = (UiLabel) panel.getById(LABEL_PRICE);
		labelQr = (UiLabel) panel.getById(LABEL_QR);
		labelImage = (UiLabel) panel.getById(LABEL_PICTURE);
		productName = (UiLabel) panel.getById(LABEL_PRODUCT_NAME);
		category = (UiLabel) panel.getById(LABEL_CATEGORY);
		labelImageCashBack = (UiLabel) panel.getById(LABEL_PICTURE_CASHBACK);
	}

	private void setBorderForButton(UiButton... buttons) {
		for (UiButton btn : buttons) {
			btn.setBorderPainted(true);
			btn.setBorder(CustomBordersFactory.createRoundBorder(Color.decode("#F2F2F2"), 15, 1));
		}
	}

	/**
	 * Registers the slide timer, then repeats initStartedPage's start-type choice and sets current
	 * to -1, so the showNextSlide inside changeTypeAndStart lands on slide 0. With no types at
	 * all, changeTypeAndStart does nothing.
	 */
	@Override
	public void show() {
		inactivityTimer.addTimer(5000, true, sliderMoverAction);

		if (sliders.containsKey(GetSliderOffersRequest.TypeLoyalty.gift)) {
			currentPageType = GetSliderOffersRequest.TypeLoyalty.gift;
			headerGift.setSelected(true);
		} else if (sliders.containsKey(GetSliderOffersRequest.Type.popular)) {
			currentPageType = GetSliderOffersRequest.Type.popular;
			headerPopular.setSelected(true);
		} else if (sliders.containsKey(GetSliderOffersRequest.Type.newOffers)) {
			currentPageType = GetSliderOffersRequest.Type.newOffers;
			headerNewOffers.setSelected(true);
		} else if (sliders.containsKey(GetSliderOffersRequest.Type.hits)) {
			currentPageType = GetSliderOffersRequest.Type.hits;
			headerHits.setSelected(true);
		}
		current = -1;

		currentySliderType = usedTypes.indexOf(currentPageType);
		changeTypeAndStart(currentPageType);

		super.show();
	}

	/**
	 * Unregisters the slide timer before hiding. The start-purchasing button, frame clicks,
	 * goToSaleItem and shopItemBarcodeRead all leave the screen through here.
	 */
	@Override
	public void hide() {
		if (inactivityTimer != null) {
			inactivityTimer.removeTimer(sliderMoverAction);
		}
		super.hide();
	}

	/**
	 * The guard tests the type being left, not the new one. Past it, the paging model is reset to
	 * page 0 with the new list's size, and showNextSlide steps from current. show and automatic
	 * switches set current to -1 first, so they start at slide 0; a header click keeps current
	 * from the previous type.
	 */
	private void changeTypeAndStart(GetSliderOffersRequest.SliderType type) {
		if (sliders.containsKey(currentPageType)) {
			currentPageType = type;
			sliderPaging.setPages(sliders.get(currentPageType).size());
			sliderPaging.fireModelChanged(ModelChangedEvent.CHANGED_DATA);
			showNextSlide();
		}
	}

	/**
	 * At the last index it does not wrap inside the type. Instead it moves currentySliderType one
	 * step round usedTypes, resets current to -1 and clicks that header, whose listener calls
	 * changeTypeAndStart and then this method again to show slide 0. With one used type, (0 + 1) %
	 * 1 = 0 clicks the same header again. Empty usedTypes stops at the last slide.
	 */
	public void showNextSlide() {
		if (sliders.containsKey(currentPageType)) {
			if (current == sliders.get(currentPageType).size() - 1) {
				if (usedTypes.isEmpty()) {
					return;
				}
				currentySliderType = (currentySliderType + 1) % usedTypes.size();
				currentPageType = usedTypes.get(currentySliderType);
				current = -1;
				if (currentPageType == GetSliderOffersRequest.Type.hits) {
					headerHits.doClick();
				} else if (currentPageType == GetSliderOffersRequest.Type.newOffers) {
					headerNewOffers.doClick();
				} else if (currentPageType == GetSliderOffersRequest.Type.popular) {
					headerPopular.doClick();
				} else if (currentPageType == GetSliderOffersRequest.TypeLoyalty.gift) {
					headerGift.doClick();
				}
				return;
			}
			// From -1 this gives 0; the modulo only matters when current is beyond the list.
			current = (current + 1) % sliders.get(currentPageType).size();
			handleNextSlide(current);
		}
	}

	public void showPrevSlide() {
		if (sliders.containsKey(currentPageType)) {
			// Adds size - 1 before the modulo so the index never goes negative: with 4 slides,
			// current 0 gives (0 + 3) % 4 = 3. Unlike showNextSlide, it never changes type.
			current = (current + sliders.get(currentPageType).size() - 1) % sliders.get(currentPageType).size();
			handleNextSlide(current);
		}
	}

	/**
	 * Hides first, which stops the timer, and opens the item only when the model holds full
	 * DtoShopItemDetails; anything else is ignored.
	 */
	private void goToSaleItem() {
		hide();
		DtoShopItem item = itemModel.getItemDetails();
		if (item instanceof DtoShopItemDetails) {
			ShopItemSkusManager.processDtoShopItem(((DtoShopItemDetails) item), false);
		}
	}

	/**
	 * Copies into a new HashMap, so the gift entry later put into sliders is added only to this
	 * screen's map.
	 */
	private void loadSliderInfo() throws TransactionException {
		sliders = new HashMap<>(contentMan.getSliders());
	}

	/**
	 * The slide is read at current, while nItem only feeds the paging event and the log; every
	 * caller passes current, so both agree. An empty list leaves the card unchanged.
	 */
	private void handleNextSlide(int nItem) {
		Main.logger.debug("handleNextSlide " + nItem);
		if (sliders.get(currentPageType).size() > 0) {
			SliderItem sliderItem = sliders.get(currentPageType).get(current);
			sliderPaging.pageFlip(new PageFlipEvent(productName, 0, nItem, sliders.get(currentPageType).size()));
			// проверка на карточку чтобы позиционироваться
			if (currentPageType == GetSliderOffersRequest.TypeLoyalty.gift) {
				panelLoyalty.setVisible(true);
				panelMain.setVisible(false);
				LoyaltySliderItem lsi = (LoyaltySliderItem) sliderItem;

				itemModel.setItemDetails(null, BigDecimal.ZERO);
				// Neither loyalty coupon set means a coupon slide: row 1 depends on isForNew, rows
				// 2 and 3 come from the coupon title and subheader, and the picture is the
				// coupon's product. Otherwise it is the cashback slide with the bonus captions and
				// a fixed icon, where a missing side gives a null caption.
				if (lsi.newCustomerLoyalty == null && lsi.customerLoyalty == null) {
					if (lsi.isForNew()) {
						labelLoyalRow1.setText(TextResources.getString("captions.gift.for.you.new"));
					} else {
						labelLoyalRow1.setText(TextResources.getString("captions.gift.for.you.regular"));
					}
					labelLoyalRow2.setText(lsi.getRow2());
					labelLoyalRow3.setText(lsi.getRow3());
					if (sliderItem.shopItem != null) {
						labelImageCashBack.setImageIcon(shopManager.getItemPicture(sliderItem.shopItem.getOfferId()));
					}
				} else {
					labelLoyalRow1.setText(TextResources.getString("captions.buyer.cashback"));
					labelLoyalRow2.setText(lsi.getCashBackForNew());
					labelLoyalRow3.setText(lsi.getCashBackForRegular());
					labelImageCashBack.setImageIcon(UiResources.getInstance().loadImage("icon_cashback_big"));

				}

			} else {
				// Product slides put the item in the model with quantity one so goToSaleItem can
				// open it; if no category is found, the previous category text stays.
				panelLoyalty.setVisible(false);
				panelMain.setVisible(true);
				labelPrice.setVisible(true);
				labelQr.setVisible(true);
				if (sliderItem.shopItem != null) {
					itemModel.setItemDetails(sliderItem.shopItem, BigDecimal.ONE);
					labelImage.setImageIcon(shopManager.getItemPicture(sliderItem.shopItem.getOfferId()));
					productName.setText(sliderItem.shopItem.getName());
					DtoShopCategory cat = shopManager.getCategory(sliderItem.shopItem.getCategory());
					if (cat != null) {
						String categoryName = cat.getName();
						category.setText(categoryName);
					}
				} else {
					// A slide with no shop item blanks the card and clears the model.
					itemModel.setItemDetails(null, BigDecimal.ZERO);
					labelImage.setImageIcon(null);
					productName.setText("");
					category.setText("");
				}
			}
			repaint();
		}
	}

	/**
	 * One slide: the shop item is fetched by offer id from ShopManager during construction, and
	 * the display code checks it for null before use.
	 */
	public static class SliderItem {
		protected boolean isForNew = false;
		private String validThru = null;

		public DtoShopItem shopItem;
		protected ShopManager shop;

		public SliderItem(String offerId, boolean isForNew, String validThru) {
			this(offerId);
			this.isForNew = isForNew;
			// Keeps the first ten characters, so a non-null value shorter than ten throws
			// StringIndexOutOfBoundsException.
			if (validThru != null) {
				this.validThru = validThru.substring(0, 10);
			}
		}

		public SliderItem(String offerId) {
			shop = Main.findService(ShopManager.class);
			shopItem = shop.getItemDetails(offerId);
		}

		public boolean isForNew() {
			return isForNew;
		}

		public String getValidThru() {
			return validThru;
		}

		public void setShopItem(DtoShopItem shopItem) {
			this.shopItem = shopItem;
		}
	}

	/**
	 * Gift-list slide of two kinds: a coupon slide built from CouponInfo, which sets ci, or a
	 * cashback slide built from the two loyalty coupons, which looks up an empty offer id. The row
	 * getters take their text from whichever of these is set.
	 */
	public static class LoyaltySliderItem extends SliderItem {
		CouponInfoResponse.CouponInfo ci;
		LoyaltySettingsResponse.Coupon newCustomerLoyalty;
		LoyaltySettingsResponse.Coupon customerLoyalty;
		/**
		 * Looked up once when the class is initialised, not per instance.
		 */
		private static LoyaltyManager loyaltyMan = Main.findService(LoyaltyManager.class);

		public LoyaltySliderItem(String offerId) {
			super(offerId);
			// Coupon products are shown as free by setting the looked-up item's price to zero.
			if (shopItem != null) {
				shopItem.setPrice(BigDecimal.ZERO);
			}
		}

		public LoyaltySliderItem(CouponInfoResponse.CouponInfo ci) {
			// offer_id is turned into a String by concatenation before the lookup.
			this(ci.offer_id + "");
			this.ci = ci;
		}

		public LoyaltySliderItem(LoyaltySettingsResponse.Coupon newCustomerLoyalty, LoyaltySettingsResponse.Coupon customerLoyalty) {
			this("");
			this.newCustomerLoyalty = newCustomerLoyalty;
			this.customerLoyalty = customerLoyalty;
		}

		public LoyaltySliderItem(CouponInfoResponse.CouponInfo couponInfo, boolean isForNew) {
			this(couponInfo);
			this.isForNew = isForNew;
		}

		public LoyaltySliderItem(String offerId, boolean isForNew, String validThru) {
			super(offerId, isForNew, validThru);
		}

		/**
		 * Prefers the regular-customer cashback text over the coupon subheader and returns an
		 * empty string when neither is set; getRow2 does the same with the new-customer text and
		 * the coupon title.
		 */
		public String getRow3() {
			if (customerLoyalty != null) {
				return TextResources.getString("sliders.cashback.for.existing") + loyaltyMan.getRegularCustomerBonus();
			} else if (ci != null) {
				return ci.subHeader;
			}

			return "";
		}

		public String getRow2() {
			if (newCustomerLoyalty != null) {
				return TextResources.getString("sliders.cashback.for.new") + " " + loyaltyMan.getNewCustomerBonus();
			} else if (ci != null) {
				return ci.title;
			}

			return "";
		}

		public String getRow1() {
			if (newCustomerLoyalty != null)
				return TextResources.getString("sliders.cashback.get");
			else if (ci != null)
				return TextResources.getString("sliders.gift.get");
			return "";
		}

		/**
		 * Returns null, not an empty string, when the matching coupon is missing, and
		 * handleNextSlide passes that straight to setText.
		 */
		public String getCashBackForNew() {
			if (newCustomerLoyalty != null) {
				return TextResources.getString("captions.cashback.for.new", loyaltyMan.getNewCustomerBonus());
			}
			return null;
		}

		public String getCashBackForRegular() {
			if (customerLoyalty != null) {
				return TextResources.getString("captions.cashback.for.regular", loyaltyMan.getRegularCustomerBonus());
			}
			return null;
		}
	}

	/**
	 * Drives the paging indicator: getCloneCount gives one cloned component per page, and
	 * updateComponentState enables only the one at the current index. A flip that changes the page
	 * count fires CHANGED_DATA, otherwise CHANGED_STATE; going from 5 to 3 pages fires data, while
	 * going from page 1 to 2 of 5 fires state.
	 */
	public static class SliderPagingModel extends DefaultUiModel implements ComponentsCloningModel, PageFlipListener {
		private int nPages = 1;
		private int nCurrentPage = 0;

		@Override
		public void pageFlip(PageFlipEvent e) {
			int oldPages = nPages;
			nPages = e.getTotalPages();
			nCurrentPage = e.getNewPage();
			if (oldPages != nPages)
				fireModelChanged(ModelChangedEvent.CHANGED_DATA);
			else
				fireModelChanged(ModelChangedEvent.CHANGED_STATE);

		}

		@Override
		public int getCloneCount() {
			return nPages;
		}

		@Override
		public void prepareComponent(int n, UiComponent component) {
			updateComponentState(n, component);
		}

		@Override
		public void updateComponentState(int n, UiComponent component) {
			((JComponent) component).setEnabled(n == nCurrentPage);
			((JComponent) component).repaint();
		}

		/**
		 * Resets to the first page without firing; the caller fires CHANGED_DATA afterwards.
		 */
		public void setPages(int nPages) {
			nCurrentPage = 0;
			this.nPages = nPages;
		}
	}

	/**
	 * Ignores a null item; otherwise hides the screen and opens the scanned item the same way
	 * goToSaleItem does.
	 */
	protected void shopItemBarcodeRead(String bc, DtoShopItemDetails item) {
		if (item != null) {
			item.setFullBarCode(item.getFullBarCode());
			item.setBarcode(item.getBarcode());
			hide();
			ShopItemSkusManager.processDtoShopItem(item, false);
		}
	}

	/**
	 * Counts the map's values, one list per slider type, not the slides inside those lists.
	 */
	public long getTotalItems() {
		if (sliders == null && sliders.isEmpty())
			return 0;
		return sliders.values().stream().count();
	}
}
