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

public class ShopManager implements AppModule{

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
	 * Filled by String.format. For example, "mi", "42" and 0 give "mi_42_0.jpg".
	 */
	private final static String PICTURE_FILENAME_FORMAT = "%s_%s_%d.jpg";

	/**
	 * Values bind by the table's column order, not by name, so adding or reordering a shop_items
	 * column shifts every placeholder after it. The literal false sits between the sixteenth and
	 * seventeenth bound values.
	 */
	private final static String SQL_INSERT_SHOP_ITEM = "insert into shop_items values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,false,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	/**
	 * The id of the row to change binds last, after ratio.
	 */
	private final static String SQL_UPDATE_SHOP_ITEM = "update shop_items set offer_id=?, category_id=?, available=?, item_type=?,\"name\"=?, pictures=?, price=?, old_price=?, currency=?, vendor=?, description=?, conditions=?, pickup=?, delivery=?, local_delivery_cost=?, shop_yml_id=?, item_url=?, tax_id=?, faq_info=?, url_video_review=?, unit_id=?, weight=?, MICROWAVE_POWER=?, MICROWAVE_TIME=?, is_marked=?, gcode_channel=?, gcode_volume=?, gcode=?, is_free=?," +
			"quantity_min=?, quantity_max=?, ratio=? where id=?";	
	
	private final static String SQL_INSERT_HB_UNITS = "insert into hb_units values (?,?,?,?,?,?,?,?)";
	private final static String SQL_CHECK_HB_UNITS = "select * from hb_units where id=?";

	private final static String SHOP_ITEM_WITH_WEIGHT_COLUMNS = "si.id, si.offer_id, si.category_id, si.\"name\", si.pictures, si.price, "
			+ "si.old_price, si.currency, si.item_type, si.shop_yml_id, si.tax_id, si.weight, "
			+ "hbu.IS_WEIGHT_UNIT, hbu.TITLE_LANG_DATA, si.MICROWAVE_POWER, si.MICROWAVE_TIME, si.is_marked, si.gcode_channel, si.gcode_volume, si.gcode, si.is_free ";
	
	/**
	 * item_price is the item's own price plus one nested child's price times its quantity,
	 * counting only children with IS_QUANTITY_CHANGE true and QUANTITY_MIN above zero. For
	 * example, price 100 with a child priced 30 at quantity 2 gives 160. The UNION ALL with 0 and
	 * LIMIT 1 make the subquery yield 0 when no child matches.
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
	
	/**
	 * Same select as SHOP_ITEM_WITH_FULL_PRICE without the WHERE, so callers append their own
	 * filter after the hb_units join.
	 */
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
	
	private final static String SHOP_ITEM_DETAILS_WITH_SKU_COLUMNS = "si.id, si.offer_id, si.category_id, si.\"name\", si.pictures, si.price, "
			+ "si.old_price, si.currency, si.vendor, si.description, "
			+ "si.conditions, si.pickup, si.delivery, si.local_delivery_cost, si.item_type, si.shop_yml_id, si.item_url, "
			+ "si.tax_id, si.faq_info, si.url_video_review, "
			+ "sis.ID sku_id, sis.IS_DEFAULT, sis.PRICE sku_price, sis.ID_YML, si.weight, hbu.IS_WEIGHT_UNIT, hbu.title, si.MICROWAVE_POWER, si.MICROWAVE_TIME, is_marked, si.gcode_channel, si.gcode_volume, si.gcode, si.is_free, si.quantity_min, si.quantity_max, si.ratio ";

	private final static String SHOP_CATEGORY_COLUMNS = "sc.id, sc.\"name\", sc.parent_id, sc.shop_cat_id, sc.color, sc.show_in_catalog ";
	
	private final static String SQL_INSERT_NESTED_PRODUCT = "insert into shop_item_nested_products values (?,?,?,?,?,?,?,?,?,?,?,?,?)";
	private final static String SQL_DELETE_ALL_NESTED_PRODUCT = "delete from shop_item_nested_products where offer_parent_id=?";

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
	
	@UiAutowire (requiredOnStart = false)
	private LoyaltyManager loyaltyMan;
	
	private File picturesDir;

	private boolean serverLastModifyAskDisabled;
	
	private BufferedImage noImage;
	
	private ShopInfoResponse shopInfoResponse;      // information about shop
	
	private UserInfoResponse merchantInfo; // information about merchant

	private OnlineShopInfoResponse onlineShopInfo; // information about online shop
	
	private GetProfileListResponse profileList;
	
