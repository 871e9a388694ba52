package net.garvetra.tso.core;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.Main;
import net.garvetra.tso.core.shop.FilterListedValue;
import net.garvetra.tso.core.shop.FilterRangedValue;
import net.garvetra.tso.core.shop.FilterValue;
import net.garvetra.tso.dto.DtoObjectHelper;
import net.garvetra.tso.dto.DtoShopCategory;
import net.garvetra.tso.dto.DtoShopItem;

public class ShopManager implements AppModule {

    public int getCategoryItemsCount(DtoShopCategory category, Map<String, FilterValue> filters){
        int result = 0;
        boolean doFilter = (filters!=null&&!filters.isEmpty());
        try(Connection connection = TerminalDatabase.getConnection()) {

            StringBuilder sql = new StringBuilder("select count(1) from ");

			if(doFilter) {
				// With filters, the join to shop_item_params yields one row per matching
				// parameter, so the distinct ids subquery makes each item count once.
				sql.append("(select distinct id from ");
			}
            sql.append(" shop_items si ");

            if(doFilter) {
                sql.append(" join shop_item_params sip on sip.item_id=si.id ");
            }
             sql.append(" where si.available=true and si.vend_blocked=false and ");
            if(category!=null) {
                // A prefix match, so the category's id followed by "%" also counts items whose
                // category id only starts with it.
                sql.append("si.category_id like ? ");
            } else {
                // Without a category, only items whose category id is exactly 'root;' are counted.
                sql.append("si.category_id like 'root;' ");
            }

            List<Object> values = new ArrayList<Object>();

            if(doFilter) {
                createFilteringSql(sql, values, filters);
                sql.append(") si ");
            }

            try(PreparedStatement pstmtSelect = connection.prepareStatement(sql.toString())) {

                int paramIndex = 1;

                if(category!=null) {
                    // Placeholders are bound in the order they appear in the SQL. The category
                    // prefix comes first, then the filter values in the order createFilteringSql
                    // added them.
                    pstmtSelect.setString(paramIndex++, category.getId() + "%");
                }

                for(Object v:values){
                    pstmtSelect.setObject(paramIndex++, v);
                }

                try(ResultSet rs = pstmtSelect.executeQuery()) {
                    if (rs.next()) {
                        result = rs.getInt(1);
                    }
                }
            }
        } catch (SQLException e) {
            // Errors are logged and the count falls back to 0 rather than propagating.
            Main.logger.error("Database error",e);
        }
        return result;
    }

    /**
     * Same query as getCategoryItemsCount with no category and no filters. The values list stays
     * empty, so nothing is bound.
     */
    public int getRootCategoryItemsCount(){
        int result = 0;
        try(Connection connection = TerminalDatabase.getConnection()) {

            StringBuilder sql = new StringBuilder("select count(1) from ");

            sql.append(" shop_items si ");

            sql.append(" where si.available = true and si.vend_blocked=false and ");
            sql.append("si.category_id like 'root;'");

            List<Object> values = new ArrayList<Object>();

            try(PreparedStatement pstmtSelect = connection.prepareStatement(sql.toString())) {

                int paramIndex = 1;

                for(Object v:values){
                    pstmtSelect.setObject(paramIndex++, v);
                }

                try(ResultSet rs = pstmtSelect.executeQuery()) {
                    if (rs.next()) {
                        result = rs.getInt(1);
                    }
                }
            }
        } catch (SQLException e) {
            Main.logger.error("Database error",e);
        }
        return result;
    }

