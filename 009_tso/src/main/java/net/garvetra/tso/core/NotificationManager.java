/*
 * Holds the notifications shown in a popup and polls a news service for the merchant user.
 * startModule logs in with the merchant credentials to get a user id and API key. The key stays
 * null when the server URL contains "nightlybuilds" or the login fails, and then no news polling
 * happens. The updater thread waits for startup to finish and moves notifications queued during
 * startup into NotificationsModel. It then fetches the unread count and news pages every 30 s,
 * turning unread items into notifications. Every model change is posted to the Swing event thread
 * with invokeLater.
 */
package net.garvetra.tso.core;

import java.awt.event.ActionListener;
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
import net.garvetra.tso.core.server.TransactionException;
import net.garvetra.tso.core.server.TransactionManager;
import net.garvetra.tso.core.server.req.GetUserNewsRequest;
import net.garvetra.tso.core.server.req.GetUserUnreadNewsCount;
import net.garvetra.tso.core.server.req.PipoAuthRequest;
import net.garvetra.tso.core.server.resp.PipoAuthResponse;
import net.garvetra.tso.core.server.resp.UserNewsResponse;
import net.garvetra.tso.core.server.resp.UserUnreadNewsResponse;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.model.UiStateTextModel;
import net.garvetra.tso.ui.model.UiTextModel;
import net.garvetra.tso.ui.model.UiVisibilityModel;
import net.garvetra.tso.ui.utils.QRCreator;

public class NotificationManager implements AppModule {

	@UiAutowire
	private PosConfiguration config;
	@UiAutowire
	private TransactionManager transactionManager;

	private EventsNewsUpdater updater;

	/**
	 * Set only after a successful login; while pipoApiKey is null the updater's polling loop does
	 * not run.
	 */
	private long pipoUserId;
	private String pipoApiKey;

	/**
	 * One marker shared by all news notifications, priority 1 and permanent.
	 */
	private static Marker newsMarker = new Marker(1, true);

	/**
	 * Filled by replaceNotification while the application is starting; the updater shows these
	 * once startup ends.
	 */
	private List<Notification> preStartNotifications = new ArrayList<>();

	@Override
	public void preStartModule() {
		//do nothing
	}

	@Override
	public void startModule() throws ConfigurationException {
		// The updater is started on every path, so notifications queued during startup are shown
		// even when news polling is off.
		updater = new EventsNewsUpdater();
		//disable PIPO client on test servers
		if(transactionManager.getServerUrl().contains("nightlybuilds")){
			updater.start();
			return;
		}
		PipoAuthResponse pipoResp;
		try {
			// The login is sent to the separate PIPO server URL; the later news requests use the
			// one-argument sendRequest.
			pipoResp = (PipoAuthResponse) transactionManager.sendRequest(
					transactionManager.getPipoServerUrl(),
					new PipoAuthRequest(config.getMerchant().getLogin(), config.getMerchant().getPassword()));
		} catch (TransactionException e) {
			Main.logger.error("Error obtaining PIPO user key", e);
			updater.start();
			return;
		}
		pipoUserId = pipoResp.id_user;
		pipoApiKey = pipoResp.api_key;
		updater.start();
	}
	
	public long getPipoUserId() {
		return pipoUserId;
	}
	
	public String getPipoApiKey() {
		return pipoApiKey;
	}

