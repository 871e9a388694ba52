package net.garvetra.tso.core;

import com.google.gson.Gson;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.Utils;
import net.garvetra.tso.config.jaxb.main.XmlShelfCellConfig;
import net.garvetra.tso.config.jaxb.main.XmlShelfConfig;
import net.garvetra.tso.config.jaxb.main.XmlVendingConfig;
import net.garvetra.tso.core.server.req.LogDeviceRequest;
import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.dto.ItemsSet;
import net.garvetra.tso.dto.VendingCellStatus;
import net.garvetra.tso.hw.DeviceNotFoundException;
import net.garvetra.tso.hw.vending.BoxDispenser;
import net.garvetra.tso.hw.vending.ItemDispenseException;
import net.garvetra.tso.hw.vending.VendingDispenser;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.screens.VendingCellScreen;
import net.garvetra.tso.ui.screens.context.PayBasketContext;
import net.garvetra.tso.ui.screens.context.PaymentContext;
import net.garvetra.tso.ui.screens.context.QuickBuyContext;
import net.garvetra.tso.ui.screens.models.basket.items.AbstractShopBasketItem;
import net.garvetra.tso.ui.screens.models.basket.items.ShopBasketItem;
import net.garvetra.tso.utils.HexUtils;

public class VendingManager implements AppModule {
	
	/**
	 * Kind of hardware behind a dispenser slot, decided by driver class in getDispenserType and by
	 * each driver's getType during dispensing; also the keys of the per-type progress totals.
	 */
	public static enum DispenserType {
		SPIRALS,
		BOXES
	}
	/**
	 * One entry per vending device, set from PosConfiguration in startModule; the list index is
	 * the device number that every device argument here and the dispensers list use. Stays null
	 * until startModule runs.
	 */
	private List<XmlVendingConfig> config;
	@UiAutowire(requiredOnStart = false)
	private ShopManager shopManager;
	@UiAutowire(requiredOnStart = false)
	private CoffeeMaker coffeeMaker;
	@UiAutowire
	private PosConfiguration configuration;
	@UiAutowire(requiredOnStart = false)
	private ServerNotificator serverNotificator;
	
	/**
	 * Expiry-blocking thread; started only when vending is enabled, interrupted in stopModule.
	 */
	private Thread timeBlockThread;
	
	/**
	 * Same length and order as config once startModule has run with vending enabled, empty
	 * otherwise; a slot is null when its config entry is disabled or the device wasn't detected,
	 * so lookups must allow null.
	 */
	private List<VendingDispenser> dispensers = new ArrayList<>();
	/**
	 * Thread of the last sale; dispenseItems refuses to start another while this one is alive.
	 */
	private DispenserThread dispenserThread;

	//PUBLIC STUFF

	@Override
	public void preStartModule() {
	}

	@Override
	public void startModule() throws ConfigurationException {
		// Config is read here, so it stays null when startModule never runs and the null checks in
		// other methods fall back to their defaults.
		config = configuration.getVending();
		if (config != null 
				&& !config.isEmpty()
				&& isVendingEnabled()) {
			// Blocking and unblocking of shop items runs before any driver opens, so it reflects
			// the database even when some devices are absent.
			recalcVendingItems();
			
			timeBlockThread = new TimeBlockThread();
			timeBlockThread.start();
			
			for (int i=0; i<config.size(); i++) {
				XmlVendingConfig cfg = config.get(i);
				// keep dispenser indexes aligned with config indexes
				dispensers.add(null);
				if (cfg.isEnabled()) {
					try {
						@SuppressWarnings("unchecked")
						Class<VendingDispenser> clazz = (Class<VendingDispenser>) Class.forName("net.garvetra.tso.hw.vending.drivers."+cfg.getDriverClassName());
						dispensers.set(i, clazz.getConstructor(XmlVendingConfig.class).newInstance(cfg));
						// open may throw DeviceNotFoundException, which only nulls this slot; the
						// loop then goes on to the next device.
						dispensers.get(i).open();
					} catch (DeviceNotFoundException e) {
						dispensers.set(i, null);
						// It is normal, if dispenser hasn't connected by some other reason
						Main.logger.warn("Vending dispenser "+cfg.getDriverClassName()+" wan't detected", e);
					} catch (Exception e) {
						// Any other failure, from reflection or from open, aborts the whole module
						// start; slots filled earlier in the loop keep their drivers.
						throw new ConfigurationException("Error instantiating dispenser driver", e);
					}
				}
			}		
		}
	}
	
	/**
	 * Rebuilds shop_items.vend_blocked from the cells: every item is blocked first, then each
	 * offer that still has a sellable unit in some cell is unblocked. Does nothing without config.
	 */
	public void recalcVendingItems() {
		if (config == null) {
			return;
		}
		try (Connection c = TerminalDatabase.getConnection()) {
			try (Statement stmt = c.createStatement()) {
				// Blocking everything first is what leaves offers that no longer sit in any cell
				// blocked; it also runs in the snek-board mode that returns early below.
				stmt.executeUpdate("update shop_items set vend_blocked=true");
			}
			
			List<String> availableOffers = new ArrayList<>();
			// The nested select finds, per cell and offer, the highest item_order_id among expired
			// rows, and the VALUES(0) branch makes it 0 when none expired. A row counts only above
			// that mark: with order ids 1, 2, 3 in a cell and row 2 expired, only row 3 can make
			// the offer available, and only when it is itself unexpired and the cell is not
			// faulty.
			try (PreparedStatement pstmt = c.prepareStatement("select distinct offer_id from vending_cells vc where malfunction = false and (block_after is null or block_after > now()) "
					+ "AND ITEM_ORDER_ID > ("
					+ "	SELECT max(item_order_id) FROM ("
					+ "	SELECT ITEM_ORDER_ID "
					+ "	FROM VENDING_CELLS "
					+ "	WHERE offer_id = vc.OFFER_ID AND block_after < now() "
					+ "	AND DEVICE_NUMBER = vc.DEVICE_NUMBER and SHELF_NUMBER = vc.SHELF_NUMBER AND CELL_NUMBER = vc.CELL_NUMBER"
					+ "	UNION "
					+ "	SELECT * FROM (VALUES(0))"
					+ "	)"
					+ ")"
					)) {
				try (ResultSet rs = pstmt.executeQuery()) {
					while (rs.next()) {
						availableOffers.add( rs.getString(1));
					}
				}
			}
			if (isSnekBoardUsed()) {
				// в режиме змеёвок товары здесь не разблокируются
				return;
			}
			//разблокировать те товары, которые привязаны к ячейкам
			try (PreparedStatement pstmt = c.prepareStatement("update shop_items set vend_blocked=false where offer_id=?")) {
				for (String o : availableOffers) {
					pstmt.setString(1, o);
					pstmt.executeUpdate();
				}
			} 
		} catch (SQLException e) {
			Main.logger.error("Error re-calculating available shop items for vending", e);
		}
	}
	/**
	 * True only when config has at least one entry marked enabled; whether its device was detected
	 * does not matter.
	 */
	public boolean isVendingEnabled() {
		boolean isEnabled=false;
		if (config != null 
				&& !config.isEmpty()
				) {
			
			for (XmlVendingConfig cfg: config){
				if (cfg.isEnabled()) {
					isEnabled=true;
					break;
				}
			}
		}
		return config != null && isEnabled;
	}	
	@Override
	public void stopModule() {
		// Each close error is swallowed so one failing driver stops neither the others from
		// closing nor the thread from being interrupted.
		for (VendingDispenser d : dispensers) {
			if (d != null) {
				try {
					d.close();
				} catch (Exception e) {
				}
			}
		}
		// The interrupt ends TimeBlockThread's loop, at its sleep or at the next loop check.
		if (timeBlockThread != null && timeBlockThread.isAlive()) {
			timeBlockThread.interrupt();
		}
	}


