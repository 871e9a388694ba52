package net.garvetra.tso.core;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.Main;
import net.garvetra.tso.core.server.resp.ShopOfferResponse;
import net.garvetra.tso.ui.annotations.UiAutowire;

public class ShopManager implements AppModule {

    @UiAutowire private ShopItemSkusManager skusManager;


    /**
     * Inserts or updates one offer in shop_items, keyed by the category's id plus the offer id,
     * then refreshes its SKUs, nested offers and barcodes. Database errors are logged and not
     * rethrown, so callers cannot tell a failed update from a successful one.
     */
    public void updateOfferFromServer(int categoryID, ShopOfferResponse.BaseShopOffer item) {
        try (Connection conn = TerminalDatabase.getConnection()) {
            String categoryPath;
            try (
                    PreparedStatement ps = conn.prepareStatement("select id from shop_categories where shop_cat_id = ?");
            ) {
                ps.setInt(1, categoryID);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        categoryPath = rs.getString(1);
                    } else {
                        Main.logger.warn("Category {} not found in the database. Offer not updated", categoryID);
                        return;
                    }
                }
            }

            try (
                    PreparedStatement selectStatement = conn.prepareStatement("select id from shop_items where id=?"); // SELECT
                    PreparedStatement insertStatement = conn.prepareStatement("insert into shop_items values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,false,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"); // INSERT
                    PreparedStatement updateStatement = conn.prepareStatement("update shop_items set offer_id=?, category_id=?, available=?, item_type=?,\"name\"=?, pictures=?, price=?, old_price=?, currency=?, vendor=?, description=?, conditions=?, pickup=?, delivery=?, local_delivery_cost=?, shop_yml_id=?, item_url=?, tax_id=?, faq_info=?, url_video_review=?, unit_id=?, weight=?, MICROWAVE_POWER=?, MICROWAVE_TIME=?, is_marked=?, gcode_channel=?, gcode_volume=?, gcode=?, is_free=?,quantity_min=?, quantity_max=?, ratio=? where id=?"); // UPDATE
                    PreparedStatement insertBarcodeStatement = conn.prepareStatement("insert into shop_items_barcodes values (?,?)");
                    PreparedStatement deleteBarcodesStatement = conn.prepareStatement("delete from shop_items_barcodes where item_id=?");
            ) {
                // The two values are joined without a separator: category id "12" and offer id
                // "345" give "12345".
                String itemWillAppearAs = categoryPath + item.id;
                selectStatement.setString(1, itemWillAppearAs);
                boolean exists;
                try (ResultSet rs = selectStatement.executeQuery()) {
                    exists = rs.next();
                }
                PreparedStatement statement = exists ? updateStatement : insertStatement;
                String itemName = item.name;
                Main.logger.debug("{} item '{}' with id {} / {}", exists?"Updating existing ":"Inserting new ", itemName, item.id, itemWillAppearAs);
                ArrayList<Object> parameters = new ArrayList<>();
                // The insert takes the key as its first value and the update takes it as its last
                // (the WHERE clause). The rest must stay in the exact column order of both
                // statements, 33 values each.
                if (!exists) {
                    parameters.add(itemWillAppearAs);
                }
                parameters.add(item.id); // offer_id
                parameters.add(categoryPath); // category_id
                parameters.add(item.available); // available
                parameters.add(item.type_id); // item_type
                parameters.add(truncate(itemName, 512)); // name
                // Only the number of pictures is stored; null counts as 0.
                parameters.add(item.pictures == null ? 0 : item.pictures.size()); // pictures
                parameters.add(new BigDecimal(item.price)); // price
                parameters.add(item.old_price == null ? BigDecimal.ZERO : new BigDecimal(item.old_price));
                // "RUR" is stored as "RUB"; any other code is stored as received.
                parameters.add(item.currency_id.equals("RUR")?"RUB":item.currency_id); // currency
                parameters.add(truncate(item.vendor, 128)); // vendor
                parameters.add(item.description); // description
                parameters.add(item.getConditions()); // conditions
                parameters.add(item.pickup); // pickup
                parameters.add(item.delivery); // delivery
                parameters.add(item.local_delivery_cost == null ? BigDecimal.ZERO : new BigDecimal(item.local_delivery_cost)); // local_delivery_cost
                parameters.add(item.id_yml); // shop_yml_id
                parameters.add(item.tax_id); //////////// + tax_id
                parameters.add(item.faq == null ? "" : item.faq);  //////////// + faq_info
                parameters.add(item.url_video_review == null ? "" : item.url_video_review);  //////////// + url_video_review
                parameters.add(item.unit_id);  //////////// + unit_id
                parameters.add(item.weight);  //////////// + weight

                parameters.add(item.microwave_power);  //////////// + MICROWAVE_POWER
                parameters.add(item.microwave_time);  //////////// + MICROWAVE_TIME
                parameters.add(item.is_marked);  //////////// + is_marked
                // A gcode of the form "channel;volume" is split, so "3;10" gives channel "3" and
                // volume "10". Without a ';', both get -1.
                if (item.gcode != null && item.gcode.contains(";")) {
                    parameters.add(item.gcode.split(";")[0]);  // gcode_channel
                    parameters.add(item.gcode.split(";")[1]); // gcode_volume
                } else {
                    parameters.add(-1); // gcode_channel
                    parameters.add(-1); // gcode_volume
                }
                parameters.add(item.gcode == null ? "" : item.gcode); // gcode
                parameters.add(item.is_free); //is_free
                parameters.add(item.quantity_min); // quantity_min
                parameters.add(item.quantity_max); // quantity_max
                parameters.add(item.ratio); // ratio

                if (exists) {
                    parameters.add(itemWillAppearAs); // update WHERE param
                }
                // JDBC parameter indexes start at 1.
                for (int i = 0; i < parameters.size(); i++) {
                    statement.setObject(i + 1, parameters.get(i));
                }

                statement.executeUpdate();

                // SKUs are looked up by the offer id, not by the joined key.
                skusManager.updateSkuInfo(conn, item.id);

                if (item.nestedOffers != null && !item.nestedOffers.isEmpty()) {
                    updateNestedProducts(conn, item);
                }

                // Barcodes are replaced as a whole. A new item has none, so the delete only runs
                // for an existing one.
                if (exists) { // Remove the item's old barcodes
                    deleteBarcodesStatement.setString(1, itemWillAppearAs);
                    deleteBarcodesStatement.executeUpdate();
                }
                if (item.barcodes != null) {
                    // Duplicates are dropped before inserting, so each barcode gets one row.
                    for (String barcode : new HashSet<>(item.barcodes)) { // skip duplicate barcodes
                        insertBarcodeStatement.setString(1, truncate(barcode, 64));
                        insertBarcodeStatement.setString(2, itemWillAppearAs);
                        insertBarcodeStatement.executeUpdate();
                    }
                }
            }
        } catch (SQLException ex) {
            Main.logger.error("Database error while updating offer", ex);
        }
    }

}
