/*
 * Keeps the terminal's local SQL copy of an online shop catalog in step with a server, and reads
 * that copy back for the UI. On start it fetches shop, merchant and profile data, asks whether the
 * catalog changed, then downloads a zipped JSON catalog. It upserts categories and items into
 * local tables, deletes rows the download no longer contains, and fetches item pictures, shrinking
 * them on worker threads. A background thread repeats the check every ten minutes. Category and
 * item ids are strings of parent ids, each ending in ';', so most read queries pick a subtree with
 * a LIKE prefix on them.
 */
package net.garvetra.tso.core;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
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
import javax.imageio.ImageIO;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.TransactionException;
import net.garvetra.tso.core.server.TransactionManager;
import net.garvetra.tso.core.server.req.CatalogCheckRequest;
import net.garvetra.tso.core.server.req.GetOnlineShopInfoRequest;
import net.garvetra.tso.core.server.req.GetProfileListRequest;
import net.garvetra.tso.core.server.req.GetShopInfoRequest;
import net.garvetra.tso.core.server.req.GetShopLastUpdateRequest;
import net.garvetra.tso.core.server.req.GetTradePointRequest;
import net.garvetra.tso.core.server.req.GetUserInfoRequest;
import net.garvetra.tso.core.server.resp.CatalogCheckResponse;
import net.garvetra.tso.core.server.resp.GetProfileListResponse;
import net.garvetra.tso.core.server.resp.OnlineShopInfoResponse;
import net.garvetra.tso.core.server.resp.ShopInfoResponse;
import net.garvetra.tso.core.server.resp.ShopLastUpdateResponse;
import net.garvetra.tso.core.server.resp.UserInfoResponse;
import net.garvetra.tso.dto.DtoShopCategory;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.utils.ShopInfoHelper;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.SynchronousQueue;
import net.garvetra.tso.Utils;
import net.garvetra.tso.core.server.req.GetUnitsRequest;
import net.garvetra.tso.core.server.resp.GetUnitsResponse;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import net.garvetra.tso.core.server.req.DownloadZipCatalog;
import net.garvetra.tso.core.server.resp.BinaryResponse;
import net.garvetra.tso.core.server.resp.EntireCatalogResponse.Category;
import net.garvetra.tso.core.server.resp.EntireCatalogResponse.ShopOffer;
import java.math.BigDecimal;
import net.garvetra.tso.core.server.resp.ShopOfferResponse;
import java.util.Collections;
import java.util.Comparator;
import net.garvetra.tso.core.server.resp.EntireCatalogResponse;
import net.garvetra.tso.core.server.resp.ShopCategoriesResponse;
import java.util.Iterator;
import javax.imageio.IIOImage;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import net.garvetra.tso.ui.utils.UiUtils;
import net.garvetra.tso.core.shop.FilterListedValue;
import net.garvetra.tso.core.shop.FilterRangedValue;
import net.garvetra.tso.core.shop.FilterValue;
import net.garvetra.tso.dto.DtoObjectHelper;
import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.dto.DtoShopItemDetails;
import net.garvetra.tso.dto.DtoShopItemParamValues;
import net.garvetra.tso.core.shop.EnumedShopItemParameter;
import net.garvetra.tso.core.shop.PriceParameter;
import net.garvetra.tso.core.shop.RangedShopItemParameter;
import net.garvetra.tso.core.shop.ShopItemParameter;
import net.garvetra.tso.dto.OfferType;

/**
 * Application module with a fixed lifecycle: preStartModule reserves progress steps, startModule
 * loads everything and starts the background updater, stopModule stops it. The fields below are
 * filled during startModule and then read by the query methods and the updater thread.
 */
public class ShopManager implements AppModule{

	/**
	 * Picture sizes kept on disk; the prefix starts each file name. Only medium is ever passed to
	 * a RecodingTask here (500 by 400). The high files hold the downloaded originals, so its -1
	 * size is never used for resizing in this class.
	 */
	public enum PictureResolution {
		medium("mi", 500, 400),
		high("hi", -1, -1);
		
		private String prefix;
		private int width;
		private int height;
		
