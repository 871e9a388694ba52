package net.garvetra.tso.core;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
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
import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.dto.DtoShopItemDetails;
import net.garvetra.tso.dto.OfferType;
import net.garvetra.tso.ui.annotations.UiAutowire;

public class ShopManager implements AppModule {

	public void removeFromFavorites(DtoShopItem dsid) {
		try (Connection c = TerminalDatabase.getConnection();
			PreparedStatement stmt = c.prepareStatement("delete from SHOP_ITEMS_FAVORITES where shop_item_id=?")) {
				stmt.setString(1, dsid.getId());
				stmt.executeUpdate();
		} catch (SQLException e) {
			// SQL errors are logged and swallowed, so the caller gets no failure signal.
			Main.logger.error("Error fetching favorite shop items", e);
		}
	}

	public void addToFavorites(DtoShopItem dsid) {
		try (Connection con = TerminalDatabase.getConnection();
				PreparedStatement pstmtInsert = con.prepareStatement("insert into SHOP_ITEMS_FAVORITES(shop_item_id) values (?)")) {
			Main.logger.debug("Adding new favorite {}",dsid.getId());
			pstmtInsert.setString(1, dsid.getId());
			pstmtInsert.executeUpdate();
		}catch (SQLException e) {
			Main.logger.error("Error fetching favorite shop items", e);
		}	
	}

	public boolean isShopItemInFavorites(String offerId) {
		try (Connection c = TerminalDatabase.getConnection();
			PreparedStatement pstmt = c.prepareStatement("select id from SHOP_ITEMS_FAVORITES sif, SHOP_ITEMS si where si.offer_id=? and sif.shop_item_id=si.id")) {
				pstmt.setString(1, offerId);
				try (ResultSet rs = pstmt.executeQuery()) {
					if (rs.next())
						return true;
					return false;
				}
		} catch (SQLException e) {
			Main.logger.error("Error looking up category by name",e);
			return false;
		}
	}

	@UiAutowire
	private TransactionManager transactionManager; 	
	@UiAutowire(requiredOnStart = false)
	private LoyaltyManager loyaltyMan;

	private File picturesDir;	

	private static class PictureUrl{
		private String url;
		private long lastModified;
		public PictureUrl(String url, long lastModified){
			this.url = url;
			this.lastModified = lastModified;
		}
	}

	public File getPicturesDir() {
		return picturesDir;
	}

	public void setPicturesDir(File picturesDir) {
		this.picturesDir = picturesDir;
	}

	private ShopInfoResponse shopInfoResponse;

	private int channelId;

	private Date serverShopLastUpdate;

	private class CatalogUpdaterThread extends Thread{
		public CatalogUpdaterThread() {
			setName("Shop catalog bg updater");
		}
		@Override
		public void run() {
			// Waits for application startup by polling once a second. An interrupt during this
			// wait ends the thread before any catalog check.
			while (Main.isStarting()) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					return;
				}
			}
			while (!isInterrupted()) {
				try {
					// Each round first sleeps ten minutes (10 * 60 * 1000 = 600000 ms), so the
					// first check runs ten minutes after startup. An interrupt here reaches the
					// InterruptedException handler and stops the loop.
					Thread.sleep(10 * 60 * 1000);
					Main.logger.info("Checking for catalog updates...");
					ShopLastUpdateResponse resp = (ShopLastUpdateResponse) transactionManager.sendRequest(new GetShopLastUpdateRequest(channelId));
					// With no server timestamp this round is skipped and retried after the next
					// sleep.
					if (resp.result == null)
						continue;
					// The server value is taken as seconds and converted to milliseconds, e.g. 90
					// becomes 90000.
					Date lastUpdate = new Date(resp.result * 1000);
					Main.logger.info("Last shop update at server: {}", resp.result);
					try (Connection conn = TerminalDatabase.getConnection();
						Statement stmt = conn.createStatement()) {
						try (ResultSet rs = stmt.executeQuery("select last_update from last_updates where id='shop'")) {
							// the local catalog is already as new as the server's
							if (rs.next() && lastUpdate.getTime() <= rs.getTimestamp(1).getTime()) {
								Main.logger.info("Skipping shop update. Last update was at {}", new Date(rs.getTimestamp(1).getTime()));
								continue;
							}
						}
					}
					// Filled by updateShopOffers; the pictures are fetched only after the new
					// stamp is stored.
					Map<String, List<PictureUrl>> offerPictures = new HashMap<>();
					updateShopOffers(offerPictures);
					try (Connection c = TerminalDatabase.getConnection();
							Statement stmt = c.createStatement()) {
							// Deleting before inserting keeps a single 'shop' row. The stamp is
							// written only after updateShopOffers returns, so a failed update
							// keeps the old stamp and the next round tries again.
							stmt.executeUpdate("delete from last_updates where id='shop'");
							try (PreparedStatement pstmt = c.prepareStatement("insert into last_updates values (?,?)")) {
								pstmt.setString(1, "shop");
								pstmt.setTimestamp(2, new Timestamp((lastUpdate==null)?new Date().getTime():lastUpdate.getTime()));
								pstmt.executeUpdate();
							}
					}
					serverShopLastUpdate = lastUpdate;
					if ((offerPictures != null) && !offerPictures.isEmpty()) {
						updatePictures(offerPictures, false);
					}
					loyaltyMan.refreshLoyaltySettings();
					Main.findService(ContentManager.class).refreshMainScreen();
				} catch (TransactionException te) {
					Main.logger.warn("Error updating catalog", te);
				} catch (SQLException sqle) {
					Main.logger.error("Database error!", sqle);
				} catch (ContentFormatException | ConfigurationException pe) {
					Main.logger.error("Incorrect shop catalog format!", pe);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
	}

	public boolean isLoyaltyActive() {
		return true;
	}

	private static class ZipOffersFile {
		public List<EntireCatalogResponse.ShopOffer> offers;
	}

	public static boolean isShopItemHasEditableComps(DtoShopItemDetails item) {
		// True when at least one nested product allows a quantity change.
		return item.getNestedProducts().stream().filter(nsi -> nsi.isQuantityChange).count() > 0;
	}

	public boolean isComponentTechMap(String offerId) {
		DtoShopItem dsi = getItemDetails(offerId);
		if (dsi!=null) {
			return (dsi.getOfferType() == OfferType.tech_maps);
		}
		// An unknown offer counts as not a tech map.
		return false;
	}

	public String getShopPosAddress() {
		// A missing response at any level gives a null address.
		if (shopInfoResponse == null) {
			return null;
		}
		if (shopInfoResponse.result == null) {
			return null;
		}
		if (shopInfoResponse.result.related == null) {
			return null;
		}
		return shopInfoResponse.result.related.address;
	}

}
