package net.garvetra.tso.core;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.swing.SwingUtilities;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.config.jaxb.main.XmlRunMode;
import net.garvetra.tso.core.server.TransactionException;
import net.garvetra.tso.core.server.TransactionManager;
import net.garvetra.tso.core.server.req.GetUserNewsRequest;
import net.garvetra.tso.core.server.req.GetUserUnreadNewsCount;
import net.garvetra.tso.core.server.req.PipoAuthRequest;
import net.garvetra.tso.core.server.resp.PipoAuthResponse;
import net.garvetra.tso.core.server.resp.UserNewsResponse;
import net.garvetra.tso.core.server.resp.UserUnreadNewsResponse;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.model.UiStateTextModel;
import net.garvetra.tso.ui.model.UiTextModel;
import net.garvetra.tso.ui.model.UiVisibilityModel;

/**
 * Менеджер уведомлений. Подключается к ПИПО для получения уведомлений.
 *
 */
public class NotificationManager implements AppModule {

    private PosConfiguration config;
    private TransactionManager transactionManager;
    private EventsNewsUpdater updater;

    private long pipoUserId;
    private String pipoApiKey;

    /**
     * One marker with priority 1, shared by all news notifications.
     */
    private static Marker newsMarker = new Marker(1, true);

    /**
     * Holds notifications received while the application is still starting; the updater flushes
     * them once.
     */
    private List<Notification> preStartNotifications = new ArrayList<Notification>();


    @Override
    public void preStartModule() {
        config = Main.findService(PosConfiguration.class);
        transactionManager = Main.findService(TransactionManager.class);
    }

    /**
     * Стартует модуль, получить ключ ПИПО
     *
     * @throws ConfigurationException
     */
    @Override
    public void startModule() throws ConfigurationException {
        PipoAuthResponse pipoResp;
        try {
            // If authentication fails, the user id stays 0, the key stays null and no updater is
            // created.
            pipoResp = (PipoAuthResponse) transactionManager.sendRequest(transactionManager.getPipoServerUrl(),
                    new PipoAuthRequest(config.getMerchant().getLogin(), config.getMerchant().getPassword()));
        } catch (TransactionException e) {
            Main.logger.error("Error obtaining PIPO user key", e);
            return;
        }
        pipoUserId = pipoResp.id_user;
        pipoApiKey = pipoResp.api_key;

        // News polling exists only in cashier mode.
        if (config.getRunMode() == XmlRunMode.cashier)
            updater = new EventsNewsUpdater();
    }

    public long getPipoUserId() {
        return pipoUserId;
    }

    public String getPipoApiKey() {
        return pipoApiKey;
    }

    @Override
    public void stopModule() {
        if (updater != null && updater.isAlive()) {
            updater.interrupt();

            try {
                // Waits at most 2 s, so the updater may still be running when this returns. An
                // interrupt of the calling thread is restored.
                updater.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void mainScreenShown(boolean shown) {

    }

    /**
     * Замещает уведомления с тем же маркером новым уведомлением
     *
     * @param n уведомление
     */
    public void replaceNotification(final Notification n) {
        // Kiosk mode shows no notifications.
        if (config.getRunMode() == XmlRunMode.kiosk)
            return;

        // Before startup ends the notification is buffered; after that the change goes to the
        // Swing event thread.
        if (Main.isStarting()) {
            preStartNotifications.add(n);
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    Models.findModel(NotificationsModel.class).replace(n);
                }
            });
        }
    }

