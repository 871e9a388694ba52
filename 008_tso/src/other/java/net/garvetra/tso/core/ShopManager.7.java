/*
 * Serves the shop screens: it reads shop items, their details and their parameters from the
 * terminal database, and loads item pictures from a directory of JPEG files. getCategoryItems
 * builds its SQL in pieces. createFilteringSql adds parameter filters and collects the bind values
 * in the same order as their placeholders, and fetchShopItem turns each row into a DTO.
 * getItemDetails runs two queries on one connection, one for the item and one for its parameter
 * list. Database errors are logged and turned into empty lists, zero or null, and picture errors
 * fall back to a shared placeholder image.
 */
package net.garvetra.tso.core;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.Main;
import net.garvetra.tso.core.shop.FilterListedValue;
import net.garvetra.tso.core.shop.FilterRangedValue;
import net.garvetra.tso.core.shop.FilterValue;
import net.garvetra.tso.dto.DtoShopCategory;
import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.dto.DtoShopItemDetails;
import net.garvetra.tso.dto.DtoShopItemParamValues;
import net.garvetra.tso.dto.OfferType;

public class ShopManager implements AppModule {
    private File picturesDir;
    private BufferedImage noImage;

    /**
     * The prefix of each constant forms the first part of a picture file name. The high constant
     * carries -1 for both sizes, and the sizes are not read anywhere in this class.
     */
    public enum PictureResolution {
        low ("lo", 250, 170), 
        medium ("mi", 500, 400), 
        high ("hi", -1, -1);

        private String prefix;
        private int width;
        private int height;

        private PictureResolution (String prefix, int width, int height) {
            this.prefix = prefix;
            this.width = width;
            this.height = height;
        }

        public String getPrefix () {
            return prefix;
        }

        public int getWidth () {
            return width;
        }

        public int getHeight () {
            return height;
        }
    }

    public static enum Sorting {
		price,
		popularity, 
		relevance
	}

	/**
	 * Column indices follow the select list of getAllCategoryItems and getCategoryItems, so
	 * reordering those columns changes what lands in each field. Column 13 is read as an
	 * OfferType and column 15 as the raw tax id.
	 */
	private DtoShopItem fetchShopItem (ResultSet rs) throws SQLException {
		return new DtoShopItem (
			rs.getString (1),
			rs.getString (2),
			rs.getString (14),
			OfferType.fromCode (rs.getInt (13)),
			rs.getString (3),
			rs.getString (4),
			rs.getInt (5),
			rs.getBoolean (6),
			rs.getBigDecimal (7),
			rs.getBigDecimal (8),
			rs.getString (9),
			rs.getInt (10),
			rs.getInt (11),
			rs.getInt (12),
			rs.getInt (15)
		);
	}

	/**
	 * Column indices follow the select list in getItemDetails. Column 19 (item_type) becomes the
	 * OfferType, 20 is shop_yml_id, 21 is item_url and 22 is tax_id. The parameter list starts as
	 * an empty mutable list that getItemDetails fills afterwards.
	 */
	private DtoShopItemDetails fetchShopItemDetails (ResultSet rs) throws SQLException {
		return new DtoShopItemDetails (
			rs.getString (1),
			rs.getString (2),
			rs.getString (20),
			OfferType.fromCode (rs.getInt (19)),
			rs.getString (3),
			rs.getString (4),
			rs.getInt (5),
			rs.getBoolean (6),
			rs.getBigDecimal (7),
			rs.getBigDecimal (8),
			rs.getString (9),
			rs.getInt (10),
			rs.getInt (11),
			rs.getInt (12),
			rs.getString (13),
			rs.getString (14),
			rs.getString (15),
			rs.getBoolean (16),
			rs.getBoolean (17),
			rs.getBigDecimal (18),
			rs.getString (21),
			rs.getInt (22),
			new ArrayList<> ()
		);
	}

