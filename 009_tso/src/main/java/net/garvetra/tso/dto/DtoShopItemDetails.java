/*
 * Holds the full details of one shop offer shown to a customer, and works out its displayed price
 * and volume from an optional variant and a list of attached nested items. The constructor passes
 * the common fields to DtoShopItem, stores the texts and decides once whether the offer is a drink
 * by asking the coffee, soft drink and tea managers. setNestedProducts must run before nested
 * items count: it fixes the base cost in subPrice and sums the nested quantities per unit, and
 * getPrice, getWeight and getWeightName read those results. NestedShopItem keeps each attached
 * item's step size, bounds and chosen quantity.
 */
package net.garvetra.tso.dto;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.garvetra.tso.Main;
import net.garvetra.tso.core.CoffeeMaker;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.SoftDrinksManager;
import net.garvetra.tso.core.TeaStationManager;

public class DtoShopItemDetails extends DtoShopItem implements Cloneable {

	/*
	 * Статические ссылки на менеджеры напитков, используются для определения типа товара
	 */
	public static CoffeeMaker coffeeMaker = Main.findService(CoffeeMaker.class);
	public static SoftDrinksManager softDrinks = Main.findService(SoftDrinksManager.class);
	public static TeaStationManager teaDrinks = Main.findService(TeaStationManager.class);
	
	/** Детальное описание sku товара */
	private String description;
    
    /** Краткое описание информации часто задаваемые вопросы */
	private String faqInfo;
    
    /** Краткое описание технологии приготовления */
	private String techInfo;
    
    /** Внешняя ссылка на выбранный товар */
	private String url;

	/** Ссылка на видеообзор */
	private String urlVideoReview;
	
	/** Базовая стоимость товара без вложенных товаров */
	private BigDecimal subPrice = null;
	
	/** Все возможные параметры выбранного товара */
	private List<DtoShopItemParamValues> paramValues;
	
	/**
	 * Starts empty rather than null, so getWeight falls back to the superclass until a list is
	 * set; setNestedProducts may still store null here.
	 */
	private List<NestedShopItem> nestedProducts = new ArrayList<>();
	/**
	 * Total original quantity of the nested items for each unit type, rebuilt only by
	 * recalculateWeights.
	 */
	private Map<String, BigDecimal> weights = new HashMap<>();
	/**
	 * Set only by the full constructor; getWeight and getWeightName use nested volumes only when
	 * it is true.
	 */
	private boolean isDrink = false;
	
	/**
	 * Built once when the class loads, from the main currency; NestedShopItem.getFullPrice formats
	 * with it.
	 */
	private static NumberFormat formatter = CurrencyManager.getCurrencyFormat(CurrencyManager.getMainCurrency());
	
	public DtoShopItemDetails() {
	}

	/**
	 * Подготовка информации о выбранном товаре до показа его на экране клиента
	 * */
	public DtoShopItemDetails(
			final String id,
			final String offerId,
			final String category, 
			final String name,
			final int pictures, 
			final BigDecimal price,
			final BigDecimal oldPrice, 
			final String currency,
			final String vendor,
			final String description,
			final String conditions, 
			final boolean pickup, 
			final boolean delivery,
			final BigDecimal localDeliveryCost,
			final OfferType offerType,
			final String shopOfferId,
			final String url
			,int taxId
			,final String faqInfo			
			,final String urlVideoReview
			,final int skuId
			,final Boolean isDefaultSku
			,final Double skuPrice
			,final String skuArticle
			,final Double weight
			,final boolean isWeight
			,final String weightName
			,final Integer microwavePower
			,final Integer microwaveTime
			,final boolean isMarked
			,final Integer gcodeChannel
			,final Integer gcodeVolume
			,final String gcode
			,final boolean isFree
			,final double quantityMin
			,final double quantityMax
			,final double ratio			
			,final List<DtoShopItemParamValues> paramValues
			,final String techInfo
			,final String fullBarcode
			,final String barcode
			) {
		super(id, offerId, category, name, pictures, price, oldPrice, 
				currency, offerType, shopOfferId, taxId,weight,isWeight,weightName
				,microwavePower, microwaveTime,isMarked,gcodeChannel,gcodeVolume,gcode
				,isFree,fullBarcode,barcode
				);
		this.description = description;
		this.paramValues = paramValues;
		// Empty strings for these four text and link fields become null, so callers need to test
		// only for null; description is stored as given.
		this.url = "".equals(url)?null:url;
		this.urlVideoReview = "".equals(urlVideoReview)?null:urlVideoReview;
		this.faqInfo = "".equals(faqInfo)?null:faqInfo;
		this.techInfo = "".equals(techInfo)?null:techInfo;
		// Computed once, after all fields are assigned, because each manager receives this object;
		// nothing updates it later.
		isDrink = coffeeMaker.isCoffee(this) || softDrinks.isSoftDrink(this) || teaDrinks.isTea(this);

		// A skuId of 0 means no variant. Any other value needs a non-null skuPrice, because it is
		// unboxed. BigDecimal.valueOf uses the double's shortest decimal form, so 0.1 stays 0.1.
		if (skuId != 0) {
			DtoShopItemSku dsis = new DtoShopItemSku(
					skuId
					,offerId,isDefaultSku,skuArticle,BigDecimal.valueOf(skuPrice.doubleValue()));
			variant = dsis;
		}
	}