	@Override
	public void stopModule() {
		if(updater != null && updater.isAlive()){
			updater.interrupt();
			try {
				// Waits up to 2 s for the updater to end; if the caller is interrupted meanwhile,
				// its interrupt flag is set again.
				updater.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	public void mainScreenShown(boolean b) {
	}

	public void replaceNotification(Notification n) {
		// During startup the notification is only queued. removeNotification does nothing during
		// startup, so it cannot cancel a queued entry.
		if(Main.isStarting()){
			preStartNotifications.add(n);
		} else {
			SwingUtilities.invokeLater(() -> {
				Models.findModel(NotificationsModel.class).replace(n);
			});
		}
	}

	public void removeNotification(Marker marker) {
		if(!Main.isStarting()){
			SwingUtilities.invokeLater(() -> {
				Models.findModel(NotificationsModel.class).remove(marker);
			});
		}
	}

	public class EventsNewsUpdater extends Thread {

		public EventsNewsUpdater() {
			super("News & events updater");
		}

		@Override
		public void run() {
			Main.logger.info("News/events updater started");
			try {
				// Date of the first item on page 1 of the previous fetch; an item not newer than
				// this stops paging. It is null on the first round.
				Date lastFetchedDate = null;
				SimpleDateFormat newsDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

				//wait until preStart finishes, to show preStart notifications
				while(Main.isStarting()){
					// An interrupt while waiting leaves through the outer catch and ends the
					// thread.
					sleep(5000);
				}
				if(preStartNotifications != null){
					SwingUtilities.invokeLater(() -> {
						NotificationsModel model = Models.findModel(NotificationsModel.class);
						for(Notification n : preStartNotifications){
							model.replace(n);
						}
					});
				}
				
				// The key is checked before each round; with a null key the thread ends right
				// after showing the queued notifications.
				while(NotificationManager.this.pipoApiKey != null && !isInterrupted()){
					try {
						//fetch current unreads count
						UserUnreadNewsResponse respUnread = (UserUnreadNewsResponse) transactionManager.sendRequest(
								new GetUserUnreadNewsCount(NotificationManager.this.pipoApiKey, NotificationManager.this.pipoUserId));
						//update model
						UnreadNewsModel m = Models.findModel(UnreadNewsModel.class);
						SwingUtilities.invokeLater(() -> {
							m.setUnreadCount(respUnread.result);
						});
						
						// Pages are requested 10 items at a time, starting at page 1, until a stop
						// condition or an empty page.
						if(respUnread.result > 0){
							//hurray, there are some unread news on server
							//fetch them all and add new ones to display
							int page = 1;
							int nNewUnread = 0;
							List<Notification> newNotifications = new ArrayList<>();
							boolean readMore = true;
							// For each item, an unparsable date makes it skipped, and an item not
							// newer than lastFetchedDate stops paging. Each unread item is counted
							// and turned into a notification. Paging stops once the count reaches
							// the server's unread total: if the server reports 3, it stops after
							// the third unread item.
							do {
								UserNewsResponse respNews = (UserNewsResponse) transactionManager.sendRequest(
										new GetUserNewsRequest(NotificationManager.this.pipoApiKey, NotificationManager.this.pipoUserId, page, 10));
								
								if(respNews.result != null && respNews.result.newsline != null
										&& !respNews.result.newsline.isEmpty()){
									for(UserNewsResponse.Item item : respNews.result.newsline){
										//parse date
										Date itemDate;
										try {
											itemDate = newsDateFormat.parse(item.date);
											item.parsedDate = itemDate;
										} catch (ParseException e) {
											Main.logger.error("Error parsing news date: " + item.date, e);
											//just skip this item
											continue;
										}
										if(lastFetchedDate != null){
											if(itemDate.compareTo(lastFetchedDate) <= 0){
												//item is already added
												readMore = false;
												break;
											}
										}
										if(!item.is_readed){
											//count unread items
											nNewUnread++;
										}
										//create new notification for unread items
										if(!item.is_readed){
											newNotifications.add(new Notification(newsMarker, item.text, false));
										}
										//do stop at last item
										if(nNewUnread >= respUnread.result){
											readMore = false;
											break;
										}
									}
									// Only page 1 sets the stop date, taken from its first item.
									if(page == 1){
										lastFetchedDate = respNews.result.newsline.get(0).parsedDate;
									}
									page++;
									// continue in do-while(true) fetches the next page. A stop, or
									// an empty or missing page, falls through to publishing and
									// break.
									if(readMore){
										continue;
									}
								}
								//pages are finished
								if(!newNotifications.isEmpty()){
									SwingUtilities.invokeLater(() -> {
										Models.findModel(NotificationsModel.class).addNotifications(newNotifications);
									});
								}
								break;
							} while(true);
						}
					} catch(TransactionException e){
						// On a transaction failure the round is logged and retried after the
						// 30-second sleep.
						Main.logger.warn("Error fetching unread news count", e);
					}
					//sleep 30 seconds
					Thread.sleep(30000);
				}
			} catch (InterruptedException e) {
				//stop module
			}
			Main.logger.info("News/events updater stopped");
		}
	}

	public static class UnreadNewsModel extends DefaultUiModel implements UiTextModel, UiVisibilityModel {
		/**
		 * setUnreadCount fires a change only when the value differs.
		 */
		private int unread;

		public void setUnreadCount(int unread) {
			if(this.unread == unread){
				return;
			}
			this.unread = unread;
			fireModelChanged(ModelChangedEvent.CHANGED_DATA);
		}

		@Override
		public String getText() {
			return Integer.toString(unread);
		}

		@Override
		public boolean isVisible() {
			// The unread counter is hidden while the count is zero.
			return unread > 0;
		}
	}
	
	/**
	 * Action listener processor.
	 */
	public static class MessageProcessor {
		public ActionListener action;
		
		public MessageProcessor(ActionListener action) {
			this.action = action;
		}
	}
	
	/**
	 * Single notification message.
	 */
	public static class Notification implements Comparable<Notification> {
		/**
		 * Notifications are ordered by their marker alone; text and hot do not affect sorting.
		 */
		private Marker marker;
		private MessageProcessor processor;
		private String text;
		private boolean hot;
		
		public Notification(Marker marker, String text, boolean hot, MessageProcessor processor) {
			this(marker, text, hot);
			setProcessor(processor);
		}
		
		public Notification(Marker marker, String text, boolean hot) {
			super();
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

		public MessageProcessor getProcessor() {
			return processor;
		}

		public void setProcessor(MessageProcessor processor) {
			this.processor = processor;
		}
	}
	
	/**
	 * This marker is used to select one notification among several of same type.
	 * Only one notification per marker is preserved.
	 */
	public static class Marker implements Comparable<Marker> {
		/**
		 * compareTo negates the comparison, so higher priority sorts first: priorities 1 and 5
		 * sort as 5, then 1.
		 */
		private int priority;
		private boolean permanent;
		
		public Marker(int priority, boolean permanent) {
			this.priority = priority;
			this.permanent = permanent;
		}
		
		@Override
		public int compareTo(Marker o) {
			//we want sort in reverse order
			return -Integer.compare(priority, o.priority);
		}

		/**
		 * hashCode and equals use both fields, so markers with the same priority but a different
		 * permanent flag are treated as distinct by remove.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + (permanent ? 1231 : 1237);
			result = prime * result + priority;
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
			Marker other = (Marker) obj;
			if (permanent != other.permanent)
				return false;
			if (priority != other.priority)
				return false;
			return true;
		}
	}

	public static class NotificationsModel extends DefaultUiModel implements UiStateTextModel {
		/**
		 * Kept sorted by marker priority, highest first; index 0 is the entry getText shows.
		 */
		private List<Notification> notifications = new ArrayList<>();
		/**
		 * Set as a side effect of getText, used by showPopup for the QR image and cleared by the
		 * close action.
		 */
		private String linkIfExists = null;

		public void replace(Notification n){
			// Removing every entry with an equal marker first keeps at most one entry per marker
			// for replaced notifications.
			remove(n.marker);
			addNotification(n);
		}

		public void remove(Marker marker){
			// Removes every matching entry and fires a change even when nothing matched.
			for(Iterator<Notification> it = notifications.iterator(); it.hasNext(); ){
				if(it.next().getMarker().equals(marker)){
					it.remove();
					Main.logger.debug("Removed notification {}", marker);
				}
			}
			fireModelChanged(ModelChangedEvent.CHANGED_DATA);
		}

		public void addNotification(Notification n){
			notifications.add(n);
			// Collections.sort is stable, so entries of equal priority keep their insertion order.
			Collections.sort(notifications);
			fireModelChanged(ModelChangedEvent.CHANGED_DATA);

			showPopup();
		}

		public void addNotifications(Collection<Notification> n){
			notifications.addAll(n);
			Collections.sort(notifications);
			fireModelChanged(ModelChangedEvent.CHANGED_DATA);

			showPopup();
		}

		public void showPopup(){
			// The close listener is attached only while the label has none, so repeated calls do
			// not stack listeners.
			TsoPanel popupNotification = (TsoPanel)MainFrame.getInstance().getPopup("popup.notification");
			UiLabel labelQr = (UiLabel)popupNotification.getById("popup.notifications.link");
			if(((UiLabel)popupNotification.getById("popup.notifications.close")).getActionListeners().isEmpty()) {
				((UiLabel)popupNotification.getById("popup.notifications.close")).addActionListener(e -> {
					MainFrame.getInstance().hidePopup("popup.notification");
					labelQr.setVisible(false);
					linkIfExists = null;
				});
			}
			// Reads the link stored by an earlier getText call; this method's own getText call
			// comes after this check.
			if(linkIfExists != null){
				labelQr.setImageIcon(QRCreator.createQRImage(linkIfExists, 100));
				labelQr.setVisible(true);
				labelQr.repaint();
			}
			// The popup opens only when the top notification has non-empty text.
			if(getText() != null && !getText().isEmpty()){
				MainFrame.getInstance().showPopup("popup.notification");
			}

		}

		@Override
		public String getText() {
			// An empty list yields "", so showPopup does not open the popup.
			if(notifications.isEmpty()){
				return "";
			}
			String text = notifications.get(0).text;
			// Stores the href value and strips the first two tags. For Visit <a
			// href="LINK">here</a> now, the start is after the opening quote and the end is one
			// before the first ">", giving LINK. The first cut gives "Visit here</a> now" and the
			// second gives "Visit here now".
			if(text != null && text.contains("<a href=")){
				linkIfExists = text.substring(text.indexOf("<a href=\"") + 9,
						text.indexOf(">") - 1);

				text = text.substring(0, text.indexOf("<")) + text.substring(text.indexOf(">") + 1); //href
				text = text.substring(0, text.indexOf("<")) + text.substring(text.indexOf(">") + 1);
			}
			return text;
		}

		@Override
		public boolean isHot() {
			return false;
		}

		/**
		 * Drops the top-priority entry at index 0, and fires a change even if the list was empty.
		 */
		public void removeLast() {
			if(!notifications.isEmpty()){
				notifications.remove(0);
			}
			fireModelChanged(ModelChangedEvent.CHANGED_DATA);
		}
	}
}
