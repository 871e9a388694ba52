/*
 * Downloads the shop catalog as a zip through the transaction manager, keeps a copy on disk, and
 * reads offers and categories from its JSON entries with Gson. It then brings the shop tables in
 * line with that catalog. Existing item and category ids are loaded into sets, every id met while
 * walking the catalog is removed from its set, and whatever is left is deleted. The picture ids of
 * deleted items are gathered, those still referenced by a remaining item are dropped, and the
 * files of the rest are deleted in every resolution.
 */
package net.garvetra.tso.core;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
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
import net.garvetra.tso.core.server.resp.EntireCatalogResponse;

public class ShopManager implements AppModule {

	private File picturesDir;
	private TransactionManager transactionManager;
	private int channelId;

	/**
	 * Each prefix becomes the first part of a picture file name, as in "lo_7_0.jpg".
	 */
	public enum PictureResolution {
		low ("lo", 250, 170),
		medium ("mi", 500, 400),
		high ("hi", -1, -1);

		private String prefix;
		private int width, height;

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

	/**
	 * Both fields are set only through the constructor.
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
	 * Gson fills the public field from the JSON key of the same name, so the key must be "offers";
	 * if the key is absent the list is null.
	 */
	private static class ZipOffersFile {
		public List<EntireCatalogResponse.Offer> offers;
	}

	/**
	 * Same mapping for the key "categories".
	 */
	private static class ZipCategoriesFile {
		public List<EntireCatalogResponse.Category> categories;
	}

	public void updateShopOffers(Map<String, List<PictureUrl>> pictures) throws ConfigurationException, SQLException, ContentFormatException {
		List<EntireCatalogResponse.Offer> offers = new ArrayList<>();
		List<EntireCatalogResponse.Category> rootList = new ArrayList<>();

		try {
			BinaryResponse catalogZip = (BinaryResponse) transactionManager.sendRequest(
					new DownloadZipCatalog(channelId));

			// A failed save is only logged; parsing still goes on from the bytes held in memory.
			try (FileOutputStream fout = new FileOutputStream(new File(
					new File(Main.contentPath, "api"), "catalog.zip"))) {
				fout.write(catalogZip.getData());
			} catch (IOException ex) {
				Main.logger.error("Error saving catalog into file", ex);
			}

			try (ZipInputStream zipIn = new ZipInputStream(
					new ByteArrayInputStream(catalogZip.getData()))) {
				ZipEntry zipEntry;
				Gson gson = new Gson();

				while ((zipEntry = zipIn.getNextEntry()) != null) {
					Main.logger.debug("Processing catalog zip file {}...", zipEntry.getName());

					// Only the base name is tested, so an entry such as "data/offers_2.json"
					// matches as well as "offers_2.json".
					if (new File(zipEntry.getName()).getName().startsWith("offers_")
							&& new File(zipEntry.getName()).getName().endsWith(".json")) {
						// The reader wraps the zip stream and is not closed, because closing it
						// would close the whole stream; Gson reads only the current entry.
						List<EntireCatalogResponse.Offer> offerList = gson.fromJson(
								new InputStreamReader(zipIn, StandardCharsets.UTF_8), ZipOffersFile.class).offers;

						if (offerList != null) {
							offers.addAll(offerList);
						}

					} else if (new File(zipEntry.getName()).getName().equals("categories.json")) {
						List<EntireCatalogResponse.Category> categoryList = gson.fromJson(
								new InputStreamReader(zipIn, StandardCharsets.UTF_8), ZipCategoriesFile.class).categories;

						if (categoryList != null) {
							rootList.addAll(categoryList);
						}
					}
				}
			}
		} catch (TransactionException |
				IOException | JsonSyntaxException ex) {
			// Any fetch or parse error returns before the database is opened, so a broken or
			// partial download never leads to deletions.
			Main.logger.warn("Error updating catalog", ex);
			return;
		}

		// These sets start as snapshots of the tables and shrink as catalog entries are seen;
		// leftovers are treated as gone from the catalog.
		Set<String> allCategories = new HashSet<>();
		Set<String> allItems = new HashSet<>();
		Set<Integer> unusedPictures = new HashSet<>();

		try (Connection conn = TerminalDatabase.getConnection()) {
			try (Statement stmt = conn.createStatement()) {
				// One Statement runs both queries; the first ResultSet is closed before the second
				// query is executed.
				try (ResultSet itemRs = stmt.executeQuery("select id from shop_items")) {
					while (itemRs.next()) {
						allItems.add(itemRs.getString(1));
					}
				}
				try (ResultSet categoryRs = stmt.executeQuery("select id from shop_categories")) {
					while (categoryRs.next()) {
						allCategories.add(categoryRs.getString(1));
					}
				}
			}

			// Categories are written first, each root starting from an empty path.
			for (EntireCatalogResponse.Category category : rootList) {
				updateCategoryTree(conn, category, "", allCategories);
			}
			for (EntireCatalogResponse.Offer offer : offers) {
				updateOffer(conn, offer, allItems, pictures);
			}

			//Remove unexisting items
			try (PreparedStatement pstmtDeleteParams = conn.prepareStatement("delete from shop_item_params where item_id=?");
				 PreparedStatement pstmtDeleteBarcodes = conn.prepareStatement("delete from shop_items_barcodes where item_id=?");
				 PreparedStatement pstmtDeleteOffer = conn.prepareStatement("delete from shop_items where id=?")) {
				// Ids left in allItems after the offer loop are deleted; the lookup supplies the
				// name for the log, and rows no longer present are skipped.
				try (PreparedStatement pstmtGetOffer = conn.prepareStatement("select \"name\", offer_id from shop_items where id=?")) {
					for (String offerId : allItems) {
						pstmtGetOffer.setString(1, offerId);
						try (ResultSet rs = pstmtGetOffer.executeQuery()) {
							if (rs.next()) {
								String offerName = rs.getString(1);
								// The item's offer_id is kept as a picture id, since picture files
								// are named by that number.
								unusedPictures.add(rs.getInt(2));
								Main.logger.info("Deleting item {} ({})", offerName, offerId);

								//...params, barcodes and then offers
								pstmtDeleteParams.setString(1, offerId);
								pstmtDeleteParams.executeUpdate();

								pstmtDeleteBarcodes.setString(1, offerId);
								pstmtDeleteBarcodes.executeUpdate();

								pstmtDeleteOffer.setString(1, offerId);
								pstmtDeleteOffer.executeUpdate();
							}
						}
					}
				}
			}
			// Pictures still referenced by a remaining item are kept.
			try (PreparedStatement pstmtPictureUsed = conn.prepareStatement("select offer_id from shop_items where offer_id=?")) {
				// The loop runs over a copy because removing from the set while iterating it
				// directly would throw ConcurrentModificationException.
				for (Integer pictureId : new ArrayList<>(unusedPictures)) {
					pstmtPictureUsed.setInt(1, pictureId);
					try (ResultSet usedRs = pstmtPictureUsed.executeQuery()) {
						if (usedRs.next()) {
							unusedPictures.remove(pictureId);
						}
					}
				}
			}
			try (PreparedStatement pstmtDeleteCategory = conn.prepareStatement("delete from shop_categories where id=?")) {
				try (PreparedStatement pstmtgetCatName = conn.prepareStatement("select \"name\" from shop_categories where id=?")) {
					// A category left here was not reached by updateCategoryTree, so its id path
					// is not in the new tree.
					for (String catId : allCategories) {
						pstmtgetCatName.setString(1, catId);
						try (ResultSet catRs = pstmtgetCatName.executeQuery()) {
							if (catRs.next()) {
								String catName = catRs.getString(1);
								Main.logger.info("Deleting category {} ({})", catName, catId);

								pstmtDeleteCategory.setString(1, catId);
								pstmtDeleteCategory.executeUpdate();
							}
						}
					}
				}
			}
		}

		//Delete unused pictures, in every resolution, until no file with the next index exists
		for (Integer pictureId : unusedPictures) {
			// For picture 7, index 0 deletes any of lo_7_0.jpg, mi_7_0.jpg and hi_7_0.jpg, then
			// index 1 and so on; the scan stops at the first index where no resolution has a file,
			// so files after a gap remain.
			for (int i=0;;i++) {
			   boolean fnd = false;
			   for (PictureResolution r : PictureResolution.values()) {
				   File f = new File(picturesDir, r.prefix + "_" + pictureId + "_" + i + ".jpg");
				   if (f.exists()) {
					   Main.logger.debug("Deleting picture {}", f.getName());
					   f.delete();
					   fnd = true;
				   }
			   }
			   if (!fnd) {
				   break;
			   }
			}
		}
	}