		private PictureResolution(String prefix, int width, int height) {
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
	 * One picture reference from the catalog. lastModified is in seconds, as sent by the server;
	 * updatePictures multiplies it by 1000 before comparing it with file times.
	 */
	private static class PictureUrl {
		private String url;
		private long lastModified;
		
		public PictureUrl(String url, long lastModified) {
			super();
			this.url = url;
			this.lastModified = lastModified;
		}
	}
	
	private final static String SELECT_SHOP_ITEM_PARAMS = "select \"name\", unit, \"value\" from shop_item_params where item_id=?";
	
	// child products of a parent offer, with the SKU price where a modifier option is set
	private final static String SELECT_NESTED_PRODUCTS_SQL =
			"SELECT si.OFFER_ID, si.\"name\", IFNULL(sis.PRICE, si.PRICE), SINP.QUANTITY, SINP.IS_QUANTITY_CHANGE, SINP.MODIFIER_OPTION_ID, hbu.slug, sinp.gcode_channel, sinp.gcode_volume, sinp.quantity_min, sinp.quantity_max, sinp.ratio " + 
			"\t\tFROM SHOP_ITEM_NESTED_PRODUCTS sinp, SHOP_ITEMS si" +
			"\t\t\tLEFT JOIN SHOP_ITEM_SKUS sis ON sis.ID = SINP.MODIFIER_OPTION_ID" +
			"\t\t\tLEFT JOIN hb_units hbu ON hbu.id = si.unit_id" +
			"\t\tWHERE SINP.OFFER_PARENT_ID = ?" +
			"\t\t\tAND si.OFFER_ID = SINP.OFFER_CHILD_ID";
	
	/**
	 * Picture file name: resolution prefix, offer id, zero-based index, for example
	 * "mi_305_0.jpg". The same pattern is written out inline in updatePictures, updateShopOffers
	 * and getItemPicture, so a change here must be made there as well.
	 */
	private final static String PICTURE_FILENAME_FORMAT = "%s_%s_%d.jpg";

	/**
	 * Insert binds 33 values: 16 before the literal false, which fills the 17th table column, and
	 * 17 after it. updateOffer and updateOfferFromServer build their parameter lists in this
	 * order, with the path id first.
	 */
	private final static String SQL_INSERT_SHOP_ITEM = "insert into shop_items values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,false,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	/**
	 * Update sets 32 columns and takes the item's path id as the 33rd parameter in the WHERE
	 * clause, so the insert list without its leading id lines up with it.
	 */
	private final static String SQL_UPDATE_SHOP_ITEM = "update shop_items set offer_id=?, category_id=?, available=?, item_type=?,\"name\"=?, pictures=?, price=?, old_price=?, currency=?, vendor=?, description=?, conditions=?, pickup=?, delivery=?, local_delivery_cost=?, shop_yml_id=?, item_url=?, tax_id=?, faq_info=?, url_video_review=?, unit_id=?, weight=?, MICROWAVE_POWER=?, MICROWAVE_TIME=?, is_marked=?, gcode_channel=?, gcode_volume=?, gcode=?, is_free=?," +
			"quantity_min=?, quantity_max=?, ratio=? where id=?";	
	
	private final static String SQL_INSERT_HB_UNITS = "insert into hb_units values (?,?,?,?,?,?,?,?)";
	private final static String SQL_CHECK_HB_UNITS = "select * from hb_units where id=?";

	/**
	 * The 21 short-item columns in the order DtoObjectHelper.fetchShortShopItem reads them; the
	 * queries in this class repeat the list inline in the same order.
	 */
	private final static String SHOP_ITEM_WITH_WEIGHT_COLUMNS = "si.id, si.offer_id, si.category_id, si.\"name\", si.pictures, si.price, "
			+ "si.old_price, si.currency, si.item_type, si.shop_yml_id, si.tax_id, si.weight, "
			+ "hbu.IS_WEIGHT_UNIT, hbu.TITLE_LANG_DATA, si.MICROWAVE_POWER, si.MICROWAVE_TIME, si.is_marked, si.gcode_channel, si.gcode_volume, si.gcode, si.is_free ";
	
	/**
	 * Adds item_price to the short columns: the item's own price plus a subquery that takes one
	 * row from the union of a child's price times its quantity and a constant 0, the HB_UNITS
	 * branch only supplying a row. With no matching nested row the first branch is empty, so
	 * item_price equals price. Example: price 100 with a child priced 20 at quantity 2 gives 140.
	 * Only nested rows with quantity change on and a quantity_min above 0 join, and each such row
	 * yields its own result row.
	 */
	private final static String SHOP_ITEM_WITH_FULL_PRICE
			= "SELECT si.id, si.offer_id, si.category_id, si.\"name\", si.pictures, si.price, "
			+ "si.old_price, si.currency, si.item_type, si.shop_yml_id, si.tax_id, si.weight, "		
			+ "hbu.IS_WEIGHT_UNIT, hbu.TITLE_LANG_DATA, si.MICROWAVE_POWER, si.MICROWAVE_TIME, si.is_marked, si.gcode_channel, si.gcode_volume, si.gcode, si.is_free , si.PRICE + ("
			+ "\tSELECT nsi.price * sinp.quantity"
			+ "\tFROM SHOP_ITEMS nsi\r\n" + "\tWHERE nsi.OFFER_ID = SINP.OFFER_CHILD_ID"
			+ "\tUNION all" + "\tSELECT 0 FROM HB_UNITS " + "\tLIMIT 1) item_price "
			+ "FROM " + "\tSHOP_ITEMS si" + "\tLEFT JOIN SHOP_ITEM_NESTED_PRODUCTS sinp ON "
			+ "\t\tSINP.OFFER_PARENT_ID = si.OFFER_ID" + "\t\tAND SINP.IS_QUANTITY_CHANGE = TRUE"
			+ "\t\tAND SINP.QUANTITY_MIN > 0 "
			+ "left join hb_units hbu on hbu.id = si.unit_id "
			+ "WHERE " + "\tsi.OFFER_ID = ?";
	
	private final static String SHOP_ITEMS_WITH_FULL_PRICE
			= "SELECT si.id, si.offer_id, si.category_id, si.\"name\", si.pictures, si.price, "
			+ "si.old_price, si.currency, si.item_type, si.shop_yml_id, si.tax_id, si.weight, "
			+ "hbu.IS_WEIGHT_UNIT, hbu.TITLE_LANG_DATA, si.MICROWAVE_POWER, si.MICROWAVE_TIME, si.is_marked, si.gcode_channel, si.gcode_volume, si.gcode, si.is_free , si.PRICE + ("
			+ "\tSELECT nsi.price * sinp.quantity"
			+ "\tFROM SHOP_ITEMS nsi\r\n" + "\tWHERE nsi.OFFER_ID = SINP.OFFER_CHILD_ID"
			+ "\tUNION all" + "\tSELECT 0 FROM HB_UNITS " + "\tLIMIT 1) item_price "
			+ "FROM " + "\tSHOP_ITEMS si" + "\tLEFT JOIN SHOP_ITEM_NESTED_PRODUCTS sinp ON "
			+ "\t\tSINP.OFFER_PARENT_ID = si.OFFER_ID" + "\t\tAND SINP.IS_QUANTITY_CHANGE = TRUE"
			+ "\t\tAND SINP.QUANTITY_MIN > 0 "
			+ "left join hb_units hbu on hbu.id = si.unit_id ";
	
	/**
	 * The 37 full-item columns, including SKU and unit data, in the order fetchFullShopItemInfo
	 * reads them; getItemDetails and getItemByBarcode write the same list inline.
	 */
	private final static String SHOP_ITEM_DETAILS_WITH_SKU_COLUMNS = "si.id, si.offer_id, si.category_id, si.\"name\", si.pictures, si.price, "
			+ "si.old_price, si.currency, si.vendor, si.description, "
			+ "si.conditions, si.pickup, si.delivery, si.local_delivery_cost, si.item_type, si.shop_yml_id, si.item_url, "
			+ "si.tax_id, si.faq_info, si.url_video_review, "
			+ "sis.ID sku_id, sis.IS_DEFAULT, sis.PRICE sku_price, sis.ID_YML, si.weight, hbu.IS_WEIGHT_UNIT, hbu.title, si.MICROWAVE_POWER, si.MICROWAVE_TIME, is_marked, si.gcode_channel, si.gcode_volume, si.gcode, si.is_free, si.quantity_min, si.quantity_max, si.ratio ";

	/**
	 * fetchShopCategory reads only the first five of these columns; show_in_catalog is used for
	 * filtering in the WHERE clauses.
	 */
	private final static String SHOP_CATEGORY_COLUMNS = "sc.id, sc.\"name\", sc.parent_id, sc.shop_cat_id, sc.color, sc.show_in_catalog ";
	
	/**
	 * Thirteen values per nested product, bound by updateNestedProducts in this column order.
	 */
	private final static String SQL_INSERT_NESTED_PRODUCT = "insert into shop_item_nested_products values (?,?,?,?,?,?,?,?,?,?,?,?,?)";
	private final static String SQL_DELETE_ALL_NESTED_PRODUCT = "delete from shop_item_nested_products where offer_parent_id=?";

	/**
	 * Progress is only reported during startModule; the field is set to null at its end, and every
	 * use checks for null, so later catalog refreshes run without progress output.
	 */
	@UiAutowire
	private ProgressWindow progress;
	
	@UiAutowire
	private TransactionManager transactionManager;
	
	@UiAutowire
	private PosConfiguration config;
	
	@UiAutowire
	private VendingManager vendingManager;
	
	@UiAutowire
	private ShopItemSkusManager skusManager;
	
	/**
	 * Not required at start; only the background updater calls it, after a completed catalog
	 * refresh.
	 */
	@UiAutowire (requiredOnStart = false)
	private LoyaltyManager loyaltyMan;
	
	private File picturesDir;

	/**
	 * Set once any picture server answers without a Last-Modified header and never cleared; after
	 * that, loadPicture leaves files younger than 30 days alone.
	 */
	private boolean serverLastModifyAskDisabled;
	
	/**
	 * Fallback image returned whenever an item picture file is missing or unreadable, so picture
	 * getters do not return null.
	 */
	private BufferedImage noImage;
	
	private ShopInfoResponse shopInfoResponse;      // information about shop
	
	private UserInfoResponse merchantInfo; // information about merchant

	private OnlineShopInfoResponse onlineShopInfo; // information about online shop
	
	private GetProfileListResponse profileList;
	
	/**
	 * Default storefront address, replaced in startModule from the online shop info and passed on
	 * to ShopInfoHelper.
	 */
	private String onlineShopUrl = "https://www.shopfront.example/";
	
	/**
	 * Both ids come from the shop info at start; channelId keys every catalog download and
	 * last-update query, including those made by the updater thread.
	 */
	private int profileId; // Going to be used in check request
	private int channelId; // Id of shop, used in several requests
	
	/**
	 * Server's catalog change time in milliseconds, or null when the server gave none. It is
	 * written to the last_updates row after each refresh and replaced by the updater thread.
	 */
	private Date serverShopLastUpdate;
	
	private CatalogUpdaterThread catalogUpdater;

	/**
	 * Id that categories.json gives its top category before the code renames that category to
	 * "root". updateOffer compares offer category ids against it to place offers that point at
	 * this category.
	 */
	private String rootCategoryOriginalId;
	/**
	 * Path id of the renamed root: updateCategoryTree builds "" + "root" + ";" for it, which
	 * equals this value, so both refer to the same row.
	 */
	private String rootCategoryId;
	private DtoShopCategory rootCategory;
	
	/**
	 * Reserves exactly the two steps that startModule advances with stepIt.
	 */
	@Override
	public void preStartModule() {
		if (progress != null) {
			progress.addSteps(2);
		}
	}
	
	/**
	 * Order matters: shop info must be loaded before the ids and check requests, units before
	 * offers that refer to them, and offers before pictures and the vend block flag, since both
	 * act on the rows just written. Any failed server request except the units load aborts start
	 * with a ConfigurationException.
	 */
	@Override
	public void startModule() throws ConfigurationException {
		// Loaded from the class path; a read failure aborts start, because noImage is the fallback
		// for every picture getter.
		try (InputStream noImageStream = getClass().getResourceAsStream("/noimage.png")) {
			noImage = ImageIO.read(noImageStream);
		} catch (IOException e) {
			throw new ConfigurationException("Image 'noimage.png' not found");
		}
		rootCategoryId = "root;";
		// In-memory root category with the same id as the stored root row.
		rootCategory = new DtoShopCategory(rootCategoryId, "", null, null, "");

		setPicturesDir(new File(Main.contentPath, "shop"));
		// Creates the picture directory and any missing parents; an existing directory is left as
		// it is.
		getPicturesDir().mkdirs();

		if (progress != null) {
			progress.setProgressText(this, TextResources.getString("progress.load_showcase"));
		}
		initShopInfo();
		boolean needShopUpdate = true;
		serverShopLastUpdate = null;
		// receiving check result from server
		try {
			// Reading these ids throws if the shop info has no result; that surfaces as an
			// exception from startModule.
			channelId = shopInfoResponse.result.id; // Getting needed data
			profileId = shopInfoResponse.result.profile_id;
			
			// Its response is not kept; a TransactionException here aborts start like the other
			// requests in this block.
			GetTradePointRequest req = new GetTradePointRequest(shopInfoResponse.result.related_id);
			transactionManager.sendRequest(req);
			
			CatalogCheckResponse checkResp = (CatalogCheckResponse) transactionManager
					.sendRequest(new CatalogCheckRequest(channelId, profileId));
			// A false check result turns off the download at start; the background updater still
			// runs its own date checks later.
			if (checkResp.result) {
				ShopLastUpdateResponse resp = (ShopLastUpdateResponse) transactionManager
						.sendRequest(new GetShopLastUpdateRequest(channelId));
				if (resp.result != null) {
					// server reports seconds
					serverShopLastUpdate = new Date(resp.result.longValue() * 1000L);
					Main.logger.info("Last shop update at server: {}", serverShopLastUpdate);
				}
			} else {
				needShopUpdate = false;
			}
		} catch (TransactionException e) {
			throw new ConfigurationException("Cannot get shop contents information", e);
		}
		//Now get bonus shop url
		try {
			onlineShopInfo = (OnlineShopInfoResponse) transactionManager
					.sendRequest(new GetOnlineShopInfoRequest(profileId));
			if(onlineShopInfo!=null && onlineShopInfo.result!=null) {
				// Without an own domain, the URL is built from the sub-domain under a host chosen
				// by the configured system URL; with an own domain, that value is used unchanged.
				if(!onlineShopInfo.result.onlineShop.is_own_domain) {
					if(config.getShop()!=null && config.getShop().getSystemUrl()!=null && config.getShop().getSystemUrl().contains("https://nightlybuilds.")) {
						onlineShopUrl = "https://" + onlineShopInfo.result.onlineShop.sub_domain + ".bonus.shopfront.example/";
					}else {
						onlineShopUrl = "https://" + onlineShopInfo.result.onlineShop.sub_domain + ".shopfront.example/";
					}
				}else {
					onlineShopUrl = onlineShopInfo.result.onlineShop.own_domain;
				}
			}
		} catch (TransactionException e) {
			throw new ConfigurationException("Cannot get online shop information", e);
		}
		
		// Hands all four responses and the chosen URL to the helper after they are all loaded, so
		// it never sees a partial set.
		ShopInfoHelper.init(shopInfoResponse, onlineShopInfo, merchantInfo, profileList, onlineShopUrl);
		
		// Only logs when the local stamp is at least as new as the server's; needShopUpdate is not
		// touched here.
		checkLastUpdateDate();
		
		// Runs before the offer update, whose rows carry unit ids.
		checkMeasureUnits();
		
		// updating offers
		Map<String, List<PictureUrl>> offerPictures = new HashMap<String, List<PictureUrl>>();
		
		// In local-database mode nothing is downloaded, at start or later.
		if (needShopUpdate && ! PosConfiguration.isLocalDB()) {
			needToUpdateShopOffers(offerPictures);
        }
		if (progress != null) {
			progress.stepIt();
		}

		// The map is filled by updateOffer, so it is empty when the download was skipped or
		// failed.
		if (offerPictures != null && ! offerPictures.isEmpty()) {
			updatePictures(offerPictures, false);
		}
		// Runs after the download so that rows just inserted also get the flag.
		blockIfVending();
		if (progress != null) {
			progress.stepIt();
		}
		if (! PosConfiguration.isLocalDB()) {
			catalogUpdater = new CatalogUpdaterThread();
			catalogUpdater.start();
		}
        // Later calls to updatePictures, such as from the updater thread, report no progress.
        progress = null;
    }

	/**
	 * Three requests in a fixed order; the first failure stops the rest and becomes a
	 * ConfigurationException, so a started module always has all three responses.
	 */
	private void initShopInfo() throws ConfigurationException {
		try {
			shopInfoResponse = (ShopInfoResponse) transactionManager
					.sendRequest(new GetShopInfoRequest(config.getShop().getId()));

		} catch (TransactionException e) {
			throw new ConfigurationException("Cannot get shop information", e);
		}
		try {
			merchantInfo = (UserInfoResponse) transactionManager.sendRequest(new GetUserInfoRequest());
		} catch (TransactionException e) {
			throw new ConfigurationException("Cannot get merchant information", e);
		}
		try {
			profileList = (GetProfileListResponse) transactionManager.sendRequest(new GetProfileListRequest());			
		} catch (TransactionException e) {
			throw new ConfigurationException("Cannot get merchant information", e);
		}

	}

	/**
	 * Logs a skip when the server date is no newer than the local stamp; with no stamp row or no
	 * server date it logs nothing. Database errors are logged, not thrown.
	 */
	private void checkLastUpdateDate() {
		try (Connection conn = TerminalDatabase.getConnection()) {
			try (Statement stmt = conn.createStatement()){
				try (ResultSet rs = stmt.executeQuery("select last_update from last_updates where id='shop'")){
					if (rs.next() && 
							(serverShopLastUpdate != null) && 
							(serverShopLastUpdate.getTime() <= rs.getTimestamp(1).getTime())) {
						Main.logger.info("Skipping shop update. Last update was at {}", new Date(rs.getTimestamp(1).getTime()));
					}
            	}
			}
		} catch (SQLException e) {
			Main.logger.error("Database error", e);
		}	
	}

	/**
	 * Sets the flag on every item at once: on when vending or either trust market option is
	 * enabled, off otherwise. Most list and count queries hide flagged items, while
	 * getItemByBarcode still finds them on the vending screen.
	 */
	private void blockIfVending() {
		try (Connection c = TerminalDatabase.getConnection()){
			try (Statement stmt = c.createStatement()) {
				if (vendingManager.isVendingEnabled() 
					|| config.getAccount().isTrustMarket() 
					|| config.getAccount().isTrustPlusMarket()) {
					stmt.executeUpdate("update shop_items set vend_blocked=true");
				} else {
					stmt.executeUpdate("update shop_items set vend_blocked=false");
				}
			}
		} catch (SQLException e) {
			Main.logger.error("SQL error", e);
		}
	}

	/**
	 * Stamps last_updates only after a completed update: delete then insert keeps a single 'shop'
	 * row. A format error skips the stamp and is only logged, so start goes on with whatever rows
	 * were written. A database error in the update aborts start, while one in the stamp is only
	 * logged.
	 */
	private void needToUpdateShopOffers(Map<String, List<PictureUrl>> offerPictures)
			throws ConfigurationException {
		try {
			updateShopOffers(offerPictures);
            try (Connection c = TerminalDatabase.getConnection()) {
            	try (Statement stmt = c.createStatement()){
            		stmt.executeUpdate("delete from last_updates where id='shop'");
            	}
            	try (PreparedStatement pstmt = c.prepareStatement("insert into last_updates values (?,?)")){
	            	pstmt.setString(1, "shop");
	            	pstmt.setTimestamp(2, new Timestamp(serverShopLastUpdate == null ? new Date().getTime() : serverShopLastUpdate.getTime()));
	            	pstmt.executeUpdate();
            	}
			} catch (SQLException e) {
	        	Main.logger.error("Database error", e);
			}
        } catch (SQLException e) {
        	throw new ConfigurationException("SQL error while updating shop catalog", e);
		} catch (ContentFormatException e) {
			Main.logger.warn("Shop catalog is in incorrect format", e);
		}
	}

	/**
	 * Worker that runs picture re-coding tasks from a shared queue until it is interrupted.
	 */
	private static class ReCodingThread extends Thread {
		private BlockingQueue<RecodingTask> queue;

		public ReCodingThread(BlockingQueue<RecodingTask> queue) {
			this.queue = queue;
		}

		@Override
		public void run() {
			// An interrupt while blocked in take ends the loop. An interrupt that arrives during a
			// task leaves the flag set, so the next take throws at once and the loop still ends.
			while (true) {
				try {
					RecodingTask task;
					task = queue.take();
					task.run();
				} catch (InterruptedException e) {
					break;
				} catch (Exception e) {
					// A failing task is logged and the worker moves on to the next one.
					Main.logger.error("Unexpected exception in re-coding thread", e);
				}
			}
		}

	}

	/**
	 * Loads measure units from the server only when the unit with id 1 is missing, inserting all
	 * received units in one pass. Any error, including a server failure or a duplicate key
	 * part-way, is logged and stops the pass, leaving earlier rows in place; start is not aborted.
	 */
	private void checkMeasureUnits() {
		try (Connection connection = TerminalDatabase.getConnection();
				PreparedStatement checkUnitsStatement = connection.prepareStatement("select * from hb_units where id=?");
				PreparedStatement insertUnitsStatement = connection.prepareStatement("insert into hb_units values (?,?,?,?,?,?,?,?)")) {
			// Units are fetched from the server only when the unit with id 1 is missing
			boolean exists = false;
			checkUnitsStatement.setInt(1, 1);
			try (ResultSet rs = checkUnitsStatement.executeQuery()) {
				exists = rs.next();
			}
			if (!exists) {
				GetUnitsResponse foodUnitsResponse = (GetUnitsResponse) transactionManager.sendRequest(new GetUnitsRequest());
				if (foodUnitsResponse != null) {
					List<GetUnitsResponse.FoodUnit> foodUnits = foodUnitsResponse.result;
					if (foodUnits != null) {
						for (GetUnitsResponse.FoodUnit fu : foodUnits) {
							List<Object> params = new ArrayList<>();
							// Eight values in the hb_units column order; the statement binds them
							// by position.
							params.add(fu.id);
							params.add(fu.title);
							params.add(fu.slug);
							params.add(fu.title_lang_data);
							params.add(fu.description);
							params.add(fu.is_weight_unit);
							params.add(fu.code);
							params.add(fu.international_code);
							for (int i = 0; i < params.size(); i++) {
								insertUnitsStatement.setObject(i + 1, params.get(i));
							}
							insertUnitsStatement.executeUpdate();
						}
					}
				}
			}
		} catch (Exception e) {
			Main.logger.error("Error loading measure units", e);
		}
	}

	public String getShopLanguage() {
		return config.getMainLanguage();
	}

	public Date getLastTimeUpdate() {
		return serverShopLastUpdate;
	}

	/**
	 * Same download and stamp as the start path, but a format error is thrown to the caller
	 * instead of logged, and pictures are fetched right away. It does not change the vend block
	 * flag or serverShopLastUpdate.
	 */
	public void refreshCatalog() throws ContentFormatException, ConfigurationException {
		Map<String, List<PictureUrl>> offerPictures = new HashMap<>();

		try {
			updateShopOffers(offerPictures);

			try (Connection connection = TerminalDatabase.getConnection()) {
				try (Statement deleteStatement = connection.createStatement()) {
					deleteStatement.executeUpdate("delete from last_updates where id='shop'");
				}
				try (PreparedStatement insertStatement = connection.prepareStatement("insert into last_updates values (?,?)")) {
					insertStatement.setString(1, "shop");
					insertStatement.setTimestamp(2, new Timestamp(serverShopLastUpdate == null ? new Date().getTime() : serverShopLastUpdate.getTime()));
					insertStatement.executeUpdate();
				}
			} catch (SQLException e) {
				Main.logger.error("Database error", e);
			}

		} catch (SQLException e) {
			throw new ConfigurationException("SQL error while updating shop catalog", e);
		}
		if (offerPictures != null && !offerPictures.isEmpty()) {
			updatePictures(offerPictures, false);
		}
	}

	public int getProfileId() {
		return profileId;
	}

	public int getChannelId() {
		return channelId;
	}

	/**
	 * Downloads changed pictures on the calling thread and hands re-coding to worker threads. A
	 * SynchronousQueue has no capacity, so each put waits until a worker takes the task; downloads
	 * therefore never run far ahead of re-coding. With force false, loadPicture's age checks apply
	 * to every file.
	 */
	private void updatePictures(Map<String, List<PictureUrl>> offers, boolean force) {
		BlockingQueue<RecodingTask> reCodingQueue = new SynchronousQueue<>();
		// One worker per core less one, at least one: 4 cores give 3 workers, 1 core gives 1.
		int nThreads = Math.max(1, Runtime.getRuntime().availableProcessors() - 1);
		List<Thread> threads = new ArrayList<>();
		for (int i = 0; i < nThreads; i++) {
			Thread t = new ReCodingThread(reCodingQueue);
			threads.add(t);
			t.start();
		}
		try {
			int percent = 0;
			int totalImages = 0, imagesProcessed = 0;
			for (List<PictureUrl> list : offers.values()) {
				totalImages += list.size();
			}
			if (totalImages == 0) {
				// Returning inside try still runs the finally block, so the workers started above
				// are always stopped.
				return;
			}

			if (progress != null) {
				progress.setProgressText(this, TextResources.getString("progress.pictures.update", 0));
			}

			for (Map.Entry<String, List<PictureUrl>> offer : offers.entrySet()) {
				if (offer.getValue().isEmpty()) {
					continue;
				}
				for (int i = 0; i < offer.getValue().size(); i++) {
					File hiResFile = new File(getPicturesDir(), String.format("%s_%s_%d.jpg", PictureResolution.high.prefix, offer.getKey(), i));
					File midResFile = new File(getPicturesDir(), String.format("%s_%s_%d.jpg", PictureResolution.medium.prefix, offer.getKey(), i));
					boolean modified = false;
					// Catalog date in seconds converted to milliseconds to compare with
					// File.lastModified.
					long lastModified = offer.getValue().get(i).lastModified * 1000;
					try {
						// A missing file reports a time of 0, so it always counts as older and is
						// downloaded.
						if (hiResFile.lastModified() < lastModified) {
							modified = loadPicture(hiResFile, offer.getValue().get(i).url, force);
							// Stamping the file with the catalog date makes the next run see equal
							// times and skip it.
							if (modified) hiResFile.setLastModified(lastModified);
						}
						// The medium copy is rebuilt when the original changed or when it does not
						// exist yet, for example after it was deleted.
						if (modified || !midResFile.exists()) {
							reCodingQueue.put(new RecodingTask(hiResFile, midResFile, PictureResolution.medium));
						}
					} catch (IOException e) {
						// A failed download is logged and counted, and the loop moves on to the
						// next picture.
						Main.logger.warn("Eror downloading image " + offer.getValue().get(i).url, e);
					}
					imagesProcessed++;
					// Progress text changes only when the whole percent changes; with 3 pictures
					// it shows 33, 66 and 100.
					if (imagesProcessed * 100 / totalImages != percent) {
						percent = imagesProcessed * 100 / totalImages;
						if (progress != null) {
							progress.setProgressText(this, TextResources.getString("progress.pictures.update", percent));
						}
					}
				}
			}
		} catch (InterruptedException e) {
			Main.logger.error("Picture updating process interrupted");
		} finally {
			for (Thread t : threads) {
				try {
					// Interrupt then join: idle workers leave take at once, a busy worker finishes
					// its current task first. If this thread is interrupted while joining, the
					// flag is restored for its caller.
					t.interrupt();
					t.join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	/**
	 * Returns true only when new bytes were written to the file. Without force, age checks against
	 * the file time come first. A missing file has time 0 and always passes them. Once a download
	 * is allowed, the server is asked with If-Modified-Since so that an unchanged picture costs no
	 * transfer.
	 */
	public boolean loadPicture(File localFile, String url, boolean force) throws IOException {
		long lastModified = localFile.lastModified();
		// Without "force", a picture younger than 30 days is not reloaded once the server
		// is known not to send Last-Modified
		if (!force && serverLastModifyAskDisabled && (new Date().getTime() - lastModified) < 30L * 24 * 3600 * 1000) {
			return false;
		}
		// Without "force", a picture younger than 7 days is never reloaded
		if (!force && (new Date().getTime() - lastModified) < 7L * 24 * 3600 * 1000) {
			return false;
		}

		Main.logger.debug("Downloading image '{}' into {}", url, localFile);

		if (url != null && !url.isEmpty()) {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.11 (KHTML, like Gecko) Chrome/23.0.1271.95 Safari/537.11");
			// Connect timeout 45 s, read timeout 15 s; a timeout surfaces as an IOException to the
			// caller.
			connection.setConnectTimeout(45000);
			connection.setReadTimeout(15000);
			connection.setRequestMethod("GET");
			// The header is sent only for an existing file, since a missing one has time 0.
			if (lastModified > 0) {
				connection.setRequestProperty("If-Modified-Since", Utils.formatRFC822Date(new Date(lastModified)));
			}
			connection.setDoInput(true);
			int respCode = connection.getResponseCode();
			// 304 leaves the local file untouched.
			if (respCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
				Main.logger.debug("Image {} not modified", localFile);
				return false;
			}

			// HttpURLConnection returns 0 when the response has no Last-Modified header.
			lastModified = connection.getLastModified();
			// Server sends no Last-Modified header
			if (lastModified == 0) {
				serverLastModifyAskDisabled = true;
			}

			try (InputStream input = connection.getInputStream();
					FileOutputStream output = new FileOutputStream(localFile)) {
				byte[] buf = new byte[1024];
				int n;
				// Copies until read reports no more bytes; the try block closes both streams even
				// when the copy fails.
				while ((n = input.read(buf)) > 0) {
					output.write(buf, 0, n);
				}
			}

			// The file gets the server's header time here; updatePictures then overwrites it with
			// the catalog date when it gets true back.
			if (lastModified > 0) {
				localFile.setLastModified(lastModified);
			}

			Main.logger.debug("Image {} donwloaded", localFile);
			return true;
		}
		// A null or empty URL downloads nothing and leaves the file as it is.
		return false;
	}

	/**
	 * Gson target for each offers_*.json entry, whose top-level "offers" array holds the offers.
	 */
	private static class ZipOffersFile {
		public List<EntireCatalogResponse.ShopOffer> offers;
	}

    /**
     * Two phases. The whole zip is first downloaded and parsed into memory; any failure there
     * throws ContentFormatException before the database is touched. Then categories and offers are
     * upserted on one connection, and every item and category row not seen in the download is
     * deleted. Offer picture lists are put into the given map for the caller, and picture files of
     * offers that vanished entirely are deleted from disk.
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

            try (ZipInputStream zipIn = new ZipInputStream(new ByteArrayInputStream(catalogZip.getData()))) {
                ZipEntry zipEntry;
                Gson gson = new Gson();
                while ((zipEntry = zipIn.getNextEntry()) != null) {
                    Main.logger.debug("Processing catalog zip file {}...", zipEntry.getName());
                    // Matches on the entry's base name, so a folder inside the zip is ignored:
                    // "data/offers_2.json" counts as an offers file.
                    if (new File(zipEntry.getName()).getName().startsWith("offers_") &&
                            new File(zipEntry.getName()).getName().endsWith(".json")) {
                        // The reader wraps zipIn and reads only the current entry; it is not
                        // closed, as that would close zipIn and end the loop.
                        List<ShopOffer> l = gson.fromJson(new InputStreamReader(zipIn, "UTF-8"), ZipOffersFile.class).offers;
                        if (l != null)
                            offers.addAll(l);
                    } else if (new File(zipEntry.getName()).getName().equals("categories.json")) {
                        Main.logger.debug("categories");
                        Category root = gson.fromJson(new InputStreamReader(zipIn, "UTF-8"), Category.class);
                        // The root's children become separate tree roots, so their ids start at
                        // the top level, for example "12;", rather than below "root;".
                        if (root.categories != null)
                            rootList.addAll(root.categories);
                        // The root keeps its original id for updateOffer, then is renamed "root"
                        // and stripped of children, so updateCategoryTree stores it alone as
                        // "root;".
                        rootCategoryOriginalId = root.id;
                        root.id = "root";
                        root.title = "root category";
                        root.categories = null;
                        Main.logger.debug("rootCategoryOriginalId {}", rootCategoryOriginalId);
                        Main.logger.debug("root {}", root);
                        rootList.add(root);
                    }

                }
            }

        } catch (TransactionException | IOException | JsonSyntaxException ex) {
            Main.logger.warn("Error updating catalog", ex);
            // On a failed download or parse, this throws before the database is touched. No item
            // or category is deleted because of a partial catalog.
            throw new ContentFormatException("Cannot download or parse shop catalog");
        }

        // Start as every stored id; each id the download touches is removed, so whatever is left
        // after the upserts gets deleted.
        Set<String> allCategories = new HashSet<>();
        Set<String> allItems = new HashSet<>();
        // Offer ids whose picture files may be deleted once all row deletions are done.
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


            // Categories go first so that updateOffer can find each offer's category path by
            // shop_cat_id.
            for (Category c : rootList) {
                updateCategoryTree(conn, c, "", allCategories);
            }
            for (ShopOffer o : offers) {
                // A ContentFormatException from an offer without a name escapes here, after
                // earlier offers were written and before any deletion.
                updateOffer(conn, o, allItems, pictures);
            }

            // delete the items that are still left in allItems
            try (PreparedStatement pstmtDeleteParams = conn.prepareStatement("delete from shop_item_params where item_id=?");
                 PreparedStatement pstmtDeleteBarcodes = conn.prepareStatement("delete from shop_items_barcodes where item_id=?");
                 PreparedStatement pstmtDeleteOffer = conn.prepareStatement("delete from shop_items where id=?");
                 PreparedStatement pstmtDeleteNestedProduct = conn.prepareStatement("delete from shop_item_nested_products where offer_parent_id=?");
                 PreparedStatement pstmtGetOffer = conn.prepareStatement("select \"name\", offer_id from shop_items where id=?")
                    ) {

                // For each item not in the download: child rows go first (parameters, barcodes,
                // nested products), then the item. An id that no longer exists is skipped.
                for (String offerId : allItems) {
                    String offerName;
                    pstmtGetOffer.setString(1, offerId);
                    try (ResultSet rs = pstmtGetOffer.executeQuery()) {
                        if (rs.next()) {
                            offerName = rs.getString(1);
                            // Read as an int, so picture file names for these offers are built
                            // from the numeric offer id.
                            unusedPictures.add(rs.getInt(2));
                        } else {
                            continue;
                        }
                    }

                    Main.logger.info("Deleting item {} ({})", offerName, offerId);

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
            // Pictures still used by an item, such as an offer that moved to another category, are kept.
            Set<String> usedOffers = new HashSet<>();
            try (Statement stmt = conn.createStatement();
                 ResultSet rs = stmt.executeQuery("select offer_id from shop_items")) {
                while (rs.next()) usedOffers.add(rs.getString(1));
            }
            // An offer listed under several paths can lose one row and keep another. Example:
            // offer 42 moved from "3;42" to "5;42"; "3;42" is deleted and 42 added, but "5;42"
            // still has offer_id 42, so its pictures stay.
            unusedPictures.removeIf(baseId -> usedOffers.contains(baseId.toString()));

            // delete the categories that are not in the downloaded category tree
            try (PreparedStatement pstmtDeleteCategory = conn.prepareStatement("delete from shop_categories where id=?");
                 PreparedStatement pstmtgetCatName = conn.prepareStatement("select \"name\" from shop_categories where id=?")) {
                // Deletes each category the downloaded tree no longer contains; ids already gone
                // are skipped.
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

    /**
     * Upserts one category and then its subtree, depth first. parent_id stores the parent's path,
     * or null at the top; shop_cat_id stores the server's own id, which updateOffer and
     * updateOfferFromServer search by.
     */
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

            // Marks the category as seen so updateShopOffers does not delete it.
            allCategories.remove(thisId);
        }


        if (category.categories != null && !category.categories.isEmpty()) {
            for (Category c : category.categories) {
                updateCategoryTree(conn, c, thisId, allCategories);
            }
        }
    }


    /**
     * Upserts a single offer sent by the server, outside the full catalog download. The category
     * is looked up by its server id and the item id is the category path plus the offer id, for
     * example "7;12;" + "305" gives "7;12;305". An unknown category logs a warning and changes
     * nothing. Pictures, the last_updates stamp and the deletion of other items are left alone.
     */
    public void updateOfferFromServer(int categoryID, ShopOfferResponse.BaseShopOffer item) {
        try (Connection conn = TerminalDatabase.getConnection()) {
            String categoryPath;
            try (
                    PreparedStatement ps = conn.prepareStatement("select id from shop_categories where shop_cat_id = ?");
            ) {
                ps.setInt(1, categoryID);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        categoryPath = rs.getString(1);
                    } else {
                        Main.logger.warn("Category {} not found in the database. Offer not updated", categoryID);
                        return;
                    }
                }
            }

            try (
                    PreparedStatement selectStatement = conn.prepareStatement("select id from shop_items where id=?"); // SELECT
                    PreparedStatement insertStatement = conn.prepareStatement("insert into shop_items values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,false,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"); // INSERT
                    PreparedStatement updateStatement = conn.prepareStatement("update shop_items set offer_id=?, category_id=?, available=?, item_type=?,\"name\"=?, pictures=?, price=?, old_price=?, currency=?, vendor=?, description=?, conditions=?, pickup=?, delivery=?, local_delivery_cost=?, shop_yml_id=?, item_url=?, tax_id=?, faq_info=?, url_video_review=?, unit_id=?, weight=?, MICROWAVE_POWER=?, MICROWAVE_TIME=?, is_marked=?, gcode_channel=?, gcode_volume=?, gcode=?, is_free=?,quantity_min=?, quantity_max=?, ratio=? where id=?"); // UPDATE
                    PreparedStatement insertBarcodeStatement = conn.prepareStatement("insert into shop_items_barcodes values (?,?)");
                    PreparedStatement deleteBarcodesStatement = conn.prepareStatement("delete from shop_items_barcodes where item_id=?");
            ) {
                String itemWillAppearAs = categoryPath + item.id;
                selectStatement.setString(1, itemWillAppearAs);
                boolean exists;
                try (ResultSet rs = selectStatement.executeQuery()) {
                    exists = rs.next();
                }
                PreparedStatement statement = exists ? updateStatement : insertStatement;
                String itemName = item.name;
                Main.logger.debug("{} item '{}' with id {} / {}", exists?"Updating existing ":"Inserting new ", itemName, item.id, itemWillAppearAs);
                ArrayList<Object> parameters = new ArrayList<>();
                // The path id leads only on insert; on update it is bound last, for the WHERE
                // clause.
                if (!exists) {
                    parameters.add(itemWillAppearAs);
                }
                parameters.add(item.id); // offer_id
                parameters.add(categoryPath); // category_id
                parameters.add(item.available); // available
                parameters.add(item.type_id); // item_type
                parameters.add(truncate(itemName, 512)); // name
                parameters.add(item.pictures == null ? 0 : item.pictures.size()); // pictures
                parameters.add(new BigDecimal(item.price)); // price
                // A missing old price or delivery cost is stored as zero rather than null.
                parameters.add(item.old_price == null ? BigDecimal.ZERO : new BigDecimal(item.old_price));
                // The currency code RUR is stored as RUB; any other code is kept as sent.
                parameters.add(item.currency_id.equals("RUR")?"RUB":item.currency_id); // currency
                // Here a null vendor stays null, since truncate passes null through; updateOffer
                // stores an empty string instead.
                parameters.add(truncate(item.vendor, 128)); // vendor
                parameters.add(item.description); // description
                parameters.add(item.getConditions()); // conditions
                parameters.add(item.pickup); // pickup
                parameters.add(item.delivery); // delivery
                parameters.add(item.local_delivery_cost == null ? BigDecimal.ZERO : new BigDecimal(item.local_delivery_cost)); // local_delivery_cost
                parameters.add(item.id_yml); // shop_yml_id
                parameters.add(item.url); // item_url
                parameters.add(item.tax_id); //////////// + tax_id
                parameters.add(item.faq == null ? "" : item.faq);  //////////// + faq_info
                parameters.add(item.url_video_review == null ? "" : item.url_video_review);  //////////// + url_video_review
                parameters.add(item.unit_id);  //////////// + unit_id
                parameters.add(item.weight);  //////////// + weight

                parameters.add(item.microwave_power);  //////////// + MICROWAVE_POWER
                parameters.add(item.microwave_time);  //////////// + MICROWAVE_TIME
                parameters.add(item.is_marked);  //////////// + is_marked
                // A gcode like "5;250" gives channel "5" and volume "250"; parts after a second
                // ';' are ignored. Without ';' both are stored as -1 and the whole gcode is still
                // kept below.
                if (item.gcode != null && item.gcode.contains(";")) {
                    parameters.add(item.gcode.split(";")[0]);  // gcode_channel
                    parameters.add(item.gcode.split(";")[1]); // gcode_volume
                } else {
                    parameters.add(-1); // gcode_channel
                    parameters.add(-1); // gcode_volume
                }
                parameters.add(item.gcode == null ? "" : item.gcode); // gcode
                parameters.add(item.is_free); //is_free
                parameters.add(item.quantity_min); // quantity_min
                parameters.add(item.quantity_max); // quantity_max
                parameters.add(item.ratio); // ratio

                if (exists) {
                    parameters.add(itemWillAppearAs); // update WHERE param
                }
                for (int i = 0; i < parameters.size(); i++) {
                    statement.setObject(i + 1, parameters.get(i));
                }

                statement.executeUpdate();

                skusManager.updateSkuInfo(conn, item.id);

                if (item.nestedOffers != null && !item.nestedOffers.isEmpty()) {
                    updateNestedProducts(conn, item);
                }

                // Barcodes are replaced: the old set is deleted first, then the new distinct
                // values are inserted, each cut to 64 characters.
                if (exists) { // Remove the item's old barcodes
                    deleteBarcodesStatement.setString(1, itemWillAppearAs);
                    deleteBarcodesStatement.executeUpdate();
                }
                if (item.barcodes != null) {
                    for (String barcode : new HashSet<>(item.barcodes)) { // skip duplicate barcodes
                        insertBarcodeStatement.setString(1, truncate(barcode, 64));
                        insertBarcodeStatement.setString(2, itemWillAppearAs);
                        insertBarcodeStatement.executeUpdate();
                    }
                }
            }
        } catch (SQLException ex) {
            Main.logger.error("Database error while updating offer", ex);
        }
    }

	/**
	 * Upserts one offer once per category path it lists. With no categories the path is the bare
	 * offer id, with no category. An unknown category is skipped with a warning, except that an
	 * active offer (status 1) pointing at the original root id is also stored under "root;". Every
	 * path written is removed from allOffers so it survives the deletion pass.
	 */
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
					// shop_cat_id is matched as text, so the int id is converted first.
					pstmtGetCategory.setString(1, Integer.toString(catId));
					try (ResultSet rs = pstmtGetCategory.executeQuery())
					{
						if (rs.next())
							offerPaths.add(rs.getString(1) + offer.id);
						else
						{
							Main.logger.debug("Current category_id for product {}, {}", offer.id, Integer.toString(catId));
							// The warning below is logged even when the offer was just placed
							// under the root.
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
				allOffers.remove(offerPath);
				boolean exists;
				pstmtCheck.setString(1, offerPath);
				try (ResultSet rs = pstmtCheck.executeQuery())
				{
					exists = rs.next();
				}
				PreparedStatement pstmt = exists ? pstmtUpdate : pstmtInsert;

				// Throws ContentFormatException when the offer has no name, before any row for
				// this path is written.
				String itemName = getItemName(offer);
				Main.logger.debug("{} item '{}' with id {} / {}", new Object[] {exists ? "Updating existing " : "Inserting new ", itemName, offer.id, offerPath});

				ArrayList<Object> params = new ArrayList<Object>();
				if (!exists)
					params.add(offerPath);
				params.add(offer.id);
				// Category id is the path up to and including its last ';': "7;12;305" gives
				// "7;12;", and a bare "305" gives null.
				params.add(offerPath.lastIndexOf(';') == -1 ? null : offerPath.substring(0, offerPath.lastIndexOf(';') + 1));
				params.add(offer.available);
				params.add(offer.type_id);
				params.add(truncate(itemName, 512));
				params.add(offer.pictures == null ? 0 : offer.pictures.size());

				params.add(new BigDecimal(offer.price));
				params.add(offer.old_price == null ? BigDecimal.ZERO : new BigDecimal(offer.old_price));
				params.add(offer.currency_id.equals("RUR") ? "RUB" : offer.currency_id);
				// A null vendor is stored as an empty string and longer ones are cut to 128
				// characters.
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

				// SKU data is written only for offers that carry a modifier.
				if (offer.modifier != null) {
					skusManager.updateSkuInfo(conn, offer.modifier, offer.modifiedOption, offer.valueOption);
				}

				// Nested products are replaced only when the offer lists some; an offer whose list
				// is now empty keeps its old rows.
				if (offer.nestedOffers != null && !offer.nestedOffers.isEmpty())
					updateNestedProducts(conn, offer);

				// Old barcodes of an existing row are deleted before the new set is inserted, so
				// duplicates in the input collapse to one row each.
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

				// Keyed by offer id, so an offer stored under several paths puts the same list
				// into the map once per path, each replacing the last.
				if (offer.pictures != null && !offer.pictures.isEmpty())
				{
					List<PictureUrl> l = new ArrayList<PictureUrl>();
					pictures.put(offer.id, l);
					for (EntireCatalogResponse.Picture p : offer.pictures)
						l.add(new PictureUrl(p.url, p.date_update));
				}
			}
		}
	}

