/*
 * Keeps the shopping basket behind the screens. The basket is a list of entries, each a catalogue
 * product, a free-amount custom item or a provider payment, plus an optional basket-wide discount.
 * Adding a product first checks whether alcohol is allowed, then asks for EGAIS code scans and
 * checks vending stock, and only then merges into an existing entry or appends a new one.
 * Quantity, discount and delete operations edit the same list and basket discount. Totals convert
 * each entry from its own currency through the currency manager and subtract discounts resolved
 * between item and basket. Every change fires a model event, and the nested quantity, amount and
 * icon models listen for it to refresh their text or to start and stop a pulsing icon.
 */
package net.garvetra.tso.ui.screens.models;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Timer;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.config.jaxb.main.XmlRunMode;
import net.garvetra.tso.config.jaxb.pays.XmlProvider;
import net.garvetra.tso.config.jaxb.pays.XmlProviderField;
import net.garvetra.tso.config.jaxb.ui.XmlLabel;
import net.garvetra.tso.core.AlcoholManager;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.VendingManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.shop.Discount;
import net.garvetra.tso.dto.AlcoholInfo;
import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.dto.ItemsSet;
import net.garvetra.tso.dto.OfferType;
import net.garvetra.tso.ui.ImagePulsator;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.model.UiModel;
import net.garvetra.tso.ui.model.UiPictureModel;
import net.garvetra.tso.ui.model.UiTextModel;
import net.garvetra.tso.ui.screens.dialogs.ScanEGAISDialog;

/**
 * A discount with a non-null getValue() is treated as absolute, and one without a value as
 * relative (percent-based); the discount methods below keep item discounts consistent with that
 * split.
 */
public class BasketModel extends DefaultUiModel implements UiModel {
	/**
	 * Items in this list can be of any BasketItem type. It makes stuff more flexible
	 * 
	 * */
	private List<BasketItem> items;
	private CurrencyManager currencyManager;
	private AlcoholManager alcoManager;
	private ShopManager shopManager;
	private VendingManager vendingManager;
	/**
	 * Null when there is no basket-wide discount. An absolute one excludes all item discounts,
	 * while a relative one can coexist with relative item discounts and competes with them by
	 * percentage.
	 */
	private Discount basketDiscount;


	/**
	 * Common view of entries that carry a quantity and a per-item discount; payment entries do not
	 * implement it, so discount and quantity logic skips them.
	 */
	public interface AbstractShopBasketItem
	{
		Discount getDiscount();
		
		void setQuantity(int quantity);
		
		boolean isAlcohol();
		
		void setDiscount(Discount discount);
		
		BigDecimal getTotalAmount();
		
		String getName();
		
		Currency getCurrency();
		
		BigDecimal getAmount();

		int getQuantity();

		/**
		 * Items have no comments by default
		 * @return null
		 */
		default String getComments() {return null;};

		
	}
	public List<BasketItem> getItems() { return items; }
	
	/**
	 * Builds a product-to-quantity set from catalogue entries only; custom and payment entries are
	 * left out.
	 */
	public ItemsSet getItemsSet()
	{
		ItemsSet result = new ItemsSet();
		for(BasketItem item : items) {
			if(item instanceof ShopBasketItem) {
				result.put(((ShopBasketItem)item).getShopItem(), ((ShopBasketItem)item).getQuantity());
			}
		}
		return result;
	}
	
	public static class ShopBasketItem extends BasketItem implements AbstractShopBasketItem
	{
		private DtoShopItem shopItem;
		private int quantity;
		/**
		 * EGAIS codes scanned when units of this product were added; addItem appends to this set,
		 * and the getter returns it directly.
		 */
		private Set<AlcoholInfo> alcoholCodes;
		private Discount discount;
				
		public ShopBasketItem(DtoShopItem shopItem, int quantity)
		{
			this(shopItem, quantity, null);
		}
		