	private String onlineShopUrl = "https://www.shopfront.example/";
	
	private int profileId; // Going to be used in check request
	private int channelId; // Id of shop, used in several requests
	
	private Date serverShopLastUpdate;
	
	private CatalogUpdaterThread catalogUpdater;

	private String rootCategoryOriginalId;
	private String rootCategoryId;
	private DtoShopCategory rootCategory;
	
	/**
	 * Reserves the two progress steps that startModule advances with stepIt.
	 */
	@Override
	public void preStartModule() {
		if (progress != null) {
			progress.addSteps(2);
		}
	}
	
	@Override
	public void startModule() throws ConfigurationException {
		try {
			noImage = ImageIO.read(getClass().getResourceAsStream("/noimage.png"));
		} catch (IOException e) {
			throw new ConfigurationException("Image 'noimage.png' not found");
		}
		rootCategoryId = "root;";
		rootCategory = new DtoShopCategory(rootCategoryId, "", null, null, "");

		setPicturesDir(new File(Main.contentPath, "shop"));
		getPicturesDir().mkdirs();

		if (progress != null) {
			progress.setProgressText(this, TextResources.getString("progress.load_showcase"));
		}
		initShopInfo();
		boolean needShopUpdate = true;
		serverShopLastUpdate = null;
		// receiving check result from server
		try {
			// initShopInfo must run first. Channel and profile ids come from its response and are
			// used by every request below.
			channelId = shopInfoResponse.result.id; // Getting needed data
			profileId = shopInfoResponse.result.profile_id;
			
			GetTradePointRequest req = new GetTradePointRequest(shopInfoResponse.result.related_id);
			transactionManager.sendRequest(req);
			
			CatalogCheckResponse checkResp = (CatalogCheckResponse) transactionManager
					.sendRequest(new CatalogCheckRequest(channelId, profileId));
			// A false check result skips the last-update query and the offer download.
			// serverShopLastUpdate then stays null.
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
			// With no online shop data, onlineShopUrl keeps its field default.
			if(onlineShopInfo!=null && onlineShopInfo.result!=null) {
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
		
		// Runs after the URL is resolved so the helper receives the final onlineShopUrl.
		ShopInfoHelper.init(shopInfoResponse, onlineShopInfo, merchantInfo, profileList, onlineShopUrl);
		
		checkLastUpdateDate();
		
		checkMeasureUnits();
		
		// updating offers
		Map<String, List<PictureUrl>> offerPictures = new HashMap<String, List<PictureUrl>>();
		
		if (needShopUpdate && ! PosConfiguration.isLocalDB()) {
			needToUpdateShopOffers(offerPictures);
        }
		if (progress != null) {
			progress.stepIt();
		}

		if (offerPictures != null && ! offerPictures.isEmpty()) {
			updatePictures(offerPictures, false);
		}
		// Runs after the offer update so newly inserted rows also get the vend_blocked value.
		blockIfVending();
		if (progress != null) {
			progress.stepIt();
		}
		// The background updater is only started against a remote catalog, matching the update
		// condition above.
		if (! PosConfiguration.isLocalDB()) {
			catalogUpdater = new CatalogUpdaterThread();
			catalogUpdater.start();
		}
        // Progress is dropped once both reserved steps are used, so later code does not report
        // into the startup window.
        progress = null;
    }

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
	 * Logs a skip only when a stored 'shop' row exists, the server time is known, and the server
	 * time is not newer than the stored one. Database errors are logged and do not stop startup.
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
	 * Applies one flag to every row of shop_items. Vending mode or either trust-market account
	 * option blocks all items, otherwise all are unblocked. SQL errors are only logged.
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
	 * An SQL failure in the catalog update aborts startup. A format error is logged as a warning
	 * and startup goes on without writing a new update stamp.
	 */
	private void needToUpdateShopOffers(Map<String, List<PictureUrl>> offerPictures)
			throws ConfigurationException {
		try {
			updateShopOffers(offerPictures);
            try (Connection c = TerminalDatabase.getConnection()) {
            	try (Statement stmt = c.createStatement()){
            		// The 'shop' stamp is replaced by delete then insert, so at most one such row
            		// is written here.
            		stmt.executeUpdate("delete from last_updates where id='shop'");
            	}
            	try (PreparedStatement pstmt = c.prepareStatement("insert into last_updates values (?,?)")){
	            	pstmt.setString(1, "shop");
	            	// Falls back to the local clock when the server gave no last-update time.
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

}