    /**
     * Удаляет все уведомления с заданным маркером
     *
     * @param marker маркер
     */
    public void removeNotification(final Marker marker) {
        // During startup a removal is ignored, so buffered notifications are still shown later.
        if (!Main.isStarting()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    Models.findModel(NotificationsModel.class).remove(marker);
                }
            });
        }
    }

    /**
     * Обновляет новости с сервера ПИПО.
     */
    public class EventsNewsUpdater extends Thread {

        public EventsNewsUpdater() {
            super("News & events updater");
        }

        @Override
        public void run() {
            Main.logger.info("News/events updater started");

            try {
                Date lastFetchedDate = null;
                SimpleDateFormat newsDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

                // Checks every 5 s until startup finishes.
                while (Main.isStarting()) {
                    sleep(5000);
                }

                if (preStartNotifications != null) {
                    SwingUtilities.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            NotificationsModel model = Models.findModel(NotificationsModel.class);

                            // replace is used, so buffered notifications sharing a marker collapse
                            // to the last one buffered.
                            for (Notification n : preStartNotifications)
                                model.replace(n);
                        }
                    });

                }

                while (!isInterrupted()) {
                    try {


                        final UserUnreadNewsResponse respUnread = (UserUnreadNewsResponse) transactionManager.sendRequest(new GetUserUnreadNewsCount(pipoApiKey, pipoUserId));
                        // The model lookup runs on this thread; only the setter call moves to the
                        // event thread.
                        final UnreadNewsModel m = Models.findModel(UnreadNewsModel.class);
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                m.setUnreadCount(respUnread.result);
                            }
                        });

                        if (respUnread.result > 0) {
                            // Страницы запрашиваем начиная с 1, потом по порядку
                            int page = 1;
                            int nNewUnread = 0;

                            final List<Notification> newNotifications = new ArrayList<Notification>();
                            boolean readMore = true;
                            do {

                                // Pages of 10 items, starting at page 1.
                                UserNewsResponse respNews = (UserNewsResponse) transactionManager.sendRequest(new GetUserNewsRequest(pipoApiKey, pipoUserId, page, 10));

                                if (respNews.result == null || respNews.result.newsline == null || respNews.result.newsline.isEmpty()) {
                                    break;
                                }

                                for (UserNewsResponse.Item item : respNews.result.newsline) {
                                    Date itemDate;
                                    try {
                                        itemDate = newsDateFormat.parse(item.date);
                                        item.parsedDate = itemDate;
                                    } catch (ParseException e) {
                                        Main.logger.error("Error parsing news date: " + item.date, e);
                                        // An item with an unparseable date is skipped: it is
                                        // neither counted nor shown.
                                        continue;
                                    }

                                    if (lastFetchedDate != null && itemDate.compareTo(lastFetchedDate) <= 0) {
                                        readMore = false;
                                        break;
                                    }

                                    if (!item.is_readed) {
                                        ++nNewUnread;
                                    }

                                    if (!item.is_readed) {
                                        // All news share newsMarker, and addNotifications keeps
                                        // earlier entries, so news from successive polls
                                        // accumulate.
                                        newNotifications.add(new Notification(newsMarker, item.text, false));
                                    }

                                    // Reading stops once as many unread items were seen as the
                                    // server reported. With a count of 3 and unread items at
                                    // positions 1, 4 and 6 of page 1, reading ends after the sixth
                                    // item.
                                    if (nNewUnread >= respUnread.result) {
                                        readMore = false;
                                        break;
                                    }
                                }

                                if (page == 1) {
                                    // Taken from the first item of page 1 and kept across polls.
                                    // From page 2 of the same poll onward, items are compared
                                    // against it too.
                                    lastFetchedDate = respNews.result.newsline.get(0).parsedDate;
                                }
                                ++page;

                            } while (readMore);

                            if (!newNotifications.isEmpty()) {
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        Models.findModel(NotificationsModel.class).addNotifications(newNotifications);
                                    }
                                });
                            }
                        }
                    } catch (TransactionException e) {
                        // A failed request is logged and retried on the next 30 s cycle.
                        Main.logger.warn("Error fetching unread news count", e);
                    }

                    // An interrupt during either sleep ends the thread.
                    Thread.sleep(30000);
                }
            } catch (InterruptedException e) {

            }

            Main.logger.info("News/events updater stopped");
        }
    }

    /**
     * The list stays sorted by marker priority, highest first. Collections.sort is stable, so
     * equal priorities keep insertion order. This manager calls the model only through
     * SwingUtilities.invokeLater.
     */
    public static class NotificationsModel extends DefaultUiModel implements UiStateTextModel, UiVisibilityModel {

        private List<Notification> notifications = new ArrayList<Notification>();

        public void replace(Notification n) {
            for (Iterator<Notification> it = notifications.iterator(); it.hasNext(); ) {
                // Markers match by identity, since Marker does not override equals. A new Marker
                // with the same priority replaces nothing.
                if (it.next().getMarker().equals(n.marker))
                    it.remove();
            }

            notifications.add(n);
            Collections.sort(notifications);

            fireModelChanged(1);
        }

        public void remove(Marker marker) {
            for (Iterator<Notification> it = notifications.iterator(); it.hasNext(); ) {
                if (it.next().getMarker().equals(marker))
                    it.remove();
            }

            fireModelChanged(1);
        }

        public void addNotification(Notification n) {
            notifications.add(n);
            Collections.sort(notifications);

            fireModelChanged(1);
        }

        public void addNotifications(Collection<Notification> n) {
            notifications.addAll(n);
            Collections.sort(notifications);

            fireModelChanged(1);
        }

        @Override
        public String getText() {
            if (notifications.isEmpty())
                return "";

            // Only the highest-priority notification is shown; an empty list gives "".
            return notifications.get(0).text;
        }

        @Override
        public boolean isHot() {
            return false;
        }

        @Override
        public boolean isVisible() {
            return !notifications.isEmpty();
        }

        /**
         * Drops the head of the sorted list, which is the highest-priority entry. It fires a
         * change even when the list was already empty.
         */
        public void removeLast() {
            if (!notifications.isEmpty())
                notifications.remove(0);

            fireModelChanged(1);
        }

    }

    public static class UnreadNewsModel extends DefaultUiModel implements UiTextModel, UiVisibilityModel {

        private int unread;

        public void setUnreadCount(int unread) {
            // An unchanged count fires no event. The initial value is 0, so a first count of 0 is
            // silent.
            if (this.unread == unread)
                return;

            this.unread = unread;
            fireModelChanged(1);
        }

        @Override
        public String getText() {
            return Integer.toString(unread);
        }

        @Override
        public boolean isVisible() {
            return unread > 0;
        }

    }

    /**
     * Уведомление, содержащее текст и признак важности
     *
     */
    public static class Notification implements Comparable<Notification> {
        private Marker marker;
        private String text;
        private boolean hot;

        public Notification(Marker marker, String text, boolean hot) {
            this.marker = marker;
            this.text = text;
            this.hot = hot;
        }

        public String getText() {
            return text;
        }

        public boolean isHot() {
            return hot;
        }

        @Override
        public int compareTo(Notification o) {
            return marker.compareTo(o.marker);
        }

        public Marker getMarker() {
            return marker;
        }
    }

    /**
     * Маркер уведомления с приоритетом; уведомления с большим приоритетом идут первыми.
     *
     */
    public static class Marker implements Comparable<Marker> {
        private int priority;
        private boolean permanent;

        public Marker(int priority, boolean permanent) {
            this.priority = priority;
            this.permanent = permanent;
        }

        @Override
        public int compareTo(Marker o) {
            // Negated so higher priority sorts first: priorities 1 and 5 order as 5, 1. permanent
            // plays no part in the ordering.
            return -Integer.compare(priority, o.priority);
        }
    }

}
