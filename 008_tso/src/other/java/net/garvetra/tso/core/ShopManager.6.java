package net.garvetra.tso.core;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.Main;
import net.garvetra.tso.core.shop.FilterValue;
import net.garvetra.tso.dto.DtoShopCategory;

/**
 * Class for managing shop categories and items
 *
 */
public class ShopManager implements AppModule {

    /**
     * Getting category object by it's numeric id
     *
     * @param catId numeric category id (shop_cat_id column)
     * @return category object in success, null otherwise
     */
    public DtoShopCategory getCategory(int catId) {
        // Looks up by the numeric shop_cat_id column, while the String overload matches the id
        // column.
        try (Connection conn = TerminalDatabase.getConnection()) {
            try (PreparedStatement pstmtSelectShopCategory = conn.prepareStatement(
                    "select sc.id,  sc.\"name\", sc.parent_id, sc.shop_cat_id, sc.color  from shop_categories sc where sc.shop_cat_id=?")) {
                pstmtSelectShopCategory.setInt(1, catId);
                try (ResultSet rs = pstmtSelectShopCategory.executeQuery()) {
                    if (rs.next()) {
                        return fetchShopCategory(rs);
                    }
                }
            }
        } catch (SQLException ex) {
            Main.logger.error("Database error", ex);
        }
        return null;
    }

    /**
     * Getting all categories from database
     *
     * @return list of shop categories
     */
    public List<DtoShopCategory> getAllCategories() {
        List<DtoShopCategory> result = new ArrayList<>();
        try (Connection conn = TerminalDatabase.getConnection()) {
            try (Statement stmt = conn.createStatement()) {
                try (ResultSet rs = stmt.executeQuery(
                        "select sc.id,  sc.\"name\", sc.parent_id, sc.shop_cat_id, sc.color  from shop_categories sc")) {
                    while (rs.next()) {
                        result.add(fetchShopCategory(rs));
                    }
                }
            }
        } catch (SQLException ex) {
            Main.logger.error("Database error", ex);
        }
        // On a database error, the list holds whatever rows were read before the failure.
        return result;
    }

    /**
     * Getting category object by it's id
     *
     * @param catId string text id
     * @return category object in success, null otherwise
     */
    public DtoShopCategory getCategory(String catId) {
        try (Connection conn = TerminalDatabase.getConnection()) {
            try (PreparedStatement pstmtSelectShopCategory = conn.prepareStatement(
                    "select sc.id,  sc.\"name\", sc.parent_id, sc.shop_cat_id, sc.color  from shop_categories sc where sc.id=?")) {
                pstmtSelectShopCategory.setString(1, catId);
                try (ResultSet rs = pstmtSelectShopCategory.executeQuery()) {
                    if (rs.next()) {
                        return fetchShopCategory(rs);
                    }
                }
            }
        } catch (SQLException ex) {
            Main.logger.error("Database error", ex);
        }
        return null;
    }

    /**
     * Getting parent category of current
     *
     * @param category category, that we want to find parent for
     * @return parent category or null if it's not found
     */
    public DtoShopCategory getParentCategory(DtoShopCategory category) {
        try (Connection conn = TerminalDatabase.getConnection()) {
            try (PreparedStatement pstmtSelectShopCategory = conn.prepareStatement(
                    "select sc.id,  sc.\"name\", sc.parent_id, sc.shop_cat_id, sc.color  from shop_categories sc where sc.id=?")) {
                pstmtSelectShopCategory.setString(1, category.getParentId());
                try (ResultSet rs = pstmtSelectShopCategory.executeQuery()) {
                    if (rs.next()) {
                        return fetchShopCategory(rs);
                    }
                }
            }
        } catch (SQLException ex) {
            Main.logger.error("Database error", ex);
        }
        return null;
    }

    /**
     * Checks - this category last or not in recursive structure of categories
     *
     * @param category category to be checked
     * @return true if category the last (or on database error), false in other way
     */
    public boolean isDeepestCategory(DtoShopCategory category) {
        // Starts as true, so a database error or a missing count row reports the category as
        // deepest.
        boolean result = true;
        try (Connection conn = TerminalDatabase.getConnection()) {
            try (PreparedStatement pstmtSelectChildCategories = conn.prepareStatement(
                    "select count(1) from shop_categories sc where sc.parent_id=?")) {
                pstmtSelectChildCategories.setString(1, category.getId());
                try (ResultSet rs = pstmtSelectChildCategories.executeQuery()) {
                    if (rs.next()) {
                        result = (rs.getInt(1) == 0);
                    }
                }
            }
        } catch (SQLException ex) {
            Main.logger.error("Database error", ex);
        }
        return result;
    }

    /**
     * Getting items count in category
     *
     * @param category category to count items for (if null then we work with root
     * category)
     * @param filters item parameter filters, may be null or empty
     * @return items count in category
     */
    public int getCategoryItemsCount(DtoShopCategory category, final Map<String, FilterValue> filters) {
        // Null and empty filter maps are handled the same way: no parameter join and no subquery.
        final boolean doFilter = filters != null && !filters.isEmpty();
        int catItemsCount = 0;
        try (Connection conn = TerminalDatabase.getConnection()) {
            StringBuilder sql = new StringBuilder("select count(1) from ");
            if (doFilter) {
                sql.append("(select distinct id from ");
            }
            sql.append(" shop_items si ");
            if (doFilter) {
                // Each item has one row per matching parameter here, which is why the filtered
                // count goes through the distinct subquery above.
                sql.append(" join shop_item_params sip on sip.item_id=si.id ");
            }
            // The clause ends with "and ", so one of the category conditions below must always
            // follow it.
            sql.append(" where si.available=true and si.vend_blocked=false and ");

            if (category != null) {
                sql.append("si.category_id like ? ");
            } else {
                // A null category means the root, which counts only items with no category at all.
                sql.append("si.category_id is null ");
            }
            final List<Object> values = new ArrayList<>();
            if (doFilter) {
                createFilteringSql(sql, values, filters);
                // Closes the derived table opened by "(select distinct id from ". It must come
                // after the filter conditions so they apply inside it. The outer query then counts
                // distinct item ids rather than joined parameter rows.
                sql.append(") si ");
            }
            Main.logger.debug("{}", sql);
            try (PreparedStatement pstmtSelectItemsCount = conn.prepareStatement(sql.toString())) {
                // Placeholders are filled in the order they were appended: the category prefix
                // first (only when a category is given), then the filter values in the order
                // createFilteringSql added them.
                int n = 1;
                if (category != null) {
                    // The trailing "%" turns this into a prefix match, so the count covers every
                    // item whose category_id starts with this id. For example, id "12" matches
                    // both "12" and "1205".
                    pstmtSelectItemsCount.setString(n++, category.getId() + "%");
                }
                for (Object o : values) {
                    pstmtSelectItemsCount.setObject(n++, o);
                }
                try (ResultSet rsCount = pstmtSelectItemsCount.executeQuery()) {
                    if (rsCount.next()) {
                        catItemsCount = rsCount.getInt(1);
                    }
                }
            }
        } catch (SQLException ex) {
            Main.logger.error("Database error", ex);
        }
        // Returns 0 on a database error, the same value as for an empty category.
        return catItemsCount;
    }

}
