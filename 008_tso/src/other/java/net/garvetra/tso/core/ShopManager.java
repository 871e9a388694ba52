/*
 * Keeps the terminal's local shop catalog and its offer pictures in step with the server. At
 * start-up it loads a placeholder image and fetches shop, merchant, channel and profile data. It
 * then compares the server's last catalog change with the 'shop' row in the local last_updates
 * table, and refills the catalog only when needed. Picture URLs gathered during that refill drive
 * updatePictures. That method downloads each full-size picture on the calling thread and passes
 * resize jobs to worker threads. serverLastModifyAskDisabled is state shared between picture
 * downloads.
 */
package net.garvetra.tso.core;

import java.awt.image.BufferedImage;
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
import javax.imageio.ImageIO;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.Utils;
import net.garvetra.tso.core.server.TransactionException;
import net.garvetra.tso.core.server.TransactionManager;
import net.garvetra.tso.core.server.req.CatalogCheckRequest;
import net.garvetra.tso.core.server.req.GetShopInfoRequest;
import net.garvetra.tso.core.server.req.GetShopLastUpdateRequest;
import net.garvetra.tso.core.server.req.GetTradePointRequest;
import net.garvetra.tso.core.server.req.GetUserInfoRequest;
import net.garvetra.tso.core.server.resp.CatalogCheckResponse;
import net.garvetra.tso.core.server.resp.ShopInfoResponse;
import net.garvetra.tso.core.server.resp.ShopLastUpdateResponse;
import net.garvetra.tso.core.server.resp.UserInfoResponse;

/**
 * Manages downloaded shop catalog ({@link net.garvetra.tso.core.TerminalDatabase}, {@link net.garvetra.tso.core.SearchManager}).
 * <p>
 * - Handles actual shop offers list updates
 */
public class ShopManager implements AppModule {

    /**
     * Worker that takes resize tasks from the shared queue and runs them one at a time. A failing
     * task is logged and the loop goes on, so one bad image does not stop the worker.
     */
    private static class ReCodingThread extends Thread {
        private BlockingQueue<RecodingTask> queue;

        public ReCodingThread(BlockingQueue<RecodingTask> queue) {
            this.queue = queue;
        }

        @Override
        public void run() {
            while (true) {
                try {
                    RecodingTask task = queue.take();
                    task.run();
                } catch (InterruptedException e) {
                    // Interruption is the only way out of the loop; updatePictures interrupts
                    // every worker in its finally block.
                    return;
                } catch (Exception e) {
                    Main.logger.error("Unexpected exception in re-coding thread", e);
                }
            }
        }
    }

    /**
     * lastModified is in seconds, because updatePictures multiplies it by 1000 before comparing it
     * with file times.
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
     * There are 24 placeholders and a literal false in the 22nd position, all bound by position,
     * so their order must match the table's column order.
     */
    private static final String SQL_INSERT_ITEM = "insert into shop_items " +
            "values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,false,?,?,?)";

    /**
     * Binds 23 column values in order, and the row id goes last as parameter 24.
     */
    private static final String SQL_UPDATE_ITEM = "update shop_items set " +
            "offer_id=?, category_id=?, available=?, item_type=?,\"name\"=?, " +
            "pictures=?, recommended=?,  price=?, old_price=?, currency=?, " +
            "buyers=?, votes_pros=?, votes_cons=?, popularity=?, vendor=?, " +
            "description=?, conditions=?, pickup=?, delivery=?, " +
            "local_delivery_cost=?, shop_yml_id=?, item_url=?, tax_id=? where id=?";

    /**
     * Prefix, offer key and picture index, so offer key "123" at index 0 in medium gives
     * "mi_123_0.jpg".
     */
    private static final String PICTURE_FILENAME_FORMAT = "%s_%s_%d.jpg";
    public enum PictureResolution {
        /**
         * Low and medium are resize targets of 250x170 and 500x400. High is the downloaded file
         * that both are re-encoded from; it is never a resize target here.
         */
        low("lo", 250, 170), medium("mi", 500, 400), high("hi", -1, -1);

        private String prefix;
        private int width;
        private int height;

        private PictureResolution(String prefix, int width, int height) {
            this.prefix = prefix;
            this.width = width;
            this.height = height;
        }

        public String getPrefix() { return prefix; }
        public int getWidth() { return width; }
        public int getHeight() { return height; }
    }

    public enum Sorting { price, popularity, relevance }