	/**
	 * Replaces all nested rows of the parent offer: delete by the offer's id, then insert each
	 * valid child. Invalid entries are skipped with a debug log. A database error is printed and
	 * not thrown, so the parent item row stays written.
	 */
	private void updateNestedProducts(final Connection conn, EntireCatalogResponse.Offer offer) {

		Main.logger.debug("updateNestedProducts " + offer.nestedOffers);
		try (PreparedStatement pstmtInsertNestedProduct = conn.prepareStatement("insert into shop_item_nested_products values (?,?,?,?,?,?,?,?,?,?,?,?,?)");
				PreparedStatement pstmtUpdateNestedProduct = conn.prepareStatement("delete from shop_item_nested_products where offer_parent_id=?");
		) {
			pstmtUpdateNestedProduct.setObject(1, offer.id);
			pstmtUpdateNestedProduct.executeUpdate();

			for (EntireCatalogResponse.NestedProduct np : offer.nestedOffers) {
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
				// Same gcode split as for items: "5;250" gives 5 and 250, no ';' gives -1 and -1.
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
	 * Returns null for null, the string itself when short enough, otherwise its first maxLength
	 * characters: 600 characters with a limit of 512 keep the first 512.
	 */
	private String truncate(String s, int maxLength)
	{
		if (s == null)
			return null;

		if (s.length() <= maxLength)
			return s;

		return s.substring(0, maxLength);
	}

	private String getItemName(EntireCatalogResponse.Offer offer) throws ContentFormatException
	{
		if (offer.name == null)
			throw new ContentFormatException("No name specified for item " + offer.id);

		return offer.name;
	}


	// Обновляет список категорий, полученных с сервера
	public void updateCategories(List<ShopCategoriesResponse.Category> categories) {
		// Database and format errors are logged as warnings and not passed to the caller.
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
		// Each category is stored in the map under its id_yml, and paths are computed only once
		// the map holds all of them, so a parent listed after its child is still found.
		for (ShopCategoriesResponse.Category c : categories) {
			catMap.put(c.id_yml, c);
		}
		for (ShopCategoriesResponse.Category c : categories) {
			c.catPath = calcCatPathJSON(catMap, c);
		}
		// Готовим список для сортировки
		List<ShopCategoriesResponse.Category> catsAsList = new ArrayList<ShopCategoriesResponse.Category>(catMap.values());
		// Sorting by path puts a parent before its children, since "7;" sorts before "7;12;", so
		// parents are written first.
		Collections.sort(catsAsList, new Comparator<ShopCategoriesResponse.Category>() {
			@Override
			public int compare(ShopCategoriesResponse.Category o1, ShopCategoriesResponse.Category o2) {
				return o1.catPath.compareTo(o2.catPath);
			}
		});

		try (PreparedStatement pstmtCheck = con.prepareStatement("select id from shop_categories where id=?");
				PreparedStatement pstmtInsert = con.prepareStatement("insert into shop_categories (id, \"name\", parent_id, shop_cat_id) values (?,?,?,?)");
				PreparedStatement pstmtUpdate = con.prepareStatement("update shop_categories set \"name\"=?, parent_id=?, shop_cat_id=? where id=?")) {

			// Обновляем, или добавляем категории
			for (ShopCategoriesResponse.Category c : catsAsList) {

				boolean exists;
				pstmtCheck.setString(1, c.catPath);
				try (ResultSet rs = pstmtCheck.executeQuery()) {
					exists = rs.next();
				}

				if (exists) {
					Main.logger.debug("Updating existing category {} with id {}", c.title, c.catPath);
					pstmtUpdate.setString(1, c.title);
					// parent_id 0 marks a top-level category and stores a null parent; any other
					// value uses the parent's computed path.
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
		// Deletes every stored category whose id is not a path in the received list, including
		// rows written by other code paths. Reverse order puts children such as "7;12;" before
		// their parent "7;".
		try (PreparedStatement pstmtSelectAllCats = con.prepareStatement("select id from shop_categories")) {
			try (ResultSet rs = pstmtSelectAllCats.executeQuery()) {
				while (rs.next())
					existingCats.add(rs.getString(1));
			}
		}
		Collections.sort(existingCats);
		Collections.reverse(existingCats);

		try (PreparedStatement pstmtDelete = con.prepareStatement("delete from shop_categories where id=?")) {
			for (String path : existingCats) {
				boolean found = false;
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

    /**
     * Builds the path by walking up to the top and appending each id_yml with ';'. Example: 7 with
     * parent 0 and 12 with parent 7 give "7;12;". A parent id missing from the map throws
     * ContentFormatException.
     */
    private String calcCatPathJSON(Map<Integer, ShopCategoriesResponse.Category> catMap, ShopCategoriesResponse.Category category) throws ContentFormatException {
        StringBuilder result = new StringBuilder();

        if (category.parent_id != 0) {
            ShopCategoriesResponse.Category parent = catMap.get(category.parent_id);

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
        // Interrupts the updater, whose sleep then ends, and waits up to 10 seconds for it. If the
        // caller is interrupted while waiting, its flag is restored.
        if (catalogUpdater != null && catalogUpdater.isAlive()) {
            catalogUpdater.interrupt();

            try {
                catalogUpdater.join(10000);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Reads one image file and writes a resized copy in the given format. JPEG output uses
     * explicit compression at quality 0.8. A source that ImageIO cannot decode returns without
     * writing. I/O errors are logged and not thrown.
     */
    public static class RecodingTask implements Runnable {

        private File originalFile;
        private File destinationFile;
        private int desiredWidth;
        private int desiredHeight;
        private String format;

        /**
         * Used by updatePictures: size comes from the resolution, format is always JPEG.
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
                if (source == null) return;

                try (FileOutputStream output = new FileOutputStream(destinationFile)) {
                    Iterator<ImageWriter> imgWriterIter = ImageIO.getImageWritersByFormatName(format);
                    ImageWriter imageWriter = imgWriterIter.next();

                    if (imageWriter == null) {
                        throw new IOException("Internal error: no " + format + " image writer");
                    }

                    ImageWriteParam iwp = imageWriter.getDefaultWriteParam();
                    if (format.equalsIgnoreCase("JPEG")) {
                        iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                        iwp.setCompressionQuality(0.8f);
                    }

                    try (ImageOutputStream imgOut = ImageIO.createImageOutputStream(output)) {
                        imageWriter.setOutput(imgOut);

                        if (source != null) {
                            IIOImage image = new IIOImage(UiUtils.resizeImage(source, desiredWidth, desiredHeight), null, null);
                            imageWriter.write(null, image, iwp);
                        }
                    }

                    imageWriter.dispose();

                    Main.logger.debug("Picture {} decoded to size {}:{}", originalFile, desiredWidth, desiredHeight);
                }
            } catch (IOException e) {
                Main.logger.warn("Error re-coding image " + originalFile, e);
            }
        }
    }

    /**
     * Reads the first five columns in the order id, name, parent_id, shop_cat_id, color; every
     * category query here selects them in that order.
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

    /**
     * Top-level categories, except the root, that are shown in the catalog and have at least one
     * available item anywhere below them. Items match by id prefix, so category "7;" covers item
     * "7;12;305" but not "17;305". Distinct collapses the one row per item that the join gives.
     */
    public List<DtoShopCategory> getAllTopLevelCategories() {
        ArrayList<DtoShopCategory> result = new ArrayList<>();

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
     * Same as getAllTopLevelCategories, but only items without the vend block flag count.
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
     * Direct children of the category that are shown and have at least one visible, unblocked item
     * anywhere in their subtree.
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
     * Counts the categories getSubcategories would return, with the same filters; 0 on error.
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
     * Direct children with any available item below them, whatever their show_in_catalog or vend
     * block flags.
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
     * qualifying items. A null parent id gives the top-level categories.
     */
    public List<DtoShopCategory> getSiblingCategories(DtoShopCategory category) {
        // For a top-level category the root row is excluded and no parameter is bound; otherwise
        // the parent's id is bound.
        ArrayList<DtoShopCategory> result = new ArrayList<>();

        String sql = "select distinct sc.id, sc.\"name\", sc.parent_id, sc.shop_cat_id, sc.color, sc.show_in_catalog " +
                " from shop_categories sc " +
                " join shop_items si on si.id like concat(sc.id,'%') " +
                " where " + (category.getParentId() == null ? "sc.parent_id is null and sc.id != 'root;'" : "sc.parent_id=?") + " and sc.show_in_catalog=true and si.available=true and si.vend_blocked=false";

        try (Connection connection = TerminalDatabase.getConnection();
             PreparedStatement pstmtSelect = connection.prepareStatement(sql)
        ) {
            if (category.getParentId() != null) pstmtSelect.setString(1, category.getParentId());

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
     * Counts visible items in the category's subtree, or only items placed directly in the root
     * when the category is null ('root;' without a wildcard matches that one id). With filters,
     * the param join gives one row per parameter, so the count runs over distinct item ids. Errors
     * give 0.
     */
    public int getCategoryItemsCount(DtoShopCategory category, Map<String, FilterValue> filters){
        int result = 0;
        boolean doFilter = (filters!=null&&!filters.isEmpty());
        try(Connection connection = TerminalDatabase.getConnection()) {

            StringBuilder sql = new StringBuilder("select count(1) from ");

			if(doFilter) {
				// With filters, the join to shop_item_params yields one row per parameter,
				// so the distinct ids subquery makes each item count once.
				sql.append("(select distinct id from ");
			}
            sql.append(" shop_items si ");

            if(doFilter) {
                sql.append(" join shop_item_params sip on sip.item_id=si.id ");
            }
             sql.append(" where si.available=true and si.vend_blocked=false and ");
            if(category!=null) {
                sql.append("si.category_id like ? ");
            } else {
                sql.append("si.category_id like 'root;' ");
            }

            List<Object> values = new ArrayList<Object>();

            if(doFilter) {
                createFilteringSql(sql, values, filters);
                sql.append(") si ");
            }

            try(PreparedStatement pstmtSelect = connection.prepareStatement(sql.toString())) {

                int paramIndex = 1;

                // Parameters follow their order in the SQL: the category prefix first, then the
                // filter values collected by createFilteringSql.
                if(category!=null) {
                    pstmtSelect.setString(paramIndex++, category.getId() + "%");
                }

                for(Object v:values){
                    pstmtSelect.setObject(paramIndex++, v);
                }

                try(ResultSet rs = pstmtSelect.executeQuery()) {
                    if (rs.next()) {
                        result = rs.getInt(1);
                    }
                }
            }
        } catch (SQLException e) {
            Main.logger.error("Database error",e);
        }
        return result;
    }

    /**
     * Counts visible items placed directly in the root category; the values list stays empty, so
     * no parameter is bound.
     */
    public int getRootCategoryItemsCount(){
        int result = 0;
        try(Connection connection = TerminalDatabase.getConnection()) {

            StringBuilder sql = new StringBuilder("select count(1) from ");

            sql.append(" shop_items si ");

            sql.append(" where si.available = true and si.vend_blocked=false and ");
            sql.append("si.category_id like 'root;'");

            List<Object> values = new ArrayList<Object>();

            try(PreparedStatement pstmtSelect = connection.prepareStatement(sql.toString())) {

                int paramIndex = 1;

                for(Object v:values){
                    pstmtSelect.setObject(paramIndex++, v);
                }

                try(ResultSet rs = pstmtSelect.executeQuery()) {
                    if (rs.next()) {
                        result = rs.getInt(1);
                    }
                }
            }
        } catch (SQLException e) {
            Main.logger.error("Database error",e);
        }
        return result;
    }

    /**
     * Create filtering string and add its values to the list of statement parameters
     */
    private void createFilteringSql(StringBuilder sql, List<Object> values, Map<String, FilterValue> filters) {
        // Each entry appends one " and ..." clause, so the caller's SQL must already be inside a
        // WHERE clause. Values are added in the same order as their placeholders. Example:
        // {"Color": [red, blue]} appends one exists clause on name = ? with "in (?,?)" and adds
        // Color, red, blue.
        for(Map.Entry<String, FilterValue> entry:filters.entrySet()) {
            // The reserved key "_price" filters the item's own price column instead of a parameter
            // row.
            if(entry.getKey().equals("_price")) {
                // Price filter is always ranged
                FilterRangedValue v = (FilterRangedValue) entry.getValue();
                if (v.getMin() != null) {
                    sql.append(" and si.price >= ?");
                    values.add(v.getMin());
                }
                if (v.getMax() != null) {
                    sql.append(" and si.price <= ?");
                    values.add(v.getMax());
                }
                continue;
            }
            if(entry.getValue() instanceof FilterRangedValue) {
                sql.append(" and exists (select 1 from shop_item_params sip where sip.item_id=si.id and sip.\"name\"=?");
                values.add(entry.getKey());
                FilterRangedValue v = (FilterRangedValue) entry.getValue();

                // Min
                if (v.getMin() != null) {
                    // Parameter values are stored as text and cast to real for range bounds; a
                    // null bound adds no clause.
                    sql.append(" and cast(sip.\"value\" as real) >= ?");
                    values.add(v.getMin());
                }

                // Max
                if (v.getMax() != null) {
                    sql.append(" and cast(sip.\"value\" as real) <= ?");
                    values.add(v.getMax());
                }
                sql.append(")");
                continue;
            }
            if(entry.getValue() instanceof FilterListedValue) {
                sql.append(" and exists (select 1 from shop_item_params sip where sip.item_id=si.id and sip.\"name\"=?");
                values.add(entry.getKey());
                FilterListedValue v = (FilterListedValue)entry.getValue();
                sql.append(" and sip.\"value\" in (");
                for(String s:v.getValues()) {
                    sql.append("?,");
                    values.add(s);
                }
                // Removes the trailing comma after the last placeholder.
                sql.delete(sql.length()-1, sql.length());
                sql.append("))");
            }
        }
        return;
    }

	/**
	 * Counts available items anywhere in the category's subtree, ignoring the vend block flag; 0
	 * on error.
	 */
	public int getCategoryTotalItemsCount(DtoShopCategory category) {
		int result = 0;
		try(Connection connection = TerminalDatabase.getConnection()) {

			StringBuilder sql = new StringBuilder(
					"select count(1) from shop_items si where si.available=true and si.category_id like ? ");
			try(PreparedStatement pstmtSelect = connection.prepareStatement(sql.toString())) {
				pstmtSelect.setString(1, category.getId() + "%");
				try(ResultSet rs = pstmtSelect.executeQuery()) {
					if (rs.next()) {
						result = rs.getInt(1);
					}
				}
			}
		} catch (SQLException e) {
			Main.logger.error("Database error", e);
		}
		return result;
	}

	/**
	 * Every available item in the subtree with its item_price, sorted by name; vend blocked items
	 * are included. Passes true to fetchShortShopItem, as do the other callers whose select has
	 * the extra item_price column; callers without it pass false.
	 */
	public List<DtoShopItem> getAllCategoryItems(DtoShopCategory category) {
		List<DtoShopItem> result = new ArrayList<>();
		try(Connection connection = TerminalDatabase.getConnection()) {

			StringBuilder sql = new StringBuilder(
					"SELECT si.id, si.offer_id, si.category_id, si.\"name\", si.pictures, si.price, si.old_price, si.currency, si.item_type, si.shop_yml_id, si.tax_id, si.weight, hbu.IS_WEIGHT_UNIT, hbu.TITLE_LANG_DATA, si.MICROWAVE_POWER, si.MICROWAVE_TIME, si.is_marked, si.gcode_channel, si.gcode_volume, si.gcode, si.is_free "
					+ ", si.PRICE + ("
					+ "\tSELECT nsi.price * sinp.quantity"
					+ "\tFROM SHOP_ITEMS nsi"
					+ "\r\n" + "\tWHERE nsi.OFFER_ID = SINP.OFFER_CHILD_ID"
					+ "\tUNION all"
					+ "\tSELECT 0 FROM HB_UNITS "
					+ "\tLIMIT 1"
					+ ") item_price "

					+ "FROM "
					+ "\tSHOP_ITEMS si"
					+ "\tLEFT JOIN SHOP_ITEM_NESTED_PRODUCTS sinp ON "
					+ "\t\tSINP.OFFER_PARENT_ID = si.OFFER_ID"
					+ "\t\tAND SINP.IS_QUANTITY_CHANGE = TRUE"
					+ "\t\tAND SINP.QUANTITY_MIN > 0 "
							+ "left join hb_units hbu on hbu.id = si.unit_id ");
			sql.append(" where si.available=true and si.category_id like ? ");
			sql.append(" order by si.\"name\"");
			try(PreparedStatement pstmtSelect = connection.prepareStatement(sql.toString())) {
				pstmtSelect.setString(1, category.getId() + "%");
				try(ResultSet rs = pstmtSelect.executeQuery()) {
					while (rs.next()) {
						result.add(DtoObjectHelper.fetchShortShopItem(rs, true));
					}
				}
			}
		} catch (SQLException e) {
			Main.logger.error("Database error", e);
		}
		return result;
	}

  /**
   * relevance adds no ORDER BY, so rows come in whatever order the database returns them.
   */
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

    // Errors are logged and give the rows collected so far, usually an empty list.
    List<DtoShopItem> result = new ArrayList<DtoShopItem>();
    boolean doFilter = filters != null && !filters.isEmpty();

    try (Connection connection = TerminalDatabase.getConnection()) {
      StringBuilder sql = new StringBuilder("select ");

      // With filters, the param join yields one row per param, so the select becomes a
      // distinct subquery; it is aliased back to si so the order-by below still resolves.
      if (doFilter) sql.append(" * from (select distinct ");

      sql.append(
          "si.id, si.offer_id, si.category_id, si.\"name\", si.pictures, si.price, si.old_price, si.currency, si.item_type, si.shop_yml_id, si.tax_id, si.weight, hbu.IS_WEIGHT_UNIT, hbu.TITLE_LANG_DATA, si.MICROWAVE_POWER, si.MICROWAVE_TIME, si.is_marked, si.gcode_channel, si.gcode_volume, si.gcode, si.is_free ");

      sql.append(" from shop_items si ");

      sql.append(" left join hb_units hbu on hbu.id = si.unit_id");

      if (doFilter) sql.append(" join shop_item_params sip on sip.item_id=si.id ");

      sql.append(" where si.available=true and si.vend_blocked=false ");

      // With useCategory false, items of every category are returned and no category parameter is
      // bound.
      if (useCategory) {
        if (category != null) sql.append(" and si.category_id like ? ");
        else sql.append(" and si.category_id like 'root;' ");
      }

      List<Object> values = new ArrayList<>();
      if (doFilter) {
        createFilteringSql(sql, values, filters);
        sql.append(") si ");
      }

      if (sorting != null && sorting != Sorting.relevance) {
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

      // from and count are appended as numbers, not bound; count -1 returns every row and ignores
      // from.
      if (count != -1) {
        sql.append(" limit ");
        sql.append(count);
        sql.append(" offset ");
        sql.append(from);
      }

      try (PreparedStatement pstmtSelect = connection.prepareStatement(sql.toString())) {
        int parameterIndex = 1;

        // The category prefix, when used, is always the first placeholder, before the filter
        // values.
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
      Main.logger.error("Database error", e);
    }

    return result;
  }

  /***
   * Get medium picture of item
   * @param index picture order
   */
  public BufferedImage getItemPicture(DtoShopItem item, int index) {
    // Index picks the picture: 0 is the first one from the catalog.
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

  public BufferedImage getItemPicture(DtoShopItem item, int index, PictureResolution res) {
    return getItemPicture(item.getOfferId(), index, res);
  }

  /**
   * Missing and unreadable files both give noImage: a missing file makes ImageIO.read throw, an
   * undecodable one makes it return null.
   */
  private BufferedImage getItemPicture(String offerId, int index, PictureResolution res) {
    try {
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
    // Looks the item up by offer id, not path id, so an offer under several paths returns the
    // first row the database gives. The item_price column comes from the nested-product join.
    // Returns null when nothing matches or on error.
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

    // Reads only the first row; SKU rows from the left join beyond it are ignored. Parameters are
    // then loaded by the item's path id. Returns null when nothing matches or on error.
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
    // Only the first item with this article is used; its full details are loaded by offer id. null
    // when nothing matches or on error.
    String offerId = null;

    try (Connection connection = TerminalDatabase.getConnection()) {

      try (PreparedStatement pstmt =
          connection.prepareStatement("Select offer_id from shop_items where shop_yml_id=?")) {
        pstmt.setString(1, article);
        try (ResultSet rs = pstmt.executeQuery()) {
          if (rs.next()) {
            offerId = rs.getString(1);
          }
        }
      }
    } catch (SQLException e) {
      Main.logger.error("Error finding shop item", e);
      return null;
    }

    return offerId != null ? getItemDetails(offerId) : null;
  }
  
  /**
   * Loads the nested products of the item into it, an empty list if it has none.
   */
  public void updateNestedProducts(DtoShopItemDetails dsid){
	  // Replaces the item's nested list; an empty result becomes Collections.emptyList().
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
	  // An item counts as a tech map when it has any nested product, so the list must be loaded
	  // first, for example by updateNestedProducts; null gives false.
	  if (dsid == null)
		  return false;
	  
	  return !dsid.getNestedProducts().isEmpty();
  }

	/**
	 * Counts other visible items in exactly the same category, not its subcategories, excluding
	 * the item's own offer.
	 */
	public int getSideItemsCount(DtoShopItem item) {
		try (Connection c = TerminalDatabase.getConnection()) {
			try (PreparedStatement pstmt = c.prepareStatement("select count(1) from shop_items where category_id=? and offer_id != ? and available=true and vend_blocked=false")) {
				pstmt.setString(1, item.getCategory());
				pstmt.setString(2, item.getOfferId());
				try (ResultSet rs = pstmt.executeQuery()) {
					if (rs.next()) {
						return rs.getInt(1);
					}
				}
			}
		} catch (SQLException e) {
			Main.logger.error("Error getting side items count", e);
		}

		return 0;
	}

	/**
	 * Same rows as getSideItemsCount, sorted by name; from and count are appended as numbers for
	 * paging.
	 */
	public List<DtoShopItem> getSideItems(DtoShopItem item, int from, int count) {
		List<DtoShopItem> result = new ArrayList<>();
		try (Connection c = TerminalDatabase.getConnection()) {
			StringBuilder sql = new StringBuilder(
					"SELECT si.id, si.offer_id, si.category_id, si.\"name\", si.pictures, si.price, si.old_price, si.currency, si.item_type, si.shop_yml_id, si.tax_id, si.weight, hbu.IS_WEIGHT_UNIT, hbu.TITLE_LANG_DATA, si.MICROWAVE_POWER, si.MICROWAVE_TIME, si.is_marked, si.gcode_channel, si.gcode_volume, si.gcode, si.is_free "
							+ ", si.PRICE + ("
							+ "\tSELECT nsi.price * sinp.quantity"
							+ "\tFROM SHOP_ITEMS nsi"
							+ "\r\n\tWHERE nsi.OFFER_ID = SINP.OFFER_CHILD_ID"
							+ "\tUNION all"
							+ "\tSELECT 0 FROM HB_UNITS "
							+ "\tLIMIT 1"
							+ ") item_price "
							+ "FROM \tSHOP_ITEMS si"
							+ "\tLEFT JOIN SHOP_ITEM_NESTED_PRODUCTS sinp ON "
							+ "\t\tSINP.OFFER_PARENT_ID = si.OFFER_ID"
							+ "\t\tAND SINP.IS_QUANTITY_CHANGE = TRUE"
							+ "\t\tAND SINP.QUANTITY_MIN > 0 left join hb_units hbu on hbu.id = si.unit_id ");
			sql.append(" where si.category_id=? and si.offer_id != ? and si.available=true and si.vend_blocked=false order by si.\"name\" asc ");
			sql.append(" limit ").append(count);
			sql.append(" offset ").append(from);
			try (PreparedStatement pstmt = c.prepareStatement(sql.toString())) {
				pstmt.setString(1, item.getCategory());
				pstmt.setString(2, item.getOfferId());
				try (ResultSet rs = pstmt.executeQuery()) {
					while (rs.next()) {
						result.add(DtoObjectHelper.fetchShortShopItem(rs, true));
					}
				}
			}
		} catch (SQLException e) {
			Main.logger.error("Error getting side items", e);
		}

		return result;
	}

	/**
	 * Collects filterable parameters from items in the category's subtree. Rows with a unit are
	 * numeric and build a min/max range; rows without a unit collect a value list. A name seen
	 * both ways is dropped and banned for the rest of the scan. Example: Weight in kg with 0.5, 2
	 * and 1 gives the range 0.5 to 2.
	 */
	public List<ShopItemParameter<?>> getAvailableParameters(DtoShopCategory category) {
		Map<String, ShopItemParameter<?>> parameters = new HashMap<>();
		Set<String> banned = new HashSet<>();
		try (Connection c = TerminalDatabase.getConnection()) {
			try (PreparedStatement pstmt = c.prepareStatement("select \"name\", unit, \"value\" from shop_item_params where item_id like ?")) {
				pstmt.setString(1, category.getId() + "%");
				try (ResultSet rs = pstmt.executeQuery()) {
					while (rs.next()) {
						String name = rs.getString(1);
						if (banned.contains(name)) {
							continue;
						}
						String units = rs.getString(2);
						if (units != null) {
							double v;
							try {
								// A numeric parameter whose value does not parse is skipped, since
								// NumberFormatException is an IllegalArgumentException.
								v = Double.parseDouble(rs.getString(3));
							} catch (IllegalArgumentException e) {
								continue;
							}
							if (!parameters.containsKey(name)) {
								parameters.put(name, new RangedShopItemParameter(name, units, new FilterRangedValue(v, v)));
							} else if (!(parameters.get(name) instanceof RangedShopItemParameter)) {
								parameters.remove(name);
								banned.add(name);
							} else {
								RangedShopItemParameter r = (RangedShopItemParameter) parameters.get(name);
								if (v < r.getAvailableValues().getMin()) {
									r.getAvailableValues().setMin(v);
								}
								if (v > r.getAvailableValues().getMax()) {
									r.getAvailableValues().setMax(v);
								}
							}
						} else {
							if (!parameters.containsKey(name)) {
								parameters.put(name, new EnumedShopItemParameter(name, new FilterListedValue()));
							} else if (!(parameters.get(name) instanceof EnumedShopItemParameter)) {
								parameters.remove(name);
								banned.add(name);
								continue;
							}
							((EnumedShopItemParameter) parameters.get(name)).getAvailableValues().add(rs.getString(3));
						}
					}
				}
			}
		} catch (SQLException e) {
			Main.logger.error("Error category filter parameters", e);
		}

		return new ArrayList<>(parameters.values());
	}

	/**
	 * Min and max price over all items in the subtree, or the whole table for a null category,
	 * whatever their availability. No rows, null results or an error give a 0 to 0 range.
	 */
	public PriceParameter getPriceParameter(DtoShopCategory category) {
		PriceParameter parameter = null;
		try (Connection c = TerminalDatabase.getConnection()) {
			String sql = "select min(price), max(price) from shop_items";
			if (category != null) {
				sql += " where category_id like ?";
			}
			try (PreparedStatement pstmt = c.prepareStatement(sql)) {
				if (category != null) {
					pstmt.setString(1, category.getId() + "%");
				}
				try (ResultSet rs = pstmt.executeQuery()) {
					if (rs.next()) {
						parameter = new PriceParameter(
								new FilterRangedValue(
										rs.getBigDecimal(1) == null ? 0.0 : rs.getBigDecimal(1).doubleValue(),
										rs.getBigDecimal(2) == null ? 0.0 : rs.getBigDecimal(2).doubleValue()
								)
						);
					}
				}
			}
		} catch (SQLException e) {
			Main.logger.error("Error calculating price range", e);
		}

		return parameter == null ? new PriceParameter(new FilterRangedValue(0.0, 0.0)) : parameter;
	}

	/**
	 * Available items with item_price, paged by from and count in no set order; vend blocked items
	 * are included. A plain Statement is enough since from and count are ints. Errors give an
	 * empty list.
	 */
	public List<DtoShopItem> getAllItems(int from, int count) {
		try (Connection c = TerminalDatabase.getConnection()) {
			StringBuilder sql = new StringBuilder(
					"SELECT si.id, si.offer_id, si.category_id, si.\"name\", si.pictures, si.price, si.old_price, si.currency, si.item_type, si.shop_yml_id, si.tax_id, si.weight, hbu.IS_WEIGHT_UNIT, hbu.TITLE_LANG_DATA, si.MICROWAVE_POWER, si.MICROWAVE_TIME, si.is_marked, si.gcode_channel, si.gcode_volume, si.gcode, si.is_free "
							+ ", si.PRICE + ("
							+ "\tSELECT nsi.price * sinp.quantity"
							+ "\tFROM SHOP_ITEMS nsi"
							+ "\r\n\tWHERE nsi.OFFER_ID = SINP.OFFER_CHILD_ID"
							+ "\tUNION all"
							+ "\tSELECT 0 FROM HB_UNITS "
							+ "\tLIMIT 1"
							+ ") item_price "
							+ "FROM \tSHOP_ITEMS si"
							+ "\tLEFT JOIN SHOP_ITEM_NESTED_PRODUCTS sinp ON "
							+ "\t\tSINP.OFFER_PARENT_ID = si.OFFER_ID"
							+ "\t\tAND SINP.IS_QUANTITY_CHANGE = TRUE"
							+ "\t\tAND SINP.QUANTITY_MIN > 0 left join hb_units hbu on hbu.id = si.unit_id ");
			sql.append(" where available=true  ");
			sql.append("limit ").append(count);
			sql.append(" offset ").append(from);

			ArrayList<DtoShopItem> result = new ArrayList<>();
			try (Statement stmt = c.createStatement()) {
				try (ResultSet rs = stmt.executeQuery(sql.toString())) {
					while (rs.next()) {
						result.add(DtoObjectHelper.fetchShortShopItem(rs, true));
					}
				}
			}
			return result;
		} catch (SQLException e) {
			Main.logger.error("Error fetching all items details", e);
		}

		return new ArrayList<>();
	}

    /**
     * Counts available items without the vend block flag in every category; 0 on error.
     */
    public int getTotalItems() {
        try (Connection conn = TerminalDatabase.getConnection()) {
            try(Statement stmt = conn.createStatement()) {
                try (ResultSet rs = stmt.executeQuery("select count(1) from shop_items where available=true and vend_blocked=false ")) {
                    if (rs.next()) {
                        return rs.getInt(1);
                    }
                }
            }
        } catch (SQLException e) {
            Main.logger.error("Error counting all items", e);
        }
        return 0;
    }

    /**
     * Finds an available item by its own barcode or a SKU barcode, returning the first match with
     * full details. Off the vending screen, vend blocked items are excluded. Both the scanned and
     * the stripped barcode are passed to the DTO. null when nothing matches or on error.
     */
    public DtoShopItemDetails getItemByBarcode(String originalBarcode, boolean isVendingScreen) {
        String barcode = originalBarcode;
        // Party barcodes carry a suffix that is cut off before the lookup
        if (config.isPartyBarcodeEnabled() && barcode.length() > 13) {
            // Example: a 16-character code with a party suffix count of 3 is looked up by its
            // first 13 characters; codes of 13 characters or fewer stay whole.
            int partBarcodeCount = config.getPartyBarcodeCount();
            barcode = barcode.substring(0, barcode.length() - partBarcodeCount);
        }

        try (Connection conn = TerminalDatabase.getConnection()) {
            StringBuilder sb = new StringBuilder("select ");
            sb.append("si.id, si.offer_id, si.category_id, si.\"name\", si.pictures, si.price, si.old_price, si.currency, si.vendor, si.description, si.conditions, si.pickup, si.delivery, si.local_delivery_cost, si.item_type, si.shop_yml_id, si.item_url, si.tax_id, si.faq_info, si.url_video_review, sis.ID sku_id, sis.IS_DEFAULT, sis.PRICE sku_price, sis.ID_YML, si.weight, hbu.IS_WEIGHT_UNIT, hbu.title, si.MICROWAVE_POWER, si.MICROWAVE_TIME, is_marked, si.gcode_channel, si.gcode_volume, si.gcode, si.is_free, si.quantity_min, si.quantity_max, si.ratio  ");
            sb.append("from shop_items_barcodes sib join shop_items si on si.id = sib.item_id left join hb_units hbu on si.unit_id = hbu.id LEFT JOIN SHOP_ITEM_skus sis ON sis.offer_id = si.OFFER_ID where si.available=true and ")
                    .append(!isVendingScreen ? "si.vend_blocked=false and" : "")
                    .append(" (sib.barcode=? or sis.barcode=?)");
            try(PreparedStatement pstmt = conn.prepareStatement(sb.toString())) {
                pstmt.setString(1, barcode);
                pstmt.setString(2, barcode);
                try (ResultSet rs = pstmt.executeQuery()) {
                    if (rs.next()) {
                        return DtoObjectHelper.fetchFullShopItemInfo(rs, originalBarcode, barcode);
                    }
                }
            }
        } catch (SQLException e) {
            Main.logger.error("Error fetching items by barcoder", e);
        }
        return null;
    }


    /**
     * Barcodes keyed by the item's path id; empty on error.
     */
    public List<String> getItemBarcodes(DtoShopItem item) {
        List<String> res = new ArrayList<>();
        try (Connection conn = TerminalDatabase.getConnection()) {
            try(PreparedStatement pstmt = conn.prepareStatement("select barcode from shop_items_barcodes where item_id=?")) {
                pstmt.setString(1, item.getId());
                try (ResultSet rs = pstmt.executeQuery()) {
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
     * Returns the path id of the first category with exactly this name, or null.
     */
    public String findCategory(String name) {
        try (Connection conn = TerminalDatabase.getConnection()) {
            try(PreparedStatement pstmt = conn.prepareStatement("select id from shop_categories where \"name\"=?")) {
                pstmt.setString(1, name);
                try (ResultSet rs = pstmt.executeQuery()) {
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

    /**
     * Children of a parent offer with their units. IFNULL takes the SKU price when the nested row
     * points at a SKU and the child's own price otherwise. Returns an empty list when there are
     * none and null on a database error.
     */
    public static List<DtoShopItemDetails.NestedShopItem> getNestedProducts(String offerId) {
        List<DtoShopItemDetails.NestedShopItem> items = new ArrayList<>();
        try (Connection conn = TerminalDatabase.getConnection()) {
            String query = "SELECT si.OFFER_ID, si.\"name\", IFNULL(sis.PRICE, si.PRICE), SINP.QUANTITY, SINP.IS_QUANTITY_CHANGE, SINP.MODIFIER_OPTION_ID, hbu.slug, sinp.gcode_channel, sinp.gcode_volume, sinp.quantity_min, sinp.quantity_max, sinp.ratio " +
                    "\t\tFROM SHOP_ITEM_NESTED_PRODUCTS sinp, SHOP_ITEMS si" +
                    "\t\t\tLEFT JOIN SHOP_ITEM_SKUS sis ON sis.ID = SINP.MODIFIER_OPTION_ID" +
                    "\t\t\tLEFT JOIN hb_units hbu ON hbu.id = si.unit_id" +
                    "\t\tWHERE SINP.OFFER_PARENT_ID = ?" +
                    "\t\t\tAND si.OFFER_ID = SINP.OFFER_CHILD_ID";
            try (PreparedStatement pstmt = conn.prepareStatement(query)) {
                pstmt.setString(1, offerId);
                try (ResultSet rs = pstmt.executeQuery()) {
                    while (rs.next()) {
                        BigDecimal qnt = BigDecimal.ZERO;
                        Integer modId = null;
                        try {
                            qnt = rs.getBigDecimal(4);
                            // getInt gives 0 for a SQL NULL, so a missing modifier id arrives as
                            // 0. A failure reading either column sets the quantity to zero.
                            modId = rs.getInt(6);
                        } catch (Exception e) {
                            qnt = BigDecimal.ZERO;
                        }
                        items.add(new DtoShopItemDetails.NestedShopItem(rs.getString(1), rs.getString(2), rs.getBigDecimal(3),
                                qnt, rs.getBoolean(5), modId, rs.getString(7), rs.getInt(8), rs.getInt(9), rs.getDouble(10), rs.getDouble(11), rs.getDouble(12)));
                    }
                }
            }
        } catch (SQLException e) {
            Main.logger.error("Error looking up nested product by offer id", e);
            return null;
        }
        Main.logger.debug("Try to get nested products " + items);
        return items;
    }

    /**
     * Favorites are stored by item path id; only available, unblocked items are returned, in no
     * set order.
     */
    public List<DtoShopItem> getShopItemFavorites() {
        List<DtoShopItem> items = new ArrayList<>();
        try (Connection conn = TerminalDatabase.getConnection()) {
            StringBuilder sb = new StringBuilder("select ");
            sb.append("si.id, si.offer_id, si.category_id, si.\"name\", si.pictures, si.price, si.old_price, si.currency, si.item_type, si.shop_yml_id, si.tax_id, si.weight, hbu.IS_WEIGHT_UNIT, hbu.TITLE_LANG_DATA, si.MICROWAVE_POWER, si.MICROWAVE_TIME, si.is_marked, si.gcode_channel, si.gcode_volume, si.gcode, si.is_free ");
            sb.append(" from shop_items si, ");
            sb.append(" shop_items_favorites sif ");
            sb.append(" left join hb_units hbu on hbu.id = si.unit_id");
            sb.append(" where si.id = sif.shop_item_id and available=true and vend_blocked=false ");
            try(Statement stmt = conn.createStatement()) {
                try (ResultSet rs = stmt.executeQuery(sb.toString())) {
                    while (rs.next()) {
                        items.add(DtoObjectHelper.fetchShortShopItem(rs, false));
                    }
                }
            }
        } catch (SQLException e) {
            Main.logger.error("Error fetching favorite shop items", e);
        }
        return items;
    }

	/**
	 * Deletes the favorite row for this item's path id; errors are logged.
	 */
	public void removeFromFavorites(DtoShopItem dsid) {
		try (Connection c = TerminalDatabase.getConnection();
			PreparedStatement stmt = c.prepareStatement("delete from SHOP_ITEMS_FAVORITES where shop_item_id=?")) {
				stmt.setString(1, dsid.getId());
				stmt.executeUpdate();
		} catch (SQLException e) {
			Main.logger.error("Error fetching favorite shop items", e);
		}
	}

	/**
	 * Inserts the item's path id; errors such as a duplicate row are logged, not thrown.
	 */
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

	/**
	 * Looks the offer up under any of its paths; true when at least one of them is a favorite,
	 * false on error.
	 */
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

	public File getPicturesDir() {
		return picturesDir;
	}

	public void setPicturesDir(File picturesDir) {
		this.picturesDir = picturesDir;
	}

	/**
	 * Background refresh loop. It waits while the application is still starting, then every ten
	 * minutes asks the server for its catalog date and refreshes only when that date is newer than
	 * the local stamp. It also updates pictures, loyalty settings and the main screen.
	 */
	private class CatalogUpdaterThread extends Thread{
		public CatalogUpdaterThread() {
			setName("Shop catalog bg updater");
		}
		@Override
		public void run() {
			// Polls every second; an interrupt during this wait ends the thread.
			while (Main.isStarting()) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					return;
				}
			}
			// The interrupt check catches an interrupt that came while no sleep was running; one
			// that came during a request makes the next sleep throw at once, which also ends the
			// loop.
			while (!isInterrupted()) {
				try {
					Thread.sleep(10 * 60 * 1000);
					Main.logger.info("Checking for catalog updates...");
					ShopLastUpdateResponse resp = (ShopLastUpdateResponse) transactionManager.sendRequest(new GetShopLastUpdateRequest(channelId));
					// No server date means no refresh this round.
					if (resp.result == null)
						continue;
					// Seconds from the server converted to milliseconds.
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
					Map<String, List<PictureUrl>> offerPictures = new HashMap<>();
					// Same download and stamp as at start; a failure here skips the stamp and
					// field update, so the next round tries again.
					updateShopOffers(offerPictures);
					try (Connection c = TerminalDatabase.getConnection();
							Statement stmt = c.createStatement()) {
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
					// Runs only after a completed update, once the new rows and pictures are in
					// place.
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

	/**
	 * Returns true in every case.
	 */
	public boolean isLoyaltyActive() {
		return true;
	}

	/**
	 * True when any nested product of the item allows its quantity to be changed; the nested list
	 * must already be loaded.
	 */
	public static boolean isShopItemHasEditableComps(DtoShopItemDetails item) {
		return item.getNestedProducts().stream().filter(nsi -> nsi.isQuantityChange).count() > 0;
	}

	/**
	 * Loads the full details by offer id; false when the item is not found.
	 */
	public boolean isComponentTechMap(String offerId) {
		DtoShopItem dsi = getItemDetails(offerId);
		if (dsi!=null) {
			return (dsi.getOfferType() == OfferType.tech_maps);
		}
		return false;
	}

	/**
	 * Returns null when the shop info or any part of the chain to the related address is missing.
	 */
	public String getShopPosAddress() {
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

    /**
     * Getting category object by it's numeric id
     *
     * @param catId numeric category id (shop_cat_id column)
     * @return category object in success, null otherwise
     */
    public DtoShopCategory getCategory(int catId) {
        // Looks a category up by the server's numeric id in shop_cat_id; null when there is none
        // or on error.
        try (Connection conn = TerminalDatabase.getConnection()) {
            try (PreparedStatement pstmtSelectShopCategory = conn.prepareStatement(
                    "select sc.id,  sc.\"name\", sc.parent_id, sc.shop_cat_id, sc.color  from shop_categories sc where sc.shop_cat_id=?")) {
                pstmtSelectShopCategory.setInt(1, catId);
                try (ResultSet rs = pstmtSelectShopCategory.executeQuery()) {
                    if (rs.next()) {
                        return fetchShopCategory(rs);
                    }
                }
            }
        } catch (SQLException ex) {
            Main.logger.error("Database error", ex);
        }
        return null;
    }

    /**
     * Getting all categories from database
     *
     * @return list of shop categories
     */
    public List<DtoShopCategory> getAllCategories() {
        // Every stored category, including the root and hidden ones, in no set order.
        List<DtoShopCategory> result = new ArrayList<>();
        try (Connection conn = TerminalDatabase.getConnection()) {
            try (Statement stmt = conn.createStatement()) {
                try (ResultSet rs = stmt.executeQuery(
                        "select sc.id,  sc.\"name\", sc.parent_id, sc.shop_cat_id, sc.color  from shop_categories sc")) {
                    while (rs.next()) {
                        result.add(fetchShopCategory(rs));
                    }
                }
            }
        } catch (SQLException ex) {
            Main.logger.error("Database error", ex);
        }
        return result;
    }

    /**
     * Getting category object by it's id
     *
     * @param catId string text id
     * @return category object in success, null otherwise
     */
    public DtoShopCategory getCategory(String catId) {
        // Looks a category up by its path id, such as "7;12;".
        try (Connection conn = TerminalDatabase.getConnection()) {
            try (PreparedStatement pstmtSelectShopCategory = conn.prepareStatement(
                    "select sc.id,  sc.\"name\", sc.parent_id, sc.shop_cat_id, sc.color  from shop_categories sc where sc.id=?")) {
                pstmtSelectShopCategory.setString(1, catId);
                try (ResultSet rs = pstmtSelectShopCategory.executeQuery()) {
                    if (rs.next()) {
                        return fetchShopCategory(rs);
                    }
                }
            }
        } catch (SQLException ex) {
            Main.logger.error("Database error", ex);
        }
        return null;
    }

    /**
     * Getting parent category of current
     *
     * @param category category, that we want to find parent for
     * @return parent category or null if it's not found
     */
    public DtoShopCategory getParentCategory(DtoShopCategory category) {
        // A top-level category has a null parent id; SQL '=' with null matches no row, so the
        // result is null.
        try (Connection conn = TerminalDatabase.getConnection()) {
            try (PreparedStatement pstmtSelectShopCategory = conn.prepareStatement(
                    "select sc.id,  sc.\"name\", sc.parent_id, sc.shop_cat_id, sc.color  from shop_categories sc where sc.id=?")) {
                pstmtSelectShopCategory.setString(1, category.getParentId());
                try (ResultSet rs = pstmtSelectShopCategory.executeQuery()) {
                    if (rs.next()) {
                        return fetchShopCategory(rs);
                    }
                }
            }
        } catch (SQLException ex) {
            Main.logger.error("Database error", ex);
        }
        return null;
    }

    /**
     * Checks - this category last or not in recursive structure of categories
     *
     * @param category category to be checked
     * @return true if category the last (or on database error), false in other way
     */
    public boolean isDeepestCategory(DtoShopCategory category) {
        // True when no category names this one as parent; a database error also gives true.
        boolean result = true;
        try (Connection conn = TerminalDatabase.getConnection()) {
            try (PreparedStatement pstmtSelectChildCategories = conn.prepareStatement(
                    "select count(1) from shop_categories sc where sc.parent_id=?")) {
                pstmtSelectChildCategories.setString(1, category.getId());
                try (ResultSet rs = pstmtSelectChildCategories.executeQuery()) {
                    if (rs.next()) {
                        result = (rs.getInt(1) == 0);
                    }
                }
            }
        } catch (SQLException ex) {
            Main.logger.error("Database error", ex);
        }
        return result;
    }

	public String getMerchantName() {
		// Empty string when any part of the merchant info is missing.
		return merchantInfo != null && merchantInfo.result != null && merchantInfo.result.name != null ? merchantInfo.result.name : "";
	}

	public String getShopName() {
		// Empty string when the shop info or its result is missing.
		return shopInfoResponse != null && shopInfoResponse.result != null ? shopInfoResponse.getShopInfo().title : "";
	}

}
