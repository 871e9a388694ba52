/*
 * Keeps the basket for the UI: an ordered list of shop, custom and payment lines, along with order
 * numbers, the basket discount, coupon and loyalty bonus state, and a cart id and session id that
 * are renewed on clear. addItem runs a chain of checks before it merges the quantity into a
 * matching line or appends a new one. For a new variant line it also registers combo models and
 * popups. Totals convert each line into the requested currency and then subtract getTotalDiscount,
 * which reconciles the basket-wide discount with per-line discounts. Most mutators fire a model
 * change and then call the temp order manager. The nested models listen to this basket, or to the
 * abandoned-carts model, to refresh the amount, discount, header and icon.
 */
package net.garvetra.tso.ui.screens.models;

import java.awt.image.BufferedImage;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.swing.JLayeredPane;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.config.jaxb.pays.XmlProvider;
import net.garvetra.tso.config.jaxb.pays.XmlProviderField;
import net.garvetra.tso.config.jaxb.ui.XmlPopupPanel;
import net.garvetra.tso.core.AlcoholManager;
import net.garvetra.tso.core.CoffeeMaker;
import net.garvetra.tso.core.CofixTransactionManager;
import net.garvetra.tso.core.CreateTempOrderManager;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.LoyaltyManager;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.Models;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.core.ShopItemSkusManager;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.SoftDrinksManager;
import net.garvetra.tso.core.TeaStationManager;
import net.garvetra.tso.core.VendingManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.resp.CouponInfoResponse;
import net.garvetra.tso.core.server.resp.OrderStatusResponse;
import net.garvetra.tso.core.shop.Discount;
import net.garvetra.tso.core.utils.ProductSkuDataHelper;
import net.garvetra.tso.dto.AlcoholInfo;
import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.dto.DtoShopItemDetails;
import net.garvetra.tso.dto.DtoShopItemSku;
import net.garvetra.tso.dto.ItemsSet;
import net.garvetra.tso.hw.coffee.drivers.CommonMDBCoffee;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.TsoPopupPanel;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.model.UiModel;
import net.garvetra.tso.ui.model.UiPictureModel;
import net.garvetra.tso.ui.model.UiTextModel;
import net.garvetra.tso.ui.model.UiVisibilityModel;
import net.garvetra.tso.ui.screens.BaseScreen;
import net.garvetra.tso.ui.screens.ShopItemFavoritesScreen;
import net.garvetra.tso.ui.screens.context.PayBasketContext;
import net.garvetra.tso.ui.screens.dialogs.CoffeeItemAddedDialog;
import net.garvetra.tso.ui.screens.dialogs.ScanDataMatrixDialog;
import net.garvetra.tso.ui.screens.dialogs.ScanEGAISDialog;
import net.garvetra.tso.ui.screens.models.basket.items.AbstractShopBasketItem;
import net.garvetra.tso.ui.screens.models.basket.items.CustomBasketItem;
import net.garvetra.tso.ui.screens.models.basket.items.PayBasketItem;
import net.garvetra.tso.ui.screens.models.basket.items.ShopBasketItem;
import net.garvetra.tso.ui.utils.CheckPaymentAndGo;

public class BasketModel extends DefaultUiModel implements UiModel, UiVisibilityModel {
	
	public int cartNumber = -1;
	private boolean isAlienOrder = false;
	private String orderNumber = null, shortNumber = null, longNumber = null;
	
	/**
	 * Kept in insertion order, and getItems hands out this live list. updateItemsFromServer
	 * replaces it with a new list in the server's order, so any reference taken earlier no longer
	 * reflects the basket.
	 */
	protected List<AbstractShopBasketItem> items = new ArrayList<>();
	/**
	 * Either a fixed amount (getValue non-null) or a percent discount. A fixed basket discount
	 * excludes every item discount, while a percent one competes with item percents line by line.
	 */
	protected Discount basketDiscount;
	/**
	 * Subtracted only by AmountForPayModel. clear resets it only when loyalty is enabled.
	 */
	private BigDecimal bonusAmount = BigDecimal.ZERO;
	private boolean isOwnCup = false;
	/**
	 * Set by addItem when a coffee is added and the configured coffee maker is MDB. Reset by
	 * clear.
	 */
	private boolean isMDBCoffeeInCart = false;
	
	private CurrencyManager currencyManager;
	@UiAutowire
	private AlcoholManager alcoManager;
	@UiAutowire
	private ShopManager shopManager;
	@UiAutowire
	private VendingManager vendingManager;
	@UiAutowire
	private CoffeeMaker coffeeMaker;
	@UiAutowire
	private PosConfiguration config;
	@UiAutowire
	private LoyaltyManager loyaltyManger;
	@UiAutowire
	private CreateTempOrderManager clientDiscountManager;
	@UiAutowire
	private ScreenNavigator navi;
	
	@UiAutowire
	private CofixTransactionManager cofixMan;
	
	@UiAutowire
	private SoftDrinksManager softDrinksManager;
	
	@UiAutowire
	private TeaStationManager teaStationManager;
	
	/**
	 * Millisecond timestamp taken at construction and again on every clear.
	 */
	protected long cartId;
	private CouponInfoResponse.CouponInfo currentCouponUsed = null;
	
	private OrderStatusResponse.Client client;
	private OrderStatusResponse.OrderInfo orderInfo;
	
	private boolean isCouponAdded = false;
	public boolean isAuthorized = false; 
	