	/**
	 * Counts configured devices, enabled or not, so indexes below this count may still hit null
	 * dispenser slots.
	 */
	public int getDevicesCount() {
		return (config == null) ? 0 : config.size(); 
	}
	/**
	 * Null when no drivers were set up, when the slot is null, or for a driver of neither type; an
	 * n past the list end throws IndexOutOfBoundsException.
	 */
	public DispenserType getDispenserType(int n) {
		if (dispensers.size()==0) {
			return null;
		}
		if (dispensers.get(n) instanceof net.garvetra.tso.hw.vending.BoxDispenser)
			return DispenserType.BOXES;
		else if (dispensers.get(n) instanceof net.garvetra.tso.hw.vending.VendingDispenser.SpiralDispense)
			return DispenserType.SPIRALS;
		else
			return null;
	}
	/**
	 * Only spiral dispensers can report a lift; a null slot fails the instanceof test and gives
	 * false.
	 */
	public boolean dispenserHasLift(int n) {
		return (dispensers.get(n) instanceof net.garvetra.tso.hw.vending.VendingDispenser.SpiralDispense)
				&& ((net.garvetra.tso.hw.vending.VendingDispenser.SpiralDispense)dispensers.get(n)).hasLift();
	}
	/**
	 * Does nothing for box or missing dispensers; IOException comes from the spiral driver.
	 */
	public void repositionLift(int device, int level) throws IOException {
		VendingDispenser d = dispensers.get(device);
		if (! (d instanceof VendingDispenser.SpiralDispense)) {
			return;
		}
		((VendingDispenser.SpiralDispense)d).repositionLift(level);
	}
	

	/**
	 * Matches the shelf by its configured pos, not by list index, and returns that shelf's width;
	 * 0 when no shelf has that pos. Needs config loaded.
	 */
	public int getCellsInShelfCount(int deviceId, int shelf) {
		for (XmlShelfConfig xmlShelf : config.get(deviceId).getShelves()) {
			if (xmlShelf.getPos() == shelf) {
				return xmlShelf.getWidth();
			}
		}
		return 0;
	}
	

	/**
	 * Total number of cells over all shelves of the device, counted from the shelves' cell lists.
	 */
	public int getBoxesCount(int nDevice) {
		int nBoxes = 0;
		for (XmlShelfConfig xmlShelf : config.get(nDevice).getShelves()) {
			nBoxes += xmlShelf.getCells().size();
		}
				
		return nBoxes;
	}
	/**
	 * n is a flat index over all cells, counted shelf by shelf in config order: with shelves of 3
	 * and 4 cells, n = 4 is the second cell of the second shelf. Null when n is past the last
	 * cell.
	 */
	public String getBoxNumber(int nDevice, int n) {
		int i =0;
		for (XmlShelfConfig xmlShelf : config.get(nDevice).getShelves()) {
			if (xmlShelf.getCells()!=null)
				for (XmlShelfCellConfig xmlCell : xmlShelf.getCells()) {
					if (i == n )
						return xmlCell.getNum();
					i++;
				}		
		}
		return null;
	}
	/**
	 * Reverse of getBoxNumber over every device: the first cell whose configured num equals num
	 * gives its device index, shelf pos and cell pos. num must be non-null; null when nothing
	 * matches.
	 */
	public ItemPosition getBoxItemPosition(String num) {
		for (int nDevice=0; nDevice < config.size(); nDevice++)
			if (config.get(nDevice).getShelves()!=null) {
				for (XmlShelfConfig xmlShelf : config.get(nDevice).getShelves()) {
					if (xmlShelf.getCells()!=null) {
						for (XmlShelfCellConfig xmlCell : xmlShelf.getCells()) 
							if (xmlCell.getNum() != null 
								&& num.equals(xmlCell.getNum() )) {
								return new ItemPosition(nDevice,xmlShelf.getPos(),xmlCell.getPos());
							}	
					}
				}
			}
			
		return null;
	}

	/**
	 * 0 when config isn't loaded or the shelf or cell isn't configured.
	 */
	public int getCellCapacity(int device, int shelf, int cell) {
		if (config==null)
			return 0;
		XmlShelfConfig xmlShelf = config.get(device).getShelf(shelf);
		if (xmlShelf==null)
			return 0;
		XmlShelfCellConfig xmlCell = xmlShelf.getCell(cell);
		if (xmlCell == null)
			return 0;
		return xmlCell.getCapacity();
	}
	
	/**
	 * Status comes from the cell's newest row only, checked in this order: malfunction, expired
	 * block_after, cnt reaching the configured capacity, cnt at or below zero, else non-empty.
	 * Null for an unconfigured cell; EMPTY when the cell has no rows or the query fails.
	 */
	public VendingCellStatus getCellStatus(int device, int shelf, int cell) {
		if (config==null)
			return null;
		XmlShelfConfig xmlShelf = config.get(device).getShelf(shelf);
		if (xmlShelf==null)
			return null;
		XmlShelfCellConfig xmlCell = xmlShelf.getCell(cell);
		if (xmlCell == null)
			return null;
		
		try (Connection c = TerminalDatabase.getConnection();
				PreparedStatement pstmt = c.prepareStatement("select cnt, malfunction, block_after from vending_cells vc where device_number=? and shelf_number = ? and cell_number = ? and item_order_id = ("
						+ "select max(item_order_id) from vending_cells "
						+ "	where device_number = vc.device_number and shelf_number = vc.shelf_number and cell_number = vc.cell_number )");
				) {
			pstmt.setInt(1, device);
			pstmt.setInt(2, shelf);
			pstmt.setInt(3, cell);
			try (ResultSet rs = pstmt.executeQuery()) {
				if (rs.next()) {
					if (rs.getBoolean(2)) {
						return VendingCellStatus.MALFUNCTION;
					} else if (rs.getTimestamp(3) != null 
							&& rs.getTimestamp(3).getTime() < (new Date()).getTime()) {
						return VendingCellStatus.BLOCKED;
					} else if (rs.getInt(1) >= xmlCell.getCapacity()) {
						return VendingCellStatus.MAX_ITEMS;
					} else if (rs.getInt(1) <= 0) {
						return VendingCellStatus.EMPTY;
					} else {
						return VendingCellStatus.NON_EMPTY;
					}
				}
			}
		} catch (SQLException e) {
			Main.logger.error("Error fetchin cell status", e);
		}

		return VendingCellStatus.EMPTY;
	}
	/**
	 * Fixed value, not read from the config.
	 */
	public int getMaxCellsInShelf() {
		return 12;
	}
	/**
	 * Shelf looked up with shelfNumber as given; 0 when getShelf yields none.
	 */
	public int getCellsNumber(int device,int shelfNumber) {
		XmlShelfConfig cfg=config.get(device).getShelf(shelfNumber);
		if (cfg==null)
			return 0;
		else
			return cfg.getWidth();
	}
	/**
	 * 0 when config isn't loaded or the device has no shelf list.
	 */
	public int getShelvesCount(int device) {
		return (config == null || config.get(device).getShelves() == null) ? 0 : config.get(device).getShelves().size(); 
	}
	/**
	 * n is a list index; -1 for an out-of-range n or missing config, otherwise the configured pos
	 * of that shelf.
	 */
	public int getShelfPos(int device, int n) {
		if (config == null || config.get(device).getShelves() == null || n >= config.get(device).getShelves().size()) {
			return -1;
		}
		return config.get(device).getShelves().get(n).getPos();
	}

	/**
	 * Sums cnt per offer over unexpired rows; unlike the availability queries it ignores the
	 * malfunction flag and expired rows lower in the cell. Offers with no such rows are absent,
	 * and an SQL error leaves whatever was read before it.
	 */
	public Map<String, Integer> getActualCountOfItems() {
		Map<String, Integer> counts = new HashMap<>();
		try (Connection c = TerminalDatabase.getConnection();
			 PreparedStatement pstmt = c.prepareStatement("select offer_id, sum(cnt) from vending_cells where  (block_after is null or block_after > now()) group by offer_id");
			 ResultSet rs = pstmt.executeQuery();
				) {
			while (rs.next()) {
				counts.put(rs.getString(1), rs.getInt(2));
			}
		} catch (SQLException e) {
			Main.logger.error("SQL error", e);
		}
		return counts;
	}

