package net.garvetra.tso.core;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.Main;
import net.garvetra.tso.dto.DtoObjectHelper;
import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.dto.DtoShopItemDetails;
import net.garvetra.tso.ui.annotations.UiAutowire;

public class ShopManager implements AppModule {

    @UiAutowire private PosConfiguration config;

    public int getTotalItems() {
        try (Connection conn = TerminalDatabase.getConnection()) {
            try(Statement stmt = conn.createStatement()) {
                try (ResultSet rs = stmt.executeQuery("select count(1) from shop_items where available=true and vend_blocked=false ")) {
                    if (rs.next()) {
                        return rs.getInt(1);
                    }
                }
            }
        } catch (SQLException e) {
            Main.logger.error("Error counting all items", e);
        }
        // Zero is returned both for an empty table and for a database error.
        return 0;
    }

    public DtoShopItemDetails getItemByBarcode(String originalBarcode, boolean isVendingScreen) {
        String barcode = originalBarcode;
        // Party barcodes carry a suffix that is cut off before the lookup
        if (config.isPartyBarcodeEnabled() && barcode.length() > 13) {
            int partBarcodeCount = config.getPartyBarcodeCount();
            // Keeps the first length minus count characters, so a 16-character code with a count
            // of 3 is looked up by its first 13. The count must not exceed the barcode length, or
            // substring throws.
            barcode = barcode.substring(0, barcode.length() - partBarcodeCount);
        }

        try (Connection conn = TerminalDatabase.getConnection()) {
            StringBuilder sb = new StringBuilder("select ");
            sb.append("si.id, si.offer_id, si.category_id, si.\"name\", si.pictures, si.price, si.old_price, si.currency, si.vendor, si.description, si.conditions, si.pickup, si.delivery, si.local_delivery_cost, si.item_type, si.shop_yml_id, si.item_url, si.tax_id, si.faq_info, si.url_video_review, sis.ID sku_id, sis.IS_DEFAULT, sis.PRICE sku_price, sis.ID_YML, si.weight, hbu.IS_WEIGHT_UNIT, hbu.title, si.MICROWAVE_POWER, si.MICROWAVE_TIME, is_marked, si.gcode_channel, si.gcode_volume, si.gcode, si.is_free, si.quantity_min, si.quantity_max, si.ratio  ");
            // Vending screens also find items blocked for vending; other screens filter them out.
            // The optional clause ends in "and" so the leading space of the barcode condition
            // still separates the words.
            sb.append("from shop_items_barcodes sib join shop_items si on si.id = sib.item_id left join hb_units hbu on si.unit_id = hbu.id LEFT JOIN SHOP_ITEM_skus sis ON sis.offer_id = si.OFFER_ID where si.available=true and ")
                    .append(!isVendingScreen ? "si.vend_blocked=false and" : "")
                    .append(" (sib.barcode=? or sis.barcode=?)");
            try(PreparedStatement pstmt = conn.prepareStatement(sb.toString())) {
                // Both placeholders take the same barcode, so a match on either the item's own
                // barcode or one of its SKU barcodes is found.
                pstmt.setString(1, barcode);
                pstmt.setString(2, barcode);
                try (ResultSet rs = pstmt.executeQuery()) {
                    // Only the first matching row is used, even if the barcode hits several items
                    // or SKUs.
                    if (rs.next()) {
                        // Gets both the scanned and the trimmed barcode, so the party suffix is
                        // still at hand.
                        return DtoObjectHelper.fetchFullShopItemInfo(rs, originalBarcode, barcode);
                    }
                }
            }
        } catch (SQLException e) {
            Main.logger.error("Error fetching items by barcoder", e);
        }
        // Null means either no match or a database error; callers cannot tell which.
        return null;
    }


    public List<String> getItemBarcodes(DtoShopItem item) {
        List<String> res = new ArrayList<>();
        try (Connection conn = TerminalDatabase.getConnection()) {
            try(PreparedStatement pstmt = conn.prepareStatement("select barcode from shop_items_barcodes where item_id=?")) {
                pstmt.setString(1, item.getId());
                try (ResultSet rs = pstmt.executeQuery()) {
                    while (rs.next()) {
                        res.add(rs.getString(1));
                    }
                }
            }
        } catch (SQLException e) {
            Main.logger.error("Error fetching barcodes", e);
        }
        // An unknown item or a database error both give an empty list.
        return res;
    }

