/*
 * Reads shop categories from the terminal database and re-encodes product images into smaller
 * copies. Each category query opens its own connection and joins shop_categories to shop_items by
 * id prefix. It keeps only categories that have at least one available item, and on an
 * SQLException it logs and returns an empty list or zero. A ReCodingThread takes RecodingTask jobs
 * from a blocking queue one at a time; each job reads an image, resizes it and writes it with an
 * ImageIO writer. stopModule interrupts the catalog updater thread and waits up to ten seconds for
 * it.
 */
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
import net.garvetra.tso.ui.UiUtils;

public class ShopManager implements AppModule {

	/**
	 * Класс, описывающий все разрешения, которые используются при сохранении изображений.
	 */
	public enum PictureResolution {
		/**
		 * The first argument becomes the prefix. high carries -1 for both dimensions, and
		 * RecodingTask passes that unchanged to UiUtils.resizeImage.
		 */
		low("lo", 250, 170), medium("mi", 500, 400), high("hi", -1, -1);

		/**
		 * Filled from the constructor parameter named suffix, so it holds "lo", "mi" or "hi".
		 */
		private String prefix;

		private int width;

		private int height;

		private PictureResolution(String suffix, int width, int height) {
			this.prefix = suffix;
			this.width = width;
			this.height = height;
		}

		/**
		 * @return the prefix
		 */
		public String getPrefix() {
			return prefix;
		}

		/**
		 * @return the width
		 */
		public int getWidth() {
			return width;
		}

		/**
		 * @return the height
		 */
		public int getHeight() {
			return height;
		}
	}

	/**
	 * Рекурсивная процедура, которая строит путь к категории
	 */
	private String calcCatPathJSON(Map<Integer, ShopCategoriesResponse.Category> catMap, ShopCategoriesResponse.Category c) throws ContentFormatException {
		// Builds the path from the root down, with each id followed by a semicolon. Example:
		// category 7 has parent 3 and 3 has parent_id 0, so the call for 3 returns "3;" and the
		// call for 7 returns "3;7;". A parent_id missing from catMap throws ContentFormatException
		// rather than cutting the path short.
		if (c.parent_id != 0) {
			ShopCategoriesResponse.Category p = catMap.get(c.parent_id);
			if (p == null) throw new ContentFormatException(String.format("Category %d referenced as parent for %d (%s) not found in XML", c.parent_id, c.id_yml, c.title));
			else return calcCatPathJSON(catMap, p) + c.id_yml + ";";
		} else return c.id_yml + ";";
	}