	/**
	 * A fresh random UUID at construction and on every clear, so each basket session gets its own
	 * id.
	 */
	private UUID sessionId;
	
	public BasketModel() {
		sessionId = UUID.randomUUID();
		setCartId(new Date().getTime());
		// Fetched directly from the service registry rather than through @UiAutowire, so the
		// constructor itself fills it in.
		this.currencyManager = Main.findService(CurrencyManager.class);
	}

	public List<AbstractShopBasketItem> getItems() {
		return items;
	}
	
	/**
	 * Only ShopBasketItem lines go into the set. Custom and payment lines are skipped.
	 */
	public ItemsSet getItemsSet() {
		ItemsSet result = new ItemsSet();
		for (AbstractShopBasketItem item : items) {
			if(item instanceof ShopBasketItem) {
				result.addItem(((ShopBasketItem) item).getShopItem(), ((ShopBasketItem) item).getQuantity());
			}
		}
		return result;
	}

	@Override
	public String toString() {
		return "BasketModel [orderNumber=" + orderNumber + ", items=" + items + ", getTotalAmount()=" + getTotalAmount() + "]";
	}

	@Override
	public void addModelDataListener(ModelDataListener listener) {
		super.addModelDataListener(listener);
	}
	
	public void clear() {
		isAlienOrder = false;
		setOrderNumber(null);
		setShortNumber(null);
		setLongNumber(null);
		// Runs before items.clear(). It needs each line's variant id to remove the popups and
		// models that addItem registered for that variant.
		for (AbstractShopBasketItem item : items) {
			if(item instanceof ShopBasketItem && ((ShopBasketItem) item).getVariantId() != null) {
				ProductSkuDataHelper.clearUnusedPopupsAndModels(((ShopBasketItem) item).getVariantId());
			}
		}
		items.clear();
		basketDiscount = null;
		isAuthorized = false;
		setCartId(new Date().getTime());
		// The cast assumes the model registered under this name is a BasketAbandonedCartsModel.
		// Nulling its text and firing makes HeaderNameModel fall back to the default basket
		// caption.
		BasketAbandonedCartsModel abandonedBasket = (BasketAbandonedCartsModel) MainFrame.findModel("basket.abandoned.carts");
		abandonedBasket.text = null;
		abandonedBasket.fireModelChanged(ModelChangedEvent.CHANGED_DATA);
		fireModelChanged(ModelChangedEvent.CHANGED_DATA);
		Models.findModel(ShopItemModel.CharacteristicModel.class).modelDataChanged(null);
		if(config.isYourselfService())
			Models.findModel(ShopItemFavoritesScreen.ShopItemFavoritesModel.class).clearFavorites();
		// Loyalty client, bonus and coupon state are reset only when loyalty is enabled. Otherwise
		// they survive the clear.
		if(loyaltyManger.isLoyaltyEnabled()) {
			loyaltyManger.setCurrentClient(null, false);
			bonusAmount = BigDecimal.ZERO;
			currentCouponUsed = null;
			isCouponAdded = false;
		}
		// Lets the temp order manager recalculate against the now empty basket.
		clientDiscountManager.actionPerformed(null);
		isOwnCup = false;
		if(isMDBCoffeeInCart && !items.isEmpty()) {
			((CommonMDBCoffee) coffeeMaker.getCoffeeMachine()).cancelSelection();
		}
		isMDBCoffeeInCart = false;
		// The refund request is sent before the session is cleared, while the transaction data is
		// still held.
		if(cofixMan.isEnabled() && cofixMan.acceptedQR) {
			cofixMan.sendOrderRefundRequest();
			cofixMan.clearSession();
		}
		sessionId = UUID.randomUUID();
		BaseScreen.currentScannedItem = null;
	}
	
	// BASKET DISCOUNT, DISCOUNT ON ONE ITEM OR MUTUAL EXCLUSION handle //
	public Discount getBasketDiscount() {
		return basketDiscount;
	}
	
	/**
	 * True for any non-zero total discount, negative included. DiscountModel.isVisible, by
	 * contrast, needs a positive one.
	 */
	@Override
	public boolean isVisible() {
		return getTotalDiscount(CurrencyManager.getMainCurrency()).compareTo(BigDecimal.ZERO) != 0;
	}
	
	/**
	 * A fixed basket discount removes every item discount. A percent basket discount removes only
	 * fixed-value item discounts and leaves item percents to compete in getTotalDiscount. Passing
	 * null just drops the basket discount, and listeners are notified in every case.
	 */
	public void setBasketDiscount(Discount discount) {
		basketDiscount = discount;
		if(discount != null) {
			//for basket sum discount
			if(discount.getValue() != null) {
				for(AbstractShopBasketItem i : items) {
					i.setDiscount(null);
				}
				
			} else {
			//for basket percent discount	
				for(AbstractShopBasketItem i : items) {
					if(i.getDiscount() != null && i.getDiscount().getValue() != null) {
						i.setDiscount(null);
						continue;
					} 
				}
			}
		}
		
		fireModelChanged(ModelChangedEvent.CHANGED_DATA);
	}
	
