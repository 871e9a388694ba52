package net.garvetra.tso.core;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.Main;
import net.garvetra.tso.core.server.resp.ShopCategoriesResponse;
import net.garvetra.tso.dto.DtoShopCategory;
import net.garvetra.tso.ui.utils.UiUtils;

public class ShopManager implements AppModule {
    private CatalogUpdaterThread catalogUpdater;

    /**
     * Builds the chain of id_yml values from the top-level ancestor down to this category, each
     * followed by ';'. For example, ids 1 → 5 → 12 give "1;5;12;". A parent_id of 0 marks a
     * top-level category. The parent chain must reach 0, or the recursion never ends.
     */
    private String calcCatPathJSON(Map<Integer, ShopCategoriesResponse.Category> catMap, ShopCategoriesResponse.Category category) throws ContentFormatException {
        StringBuilder result = new StringBuilder();

        if (category.parent_id != 0) {
            ShopCategoriesResponse.Category parent = catMap.get(category.parent_id);

            // A parent id missing from catMap aborts the whole path instead of producing a
            // shortened one.
            if (parent == null) {
                throw new ContentFormatException(String.format("Category %d referenced as parent for %d (%s) not found in XML", category.parent_id, category.id_yml, category.title));
            }

            return calcCatPathJSON(catMap, parent) + category.id_yml + ";";
        } else {
            result.append(category.id_yml).append(";");
        }

        return result.toString();
    }