	public DtoShopItem getCellOffer(int device, int shelf, int cell) {

		// Stays null when the cell has no rows, which tells no offer apart from any offer id.
		Integer offerId = null;
		try (Connection c = TerminalDatabase.getConnection();
			PreparedStatement pstmt = c.prepareStatement("select offer_id from vending_cells where device_number=? and shelf_number = ? and cell_number = ?");
				) {
			pstmt.setInt(1, device);
			pstmt.setInt(2, shelf);
			pstmt.setInt(3, cell);
			try (ResultSet rs = pstmt.executeQuery()) {
				// Takes the first row returned, with no order given; offer_id is read as an int
				// and turned back into a string for the shop lookup.
				if (rs.next()) {
					offerId = rs.getInt(1);
				} 
			}
		} catch (SQLException e) {
			Main.logger.error("Error fetching cell offer", e);
		}

		if (offerId == null) {
			return null;
		} else {
			return shopManager.getShopItem(Integer.toString(offerId));
		}

	}

	/**
	 * Same as setCellNumber with the arguments reordered.
	 */
	public void setItemNumber(String itemNumber, int device, int shelfNo, int cellNo) {
		setCellNumber(device, shelfNo, cellNo, itemNumber);
	}
	//check if the number of item exists in a database
	public boolean isItemNumberExists(String itemNumber) {
		// Relies on the -1 device sentinel of getCellPositionByCellNumber, so a query error reads
		// as not existing.
		return getCellPositionByCellNumber(itemNumber).getDevice() != -1;
	}
	
	//get the position of a cell containing an item by its number
	public ItemPosition getCellPositionByCellNumber(String cellNumber) {
		// Sentinel returned when no row matches or the query fails.
		ItemPosition itemPos = new ItemPosition(-1, -1, -1);
		
		try (Connection c = TerminalDatabase.getConnection();
			 PreparedStatement pstmt = c.prepareStatement("SELECT vcn.device_number, vcn.shelf_number, vcn.cell_number FROM PUBLIC.VENDING_CELL_NUMBER vcn "
					+ "WHERE vcn.SHOP_ITEM_NUMBER = ?")) {
			pstmt.setString(1, cellNumber);
			try (ResultSet rs = pstmt.executeQuery()) {
				if (rs.next()) {
					itemPos = new ItemPosition(rs.getInt(1), rs.getInt(2), rs.getInt(3));
				} 
			}
		} catch (SQLException e) {
			Main.logger.error("Error fetching cell offer", e);
		}
		return itemPos;
	}
	
	//to return an item from a database by a key
	//return two items by one query 
	public static class DtoItemWithProductCode {
		/**
		 * Offer of the matched cell, or null when no working, unexpired row was found.
		 */
		public DtoShopItem dsi;
		/**
		 * product_code of the matched row; may be null even when dsi is set.
		 */
		public String productCode;
	}
	
	/**
	 * Finds the cell bound to itemNumber, takes the first of its rows that isn't faulty or
	 * expired, and returns that row's product code with the cell's offer. The result object is
	 * never null; its fields carry the not-found case.
	 */
	public DtoItemWithProductCode getItemByItemNumber(String itemNumber) {
		// A null device marks no match; the shelf and cell defaults are then unused.
		Integer device = null;
		Integer shelf = 0;
		Integer cell = 0;
		String productCode = null;
		
		try (Connection c = TerminalDatabase.getConnection();
				PreparedStatement pstmt = c.prepareStatement("SELECT vc.device_number, vc.shelf_number, vc.cell_number, vc.PRODUCT_CODE "
																+ "FROM PUBLIC.VENDING_CELL_NUMBER vcn, PUBLIC.VENDING_CELLS vc "
																+ "WHERE vcn.SHOP_ITEM_NUMBER = ? "
																+ "AND vc.DEVICE_NUMBER = vcn.DEVICE_NUMBER "
																+ "AND vc.SHELF_NUMBER = vcn.SHELF_NUMBER "
																+ "AND vc.CELL_NUMBER = vcn.CELL_NUMBER "
																+ "and malfunction = false and (block_after is null or block_after > now()) ")) {
			pstmt.setString(1, itemNumber);
			try (ResultSet rs = pstmt.executeQuery()) {
				if (rs.next()) {
					device = rs.getInt(1);
					shelf = rs.getInt(2);
					cell = rs.getInt(3);
					productCode = rs.getString(4);
				}
			}
		} catch (SQLException e) {
			Main.logger.error("Error fetching cell offer", e);
		}
		
		DtoItemWithProductCode result = new DtoItemWithProductCode();
		result.productCode = productCode;
		// Goes through getCellOffer, so the offer comes from the first row of the cell in general,
		// not necessarily from the row whose product code was read.
		result.dsi = device == null ? null : getCellOffer(device, shelf, cell);
		return result;
	}
	
	/**
	 * Display number of a cell; "--" when there is no row, the stored number is null, or the query
	 * fails.
	 */
	public String getItemNumber(int deviceId, int shelf, int cell) {
		String itemNumber = "--";
		try (Connection c = TerminalDatabase.getConnection();
				PreparedStatement pstmt = c.prepareStatement("select shop_item_number from VENDING_CELL_NUMBER where device_number = ? and shelf_number = ? and cell_number = ?");
				) {
			pstmt.setInt(1, deviceId);
			pstmt.setInt(2, shelf);
			pstmt.setInt(3, cell);
			try (ResultSet rs = pstmt.executeQuery()) {
				if (rs.next()) {
					itemNumber = rs.getString(1);
				} 
			}
		} catch (SQLException e) {
			Main.logger.error("Error fetching cell offer", e);
		}
		
		if (itemNumber == null) {
			itemNumber = "--";
		}
		return itemNumber;
	}

	public BufferedImage getOfferImage(String offerId) {
		return shopManager.getItemPicture(offerId);
	}

	/**
	 * Adds cnt over every row of the cell, expired or faulty ones included; the SQL NULL sum of an
	 * empty cell reads as 0 through getInt.
	 */
	public int getCellQuantity(int device, int shelfNo, int cellNo) {
		
		try (Connection c = TerminalDatabase.getConnection();
			PreparedStatement pstmt = c.prepareStatement("select sum(cnt) from vending_cells where device_number=? and shelf_number = ? and cell_number = ?");
				) {
			pstmt.setInt(1, device);
			pstmt.setInt(2, shelfNo);
			pstmt.setInt(3, cellNo);
			try (ResultSet rs = pstmt.executeQuery()) {
				if (rs.next()) {
					return rs.getInt(1);
				} 
			}
		} catch (SQLException e) {
			Main.logger.error("Error fetching cell offer", e);
		}
		
		return 0;
	}

	/**
	 * Adds one unit by copying the cell's newest row with cnt 1 and item_order_id one higher, so
	 * offer, expiry, status and product code repeat the last unit. A cell with no rows gets
	 * nothing, since the select finds no source row.
	 */
	public void increaseCellQuantity(int device, int shelfNo, int cellNo) {
		try (Connection c = TerminalDatabase.getConnection();
			 PreparedStatement pstmt = c.prepareStatement("INSERT INTO VENDING_CELLS "
					+ "SELECT "
					+ "	DEVICE_NUMBER,"
					+ "	SHELF_NUMBER,"
					+ "	CELL_NUMBER,"
					+ "	OFFER_ID,"
					+ "	1,"
					+ "	BLOCK_AFTER,"
					+ "	PRODUCTION_DATE,"
					+ "	CELL_STATUS,"
					+ "	MALFUNCTION,"
					+ "	ITEM_ORDER_ID + 1,	PRODUCT_CODE "
					+ "FROM VENDING_CELLS "
					+ "WHERE device_number = ? and shelf_number = ? and cell_number = ? "
					+ "AND ITEM_ORDER_ID = "
					+ "	(SELECT max(ITEM_ORDER_ID) FROM VENDING_CELLS WHERE device_number = ? and shelf_number = ? and cell_number = ?)");
				) {
			pstmt.setInt(1, device);
			pstmt.setInt(2, shelfNo);
			pstmt.setInt(3, cellNo);
			pstmt.setInt(4, device);
			pstmt.setInt(5, shelfNo);
			pstmt.setInt(6, cellNo);
			
			pstmt.executeUpdate();
			c.commit();
		} catch (SQLException e) {
			Main.logger.error("Error updating cell count", e);
		}
	}

