package net.garvetra.tso.core.server.resp;

import java.util.List;

/**
 * <pre>
 * 
 * Класс для получения каталога
 * 
 * </pre>
 *
 */
public class EntireCatalogResponse extends BaseResponse {

	/**
	 * Top-level categories. Each may nest further categories and offers, forming a tree.
	 */
	public List<Category> result;

	public static class Category {
		/**
		 * Category ids are strings here, while Offer.categories holds ints.
		 */
		public String id;
		public String parent_id;
		public String title;
		public String color;

		public List<Offer> offers;
		public List<Category> categories;
		/**
		 * Boxed so that a missing flag stays null, distinct from false.
		 */
		public Boolean show_in_catalog;
	}

	public static class Offer {
		public String id;// уникальный индефикатор товара у мерчанта
		public String id_yml;// для интеграции с яндексом
		public String name;// имя продукта
		/**
		 * Prices are strings and must be parsed before any arithmetic.
		 */
		public String price;// цена продутка
		public boolean delivery;// доставка
		public String vendor;// поставщик
		public boolean available;// доступен ли для продажи
		public String old_price;// старая цена
		public String description;
		public String faq;
		public boolean pickup;
		public int status_id;
		/** стоимость локальной доставки */
		public String local_delivery_cost;
		public int type_id;
		// как указывается валюта продажи обьекта
		public String currency_id;
		public String time_create;
		public String time_update;
		// баркоды
		public List<String> barcodes;
		// картинки
		public List<Picture> pictures;
		public List<String> sales_notes;
		public String url;
		public int tax_id;
		public String url_video_review;
		public Integer unit_id;
		// локальная величина веса упаковки
		public double weight;
		// параметры приготовления в микроволновке
		public int microwave_power;
		public int microwave_time;
		// маркированный
		public boolean is_marked;
		public String gcode;
		// is free or not
		public boolean is_free;
		// максимальное количество
		public double quantity_max;
		public double quantity_min;
		/**
		 * Кратность
		 */
		public double ratio;
		/**
		 * Plain int array, unlike the string ids on Category.
		 */
		public int[] categories;
		public List<NestedProduct> nestedOffers;

		/**
		 * A shortcut to construct condition text from sales_notes, one per line
		 */
		public String getConditions() {
			StringBuilder res = new StringBuilder();
			if (sales_notes != null) {
				for (String s : sales_notes) {
					res.append(s);
					res.append('\n');
				}
			}
			return res.toString();
		}
	}
	
	/** Product variant with fields from ShopOfferResponse */
	public static class ShopOffer extends Offer {
		/**
		 * Arrays, not lists, holding types from ShopOfferResponse.
		 */
		public ShopOfferResponse.Modifier[] modifier;
		public ShopOfferResponse.ShopItemSku[] modifiedOption;
		public ShopOfferResponse.ValueOption[] valueOption;
	}

	public static class NestedProduct {
		public Integer id;// идентификатор вебранной связи (между parent
							// offer_id и nestedOffersSet offer)
		public String offer_parent_id; // id объекта-родителя
		public String offer_child_id; // id вебраного для продака объекта
		public double quantity; // количество
		public boolean is_returnable; // возвратный для родительского элемента
		public boolean is_quantity_change; // возможность изменения количества
											// вхождений
		public Integer modifier_option_id;
		/**
		 * Boxed, unlike Offer.weight, so a missing weight is null rather than 0.
		 */
		public Double weight;

		// от entire catalog
		public String gcode;
		public double quantity_max;
		public double quantity_min;
		public double ratio;

		/**
		 * Checks only id and both offer ids. Quantity, weight and the remaining fields are not
		 * checked.
		 */
		public boolean isValid() {
			return id != null && offer_parent_id != null && offer_child_id != null;
		}

		@Override
		public String toString() {
			return "NestedProduct [id=" + id + ", offer_parent_id=" + offer_parent_id + ", offer_child_id=" + offer_child_id
					+ ", quantity=" + quantity + ", is_returnable=" + is_returnable + ", is_quantity_change="
					+ is_quantity_change + ", modifier_option_id=" + modifier_option_id + ", weight=" + weight + "]";
		}

	}

	public static class Picture {
		public String url;
		public long date_update;
	}
}
