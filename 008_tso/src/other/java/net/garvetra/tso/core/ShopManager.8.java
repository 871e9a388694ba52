/*
 * Reads shop catalogue data from the terminal database over JDBC for the rest of the application.
 * It pages through items in an item's category or through all sellable items, counts those items,
 * finds a price range, and builds filter parameters for a category. Each method opens and closes
 * its own connection, and no state is shared between calls. On SQLException each method logs the
 * error and returns zero, an empty list or a zero price range, so callers never see the exception.
 */
package net.garvetra.tso.core;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.Main;
import net.garvetra.tso.core.shop.EnumedShopItemParameter;
import net.garvetra.tso.core.shop.FilterListedValue;
import net.garvetra.tso.core.shop.FilterRangedValue;
import net.garvetra.tso.core.shop.PriceParameter;
import net.garvetra.tso.core.shop.RangedShopItemParameter;
import net.garvetra.tso.core.shop.ShopItemParameter;
import net.garvetra.tso.dto.DtoShopCategory;
import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.dto.DtoShopItemDetails;

public class ShopManager implements AppModule {

	/**
	 * Uses the same filter as getSideItems: same category, a different offer, available and not
	 * vend-blocked. The two results can therefore serve as a total and a page of one listing.
	 * Returns 0 when no row comes back or the query fails.
	 */
	public int getSideItemsCount(DtoShopItem item) {
		try (Connection c = TerminalDatabase.getConnection();
				PreparedStatement pstmt = c.prepareStatement("select count(1) from shop_items where category_id=? and offer_id != ? and available=true and vend_blocked=false")) {
			pstmt.setString(1, item.getCategory());
			pstmt.setString(2, item.getOfferId());
			try (ResultSet rs = pstmt.executeQuery()) {
				if (!rs.next()) {
					return 0;
				}
				return rs.getInt(1);
			}
		} catch (SQLException e) {
			Main.logger.error("Error getting side items count", e);
			return 0;
		}
	}

	/**
	 * from is the offset and count is the limit. Both are ints, so they are appended straight into
	 * the SQL text. For example, from=20 and count=10 returns the 21st to 30th rows in
	 * recommended-then-popularity order. If the query fails, the rows read before the error are
	 * still returned.
	 */
	public List<DtoShopItem> getSideItems(DtoShopItem item, int from, int count) {
		List<DtoShopItem> result = new ArrayList<>();
		try (Connection c = TerminalDatabase.getConnection()) {
			StringBuilder sql = new StringBuilder("select ");
			sql.append("si.id, si.offer_id, si.category_id, si.\"name\", si.pictures, si.recommended, si.price, si.old_price, si.currency, si.buyers, si.votes_pros, si.votes_cons, si.item_type, si.shop_yml_id, si.tax_id");
			sql.append(" from shop_items si where si.category_id=? and si.offer_id != ? and si.available=true and si.vend_blocked=false order by si.recommended desc, si.popularity desc ");
			// Limit
			sql.append("limit ").append(count);
			// Offset
			sql.append(" offset ").append(from);
			try (PreparedStatement pstmt = c.prepareStatement(sql.toString())) {
				pstmt.setString(1, item.getCategory());
				pstmt.setString(2, item.getOfferId());
				try (ResultSet rs = pstmt.executeQuery()) {
					while (rs.next()) {
						result.add(fetchShopItem(rs));
					}
				}
			}
		} catch (SQLException e) {
			Main.logger.error("Error getting side items", e);
		}
		return result;
	}