	/**
	 * If both discounts are present and either one is a fixed amount, the basket discount is
	 * dropped, because fixed amounts never combine. A null item discount leaves the basket
	 * discount in place. The discount is set only when the item is found in the list by identity.
	 */
	public void setItemDiscount(AbstractShopBasketItem item, Discount discount) {
		if (basketDiscount != null && discount != null) {
			if (discount.getValue() != null || basketDiscount.getValue() != null) {
				basketDiscount = null;
			}
		}
		for (AbstractShopBasketItem i : items) {
			if (i == item) {
				item.setDiscount(discount);
				break;
			}
		}
		fireModelChanged(ModelChangedEvent.CHANGED_DATA);
	}
	
	
	/**
	 * Sums every line, custom and payment lines included, as a double. BasketIconModel uses this
	 * sum to decide between the empty and full icons.
	 */
	public double getTotalQuantity() {
		double n = 0;
		for(AbstractShopBasketItem i : items)
			n += i.getQuantity().doubleValue();
		return n;
	}
	
	/**
	 * Returns the quantity of the first matching shop line only. Lines of the same item that were
	 * split by variant, price or cell number are not added together. Returns zero when nothing
	 * matches.
	 */
	public BigDecimal getItemQuantity(DtoShopItem item) {
		for(AbstractShopBasketItem i : items) {
			if(i instanceof ShopBasketItem && ((ShopBasketItem) i).getShopItem().equals(item)) {
				return ((ShopBasketItem) i).getQuantity();
			}			
		}
		return BigDecimal.ZERO;
	}
	
	public BigDecimal getTotalAmount() {
		return getTotalAmount(CurrencyManager.getMainCurrency());
	}
	
	/**
	 * Each line is converted from its own currency before summing. Example: lines of 100 and 50
	 * with getTotalDiscount returning 15 give 135.
	 */
	public BigDecimal getTotalAmount(Currency currency) {
		BigDecimal value = BigDecimal.ZERO;
		for(AbstractShopBasketItem i : items) {
			BigDecimal n = currencyManager.convert(i.getCurrency(), currency, i.getTotalAmount());
			value = value.add(n);
		}
		return value.subtract(getTotalDiscount(currency));
	}
	
	public Currency getDefaultCurrency() {
		return CurrencyManager.getMainCurrency();
	}
	
	//make discount for item price considering baset discount
	public BigDecimal getTotalDiscount(Currency currency) {
		if (basketDiscount != null && basketDiscount.getValue() != null) {
			return currencyManager.convert(getDefaultCurrency(), currency, basketDiscount.getValue());
		}
		BigDecimal total = BigDecimal.ZERO;
		for (AbstractShopBasketItem i : items) {
			Discount d = i.getDiscount();
			if (d != null) {
				if (d.getValue() == null) {
					Discount best = d;
					if (basketDiscount != null
							&& basketDiscount.getPercents().intValue() > d.getPercents().intValue()) {
						best = basketDiscount;
					}
					total = total.add(best.calculate(i.getTotalAmount()));
				} else {
					if (basketDiscount != null)
						return BigDecimal.ZERO;
					total = total.add(d.getValue());
				}
				continue;
			}
			if (basketDiscount != null) {
				total = total.add(basketDiscount.calculate(i.getTotalAmount()));
			}
		}
		// Item values and calculate results are summed as main-currency amounts and converted only
		// once, here.
		return currencyManager.convert(getDefaultCurrency(), currency, total);
	}
	
	/**
	 * Leaves out PayBasketItem lines and subtracts no discount, so the result is the gross value
	 * of goods and custom lines.
	 */
	public BigDecimal getTotalShopAmount(Currency currency) {
		BigDecimal value = BigDecimal.ZERO;
		for(AbstractShopBasketItem i : items) {			
			//if it's shop or custom item count it to shop amount as payment shouldn't be included
			if(i instanceof ShopBasketItem) {
				BigDecimal n = currencyManager.convert(i.getCurrency(), currency, i.getTotalAmount());
				value = value.add(n);
			} else if(i instanceof CustomBasketItem) {
				BigDecimal n = currencyManager.convert(i.getCurrency(), currency, i.getTotalAmount());
				value = value.add(n);
			}
		}
		return value;
	}
	
	/**
	 * The union of the scanned alcohol codes over all shop lines. Duplicates collapse according to
	 * AlcoholInfo equality.
	 */
	public Set<AlcoholInfo> getAlcoholCodes() {
		Set<AlcoholInfo> res = new HashSet<>();
		for(AbstractShopBasketItem i : items) {			
			if(i instanceof ShopBasketItem) {
				res.addAll(((ShopBasketItem)i).getAlcoholCodes());
			}
		}
		return res;
	}
	
	/**
	 * Returns null when the scan dialog is dismissed, which makes addItem abort. Returns an empty
	 * set for non-alcohol items. The checker rejects any barcode already held by a line in the
	 * basket.
	 */
	private Set<AlcoholInfo> addAlcoholItems(DtoShopItem shopItem, BigDecimal quantity) {
		if(shopItem.getOfferType().isAlcohol()) {		
			Set<AlcoholInfo> existingCodes = getAlcoholCodes();
			
			// The dialog is sized by the quantity as a double and returns its result untyped, so
			// the cast to Set<String> is unchecked.
			Set<String> alcoCodes = (Set<String>) new ScanEGAISDialog(quantity.doubleValue(), new ScanEGAISDialog.EgaisUniquityChecker() {
				@Override
				public boolean checkEgaisAlreadyExists(String code) {
					for(AlcoholInfo i : existingCodes) {
						if(i.getBarcode().equals(code))
							return true; 
					}
					return false;
				}
			}).showModal();
			
			if(alcoCodes == null)
				return null;

			//filling pack info
			Set<AlcoholInfo> alcoInfos = new HashSet<>();
			for(String code : alcoCodes) {
				List<String> ean = shopManager.getItemBarcodes(shopItem);
				// Each code is paired with the item's first EAN, or with an empty string if it has
				// none, and with the item's current price.
				alcoInfos.add(new AlcoholInfo(code, ean.isEmpty() ? "" : ean.get(0), shopItem.getPrice(), null));
			}
			
			return alcoInfos;
		}
		//add empty Alcohole Info in case it's not alco item 
		return new HashSet<>();
	}
	
