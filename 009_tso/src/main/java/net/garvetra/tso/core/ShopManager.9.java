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
import net.garvetra.tso.dto.DtoObjectHelper;
import net.garvetra.tso.dto.DtoShopCategory;
import net.garvetra.tso.dto.DtoShopItem;

public class ShopManager implements AppModule {

	/**
	 * Uses the same filter as getSideItems, so it gives the total for paging. An error also
	 * returns 0, the same as having no side items.
	 */
	public int getSideItemsCount(DtoShopItem item) {
		try (Connection c = TerminalDatabase.getConnection()) {
			try (PreparedStatement pstmt = c.prepareStatement("select count(1) from shop_items where category_id=? and offer_id != ? and available=true and vend_blocked=false")) {
				pstmt.setString(1, item.getCategory());
				pstmt.setString(2, item.getOfferId());
				try (ResultSet rs = pstmt.executeQuery()) {
					if (rs.next()) {
						return rs.getInt(1);
					}
				}
			}
		} catch (SQLException e) {
			Main.logger.error("Error getting side items count", e);
		}

		return 0;
	}

	public List<DtoShopItem> getSideItems(DtoShopItem item, int from, int count) {
		List<DtoShopItem> result = new ArrayList<>();
		try (Connection c = TerminalDatabase.getConnection()) {
			// item_price is the base price plus one nested child's price times its quantity, e.g.
			// 100 + 20 × 3 = 160. The UNION ALL zero row gives "+ 0" when no child matches.
			StringBuilder sql = new StringBuilder(
					"SELECT si.id, si.offer_id, si.category_id, si.\"name\", si.pictures, si.price, si.old_price, si.currency, si.item_type, si.shop_yml_id, si.tax_id, si.weight, hbu.IS_WEIGHT_UNIT, hbu.TITLE_LANG_DATA, si.MICROWAVE_POWER, si.MICROWAVE_TIME, si.is_marked, si.gcode_channel, si.gcode_volume, si.gcode, si.is_free "
							+ ", si.PRICE + ("
							+ "\tSELECT nsi.price * sinp.quantity"
							+ "\tFROM SHOP_ITEMS nsi"
							+ "\r\n\tWHERE nsi.OFFER_ID = SINP.OFFER_CHILD_ID"
							+ "\tUNION all"
							+ "\tSELECT 0 FROM HB_UNITS "
							+ "\tLIMIT 1"
							+ ") item_price "
							+ "FROM \tSHOP_ITEMS si"
							+ "\tLEFT JOIN SHOP_ITEM_NESTED_PRODUCTS sinp ON "
							+ "\t\tSINP.OFFER_PARENT_ID = si.OFFER_ID"
							+ "\t\tAND SINP.IS_QUANTITY_CHANGE = TRUE"
							+ "\t\tAND SINP.QUANTITY_MIN > 0 left join hb_units hbu on hbu.id = si.unit_id ");
			sql.append(" where si.category_id=? and si.offer_id != ? and si.available=true and si.vend_blocked=false order by si.\"name\" asc ");
			// limit comes before offset in this query. Both are ints, so appending them cannot
			// change the SQL text.
			sql.append(" limit ").append(count);
			sql.append(" offset ").append(from);
			try (PreparedStatement pstmt = c.prepareStatement(sql.toString())) {
				pstmt.setString(1, item.getCategory());
				pstmt.setString(2, item.getOfferId());
				try (ResultSet rs = pstmt.executeQuery()) {
					while (rs.next()) {
						result.add(DtoObjectHelper.fetchShortShopItem(rs, true));
					}
				}
			}
		} catch (SQLException e) {
			Main.logger.error("Error getting side items", e);
		}

		return result;
	}