	/**
	 * Цена товара с учетом выбранных вложенных товаров с изменяемым количеством
	 */
	@Override
	public BigDecimal getPrice() {
		// Until setNestedProducts runs with a non-null list, subPrice is still null
		// and this plain price is returned.
		BigDecimal price = this.getItemPrice();

		BigDecimal npPrice = BigDecimal.ZERO;
		// A null list counts as having no nested items.
		for (NestedShopItem nsi:(this.nestedProducts == null ? new ArrayList<NestedShopItem>() : this.nestedProducts)) {
			// Only selected items whose quantity can change add cost here; fixed nested items add
			// nothing.
			if (!nsi.isQuantityChange || !nsi.isSelected) {
				continue;
			}
			npPrice = npPrice.add(nsi.getTotalCost());
		}
		
		// Example for tech_maps with base price 100 and variant price 20: subPrice is 100, so one
		// changeable selected item with price 5, quantity 2 and ratio 1 gives 10 + 20 + 100 = 130.
		if (this.subPrice != null) {
			if (this.getVariant() == null) {
				price = npPrice.add(this.subPrice);		
			}
			else {
				price = npPrice.add( this.getVariant().getPrice() ).add(this.subPrice);
			}
		}		
		return price;
	}

	
	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	public String getFaqInfo() {
		return faqInfo;
	}
	
	public String getTechInfo() {
		return this.techInfo;
	}
	
	/**
	 * @return the paramValues
	 */
	public List<DtoShopItemParamValues> getParamValues() {
		return paramValues;
	}
	
