/*
 * Shapes the result of a shop offer reply: a ShopOffer that extends the catalog offer type with
 * arrays of categories, modifiers, value options and SKU records. ModValues, ValueOption and
 * ShopItemSku each offer isValid, which returns false when any field it requires is null, so
 * callers can screen out incomplete entries. Modifier groups its ModValues in a list; Modifier
 * carries an offer_id key and each ModValues a modifier_id key.
 */
package net.garvetra.tso.core.server.resp;

import java.util.List;

public class ShopOfferResponse extends BaseResponse {
	
	public static class Picture{
		public String url;
		public String date_update;		
	}
	
	public static class Category{
		public int id;
	}
	
	public static class ModValues{
		public Integer id;
		public Integer modifier_id;
		public String name;
		/**
		 * Primitive double, so it reads 0.0 when unset and isValid cannot tell that it is absent.
		 */
		public double price;
		@Override
		public String toString() {
			return "ModValues [id=" + id + ", modifier_id=" + modifier_id + ", name=" + name + ", price=" + price + "]";
		}
		
		/**
		 * Checks only id, modifier_id and name; price is never tested.
		 */
		public boolean isValid() {
			if(id == null || modifier_id == null || name == null) {
				return false;
			}
			return true;
		}
	}
	
	public static class Modifier{
		public Integer id;
		public String offer_id;
		public String name;
		public List<ModValues> values;

		@Override
		public String toString() {
			return "Modifier [id=" + id + ", offer_id=" + offer_id + ", name=" + name + ", values=" + values + "]";
		}
	}
	
	public static class ValueOption{
		public Integer id;
		public String offer_id; 
		public Integer modifier_id; 
		public Integer value_id; 
		public Integer option_id; 
		@Override
		public String toString() {
			return "ValueOption [id=" + id + ", offer_id=" + offer_id + ", modifier_id=" + modifier_id + ", value_id=" + value_id + ", option_id=" + option_id + "]";
		}
		
		/**
		 * offer_id and modifier_id are not checked, so an entry with only id, value_id and
		 * option_id set still passes.
		 */
		public boolean isValid() {
			if(id == null || value_id == null || option_id == null) {
				return false;
			}
			return true;
		}
	}
	
	/**
	 * Adds nothing to EntireCatalogResponse.Offer; ShopOffer builds its extra arrays on top of it.
	 */
	public static class BaseShopOffer extends EntireCatalogResponse.Offer{

	}
	
	public static class ShopOffer extends BaseShopOffer {
		public Category categories[];
		public Modifier modifier[];
		public ValueOption valueOption[];
		/**
		 * Holds SKU records rather than option records, and each can be screened with
		 * ShopItemSku.isValid.
		 */
		public ShopItemSku modifiedOption[];
	}
	
	public static class ShopItemSku {
		public Integer id;
		public String offer_id;
		public String name;
		public boolean enable; // "Включен/выключен", 
		public boolean storable;
		public boolean delivery;
		public boolean storage_strict;
		public Integer tax_id;
		public Integer unit_id;
		public Integer weight_unit_id;
		public String base_price;
		public String price_purchase;
		public String price;
		public String weight;
		public String id_yml;
		public String barcode;
		public String code_for_weighing;
		public Integer catalog_id;
		public boolean is_default;
		public String gross_weight;
		
		/**
		 * Requires nine fields: id, offer_id, name, tax_id, unit_id, weight_unit_id, base_price,
		 * price and catalog_id. price_purchase, weight, barcode and the other strings may stay
		 * null, and the boolean flags cannot be null at all.
		 */
		public boolean isValid() {
			if(id == null || offer_id == null || name == null || tax_id == null || unit_id == null ||
					weight_unit_id == null || base_price == null || price == null || catalog_id == null) {
				return false;
			}
			return true;
		}
		
		@Override
		public String toString() {
			return "ShopItemSku [id=" + id + ", offer_id=" + offer_id + ", name=" + name + ", enable=" + enable + ", storable=" + storable + ", delivery=" + delivery + ", storage_strict="
					+ storage_strict + ", tax_id=" + tax_id + ", unit_id=" + unit_id + ", weight_unit_id=" + weight_unit_id + ", base_price=" + base_price + ", price_purchase=" + price_purchase
					+ ", price=" + price + ", weight=" + weight + ", id_yml=" + id_yml + ", barcode=" + barcode + ", code_for_weighing=" + code_for_weighing + ", catalog_id=" + catalog_id
					+ ", is_default=" + is_default + ", gross_weight=" + gross_weight + "]";
		}
		
		
	}
	
	/**
	 * The single offer carried by this reply.
	 */
	public ShopOffer result;

}
