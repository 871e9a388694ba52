/*
 * Writes shop offers into the shop_items and shop_items_barcodes tables, either from one offer
 * pushed with a numeric category or from an entry of the entire catalog. Both paths turn an offer
 * into one or more row keys, each a category id string with the offer id appended. They look each
 * key up, then insert a new row or update the existing one with the same 23 values in the same
 * order. Barcodes are replaced as a whole for each key. The catalog path also fills missing vote
 * counters randomly, records picture URLs per offer id in a map the caller passes in, and removes
 * each key it writes from a set the caller passes in.
 */
package net.garvetra.tso.core;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.Main;
import net.garvetra.tso.core.server.resp.EntireCatalogResponse;
import net.garvetra.tso.core.server.resp.ShopOfferResponse;

public class ShopManager implements AppModule {

    /**
     * Pairs a picture URL with the date_update value of the catalog picture it came from;
     * updateOffer builds these lists per offer id.
     */
    private static class PictureUrl {
        private String url;
        private long lastModified;

        public PictureUrl(String url, long lastModified) {
            this.url = url;
            this.lastModified = lastModified;
        }
    }

    /**
     * Stores one offer under the category whose shop_cat_id equals categoryId. Missing vote
     * counters become 0 rather than random values, and the item URL is always written as null. Any
     * SQLException is logged and not passed on, so a failed write shows only in the log.
     */
    public void updateOfferFromServer(int categoryId, ShopOfferResponse.BaseShopOffer offer) {
        try (Connection conn = TerminalDatabase.getConnection()) {
            String catPath;
            try (PreparedStatement stmt = conn.prepareStatement("select id from shop_categories where shop_cat_id = ?")) {
                stmt.setInt(1, categoryId);
                try (ResultSet rs = stmt.executeQuery()) {
                    // The category row's id becomes the string prefix of the item key; when no row
                    // matches, nothing at all is written for the offer.
                    if (rs.next()) {
                        catPath = rs.getString(1);
                    } else {
                        Main.logger.warn("Category {} not found in the database. Offer not updated", categoryId);
                        return;
                    }
                }
            }

            // The insert lists 24 placeholders plus a literal false as the 22nd value, between
            // local_delivery_cost and shop_yml_id. The update sets the other 23 columns in the
            // same order and never touches that one, so an existing row keeps whatever value it
            // already has there.
            try (PreparedStatement pstmtCheck = conn.prepareStatement("select id from shop_items where id=?");
                 PreparedStatement pstmtInsert = conn.prepareStatement(
                         "insert into shop_items values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,false,?,?,?)");
                 PreparedStatement pstmtUpdate = conn.prepareStatement(
                         "update shop_items set offer_id=?, category_id=?, available=?, item_type=?,\"name\"=?, pictures=?, " +
                                 "recommended=?,  price=?, old_price=?, currency=?, buyers=?, votes_pros=?, votes_cons=?, " +
                                 "popularity=?, vendor=?, description=?, conditions=?, pickup=?, delivery=?, local_delivery_cost=?, " +
                                 "shop_yml_id=?, item_url=?, tax_id=? where id=?");
                 PreparedStatement pstmtInsertBarcode = conn.prepareStatement("insert into shop_items_barcodes values (?,?)");
                 PreparedStatement pstmtDeleteBarcodes = conn.prepareStatement("delete from shop_items_barcodes where item_id=?");
            ) {
                // The key is the category id with the offer id appended and nothing inserted
                // between them.
                String offerPath = catPath + offer.id;
                boolean exists;
                pstmtCheck.setString(1, offerPath);
                try (ResultSet rs = pstmtCheck.executeQuery()) {
                    exists = rs.next();
                }

                // Both statements take exactly 24 parameters. That is why params below puts
                // offerPath first for an insert (the id column) and last for an update (the where
                // clause), with the 23 shared values in between.
                PreparedStatement pstmt = exists ? pstmtUpdate : pstmtInsert;

                String itemName = offer.name;
                Main.logger.debug("{} item '{}' with id {} / {}", (exists ? "Updating existing " : "Inserting new "), itemName, offer.id, offerPath);

                // Null counters default to 0 here; otherwise the pros - cons popularity value
                // below would fail when unboxing a null.
                if (offer.buyers == null)
                    offer.buyers = 0;
                if (offer.pros == null)
                    offer.pros = 0;
                if (offer.cons == null)
                    offer.cons = 0;

                ArrayList<Object> params = new ArrayList<>();
                if (!exists)
                    params.add(offerPath);
                params.add(offer.id);
                params.add(catPath);
                params.add(offer.available);
                params.add(offer.type_id);
                params.add(truncate(itemName, 512));
                // Only the number of pictures is stored in the row, not the pictures themselves.
                params.add(offer.pictures == null ? 0 : offer.pictures.size());
                params.add(offer.recommended);
                params.add(new BigDecimal(offer.price));
                params.add(offer.old_price == null ? null : new BigDecimal(offer.old_price));
                // Currency code RUR is stored as RUB and any other code passes through unchanged;
                // currency_id must be non-null because equals is called on it.
                params.add(offer.currency_id.equals("RUR") ? "RUB" : offer.currency_id);
                params.add(offer.buyers);
                params.add(offer.pros);
                params.add(offer.cons);
                // Popularity is the vote balance, e.g. 30 pros and 9 cons give 21; it goes
                // negative when cons exceed pros.
                params.add(offer.pros - offer.cons);
                params.add(truncate(offer.vendor, 128));
                params.add(offer.description);
                params.add(offer.getConditions()); // conditions
                params.add(offer.pickup); // pickup
                params.add(offer.delivery); // delivery
                params.add(offer.local_delivery_cost == null ? null : new BigDecimal(offer.local_delivery_cost));
                params.add(offer.id_yml);
                params.add(null); // item url
                params.add(offer.tax_id);
                if (exists)
                    params.add(offerPath);
                // JDBC parameters are 1-based, hence i + 1, and the list order must match the
                // placeholder order exactly.
                for (int i = 0; i < params.size(); i++) {
                    pstmt.setObject(i + 1, params.get(i));
                }
                pstmt.executeUpdate();

                // Barcodes are replaced rather than merged: an existing item loses all its barcode
                // rows before the current ones are inserted, so a barcode dropped from the offer
                // disappears from the table.
                if (exists) {
                    pstmtDeleteBarcodes.setString(1, offerPath);
                    pstmtDeleteBarcodes.executeUpdate();
                }
                if (offer.barcodes != null) {
                    // Copying into a HashSet drops repeated barcodes before insertion, which also
                    // makes the insertion order unspecified.
                    for (String bc : new HashSet<>(offer.barcodes)) {
                        pstmtInsertBarcode.setString(1, truncate(bc, 64));
                        pstmtInsertBarcode.setString(2, offerPath);
                        pstmtInsertBarcode.executeUpdate();
                    }
                }
            }
        } catch (SQLException e) {
            Main.logger.error("Database error while updating offer", e);
        }
    }

