package net.garvetra.tso.core;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.core.server.TransactionException;
import net.garvetra.tso.core.server.TransactionManager;
import net.garvetra.tso.core.server.req.DownloadZipCatalog;
import net.garvetra.tso.core.server.resp.BinaryResponse;
import net.garvetra.tso.core.server.resp.EntireCatalogResponse.Category;
import net.garvetra.tso.core.server.resp.EntireCatalogResponse.ShopOffer;
import net.garvetra.tso.ui.annotations.UiAutowire;

public class ShopManager implements AppModule {

    @UiAutowire
    private TransactionManager transactionManager;
    private int channelId;

    private String rootCategoryOriginalId;

    /**
     * The prefix starts every picture file name for that resolution.
     */
    public enum PictureResolution {
        medium("mi", 500, 400),
        high("hi", -1, -1);

        private String prefix;
        private int width;
        private int height;

        PictureResolution(String prefix, int width, int height) {
            this.prefix = prefix;
            this.width = width;
            this.height = height;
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

    private static class PictureUrl {
        private String url;
        private long lastModified;

        public PictureUrl(String url, long lastModified) {
            this.url = url;
            this.lastModified = lastModified;
        }
    }

    private static class ZipOffersFile {
        public List<ShopOffer> offers;
    }

    /**
     * Downloads the catalog zip, inserts or updates its categories and offers, then deletes items,
     * categories and picture files that the catalog no longer has.
     */
    public void updateShopOffers(Map<String, List<PictureUrl>> pictures) throws ConfigurationException, SQLException, ContentFormatException {
        List<ShopOffer> offers = new ArrayList<>();
        List<Category> rootList = new ArrayList<>();


        try {
            BinaryResponse catalogZip = (BinaryResponse) transactionManager.sendRequest(new DownloadZipCatalog(channelId));
            System.out.println(catalogZip);

            // save catalog zip file into the content folder
            try (FileOutputStream fout = new FileOutputStream(new File(new File(Main.contentPath, "api"),"catalog.zip"))) {
                fout.write(catalogZip.getData());
            } catch (IOException ex) {
                Main.logger.error("Error saving catalog into file", ex);
            }

            // The zip is parsed from the downloaded bytes, not from the saved file, so a failed
            // save does not stop the update.
            try (ZipInputStream zipIn = new ZipInputStream(new ByteArrayInputStream(catalogZip.getData()))) {
                ZipEntry zipEntry;
                Gson gson = new Gson();
                while ((zipEntry = zipIn.getNextEntry()) != null) {
                    Main.logger.debug("Processing catalog zip file {}...", zipEntry.getName());
                    // Only the last part of the entry name is matched, so the file may sit in any
                    // folder of the zip. Offers from every offers_*.json are merged into one list.
                    if (new File(zipEntry.getName()).getName().startsWith("offers_") &&
                            new File(zipEntry.getName()).getName().endsWith(".json")) {
                        // The reader is left open because closing it would close zipIn and end the
                        // loop over entries.
                        List<ShopOffer> l = gson.fromJson(new InputStreamReader(zipIn), ZipOffersFile.class).offers;
                        if (l != null)
                            offers.addAll(l);
                    } else if (new File(zipEntry.getName()).getName().equals("categories.json")) {
                        Main.logger.debug("categories");
                        Category root = gson.fromJson(new InputStreamReader(zipIn), Category.class);
                        if (root.categories != null)
                            rootList.addAll(root.categories);
                        rootCategoryOriginalId = root.id;
                        // The root's children were already copied into rootList, so the root is
                        // renamed and stored as its own top-level category with id "root;". Its
                        // catalog id is kept in rootCategoryOriginalId.
                        root.id = "root";
                        root.title = "root category";
                        // Clearing the children keeps updateCategoryTree from walking them a
                        // second time under "root;", which would store each one twice.
                        root.categories = null;
                        Main.logger.debug("rootCategoryOriginalId {}", rootCategoryOriginalId);
                        Main.logger.debug("root {}", root);
                        rootList.add(root);
                    }

                }
            }

        } catch (TransactionException | IOException | JsonSyntaxException ex) {
            Main.logger.warn("Error updating catalog", ex);
            // On a failed download or parse, this returns before the database is touched. No item
            // or category is deleted because of a partial catalog.
            return;
        }

        Set<String> allCategories = new HashSet<>();
        Set<String> allItems = new HashSet<>();
        Set<Integer> unusedPictures = new HashSet<>();

        try (Connection conn = TerminalDatabase.getConnection()) {
            try (Statement stmt = conn.createStatement()) {
                try (ResultSet rs = stmt.executeQuery("select id from shop_items")) {
                    while (rs.next()) {
                        allItems.add(rs.getString(1));
                    }
                }
                try (ResultSet rs = stmt.executeQuery("select id from shop_categories")) {
                    while (rs.next()) {
                        allCategories.add(rs.getString(1));
                    }
                }
            }


            for (Category c : rootList) {
                updateCategoryTree(conn, c, "", allCategories);
            }
            for (ShopOffer o : offers) {
                updateOffer(conn, o, allItems, pictures);
            }

            // delete the items that are still left in allItems
            try (PreparedStatement pstmtDeleteParams = conn.prepareStatement("delete from shop_item_params where item_id=?");
                 PreparedStatement pstmtDeleteBarcodes = conn.prepareStatement("delete from shop_items_barcodes where item_id=?");
                 PreparedStatement pstmtDeleteOffer = conn.prepareStatement("delete from shop_items where id=?");
                 PreparedStatement pstmtDeleteNestedProduct = conn.prepareStatement("delete from shop_item_nested_products where offer_parent_id=?");
                 PreparedStatement pstmtGetOffer = conn.prepareStatement("select \"name\", offer_id from shop_items where id=?")
                    ) {

                for (String offerId : allItems) {
                    String offerName;
                    pstmtGetOffer.setString(1, offerId);
                    try (ResultSet rs = pstmtGetOffer.executeQuery()) {
                        if (rs.next()) {
                            offerName = rs.getString(1);
                            // offer_id is read here because the row is deleted below. It is the
                            // base number in this item's picture file names.
                            unusedPictures.add(rs.getInt(2));
                        } else {
                            // A row that is already gone is skipped, so it is not logged and its
                            // pictures are not queued.
                            continue;
                        }
                    }

                    Main.logger.info("Deleting item {} ({})", offerName, offerId);

                    // The item's params, barcodes and nested products are deleted first, and the
                    // shop_items row last.
                    pstmtDeleteParams.setString(1, offerId);
                    pstmtDeleteParams.executeUpdate();

                    pstmtDeleteBarcodes.setString(1, offerId);
                    pstmtDeleteBarcodes.executeUpdate();

                    pstmtDeleteNestedProduct.setString(1, offerId);
                    pstmtDeleteNestedProduct.executeUpdate();

                    pstmtDeleteOffer.setString(1, offerId);
                    pstmtDeleteOffer.executeUpdate();
                }
            }

            // delete the categories that are not in the downloaded category tree
            try (PreparedStatement pstmtDeleteCategory = conn.prepareStatement("delete from shop_categories where id=?");
                 PreparedStatement pstmtgetCatName = conn.prepareStatement("select \"name\" from shop_categories where id=?")) {
                for (String catId : allCategories) {
                    String catName;
                    pstmtgetCatName.setString(1, catId);
                    try (ResultSet rs = pstmtgetCatName.executeQuery()) {
                        if (rs.next()) {
                            catName = rs.getString(1);
                        } else {
                            continue;
                        }
                    }

                    Main.logger.info("Deleting category {} ({})", catName, catId);
                    pstmtDeleteCategory.setString(1, catId);
                    pstmtDeleteCategory.executeUpdate();
                }

            }
        }
        // delete unused pictures
        for (int baseId : unusedPictures) {
            // Picture files are named prefix_base_index.jpg, for example mi_42_0.jpg and
            // hi_42_0.jpg. Indexes are tried from 0 until one has no file in any resolution, so
            // files after a gap are kept.
            int i = 0;
            while (true) {
                boolean fnd = false;
                for (PictureResolution r : PictureResolution.values()) {
                    File f = new File(getPicturesDir(), r.prefix + "_" + baseId + "_" + i + ".jpg");
                    if (f.exists()) {
                        Main.logger.debug("Deleting picture {}", f.getName());
                        f.delete();
                        fnd = true;
                    }
                }
                if (!fnd) break;
                i++;
            }
        }
    }

    private void updateCategoryTree(Connection conn, Category category, String path, Set<String> allCategories) throws SQLException {

        // the category id is the path of the parent ids, each followed by ';'
        String thisId = path + category.id + ";";

        try (PreparedStatement pstmt = conn.prepareStatement("select id from shop_categories where id=?")) {
            // check if we have this category already
            boolean exists = false;
            pstmt.setString(1, thisId);
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    exists = true;
                }
            }

            if (exists) {
                Main.logger.info("Updating existing category {} ({}", category.title, thisId);
                try (PreparedStatement pstmtUpdate = conn.prepareStatement("update shop_categories set \"name\"=?, parent_id=?, shop_cat_id=?, color=?, show_in_catalog=? where id=?")) {
                    pstmtUpdate.setString(1, category.title);
                    pstmtUpdate.setString(2, path.isEmpty() ? null : path);
                    pstmtUpdate.setString(3, category.id);
                    pstmtUpdate.setString(4, category.color);
                    pstmtUpdate.setBoolean(5, category.show_in_catalog);
                    pstmtUpdate.setString(6, thisId);
                    pstmtUpdate.executeUpdate();
                }
            } else {
                Main.logger.info("Adding new category {} ({}", category.title, thisId);
                // insert new category
                try (PreparedStatement pstmtInsert = conn.prepareStatement("insert into shop_categories values (?,?,?,?,?,?)")) {
                    pstmtInsert.setString(1, thisId);
                    pstmtInsert.setString(2, category.title);
                    pstmtInsert.setString(3, path.isEmpty() ? null : path);
                    pstmtInsert.setString(4, category.id);
                    pstmtInsert.setString(5, category.color);
                    pstmtInsert.setBoolean(6, category.show_in_catalog);
                    pstmtInsert.executeUpdate();
                }
            }

            // Whatever is still in allCategories after the whole tree is walked is deleted from
            // the table.
            allCategories.remove(thisId);
        }


        if (category.categories != null && !category.categories.isEmpty()) {
            for (Category c : category.categories) {
                updateCategoryTree(conn, c, thisId, allCategories);
            }
        }
    }
}
