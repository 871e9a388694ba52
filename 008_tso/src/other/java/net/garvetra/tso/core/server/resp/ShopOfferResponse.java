/*
 * Models a reply with one full shop offer: BaseShopOffer holds the offer data and getConditions,
 * and ShopOffer adds category ids. Unlike ShopCategoryOffersResponse, pictures carry date_update
 * as a String, and the offer also has id_yml and tax_id.
 */
package net.garvetra.tso.core.server.resp;

import java.util.List;

public class ShopOfferResponse extends BaseResponse {
    public ShopOffer result;

    public static class BaseShopOffer {
        public String id;
        public String name;
        public boolean available;
        public int type_id;
        public String id_yml;
        public boolean recommended;
        public String currency_id;
        public List<Picture> pictures;
        public String price;
        public String old_price;
        public String vendor;
        public Integer buyers;
        public Integer pros;
        public Integer cons;
        public String description;
        public boolean pickup;
        public boolean delivery;
        public String local_delivery_cost;
        public List<Object> sales_notes;
        public String type_prefix;
        public List<String> barcodes;
        public String model;

        public int  tax_id;

        // Чтобы удобнее показывать - делаем из массива строку, 
        //   с разделителем в виде перевода строки
        public String getConditions() {
            StringBuilder res = new StringBuilder();
            // sales_notes and every note in it must be non-null, since each note is read with
            // toString.
            for (Object o : sales_notes) {
                res.append(o.toString());
                // Appends a newline after each note, so "X" alone gives "X\n" and an empty list
                // gives an empty string.
                res.append("\n");
            }
            return res.toString();
        }
    }
    public static class ShopOffer extends BaseShopOffer {
        /**
         * Each category here carries only an id.
         */
        public Category[] categories;
    }

    public static class Picture {
        public String url;
        public String date_update;
    }
    public static class Category {
        public int id;
    }

}