	/**
	 * Appends " and ..." conditions to a where clause that is already open, and adds each bind
	 * value to values in the order its placeholder appears. The key "_price" filters the item's
	 * own price column. Any other key names a row in shop_item_params, matched through an exists
	 * subquery.
	 */
	private void createFilteringSql (StringBuilder sql, List<Object> values, Map<String, FilterValue> filters) {
		for (Map.Entry<String, FilterValue> e: filters.entrySet ()) {
			if (e.getKey ().equals ("_price")) {
				FilterRangedValue v = (FilterRangedValue)e.getValue ();
				if (v.getMin () != null) {
					sql.append (" and si.price >= ?");
					values.add (v.getMin ());
				}
				if (v.getMax () != null) {
					sql.append (" and si.price <= ?");
					values.add (v.getMax ());
				}
			}
			else if (e.getValue () instanceof FilterRangedValue) {
				sql.append (" and exists (select 1 from shop_item_params fp where fp.item_id=si.id and fp.\"name\"=?");
				values.add (e.getKey ());
				FilterRangedValue v = (FilterRangedValue)e.getValue ();
				if (v.getMin () != null) {
					// Parameter values are stored as text, so they are cast to real before the
					// numeric range is compared.
					sql.append (" and cast(fp.\"value\" as real) >= ?");
					values.add (v.getMin ());
				}
				if (v.getMax () != null) {
					sql.append (" and cast(fp.\"value\" as real) <= ?");
					values.add (v.getMax ());
				}
				sql.append (")");
			}
			else if (e.getValue () instanceof FilterListedValue) {
				sql.append (" and exists (select 1 from shop_item_params fp where fp.item_id=si.id and fp.\"name\"=?");
				values.add (e.getKey ());
				FilterListedValue v = (FilterListedValue)e.getValue ();
				sql.append (" and fp.\"value\" in (");
				for (String s: v.getValues ()) {
					sql.append ("?,");
					values.add (s);
				}
				// Drops the trailing comma after the last placeholder. For example, the values a
				// and b give "in (?,?)" followed by the closing brackets of the in list and the
				// exists subquery.
				sql.delete (sql.length () - 1, sql.length ());
				sql.append ("))");
			}
		}
	}

	/** Get total number of available shop items in a category, including items in any subcategories.
	 */
	public int getCategoryTotalItemsCount (DtoShopCategory category) {
		// The category match is a string prefix: an id of 12 binds "12%", which matches every
		// category id beginning with 12. Unlike getCategoryItems, this count does not check
		// vend_blocked. It returns 0 on a database error or when no row comes back.
		try (Connection conn = TerminalDatabase.getConnection ()) {
			StringBuilder sql = new StringBuilder ();
			sql.append ("select count(1) from shop_items si ");
			sql.append ("where si.available=true and si.category_id like ? ");

			try (PreparedStatement pstmtSelect = conn.prepareStatement (sql.toString ())) {
				pstmtSelect.setString (1, category.getId () + "%");
				try (ResultSet rs = pstmtSelect.executeQuery ()) {
					if (rs.next ()) {
						return rs.getInt (1);
					}
				}
			}
		}
		catch (SQLException e) {
			Main.logger.error ("Database error", e);
		}
		return 0;
	}

	public List<DtoShopItem> getAllCategoryItems (DtoShopCategory category) {
		List<DtoShopItem> result = new ArrayList<> ();
		// This query uses the same select list as getCategoryItems, so fetchShopItem can map both,
		// but it has no sorting, paging or filtering.
		try (Connection conn = TerminalDatabase.getConnection ()) {
			StringBuilder sql = new StringBuilder ();
			sql.append ("select ");
			sql.append ("si.id, si.offer_id, si.category_id, si.\"name\", si.pictures, si.recommended, ");
			sql.append ("si.price, si.old_price, si.currency, si.buyers, si.votes_pros, si.votes_cons, si.item_type, ");
			sql.append ("si.shop_yml_id, si.tax_id");

			sql.append (" from shop_items si ");
			sql.append (" where si.available=true and si.category_id like ? ");
			Main.logger.debug ("{}", sql);

			try (PreparedStatement pstmtSelect = conn.prepareStatement (sql.toString ())) {
				pstmtSelect.setString (1, category.getId () + "%");
				try (ResultSet rs = pstmtSelect.executeQuery ()) {
					while (rs.next ()) {
						result.add (fetchShopItem (rs));
					}
				}
			}
		}
		catch (SQLException e) {
			Main.logger.error ("Database error", e);
		}
		return result;
	}

