package net.garvetra.tso.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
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
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.SynchronousQueue;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.Utils;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.TransactionManager;
import net.garvetra.tso.core.server.req.GetUnitsRequest;
import net.garvetra.tso.core.server.resp.GetUnitsResponse;
import net.garvetra.tso.ui.annotations.UiAutowire;

public class ShopManager implements AppModule {

	public enum PictureResolution {
		medium("mi", 500, 400), high("hi", -1, -1);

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

	private static class ReCodingThread extends Thread {
		private BlockingQueue<RecodingTask> queue;

		public ReCodingThread(BlockingQueue<RecodingTask> queue) {
			this.queue = queue;
		}

		@Override
		public void run() {
			// Only an interrupt while waiting for a task ends the loop. Other failures are logged,
			// and the worker keeps serving the queue.
			while (true) {
				try {
					RecodingTask task;
					task = queue.take();
					task.run();
				} catch (InterruptedException e) {
					break;
				} catch (Exception e) {
					Main.logger.error("Unexpected exception in re-coding thread", e);
				}
			}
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

	@UiAutowire
	private ProgressWindow progress;

	@UiAutowire
	private TransactionManager transactionManager;

	@UiAutowire
	private PosConfiguration config;

	private boolean serverLastModifyAskDisabled;

	private int profileId;

	private int channelId;

	private Date serverShopLastUpdate;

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
							params.add(fu.id);
							params.add(fu.title);
							params.add(fu.slug);
							params.add(fu.title_lang_data);
							params.add(fu.description);
							params.add(fu.is_weight_unit);
							params.add(fu.code);
							params.add(fu.international_code);
							// The list order must match the column order of hb_units, which has 8
							// placeholders.
							for (int i = 0; i < params.size(); i++) {
								insertUnitsStatement.setObject(i + 1, params.get(i));
							}
							insertUnitsStatement.executeUpdate();
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}

	public String getShopLanguage() {
		return config.getMainLanguage();
	}

	public Date getLastTimeUpdate() {
		return serverShopLastUpdate;
	}

	public void refreshCatalog() throws ContentFormatException, ConfigurationException {
		Map<String, List<PictureUrl>> offerPictures = new HashMap<>();

		try {
			updateShopOffers(offerPictures);

			try (Connection connection = TerminalDatabase.getConnection()) {
				// Delete and then insert keeps a single 'shop' row in last_updates.
				try (Statement deleteStatement = connection.createStatement()) {
					deleteStatement.executeUpdate("delete from last_updates where id='shop'");
				}
				try (PreparedStatement insertStatement = connection.prepareStatement("insert into last_updates values (?,?)")) {
					insertStatement.setString(1, "shop");
					// Falls back to the current time when no server update time is known.
					insertStatement.setTimestamp(2, new Timestamp(serverShopLastUpdate == null ? new Date().getTime() : serverShopLastUpdate.getTime()));
					insertStatement.executeUpdate();
				}
			} catch (SQLException e) {
				Main.logger.error("Database error", e);
			}

		} catch (SQLException e) {
			throw new ConfigurationException("SQL error while updating shop catalog", e);
		}
		// Pictures are handled only after the catalog update and its timestamp. An SQL error from
		// updateShopOffers throws before this point.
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

	private void updatePictures(Map<String, List<PictureUrl>> offers, boolean force) {
		// SynchronousQueue has no capacity, so each put below blocks until a worker takes the
		// task; downloads pause while all workers are busy re-coding.
		BlockingQueue<RecodingTask> reCodingQueue = new SynchronousQueue<>();
		// Leaves one processor for the download loop but starts at least one worker; for example,
		// 4 processors give 3 workers.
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
					// The value is multiplied by 1000 to compare it with File.lastModified, which
					// is in milliseconds. A missing file reports 0, so it is always older.
					long lastModified = offer.getValue().get(0).lastModified * 1000;
					try {
						if (hiResFile.lastModified() < lastModified) {
							loadPicture(hiResFile, offer.getValue().get(i).url, force);
							modified = true;
							// The local time is set to the catalog's time, so the next run skips
							// this file unless the catalog reports a newer time.
							hiResFile.setLastModified(lastModified);
						}
						// The medium copy is rebuilt from the high one when the high one was
						// replaced or the medium file is missing.
						if (modified || !midResFile.exists()) {
							reCodingQueue.put(new RecodingTask(hiResFile, midResFile, PictureResolution.medium));
						}
					} catch (IOException e) {
						Main.logger.warn("Eror downloading image " + offer.getValue().get(i).url, e);
					}
					imagesProcessed++;
					// Progress text changes only when the whole percent changes; for example, 3 of
					// 7 images gives 42.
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
			// Runs on every exit, including the early return when there are no images.
			// Interrupting makes each worker's blocking take throw, which ends its loop, and join
			// waits for that.
			for (Thread t : threads) {
				try {
					t.interrupt();
					t.join();
				} catch (InterruptedException e) {
					// Restores the caller's interrupt flag while the remaining workers are still
					// interrupted and joined.
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	/**
	 * Returns true only when the file was written. It returns false when the file was skipped as
	 * recent, when the server answers 304, or when the url is null or empty.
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
			connection.setConnectTimeout(45000);
			connection.setReadTimeout(15000);
			connection.setRequestMethod("GET");
			// A missing file has lastModified 0, so it is requested without a condition.
			if (lastModified > 0) {
				connection.setRequestProperty("If-Modified-Since", Utils.formatRFC822Date(new Date(lastModified)));
			}
			connection.setDoInput(true);
			int respCode = connection.getResponseCode();
			if (respCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
				Main.logger.debug("Image {} not modified", localFile);
				return false;
			}

			lastModified = connection.getLastModified();
			// Server sends no Last-Modified header
			if (lastModified == 0) {
				serverLastModifyAskDisabled = true;
			}

			InputStream input = connection.getInputStream();
			try (FileOutputStream output = new FileOutputStream(localFile)) {
				byte[] buf = new byte[1024];
				int n;
				while ((n = input.read(buf)) > 0) {
					output.write(buf, 0, n);
				}
			}

			// The server's time is copied to the file so the next If-Modified-Since matches it.
			if (lastModified > 0) {
				localFile.setLastModified(lastModified);
			}

			Main.logger.debug("Image {} donwloaded", localFile);
			return true;
		}
		return false;
	}
}