	@Override
	public void stopModule() {
		//Остановить Updater принудительно
		if (catalogUpdater != null && catalogUpdater.isAlive()) {                // если поток обновления запущен
			// Interrupt first so that a blocking call in the updater can exit. The join then
			// limits the wait, and if the thread is still alive after ten seconds stopModule
			// returns anyway.
			catalogUpdater.interrupt();
			try {
				catalogUpdater
						.join(10_000);    //ждем десять секунд после того, как вызвали interrupt, после этого идем дальше
			}
			catch (InterruptedException interrupt) {
				// Restores the interrupt flag that join cleared, so the caller can still see that
				// it was interrupted.
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * stopModule does nothing while this is null or the thread is not alive.
	 */
	private CatalogUpdaterThread catalogUpdater;

	private static class ReCodingThread extends Thread {

		private BlockingQueue<RecodingTask> queue;

		public ReCodingThread(BlockingQueue<RecodingTask> queue) {
			this.queue = queue;
		}

		@Override
		public void run() {
			// The loop ends only when take is interrupted. Any other exception from a task is
			// logged and the thread moves on to the next task.
			while (true) {
				try {
					RecodingTask currentTask = queue.take();            //попытаемся снять следующую задачу из очереди
					currentTask.run();
				}
				//В присутствии Interrupt мы выстрелимся из блокирующего вызова take.
				//это значить надо прекращать работу
				catch (InterruptedException interruptExc) {
					return;
				}
				//Но если поперло во что-то серьезное, то продолжим работу дальше
				catch (Exception e) {
					Main.logger.error("Unexpected exception in re-coding thread", e);
				}
			}
		}

	}

	public static class RecodingTask implements Runnable {

		private File originalFile;

		private File destinationFile;

		private int desiredWidth;

		private int desiredHeight;

		private String format;

		/**
		 * Always writes JPEG. The width and height come straight from the enum, so high passes -1
		 * and -1.
		 */
		public RecodingTask(File original, File destination, PictureResolution resolution) {
			this.originalFile = original;
			this.destinationFile = destination;
			this.desiredWidth = resolution.width;
			this.desiredHeight = resolution.height;
			this.format = "JPEG";
		}

		/**
		 * format is an ImageIO format name; only "JPEG", in any letter case, gets the explicit
		 * quality setting below.
		 */
		public RecodingTask(File original, File destination, int widht, int height, String format) {
			this.originalFile = original;
			this.destinationFile = destination;
			this.desiredWidth = widht;
			this.desiredHeight = height;
			this.format = format;
		}

		@Override
		public void run() {
			try {
				BufferedImage fullImage = ImageIO.read(originalFile);
				//Проводим декодирование файла изображения
				try (FileOutputStream fileOut = new FileOutputStream(destinationFile)) {
					//и записываем в соответсвующий файл
					Iterator<ImageWriter> imgWriterIter = ImageIO.getImageWritersByFormatName(format);

					// Uses the first writer registered for the format. The destination stream is
					// already open at this point, so the file has been created even when this
					// throws; the IOException is caught below and logged.
					ImageWriter imageWriter = imgWriterIter.hasNext() ? imgWriterIter.next() : null;
					if (imageWriter == null) throw new IOException("Internal error: no " + format + " image writer");
					ImageWriteParam writeParam = imageWriter.getDefaultWriteParam();
					if (format.equalsIgnoreCase("JPEG")) {
						// ImageWriteParam throws IllegalStateException on setCompressionQuality
						// unless the mode is MODE_EXPLICIT, so this order is needed.
						writeParam.setCompressionMode(javax.imageio.ImageWriteParam.MODE_EXPLICIT);
						writeParam.setCompressionQuality(0.8f);
					}
					// The image stream closes before fileOut because of the nesting. The finally
					// block disposes of the writer even when write fails.
					try (ImageOutputStream imgOut = ImageIO.createImageOutputStream(fileOut)) {
						imageWriter.setOutput(imgOut);
						// The image is written without thumbnails or metadata, at the size
						// UiUtils.resizeImage returns.
						IIOImage image = new IIOImage(UiUtils.resizeImage(fullImage, desiredWidth, desiredHeight), null, null);
						imageWriter.write(null, image, writeParam);
					}
					finally {
						imageWriter.dispose();
					}
					Main.logger.debug("Picture {} decoded to size {}:{}", originalFile, desiredWidth, desiredHeight);
				}

			}
			catch (IOException e) {
				// Only IOException is handled here. Runtime exceptions reach ReCodingThread, which
				// logs them and keeps going.
				Main.logger.warn("Error re-coding image " + originalFile, e);
			}

		}
	}

	/**
	 * Column positions must match the select lists below: id, name, parent_id, shop_cat_id, color.
	 */
	private DtoShopCategory fetchShopCategory(ResultSet rs) throws SQLException {
		return new DtoShopCategory(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5));
	}

	/**
	 * Возвращает не нулл лист категорий верхнего уровня
	 */
	public List<DtoShopCategory> getAllTopLevelCategories() {
		ArrayList<DtoShopCategory> result = new ArrayList<>();
		// An item counts for a category when the item id begins with the category id; for example,
		// category "12" matches item "12001". Unlike getTopLevelCategories, vend_blocked items
		// still count here. distinct collapses the one row per matching item into one row per
		// category.
		String sql = "select distinct sc.id,  sc.\"name\", sc.parent_id, sc.shop_cat_id, sc.color "+
				" from shop_categories sc "+
				"join shop_items si on si.id like concat(sc.id,'%') "+
				" where sc.parent_id is null and si.available=true";
		try (Connection c = TerminalDatabase.getConnection();
			 PreparedStatement pstmtSelect = c.prepareStatement(sql);
			 ResultSet rs = pstmtSelect.executeQuery();) {
			while (rs.next()) result.add(fetchShopCategory(rs));
		}
		catch (SQLException e) {
			Main.logger.error("Database error", e);
		}
		return result;
	}


	/**
	 * Возвращает не нулл лист категорий верхнего уровня
	 */
	public List<DtoShopCategory> getTopLevelCategories() {
		ArrayList<DtoShopCategory> result = new ArrayList<>();
		// Same as getAllTopLevelCategories, except that a category whose only available items are
		// vend-blocked is left out.
		String sql = "select distinct sc.id,  sc.\"name\", sc.parent_id, sc.shop_cat_id, sc.color "+
				" from shop_categories sc "+
				"join shop_items si on si.id like concat(sc.id,'%') "+
				" where sc.parent_id is null and si.available=true and si.vend_blocked=false";
		try (Connection c = TerminalDatabase.getConnection();
			 PreparedStatement pstmtSelect = c.prepareStatement(sql);
			 ResultSet rs = pstmtSelect.executeQuery();) {
			while (rs.next()) result.add(fetchShopCategory(rs));
		}
		catch (SQLException e) {
			Main.logger.error("Database error", e);
		}
		return result;
	}

	/**
	 * Возвращает не нулл лист подкатегорий заданной категории
	 */
	public List<DtoShopCategory> getSubcategories(DtoShopCategory category) {
		ArrayList<DtoShopCategory> result = new ArrayList<>();
		String sql = "select distinct sc.id,  sc.\"name\", sc.parent_id, sc.shop_cat_id, sc.color "+
				" from shop_categories sc " +
				" join shop_items si on si.id like concat(sc.id,'%') "+
				" where sc.parent_id =? and si.available=true and si.vend_blocked=false";
		try (Connection c = TerminalDatabase.getConnection();
			 PreparedStatement pstmtSelect = c.prepareStatement(sql);) {
			// Children are found by comparing parent_id with the given category's id as a string.
			pstmtSelect.setString(1, category.getId());
			try (ResultSet rs = pstmtSelect.executeQuery()) {
				while (rs.next()) result.add(fetchShopCategory(rs));
			}
		}
		catch (SQLException e) {
			Main.logger.error("Database error", e);
		}
		return result;
	}

	/**
	 * Возвращает количество подкатегорий заданной категории
	 */
	public int getSubcategoriesCount(DtoShopCategory category) {
		ArrayList<DtoShopCategory> result = new ArrayList<>();
		// Counts the same distinct categories that getSubcategories returns for this category,
		// without fetching them.
		String sql = "select count(distinct sc.id) "+
				" from shop_categories sc "+
				" join shop_items si on si.id like concat(sc.id,'%') " +
				" where sc.parent_id =? and si.available=true and si.vend_blocked=false";
		try (Connection c = TerminalDatabase.getConnection();
			 PreparedStatement pstmtSelect = c.prepareStatement(sql);) {
			pstmtSelect.setString(1, category.getId());
			try (ResultSet rs = pstmtSelect.executeQuery()) {
				// count always returns one row, so the 0 below is reached only after a database
				// error.
				if (rs.next()) return rs.getInt(1);
			}
		}
		catch (SQLException e) {
			Main.logger.error("Database error", e);
		}
		return 0;
	}


	/**
	 *  Выборка все подкатегорий ввиде категорий
	 */
	public List<DtoShopCategory> getAllSubcategories(DtoShopCategory category) {
		ArrayList<DtoShopCategory> result = new ArrayList<>();
		// Like getSubcategories, but it does not filter on vend_blocked.
		String sql = "select distinct sc.id,  sc.\"name\", sc.parent_id, sc.shop_cat_id, sc.color "+
				" from shop_categories sc "+
				" join shop_items si on si.id like concat(sc.id,'%') " +
				" where sc.parent_id =? and si.available=true";
		try (Connection c = TerminalDatabase.getConnection();
			 PreparedStatement pstmtSelect = c.prepareStatement(sql);) {
			pstmtSelect.setString(1, category.getId());
			try (ResultSet rs = pstmtSelect.executeQuery()) {
				while (rs.next()) result.add(fetchShopCategory(rs));
			}
		}
		catch (SQLException e) {
			Main.logger.error("Database error", e);
		}
		return result;
	}

	/**
	 * Возвращает категории с тем же родителем, что и заданная категория
	 */
	public List<DtoShopCategory> getSiblingCategories(DtoShopCategory category) {
		ArrayList<DtoShopCategory> result = new ArrayList<>();
		String sql = "select distinct sc.id,  sc.\"name\", sc.parent_id, sc.shop_cat_id, sc.color "+
				" from shop_categories sc "+
				" join shop_items si on si.id like concat(sc.id,'%') " +
				" where " + (category.getParentId() == null ? "sc.parent_id is null" : "sc.parent_id =?") +
				" and si.available=true and si.vend_blocked=false";
		try (Connection c = TerminalDatabase.getConnection();
			 PreparedStatement pstmtSelect = c.prepareStatement(sql);) {
			// Siblings are looked up by parent, so the given category is in the result too. If
			// getParentId() is null, the top-level categories are returned.
			if (category.getParentId() != null) pstmtSelect.setString(1, category.getParentId());
			try (ResultSet rs = pstmtSelect.executeQuery()) {
				while (rs.next()) result.add(fetchShopCategory(rs));
			}
		}
		catch (SQLException e) {
			Main.logger.error("Database error", e);
		}
		return result;
	}



}