    /**
     * Create filtering string and add its values to the list of statement parameters
     */
    private void createFilteringSql(StringBuilder sql, List<Object> values, Map<String, FilterValue> filters) {
        for(Map.Entry<String, FilterValue> entry:filters.entrySet()) {
            // The "_price" key filters the item's own price, not a parameter row. Its value must
            // be a FilterRangedValue, or the cast throws.
            if(entry.getKey().equals("_price")) {
                // Price filter is always ranged
                FilterRangedValue v = (FilterRangedValue) entry.getValue();
                // A null bound adds no condition, so either side of the range may be left open.
                if (v.getMin() != null) {
                    sql.append(" and si.price >= ?");
                    values.add(v.getMin());
                }
                if (v.getMax() != null) {
                    sql.append(" and si.price <= ?");
                    values.add(v.getMax());
                }
                continue;
            }
            if(entry.getValue() instanceof FilterRangedValue) {
                sql.append(" and (sip.\"name\"=?");
                values.add(entry.getKey());
                FilterRangedValue v = (FilterRangedValue) entry.getValue();

                // Min
                if (v.getMin() != null) {
                    // The parameter value is cast to real so the bounds compare numerically, not
                    // as text.
                    sql.append(" and cast(sip.\"value\" as real) >= ?");
                    values.add(v.getMin());
                }

                // Max
                if (v.getMax() != null) {
                    sql.append(" and cast(sip.\"value\" as real) <= ?");
                    values.add(v.getMax());
                }
                sql.append(")");
                continue;
            }
            // Entries that are neither ranged nor listed add nothing to the query.
            if(entry.getValue() instanceof FilterListedValue) {
                sql.append(" and (sip.\"name\"=?");
                values.add(entry.getKey());
                FilterListedValue v = (FilterListedValue)entry.getValue();
                sql.append(" and sip.\"value\" in (");
                for(String s:v.getValues()) {
                    sql.append("?,");
                    values.add(s);
                }
                // Removes the comma after the last placeholder, e.g. two values give "in (?,?)".
                sql.delete(sql.length()-1, sql.length());
                sql.append("))");
            }
        }
        return;
    }

	public int getCategoryTotalItemsCount(DtoShopCategory category) {
		int result = 0;
		try(Connection connection = TerminalDatabase.getConnection()) {

			// Unlike the other counts, vend-blocked items are included here.
			StringBuilder sql = new StringBuilder(
					"select count(1) from shop_items si where si.available=true and si.category_id like ? ");
			try(PreparedStatement pstmtSelect = connection.prepareStatement(sql.toString())) {
				// category must not be null.
				pstmtSelect.setString(1, category.getId() + "%");
				try(ResultSet rs = pstmtSelect.executeQuery()) {
					if (rs.next()) {
						result = rs.getInt(1);
					}
				}
			}
		} catch (SQLException e) {
			Main.logger.error("Database error", e);
		}
		return result;
	}

	public List<DtoShopItem> getAllCategoryItems(DtoShopCategory category) {
		List<DtoShopItem> result = new ArrayList<>();
		try(Connection connection = TerminalDatabase.getConnection()) {

			// item_price is the item's price plus one nested child's price times its quantity,
			// e.g. 100 + 30 * 2 = 160. The union with 0 supplies an addend when no child row
			// matches, so the sum does not become null. That fallback needs hb_units to hold at
			// least one row.
			StringBuilder sql = new StringBuilder(
					"SELECT si.id, si.offer_id, si.category_id, si.\"name\", si.pictures, si.price, si.old_price, si.currency, si.item_type, si.shop_yml_id, si.tax_id, si.weight, hbu.IS_WEIGHT_UNIT, hbu.TITLE_LANG_DATA, si.MICROWAVE_POWER, si.MICROWAVE_TIME, si.is_marked, si.gcode_channel, si.gcode_volume, si.gcode, si.is_free "
					+ ", si.PRICE + ("
					+ "\tSELECT nsi.price * sinp.quantity"
					+ "\tFROM SHOP_ITEMS nsi"
					+ "\r\n" + "\tWHERE nsi.OFFER_ID = SINP.OFFER_CHILD_ID"
					+ "\tUNION all"
					+ "\tSELECT 0 FROM HB_UNITS "
					+ "\tLIMIT 1"
					+ ") item_price "

					+ "FROM "
					+ "\tSHOP_ITEMS si"
					+ "\tLEFT JOIN SHOP_ITEM_NESTED_PRODUCTS sinp ON "
					+ "\t\tSINP.OFFER_PARENT_ID = si.OFFER_ID"
					+ "\t\tAND SINP.IS_QUANTITY_CHANGE = TRUE"
					+ "\t\tAND SINP.QUANTITY_MIN > 0 "
							+ "left join hb_units hbu on hbu.id = si.unit_id ");
			sql.append(" where si.available=true and si.category_id like ? ");
			sql.append(" order by si.\"name\"");
			try(PreparedStatement pstmtSelect = connection.prepareStatement(sql.toString())) {
				pstmtSelect.setString(1, category.getId() + "%");
				try(ResultSet rs = pstmtSelect.executeQuery()) {
					while (rs.next()) {
						result.add(DtoObjectHelper.fetchShortShopItem(rs, true));
					}
				}
			}
		} catch (SQLException e) {
			Main.logger.error("Database error", e);
		}
		return result;
	}
}