		public ShopBasketItem(DtoShopItem shopItem, int quantity, Discount discount)
		{
			this.shopItem = shopItem;
			this.quantity = quantity;
			this.discount = discount;
			alcoholCodes = new HashSet<AlcoholInfo>();
		}
		
		public DtoShopItem getShopItem() { return shopItem; }
		
		@Override
		public int getQuantity() { return quantity; }

		@Override
		public String getName() { return shopItem.getName(); }

		@Override
		public BigDecimal getAmount() { return shopItem.getPrice(); }

		/**
		 * Currency.getInstance throws IllegalArgumentException if the product's currency string is
		 * not a known ISO 4217 code.
		 */
		public Currency getCurrency() { return Currency.getInstance(shopItem.getCurrency()); }

		public Set<AlcoholInfo> getAlcoholCodes() { return alcoholCodes; }
		
		@Override
		public BigDecimal getTotalAmount() {
			// Exact BigDecimal product with no rounding, for example price 49.90 and quantity 3
			// give 149.70.
			return shopItem.getPrice().multiply(new BigDecimal(quantity));
		}
		
		@Override
		public Discount getDiscount() {
			return discount;
		}
		
		@Override
		public void setDiscount(Discount d) {
			discount = d;
		}
		
		@Override
		public void setQuantity(int quantity) {
			this.quantity = quantity;
		}
		
		
		
            /**
             * Equality and hash depend only on the product, so two entries for the same product
             * with different quantities or codes compare equal, which also governs items.remove in
             * deleteItem.
             */
            @Override
            public int hashCode() {
                final int prime = 31;
                int result = 1;
                result = prime * result + ((shopItem == null) ? 0 : shopItem.hashCode());
                return result;
            }

            @Override
            public boolean equals(Object obj) {
                if (this == obj)
                    return true;
                if (obj == null)
                    return false;
                if (getClass() != obj.getClass())
                    return false;
                ShopBasketItem other = (ShopBasketItem) obj;
                if (shopItem == null) {
                    if (other.shopItem != null)
                        return false;
                } else if (!shopItem.equals(other.shopItem))
                    return false;
                return true;
            }

            public int getBuyers() { return shopItem.getBuyers(); }
		public String getOfferId() { return shopItem.getOfferId(); }
		public int getVotesPros() { return shopItem.getVotesPros(); }
		public int getVotesCons() { return shopItem.getVotesCons(); }
		public BigDecimal getOldPrice() { return shopItem.getOldPrice(); }

		@Override
		public boolean isAlcohol()
		{
			// True only for the alcohol_products offer type; setItemQuantity relies on this to
			// leave such entries unchanged.
			return shopItem.getOfferType() == OfferType.alcohol_products;
		}
	}
	
	
	
	public static class CustomBasketItem extends BasketItem implements AbstractShopBasketItem
	{
		private String name;
		private Currency currency;
		private BigDecimal amount;
		private int quantity;
		private Discount discount;
		private String comments;

		
		/**
		 * The first argument is stored as the item's comments, while the name always comes from
		 * the custom-item caption; quantity starts at 1 with no discount.
		 */
		public CustomBasketItem(String comments, Currency currency, BigDecimal amount)
		{
			this.name = TextResources.getString("captions.custom_item");
			this.currency = currency;
			this.amount = amount;
			this.quantity = 1;
			this.comments = comments;
		}
		
		@Override
		public String getName() { return name; }

		@Override
		public String getComments() {
			return comments;
		}

		@Override
		public Currency getCurrency() { return currency; }

		@Override
		public BigDecimal getAmount() { return amount; }

		@Override
		public BigDecimal getTotalAmount() {
			return amount.multiply(new BigDecimal(quantity));
		}

		@Override
		public int getQuantity() { return quantity; }

		@Override
		public Discount getDiscount() { return discount; }

		@Override
		public void setDiscount(Discount d) { discount = d; }

		@Override
		public boolean isAlcohol() { return false; }