    private static final String SHOP_ITEM_COLUMNS = "si.id, si.offer_id, si.category_id, si.\"name\", si.pictures, " +
            "si.recommended, si.price, si.old_price, si.currency, si.buyers, si.votes_pros, si.votes_cons, " +
            "si.item_type, si.shop_yml_id, si.tax_id";
    private static final String SHOP_ITEM_DETAILS_COLUMNS = "id, offer_id, category_id, \"name\", pictures, " +
            "recommended, price, old_price, currency, buyers, votes_pros, votes_cons, vendor, description, " +
            "conditions, pickup, delivery, local_delivery_cost, item_type, shop_yml_id, item_url, tax_id ";
    private static final String SHOP_CATEGORY_COLUMNS = "sc.id,  sc.\"name\", sc.parent_id, sc.shop_cat_id, sc.color ";

    private ProgressWindow progress;
    private File picturesDir;
    /**
     * Becomes true once any picture response has no Last-Modified header. From then on loadPicture
     * skips files younger than 30 days. Nothing shown here resets it.
     */
    private boolean serverLastModifyAskDisabled;
    private BufferedImage noImage;

    private SearchManager searchManager;
    private TransactionManager transactionManager;
    private PosConfiguration config;
    private ShopInfoResponse shopInfoResponse;
    private UserInfoResponse merchantInfo;
    private VendingManager vendingManager;
    private int profileId;
    private int channelId;
    /**
     * Null when the catalog check fails or the server returns no date; otherwise the server time
     * converted from seconds.
     */
    private Date serverShopLastUpdate;

    private CatalogUpdaterThread catalogUpdater;


    /**
     * Reserves two progress steps, matching the two stepIt calls in startModule.
     */
    @Override
    public void preStartModule() {
        progress = Main.findService(ProgressWindow.class);
        if (progress != null) {
            progress.addSteps(2);
        }
        searchManager = Main.findService(SearchManager.class);
        config = Main.findService(PosConfiguration.class);
        transactionManager = Main.findService(TransactionManager.class);
        vendingManager = Main.findService(VendingManager.class);
    }

