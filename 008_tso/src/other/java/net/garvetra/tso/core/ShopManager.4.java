/*
 * Mirrors a shop catalog into the shop_categories, shop_items and shop_items_barcodes tables. Each
 * category row is keyed by the semicolon-terminated chain of its ancestors' ids and its own id,
 * for example "3;7;". Each item row is keyed by its category's chain followed by the offer id, for
 * example "3;7;42". Every row is upserted by first selecting its key, then running an update or an
 * insert. Category rows whose keys no longer occur in the input are deleted, longest keys first.
 * Offer processing also reports which offers were seen and collects picture URLs into maps the
 * caller supplies.
 */
package net.garvetra.tso.core;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.Main;
import net.garvetra.tso.config.jaxb.shop.XmlCategory;
import net.garvetra.tso.config.jaxb.shop.XmlOffer;
import net.garvetra.tso.core.server.resp.EntireCatalogResponse;
import net.garvetra.tso.core.server.resp.ShopCategoriesResponse;

/**
 * Declares no fields, so all state moves between methods as arguments: the open connection, the
 * path prefix and the caller's set and map.
 */
public class ShopManager implements AppModule {

    /**
     * Holds a picture address with the date_update value taken from the catalog picture, one entry
     * per picture of an offer.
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
     * Writes one category's offers and then recurses into its subcategories, all through the
     * caller's connection. It removes each key it writes from allOffers, so whatever remains
     * afterwards was not in this catalog. It adds picture lists to the pictures map. A
     * ContentFormatException from a nameless offer stops the walk partway, and rows already
     * written stay written.
     */
    private void updateCategoryOffers(Connection conn, EntireCatalogResponse.Category category, String path, Set<String> allOffers, Map<String, List<PictureUrl>> pictures) throws SQLException, ContentFormatException {
        // A null path marks the root, whose offers get an empty prefix. Below it, each level
        // appends its id and ";". With root 1, child 3 and grandchild 7, the root call passes ""
        // down, so 3 gets "3;" and 7 gets "3;7;".
        String catPath = (path == null ? "" : path + category.id + ";");
        // Seeded from the clock on every recursive call, so the filler statistics below differ
        // from run to run and are not reproducible.
        Random rnd = new Random(System.currentTimeMillis());
        if (category.offers != null) {
            try (PreparedStatement pstmtCheck = conn.prepareStatement("select id from shop_items where id=?");
                 PreparedStatement pstmtInsert = conn.prepareStatement("insert into shop_items values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,false,?,?,?)");
                 PreparedStatement pstmtUpdate = conn.prepareStatement("update shop_items set offer_id=?, category_id=?, available=?, item_type=?,\"name\"=?, pictures=?, recommended=?,  price=?, old_price=?, currency=?, buyers=?, votes_pros=?, votes_cons=?, popularity=?, vendor=?, description=?, conditions=?, pickup=?, delivery=?, local_delivery_cost=?, shop_yml_id=?, item_url=?, tax_id=? where id=?");
                 PreparedStatement pstmtInsertBarcode = conn.prepareStatement("insert into shop_items_barcodes values (?,?)");
                 PreparedStatement pstmtDeleteBarcodes = conn.prepareStatement("delete from shop_items_barcodes where item_id=?")) {
                for (EntireCatalogResponse.Offer offer : category.offers) {
                    String offerPath = catPath + offer.id;
                    // Removing the full path, not the bare id, means an offer listed under two
                    // categories counts as two separate keys.
                    allOffers.remove(offerPath);
                    boolean exists;
                    pstmtCheck.setString(1, offerPath);
                    try (ResultSet rs = pstmtCheck.executeQuery()) {
                        exists = rs.next();
                    }
                    // Both statements take the same values in the same order and differ only in
                    // where the key goes; see the parameter list below.
                    PreparedStatement pstmt = (exists ? pstmtUpdate : pstmtInsert);
                    final String itemName = getItemName(offer);
                    Main.logger.debug("{} item '{}' with id {} / {}", (exists ? "Updating existing " : "Inserting new "), itemName, offer.id, offerPath);
                    // A missing buyer count becomes a value from 1 to 100.
                    if (offer.buyers == null) {
                        offer.buyers = rnd.nextInt(100) + 1;
                    }
                    if (offer.pros == null) {
                        // Random.nextInt needs a positive bound, so the bound has a floor of 1;
                        // pros falls in 0..buyers-1, and buyers 0 gives pros 0.
                        offer.pros = rnd.nextInt(Math.max(1, offer.buyers));
                    }
                    // The bound is whatever remains after pros. With buyers 10 and pros 7 the
                    // bound is 3, so cons falls in 0..2. When pros equals buyers, the floor of 1
                    // makes cons 0.
                    if (offer.cons == null) {
                        offer.cons = rnd.nextInt(Math.max(1, offer.buyers - offer.pros));
                    }
                    // The order must match the insert column order and the update SET order
                    // together. The insert takes the key as its first value. The update takes it
                    // last for the WHERE clause. The insert's literal false column sits between
                    // local_delivery_cost and shop_yml_id, so neither statement has a placeholder
                    // for it.
                    ArrayList<Object> params = new ArrayList<>();
                    if (!exists) {
                        params.add(offerPath);
                    }
                    params.add(Integer.toString(offer.id));
                    // Offers attached directly to the root have an empty prefix, which is stored
                    // as a null category.
                    params.add(catPath.isEmpty() ? null : catPath);
                    params.add(offer.available);
                    params.add(offer.type_id);
                    params.add(truncate(itemName, 512));
                    // Only the number of pictures goes into the row; the URLs themselves go to the
                    // pictures map further down.
                    params.add(offer.pictures == null ? 0 : offer.pictures.size());
                    params.add(offer.recommended);
                    params.add(new BigDecimal(offer.price));
                    params.add(offer.old_price == null ? null : new BigDecimal(offer.old_price));
                    // Rewrites the currency code RUR as RUB and keeps any other code unchanged. A
                    // null currency_id throws here, before anything is written for this offer.
                    params.add(offer.currency_id.equals("RUR") ? "RUB" : offer.currency_id);
                    params.add(offer.buyers);
                    params.add(offer.pros);
                    params.add(offer.cons);
                    // Popularity is the vote difference, so with pros 7 and cons 2 it is 5.
                    params.add(offer.pros - offer.cons);
                    params.add(offer.vendor == null ? null : truncate(offer.vendor, 128));
                    params.add(offer.description);
                    params.add(offer.getConditions());
                    params.add(offer.pickup);
                    params.add(offer.delivery);
                    params.add(offer.local_delivery_cost == null ? null : new BigDecimal(offer.local_delivery_cost));
                    params.add(offer.id_yml);
                    params.add(offer.url);
                    params.add(offer.tax_id);
                    if (exists) {
                        params.add(offerPath);
                    }
                    // JDBC parameters are 1-based, hence i + 1.
                    for (int i = 0; i < params.size(); i++) {
                        pstmt.setObject(i + 1, params.get(i));
                    }
                    pstmt.executeUpdate();
                    // An update replaces the barcode set completely, so rows left over from the
                    // previous import are removed before the current ones are inserted.
                    if (exists) {
                        pstmtDeleteBarcodes.setString(1, offerPath);
                        pstmtDeleteBarcodes.executeUpdate();
                    }
                    if (offer.barcodes != null) {
                        // Copying into a HashSet drops repeated barcodes, so a duplicate in the
                        // feed yields one row per code. Insertion order is then unspecified.
                        for (String bc : new HashSet<>(offer.barcodes)) {
                            // Deduplication runs on the full strings before they are cut. Two long
                            // codes that share their first 64 characters still become two inserts
                            // of the same truncated value.
                            pstmtInsertBarcode.setString(1, truncate(bc, 64));
                            pstmtInsertBarcode.setString(2, offerPath);
                            pstmtInsertBarcode.executeUpdate();
                        }
                    }
                    // The key is the bare offer id, not the path, so if the same id appears in two
                    // categories the later list replaces the earlier one. Offers without pictures
                    // leave any existing entry untouched.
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
        // Subcategories are visited after this category's own offers, depth first, with this
        // level's catPath as their prefix.
        if (category.categories != null) {
            for (EntireCatalogResponse.Category c : category.categories) {
                updateCategoryOffers(conn, c, catPath, allOffers, pictures);
            }
        }
    }

    /**
     * Caps a string at maxLength characters and passes null through. Shorter or equal strings are
     * returned as they are.
     */
    private String truncate(String s, int maxLength) {
        if (s == null) {
            return null;
        }
        if (s.length() <= maxLength) {
            return s;
        }
        // Counts UTF-16 code units, so a surrogate pair straddling the limit is split.
        return s.substring(0, maxLength);
    }

    /**
     * JSON offers carry their display name directly, and a missing name aborts the import with
     * ContentFormatException.
     */
    private String getItemName(EntireCatalogResponse.Offer offer) throws ContentFormatException {
        if (offer.name == null) {
            throw new ContentFormatException("No name specified for item " + offer.id);
        }
        return offer.name;
    }

    /**
     * Builds a display name for an XML offer. For the type "vendor.model", in any letter case, it
     * joins the optional prefix, the vendor and the model with single spaces: prefix "Kettle",
     * vendor "Brand" and model "K2" give "Kettle Brand K2". The vendor and the model are required
     * there. Every other type needs a name.
     */
    private String getItemName(XmlOffer offer) throws ContentFormatException {
        if ("vendor.model".equalsIgnoreCase(offer.getType())) {
            final StringBuilder res = new StringBuilder();
            if (offer.getTypePrefix() != null) {
                res.append(offer.getTypePrefix());
                res.append(' ');
            }
            if (offer.getVendor() == null) {
                throw new ContentFormatException("No vendor specified for item " + offer.getId());
            }
            res.append(offer.getVendor());
            res.append(' ');
            if (offer.getModel() == null) {
                throw new ContentFormatException("No model specified for item " + offer.getId());
            }
            res.append(offer.getModel());
            return res.toString();
        }
        if (offer.getName() == null) {
            throw new ContentFormatException("No name specified for item " + offer.getId());
        }
        return offer.getName();
    }

    /**
     * Opens its own connection, closed on exit, and runs the JSON sync on it. Database and content
     * errors are logged and swallowed, so callers see no failure.
     */
    public void updateCategories(List<ShopCategoriesResponse.Category> categories) {
        try (Connection con = TerminalDatabase.getConnection()) {
            updateCategoriesJSON(con, categories);
        } catch (SQLException e) {
            Main.logger.warn("Database error while updating categories", e);
        } catch (ContentFormatException e) {
            Main.logger.warn("Cannot updating categories", e);
        }
    }

    /**
     * Syncs shop_categories with a JSON category list in three passes: compute every category's
     * path, upsert the categories in path order, then delete stored rows whose key matches no
     * input path.
     */
    private void updateCategoriesJSON(Connection con, List<ShopCategoriesResponse.Category> categories) throws ContentFormatException, SQLException {
        // prepare category paths
        final Map<Integer, ShopCategoriesResponse.Category> catMap = new HashMap<>();
        // Keyed by id_yml; when two categories share an id, the later one wins in the map and only
        // that one is upserted.
        for (ShopCategoriesResponse.Category c : categories) {
            catMap.put(c.id_yml, c);
        }
        for (ShopCategoriesResponse.Category c : categories) {
            c.catPath = calcCatPathJSON(catMap, c);
        }

        // Orders the upserts by path string, so each category's position depends only on the path
        // that calcCatPathJSON assigns.
        final List<ShopCategoriesResponse.Category> catsAsList = new ArrayList<>(catMap.values());
        Collections.sort(catsAsList, new Comparator<ShopCategoriesResponse.Category>() {
            @Override
            public int compare(ShopCategoriesResponse.Category o1, ShopCategoriesResponse.Category o2) {
                return o1.catPath.compareTo(o2.catPath);
            }
        });

        // now compare to DB and insert / update if necessary
        try (PreparedStatement pstmtCheck = con.prepareStatement("select id from shop_categories where id=?");
             PreparedStatement pstmtInsert = con.prepareStatement("insert into shop_categories values (?,?,?,?)");
             PreparedStatement pstmtUpdate = con.prepareStatement("update shop_categories set \"name\"=?, parent_id=?, shop_cat_id=? where id=?")) {
            for (ShopCategoriesResponse.Category c : catsAsList) {
                boolean exists;
                pstmtCheck.setString(1, c.catPath);
                try (ResultSet rs = pstmtCheck.executeQuery()) {
                    exists = rs.next();
                }
                if (exists) {
                    Main.logger.debug("Updating existing category {} with id {}", c.title, c.catPath);
                    pstmtUpdate.setString(1, c.title);
                    // Parent id 0 means a top-level category. Otherwise the parent is stored by
                    // its path, so the parent must be present in catMap.
                    pstmtUpdate.setString(2, c.parent_id == 0 ? null : catMap.get(c.parent_id).catPath);
                    pstmtUpdate.setInt(3, c.id_yml);
                    pstmtUpdate.setString(4, c.catPath);
                    pstmtUpdate.executeUpdate();
                } else {
                    Main.logger.debug("Adding new category {} with id {}", c.title, c.catPath);
                    pstmtInsert.setString(1, c.catPath);
                    pstmtInsert.setString(2, c.title);
                    pstmtInsert.setString(3, c.parent_id == 0 ? null : catMap.get(c.parent_id).catPath);
                    pstmtInsert.setInt(4, c.id_yml);
                    pstmtInsert.executeUpdate();
                }
            }
        }

        // check for categories to be deleted
        final List<String> existingCats = new ArrayList<>();
        try (PreparedStatement pstmtSelectAllCats = con.prepareStatement("select id from shop_categories")) {
            try (ResultSet rs = pstmtSelectAllCats.executeQuery()) {
                while (rs.next()) {
                    existingCats.add(rs.getString(1));
                }
            }
        }
        // Sorting then reversing gives descending order, so a longer key that extends a shorter
        // one, such as "3;7;" and "3;", is deleted first.
        Collections.sort(existingCats);
        Collections.reverse(existingCats);
        try (PreparedStatement pstmtDelete = con.prepareStatement("delete from shop_categories where id=?")) {
            for (String path : existingCats) {
                boolean found = false;
                // Checks each stored key against every input path, giving stored × input
                // comparisons.
                for (ShopCategoriesResponse.Category c : categories) {
                    if (c.catPath.equals(path)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    pstmtDelete.setString(1, path);
                    pstmtDelete.executeUpdate();
                }
            }
        }
    }

    /**
     * Same three-pass sync as the JSON version, for XML categories. Here the parent id may be null
     * as well as 0 for a top-level category, and the numeric id is stored as shop_cat_id.
     */
    private void updateCategoriesXML(Connection con, List<XmlCategory> categories) throws ContentFormatException, SQLException {
        // prepare category paths
        final Map<Integer, XmlCategory> catMap = new HashMap<>();
        for (XmlCategory c : categories) {
            catMap.put(c.getId(), c);
        }
        for (XmlCategory c : categories) {
            // calcCatPathXML throws for any missing parent, so a bad reference aborts the sync
            // before any row is written. That also guarantees the parent lookups in the upsert
            // loop below find their entries.
            c.setPath(calcCatPathXML(catMap, c));
        }

        final List<XmlCategory> catsAsList = new ArrayList<>(catMap.values());
        // A string is ordered before any longer string that starts with it, so "3;" precedes
        // "3;7;". Every parent is therefore written before the children that refer to its path.
        Collections.sort(catsAsList, new Comparator<XmlCategory>() {
            @Override
            public int compare(XmlCategory o1, XmlCategory o2) {
                return o1.getPath().compareTo(o2.getPath());
            }
        });

        // now compare to DB and insert / update if necessary
        try (PreparedStatement pstmtCheck = con.prepareStatement("select id from shop_categories where id=?");
             PreparedStatement pstmtInsert = con.prepareStatement("insert into shop_categories values (?,?,?,?)");
             PreparedStatement pstmtUpdate = con.prepareStatement("update shop_categories set \"name\"=?, parent_id=?, shop_cat_id=? where id=?")) {
            for (XmlCategory c : catsAsList) {
                boolean exists;
                pstmtCheck.setString(1, c.getPath());
                try (ResultSet rs = pstmtCheck.executeQuery()) {
                    exists = rs.next();
                }
                if (exists) {
                    Main.logger.debug("Updating existing category {} with id {}", c.getName(), c.getPath());
                    pstmtUpdate.setString(1, c.getName());
                    // The parent's path was filled in during the first pass, so it is available
                    // even when the parent itself comes later in the input list.
                    pstmtUpdate.setString(2, c.getParentId() != null && c.getParentId().intValue() != 0
                            ? catMap.get(c.getParentId()).getPath() : null);
                    pstmtUpdate.setInt(3, c.getId());
                    pstmtUpdate.setString(4, c.getPath());
                    pstmtUpdate.executeUpdate();
                } else {
                    Main.logger.debug("Adding new category {} with id {}", c.getName(), c.getPath());
                    pstmtInsert.setString(1, c.getPath());
                    pstmtInsert.setString(2, c.getName());
                    pstmtInsert.setString(3, c.getParentId() != null && c.getParentId().intValue() != 0
                            ? catMap.get(c.getParentId()).getPath() : null);
                    pstmtInsert.setInt(4, c.getId());
                    pstmtInsert.executeUpdate();
                }
            }
        }

        // check for categories to be deleted
        final List<String> existingCats = new ArrayList<>();
        try (PreparedStatement pstmtSelectAllCats = con.prepareStatement("select id from shop_categories")) {
            try (ResultSet rs = pstmtSelectAllCats.executeQuery()) {
                while (rs.next()) {
                    existingCats.add(rs.getString(1));
                }
            }
        }
        // Descending order removes children such as "3;7;" before their parent "3;".
        Collections.sort(existingCats);
        Collections.reverse(existingCats);
        try (PreparedStatement pstmtDelete = con.prepareStatement("delete from shop_categories where id=?")) {
            for (String path : existingCats) {
                boolean found = false;
                // The comparison uses the paths set during the first pass, so any stored key
                // outside the current hierarchy gets deleted.
                for (XmlCategory c : categories) {
                    if (c.getPath().equals(path)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    pstmtDelete.setString(1, path);
                    pstmtDelete.executeUpdate();
                }
            }
        }
    }

    /**
     * Builds a category's key by walking up the parent chain. A root, meaning a null or 0 parent,
     * gives "id;". A child gives its parent's key followed by "id;", so 7 under 3 under a root
     * yields "3;7;". Every parent id must be in catMap, or ContentFormatException is thrown, and
     * the chain must end at a root, because the recursion has no visited check.
     */
    private String calcCatPathXML(Map<Integer, XmlCategory> catMap, XmlCategory c) throws ContentFormatException {
        if (c.getParentId() != null && c.getParentId().intValue() != 0) {
            XmlCategory p = catMap.get(c.getParentId());
            if (p == null) {
                throw new ContentFormatException(String.format("Category %d referenced as parent for %d (%s) not found in XML",
                        c.getParentId(), c.getId(), c.getName()));
            }
            return calcCatPathXML(catMap, p) + c.getId() + ";";
        }
        return c.getId() + ";";
    }

}