	public List<ShopItemParameter<?>> getAvailableParameters(DtoShopCategory category) {
		Map<String, ShopItemParameter<?>> parameters = new HashMap<>();
		Set<String> banned = new HashSet<>();
		try (Connection c = TerminalDatabase.getConnection()) {
			try (PreparedStatement pstmt = c.prepareStatement("select \"name\", unit, \"value\" from shop_item_params where item_id like ?")) {
				// Prefix match: every item id starting with the category id counts toward this
				// category's filters.
				pstmt.setString(1, category.getId() + "%");
				try (ResultSet rs = pstmt.executeQuery()) {
					while (rs.next()) {
						String name = rs.getString(1);
						// A banned name stays out even if later rows would fit one kind, since the
						// map entry is gone.
						if (banned.contains(name)) {
							continue;
						}
						String units = rs.getString(2);
						if (units != null) {
							double v;
							try {
								// Non-numeric values under a unit are skipped and leave the range
								// unchanged.
								v = Double.parseDouble(rs.getString(3));
							} catch (IllegalArgumentException e) {
								continue;
							}
							// A name that shows up both with and without units is dropped and
							// banned for the rest of the scan, so the filter never mixes a range
							// with a value list.
							if (!parameters.containsKey(name)) {
								parameters.put(name, new RangedShopItemParameter(name, units, new FilterRangedValue(v, v)));
							} else if (!(parameters.get(name) instanceof RangedShopItemParameter)) {
								parameters.remove(name);
								banned.add(name);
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
								parameters.remove(name);
								banned.add(name);
								// Skip the add below, because the entry was just removed and the
								// lookup would return null.
								continue;
							}
							((EnumedShopItemParameter) parameters.get(name)).getAvailableValues().add(rs.getString(3));
						}
					}
				}
			}
		} catch (SQLException e) {
			Main.logger.error("Error category filter parameters", e);
		}

		// Order follows the HashMap, not the database rows.
		return new ArrayList<>(parameters.values());
	}

	public PriceParameter getPriceParameter(DtoShopCategory category) {
		PriceParameter parameter = null;
		try (Connection c = TerminalDatabase.getConnection()) {
			String sql = "select min(price), max(price) from shop_items";
			// A null category means the price range covers the whole catalogue.
			if (category != null) {
				sql += " where category_id like ?";
			}
			try (PreparedStatement pstmt = c.prepareStatement(sql)) {
				if (category != null) {
					pstmt.setString(1, category.getId() + "%");
				}
				try (ResultSet rs = pstmt.executeQuery()) {
					if (rs.next()) {
						// min and max are null when no rows match, and then the range becomes
						// 0..0.
						parameter = new PriceParameter(
								new FilterRangedValue(
										rs.getBigDecimal(1) == null ? 0.0 : rs.getBigDecimal(1).doubleValue(),
										rs.getBigDecimal(2) == null ? 0.0 : rs.getBigDecimal(2).doubleValue()
								)
						);
					}
				}
			}
		} catch (SQLException e) {
			Main.logger.error("Error calculating price range", e);
		}

		// On error the caller still gets a 0..0 range, never null.
		return parameter == null ? new PriceParameter(new FilterRangedValue(0.0, 0.0)) : parameter;
	}

	public List<DtoShopItem> getAllItems(int from, int count) {
		try (Connection c = TerminalDatabase.getConnection()) {
			StringBuilder sql = new StringBuilder(
					"SELECT si.id, si.offer_id, si.category_id, si.\"name\", si.pictures, si.price, si.old_price, si.currency, si.item_type, si.shop_yml_id, si.tax_id, si.weight, hbu.IS_WEIGHT_UNIT, hbu.TITLE_LANG_DATA, si.MICROWAVE_POWER, si.MICROWAVE_TIME, si.is_marked, si.gcode_channel, si.gcode_volume, si.gcode, si.is_free "
							+ ", si.PRICE + ("
							+ "\tSELECT nsi.price * sinp.quantity"
							+ "\tFROM SHOP_ITEMS nsi"
							+ "\r\n\tWHERE nsi.OFFER_ID = SINP.OFFER_CHILD_ID"
							+ "\tUNION all"
							+ "\tSELECT 0 FROM HB_UNITS "
							+ "\tLIMIT 1"
							+ ") item_price "
							+ "FROM \tSHOP_ITEMS si"
							+ "\tLEFT JOIN SHOP_ITEM_NESTED_PRODUCTS sinp ON "
							+ "\t\tSINP.OFFER_PARENT_ID = si.OFFER_ID"
							+ "\t\tAND SINP.IS_QUANTITY_CHANGE = TRUE"
							+ "\t\tAND SINP.QUANTITY_MIN > 0 left join hb_units hbu on hbu.id = si.unit_id ");
			// Unlike the side-item queries, vend-blocked items are not excluded here.
			sql.append(" where available=true  ");
			sql.append("limit ").append(count);
			sql.append(" offset ").append(from);

			ArrayList<DtoShopItem> result = new ArrayList<>();
			try (Statement stmt = c.createStatement()) {
				try (ResultSet rs = stmt.executeQuery(sql.toString())) {
					while (rs.next()) {
						result.add(DtoObjectHelper.fetchShortShopItem(rs, true));
					}
				}
			}
			return result;
		} catch (SQLException e) {
			Main.logger.error("Error fetching all items details", e);
		}

		return new ArrayList<>();
	}
}