	/**
	 * Both branches add the item with the coupon. The first coupon also records itself here, but
	 * addItem records the coupon again whenever it creates a new line.
	 */
	public void addClientCoupon(DtoShopItemDetails shopItem, BigDecimal quantity, CouponInfoResponse.CouponInfo coupon) {
		if(!isCouponAdded) {
			currentCouponUsed = coupon;
			isCouponAdded = true;
			addItem(shopItem, quantity, coupon);
		} else {
			addItem(shopItem, quantity, coupon);
		}
	}
	
		public int addItem(DtoShopItemDetails shopItem, BigDecimal quantity) {
			return addItem(shopItem, quantity, null); 
		}
	
		/**
		 * Returns -1 when the item is refused or a dialog is cancelled, 1 when the quantity is
		 * merged into an existing line, and 0 when a new line is appended. Each refusal returns
		 * before the basket is changed.
		 */
		public int addItem(DtoShopItemDetails shopItem, BigDecimal quantity, CouponInfoResponse.CouponInfo coupon) {
		// The last scanned item is marked but has no extra mark yet, so a data matrix scan is
		// requested instead of adding anything.
		if ((BaseScreen.currentScannedItem != null && BaseScreen.currentScannedItem.isMarked()) 
				&& BaseScreen.currentScannedItem.getExtraMark() == null) {
			new ScanDataMatrixDialog().showModal();
			return -1;
		}
		
		if (shopItem.getOfferType().isAlcohol() && !alcoManager.isAlcoholAllowed()) {
			MessageBox.show(
					TextResources.getString("captions.error"),
					TextResources.getString("msg.alcohol_disabled"),
					BoxButton.getBtnOk());
			return -1;
		}
		
		// This rule is configurable: when it is on, any coffee line in the basket blocks a second
		// coffee.
		if(config.isOnlyOneCoffeeInCart() && !items.isEmpty()) {
			if(coffeeMaker.isCoffee(shopItem)) {
				if(items.stream().filter(it -> coffeeMaker.isCoffee(it.getShopItem())).count() > 0){
					MessageBox.show(
							TextResources.getString("captions.error"),
							TextResources.getString("msg.only_one_item"),
							BoxButton.getBtnOk());
					return -1;
				}
			}
		}
		
		// Only one soft drink line is allowed, whatever the configuration.
		if(!items.isEmpty() && softDrinksManager.isSoftDrink(shopItem)) {
			if(items.stream().filter(it -> softDrinksManager.isSoftDrink(it.getShopItem())).count() > 0){
				MessageBox.show(
						TextResources.getString("captions.error"),
						TextResources.getString("msg.only_one_softdrink"),
						BoxButton.getBtnOk());
				return -1;
			}
		}
		
		// Parsed as (coffee added while a soft drink is present) or (soft drink added while a
		// coffee is present). The two kinds never share a basket.
		if((!items.isEmpty() && coffeeMaker.isCoffee(shopItem)) && items.stream().filter(it -> softDrinksManager.isSoftDrink(it.getShopItem())).count() > 0
				|| softDrinksManager.isSoftDrink(shopItem) && items.stream().filter(it -> coffeeMaker.isCoffee(it.getShopItem())).count() > 0){
			MessageBox.show(
					TextResources.getString("captions.error"),
					TextResources.getString("msg.whether_softdrink_or_coffee"),
					BoxButton.getBtnOk());
			return -1;
		}
		
		Set<AlcoholInfo> alcoCodes = addAlcoholItems(shopItem, quantity);
		if(alcoCodes == null) {
			return -1;
		}
		//drink vending machines check
		if(vendingManager.isVendingEnabled() && !coffeeMaker.isCoffee(shopItem)) {
			int available = vendingManager.countAvailableItems(shopItem);
			
			if(available < getItemQuantity(shopItem).add(quantity).intValue()) {
				MessageBox.show(
						TextResources.getString("captions.sorry"),
						TextResources.getString("msg.vending.not_enough", shopItem.getName(),
								available),
						BoxButton.getBtnOk());
				return -1;
			}
		}
		
		ShopBasketItem item = null;
		boolean isVariant = false;
		// -1 stays as the line's original sku id for items that have no variant.
		Integer variantId = -1; // for full_cart_view and edit cart
		
		if(shopItem.getVariant() != null) {
			isVariant = true;
			variantId = shopItem.getVariant().getId();			
		}
		
		//we set first combo point on main screen as default one for not variant items
		if(!isVariant) {
			// A plain item gets its default sku written into the passed object, so from here on it
			// is treated as a variant line.
			DtoShopItemSku defVariant = ShopItemSkusManager.getDefaultSku(shopItem);
			if(defVariant != null) {
				shopItem.setVariant(defVariant);
				variantId = defVariant.getId();
				isVariant = true;
			}
		}
		
		//use the first item EAN as its barcode
		List<String> barcodes = shopManager.getItemBarcodes(shopItem);
		// This also changes the caller's object: its barcode becomes the first EAN.
		if(!barcodes.isEmpty()) {
			shopItem.setBarcode(barcodes.get(0));
		}
		
		// A zero-priced item is refused once any coupon-offer line is present.
		for(AbstractShopBasketItem i : items) {
			if(i instanceof ShopBasketItem) {
				ShopBasketItem sbi = (ShopBasketItem) i;
				if(isZeroPrice(shopItem.getPrice()) && sbi.isCouponOffer()) {
					return -1;
				}
			}
		}
		
		// A line matches when it has the same id (and the same variant id for variant lines),
		// equal non-zero prices on both sides, and no extra mark. BigDecimal.equals also compares
		// scale, so 1.0 and 1.00 end up on separate lines. Zero-priced items never merge.
		for (AbstractShopBasketItem i : items) {
			if (!(i instanceof ShopBasketItem)) {
				continue;
			}
			
			ShopBasketItem sbi = (ShopBasketItem) i;
			if(isVariant) {							//we compare item prices to count in different sized coffee
				if(sbi.getShopItem().getId().equals(shopItem.getId()) && variantId.equals(sbi.getVariantId()) 
						&& !isZeroPrice(sbi.getShopItem().getPrice()) && !isZeroPrice(shopItem.getPrice())
						&& sbi.getShopItem().getPrice().equals(shopItem.getPrice())
						&& sbi.getItemDetails().getExtraMark() == null) {
					//only for items with variants (always different) using id
					item = (ShopBasketItem)i;
					break;
				}
			} else {
				if(sbi.getShopItem().getId().equals(shopItem.getId()) 
						&& !isZeroPrice(sbi.getShopItem().getPrice()) && !isZeroPrice(shopItem.getPrice())
						&& sbi.getShopItem().getPrice().equals(shopItem.getPrice())
						&& sbi.getItemDetails().getExtraMark() == null) {
					item = (ShopBasketItem)i;
					break;
				}
			}
		}
		
		//add new item if we put same item with new cellnum
		if(item != null && shopItem.getCellNumber() != null && !shopItem.getCellNumber().equals(item.getItemDetails().getCellNumber())) {
			item = null;
		}
		
		int result = 0;
		if(item != null) {
			result = 1;
			item.setQuantity(item.getQuantity().add(quantity));						
		} else {
			//creating combo-boxes only for new items in cart
			if(isVariant) {
				// One list model and one popup are made for each variant option, numbered from 1.
				// Their keys are built from the variant id and that number, and the popup is glued
				// to the combo with the same number.
				int count = shopItem.getVariant().getVariantOptions().size();
				//making count of combo boxes and putting them in models for whole session
				for (int i = 1; i <= count; i++) {
					Models.getModels().put(variantId + "_" + "basket.shopItem.skus" + i, new ShopItemSkusListModel());
					try {
						JAXBContext jaxbContext = JAXBContext.newInstance(XmlPopupPanel.class);
						Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
						XmlPopupPanel popupPanel = (XmlPopupPanel) jaxbUnmarshaller.unmarshal(
								new StringReader("<popup id=\"" + variantId + "_" + "popup.basket.shopItem.skus"+i+"\" "
										+ "layout=\"fill, ins 0\" "
										+ "noInsets=\"true\" "
										+ "background=\"bg_shop_text\" "
										+ "hideOnOutClick=\"true\"" + 
										"\tglue=\"basket.skus.combo"+i+"\" gluePoint=\"leftBottom\" popupPoint=\"leftTop\" glueSize=\"width\" "
										+ "maxHeight=\"50%\">" + 
										"\t<scroller layout=\"fill, ins 0\" constraint=\"grow\" scrollerWidth=\"4\" scrollerColor=\"#000000\" scrollerAlfa=\"20\" wheel=\"true\">" + 
										"\t\t<clonePanel layout=\"fill, ins 0, gap 0\" model=\""+variantId+"_basket.shopItem.skus"+i+"\" constraint=\"grow\">" + 
										"\t\t\t<label font=\"shop.cats\" background=\"bg_cat_name\" constraint=\"growx, wrap\" hAlign=\"left\"/>" + 
										"\t\t</clonePanel>" + 
										"\t</scroller></popup>"));
										popupPanel.setConstantsResolver(UiResources.getCurrentScheme());
										TsoPopupPanel tsoPanel = new TsoPopupPanel(popupPanel); // this popup same for all cloneItem and cloneLabel in every basket entry
										tsoPanel.setVisible(false);
										MainFrame.getInstance().getLayeredPane().add(tsoPanel, JLayeredPane.PALETTE_LAYER);
										MainFrame.getInstance().getPopups().put(tsoPanel.getId(), tsoPanel);
					} catch (JAXBException e) {
						e.printStackTrace();
					}
				}
			}
			items.add(item = new ShopBasketItem(shopItem, quantity));
			// The coupon is applied only when a new line is created. A merged quantity does not
			// carry the token.
			if(coupon != null) {
				isCouponAdded = true;
				currentCouponUsed = coupon;
				item.setCouponToken(coupon.merchantToken);
				item.setCouponOffer(true);
			}
			item.setOriginalSkuId(variantId);
		}
		
		//ask about own cup for self-service drinks on non-MDB coffee makers
		if(config.isYourselfService() && (coffeeMaker.isCoffee(shopItem) || softDrinksManager.isSoftDrink(shopItem) || teaStationManager.isTea(shopItem)) && !config.getCoffeeMaker().isMDB())
			isOwnCup = CoffeeItemAddedDialog.getCoffeeItemAddedDialog(shopItem).showModal();
		if(coffeeMaker.isCoffee(shopItem) && config.getCoffeeMaker().isMDB()) {
			isMDBCoffeeInCart = true;
		}
		// Codes are appended to the line's own set, so a merged line collects the codes from every
		// scan.
		item.getAlcoholCodes().addAll(alcoCodes);
		fireModelChanged(ModelChangedEvent.CHANGED_DATA);
		// Bit 16 (a new line) comes in an event of its own, as several listeners match code 1 exactly.
		if (result == 0)
			fireModelChanged(ModelChangedEvent.SCROLL_LAST);
		// Runs after the events, so the temp order manager sees the updated basket.
		clientDiscountManager.actionPerformed(null);
		return result;
	}
	
