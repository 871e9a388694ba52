package net.garvetra.tso.core;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.Main;
import net.garvetra.tso.core.shop.FilterValue;
import net.garvetra.tso.dto.DtoObjectHelper;
import net.garvetra.tso.dto.DtoShopCategory;
import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.dto.DtoShopItemDetails;
import net.garvetra.tso.dto.DtoShopItemParamValues;

/** Manages shop items */
public class ShopManager implements AppModule {
  private BufferedImage noImage;

  public enum PictureResolution {
    medium("mi", 500, 400), // mi_offerId_picNum.jpg
    high("hi", -1, -1);

    private String prefix;
    private int width;
    private int height;

    private PictureResolution(String _prefix, int _width, int _height) {
      prefix = _prefix;
      width = _width;
      height = _height;
    }

    public String getPrefix() {
      return prefix;
    }

    public int getWidth() {
      return width;
    }

    public int getHeight() {
      return height;
    }
  }

  public enum Sorting {
    offerName,
    price,
    relevance
  }

  /**
   * Return items of a category.
   *
   * @param category The parent category to load items from, can be null if useCategory is false
   * @param useCategory Flag if category must be used when selecting items
   * @param from Pagination: from which item number to select
   * @param count Pagination: number of rows to select, -1 for all
   * @param sorting Sorting of items, can be null if no-sorting enabled
   * @param filters Filters by param name.
   * @return List of items of the category and its subcategories.
   */
  public List<DtoShopItem> getCategoryItems(
      DtoShopCategory category,
      boolean useCategory,
      int from,
      int count,
      Sorting sorting,
      Map<String, FilterValue> filters) {

    List<DtoShopItem> result = new ArrayList<DtoShopItem>();
    boolean doFilter = filters != null && !filters.isEmpty();

    try (Connection connection = TerminalDatabase.getConnection()) {
      StringBuilder sql = new StringBuilder("select ");

      // With filters, the param join yields one row per matching param, so the select becomes a
      // distinct subquery; it is aliased back to si so the order-by below still resolves.
      if (doFilter) sql.append(" * from (select distinct ");

      sql.append(
          "si.id, si.offer_id, si.category_id, si.\"name\", si.pictures, si.price, si.old_price, si.currency, si.item_type, si.shop_yml_id, si.tax_id, si.weight, hbu.IS_WEIGHT_UNIT, hbu.TITLE_LANG_DATA, si.MICROWAVE_POWER, si.MICROWAVE_TIME, si.is_marked, si.gcode_channel, si.gcode_volume, si.gcode, si.is_free ");

      sql.append(" from shop_items si ");

      sql.append(" left join hb_units hbu on hbu.id = si.unit_id");

      if (doFilter) sql.append(" join shop_item_params sip on sip.item_id=si.id ");

      sql.append(" where si.available=true and si.vend_blocked=false ");

      if (useCategory) {
        // Prefix match: category "root;a;" becomes "root;a;%" and also picks up subcategories
        // whose ids start with it. Without a category, only ids exactly equal to 'root;' match,
        // since that pattern has no wildcard.
        if (category != null) sql.append(" and si.category_id like ? ");
        else sql.append(" and si.category_id like 'root;' ");
      }

      List<Object> values = new ArrayList<>();
      if (doFilter) {
        createFilteringSql(sql, values, filters);
        sql.append(") si ");
      }

      if (sorting != null) {
        sql.append(" order by ");
        switch (sorting) {
          case price:
            sql.append("si.price asc");
            break;
          case offerName:
            sql.append("si.\"name\" asc");
            break;
          case relevance:
            sql.append("");
            break;
        }
      }

      // -1 means no limit, and then from is ignored as well. Otherwise, count 20 and from 40 give
      // rows 41 to 60.
      if (count != -1) {
        sql.append(" limit ");
        sql.append(count);
        sql.append(" offset ");
        sql.append(from);
      }

      try (PreparedStatement pstmtSelect = connection.prepareStatement(sql.toString())) {
        int parameterIndex = 1;

        // The category placeholder comes before any filter placeholders in the SQL text, so it
        // must be bound first; the filter values then follow in the order createFilteringSql added
        // them.
        if (useCategory && category != null) {
          pstmtSelect.setString(parameterIndex, category.getId() + "%");
          parameterIndex++;
        }

        for (Object value : values) pstmtSelect.setObject(parameterIndex++, value);

        try (ResultSet rs = pstmtSelect.executeQuery()) {
          while (rs.next()) result.add(DtoObjectHelper.fetchShortShopItem(rs, false));
        }
      }
    } catch (SQLException e) {
      // On a database error the caller gets whatever rows were read so far, possibly none, never
      // null.
      Main.logger.error("Database error", e);
    }

    return result;
  }