	/**
	 * Removes one unit by deleting the cell's newest row; a cell with no rows is left as it is.
	 * DispenserThread calls this after each successful dispense.
	 */
	public void decreaseCellQuantity(int device, int shelfNo, int cellNo) {
		try (Connection c = TerminalDatabase.getConnection();
			 PreparedStatement pstmt = c.prepareStatement("DELETE FROM VENDING_CELLS"
																	+ "	WHERE device_number = ? and shelf_number = ? and cell_number = ? "
																	+ "	AND ITEM_ORDER_ID = "
																	+ "		(SELECT max(ITEM_ORDER_ID) FROM VENDING_CELLS WHERE device_number = ? and shelf_number = ? and cell_number = ?) ");
				) {
			pstmt.setInt(1, device);
			pstmt.setInt(2, shelfNo);
			pstmt.setInt(3, cellNo);
			pstmt.setInt(4, device);
			pstmt.setInt(5, shelfNo);
			pstmt.setInt(6, cellNo);
			
			pstmt.executeUpdate();
			c.commit();
		} catch (SQLException e) {
			Main.logger.error("Error updating cell count", e);
		}
	}
	
	/**
	 * Writes n into cnt of every row of the cell, so a cell holding several rows sums to rows
	 * times n in getCellQuantity: 3 rows set to 2 give 6.
	 */
	public void setCellQuantity(int device, int shelfNo, int cellNo, int n) {
		try (Connection c = TerminalDatabase.getConnection();
				 PreparedStatement pstmt = c.prepareStatement("update vending_cells set cnt=? "
						+ " where device_number=? and shelf_number = ? and cell_number = ? ")) {
				pstmt.setInt(1, n);
				pstmt.setInt(2, device);
				pstmt.setInt(3, shelfNo);
				pstmt.setInt(4, cellNo);
				pstmt.executeUpdate();
				c.commit();
			} catch (SQLException e) {
				Main.logger.error("Error updating cell count", e);
			}	
	}

	/**
	 * block_after of the cell's newest row; null when that is unset, the cell has no rows or the
	 * query fails.
	 */
	public Date getCellExpireTime(int device, int shelf, int cell) {
		try (Connection c = TerminalDatabase.getConnection();
				PreparedStatement pstmt = c.prepareStatement("select block_after from vending_cells where device_number=? and shelf_number = ? and cell_number = ? and item_order_id = ("
						+ "select max(item_order_id) from vending_cells "
						+ "	where device_number=? and shelf_number = ? and cell_number = ?)");
				) {
			pstmt.setInt(1, device);
			pstmt.setInt(2, shelf);
			pstmt.setInt(3, cell);
			pstmt.setInt(4, device);
			pstmt.setInt(5, shelf);
			pstmt.setInt(6, cell);
			try (ResultSet rs = pstmt.executeQuery()) {
				if (rs.next()) {
					return (rs.getTimestamp(1) == null) ? null : new Date(rs.getTimestamp(1).getTime());
				} 
			}
		} catch (SQLException e) {
			Main.logger.error("Error fetching cell offer date", e);
		}
		return null;
	}
	/**
	 * One entry per row, newest first, keyed by item_order_id so removeItemsWithIndex can delete
	 * the picked ones.
	 */
	public List<VendingCellScreen.KeyDateItem> getAllDatesFromCell(int device, int shelf, int cell) {
		List<VendingCellScreen.KeyDateItem> list = new LinkedList<>();
		try (Connection c = TerminalDatabase.getConnection();
				PreparedStatement pstmt = c.prepareStatement("select item_order_id, block_after from vending_cells where device_number=? and shelf_number = ? and cell_number = ? order by item_order_id desc");
				) {
			pstmt.setInt(1, device);
			pstmt.setInt(2, shelf);
			pstmt.setInt(3, cell);
			try (ResultSet rs = pstmt.executeQuery()) {
				while (rs.next()) {
					list.add(new VendingCellScreen.KeyDateItem(rs.getInt(1), (rs.getTimestamp(2) == null) ? null : new Date(rs.getTimestamp(2).getTime())));
				} 
			}
		} catch (SQLException e) {
			Main.logger.error("Error fetching cell offer date", e);
		}
		return list;
	}
	/**
	 * Same list as getAllDatesFromCell, expired and faulty rows included.
	 */
	public List<VendingCellScreen.KeyDateItem> getActualListItems(int deviceId, int shelf, int cell) {
		return getAllDatesFromCell(deviceId, shelf, cell);
	}
	
	/**
	 * Replaces a cell's content: all its rows are deleted, then each entry of itemsForSaving
	 * becomes one row with cnt 1, its own expiry and item_order_id from 1 upward in list order, so
	 * the last entry becomes the newest unit. Production date and product code start null and
	 * malfunction false.
	 */
	public void setCellOffer(int device, int shelf, int cell, List<VendingCellScreen.CellItemWithExpiration> itemsForSaving, int quantity, Date expireTime) {
			
		try (Connection c = TerminalDatabase.getConnection();) {
			try (PreparedStatement pstmt = c.prepareStatement("delete from vending_cells where device_number=? and shelf_number = ? and cell_number = ?")) {
				pstmt.setInt(1, device);
				pstmt.setInt(2, shelf);
				pstmt.setInt(3, cell);
				pstmt.executeUpdate();
			}
			
			for (int i=0; i<itemsForSaving.size(); i++) {
				VendingCellScreen.CellItemWithExpiration cellItem = itemsForSaving.get(i);
				DtoShopItem dsi = cellItem.shopItem;
				// Eleven values in table column order: device, shelf, cell, offer_id, cnt,
				// block_after, production_date, cell_status, malfunction, item_order_id,
				// product_code.
				try (PreparedStatement pstmt = c.prepareStatement("insert into vending_cells values (?,?,?,?,?,?,?,?,?,?,?)")) {
					pstmt.setInt(1, device);
					pstmt.setInt(2, shelf);
					pstmt.setInt(3, cell);
					pstmt.setString(4, dsi.getOfferId());
					pstmt.setInt(5, 1);
					pstmt.setTimestamp(6, (cellItem.expirationDate == null) ? null : new Timestamp(cellItem.expirationDate.getTime()));
					pstmt.setTimestamp(7, null);
					pstmt.setInt(8, VendingCellStatus.NON_EMPTY.getCode());
					pstmt.setBoolean(9, false);
					pstmt.setInt(10, i+1);				
					pstmt.setString(11, null);
					pstmt.executeUpdate();
				}
			}
		} catch (SQLException e) {
			Main.logger.error("Error saving cell", e);
		}
	}
	
	/**
	 * Upsert of one cell's display number: an existing row is updated, otherwise one is inserted,
	 * so writes through this method leave at most one row per cell.
	 */
	public void setCellNumber(int device, int shelf, int cell, String itemNumber) {		
		try (Connection c = TerminalDatabase.getConnection();		
				 PreparedStatement pstmtInsert = c.prepareStatement("insert into VENDING_CELL_NUMBER values (?,?,?,?)");
				 PreparedStatement pstmtUpdate = c.prepareStatement("update VENDING_CELL_NUMBER set SHOP_ITEM_NUMBER=? where DEVICE_NUMBER = ? and SHELF_NUMBER = ? and CELL_NUMBER = ?");
				 PreparedStatement pstmtCheck = c.prepareStatement("select 1 from VENDING_CELL_NUMBER where DEVICE_NUMBER = ? and SHELF_NUMBER = ? and CELL_NUMBER = ?")) {
				pstmtCheck.setInt(1, device);
				pstmtCheck.setInt(2, shelf);
				pstmtCheck.setInt(3, cell);
				try (ResultSet rs = pstmtCheck.executeQuery();) {
					if (rs.next()) {
						pstmtUpdate.setString(1, itemNumber);
						pstmtUpdate.setInt(2, device);
						pstmtUpdate.setInt(3, shelf);
						pstmtUpdate.setInt(4, cell);
						pstmtUpdate.executeUpdate();
					} else {
						pstmtInsert.setInt(1, device);
						pstmtInsert.setInt(2, shelf);
						pstmtInsert.setInt(3, cell);				
						pstmtInsert.setString(4, itemNumber);
						pstmtInsert.executeUpdate();
					}
				
				}
		} catch (SQLException e) {
			Main.logger.error("Error saving cell", e);
		}
	}

