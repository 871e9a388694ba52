/*
 * Models a reply that lists the offers of a shop category. Each offer has string prices, pictures,
 * counts of buyers, pros and cons, and delivery options. getConditions joins sales_notes into one
 * text block.
 */
package net.garvetra.tso.core.server.resp;

import java.util.List;

public class ShopCategoryOffersResponse extends BaseResponse {
    public List<ShopOffer> result;

    public static class Picture {
        public String url;
        public long date_update;
    }

    public static class ShopOffer {
        public String id;
        public String name;
        public boolean available;
        public int type_id;
        public boolean recommended;
        public List<Picture> pictures;
        public String price;
        public String old_price;
        public String currency_id;
        public String vendor;
        public Integer buyers;
        public Integer pros;
        public Integer cons;
        public String description;
        public boolean pickup;
        public boolean delivery;
        public String local_delivery_cost;
        public List<Object> sales_notes;
        public List<String> barcodes;
        public String type_prefix;
        public String model;

        // Чтобы удобнее показывать - делаем из массива строку, 
        //   с разделителем в виде перевода строки
        public String getConditions() {
            StringBuilder res = new StringBuilder();
            // sales_notes must be non-null, and so must each note in it, because toString is
            // called on every element.
            for (Object o : sales_notes) {
                res.append(o.toString());
                // Every note is followed by a newline, so the result ends with one. For example,
                // notes "A" and "B" give "A\nB\n", and an empty list gives an empty string.
                res.append("\n");
            }
            return res.toString();
        }
    }
}
