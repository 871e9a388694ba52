/*
 * Looks up shop items, barcodes and categories in the local terminal database and exposes merchant
 * and shop details from cached server responses. Each lookup opens its own connection, binds its
 * argument as a query parameter, and on SQLException logs and falls back to null or an empty list.
 * A background thread polls the server for the catalog's last update time and compares it with the
 * 'shop' row in last_updates. When the server's time is newer, it refreshes offers, records the
 * new time, updates pictures, refreshes the main screen and schedules a return to the home screen.
 */
package net.garvetra.tso.core;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.core.server.TransactionException;
import net.garvetra.tso.core.server.TransactionManager;
import net.garvetra.tso.core.server.req.GetShopLastUpdateRequest;
import net.garvetra.tso.core.server.resp.EntireCatalogResponse;
import net.garvetra.tso.core.server.resp.ShopInfoResponse;
import net.garvetra.tso.core.server.resp.ShopLastUpdateResponse;
import net.garvetra.tso.core.server.resp.UserInfoResponse;
import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.ui.ScreenNavigator;

public class ShopManager implements AppModule {
	private TransactionManager transactionManager;

	private ShopInfoResponse shopInfoResponse;

	private UserInfoResponse merchantInfo;

	private int channelId;

	private Date serverShopLastUpdate;

	/**
	 * Joins barcodes to items and keeps only items that are available and not vend-blocked.
	 * Returns the first matching row mapped by fetchShopItem, with no ordering if a barcode maps
	 * to several items. Returns null when nothing matches or on a database error.
	 */
	public DtoShopItem getItemByBarcode(String barcode) {
		try (Connection connection = TerminalDatabase.getConnection()) {
			StringBuilder qb = new StringBuilder("select ");
			qb.append("si.id, si.offer_id, si.category_id, si.\"name\", si.pictures, si.recommended, si.price, si.old_price, si.currency, si.buyers, si.votes_pros, si.votes_cons, si.item_type, si.shop_yml_id, si.tax_id");
			qb.append(" from shop_items_barcodes sib join shop_items si on si.id = sib.item_id where si.available=true and si.vend_blocked=false and sib.barcode=?");
			try (PreparedStatement preparedStatement = connection.prepareStatement(qb.toString())) {
				preparedStatement.setString(1, barcode);
				try (ResultSet rs = preparedStatement.executeQuery()) {
					if (rs.next()) {
						return fetchShopItem(rs);
					}
				}
			}
		} catch (SQLException e) {
			Main.logger.error("Error fetching items by barcoder", e);
		}

		return null;
	}

	/**
	 * Returns every barcode stored for the item's id. An item with no barcodes and a database
	 * error both give an empty list. The item must be non-null because its id is read directly.
	 */
	public List<String> getItemBarcodes(DtoShopItem item) {
		List<String> res = new ArrayList<>();

		try (Connection connection = TerminalDatabase.getConnection()) {
			StringBuilder qb = new StringBuilder("select barcode from shop_items_barcodes where item_id=?");

			try (PreparedStatement preparedStatement = connection.prepareStatement(qb.toString())) {
				preparedStatement.setString(1, item.getId());
				try (ResultSet rs = preparedStatement.executeQuery()) {
					while (rs.next()) {
						res.add(rs.getString(1));
					}
				}
			}
		} catch (SQLException e) {
			Main.logger.error("Error fetching barcodes", e);
		}

		return res;
	}

	/**
	 * Matches the category name exactly and returns the first id found, or null when there is no
	 * match or a database error.
	 */
	public String findCategory(String categoryName) {
		try (Connection connection = TerminalDatabase.getConnection()) {
			StringBuilder qb = new StringBuilder("select id from shop_categories where \"name\"=?");

			try (PreparedStatement preparedStatement = connection.prepareStatement(qb.toString())) {
				preparedStatement.setString(1, categoryName);
				try (ResultSet rs = preparedStatement.executeQuery()) {
					if (rs.next()) {
						return rs.getString(1);
					}
				}
			}
		} catch (SQLException e) {
			Main.logger.error("Error looking up category by name", e);
		}

		return null;
	}

	public boolean isLoyaltyActive() {
		return true;
	}

	/**
	 * Each level is checked in turn, so missing merchant info yields an empty string instead of an
	 * exception.
	 */
	public String getMerchantName() {
		return merchantInfo != null && merchantInfo.result != null && merchantInfo.result.name != null ? merchantInfo.result.name : "";
	}

	public String getMerchantPhone() {
		return merchantInfo != null && merchantInfo.result != null && merchantInfo.result.phone != null ? merchantInfo.result.phone : "";
	}

	/**
	 * Like the other shop getters, yields an empty string when the shop response or its result is
	 * absent; otherwise it reads one field from getShopInfo().
	 */
	public String getShopName() {
		return shopInfoResponse != null && shopInfoResponse.result != null ? shopInfoResponse.getShopInfo().title : "";
	}