		@Override
		public void setQuantity(int quantity) { this.quantity = quantity; }
		
	}
	
	/**
	 * Payment entry with no quantity or discount: getTotalQuantity counts it as one, and the
	 * discount methods ignore it.
	 */
	public static class PayBasketItem extends BasketItem
	{
		private XmlProvider provider;
		private Map<XmlProviderField, String> fields;
		private BigDecimal amount;
		private BigDecimal commission;
		private boolean commissionAdded;
		
		public PayBasketItem(XmlProvider provider, Map<XmlProviderField, String> fields,
				BigDecimal amount, BigDecimal commission, boolean commissionAdded)
		{
			this.provider = provider;
			this.fields = fields;
			this.amount = amount;
			this.commission = commission;
			this.commissionAdded = commissionAdded;
		}
		
		@Override
		public Currency getCurrency()
		{
			return Currency.getInstance(provider.getCurrency());
		}

		@Override
		public BigDecimal getTotalAmount()
		{
			// The total is the amount alone; the commission is summed separately by
			// getTotalCommission.
			return amount;
		}

		public Map<XmlProviderField, String> getFields() {
			return fields;
		}

		public XmlProvider getProvider() {
			return provider;
		}

		public BigDecimal getAmount() {
			return amount;
		}

		public BigDecimal getCommission() {
			return commission;
		}

		public boolean isCommissionAdded() {
			return commissionAdded;
		}
		
	}
	
	
	public static abstract class BasketItem
	{
		public abstract Currency getCurrency();
		public abstract BigDecimal getTotalAmount();
	}
	
	/**
	 * Services are looked up once here and reused by every total and check below.
	 */
	public BasketModel()
	{
		items = new ArrayList<BasketItem> ();
		currencyManager = Main.findService(CurrencyManager.class);
		alcoManager = Main.findService(AlcoholManager.class);
		shopManager = Main.findService(ShopManager.class);
		vendingManager = Main.findService(VendingManager.class);
	}
	
	public void clear()
	{
		items.clear();
		basketDiscount = null;
		// Fires with bit 1 set, which the icon model needs in order to stop its animation on an
		// empty basket.
		fireModelChanged(1);
	}
	
	public Discount getBasketDiscount()
	{
		return basketDiscount;
	}
	
	public void setBasketDiscount(Discount discount)
	{
		basketDiscount = discount;
		
		if(discount != null) {
			// An absolute basket discount replaces all per-item discounts, so every item discount
			// is cleared.
			if(discount.getValue() != null) {//Absolute discount
				for(BasketItem i : items) {
					if(i instanceof AbstractShopBasketItem) {
						((AbstractShopBasketItem)i).setDiscount(null);
					}
				}
			} else {
				// A relative basket discount drops only absolute item discounts, so relative ones
				// stay and are compared by percentage in the totals.
				for(BasketItem i : items) {//Relative discount
					if(i instanceof AbstractShopBasketItem) {
						if(((AbstractShopBasketItem)i).getDiscount() != null && ((AbstractShopBasketItem)i).getDiscount().getValue() != null) {
							((AbstractShopBasketItem)i).setDiscount(null);
						}
					}
				}
			}
		}
		fireModelChanged(1);
	}
	
	public void setItemDiscount(AbstractShopBasketItem item, Discount discount)
	{
		// If either the new item discount or the current basket discount is absolute, they cannot
		// coexist, so the basket discount is dropped; passing a null discount always keeps it.
		if(basketDiscount != null && discount != null && (discount.getValue() != null || basketDiscount.getValue() != null)) {
			basketDiscount = null;
		}
		
		for(BasketItem i : items) {
			// Identity match: the discount is set only when this exact entry is in the basket, but
			// the change event fires either way.
			if(i == item) {
				item.setDiscount(discount);
				break;
			}
		}
		fireModelChanged(1);
	}
	