	/**
	 * Reads every parameter row whose item_id starts with the category id. A row with a unit is
	 * treated as numeric and widens a min/max range. A row without a unit adds its value to a list
	 * of allowed values.
	 */
	public List<ShopItemParameter<?>> getAvailableParameters(DtoShopCategory category) {
		Map<String, ShopItemParameter<?>> parameters = new HashMap<>();
		// Names whose values mix numeric and textual kinds are dropped entirely
		Set<String> banned = new HashSet<>();
		try (Connection c = TerminalDatabase.getConnection();
				PreparedStatement pstmt = c.prepareStatement("select \"name\", unit, \"value\" from shop_item_params where item_id like ?")) {
			pstmt.setString(1, category.getId() + "%");
			try (ResultSet rs = pstmt.executeQuery()) {
				while (rs.next()) {
					String name = rs.getString(1);
					if (banned.contains(name)) {
						continue;
					}
					String units = rs.getString(2);
					if (units != null) {
						double v;
						try {
							// A value that does not parse as a double is skipped.
							// NumberFormatException is a subclass of IllegalArgumentException, so
							// the catch covers it.
							v = Double.parseDouble(rs.getString(3));
						} catch (IllegalArgumentException e) {
							continue;
						}
						if (!parameters.containsKey(name)) {
							// The first numeric value seeds both ends of the range. Values 5, 2
							// and 9 for one name give a range of 2 to 9.
							parameters.put(name, new RangedShopItemParameter(name, units, new FilterRangedValue(v, v)));
						} else if (!(parameters.get(name) instanceof RangedShopItemParameter)) {
							// The name was first seen as a list parameter and now has a unit. It
							// is removed and added to banned, so the check at the top of the loop
							// skips its later rows.
							parameters.remove(name);
							banned.add(name);
							continue;
						} else {
							RangedShopItemParameter r = (RangedShopItemParameter) parameters.get(name);
							if (v < r.getAvailableValues().getMin()) {
								r.getAvailableValues().setMin(v);
							}
							if (v > r.getAvailableValues().getMax()) {
								r.getAvailableValues().setMax(v);
							}
						}
					} else {
						if (!parameters.containsKey(name)) {
							parameters.put(name, new EnumedShopItemParameter(name, new FilterListedValue()));
						} else if (!(parameters.get(name) instanceof EnumedShopItemParameter)) {
							// This is the same conflict in reverse: the name was ranged first and
							// now has a row without a unit.
							parameters.remove(name);
							banned.add(name);
							continue;
						}
						((EnumedShopItemParameter) parameters.get(name)).getAvailableValues().add(rs.getString(3));
					}
				}
			}
		} catch (SQLException e) {
			Main.logger.error("Error category filter parameters", e);
		}
		// Export to list
		return new ArrayList<>(parameters.values());
	}

	/**
	 * Takes the price range over every shop item, or only items whose category_id starts with the
	 * category id when a category is given. Availability is not filtered here.
	 */
	public PriceParameter getPriceParameter(DtoShopCategory category) {
		try (Connection c = TerminalDatabase.getConnection()) {
			String sql = "select min(price), max(price) from shop_items";
			if (category != null) {
				sql += " where category_id like ?";
			}
			try (PreparedStatement ps = c.prepareStatement(sql)) {
				if (category != null) {
					ps.setString(1, category.getId() + "%");
				}
				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next()) {
						// min and max come back as SQL NULL when no rows match. These become 0.0,
						// so the result matches the default returned on error.
						return new PriceParameter(new FilterRangedValue(rs.getBigDecimal(1) == null ? 0.0 : rs.getBigDecimal(1).doubleValue(), rs.getBigDecimal(2) == null ? 0.0 : rs.getBigDecimal(2).doubleValue()));
					}
				}
			}
		} catch (SQLException e) {
			Main.logger.error("Error calculating price range", e);
		}
		// Return default value object
		return new PriceParameter(new FilterRangedValue(0.0, 0.0));
	}

	/**
	 * Uses the same availability filter as getTotalItems, which gives the total for this paging.
	 * The query has no ORDER BY, so the database decides the row order across pages.
	 */
	public List<DtoShopItemDetails> getAllItems(int from, int count) {
		try (Connection c = TerminalDatabase.getConnection()) {
			StringBuilder sql = new StringBuilder("select ");
			sql.append("id, offer_id, category_id, \"name\", pictures, recommended, price, old_price, currency, buyers, votes_pros, votes_cons, vendor, description, conditions, pickup, delivery, local_delivery_cost, item_type, shop_yml_id, item_url, tax_id ");
			sql.append(" from shop_items where available=true and vend_blocked=false ");
			// Limit
			sql.append("limit ").append(count);
			// Offset
			sql.append(" offset ").append(from);
			ArrayList<DtoShopItemDetails> result = new ArrayList<>();
			try (Statement stmt = c.createStatement();
					ResultSet rs = stmt.executeQuery(sql.toString())) {
				while (rs.next()) {
					result.add(fetchShopItemDetails(rs));
				}
			}
			return result;
		} catch (SQLException e) {
			Main.logger.error("Error fetching all items details", e);
			return new ArrayList<>();
		}
	}

	/**
	 * Returns 0 when no row is returned or the query fails.
	 */
	public int getTotalItems() {
		try (Connection c = TerminalDatabase.getConnection();
				Statement stmt = c.createStatement();
				ResultSet rs = stmt.executeQuery("select count(1) from shop_items where available=true and vend_blocked=false ")) {
			if (rs.next()) {
				return rs.getInt(1);
			}
			return 0;
		} catch (SQLException e) {
			Main.logger.error("Error counting all items", e);
			return 0;
		}
	}

}