	public String getShopINN() {
		return shopInfoResponse != null && shopInfoResponse.result != null ? shopInfoResponse.getShopInfo().inn : "";
	}

	public String getShopWww() {
		return shopInfoResponse != null && shopInfoResponse.result != null ? shopInfoResponse.getShopInfo().online_shop_url : "";
	}

	public String getShopKPP() {
		return shopInfoResponse != null && shopInfoResponse.result != null ? shopInfoResponse.getShopInfo().kpp : "";
	}

	public String getShopAddress() {
		return shopInfoResponse != null && shopInfoResponse.result != null ? shopInfoResponse.getShopInfo().address : "";
	}

	/**
	 * Yields 0 when shop info has not been loaded.
	 */
	public long getMerchantAccountId() {
		return shopInfoResponse != null && shopInfoResponse.result != null ? shopInfoResponse.getShopInfo().account_id : 0L;
	}

	/**
	 * Pairs a picture URL with its last-modified time; lists of these are collected per offer
	 * during a catalog update.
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
	 * Has no null guard, so merchantInfo and its result must be loaded before calling.
	 */
	public int getMerchantInnerId() {
		return merchantInfo.result.inner_id;
	}

	/**
	 * Runs until interrupted; each pass does at most one catalog refresh.
	 */
	private class CatalogUpdaterThread extends Thread {
		public CatalogUpdaterThread() {
			setName("Shop catalog bg updater");
		}

		@Override
		public void run() {
			while (!isInterrupted()) {
				try {
					// poll the server for catalog changes every 10 minutes
					Thread.sleep(10 * 60 * 1000L);

					Main.logger.info("Checking for catalog updates...");
					ShopLastUpdateResponse resp = (ShopLastUpdateResponse) transactionManager.sendRequest(new GetShopLastUpdateRequest(channelId));
					if (resp.result != null) {
						// server reports the update time in seconds
						Date lastUpdate = new Date(resp.result * 1000);
						Main.logger.info("Last shop update at server: {}", resp.result);
						try (Connection conn = TerminalDatabase.getConnection()) {
							try (Statement stmt = conn.createStatement()) {
								try (ResultSet rs = stmt.executeQuery("select last_update from last_updates where id='shop'")) {
									// Skips when the server time is not later than the stored one;
									// for example, stored 5000 ms and server 5000 ms means skip.
									// With no stored row, the update proceeds, and continue
									// returns to the sleep.
									if (rs.next() && lastUpdate.getTime() <= rs.getTimestamp(1).getTime()) {
										Main.logger.info("Skipping shop update. Last update was at {}", new Date(rs.getTimestamp(1).getTime()));
										continue;
									}
								}
							}
						}

						// Filled by updateShopOffers with the pictures to fetch for each offer.
						Map<String, List<PictureUrl>> offerPictures = new HashMap<>();

						updateShopOffers(offerPictures);

						try (Connection conn = TerminalDatabase.getConnection()) {
							try (Statement stmt = conn.createStatement()) {
								// Deleting before inserting keeps a single 'shop' row holding the
								// latest update time.
								stmt.executeUpdate("delete from last_updates where id='shop'");
							}

							try (PreparedStatement insertStatement = conn.prepareStatement("insert into last_updates values (?,?)")) {
								insertStatement.setString(1, "shop");
								insertStatement.setTimestamp(2, new Timestamp((lastUpdate == null ? new Date() : lastUpdate).getTime()));
								insertStatement.executeUpdate();
							}
						}

						// Set only after the new time has been written to the database.
						serverShopLastUpdate = lastUpdate;

						if (offerPictures != null && !offerPictures.isEmpty()) {
							// Pictures are updated after the offers and the timestamp are stored.
							updatePictures(offerPictures, false);
						}

						Main.findService(ContentManager.class).refreshMainScreen();

						// After 30000 ms the timer sends the screen home.
						Main.findService(InactivityTimer.class).addTimer(30000, false, new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent e) {
								Main.findService(ScreenNavigator.class).navigateHome();
							}
						});
					}
				} catch (InterruptedException ex) {
					// Interruption ends the thread; the other exceptions are logged and the loop
					// retries after the next sleep.
					return;
				} catch (TransactionException ex) {
					Main.logger.warn("Error updating catalog", ex);
				} catch (SQLException ex) {
					Main.logger.error("Database error!", ex);
				} catch (ContentFormatException | ConfigurationException ex) {
					Main.logger.error("Incorrect shop catalog format!", ex);
				}
			}
		}
	}

	/**
	 * Holds a list of catalog offers.
	 */
	private static class ZipOffersFile {
		public List<EntireCatalogResponse.Offer> offers;
	}

	/**
	 * Holds a list of catalog categories.
	 */
	private static class ZipCategoriesFile {
		public List<EntireCatalogResponse.Category> categories;
	}
}