	/**
	 * Keeps only each cell's first row (item_order_id 1) on the shelf and sets its cnt to 0, so
	 * the cells stay bound to their offer but count as empty.
	 */
	public void resetShelfQuantities(int device, int shelfNo) {
		try (Connection c = TerminalDatabase.getConnection();) {
			try (PreparedStatement pstmt = c.prepareStatement("delete from vending_cells where device_number=? and shelf_number=? and item_order_id != 1")) {
				pstmt.setInt(1, device);
				pstmt.setInt(2, shelfNo);
				pstmt.executeUpdate();
			}
			try (PreparedStatement pstmt = c.prepareStatement("update vending_cells set cnt=0 where device_number=? and shelf_number=?")) {
				pstmt.setInt(1, device);
				pstmt.setInt(2, shelfNo);
				pstmt.executeUpdate();
			}
		} catch (SQLException e) {
			Main.logger.error("Error updating shelf", e);
		}
	}

	/**
	 * Deletes every stock row of the shelf; the cells' numbers in VENDING_CELL_NUMBER stay.
	 */
	public void resetShelf(int device, int shelfNo) {
		try (Connection c = TerminalDatabase.getConnection();
				PreparedStatement pstmt = c.prepareStatement("delete from vending_cells where device_number=? and shelf_number=?")) {
			pstmt.setInt(1, device);
			pstmt.setInt(2, shelfNo);
			pstmt.executeUpdate();
		} catch (SQLException e) {
			Main.logger.error("Error updating shelf", e);
		}
	}

	/**
	 * Clears the device completely, both stock rows and cell numbers.
	 */
	public void resetAllShelves(int device) {
		try (Connection c = TerminalDatabase.getConnection();
				PreparedStatement pstmt = c.prepareStatement("delete from vending_cells where device_number=?");
				PreparedStatement pstmtNumbers = c.prepareStatement("delete from VENDING_CELL_NUMBER where device_number=?")) {
			pstmt.setInt(1, device);
			pstmt.executeUpdate();
			
			pstmtNumbers.setInt(1, device);
			pstmtNumbers.executeUpdate();
		} catch (SQLException e) {
			Main.logger.error("Error updating shelf", e);
		}

	}
	/**
	 * Deletes the given item_order_ids from one cell. items must hold at least one id; the list is
	 * written into the SQL text and its last comma swapped for the closing parenthesis, so ids 2
	 * and 5 give in (2, 5) .
	 */
	public void removeItemsWithIndex(Set<Integer> items, int deviceId, int shelf, int cell) {
		StringBuilder ids = new StringBuilder("delete from vending_cells where device_number=? and shelf_number=? and cell_number = ? and item_order_id in (");
		items.forEach(it -> ids.append(it.toString()).append(", "));
		ids.replace(ids.length()-2, ids.length()-1, ")");
		try (Connection c = TerminalDatabase.getConnection();
				PreparedStatement pstmt = c.prepareStatement(ids.toString())) {
			pstmt.setInt(1, deviceId);
			pstmt.setInt(2, shelf);
			pstmt.setInt(3, cell);
			pstmt.executeUpdate();
		} catch (SQLException e) {
			Main.logger.error("Error updating shelf", e);
		}
	}
	