	private static boolean isZeroPrice(BigDecimal price) {
		// Null is not zero. signum treats 0 and 0.00 alike, unlike equals.
		return price != null && price.signum() == 0;
	}
	
	/**
	 * Custom lines skip every check and never merge with other lines.
	 */
	public void addCustomItem(String name, Currency currency, BigDecimal amount) {
		CustomBasketItem item = new CustomBasketItem(name, currency, amount);
		items.add(item);
		fireModelChanged(ModelChangedEvent.CHANGED_DATA);
		clientDiscountManager.actionPerformed(null);
	}
	
	public void addCustomItem(CustomBasketItem item) {
		items.add(item);
		fireModelChanged(ModelChangedEvent.CHANGED_DATA);
		clientDiscountManager.actionPerformed(null);
	}
	
	public void addPayment(XmlProvider provider, Map<XmlProviderField, String> fieldValues, BigDecimal amount, BigDecimal commission, boolean commissionAdded) {
		PayBasketItem item = new PayBasketItem(provider, fieldValues, amount, commission, commissionAdded);
		items.add(item);
		fireModelChanged(ModelChangedEvent.CHANGED_DATA);
		clientDiscountManager.actionPerformed(null);
	}
	
	public BigDecimal getPayCommission(PayBasketItem item, Currency currency) {
		// The provider's currency code is turned into a Currency. Currency.getInstance throws
		// IllegalArgumentException for an unknown code.
		return currencyManager.convert(Currency.getInstance(item.provider.getCurrency()), currency, item.getCommission());
	}
	
