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
import java.util.Set;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.Main;
import net.garvetra.tso.core.server.resp.EntireCatalogResponse;
import net.garvetra.tso.core.server.resp.ShopCategoriesResponse;
import net.garvetra.tso.ui.annotations.UiAutowire;

public class ShopManager implements AppModule
{
	@UiAutowire
	private ShopItemSkusManager skusManager;
	private String rootCategoryOriginalId;

	private static class PictureUrl
	{
		private String url;
		private long lastModified;

		public PictureUrl(String url, long lastModified)
		{
			this.url = url;
			this.lastModified = lastModified;
		}
	}

	private void updateOffer(Connection conn, EntireCatalogResponse.ShopOffer offer, final Set<String> allOffers, final Map<String, List<PictureUrl>> pictures) throws SQLException, ContentFormatException
	{
		try (
				PreparedStatement pstmtCheck = conn.prepareStatement("select id from shop_items where id=?");
				PreparedStatement pstmtGetCategory = conn.prepareStatement("select id from shop_categories where shop_cat_id=?");
				PreparedStatement pstmtInsert = conn.prepareStatement("insert into shop_items values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,false,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
				PreparedStatement pstmtUpdate = conn.prepareStatement("update shop_items set offer_id=?, category_id=?, available=?, item_type=?,\"name\"=?, pictures=?, price=?, old_price=?, currency=?, vendor=?, description=?, conditions=?, pickup=?, delivery=?, local_delivery_cost=?, shop_yml_id=?, item_url=?, tax_id=?, faq_info=?, url_video_review=?, unit_id=?, weight=?, MICROWAVE_POWER=?, MICROWAVE_TIME=?, is_marked=?, gcode_channel=?, gcode_volume=?, gcode=?, is_free=?,quantity_min=?, quantity_max=?, ratio=? where id=?");
				PreparedStatement pstmtInsertBarcode = conn.prepareStatement("insert into shop_items_barcodes values (?,?)");
				PreparedStatement pstmtDeleteBarcodes = conn.prepareStatement("delete from shop_items_barcodes where item_id=?");
		)
		{
			List<String> offerPaths = new ArrayList<String>();

			if (offer.categories == null)
			{
				offerPaths.add(offer.id);
			}
			else
			{
				for (int catId : offer.categories)
				{
					// Categories are matched on shop_cat_id, the numeric category id stored as
					// text, while shop_categories.id holds the path.
					pstmtGetCategory.setString(1, Integer.toString(catId));
					try (ResultSet rs = pstmtGetCategory.executeQuery())
					{
						if (rs.next())
							offerPaths.add(rs.getString(1) + offer.id);
						else
						{
							Main.logger.debug("Current category_id for product {}, {}", offer.id, Integer.toString(catId));
							// An unknown category still places the offer under "root;" when it is
							// the root category and status_id is 1; the warning below is logged in
							// either case.
							if (rootCategoryOriginalId.equals(Integer.toString(catId)) && offer.status_id == 1)
							{
								offerPaths.add("root;" + offer.id);
								Main.logger.debug("product added to root {}", offer.id);
							}

							Main.logger.warn("Item {} (#{}) refers to missing category #{}. Ignored.", offer.name, offer.id, catId);
						}
					}
				}
			}

			for (String offerPath : offerPaths)
			{
				// Each path written here leaves the caller's set, so afterwards the set holds only
				// paths no offer in this batch produced.
				allOffers.remove(offerPath);
				boolean exists;
				pstmtCheck.setString(1, offerPath);
				try (ResultSet rs = pstmtCheck.executeQuery())
				{
					exists = rs.next();
				}
				PreparedStatement pstmt = exists ? pstmtUpdate : pstmtInsert;

				String itemName = getItemName(offer);
				Main.logger.debug("{} item '{}' with id {} / {}", new Object[] {exists ? "Updating existing " : "Inserting new ", itemName, offer.id, offerPath});

				ArrayList<Object> params = new ArrayList<Object>();
				// Insert takes the path as its first value and update takes it as the last (the
				// where clause), so the remaining values must stay in shop_items column order.
				if (!exists)
					params.add(offerPath);
				params.add(offer.id);
				// Category column is the path up to and including its last ';', so "root;55" gives
				// "root;"; a path without ';' gives null.
				params.add(offerPath.lastIndexOf(';') == -1 ? null : offerPath.substring(0, offerPath.lastIndexOf(';') + 1));
				params.add(offer.available);
				params.add(offer.type_id);
				params.add(truncate(itemName, 512));
				// This column stores only the picture count; the URLs go to the pictures map
				// below.
				params.add(offer.pictures == null ? 0 : offer.pictures.size());

				params.add(new BigDecimal(offer.price));
				params.add(offer.old_price == null ? BigDecimal.ZERO : new BigDecimal(offer.old_price));
				// RUR is stored as RUB.
				params.add(offer.currency_id.equals("RUR") ? "RUB" : offer.currency_id);
				params.add(offer.vendor == null ? "" : truncate(offer.vendor, 128));
				params.add(offer.description);
				params.add(offer.getConditions());
				params.add(offer.pickup);
				params.add(offer.delivery);
				params.add(offer.local_delivery_cost == null ? BigDecimal.ZERO : new BigDecimal(offer.local_delivery_cost));
				params.add(offer.id_yml);
				params.add(offer.url);
				params.add(offer.tax_id);
				params.add(offer.faq == null ? "" : offer.faq);
				params.add(offer.url_video_review == null ? "" : offer.url_video_review);
				params.add(offer.unit_id);
				params.add(offer.weight);
				params.add(offer.microwave_power);
				params.add(offer.microwave_time);
				params.add(offer.is_marked);
				// A gcode such as "3;250" fills channel "3" and volume "250", and the full string
				// goes to the gcode column; without ';' both get -1.
				if (offer.gcode != null && offer.gcode.contains(";"))
				{
					params.add(offer.gcode.split(";")[0]);
					params.add(offer.gcode.split(";")[1]);
				}
				else
				{
					params.add(-1);
					params.add(-1);
				}
				params.add(offer.gcode == null ? "" : offer.gcode);
				params.add(offer.is_free);
				params.add(offer.quantity_min);
				params.add(offer.quantity_max);
				params.add(offer.ratio);

				if (exists)
					params.add(offerPath);

				for (int i = 0; i < params.size(); i++)
					pstmt.setObject(1+i, params.get(i));

				pstmt.executeUpdate();

				// SKU and nested product updates run once per path with the same offer data.
				if (offer.modifier != null) {
					skusManager.updateSkuInfo(conn, offer.modifier, offer.modifiedOption, offer.valueOption);
				}

				if (offer.nestedOffers != null && !offer.nestedOffers.isEmpty())
					updateNestedProducts(conn, offer);

				// Barcodes are replaced as a whole; the set removes duplicate codes before insert.
				if (exists)
				{
					pstmtDeleteBarcodes.setString(1, offerPath);
					pstmtDeleteBarcodes.executeUpdate();
				}

				if (offer.barcodes != null)
				{
					Main.logger.debug("Product barcodes {}", offer.barcodes);

					for (String bc : new HashSet<String>(offer.barcodes))
					{
						pstmtInsertBarcode.setString(1, truncate(bc, 64));
						pstmtInsertBarcode.setString(2, offerPath);
						pstmtInsertBarcode.executeUpdate();
					}
				}

				if (offer.pictures != null && !offer.pictures.isEmpty())
				{
					List<PictureUrl> l = new ArrayList<PictureUrl>();
					// Keyed by offer.id, not by path, so an offer under several categories puts an
					// equal list here once per path.
					pictures.put(offer.id, l);
					for (EntireCatalogResponse.Picture p : offer.pictures)
						l.add(new PictureUrl(p.url, p.date_update));
				}
			}
		}
	}

	/**
	 * Replaces all nested rows of the parent offer.id with the valid entries of this offer. SQL
	 * errors here are printed and not rethrown, so the caller goes on.
	 */
	private void updateNestedProducts(final Connection conn, EntireCatalogResponse.Offer offer) {

		Main.logger.debug("updateNestedProducts " + offer.nestedOffers);
		try (PreparedStatement pstmtInsertNestedProduct = conn.prepareStatement("insert into shop_item_nested_products values (?,?,?,?,?,?,?,?,?,?,?,?,?)");
				PreparedStatement pstmtUpdateNestedProduct = conn.prepareStatement("delete from shop_item_nested_products where offer_parent_id=?");
		) {
			pstmtUpdateNestedProduct.setObject(1, offer.id);
			pstmtUpdateNestedProduct.executeUpdate();

			for (EntireCatalogResponse.NestedProduct np : offer.nestedOffers) {
				// Entries failing isValid are skipped and leave no row.
				if(!np.isValid()) {
					Main.logger.debug("Incorrect nested product item " + np);
					continue;
				}

				PreparedStatement pstmt = pstmtInsertNestedProduct;

				ArrayList<Object> params = new ArrayList<Object>();
				params.add(np.id);
				params.add(np.offer_parent_id);
				params.add(np.offer_child_id);
				params.add(np.is_returnable);
				params.add(np.is_quantity_change);
				params.add(np.modifier_option_id);
				params.add(np.weight);
				params.add(np.quantity);
				if (np.gcode != null && np.gcode.contains(";"))
				{
					params.add(np.gcode.split(";")[0]);
					params.add(np.gcode.split(";")[1]);
				}
				else
				{
					params.add(-1);
					params.add(-1);
				}
				params.add(np.quantity_min);
				params.add(np.quantity_max);
				params.add(np.ratio);
				for (int i = 0; i < params.size(); i++) {
					Object obj =  params.get(i);

					pstmt.setObject(1+i, obj);
				}

				pstmt.executeUpdate();
			}

		} catch (SQLException ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Null passes through; length counts UTF-16 chars.
	 */
	private String truncate(String s, int maxLength)
	{
		if (s == null)
			return null;

		if (s.length() <= maxLength)
			return s;

		return s.substring(0, maxLength);
	}

	/**
	 * The exception ends updateOffer for all remaining paths of this offer.
	 */
	private String getItemName(EntireCatalogResponse.Offer offer) throws ContentFormatException
	{
		if (offer.name == null)
			throw new ContentFormatException("No name specified for item " + offer.id);

		return offer.name;
	}


	// Обновляет список категорий, полученных с сервера
	public void updateCategories(List<ShopCategoriesResponse.Category> categories) {
		// Errors are logged and not rethrown; the connection closes either way.
		try (Connection con = TerminalDatabase.getConnection()) {
			updateCategoriesJSON(con, categories);
		}
		catch (SQLException sqlEx) {
			Main.logger.warn("Database error while updating categories", sqlEx);
		}
		catch (ContentFormatException formatEx) {
			Main.logger.warn("Cannot updating categories", formatEx);
		}
	}
	// Обновляет список категорий, полученный с сервера
	private void updateCategoriesJSON(final Connection con, List<ShopCategoriesResponse.Category> categories) throws ContentFormatException, SQLException {

		// Сначала находим пути к каждой категории, и раскладываем по карте
		final Map<Integer, ShopCategoriesResponse.Category> catMap = new HashMap<Integer, ShopCategoriesResponse.Category>();
		for (ShopCategoriesResponse.Category c : categories) {
			// Keyed by id_yml; with a repeated id_yml the last entry wins and only that one is
			// written.
			catMap.put(c.id_yml, c);
		}
		for (ShopCategoriesResponse.Category c : categories) {
			c.catPath = calcCatPathJSON(catMap, c);
		}
		// Готовим список для сортировки
		List<ShopCategoriesResponse.Category> catsAsList = new ArrayList<ShopCategoriesResponse.Category>(catMap.values());
		// Sorting by path fixes the write order; where a child's path extends its parent's, the
		// parent sorts first.
		Collections.sort(catsAsList, new Comparator<ShopCategoriesResponse.Category>() {
			@Override
			public int compare(ShopCategoriesResponse.Category o1, ShopCategoriesResponse.Category o2) {
				return o1.catPath.compareTo(o2.catPath);
			}
		});

		try (PreparedStatement pstmtCheck = con.prepareStatement("select id from shop_categories where id=?");
				PreparedStatement pstmtInsert = con.prepareStatement("insert into shop_categories values (?,?,?,?)");
				PreparedStatement pstmtUpdate = con.prepareStatement("update shop_categories set \"name\"=?, parent_id=?, shop_cat_id=? where id=?")) {

			// Обновляем, или добавляем категории
			for (ShopCategoriesResponse.Category c : catsAsList) {

				boolean exists;
				// The row id is the category path, not id_yml.
				pstmtCheck.setString(1, c.catPath);
				try (ResultSet rs = pstmtCheck.executeQuery()) {
					exists = rs.next();
				}

				if (exists) {
					Main.logger.debug("Updating existing category {} with id {}", c.title, c.catPath);
					pstmtUpdate.setString(1, c.title);
					// A parent_id of 0 marks a top-level category with a null parent.
					pstmtUpdate.setString(2, c.parent_id == 0 ? null : catMap.get(c.parent_id).catPath);
					pstmtUpdate.setInt(3, c.id_yml);
					pstmtUpdate.setString(4, c.catPath);
					pstmtUpdate.executeUpdate();
				}
				else {
					Main.logger.debug("Adding new category {} with id {}", c.title, c.catPath);

					pstmtInsert.setString(1, c.catPath);
					pstmtInsert.setString(2, c.title);
					pstmtInsert.setString(3, c.parent_id == 0 ? null : catMap.get(c.parent_id).catPath);
					pstmtInsert.setInt(4, c.id_yml);
					pstmtInsert.executeUpdate();
				}
			}
		}

		// Удаляем категории, которых нет в полученном списке
		List<String> existingCats = new ArrayList<String>();
		try (PreparedStatement pstmtSelectAllCats = con.prepareStatement("select id from shop_categories")) {
			try (ResultSet rs = pstmtSelectAllCats.executeQuery()) {
				while (rs.next())
					existingCats.add(rs.getString(1));
			}
		}
		Collections.sort(existingCats);
		// Reverse order handles longer paths before their prefixes, so nested categories go before
		// their parents.
		Collections.reverse(existingCats);

		try (PreparedStatement pstmtDelete = con.prepareStatement("delete from shop_categories where id=?")) {
			for (String path : existingCats) {
				boolean found = false;
				// A stored path is kept only if some received category has exactly that path.
				for (ShopCategoriesResponse.Category c : categories)
					if (c.catPath.equals(path)) {
						found = true;
						break;
					}

				if (!found) {
					pstmtDelete.setString(1, path);
					pstmtDelete.executeUpdate();
				}
			}
		}
	}

}