    @Override
    public void stopModule() {
        // Waits at most 10 seconds for the updater to finish. If this thread is interrupted while
        // waiting, the interrupt flag is set again so callers can still see it.
        if (catalogUpdater != null && catalogUpdater.isAlive()) {
            catalogUpdater.interrupt();

            try {
                catalogUpdater.join(10000);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
    }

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

    public static class RecodingTask implements Runnable {

        private File originalFile;
        private File destinationFile;
        private int desiredWidth;
        private int desiredHeight;
        private String format;

        /**
         * Always writes JPEG at quality 0.8, sized by the given resolution.
         */
        public RecodingTask(File originalFile, File destinationFile, PictureResolution resolution) {
            this.originalFile = originalFile;
            this.destinationFile = destinationFile;
            this.desiredWidth = resolution.width;
            this.desiredHeight = resolution.height;

            this.format = "JPEG";
        }

        public RecodingTask(File originalFile, File destinationFile, int desiredWidth, int desiredHeight, String format) {
            this.originalFile = originalFile;
            this.destinationFile = destinationFile;
            this.desiredWidth = desiredWidth;
            this.desiredHeight = desiredHeight;
            this.format = format;
        }

        @Override
        public void run() {
            try {
                BufferedImage source = ImageIO.read(originalFile);
                // ImageIO.read returns null when no reader can decode the file. Returning before
                // the output stream is opened leaves any existing destination file untouched.
                if (source == null) return;

                // Opening the stream truncates the destination. An IOException after this point
                // can leave it empty or partly written.
                try (FileOutputStream output = new FileOutputStream(destinationFile)) {
                    Iterator<ImageWriter> imgWriterIter = ImageIO.getImageWritersByFormatName(format);
                    ImageWriter imageWriter = imgWriterIter.next();

                    if (imageWriter == null) {
                        throw new IOException("Internal error: no " + format + " image writer");
                    }

                    ImageWriteParam iwp = imageWriter.getDefaultWriteParam();
                    // Explicit compression applies only to JPEG. Other formats use the writer's
                    // defaults.
                    if (format.equalsIgnoreCase("JPEG")) {
                        iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                        iwp.setCompressionQuality(0.8f);
                    }

                    ImageOutputStream imgOut = ImageIO.createImageOutputStream(output);
                    imageWriter.setOutput(imgOut);

                    if (source != null) {
                        IIOImage image = new IIOImage(UiUtils.resizeImage(source, desiredWidth, desiredHeight), null, null);
                        imageWriter.write(null, image, iwp);
                    }

                    imageWriter.dispose();

                    Main.logger.debug("Picture {} decoded to size {}:{}", originalFile, desiredWidth, desiredHeight);
                }
            } catch (IOException e) {
                Main.logger.warn("Error re-coding image " + originalFile, e);
            }
        }
    }

    private static class ReCodingThread extends Thread {
        private BlockingQueue<RecodingTask> queue;

        public ReCodingThread(BlockingQueue<RecodingTask> queue) {
            this.queue = queue;
        }

        /**
         * Runs tasks one at a time until interrupted while waiting for the next one. Other
         * exceptions are logged so that one bad task does not stop the worker. An interrupt that
         * arrives during a task leaves the flag set, so the next take() throws and the loop exits.
         */
        @Override
        public void run() {
            while (true) {
                try {
                    RecodingTask task = queue.take();
                    task.run();
                } catch (InterruptedException e) {
                    break;
                } catch (Exception e) {
                    Main.logger.error("Unexpected exception in re-coding thread", e);
                }
            }
        }
    }

    /**
     * Reads columns by position, so every select list must start with id, name, parent_id,
     * shop_cat_id, color in that order. Later columns are ignored.
     */
    private DtoShopCategory fetchShopCategory(ResultSet rs) throws SQLException {
        return new DtoShopCategory(
                rs.getString(1),
                rs.getString(2),
                rs.getString(3),
                rs.getString(4),
                rs.getString(5)
        );
    }

    public List<DtoShopCategory> getAllTopLevelCategories() {
        ArrayList<DtoShopCategory> result = new ArrayList<>();

        // Items belong to a category when the item id starts with the category id, so items of
        // descendant categories count too. The join gives one row per matching item, and distinct
        // folds these back to one row per category.
        String sql = "select distinct sc.id, sc.\"name\", sc.parent_id, sc.shop_cat_id, sc.color, sc.show_in_catalog " +
                " from shop_categories sc join shop_items si on si.id like concat(sc.id,'%') " +
                " where sc.parent_id is null and si.available=true and sc.show_in_catalog=true and sc.id != 'root;'";

        try (Connection connection = TerminalDatabase.getConnection();
             PreparedStatement pstmtSelect = connection.prepareStatement(sql)
        ) {
            try (ResultSet rs = pstmtSelect.executeQuery()) {
                while (rs.next()) {
                    result.add(fetchShopCategory(rs));
                }
            }
        } catch (SQLException e) {
            Main.logger.error("Database error", e);
        }

        return result;
    }

    /**
     * Same as getAllTopLevelCategories, but categories whose only available items are vend-blocked
     * are left out.
     */
    public List<DtoShopCategory> getTopLevelCategories() {
        ArrayList<DtoShopCategory> result = new ArrayList<>();

        String sql = "select distinct sc.id, sc.\"name\", sc.parent_id, sc.shop_cat_id, sc.color, sc.show_in_catalog " +
                " from shop_categories sc join shop_items si on si.id like concat(sc.id,'%') " +
                " where sc.parent_id is null and si.available=true and sc.show_in_catalog=true and si.vend_blocked=false and sc.id != 'root;'";

        try (Connection connection = TerminalDatabase.getConnection();
             PreparedStatement pstmtSelect = connection.prepareStatement(sql)
        ) {
            try (ResultSet rs = pstmtSelect.executeQuery()) {
                while (rs.next()) {
                    result.add(fetchShopCategory(rs));
                }
            }
        } catch (SQLException e) {
            Main.logger.error("Database error", e);
        }

        return result;
    }

    /**
     * Only visible subcategories with at least one available, non-vend-blocked item.
     */
    public List<DtoShopCategory> getSubcategories(DtoShopCategory category) {
        ArrayList<DtoShopCategory> result = new ArrayList<>();

        String sql = "select distinct sc.id, sc.\"name\", sc.parent_id, sc.shop_cat_id, sc.color, sc.show_in_catalog " +
                " from shop_categories sc " +
                " join shop_items si on si.id like concat(sc.id,'%') " +
                " where sc.parent_id =? and sc.show_in_catalog=true and si.available=true and si.vend_blocked=false";

        try (Connection connection = TerminalDatabase.getConnection();
             PreparedStatement pstmtSelect = connection.prepareStatement(sql)
        ) {
            pstmtSelect.setString(1, category.getId());

            try (ResultSet rs = pstmtSelect.executeQuery()) {
                while (rs.next()) {
                    result.add(fetchShopCategory(rs));
                }
            }
        } catch (SQLException e) {
            Main.logger.error("Database error", e);
        }

        return result;
    }

    /**
     * Returns 0 both when nothing matches and when the query fails.
     */
    public int getSubcategoriesCount(DtoShopCategory category) {
        String sql = "select count(distinct sc.id) " +
                " from shop_categories sc " +
                " join shop_items si on si.id like concat(sc.id,'%') " +
                " where sc.parent_id = ? and sc.show_in_catalog=true and si.available=true and si.vend_blocked=false";

        try (Connection connection = TerminalDatabase.getConnection();
             PreparedStatement pstmtSelect = connection.prepareStatement(sql)
        ) {
            pstmtSelect.setString(1, category.getId());

            try (ResultSet rs = pstmtSelect.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt(1);
                }
            }
        } catch (SQLException e) {
            Main.logger.error("Database error", e);
        }

        return 0;
    }

    /**
     * Unlike getSubcategories, this ignores show_in_catalog and vend_blocked.
     */
    public List<DtoShopCategory> getAllSubcategories(DtoShopCategory category) {
        ArrayList<DtoShopCategory> result = new ArrayList<>();

        String sql = "select distinct sc.id, sc.\"name\", sc.parent_id, sc.shop_cat_id, sc.color, sc.show_in_catalog " +
                " from shop_categories sc " +
                " join shop_items si on si.id like concat(sc.id,'%') " +
                " where sc.parent_id=? and si.available=true";

        try (Connection connection = TerminalDatabase.getConnection();
             PreparedStatement pstmtSelect = connection.prepareStatement(sql)
        ) {
            pstmtSelect.setString(1, category.getId());

            try (ResultSet rs = pstmtSelect.executeQuery()) {
                while (rs.next()) {
                    result.add(fetchShopCategory(rs));
                }
            }
        } catch (SQLException e) {
            Main.logger.error("Database error", e);
        }

        return result;
    }

    /**
     * Matches on the category's own parent, so the category itself is in the result if it has
     * qualifying items. A null parent id compares as unknown in SQL, so top-level categories get
     * an empty list.
     */
    public List<DtoShopCategory> getSiblingCategories(DtoShopCategory category) {
        ArrayList<DtoShopCategory> result = new ArrayList<>();

        String sql = "select distinct sc.id, sc.\"name\", sc.parent_id, sc.shop_cat_id, sc.color, sc.show_in_catalog " +
                " from shop_categories sc " +
                " join shop_items si on si.id like concat(sc.id,'%') " +
                " where sc.parent_id=? and sc.show_in_catalog=true and si.available=true and si.vend_blocked=false";

        try (Connection connection = TerminalDatabase.getConnection();
             PreparedStatement pstmtSelect = connection.prepareStatement(sql)
        ) {
            pstmtSelect.setString(1, category.getParentId());

            try (ResultSet rs = pstmtSelect.executeQuery()) {
                while (rs.next()) {
                    result.add(fetchShopCategory(rs));
                }
            }
        } catch (SQLException e) {
            Main.logger.error("Database error", e);
        }

        return result;
    }
}