	public BigDecimal getTotalCommission(Currency currency) {
		BigDecimal commission = BigDecimal.ZERO;
		for(AbstractShopBasketItem item : items) {
			if(item instanceof PayBasketItem)
				commission = commission.add(currencyManager.convert(Currency.getInstance(((PayBasketItem)item).provider.getCurrency()), currency, ((PayBasketItem)item).getCommission()));
		}
		return commission;
	}

	//get discount applying basket-wide discount and overriding it by a bigger percent item discount
	public BigDecimal calcItemDiscount(AbstractShopBasketItem item) {
		// Mirrors getTotalDiscount for one line, but returns zero for a fixed-value item discount
		// whenever a basket discount exists. Example: basket 10% and item 15% uses the item's
		// discount. Basket 10% and item 10% uses the basket's, because only a strictly bigger item
		// percent wins.
		if(basketDiscount == null && item.getDiscount() == null)
			return BigDecimal.ZERO;
		if(basketDiscount != null) {
			if(basketDiscount.getValue() != null)
				// basket has fixed-value discount, item can't be also discounted
				return BigDecimal.ZERO;
			else {
				if(item.getDiscount() != null) {
					if(item.getDiscount().getValue() != null)
						return BigDecimal.ZERO; // item has fixed-value discount
					else if(item.getDiscount().getPercents().intValue() > basketDiscount.getPercents().intValue())
						return item.getDiscount().calculate(item.getTotalAmount()); //item has bigger percent discount - apply it
					else
						return basketDiscount.calculate(item.getTotalAmount());
				} else {
					return basketDiscount.calculate(item.getTotalAmount());
				}
			}
		} else
			return item.getDiscount().calculate(item.getTotalAmount());
	}
	
	public BigDecimal getItemQuantity(AbstractShopBasketItem item) {
		return item.getQuantity();
	}
	
	public void setItemQuantity(AbstractShopBasketItem item, BigDecimal quantity) {		
		//quantity of alco items can't be changed here
		if(item.isAlcohol())
			return;
		
		// Stock is checked only when the quantity grows, and it is compared against the whole new
		// quantity, not just the increase.
		if(vendingManager.isVendingEnabled() && !coffeeMaker.isCoffee(item.getShopItem())) {
			BigDecimal currentQuantity = getItemQuantity(item);
			if(quantity.doubleValue() > currentQuantity.doubleValue()) {
				int available = vendingManager.countAvailableItems(((ShopBasketItem)item).getShopItem());
				
				if(available < quantity.intValue()) {
					MessageBox.show(
							TextResources.getString("captions.sorry"),
							TextResources.getString("msg.vending.not_enough", item.getName(),
									available),
							BoxButton.getBtnOk());
					return;
				}
			}
		}
		boolean basketReset = false;
		// Lowering a quantity drops a fixed basket discount, and the reset is reported through a
		// different event code.
		if(item.getQuantity().doubleValue() > quantity.doubleValue() && basketDiscount != null && basketDiscount.getValue() != null) {
			basketDiscount = null;
			basketReset = true;
		}
		item.setQuantity(quantity);
		// A soft drink is clamped back to one unit after the quantity is set, and the user is told
		// why.
		if(softDrinksManager.isSoftDrink(item.getShopItem()) && BigDecimal.ONE.compareTo(quantity) < 0) {
			item.setQuantity(BigDecimal.ONE);
			MessageBox.show(
					TextResources.getString("captions.error"),
					TextResources.getString("msg.only_one_softdrink"),
					BoxButton.getBtnOk());
		}
		fireModelChanged(basketReset ? 1 : 2);
		clientDiscountManager.actionPerformed(null);
	}
	