	/** Get shop items from a category, including items from subcategories of the given one.
	 */
	public List<DtoShopItem> getCategoryItems (DtoShopCategory category, int from, int count, Sorting sorting, Map<String, FilterValue> filters) {
		List<DtoShopItem> result = new ArrayList<> ();
		// A null map and an empty map both skip the parameter join, the wrapping subquery and the
		// extra popularity column.
		boolean doFilter = filters != null && !filters.isEmpty ();
		try (Connection conn = TerminalDatabase.getConnection ()) {
			StringBuilder sql = new StringBuilder ();
			sql.append ("select ");
			if (doFilter) {
				// The parameter join yields one row per parameter. The distinct subquery
				// collapses those rows back to one per item.
				sql.append (" * from (select distinct ");
			}
			sql.append ("si.id, si.offer_id, si.category_id, si.\"name\", si.pictures, si.recommended, ");
			sql.append ("si.price, si.old_price, si.currency, si.buyers, si.votes_pros, si.votes_cons, si.item_type, ");
			sql.append ("si.shop_yml_id, si.tax_id");
			if (doFilter) {
				// The popularity column is added to the inner select so that the outer query can
				// still order by si.popularity once the subquery is wrapped and aliased si.
				sql.append (", si.popularity ");
			}

			sql.append (" from shop_items si ");
			if (doFilter) {
				sql.append (" join shop_item_params sip on sip.item_id=si.id ");
			}
			sql.append (" where si.available=true and si.vend_blocked=false and ");
			// A null category selects only items that have no category at all, and in that case no
			// prefix placeholder is bound.
			if (category != null) {
				sql.append ("si.category_id like ? ");
			}
			else {
				sql.append ("si.category_id is null ");
			}

			List<Object> values = new ArrayList<> ();
			if (doFilter) {
				createFilteringSql (sql, values, filters);
				sql.append (") si ");
			}

			// The recommended flag is always the last sort key. For example, price gives "order by
			// si.price asc, si.recommended desc", while relevance or a null sorting gives only
			// "order by si.recommended desc".
			if (sorting != null) {
				sql.append (" order by ");
				switch (sorting) {
				case price:
					sql.append ("si.price asc");
					break;
				case popularity:
					sql.append ("si.popularity desc");
					break;
				default:
					break;
				}
				if (sorting != Sorting.relevance) {
					sql.append (", ");
				}
			}
			else {
				sql.append (" order by ");
			}
			sql.append ("si.recommended desc");

			// A count of -1 means no paging. Otherwise count and from are written into the SQL as
			// integer literals rather than as bind values.
			if (count != -1) {
				sql.append (" limit ");
				sql.append (count);
				sql.append (" offset ");
				sql.append (from);
			}
			Main.logger.debug ("{}", sql);

			try (PreparedStatement pstmtSelect = conn.prepareStatement (sql.toString ())) {
				// Placeholders are numbered from 1. The category prefix comes first because its
				// placeholder comes before the filter conditions in the SQL, and the filter values
				// follow in the order createFilteringSql recorded them.
				int n = 1;
				if (category != null) {
					pstmtSelect.setString (n++, category.getId () + "%");
				}
				for (Object o: values) {
					pstmtSelect.setObject (n++, o);
				}
				try (ResultSet rs = pstmtSelect.executeQuery ()) {
					while (rs.next ()) {
						result.add (fetchShopItem (rs));
					}
				}
			}
		}
		catch (SQLException e) {
			Main.logger.error ("Database error", e);
		}
		return result;
	}

	public BufferedImage getItemPicture (DtoShopItem item, int index, PictureResolution res) {
		return getItemPicture (item.getOfferId (), index, res);
	}

	public BufferedImage getItemPicture (DtoShopItem item, PictureResolution res) {
		return getItemPicture (item, 0, res);
	}

	public BufferedImage getItemPicture (String offerId, PictureResolution res) {
		return getItemPicture (offerId, 0, res);
	}

	public BufferedImage getItemPicture (String offerId, int index, PictureResolution res) {
		try {
			// The file name is the prefix, the offer id and the index. For example, low
			// resolution, offer A1 and index 0 give "lo_A1_0.jpg". ImageIO.read returns null when
			// no reader accepts the file, and that case also falls through to the placeholder.
			BufferedImage img = ImageIO.read (new File (picturesDir, String.format ("%s_%s_%d.jpg", 
				res.getPrefix (),
				offerId,
				index)));
			if (img != null) {
				return img;
			}
		}
		catch (IOException e) {
			// ignore
		}
		// This is reached when the file is missing, cannot be read or cannot be decoded.
		return noImage;
	}

	public BufferedImage getNullPicture () {
		return noImage;
	}

	/** Get shop item details.
	 */
	public DtoShopItemDetails getItemDetails (String offerId) {
		try (Connection conn = TerminalDatabase.getConnection ()) {
			DtoShopItemDetails result;
			// The item is looked up by offer_id, but its parameters are looked up by the id column
			// that this query returns. The method returns null when no row matches the offer.
			try (PreparedStatement pstmt = conn.prepareStatement ("select id, offer_id, category_id, \"name\", pictures, recommended, price, old_price, currency, buyers, votes_pros, votes_cons, vendor, description, conditions, pickup, delivery, local_delivery_cost, item_type, shop_yml_id, item_url, tax_id  from shop_items where offer_id=?")) {
				pstmt.setString (1, offerId);
				try (ResultSet rs = pstmt.executeQuery ()) {
					if (rs.next ()) {
						result = fetchShopItemDetails (rs);
					}
					else {
						return null;
					}
				}
			}
			try (PreparedStatement pstmt = conn.prepareStatement ("select \"name\", unit, \"value\" from shop_item_params where item_id=?")) {
				pstmt.setString (1, result.getId ());
				try (ResultSet rs = pstmt.executeQuery ()) {
					while (rs.next ()) {
						// Each parameter row is appended to the list that fetchShopItemDetails
						// created, so the details object comes back with all of its parameters
						// filled in.
						result.getParamValues ().add (
							new DtoShopItemParamValues (
								rs.getString (1),
								rs.getString (2),
								rs.getString (3)
							)
						);
					}
				}
			}
			return result;
		}
		catch (SQLException e) {
			// Any SQL error in either query ends in a null return, the same result as an unknown
			// offer id.
			Main.logger.error ("Error getting shop item", e);
		}
		return null;
	}

}