	/**
	 * Units of an offer still sellable: cnt summed over working, unexpired rows above their cell's
	 * highest expired row for the offer, the rule recalcVendingItems uses. 0 for a null item, for
	 * no matching rows (the SQL NULL sum reads as 0) or on a query error.
	 */
	public int countAvailableItems(DtoShopItem item) {
		if (item == null) {
			return 0;
		}
		try (Connection c = TerminalDatabase.getConnection();
				PreparedStatement pstmt = c.prepareStatement(
						"SELECT sum(cnt) FROM VENDING_CELLS vc "						
						+"WHERE malfunction=FALSE and offer_id=? and (block_after is null or block_after > now()) "
						+"AND ITEM_ORDER_ID > ("
						+"	SELECT max(item_order_id) FROM ("
						+"	SELECT ITEM_ORDER_ID "
                          +"	FROM VENDING_CELLS "
                          +"	WHERE offer_id = vc.OFFER_ID AND block_after < now() "
                          +"	AND DEVICE_NUMBER = vc.DEVICE_NUMBER and SHELF_NUMBER = vc.SHELF_NUMBER AND CELL_NUMBER = vc.CELL_NUMBER "
                          +"	UNION "
                          +"	SELECT * FROM (VALUES(0)) "
                          +"	)"
                          +") " );
		) {
			pstmt.setString(1, item.getOfferId());
			try (ResultSet rs = pstmt.executeQuery()) {
				if (rs.next()) {
					return rs.getInt(1);
				} else {
					return 0;
				}
			}
			
		} catch (SQLException e) {
			Main.logger.error("SQL error", e);
		}
		return 0;
	}
	/**
	 * Counts a cell's stocked, working, unexpired rows of this offer (a row per unit) above its
	 * highest expired one, as countAvailableItems does; the rows of one position have their cnt
	 * added. SQLException goes to the caller.
	 */
	public Map<ItemPosition, Integer> findAllItemPositions(DtoShopItem item) throws SQLException {
		Map<ItemPosition, Integer> result = new HashMap<>();
		try (Connection c = TerminalDatabase.getConnection();
			PreparedStatement pstmt = c.prepareStatement(
					"select device_number, shelf_number, cell_number, cnt from vending_cells vc "
				+ " where cnt > 0 and malfunction=false and (block_after is null or block_after > now()) and offer_id=? and ITEM_ORDER_ID > (select coalesce(max(ITEM_ORDER_ID), 0) from vending_cells "
				+ "		WHERE DEVICE_NUMBER = vc.DEVICE_NUMBER "
				+ "	AND SHELF_NUMBER = vc.SHELF_NUMBER "
				+ "	AND CELL_NUMBER = vc.CELL_NUMBER AND OFFER_ID = vc.OFFER_ID AND block_after < now())"
					);
		) {
			pstmt.setString(1, item.getOfferId());
			try (ResultSet rs = pstmt.executeQuery()) {
				while (rs.next()) {
					ItemPosition pos = new ItemPosition(rs.getInt(1), rs.getInt(2), rs.getInt(3));
					// ItemPosition compares all three numbers in equals and hashCode, so rows of
					// one cell merge into one key.
					if (result.containsKey(pos)) {
						result.put(pos, result.get(pos) + rs.getInt(4));
					} else {
						result.put(pos, rs.getInt(4));
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * One position per cell bound to cellNumber whose newest row is stocked, working and
	 * unexpired; a cell whose newest row expired is left out even if older rows are not.
	 * dispenseItems treats each position as one unit.
	 */
	public List<ItemPosition> findAllItemPositionsByCellNumber(String cellNumber) throws SQLException {
		List<ItemPosition> result = new ArrayList<>();
		try (Connection c = TerminalDatabase.getConnection();
				PreparedStatement pstmt = c.prepareStatement(
						"select device_number, shelf_number, cell_number from VENDING_CELL_NUMBER vcn, vending_cells vc where "
						+ "	vcn.SHOP_ITEM_NUMBER = ? AND "
						+ "	vc.DEVICE_NUMBER = vcn.DEVICE_NUMBER AND vc.SHELF_NUMBER = vcn.SHELF_NUMBER and vc.CELL_NUMBER = VCN.CELL_NUMBER AND "
						+ "	cnt > 0 and malfunction=false and (block_after is null or block_after > now()) "
						+ "	and ITEM_ORDER_ID = (select max(ITEM_ORDER_ID) from vending_cells "
						+ "		WHERE DEVICE_NUMBER = vc.DEVICE_NUMBER "
						+ "		AND SHELF_NUMBER = vc.SHELF_NUMBER "
						+ "		AND CELL_NUMBER = vc.CELL_NUMBER)"
							);
			) {
				pstmt.setString(1, cellNumber);
				try (ResultSet rs = pstmt.executeQuery()) {
					while (rs.next()) {
						result.add(new ItemPosition(rs.getInt(1), rs.getInt(2), rs.getInt(3)));				
					}
				}
			}
			return result;
	}
	
	/**
	 * Flags every row of the cell, so the availability queries drop the whole cell, until
	 * setCellOffer rewrites it with the flag false.
	 */
	public void markCellAsMalfunction(int device, int shelf, int cell) throws SQLException {
		try (Connection c = TerminalDatabase.getConnection();
				PreparedStatement pstmt = c.prepareStatement("update vending_cells set malfunction=true where device_number=? and shelf_number = ? and cell_number = ?")) {
			pstmt.setInt(1, device);
			pstmt.setInt(2, shelf);
			pstmt.setInt(3, cell);
			pstmt.executeUpdate();			
		}		
	}

	/**
	 * Turns a payment context into the quantities to dispense: the shop lines of a basket, or the
	 * single item of a quick buy. Other basket lines and other context types add nothing, leaving
	 * the set empty.
	 */
	public ItemsSet countContextItems(PaymentContext context) {
		ItemsSet result  = new ItemsSet();
		if (context instanceof PayBasketContext) {
			for (AbstractShopBasketItem i : ((PayBasketContext)context).getItems()) {
				if (i instanceof ShopBasketItem) {
					result.addItem(((ShopBasketItem)i).getShopItem(), ((ShopBasketItem)i).getQuantity());
				}
			}
		} else if (context instanceof QuickBuyContext) {
			result.addItem(((QuickBuyContext)context).getItem(), ((QuickBuyContext)context).getQuantity());
		}		
		
		return result;
	}

	public String getCellProductCode(ItemPosition pos) {
		return getCellProductCode(pos.getDevice(), pos.getShelf(), pos.getCell());
	}
	
	/**
	 * Product code of whichever row of the cell the database returns first; null when the cell has
	 * no rows or on error.
	 */
	public String getCellProductCode(int device, int shelf, int cell) {
		try (Connection c = TerminalDatabase.getConnection();
				PreparedStatement pstmt = c.prepareStatement("select product_code from vending_cells where device_number=? and shelf_number = ? and cell_number = ?")) {
			pstmt.setInt(1, device);
			pstmt.setInt(2, shelf);
			pstmt.setInt(3, cell);
			try (ResultSet rs = pstmt.executeQuery()) {
				if (rs.next()) {
					return rs.getString(1);
				} else {
					return null;
				}
			}			
		} catch (SQLException e) {
			Main.logger.error("Database error", e);
		}
		return null;
	}
	
	/**
	 * Writes the code into every row of the cell.
	 */
	public void setCellProductCode(int device, int shelf, int cell, String code) {
		try (Connection c = TerminalDatabase.getConnection();
				PreparedStatement pstmt = c.prepareStatement("update vending_cells set product_code=? where device_number=? and shelf_number = ? and cell_number = ?")) {
			pstmt.setString(1, code);
			pstmt.setInt(2, device);
			pstmt.setInt(3, shelf);
			pstmt.setInt(4, cell);
			pstmt.executeUpdate();
		} catch (SQLException e) {
			Main.logger.error("Database error", e);
		}
	}
	
	/**
	 * Builds a hex string from a scanned mark: the text becomes bytes, is split into numbered
	 * fields, and fields 01 (14 digits) and 21 are encoded. In debug mode a fixed string is
	 * returned and mark is not read. Throws IllegalArgumentException when field 01 or 21 is
	 * missing or field 01 holds a non-digit.
	 */
	public static String parseProductMark(String mark) {
		
		if (PosConfiguration.isDebug()) {
			return "44 4d 03 42 36 15 2e 6c 41 32 41 57 41 58 30 59 46 54 48 38 52";
		}
		
		Main.logger.debug("Mark {}", mark);
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Each char is written as its low byte, except that a '<' opening the text <GS> is written
		// as the 0x1D separator byte; the length check keeps charAt(i+3) in range.
		for (int i=0; i<mark.length(); i++) {
			if (mark.charAt(i) =='<' 
					&& mark.length() - i >3
					&& mark.charAt(i+1) =='G'
					&& mark.charAt(i+2) == 'S'
					&& mark.charAt(i+3) =='>') {
				buf.write(0x1D);
			} else {
				buf.write(mark.charAt(i) & 0xFF);
			}
		}
		
		byte[] codeBytes = buf.toByteArray();
		Map<Integer, byte[]> tags = new HashMap<>();
		int p = 0;
		// Each field is two ASCII digits of tag followed by data: tag 01 takes exactly 14 bytes,
		// any other tag runs to the next 0x1D or the end, and one separator after the data is
		// skipped. For 01, 14 digits, 21ABC, 0x1D the map gets tag 1 with the 14 digits and tag 21
		// with ABC; a later field with the same tag replaces the earlier one.
		while (p < codeBytes.length && codeBytes.length - p >= 2) {			
			int tag = (codeBytes[p]-'0')*10+(codeBytes[p+1]-'0');
			p+=2;
			int len = -1;
			if (tag ==1) {
				// GTIN = 14 digits
				len = 14;
			}
			if (len == -1) {
				int i=p;
				for (; i<codeBytes.length; i++) {
					if (codeBytes[i] == 0x1D) {
						break;
					}					

				}
				len = i-p;
			}
			// If fewer than 14 bytes remain after tag 01, copyOfRange pads with zero bytes, which
			// the digit check below rejects as an incorrect GTIN.
			tags.put(tag, Arrays.copyOfRange(codeBytes, p, p+len));
			p+=len;
			if ( p < codeBytes.length && codeBytes[p] == 0x1d) {
				p++;
			}
		}
		byte[] gtinBytes = tags.get(1);
		if (gtinBytes == null) {
			throw new IllegalArgumentException("No GTIN in data matrix");
		}
		// Folds the decimal digits into a long; 14 digits stay far below Long.MAX_VALUE.
		long gtin = 0;
		for (int i=0; i<gtinBytes.length; i++) {
			gtin *=10;
			int n = gtinBytes[i]-'0';
			if (n <0 || n>9) {
				throw new IllegalArgumentException("Incorrect GTIN: "+new String(gtinBytes));
			}
			gtin += n;			
		}
		
		// The GTIN is written after the prefix as 12 hex digits, most significant first, from its
		// low 48 bits; any 14-digit value is below 2^48, so nothing is lost. A GTIN of 18 gives
		// 000000000012.
		StringBuilder result = new StringBuilder("444D");
		for (int i=0; i<24/2; i++) {
			int b = (int)((gtin >> (11-i)*4) & 0xF);
			result.append(HexUtils.toHexDigit(b));
		}

		byte[] sn = tags.get(21);
		if (sn == null) {
			throw new IllegalArgumentException("No SERIAL in data matrix");
		}
		// Each serial byte becomes two hex digits, high nibble first: the byte 0x41 gives 41.
		for (int i=0;i < sn.length; i++) {
			result.append(HexUtils.toHexDigit(sn[i]>>4 & 0xF));
			result.append(HexUtils.toHexDigit(sn[i] & 0xF));			
		}

		return result.toString();
	}
	
	/**
	 * Assigns a cell and product code to each unit in items, then hands items to a new
	 * DispenserThread. While a previous dispense is still running it only logs and returns, with
	 * no listener call. A database error for one item skips that item's placement while the others
	 * are still placed.
	 */
	public void dispenseItems(ItemDispenseListener listener, ItemsSet items, String orderNumber) {
		if (dispenserThread != null && dispenserThread.isAlive()) {
			Main.logger.error("Cannot dispence items while existing thread is active!!!");
			return;
		}
		// пройдём список рассчитанных товаров, для каждого найдём ячейки
		for ( Map.Entry<DtoShopItem, BigDecimal> e : items.getItemsSet()) {
			try {
				int n = e.getValue().intValue();
				if (e.getKey().getCellNumber() != null) {
					// ищем ячейку по cellNumber
					List<ItemPosition> positions = findAllItemPositionsByCellNumber(e.getKey().getCellNumber());
					// One unit per matching cell, in query order: with n = 3 and two cells found,
					// only two units get a position.
					for (int i=0; i<Math.min(n, positions.size()); i++) {
						// добавляем позиции и cellProductCode в этот список
						items.addItemPosition(e.getKey(), positions.get(i), getCellProductCode(positions.get(i)));
					}
				} else {
					// ищем ячейку по offerId
					Map<ItemPosition, Integer> positions = findAllItemPositions(e.getKey());

					// Round-robin over the cells holding the offer: each pass takes one unit from
					// every cell still stocked, dropping cells at 0, until n units are placed or
					// no cell remains. With n = 3 and cells A:1, B:5, the first pass takes A and
					// B, the second drops A and takes B. HashMap order decides which cell comes
					// first.
					Iterator<Map.Entry<ItemPosition, Integer>> it = null;
					while (n>0) {
						if (it == null) {
							it = positions.entrySet().iterator();
							if (! it.hasNext()) {
								// no more positions
								break;
							}
						}
						// End of a pass: a new iterator starts the next pass over the remaining
						// cells.
						if (! it.hasNext()) {
							it = null;
							continue;
						}
						Map.Entry<ItemPosition, Integer> pos = it.next();
						if (pos.getValue() <= 0) {
							it.remove();
							continue;
						}

						// добавляем позиции и cellProductCode в этот список
						items.addItemPosition(e.getKey(), pos.getKey(), getCellProductCode(pos.getKey()));
						pos.setValue(pos.getValue() - 1);
						n--;
					}
				}
			} catch (SQLException e1) {
				Main.logger.error("Database error, '"+e.getKey().getName()+"' skipped", e1);
			}
		}
		Main.logger.info("Dispensing: {}", items);
		dispenserThread = new DispenserThread(listener, items, orderNumber);
		dispenserThread.start();	
	}

	/**
	 * Dispenses one unit from the given cell on its own thread, without the busy check of
	 * dispenseItems and without changing the stored count.
	 */
	public void returnGoodsBack(ItemPosition position) {
		Main.logger.info("Dispensing back to: {}", position);

		DispenserComeBackThread dispenserThread = new DispenserComeBackThread(position);
		dispenserThread.start();

	}
	
	public void testCellDispense(int device, int shelf, int cell) throws ItemDispenseException {
		Main.logger.info("Testing item dispense for device {} shelf {}, cell {}", device, shelf, cell);
		if (dispensers.get(device) == null) {
			throw new ItemDispenseException("Device not ready");
		}
		dispensers.get(device).dispenseItem(shelf, cell);	
	}
	
	
	//INTERNAL STUFF
	
	public class DispenserComeBackThread extends Thread {
		private ItemPosition position;
		private ServerNotificator serverNotificator;
		public DispenserComeBackThread(ItemPosition position) {
			this.position = position;
			serverNotificator = Main.findService(ServerNotificator.class);
		}
		@Override
		public void run() {
			// An empty list means no drivers were set up, as when vending is disabled.
			if (dispensers.isEmpty()) {
				Main.logger.error("Cannot work, no dispencers");
				return;
			}
			try {
				dispensers.get(position.device).dispenseItem(position.shelf, position.cell);
			} catch (ItemDispenseException e) {
				Main.logger.error("Error dispensing come back", e);

				try {
					markCellAsMalfunction(position.device, position.shelf, position.cell);
				} catch (SQLException e1) {
					Main.logger.error("Error in updating DB ", e1);
				}

				CoffeeMaker.OrderDataNotice orderData = new CoffeeMaker.OrderDataNotice("", "", 0);
				String orderDataStr = new Gson().toJson(orderData);
				serverNotificator.addNotification(LogDeviceRequest.Source.vending,
						LogDeviceRequest.Event.warning_mode, LogDeviceRequest.Condition.error, orderDataStr);

			}
		}
	}
	
	/**
	 * Drives the hardware for one sale. errors starts as a copy of items and each unit that comes
	 * out is removed, so dispensingComplete, called from the finally block or the early return
	 * when a listener is set, receives what was not dispensed. The other listener calls go through
	 * SwingUtilities.invokeLater.
	 */
	public class DispenserThread extends Thread {
		private ItemsSet items;
		private ItemDispenseListener dispenserListener;
		private String orderNumber;
		
		public DispenserThread(ItemDispenseListener listener, ItemsSet items, String orderNumber) {
			this.items = items;
			this.dispenserListener = listener;
			this.orderNumber = orderNumber;
		}

		@Override
		public void run() {
			ItemsSet errors = new ItemsSet(items);
			if (dispensers.isEmpty()) {
				Main.logger.error("Cannot dispense items - no dispense");
				if (dispenserListener != null) {
					dispenserListener.dispensingComplete(errors);
				}				
				return;
			}
			// Per-item counters feed itemDispensing's n of total: the third of four units of an
			// item reports 3 and 4.
			Map<DtoShopItem, Integer> itemsTotals = new HashMap<>();
			Map<DtoShopItem, Integer> itemsProgress = new HashMap<>();
			Main.logger.info("Preparing for dispense following items:");
			for (Map.Entry<DtoShopItem, BigDecimal> e : items.getItemsSet()) {
				Main.logger.info(" {} ({} pcs)", e.getKey().getName(), e.getValue());
				itemsTotals.put(e.getKey(), e.getValue().intValue());
				itemsProgress.put(e.getKey(), 0);
			}
			// Units per dispenser type count only positions whose device slot holds a driver; they
			// set the percentages and the types beforeDispense is told about.
			Map<DispenserType, Integer> totals = new HashMap<>();
			Map<DispenserType, Integer> progress = new HashMap<>();
			for (DispenserType dt : DispenserType.values()) {
				totals.put(dt, 0);
				progress.put(dt, 0);
			}
			for (ItemsSet.DispensingItem item : items.getAll()) {
				ItemPosition pos = item.getPosition();
				if (pos == null) {
					continue;
				}
				VendingDispenser v = dispensers.get(pos.device);
				if (v != null) {
					totals.put(v.getType(), totals.get(v.getType())+1);
				}
			}
			ItemPosition lastPosition = null;
			try {
				final Set<DispenserType> usedDispensers = new HashSet<>();
				totals.entrySet().forEach(e -> {
					if (e.getValue() > 0) {
						usedDispensers.add(e.getKey());
					}
				});
				
				// Tells the UI which dispenser types will work and shows 0% for every type before
				// the first unit.
				SwingUtilities.invokeLater(() -> {
						dispenserListener.beforeDispense(usedDispensers);
						for ( Map.Entry<DispenserType, Integer> p : progress.entrySet()) {
							dispenserListener.dispensingProgress(p.getKey(), 0);
						}
				});
				for (ItemsSet.DispensingItem item : items.getAll()) {
					// Items coffeeMaker recognises as coffee get no dispenser call.
					if (coffeeMaker.isCoffee(item.getItem())) {
						Main.logger.debug("Item {} is coffee - no dispension", item.getItem().getName());
						continue;
					}
					ItemPosition pos = item.getPosition();
					XmlShelfCellConfig xmlShelfCell=null;
					final DtoShopItem _item = item.getItem();
					// Counted before the position check, so a unit with no position still advances
					// its item's counter.
					itemsProgress.put(_item, itemsProgress.get(_item)+1);
					try {
						if (pos == null) {
							// A unit with no position fails like a hardware error, but with pos
							// null the catch only logs it.
							throw new ItemDispenseException("No such items left!");
						} else {
							xmlShelfCell = config.get(pos.device).
									getShelf(pos.getShelf()).getCell(pos.getCell());
						}
						// Waits 500 ms before the first unit and whenever the device changes, 3000
						// ms between units from the same device.
						if (lastPosition == null || lastPosition.device != pos.device) {
							Thread.sleep(500);
						} else {
							Thread.sleep(3000);
						}
						final int _n = itemsProgress.get(_item);
						final int _total = itemsTotals.get(_item);

						// Percent done per type by integer division, with Math.max guarding a zero
						// total: 2 of 3 spiral units give 66.
						SwingUtilities.invokeLater(() -> {
							for ( Map.Entry<DispenserType, Integer> p : progress.entrySet()) {
										dispenserListener.dispensingProgress(p.getKey(), p.getValue() * 100 / Math.max(1, totals.get(p.getKey())));
							}
							dispenserListener.itemDispensing(_item, _n, _total, dispensers.get(pos.getDevice()).getType());
						});
						Main.logger.info("Dispensing '{}' from {}:{}:{}", item.getItem().getName(), pos.device, pos.shelf, pos.cell);
						Main.logger.debug("Last dispense position: {}", lastPosition);
						// Blocks until the driver returns; an ItemDispenseException here skips the
						// counter update, the stock decrement and the removal from errors.
						dispensers.get(pos.device).dispenseItem( pos.shelf, pos.cell);

						// Update counters
						progress.put(dispensers.get(pos.device).getType(), progress.get(dispensers.get(pos.device).getType()) + 1);
						final String _num = xmlShelfCell.getNum();

						SwingUtilities.invokeLater(() -> {
							for ( Map.Entry<DispenserType, Integer> p : progress.entrySet()) {
								dispenserListener.dispensingProgress(p.getKey(), p.getValue() * 100 / Math.max(1, totals.get(p.getKey())));
							}
							dispenserListener.itemDispensed(_item, dispensers.get(pos.device).getType(), _num, true);
						});
						
						// The stock row is removed only after a successful dispense; the unit then
						// leaves errors and its position becomes lastPosition for the next delay
						// choice.
						decreaseCellQuantity(pos.device, pos.shelf, pos.cell);
						errors.removeItem(item);
						lastPosition = pos;						
					} catch (ItemDispenseException e) {
						Main.logger.error("Error dispensing "+item.getItem().getName(), e);
						if (pos!= null) {
							// Flags the whole cell, reports the failed unit to the UI and queues a
							// server warning with the order number and offer id. An SQLException
							// from this call leaves the loop through the outer catch, so the
							// remaining units are not tried.
							markCellAsMalfunction(pos.device, pos.shelf, pos.cell);
							final String _num = xmlShelfCell.getNum();

							SwingUtilities.invokeLater(() -> {
								dispenserListener.itemDispensed(_item, dispensers.get(pos.device).getType(), _num, false);
							});
							//format json
							CoffeeMaker.OrderDataNotice orderData = new CoffeeMaker.OrderDataNotice(orderNumber, item.getItem().getOfferId(), 0);
							String orderDataStr = new Gson().toJson(orderData);
							serverNotificator.addNotification(LogDeviceRequest.Source.vending, LogDeviceRequest.Event.warning_mode, LogDeviceRequest.Condition.error, orderDataStr);

						}
					}
				}
				Main.logger.info("Item dispense was successfull");
			} catch (SQLException e) {
				Main.logger.error("SQL error while dispensing!", e);
			} catch (Exception e) {
				Main.logger.error("Unexpected exception while dispensing!", e);
			} finally {
				if (dispenserListener != null) {
					dispenserListener.dispensingComplete(errors);
				}
			}			
		}
		
	}
	
	/**
	 * Device index plus shelf and cell numbers of one cell. The outer class reads the fields
	 * directly; equals and hashCode use all three so positions work as HashMap keys in
	 * findAllItemPositions.
	 */
	public static class ItemPosition {
		private int device;
		private int shelf;
		private int cell;
		public ItemPosition(int device, int shelf, int cell) {
			this.device = device;
			this.shelf = shelf;
			this.cell = cell;
		}
		public int getDevice() {
			return device;
		}
		public int getShelf() {
			return shelf;
		}
		public int getCell() {
			return cell;
		}
		@Override
		public String toString() {
			return "ItemPosition [device=" + device + ", shelf=" + shelf + ", cell=" + cell + "]";
		}
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + cell;
			result = prime * result + device;
			result = prime * result + shelf;
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ItemPosition other = (ItemPosition) obj;
			if (cell != other.cell)
				return false;
			if (device != other.device)
				return false;
			if (shelf != other.shelf)
				return false;
			return true;
		}	
	}
	/**
	 * Reads configuration.getVending() directly rather than the config field; true when any device
	 * entry is flagged old.
	 */
	public boolean isOldVending() {
		for (XmlVendingConfig vending :configuration.getVending()) {
			if (vending.isOldVending() == true)
				return true;
		}
		return false;
	}

	/**
	 * True when at least one opened driver reports isSnekBoard, vending is enabled and no device
	 * is flagged old; recalcVendingItems then leaves every item blocked.
	 */
	public boolean isSnekBoardUsed() {
		for (VendingDispenser dispenser : dispensers) {
			if (dispenser != null && dispenser.isSnekBoard())
				return isVendingEnabled() && !isOldVending();
		}
		return false;
	}
	/**
	 * True when at least one opened driver does not report isSnekBoard and vending is enabled;
	 * with mixed drivers this and isSnekBoardUsed can both be true.
	 */
	public boolean isSoyuzBoardUsed() {
		for (VendingDispenser dispenser : dispensers) {
			if (dispenser != null && !dispenser.isSnekBoard())
				return isVendingEnabled();
		}
		return false;
	}
	/**
	 * These three mode flags come from the common vending settings, not from per-device config.
	 */
	public boolean isShowItemScreen() {
		return configuration.getConfig().getCommonVending().isShowItemScreen();
	}
	public boolean isShopWindowMode() {
		return configuration.getConfig().getCommonVending().isShopWindowMode();
	}
	public boolean isExtraShopWindowMode() {
		return configuration.getConfig().getCommonVending().isExtraShopWindowMode();
	}
	/**
	 * Distinct offer and item-number pairs, ordered by the number, for cells with at least one
	 * stocked, working, unexpired row; an offer in several numbered cells appears once per number.
	 */
	public List<Utils.Pair<String>> getItemsWithNumber() {
		List<Utils.Pair<String>> map = new ArrayList<>();
		try (Connection c = TerminalDatabase.getConnection();
			PreparedStatement pstmt = c.prepareStatement("SELECT DISTINCT vc.OFFER_ID, vcn.SHOP_ITEM_NUMBER FROM PUBLIC.VENDING_CELL_NUMBER vcn, PUBLIC.VENDING_CELLS vc "
																			+ "WHERE vcn.SHOP_ITEM_NUMBER is not null AND vc.DEVICE_NUMBER = vcn.DEVICE_NUMBER "
																			+ "AND vc.SHELF_NUMBER = vcn.SHELF_NUMBER AND vc.CELL_NUMBER = vcn.CELL_NUMBER "
																			+ "AND cnt > 0 and malfunction=false and (block_after is null or block_after > now()) order by 2");			
			ResultSet rs = pstmt.executeQuery();
				) {
			while (rs.next()) {
				map.add(new Utils.Pair<>(rs.getString(1), rs.getString(2)));
			}
		} catch (SQLException e) {
			Main.logger.error("Error fetching cell offer", e);
		}
		return map;
	}
	/**
	 * Every 60 seconds sets vend_blocked on the offers whose newest row in some cell has expired.
	 * It only ever blocks; unblocking happens in recalcVendingItems. Runs as a daemon, so it does
	 * not keep the JVM alive.
	 */
	public class TimeBlockThread extends Thread {
		public TimeBlockThread() {
			setDaemon(true);
		}
		@Override
		public void run() {
			try {
				while (!isInterrupted()) {
					try (Connection c = TerminalDatabase.getConnection();) {
						List<String> blocks = new ArrayList<>();
						// The subquery picks the newest row per cell and offer; an offer is
						// blocked once one such row is past block_after, even if other cells still
						// hold it.
						try (Statement stmt = c.createStatement();
								ResultSet rs = stmt.executeQuery("select offer_id from vending_cells vc where ITEM_ORDER_ID = ("
										+ "select max(ITEM_ORDER_ID) from vending_cells  "											
										+ "		WHERE DEVICE_NUMBER = vc.DEVICE_NUMBER " 
										+ "AND SHELF_NUMBER = vc.SHELF_NUMBER " 
										+ "			AND CELL_NUMBER = vc.CELL_NUMBER " 
										+ "			AND OFFER_ID = vc.OFFER_ID " 
										+ ")"
										+ "		AND block_after is not null "
										+ "		AND block_after < now() GROUP BY offer_id ");) {
							while (rs.next()) {
								blocks.add(rs.getString(1));
							}
						}
						try (PreparedStatement pstmt =c.prepareStatement("update shop_items set vend_blocked=true where offer_id=?")) {
							for (String o : blocks) {
								pstmt.setString(1, o);
								pstmt.executeUpdate();
							}
						}
					} catch (SQLException e) {
						// An SQL error only skips this round; the sleep still runs and polling
						// goes on.
						Main.logger.error("SQL error in time block thread", e);
					}
					// Interrupting this sleep ends the thread through the catch below.
					Thread.sleep(60_000);
				}
			} catch (InterruptedException e) {

			}
			
		}
	} 
}
