/*
 * Turns the current row of a JDBC ResultSet into a shop DTO by fixed column position, so each
 * method depends on the column order of the query that produced the row. Neither method moves the
 * cursor, and an SQLException from any column read passes to the caller.
 */
package net.garvetra.tso.dto;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import net.garvetra.tso.Main;

public abstract class DtoObjectHelper
{
    /**
     * Reads columns 1 to 21 in order. With priceIncluded the price comes from column 22 instead of
     * column 6, so that query must return at least 22 columns. Both barcodes are set to empty
     * strings. JDBC getDouble returns 0.0 for SQL NULL, so the weight from column 12 is never null
     * when the constructor unboxes it.
     */
    public static DtoShopItem fetchShortShopItem(ResultSet rs, boolean priceIncluded) throws SQLException
    {
        return new DtoShopItem(
                rs.getString(1),
                rs.getString(2),
                rs.getString(3),
                rs.getString(4),
                rs.getInt(5),
                priceIncluded ? rs.getBigDecimal(22) : rs.getBigDecimal(6),
                rs.getBigDecimal(7),
                rs.getString(8),
                OfferType.fromCode(rs.getInt(9)),
                rs.getString(10),
                rs.getInt(11),
                rs.getDouble(12),
                rs.getBoolean(13),
                rs.getString(14),
                rs.getInt(15),
                rs.getInt(16),
                rs.getBoolean(17),
                rs.getInt(18),
                rs.getInt(19),
                rs.getString(20),                
                rs.getBoolean(21),
                "",
                ""
        );
    }

    /**
     * Reads columns 1 to 37 in order, then adds an empty list, an empty string and the two
     * barcodes passed by the caller. Numeric columns that are SQL NULL arrive as 0.
     */
    public static DtoShopItemDetails fetchFullShopItemInfo(ResultSet rs, String fullBarCode, String barcode) throws SQLException
    {
        DtoShopItemDetails dsid = new DtoShopItemDetails(
                rs.getString(1),
                rs.getString(2),
                rs.getString(3),
                rs.getString(4),
                rs.getInt(5),
                rs.getBigDecimal(6),
                rs.getBigDecimal(7),
                rs.getString(8),
                rs.getString(9),
                rs.getString(10),
                rs.getString(11),
                rs.getBoolean(12),
                rs.getBoolean(13),
                rs.getBigDecimal(14),
                OfferType.fromCode(rs.getInt(15)),
                rs.getString(16),
                rs.getString(17),
                rs.getInt(18),
                rs.getString(19),
                rs.getString(20),
                rs.getInt(21),
                rs.getBoolean(22),
                rs.getDouble(23),
                rs.getString(24),
                rs.getDouble(25),
                rs.getBoolean(26),
                rs.getString(27),
                rs.getInt(28),
                rs.getInt(29),
                rs.getBoolean(30),
                rs.getInt(31),
                rs.getInt(32),
                rs.getString(33),
                rs.getBoolean(34),
                rs.getDouble(35),
                rs.getDouble(36),
                rs.getDouble(37),
                new ArrayList<>(),
                "",
                fullBarCode,
                barcode
        );
        Main.logger.debug("Fetched item DtoShopItemDetails " + dsid.getName());
        return dsid;
    }
}