	public String getUrl() {
		return url;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	@Override
	public String toString() {
		return super.toString() 
				+ " DtoShopItemDetails [description=" + description 
				+ ", techInfo=" + techInfo
				+ ", name=" + this.getName()
				+ ", nestedItems=" + this.getNestedProducts() 
				+ ", gcode_channel="+ this.getGcodeChannel()
				+ ", gcode_volume="+this.getGcodeVolume()
				+ ", gcode="+this.getGcode()
				+ "]";
	}

	public String getUrlVideoReview() {
		return urlVideoReview;
	}
	
	/**
	 * Returns the stored list itself, so quantity changes made through its items show up in
	 * getPrice at once.
	 */
	public List<NestedShopItem> getNestedProducts() {
		return this.nestedProducts;
	}
	
	/**
	 * A non-null list fixes subPrice and the per-unit totals. Later quantity changes on the items
	 * alter getPrice but not the weights, which use originalQuantity.
	 */
	public void setNestedProducts(List<NestedShopItem> nestedProducts) {
		this.nestedProducts = nestedProducts;
		if (nestedProducts != null) {
			this.recalculatePrice();
			this.recalculateWeights();
		}
	}
	
	
	/** Пересчет базовой стоимости товара */
	private void recalculatePrice() {
		// Taking the variant price back out leaves the fixed part: the superclass price for
		// tech_maps, zero for other offers with a variant, and the superclass price when there is
		// no variant.
		BigDecimal price = this.getItemPrice();
		// getPrice adds the chosen variant's price to the base cost itself
		if (this.getVariant() != null)
			price = price.subtract(this.getVariant().getPrice());
		
		BigDecimal npPrice = BigDecimal.ZERO;
		this.subPrice = price.subtract(npPrice);
	}
	
	private void recalculateWeights() {
        this.weights.clear();
        // Example: nested items of 100 ml and 50 ml give {ml=150.000}. A null unitType becomes a
        // key of its own. The caller must pass a non-null list.
        for (NestedShopItem nsi: this.nestedProducts) {
        	if (this.weights.containsKey(nsi.unitType)) {
        		this.weights.put(nsi.unitType, nsi.originalQuantity.add(this.weights.get(nsi.unitType)) );
        	}
        	else {
        		this.weights.put(nsi.unitType, nsi.originalQuantity);
        	}
        }
    }
	
	private BigDecimal getItemPrice() {
		BigDecimal price = BigDecimal.ZERO;
		if (this.getVariant() != null ) {
			// For a tech map the variant price is added to the base price; for any other offer it
			// replaces the base price. Example: base 100 and variant 20 give 120 for tech_maps and
			// 20 otherwise.
			if (OfferType.tech_maps == this.getOfferType()) {
				price = this.getVariant().getPrice().add(super.getPrice());
			}
			else {
				price = this.getVariant().getPrice();
			}
		}
		else {
			price = super.getPrice();
		}
		return price;
	}
	
	@Override
	public double getWeight() {
		if (this.nestedProducts == null || this.nestedProducts.isEmpty()) {
			return super.getWeight();
		}
		// Only drinks report the summed nested volume. "ml" is checked before "L", so an item with
		// both units shows millilitres.
		if ( this.isDrink ) {			 
			if (this.weights.containsKey("ml")) {
        		return this.weights.get("ml").doubleValue();
        	}
			if (this.weights.containsKey("L")) {
        		return this.weights.get("L").doubleValue();
        	}
		}
		return super.getWeight();
	}
	
	@Override
	public String getWeightName() {
		if (this.nestedProducts == null || this.nestedProducts.isEmpty()) {
			return super.getWeightName();
		}
		// Returns the message key that matches the unit getWeight picked.
		if ( this.isDrink ) {
			if (this.weights.containsKey("ml")) {
        		return "offer.unit.ml";
        	}
			if (this.weights.containsKey("L")) {
        		return "offer.unit.litre";
        	}
		}
		return super.getWeightName();
	}
	
	/**
	 * Присоединенные товары
	 */
	public static class NestedShopItem {
		public String offerId;
		public String name;
		public BigDecimal price;
		/**
		 * Counts steps of size ratio, not units; the real amount is quantity times ratio.
		 */
		public BigDecimal quantity = BigDecimal.ONE;
		/**
		 * The amount fixed for the offer, kept at three decimal places; it seeds the default
		 * bounds and step and feeds the weight totals.
		 */
		public BigDecimal originalQuantity = BigDecimal.ONE;
		public boolean isQuantityChange;
		public Integer modifierOptionId;
		public boolean isSelected = true; //если товар по-умолчанию
		public String unitType;
		public Integer gcodeChannel;		
		public Integer gcodeVolume;		
		public BigDecimal minQnty;
		public BigDecimal maxQnty;
		public BigDecimal ratio;
		
		/**
		 * The quantity argument must need no more than three decimal places, because setScale(3)
		 * without a rounding mode throws ArithmeticException otherwise.
		 */
		public NestedShopItem(
				final String offerId, final String name,final BigDecimal price,final BigDecimal quantity
				,final boolean isQuantityChange, final Integer modifierOptionId
				,final String unitId, final Integer gcodeChannel, final Integer gcodeVolume
				,final double minQnty, final double maxQnty, final double ratio) {
			super();
			this.offerId = offerId;
			this.name = name;
			this.price = price;
			this.originalQuantity = quantity.setScale(3);
			this.isQuantityChange = isQuantityChange;
			this.modifierOptionId = modifierOptionId;
			this.unitType = unitId;
			this.gcodeChannel = gcodeChannel;
			this.gcodeVolume = gcodeVolume;
			// A zero or negative bound or step falls back to the original quantity; positive
			// doubles are rounded half up to three decimals.
			if (minQnty <= 0) {
				this.minQnty = this.originalQuantity;
			}
			else {
				this.minQnty = new BigDecimal(minQnty).setScale(3,BigDecimal.ROUND_HALF_UP);
			}
			if (maxQnty <=0 ) {
				this.maxQnty = this.originalQuantity;
			}
			else {
				this.maxQnty = new BigDecimal(maxQnty).setScale(3,BigDecimal.ROUND_HALF_UP);
			}
			if (ratio <=0) {
				this.ratio = this.originalQuantity;
			}
			else {
				this.ratio = new BigDecimal(ratio).setScale(3,BigDecimal.ROUND_HALF_UP);
			}
			
			// A step no smaller than the original amount is replaced by the minimum. Example: with
			// all three limits zero and quantity 2, min, max and ratio all become 2.000, so
			// quantity is 1 and the item stays fixed at its original amount.
			if (this.originalQuantity.compareTo(this.ratio) <= 0 ) {
				this.ratio = this.minQnty;
			}
			// Example: quantity 200, min 100, max 400 and ratio 50 give 200 / 50 = 4 steps, with
			// the item selected.
			if (this.minQnty.compareTo(BigDecimal.ZERO) > 0 ) { //товара положено не 0 в блюде
				this.isSelected = true;
				this.quantity = this.originalQuantity.divide(this.ratio, 0, RoundingMode.HALF_UP);				
			}
			else { //по умолчанию он отменен
				// Reached when the minimum is zero or below after scaling, for instance an
				// original quantity of 0 with no minimum. A changeable item then starts unselected
				// with quantity 0, and a fixed one starts selected with quantity 1.
				this.isSelected = !isQuantityChange;		
				this.quantity = isSelected?BigDecimal.ONE:BigDecimal.ZERO;
			}
	
		}
		/**
		 * Добавим кол-ва, если есть возможность - вернем текущий элемент
		 */
		public NestedShopItem increaseQuantity() {
			// Stops once quantity times ratio reaches maxQnty; with the values above, the steps
			// rise from 4 to at most 8, since 8 × 50 = 400.
			if ( this.quantity.multiply(this.ratio).compareTo(this.maxQnty) >= 0 ) {
				return this;
			}
			this.quantity = this.quantity.add(BigDecimal.ONE);
			return this;
		}
		/**
		 * Уменьшим кол-во, если еще возможно. возвратит текущее значение
		 */
		public NestedShopItem decreaseQuantity() {
			// Stops once quantity times ratio falls to minQnty, so the example above cannot go
			// below 2 steps; isSelected is left unchanged.
			if ( this.quantity.multiply(this.ratio).compareTo(this.minQnty) <= 0 ) {
				return this;
			}
			this.quantity = this.quantity.subtract(BigDecimal.ONE);
			return this;
		}
		/**
		 * @return the fullprice of all quantity
		 */
		public String getFullPrice() {
			// Shows the total cost with a leading plus sign, formatted in the main currency.
			return "+"+formatter.format(this.getTotalCost());
		}
		
		public BigDecimal getTotalCost() {
			// Cost is charged per unit of amount, not per step: price × quantity × ratio, so 0.5 ×
			// 4 × 50 = 100.
			return this.price.multiply(this.quantity.multiply(this.ratio));
		}

		@Override
		public String toString() {
			return "NestedShopItem [offerId=" + offerId + ", name=" + name + ", price=" + price + ", quantity="
					+ quantity + ", originalQuantity=" +this.originalQuantity + ", isQuantityChange=" + isQuantityChange 
					+ ", ratio="+this.ratio
					+ ", minQnty="+this.minQnty
					+ ", maxQnty="+this.maxQnty
					+ ", gcodeChannel="+this.gcodeChannel 
					+ ", gcodeVolume="+this.gcodeVolume 
					+ ", isSelected="+this.isSelected 
					+ "]";
		}
	
		
	}
		
	
}