	public void deleteItem(AbstractShopBasketItem item) {
		if(item == null)
			return;
		// Forgets the last scanned item if it belongs to the removed line, so a later add or
		// payment does not ask for its data matrix.
		if(BaseScreen.currentScannedItem != null && BaseScreen.currentScannedItem.equals(item.getShopItem())) {
			BaseScreen.currentScannedItem = null;
		}
		items.remove(item);
		if(basketDiscount != null && basketDiscount.getValue() != null) {
			basketDiscount = null;
		}	
		// Removing a coupon line frees the coupon slot, so a coupon can be added again.
		if(item.getCouponToken() != null) {
			currentCouponUsed = null;
			isCouponAdded = false;
		}
				
		if(coffeeMaker.isCoffee(item.getShopItem()) && coffeeMaker.isMDB())
			((CommonMDBCoffee)coffeeMaker.getCoffeeMachine()).cancelSelection();
		// Deleting the last line resets the whole basket through clear and then returns to the
		// home screen. Otherwise the recalculation runs only when card client ID is in use.
		if(items.size() == 0) {
			clear();
			navi.navigateHome();
		} else {
			fireModelChanged(ModelChangedEvent.CHANGED_DATA);
			if(config.isUseCardClientID()) {
				clientDiscountManager.actionPerformed(null);
			}
		}
	}
	
	/**
	 * An empty product list clears the basket. Otherwise the list is rebuilt in the server's
	 * order: each product takes the first local line with the same offer id and overwrites its
	 * quantity and price. Local lines that no product matches are dropped, and products without a
	 * local line are ignored.
	 */
	public void updateItemsFromServer(List<OrderStatusResponse.Product> products) {
		if(products.size() == 0) {
			clear();
			Main.findService(CreateTempOrderManager.class).actionPerformed(null);
		} else {
			List<AbstractShopBasketItem> tempItems = new ArrayList<AbstractShopBasketItem>();
			for (OrderStatusResponse.Product product : products) {
				for(AbstractShopBasketItem sbi : items) {
					if(sbi.getShopOfferId().equals(product.offer_id)) {
						sbi.setQuantity(product.quantity);
						sbi.setPrice(new BigDecimal(product.price));
						tempItems.add(sbi);
						break;
					}
				}
			}
			items = tempItems;
			fireModelChanged(ModelChangedEvent.CHANGED_DATA);
			System.out.println("End to update a cart");
		}
	}
	
	/**
	 * Shows the main-currency total minus the raw bonus amount, or "0" for an empty basket. It
	 * reads the basket's fields directly on every change event.
	 */
	public static class AmountForPayModel extends DefaultUiModel implements UiTextModel, ModelDataListener {
		protected BasketModel model;
		protected String text = "0";
		protected NumberFormat fmt = CurrencyManager.getPriceFormater(CurrencyManager.getMainCurrency());
		
		public AmountForPayModel(BasketModel model) {
			super();
			this.model = model;
			model.addModelDataListener(this);
		}

		@Override
		public void modelDataChanged(ModelChangedEvent e) {
			if(model.items.isEmpty())
				text = "0";
			else
				text = fmt.format(model.getTotalAmount(CurrencyManager.getMainCurrency()).subtract(model.bonusAmount));
			fireModelChanged(ModelChangedEvent.CHANGED_DATA);
		}

		@Override
		public String getText() {
			return text;
		}		
	}
	
	/**
	 * Forwards the incoming event's code rather than always sending CHANGED_DATA. It is visible
	 * only for a positive total discount.
	 */
	public static class DiscountModel extends DefaultUiModel implements UiTextModel, ModelDataListener, UiVisibilityModel {
		protected BasketModel model;
		protected Currency currency = CurrencyManager.getMainCurrency();
		
		private String text = "";
		NumberFormat fmt = CurrencyManager.getCurrencyFormat(CurrencyManager.getMainCurrency());
		
		public DiscountModel(BasketModel model) {
			super();
			this.model = model;
			model.addModelDataListener(this);
		}

		@Override
		public void modelDataChanged(ModelChangedEvent e) {
			if(model.items.isEmpty())
				text = "";
			else
				text = fmt.format(model.getTotalDiscount(CurrencyManager.getMainCurrency()));
			fireModelChanged(e.getWhatChanged());
		}

		@Override
		public String getText() {
			return text;
		}
		
		public boolean isVisible() {
			return model.getTotalDiscount(currency).compareTo(BigDecimal.ZERO) > 0;
		}
	}
	