    /**
     * Writes one catalog offer under every category it lists, one shop_items row per resolved
     * category, all with the same offer id. Each key written is removed from allOffers, and the
     * offer's picture list is stored under its id in pictures. SQLException propagates to the
     * caller, unlike in updateOfferFromServer.
     */
    private void updateOffer(Connection conn, EntireCatalogResponse.Offer offer, Set<String> allOffers, Map<String, List<PictureUrl>> pictures) throws SQLException, ContentFormatException {
        // A fresh generator is seeded from the clock on each call and is used only for counters
        // the offer leaves null.
        Random rnd = new Random(System.currentTimeMillis());

        try (PreparedStatement pstmtCheck = conn.prepareStatement("select id from shop_items where id=?");
             PreparedStatement pstmtGetCategory = conn.prepareStatement("select id from shop_categories where shop_cat_id=?");
             PreparedStatement pstmtInsert = conn.prepareStatement("insert into shop_items values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,false,?,?,?)");
             PreparedStatement pstmtUpdate = conn.prepareStatement("update shop_items set offer_id=?, category_id=?, available=?, item_type=?,\"name\"=?, pictures=?, " +
                     "recommended=?,  price=?, old_price=?, currency=?, buyers=?, votes_pros=?, votes_cons=?, " +
                     "popularity=?, vendor=?, description=?, conditions=?, pickup=?, delivery=?, local_delivery_cost=?, " +
                     "shop_yml_id=?, item_url=?, tax_id=? where id=?");
             PreparedStatement pstmtInsertBarcode = conn.prepareStatement("insert into shop_items_barcodes values (?,?)");
             PreparedStatement pstmtDeleteBarcodes = conn.prepareStatement("delete from shop_items_barcodes where item_id=?");
        ) {
            List<String> offerPaths = new ArrayList<>();
            // Without categories the key is just the offer id, which contains no ';' and so gets a
            // null category below. If categories are listed but none resolve, offerPaths stays
            // empty and the offer is not written, not removed from allOffers and not added to
            // pictures.
            if (offer.categories == null) {
                offerPaths.add(Integer.toString(offer.id));
            } else {
                for (int catId : offer.categories) {
                    // The category id is bound as a string here, while updateOfferFromServer binds
                    // it with setInt. Each unresolved category is logged and skipped, so the other
                    // categories still get their rows.
                    pstmtGetCategory.setString(1, Integer.toString(catId));
                    try (ResultSet rs = pstmtGetCategory.executeQuery()) {
                        if (rs.next()) {
                            offerPaths.add(rs.getString(1) + offer.id);
                        } else {
                            Main.logger.warn("Item {} (#{}) refers to missing category #{}. Ignored.", offer.name, offer.id, catId);
                        }
                    }
                }
            }

            for (String offerPath : offerPaths) {
                // Removal happens before any database work, so a key counts as handled even if the
                // insert or update below throws.
                allOffers.remove(offerPath);
                boolean exists;
                pstmtCheck.setString(1, offerPath);
                try (ResultSet rs = pstmtCheck.executeQuery()) {
                    exists = rs.next();
                }

                PreparedStatement pstmt = exists ? pstmtUpdate : pstmtInsert;

                String itemName = getItemName(offer);
                Main.logger.debug("{} item '{}' with id {} / {}", (exists ? "Updating existing " : "Inserting new "), itemName, offer.id, offerPath);

                // Filler counters are set once and written back to the offer, so every path of the
                // same offer gets identical values. Buyers is 1..100 and pros is 0..buyers-1. Cons
                // stays below buyers-pros, with a floor of 1 on the bound. For example, buyers 40
                // and pros 30 give cons in 0..9. A supplied buyers of 0 with null pros gives
                // pros 0, as the pros bound also has a floor of 1.
                if (offer.buyers == null)
                    offer.buyers = 1 + rnd.nextInt(100);
                if (offer.pros == null)
                    offer.pros = rnd.nextInt(Math.max(1, offer.buyers));
                if (offer.cons == null)
                    offer.cons = rnd.nextInt(Math.max(1, offer.buyers - offer.pros));

                ArrayList<Object> params = new ArrayList<>();
                if (!exists)
                    params.add(offerPath);
                params.add(Integer.toString(offer.id));
                // The category column is taken from the key itself: everything up to and including
                // the last ';'. For key "3;17;42" this gives "3;17;", and for a bare "42" it gives
                // null.
                params.add(offerPath.lastIndexOf(';') == -1 ? null : offerPath.substring(0, offerPath.lastIndexOf(';') + 1));
                params.add(offer.available);
                params.add(offer.type_id);
                params.add(truncate(itemName, 512));
                params.add(offer.pictures == null ? 0 : offer.pictures.size());
                params.add(offer.recommended);
                params.add(new BigDecimal(offer.price));
                params.add(offer.old_price == null ? null : new BigDecimal(offer.old_price));
                params.add(offer.currency_id.equals("RUR") ? "RUB" : offer.currency_id);
                params.add(offer.buyers);
                params.add(offer.pros);
                params.add(offer.cons);
                params.add(offer.pros - offer.cons);
                // Unlike updateOfferFromServer, a null vendor is written as null without calling
                // truncate.
                params.add(offer.vendor == null ? null : truncate(offer.vendor, 128));
                params.add(offer.description);
                params.add(offer.getConditions()); // conditions
                params.add(offer.pickup); // pickup
                params.add(offer.delivery); // delivery
                params.add(offer.local_delivery_cost == null ? null : new BigDecimal(offer.local_delivery_cost));
                params.add(offer.id_yml);
                // The item URL comes from the offer here, where updateOfferFromServer always
                // writes null.
                params.add(offer.url);
                params.add(offer.tax_id);
                if (exists)
                    params.add(offerPath);
                for (int i = 0; i < params.size(); i++) {
                    pstmt.setObject(i + 1, params.get(i));
                }

                pstmt.executeUpdate();

                // The same barcode replacement as in updateOfferFromServer, repeated for each
                // category key of the offer.
                if (exists) {
                    pstmtDeleteBarcodes.setString(1, offerPath);
                    pstmtDeleteBarcodes.executeUpdate();
                }
                if (offer.barcodes != null) {
                    for (String bc : new HashSet<>(offer.barcodes)) {
                        pstmtInsertBarcode.setString(1, truncate(bc, 64));
                        pstmtInsertBarcode.setString(2, offerPath);
                        pstmtInsertBarcode.executeUpdate();
                    }
                }

                // Pictures are keyed by offer id, not by row key, so an offer under several
                // categories replaces the map entry on each pass with an equal list. An offer
                // without pictures leaves any existing entry for that id untouched.
                if (offer.pictures != null && !offer.pictures.isEmpty()) {
                    List<PictureUrl> l = new ArrayList<>();
                    pictures.put(Integer.toString(offer.id), l);
                    for (EntireCatalogResponse.Picture p : offer.pictures) {
                        l.add(new PictureUrl(p.url, p.date_update));
                    }
                }
            }
        }
    }
}