    public String findCategory(String name) {
        try (Connection conn = TerminalDatabase.getConnection()) {
            try(PreparedStatement pstmt = conn.prepareStatement("select id from shop_categories where \"name\"=?")) {
                pstmt.setString(1, name);
                try (ResultSet rs = pstmt.executeQuery()) {
                    if (rs.next()) {
                        return rs.getString(1);
                    }
                }
            }
        } catch (SQLException e) {
            Main.logger.error("Error looking up category by name", e);
        }
        return null;
    }

    public static List<DtoShopItemDetails.NestedShopItem> getNestedProducts(String offerId) {
        List<DtoShopItemDetails.NestedShopItem> items = new ArrayList<>();
        try (Connection conn = TerminalDatabase.getConnection()) {
            // IFNULL takes the SKU price when the nested row points at a modifier option, and the
            // item's own price otherwise.
            String query = "SELECT si.OFFER_ID, si.\"name\", IFNULL(sis.PRICE, si.PRICE), SINP.QUANTITY, SINP.IS_QUANTITY_CHANGE, SINP.MODIFIER_OPTION_ID, hbu.slug, sinp.gcode_channel, sinp.gcode_volume, sinp.quantity_min, sinp.quantity_max, sinp.ratio " +
                    "\t\tFROM SHOP_ITEM_NESTED_PRODUCTS sinp, SHOP_ITEMS si" +
                    "\t\t\tLEFT JOIN SHOP_ITEM_SKUS sis ON sis.ID = SINP.MODIFIER_OPTION_ID" +
                    "\t\t\tLEFT JOIN hb_units hbu ON hbu.id = si.unit_id" +
                    "\t\tWHERE SINP.OFFER_PARENT_ID = ?" +
                    "\t\t\tAND si.OFFER_ID = SINP.OFFER_CHILD_ID";
            try (PreparedStatement pstmt = conn.prepareStatement(query)) {
                pstmt.setString(1, offerId);
                try (ResultSet rs = pstmt.executeQuery()) {
                    while (rs.next()) {
                        // getInt yields 0 for a SQL NULL, so modId becomes 0 rather than null once
                        // reading succeeds. It stays null only if reading the quantity throws
                        // first.
                        BigDecimal qnt = BigDecimal.ZERO;
                        Integer modId = null;
                        try {
                            qnt = rs.getBigDecimal(4);
                            modId = rs.getInt(6);
                        } catch (Exception e) {
                            qnt = BigDecimal.ZERO;
                        }
                        items.add(new DtoShopItemDetails.NestedShopItem(rs.getString(1), rs.getString(2), rs.getBigDecimal(3),
                                qnt, rs.getBoolean(5), modId, rs.getString(7), rs.getInt(8), rs.getInt(9), rs.getDouble(10), rs.getDouble(11), rs.getDouble(12)));
                    }
                }
            }
        } catch (SQLException e) {
            Main.logger.error("Error looking up nested product by offer id", e);
            // Unlike the other lookups, a database error returns null instead of an empty list, so
            // callers must check for null.
            return null;
        }
        Main.logger.debug("Try to get nested products " + items);
        return items;
    }

    public List<DtoShopItem> getShopItemFavorites() {
        List<DtoShopItem> items = new ArrayList<>();
        try (Connection conn = TerminalDatabase.getConnection()) {
            StringBuilder sb = new StringBuilder("select ");
            sb.append("si.id, si.offer_id, si.category_id, si.\"name\", si.pictures, si.price, si.old_price, si.currency, si.item_type, si.shop_yml_id, si.tax_id, si.weight, hbu.IS_WEIGHT_UNIT, hbu.TITLE_LANG_DATA, si.MICROWAVE_POWER, si.MICROWAVE_TIME, si.is_marked, si.gcode_channel, si.gcode_volume, si.gcode, si.is_free ");
            sb.append(" from shop_items si, ");
            sb.append(" shop_items_favorites sif ");
            sb.append(" left join hb_units hbu on hbu.id = si.unit_id");
            // Favourites that are unavailable or blocked for vending are left out.
            sb.append(" where si.id = sif.shop_item_id and available=true and vend_blocked=false ");
            try(Statement stmt = conn.createStatement()) {
                try (ResultSet rs = stmt.executeQuery(sb.toString())) {
                    while (rs.next()) {
                        items.add(DtoObjectHelper.fetchShortShopItem(rs, false));
                    }
                }
            }
        } catch (SQLException e) {
            Main.logger.error("Error fetching favorite shop items", e);
        }
        return items;
    }
}