    @Override
    public void startModule() throws ConfigurationException {

        // A missing placeholder image stops start-up with a ConfigurationException.
        try {
            noImage = ImageIO.read(getClass().getResourceAsStream("/noimage.png"));
        } catch (IOException e) {
            throw new ConfigurationException("Image 'noimage.png' not found");
        }

        picturesDir = new File(Main.contentPath, "shop");
        picturesDir.mkdirs();

        if (progress != null) progress.setProgressText("Загружаю витрину магазина");

        try {
            // Any failure of these server calls aborts start-up, because each TransactionException
            // becomes a ConfigurationException.
            shopInfoResponse = (ShopInfoResponse) transactionManager.sendRequest(new GetShopInfoRequest(config.getShop().getId()));
        } catch (TransactionException e) {
            throw new ConfigurationException("Cannot get shop information", e);
        }
        try {
            merchantInfo = (UserInfoResponse) transactionManager.sendRequest(new GetUserInfoRequest());
        } catch (TransactionException e) {
            throw new ConfigurationException("Cannot get merchant information", e);
        }

        // Starts as true and becomes false when the server reports no catalog, or when the local
        // stamp is not older than the server's.
        boolean needShopUpdate = true;
        serverShopLastUpdate = null;
        try {
            ShopInfoResponse sir = (ShopInfoResponse) transactionManager.sendRequest(new GetShopInfoRequest(config.getShop().getId()));
            channelId = sir.result.id;
            profileId = sir.result.profile_id;
            // The response is discarded; only a failure matters, and it aborts start-up below.
            transactionManager.sendRequest(new GetTradePointRequest(sir.result.related_id));
            CatalogCheckResponse ccr = (CatalogCheckResponse) transactionManager.sendRequest(new CatalogCheckRequest(channelId, profileId));
            if (ccr.result) {
                ShopLastUpdateResponse slur = (ShopLastUpdateResponse) transactionManager.sendRequest(new GetShopLastUpdateRequest(channelId));
                if (slur.result != null) {
                    // The server sends seconds, so 1 500 000 000 becomes 1 500 000 000 000 ms.
                    serverShopLastUpdate = new Date(slur.result.longValue() * 1000L);
                    Main.logger.info("Last shop update at server: {}", serverShopLastUpdate);
                }
            } else {
                needShopUpdate = false;

            }
        } catch (TransactionException e) {
            throw new ConfigurationException("Cannot get shop contents information", e);
        }

        try {
            try (Connection c = TerminalDatabase.getConnection()) {
                try (Statement stmt = c.createStatement()) {
                    try (ResultSet rs = stmt.executeQuery("select last_update from last_updates where id='shop'")) {
                        if (rs.next()) {
                            // With no server date the update always runs. Equal times count as up
                            // to date and skip it.
                            if (serverShopLastUpdate != null && serverShopLastUpdate.getTime() <= rs.getTimestamp(1).getTime()) {
                                needShopUpdate = false;
                                Main.logger.info("Skipping shop update. Last update was at {}", new Date(rs.getTimestamp(1).getTime()));
                            }
                        }
                    }
                }
            }
        } catch (SQLException e) {
            Main.logger.error("Database error", e);
            // If the local stamp cannot be read, the catalog is refilled rather than trusted.
            needShopUpdate = true;
        }


        // Keyed by offer key; list positions become the picture index in file names.
        Map<String, List<PictureUrl>> offersImages = new HashMap<>();
        if (needShopUpdate) {
            try {
                // An SQL failure here aborts start-up. A format error is only logged, and the
                // stamp below is then not written, so the next start tries again.
                updateShopOffers(offersImages);
                try (Connection c = TerminalDatabase.getConnection()) {
                    try (Statement stmt = c.createStatement()) {
                        // Delete then insert keeps a single 'shop' row.
                        stmt.executeUpdate("delete from last_updates where id='shop'");
                    }
                    try (PreparedStatement pstmt = c.prepareStatement("insert into last_updates values (?,?)")) {
                        pstmt.setString(1, "shop");
                        // Without a server date, the local current time is stored.
                        pstmt.setTimestamp(2, new Timestamp((serverShopLastUpdate == null ? new Date() : serverShopLastUpdate).getTime()));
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
        if (progress != null) progress.stepIt();

        // Pictures are processed only when an update ran and collected entries.
        if (offersImages != null && !offersImages.isEmpty()) {
            updatePictures(offersImages, false);
        }

        // When vending is off, every item's vend_blocked flag is cleared.
        if (!vendingManager.isVendingEnabled()) {
            try (Connection c = TerminalDatabase.getConnection()) {
                try (Statement stmt = c.createStatement()) {
                    stmt.executeUpdate("update shop_items set vend_blocked=false");
                }
            } catch (SQLException e) {
                Main.logger.error("SQL error", e);
            }
        }
        if (progress != null) progress.stepIt();


        catalogUpdater = new CatalogUpdaterThread();
        catalogUpdater.start();

        // Dropping the window means later refreshCatalog calls report no progress.
        progress = null;
    }

    public String getShopLanguage() {
        return "ru";
    }

    public Date getLastTimeUpdate() {
        return serverShopLastUpdate;
    }

    /**
     * Refills the catalog unconditionally, with no timestamp comparison. It reuses the server date
     * read at start-up, since it is not fetched again here. A format error goes to the caller,
     * while an SQL error in the refill becomes a ConfigurationException.
     */
    public void refreshCatalog() throws ContentFormatException, ConfigurationException {
        Map<String, List<PictureUrl>> offersImages = new HashMap<>();
        try {
            updateShopOffers(offersImages);
            try (Connection c = TerminalDatabase.getConnection()) {
                try (Statement stmt = c.createStatement()) {
                    stmt.executeUpdate("delete from last_updates where id='shop'");
                }
                try (PreparedStatement pstmt = c.prepareStatement("insert into last_updates values (?,?)")) {
                    pstmt.setString(1, "shop");
                    pstmt.setTimestamp(2, new Timestamp((serverShopLastUpdate == null ? new Date() : serverShopLastUpdate).getTime()));
                    pstmt.executeUpdate();
                }
            } catch (SQLException e) {
                Main.logger.error("Database error", e);
            }
        } catch (SQLException e) {
            throw new ConfigurationException("SQL error while updating shop catalog", e);
        }

        if (offersImages != null && !offersImages.isEmpty()) {
            updatePictures(offersImages, false);
        }

    }

    public int getProfileId() {
        return profileId;
    }


    public int getChannelId() {
        return channelId;
    }

    /**
     * Starts one worker per core minus one, at least one, so 4 cores give 3 workers.
     * SynchronousQueue makes each put wait until a worker takes the task, so downloads never run
     * far ahead of resizing. force is passed to loadPicture to skip its age checks.
     */
    private void updatePictures(Map<String, List<PictureUrl>> offers, boolean force) {
        BlockingQueue<RecodingTask> reCodingQueue = new SynchronousQueue<RecodingTask>();
        int nThreads = Math.max(1, Runtime.getRuntime().availableProcessors() - 1);
        List<Thread> threads = new ArrayList<>();
        for (int i = 0; i < nThreads; ++i) {
            Thread t = new ReCodingThread(reCodingQueue);
            threads.add(t);
            t.start();
        }
        try {
            int prctg = 0;
            int totalImages = 0;
            int imagesProcessed = 0;
            for (List<PictureUrl> l : offers.values()) totalImages += l.size();
            // Returning here still runs the finally block, which stops the workers.
            if (totalImages == 0) return;
            if (progress != null) {
                progress.setProgressText("Обновление картинок витрины...0%");
            }
            for (Map.Entry<String, List<PictureUrl>> offer : offers.entrySet()) {
                if (offer.getValue().isEmpty()) continue;
                for (int i = 0; i < offer.getValue().size(); ++i) {
                    File hiResFile = new File(picturesDir,
                            String.format(PICTURE_FILENAME_FORMAT, PictureResolution.high.prefix, offer.getKey(), i));
                    File midResFile = new File(picturesDir,
                            String.format(PICTURE_FILENAME_FORMAT, PictureResolution.medium.prefix, offer.getKey(), i));
                    File lowResFile = new File(picturesDir,
                            String.format(PICTURE_FILENAME_FORMAT, PictureResolution.low.prefix, offer.getKey(), i));
                    boolean modified = false;
                    // A missing local file has lastModified 0, so it always qualifies for a
                    // download attempt.
                    long lastModified = offer.getValue().get(i).lastModified * 1000L;
                    try {
                        if (hiResFile.lastModified() < lastModified) {
                            modified = loadPicture(hiResFile, offer.getValue().get(i).url, force);
                            if (modified) {
                                // Stamping the offer's time makes the next run's comparison skip
                                // this file. This overrides the time loadPicture may have set.
                                hiResFile.setLastModified(lastModified);
                            }
                        }
                        // Derived sizes are rebuilt after a new download, or whenever the derived
                        // file is missing even if the full-size file did not change.
                        if (modified || !lowResFile.exists()) {
                            reCodingQueue.put(new RecodingTask(hiResFile, lowResFile, PictureResolution.low));
                        }
                        if (modified || !midResFile.exists()) {
                            reCodingQueue.put(new RecodingTask(hiResFile, midResFile, PictureResolution.medium));
                        }
                    } catch (IOException e) {
                        // A failed download is logged, but the picture still counts toward
                        // progress.
                        Main.logger.warn("Eror downloading image " + offer.getValue().get(i).url, e);
                    }
                    ++imagesProcessed;
                    // Integer percent, so 3 of 7 gives 42. The text changes only when the percent
                    // changes.
                    if (imagesProcessed * 100 / totalImages != prctg) {
                        prctg = imagesProcessed * 100 / totalImages;
                        if (progress != null) {
                            progress.setProgressText(String.format("Обновление картинок витрины...%d%%", prctg));
                        }
                    }
                }
            }
        } catch (InterruptedException e) {
            Main.logger.error("Picture updating process interrupted");
        } finally {
            // Each worker is interrupted and then joined. If this thread is interrupted while
            // joining, its flag is restored and the loop moves on to the next worker.
            for (Thread t : threads) {
                try {
                    t.interrupt();
                    t.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Returns true only when new content was written to localFile. Time checks use the file's
     * current modification time, which is 0 for a missing file.
     */
    private boolean loadPicture(File localFile, String url, boolean force) throws IOException {
        long lastModified = localFile.lastModified();

        // 30 days, or 2 592 000 000 ms, once the server has shown it sends no Last-Modified; force
        // bypasses both age checks.
        if (!force && serverLastModifyAskDisabled && new Date().getTime() - lastModified < 30L * 24 * 60 * 60 * 1000) {
            return false;
        }
        // Files younger than 7 days (604 800 000 ms) are not checked again.
        if (!force && new Date().getTime() - lastModified < 7 * 24 * 60 * 60 * 1000) {
            return false;
        }
        Main.logger.debug("Downloading image '{}' into {}", url, localFile);
        URL urlObject = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) urlObject.openConnection();
        connection.setConnectTimeout(45000);
        connection.setReadTimeout(15000);
        connection.setRequestMethod("GET");
        // A conditional GET is sent only when a local copy exists.
        if (lastModified > 0) {
            connection.setRequestProperty("If-Modified-Since", Utils.formatRFC822Date(new Date(lastModified)));
        }
        connection.setDoInput(true);
        int respCode = connection.getResponseCode();
        // A 304 response leaves the file untouched.
        if (respCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
            Main.logger.debug("Image {} not modified", localFile);
            return false;
        }
        // getLastModified returns 0 when the header is absent.
        lastModified = connection.getLastModified();
        if (lastModified == 0) {
            serverLastModifyAskDisabled = true;
        }

        try (InputStream is = connection.getInputStream();
             FileOutputStream fout = new FileOutputStream(localFile)) {
            byte[] buf = new byte[1024];
            int n;
            // Copies the body in 1 KB chunks until read returns -1.
            while ((n = is.read(buf)) > 0) {
                fout.write(buf, 0, n);
            }
        }
        if (lastModified > 0) {
            // The server's time is applied here, but updatePictures then replaces it with the
            // offer's time.
            localFile.setLastModified(lastModified);
        }
        Main.logger.debug("Image {} donwloaded", localFile);
        return true;
    }



}