  /***
   * Get medium picture of item
   * @param index picture order
   */
  public BufferedImage getItemPicture(DtoShopItem item, int index) {
    return getItemPicture(item, index, PictureResolution.medium);
  }

  /***
   * Get default medium picture of the item
   */
  public BufferedImage getItemPicture(DtoShopItem item) {
    return getItemPicture(item, 0, PictureResolution.medium);
  }

  public BufferedImage getItemPicture(String offerId) {
    return getItemPicture(offerId, 0, PictureResolution.medium);
  }

  private BufferedImage getItemPicture(DtoShopItem item, int index, PictureResolution res) {
    return getItemPicture(item.getOfferId(), index, res);
  }

  private BufferedImage getItemPicture(String offerId, int index, PictureResolution res) {
    try {
      // File name is prefix_offerId_index.jpg, for example "mi_A17_0.jpg". A missing or unreadable
      // file, or a format ImageIO has no reader for, falls back to noImage.
      BufferedImage img =
          ImageIO.read(
              new File(getPicturesDir(), String.format("%s_%s_%d.jpg", res.prefix, offerId, index)));
      return (img != null) ? img : noImage;
    } catch (IOException e) {
    }
    return noImage;
  }

  public BufferedImage getNullPicture() {
    return noImage;
  }

  /** Get shop item data */
  public DtoShopItem getShopItem(String offerId) {
    try (Connection connection = TerminalDatabase.getConnection()) {
      try (PreparedStatement pstmtSelect =
          connection.prepareStatement(
              "SELECT si.id, si.offer_id, si.category_id, si.\"name\", si.pictures, si.price, si.old_price, si.currency, si.item_type, si.shop_yml_id, si.tax_id, si.weight, hbu.IS_WEIGHT_UNIT, hbu.TITLE_LANG_DATA, si.MICROWAVE_POWER, si.MICROWAVE_TIME, si.is_marked, si.gcode_channel, si.gcode_volume, si.gcode, si.is_free , "+
          		"si.PRICE + ("+
          		"\tSELECT nsi.price * sinp.quantity"+
          		"\tFROM SHOP_ITEMS nsi\r\n"+
          		"\tWHERE nsi.OFFER_ID = SINP.OFFER_CHILD_ID"+
          		"\tUNION all"+
          		"\tSELECT 0 FROM HB_UNITS " +
          		"\tLIMIT 1) item_price "+
          		"FROM "+
          		"\tSHOP_ITEMS si"+
          		"\tLEFT JOIN SHOP_ITEM_NESTED_PRODUCTS sinp ON "+
          		"\t\tSINP.OFFER_PARENT_ID = si.OFFER_ID"+
          		"\t\tAND SINP.IS_QUANTITY_CHANGE = TRUE"+
          		"\t\tAND SINP.QUANTITY_MIN > 0 " + 
          		"left join hb_units hbu on hbu.id = si.unit_id " 
          		+ "WHERE "+
          		"\tsi.OFFER_ID = ?"
              )) {
        pstmtSelect.setString(1, offerId);
        try (ResultSet rs = pstmtSelect.executeQuery()) {
          // Returns null both when no item has this offer id and on a database error.
          if (rs.next()) {
            return DtoObjectHelper.fetchShortShopItem(rs, true);
          }
        }
      }
    } catch (SQLException e) {
      Main.logger.error("Database error", e);
    }
    return null;
  }