	/**
	 * Inserts or updates one category row, then recurses into its children with this row's id as
	 * their path.
	 */
	private void updateCategoryTree(Connection conn,
			EntireCatalogResponse.Category category,
			String path, Set<String> allCategories) throws SQLException {
		// The id is the chain of catalog ids each followed by ";": root "A" gives "A;", and its
		// child "B" gives "A;B;".
		String thisId = path + category.id + ";";

		try (PreparedStatement pstmt = conn.prepareStatement("select id from shop_categories where id=?")) {
			boolean exists = false;
			pstmt.setString(1, thisId);
			try (ResultSet rs = pstmt.executeQuery()) {
				if (rs.next()) {
					exists = true;
				}
			}
			if (exists) {
				Main.logger.info("Updating existing category {} ({}", category.title, thisId);
				try (PreparedStatement pstmtUpdate = conn.prepareStatement(
						"update shop_categories set \"name\"=?, parent_id=?, shop_cat_id=?, color=? where id=?")) {
					pstmtUpdate.setString(1, category.title);
					// Root categories get a null parent; a child's parent is the full id of the
					// category above it.
					pstmtUpdate.setString(2, path.isEmpty() ? null : path);
					pstmtUpdate.setString(3, category.id);
					pstmtUpdate.setString(4, category.color);
					pstmtUpdate.setString(5, thisId);
					pstmtUpdate.executeUpdate();
				}
			} else {
				Main.logger.info("Adding new category {} ({}", category.title, thisId);
				try (PreparedStatement pstmtInsert = conn.prepareStatement(
						"insert into shop_categories values (?,?,?,?,?)")) {
					pstmtInsert.setString(1, thisId);
					pstmtInsert.setString(2, category.title);
					pstmtInsert.setString(3, path.isEmpty() ? null : path);
					pstmtInsert.setString(4, category.id);
					pstmtInsert.setString(5, category.color);
					pstmtInsert.executeUpdate();
				}
			}
			// Removing the id marks the category as present so the cleanup pass keeps it.
			allCategories.remove(thisId);
		}

		// A null or empty child list ends the recursion.
		if (category.categories != null && !category.categories.isEmpty()) {
			for (EntireCatalogResponse.Category child : category.categories) {
				updateCategoryTree(conn, child, thisId, allCategories);
			}
		}
	}

}