	/**
	 * Listens to the abandoned-carts model, not to the basket. Its text is the abandoned cart
	 * caption, or the basket caption plus a trailing space when that caption is null.
	 */
	public static class HeaderNameModel extends DefaultUiModel implements UiTextModel, ModelDataListener {
		String text = TextResources.getString("captions.basket") + " ";
		BasketAbandonedCartsModel abandonedModel;
		
		public HeaderNameModel(BasketAbandonedCartsModel abandonedModel) {
			super();
			this.abandonedModel = abandonedModel;
			abandonedModel.addModelDataListener(this);
		}

		@Override
		public void modelDataChanged(ModelChangedEvent e) {
			if(abandonedModel.text != null)
				text = abandonedModel.text;
			else
				text = TextResources.getString("captions.basket") + " ";
			fireModelChanged(ModelChangedEvent.CHANGED_DATA);
		}

		@Override
		public String getText() {
			return text;
		}
		
	}
	
	/**
	 * Both images are loaded once in the constructor. The full icon shows whenever the total
	 * quantity is above zero, which custom and payment lines also count towards.
	 */
	public static class BasketIconModel extends DefaultUiModel implements UiPictureModel, ModelDataListener {
		private BasketModel basketModel;
		private BufferedImage currentImage;
		private BufferedImage emptyBasketImage;
		private BufferedImage fullBasketImage;
		
		public BasketIconModel(BasketModel basketModel) {
			super();
			this.basketModel = basketModel;
			basketModel.addModelDataListener(this);
			currentImage = emptyBasketImage = UiResources.getInstance().loadImage("icon_shopping_cart_empty");
			fullBasketImage = UiResources.getInstance().loadImage("icon_shopping_cart_full");
		}

		@Override
		public void modelDataChanged(ModelChangedEvent e) {
			if(basketModel.getTotalQuantity() > 0)
				currentImage = fullBasketImage;
			else
				currentImage = emptyBasketImage;
			fireModelChanged(e.getWhatChanged());
		}

		@Override
		public BufferedImage getPicture() {
			return currentImage;
		}	
	}

	/**
	 * Returns the first line whose shop item is equal to the given one, or null.
	 */
	public AbstractShopBasketItem getShopItem(DtoShopItem shopItem) {
		for(AbstractShopBasketItem i : items) {
			if(i.getShopItem().equals(shopItem))
				return i;
		}
		return null;
	}
	
	public boolean isOwnCup() {
		return isOwnCup;
	}

	public long getCartId() {
		return cartId;
	}

	public void setCartId(long cartId) {
		this.cartId = cartId;
	}
	
	public UUID getSessionId() {
		return this.sessionId;
	}	
 
	public OrderStatusResponse.Client getClient() {
		return client;
	}

	public OrderStatusResponse.OrderInfo getOrderInfo() {
		return orderInfo;
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}

	public boolean isMDBCoffeeInCart() {
		return isMDBCoffeeInCart;
	}

	public BigDecimal getBonusAmount() {
		// Only the returned value is rounded, half-even to the main currency's fraction digits.
		// Example with 2 digits: 12.345 becomes 12.34 and 12.355 becomes 12.36. The stored value
		// keeps its full scale.
		return bonusAmount.setScale(CurrencyManager.getMainCurrency().getDefaultFractionDigits(), RoundingMode.HALF_EVEN);
	}
	
	public void processPayment() {
		// Makes the same data matrix check as addItem before payment. An empty basket does
		// nothing.
		if ((BaseScreen.currentScannedItem != null && BaseScreen.currentScannedItem.isMarked()) 
				&& BaseScreen.currentScannedItem.getExtraMark() == null) {
			new ScanDataMatrixDialog().showModal();
			return;
		}//come to pay
		if(!isEmpty()) {
				CheckPaymentAndGo.goPayment(new PayBasketContext(this));
		}
	}

	public void setClient(OrderStatusResponse.Client client) {
		this.client = client;
	}
	
	public void setOrderInfo(OrderStatusResponse.OrderInfo orderInfo) {
		this.orderInfo = orderInfo;
	}

	public void setBonusAmount(BigDecimal bonusAmount) {
		this.bonusAmount = bonusAmount;
	}
	public String getOrderNumber() {
		return orderNumber;
	}

	public void setOrderNumber(String orderNumber) {
		this.orderNumber = orderNumber;
	}

	public String getShortNumber() {
		return shortNumber;
	}

	public void setShortNumber(String shortNumber) {
		this.shortNumber = shortNumber;
	}

	public String getLongNumber() {
		return longNumber;
	}

	public void setLongNumber(String longNumber) {
		this.longNumber = longNumber;
	}

	public boolean isCouponAdded() {
		return isCouponAdded;
	}
	
	/**
	 * Notifies listeners, unlike setCurrentCouponUsed, which only stores the value.
	 */
	public void setCouponAdded(boolean isCouponAdded) {
		this.isCouponAdded = isCouponAdded;
		fireModelChanged(ModelChangedEvent.CHANGED_DATA);
	}

	public boolean isAlienOrder() {
		return isAlienOrder;
	}

	public void setAlienOrder(boolean isAlienOrder) {
		this.isAlienOrder = isAlienOrder;
	}

	public CouponInfoResponse.CouponInfo getCurrentCouponUsed() {
		return currentCouponUsed;
	}
	
	public void setCurrentCouponUsed(CouponInfoResponse.CouponInfo currentCouponUsed) {
		this.currentCouponUsed = currentCouponUsed;
	}

}