  /**
   * Get full info of the shop item. Load parameters and SKUs
   */
  public DtoShopItemDetails getItemDetails(String offerId) {

    try (Connection connection = TerminalDatabase.getConnection()) {

      try (PreparedStatement pstmt =
          connection.prepareStatement(
              "select si.id, si.offer_id, si.category_id, si.\"name\", si.pictures, si.price, si.old_price, si.currency, si.vendor, si.description, si.conditions, si.pickup, si.delivery, si.local_delivery_cost, si.item_type, si.shop_yml_id, si.item_url, si.tax_id, si.faq_info, si.url_video_review, "+
                  "sis.ID sku_id, sis.IS_DEFAULT, sis.PRICE sku_price, sis.ID_YML, si.weight, hbu.IS_WEIGHT_UNIT, hbu.title, "
                  + "si.MICROWAVE_POWER, si.MICROWAVE_TIME, is_marked, si.gcode_channel, si.gcode_volume, si.gcode, si.is_free, si.quantity_min, si.quantity_max, si.ratio "
                  + "from shop_items si "
                  + "left join hb_units hbu on si.unit_id = hbu.id "
                  + "LEFT JOIN SHOP_ITEM_skus sis ON sis.offer_id = si.OFFER_ID "
                  + "where offer_id=?")) {
        pstmt.setString(1, offerId);
        try (ResultSet rs = pstmt.executeQuery()) {
          if (rs.next()) {
            DtoShopItemDetails result = DtoObjectHelper.fetchFullShopItemInfo(rs, null, null);
            // select params
            try (PreparedStatement pstmt1 =
                connection.prepareStatement(
                    "select \"name\", unit, \"value\" from shop_item_params where item_id=?")) {
              // Params are keyed by the item's id, not its offer id.
              pstmt1.setString(1, result.getId());
              try (ResultSet rs1 = pstmt1.executeQuery()) {
                while (rs1.next())
                  result
                      .getParamValues()
                      .add(
                          new DtoShopItemParamValues(rs1.getString(1), rs1.getString(2), rs1.getString(3)));
              }
            }
            return result;
          }
        }
      }
    } catch (SQLException e) {
      Main.logger.error("Error getting shop item", e);
    }
    return null;
  }

  /**
   * Find item by arbitrary article (shop_yml_id)
   */
  public DtoShopItemDetails findItemByArticle(String article) {
    String offerId = null;

    try (Connection connection = TerminalDatabase.getConnection()) {

      try (PreparedStatement pstmt =
          connection.prepareStatement("Select offer_id from shop_items where shop_yml_id=?")) {
        pstmt.setString(1, article);
        try (ResultSet rs = pstmt.executeQuery()) {
          // If several items share the article, only the first row found is used.
          if (rs.next()) {
            offerId = rs.getString(1);
          }
        }
      }
    } catch (SQLException e) {
      Main.logger.error("Error finding shop item", e);
      return null;
    }

    // The first connection is already closed here; getItemDetails opens its own.
    return offerId != null ? getItemDetails(offerId) : null;
  }
  
  /**
   * Loads the nested products of the item into it, an empty list if it has none.
   */
  public void updateNestedProducts(DtoShopItemDetails dsid){
	  List<DtoShopItemDetails.NestedShopItem> nestedProduts = ShopManager.getNestedProducts(dsid.getOfferId());
	  if (!nestedProduts.isEmpty())
		  dsid.setNestedProducts(nestedProduts);
	  else 
		  dsid.setNestedProducts(Collections.emptyList());  
	  
  }

  /**
   * @return TRUE if item is tech map
   */
  public static boolean isShopItemIsTechMap(DtoShopItemDetails dsid){
	  if (dsid == null)
		  return false;
	  
	  // Relies on the nested list having been set, as updateNestedProducts does.
	  return !dsid.getNestedProducts().isEmpty();
  }
}