	/**
	 * Shop and custom entries add their quantity and payments add one each, for example product
	 * x3, custom x1 and one payment give 5.
	 */
	public int getTotalQuantity()
	{
		int n = 0;
		for(BasketItem i : items) {
			if(i instanceof AbstractShopBasketItem) {
				n += ((AbstractShopBasketItem)i).getQuantity();
			} else {
				n++;
			}
		}
		return n;
	}
	
	

	public int getItemQuantity(DtoShopItem item) {
		for(BasketItem i : items) {
			// Matches products with DtoShopItem.equals, whereas addItem merges entries by product
			// id.
			if(i instanceof ShopBasketItem && ((ShopBasketItem)i).getShopItem().equals(item)) {
				return ((ShopBasketItem)i).getQuantity();
			}
		}
		return 0;
	}
	
	public BigDecimal getTotalAmount(Currency currency)
	{
		BigDecimal value = BigDecimal.ZERO;
		for(BasketItem i : items) {
			// Each entry, payments included, is converted into the requested currency before
			// summing.
			BigDecimal n = currencyManager.convert(i.getCurrency(), currency, i.getTotalAmount());
			value = value.add(n);
		}
		return value.subtract(getTotalDiscount(currency));
	}
	
	
	public BigDecimal getTotalDiscount(Currency currency)
	{
		// An absolute basket discount is the whole discount; its value is held in the main
		// currency and converted to the requested one.
		if(basketDiscount != null && basketDiscount.getValue() != null) {
			return currencyManager.convert(getDefaultCurrency(), currency, basketDiscount.getValue());
		} else {
			BigDecimal total = BigDecimal.ZERO;
			for(BasketItem i : items) {
				if(i instanceof AbstractShopBasketItem) {
					Discount d = ((AbstractShopBasketItem)i).getDiscount();
					
					if(d != null) {
						Discount best = d;
						
						if(d.getValue() != null) {
							// An absolute item discount alongside a relative basket discount makes
							// the whole discount zero, cutting the loop short.
							if(basketDiscount != null) return BigDecimal.ZERO;
							total = total.add(d.getValue());
						} else {
							// The higher percentage wins and a tie keeps the item's discount. For
							// example, item 5% and basket 10% on an item total of 200 add
							// basketDiscount.calculate(200).
							if(basketDiscount != null && basketDiscount.getPercents().intValue() > d.getPercents().intValue()) {
								best = basketDiscount;
							}
							total = total.add(best.calculate(i.getTotalAmount()));
						}
					} else if(basketDiscount != null) {
						total = total.add(basketDiscount.calculate(i.getTotalAmount()));
					}
				}
			}
			// The accumulated sum is treated as main-currency money and converted once at the end.
			return currencyManager.convert(getDefaultCurrency(), currency, total);
		}
	}
	
	
	
	/**
	 * Sums product and custom entries only, without payments and with no discount subtracted.
	 */
	public BigDecimal getTotalShopAmount(Currency currency)
	{
		BigDecimal value = BigDecimal.ZERO;
		for(BasketItem i : items) {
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
	
	public Currency getDefaultCurrency()
	{
		return currencyManager.getMainCurrency();
	}
	
	public Set<AlcoholInfo> getAlcoholCodes()
	{
		Set<AlcoholInfo> res = new HashSet<AlcoholInfo>();
		for(BasketItem i : items) {
			if(i instanceof ShopBasketItem) {
				res.addAll(((ShopBasketItem)i).getAlcoholCodes());
			}
		}
		return res;
	}
	
	/**
	 * Запросить коды ЕГАИС для покупки пользователем 
	 * @param shopItem		алкогольный товар
	 * @param quantity		кол-во единиц
	 * @return		список кодов в том случае, если пользователь нажал "ок", или NULL – отказался покупать. Товар может быть не алкогольным – в этом случае вернется пустой список
	 */
	private Set<AlcoholInfo> addAlcoholItems(DtoShopItem shopItem, int quantity)
	{
		if(shopItem.getOfferType().isAlcohol()) {
			final Set<AlcoholInfo> existingCodes = getAlcoholCodes();
			// The checker compares each scanned code against codes already held in the basket,
			// which are gathered before the dialog opens.
			ScanEGAISDialog dlg = new ScanEGAISDialog(quantity, new ScanEGAISDialog.EgaisUniquityChecker(){
				@Override
				public boolean checkEgaisAlreadyExists(String code) {
					for(AlcoholInfo i : existingCodes) {
						if(i.getBarcode().equals(code)) {
							return true;
						}
					}
					return false;
				}
			});
			
			// The dialog result is cast to a set of code strings; null means the user declined.
			Set<String> _alcoCodes = (Set<String>) dlg.showModal();
			
			//- no codes from the dialog: the purchase is cancelled
			if(_alcoCodes == null) {
				return null;
			}
			
			//- map EGAIS codes to the item's first barcode
			final Set<AlcoholInfo> alcoInfos = new HashSet<AlcoholInfo>();
			for(String code : _alcoCodes) {
				// The barcode list is fetched for each code; a product without barcodes gets an
				// empty string instead.
				List<String> ean = shopManager.getItemBarcodes(shopItem); 
				alcoInfos.add(new AlcoholInfo(code, ean.isEmpty() ? "" : ean.get(0), shopItem.getPrice(), null));
			}
			return alcoInfos;

		} else {
			// A non-alcohol product yields an empty set rather than null, so the caller can tell
			// it apart from a cancellation.
			return new HashSet<>();
		}
	}

	/**
	 * Steps run in order: alcohol permission, code scanning (cancel aborts), vending stock, then
	 * merge or append. If the stock check fails, the codes already scanned are discarded.
	 */
	public void addItem(DtoShopItem shopItem, int quantity)
	{
		if(shopItem.getOfferType().isAlcohol() && !alcoManager.isAlcoholAllowed()) {
			MessageBox.show(TextResources.getString("captions.error"), TextResources.getString("msg.alcohol_disabled"), BoxButton.ok);
			return;
		}

		
		Set<AlcoholInfo> alcoCodes = addAlcoholItems(shopItem, quantity);
		if(alcoCodes == null) return;
		
		if(vendingManager.isVendingEnabled()) {
			//check if items are available in vending
			int available = vendingManager.countAvailableItems(shopItem);
			// Stock must cover what is already in the basket plus the new units, for example 5
			// available, 3 held and 3 requested is refused because 6 > 5.
			if(available < getItemQuantity(shopItem) + quantity) {
				MessageBox.show(TextResources.getString("captions.sorry"), TextResources.getString("msg.vending.not_enough", shopItem.getName(), available), BoxButton.ok);
				return;
			} 
		}
		
		ShopBasketItem item = null;
		for(BasketItem i : items) {
			if(i instanceof ShopBasketItem) {
				// Merges by product id, so adding the same product again raises that entry's
				// quantity instead of adding a second entry.
				if(((ShopBasketItem)i).getShopItem().getId().equals(shopItem.getId())) {
					item =(ShopBasketItem) i;
					break;
				}
			}
		}
		boolean added = item == null;
		if(item != null) {
			item.quantity += quantity;
		} else {
			items.add(item = new ShopBasketItem(shopItem, quantity));
		}
		
		// New codes are added to the merged or new entry; for non-alcohol products the set is
		// empty.
		item.getAlcoholCodes().addAll(alcoCodes);
		
		// 16 marks a newly added basket entry
		fireModelChanged(1 | (added ? 16 : 0));
	}
	
	
	public void addCustomItem(String name, Currency currency, BigDecimal amount)
	{
		items.add(new CustomBasketItem(name, currency, amount));
		
		fireModelChanged(1);
	}
	
	public void addPayment(XmlProvider provider, Map<XmlProviderField, String> fieldValues, BigDecimal amount, BigDecimal commission, boolean commissionAdded)
	{
		items.add(new PayBasketItem(provider, fieldValues, amount, commission, commissionAdded));
		fireModelChanged(1);
	}
	
	public BigDecimal getPayCommission(PayBasketItem item, Currency currency)
	{
		// The commission is stored in the provider's currency and converted to the requested one.
		return currencyManager.convert(Currency.getInstance(item.provider.getCurrency()), currency, item.getCommission());
	}
	
	public BigDecimal getTotalCommission(Currency currency)
	{
		BigDecimal commission = BigDecimal.ZERO;
		for(BasketItem item : items) {
			if(item instanceof PayBasketItem) {
				commission = commission.add(currencyManager.convert(Currency.getInstance(((PayBasketItem)item).provider.getCurrency()), currency, ((PayBasketItem)item).getCommission()));
			}
		}
		return commission;
	}

	/**
	 * Resolves a single entry's discount in the same way getTotalDiscount does, except that here
	 * the item's discount wins only with a strictly higher percentage, so a tie uses the basket's.
	 */
	public BigDecimal calcItemDiscount(AbstractShopBasketItem item)
	{
		if(basketDiscount != null || item.getDiscount() != null) {
			if(basketDiscount != null) {
				if(basketDiscount.getValue() != null) {
					// An absolute basket discount is not spread over items, so each item shows
					// zero.
					return BigDecimal.ZERO;
				} else {
					if(item.getDiscount() != null) {
						if(item.getDiscount().getValue() != null) {
							return BigDecimal.ZERO;
						} else {
							if(item.getDiscount().getPercents().intValue() > basketDiscount.getPercents().intValue()) {
								return item.getDiscount().calculate(item.getTotalAmount());
							} else {
								return basketDiscount.calculate(item.getTotalAmount());
							}
						}
					} else {
						return basketDiscount.calculate(item.getTotalAmount());
					}
				}
			} else {
				return item.getDiscount().calculate(item.getTotalAmount());
			}
		} else {
			return BigDecimal.ZERO;
		}
	}	
	
	public int getItemQuantity(AbstractShopBasketItem item)
	{
		return item.getQuantity();
	}
	
	
	public void setItemQuantity(AbstractShopBasketItem item, int quantity)
	{
		// Alcohol entries keep their quantity, because their scanned codes were collected for that
		// count.
		if(item.isAlcohol()) return;
		
		if(vendingManager.isVendingEnabled()) {
			int currentQuantity = getItemQuantity(item);
			// Only increases to catalogue entries are checked, and stock is compared with the new
			// total quantity rather than with the difference.
			if(quantity > currentQuantity && item instanceof ShopBasketItem) {
				int available = vendingManager.countAvailableItems(((ShopBasketItem) item).getShopItem());
				if(available < quantity) {
					MessageBox.show(TextResources.getString("captions.sorry"), TextResources.getString("msg.vending.not_enough", item.getName(), available), BoxButton.ok);
					return;
				}
			}
		}
		
		boolean basketReset = false;
		
		// Lowering a quantity clears an absolute basket discount, while a relative one stays.
		if(item.getQuantity() > quantity) {
			if(basketDiscount != null && basketDiscount.getValue() != null) {
				basketDiscount = null;
				basketReset = true;
			}
		}
		
		item.setQuantity(quantity); 
		// Fires 1 when the basket discount was reset and 2 otherwise; the icon model reacts only
		// to bit 1.
		fireModelChanged(basketReset ? 1 : 2);
	}
	
	public void deleteItem(BasketItem item)
	{
		// Removal uses equals, so for products the first entry of the same product is removed.
		items.remove(item);
		// Any removal clears an absolute basket discount, while a relative one is kept.
		if(basketDiscount != null && basketDiscount.getValue() != null) {
			basketDiscount = null;
		}
		fireModelChanged(1);
	}
	
	
	
	public boolean isEmpty()
	{
		return items.isEmpty();
	}
	
	/**
	 * Forwards every basket event unchanged and builds its caption on each getText call from the
	 * current item count.
	 */
	public static class QuantityModel extends DefaultUiModel implements UiTextModel, ModelDataListener
	{
		private BasketModel model;
		
		public QuantityModel(BasketModel model)
		{
			this.model = model;
			model.addModelDataListener(this);
		}

		@Override
		public void modelDataChanged(ModelChangedEvent e)
		{
			fireModelChanged(e.getWhatChanged());
		}
		
		@Override
		public String getText()
		{
			if(model.items.isEmpty()) {
				return TextResources.getString("captions.basket_empty");
			} else {
				return TextResources.getString("captions.in_basket_n_goods", model.getTotalQuantity());
			}
		}
	}
	
	
	public static class AmountModel extends DefaultUiModel implements UiTextModel, ModelDataListener
	{
		private BasketModel model;
		private String text;

		public AmountModel(BasketModel model)
		{
			text = "";
			this.model = model;
			model.addModelDataListener(this);
		}
		
		@Override
		public void modelDataChanged(ModelChangedEvent e)
		{
			// The text is cached at event time in the main currency, so it stays empty until the
			// first basket event after construction.
			if(model.items.isEmpty()) {
				text = "";
			} else {
				// Uses the default locale's currency format, switched to the main currency.
				NumberFormat fmt = NumberFormat.getCurrencyInstance();
				fmt.setCurrency(model.currencyManager.getMainCurrency());
				text = TextResources.getString("captions.in_basket_amount", fmt.format(model.getTotalAmount(model.currencyManager.getMainCurrency())));
			}
			fireModelChanged(e.getWhatChanged());
		}

		@Override
		public String getText()
		{
			return text;
		}
	}

	
	public static class BasketIconModel extends DefaultUiModel implements UiPictureModel, ModelDataListener, ActionListener
	{
		private BasketModel basketModel;
		private int animationStep;
		private BufferedImage currentImage;
		private Timer timer;
		private ImagePulsator pulsator;
		private PosConfiguration config;
		
		private static final int FPS = 12;
		private static final double PULSES_PER_SECOND = 0.5;
		private static final double AMPLITUDE = 0.7;
		
		public BasketIconModel(BasketModel basketModel)
		{
			this.basketModel = basketModel;
			config = Main.findService(PosConfiguration.class);
			basketModel.addModelDataListener(this);
			
			// The third argument is FPS / PULSES_PER_SECOND = 12 / 0.5 = 24 frames; frame 0 is
			// shown until the animation starts.
			pulsator = new ImagePulsator(
					UiResources.getInstance().loadImage(((XmlLabel) UiResources.getPanel("app.header").findElement("basket.icon")).getIconName()),
					AMPLITUDE, (int) (FPS / PULSES_PER_SECOND));
			currentImage = pulsator.getImage(0);
		}
		
		@Override
		public void modelDataChanged(ModelChangedEvent e)
		{
			// Reacts only in kiosk run mode and only to events with bit 1 set, so quantity-only
			// events (2) leave the icon alone.
			if(config.getRunMode() == XmlRunMode.kiosk && (e.getWhatChanged() & 1) != 0) {
				if(basketModel.isEmpty()) {
					if(timer != null) {
						timer.stop();
						timer = null;
					}
					animationStep = 0;
					currentImage = pulsator.getImage(0);
					fireAnimation();
				} else if(timer == null) {
					timer = new Timer(1000 / FPS, this);
					timer.start();
				}
			}
		}

		@Override
		public BufferedImage getPicture()
		{
			return currentImage;
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			// The step count keeps growing and is passed to the pulsator as is; emptying the
			// basket resets it to 0.
			animationStep++;
			currentImage = pulsator.getImage(animationStep);
			fireAnimation();
		}
	}

}
