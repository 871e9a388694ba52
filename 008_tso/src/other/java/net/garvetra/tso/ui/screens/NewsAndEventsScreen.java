/*
 * Shows the user's news and events in two switchable panels, each a scrolling list of cloned
 * components that NewsModel and EventsModel fill from sorted sets. showScreen restores the view
 * mode and both scroll positions from the context and then starts a background update. That update
 * pages through the news and events requests into the shared sets, marks news as read on the
 * server and zeroes the unread counter. On success it refreshes both models. getCurrentContext
 * captures mode and scroll positions so navigation can restore them. Items stay in the sets across
 * showings, and the sets skip duplicates.
 */
package net.garvetra.tso.ui.screens;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.garvetra.tso.Main;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.Models;
import net.garvetra.tso.core.NotificationManager;
import net.garvetra.tso.core.server.TransactionException;
import net.garvetra.tso.core.server.TransactionManager;
import net.garvetra.tso.core.server.req.GetUserEventsRequest;
import net.garvetra.tso.core.server.req.GetUserNewsRequest;
import net.garvetra.tso.core.server.req.MarkNewsAsReadRequest;
import net.garvetra.tso.core.server.resp.UserEventsResponse;
import net.garvetra.tso.core.server.resp.UserNewsResponse;
import net.garvetra.tso.ui.BackgroundOperation;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiModel;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.annotations.UiTsoPanel;
import net.garvetra.tso.ui.components.BaseScrollablePanel;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiToggleButton;
import net.garvetra.tso.ui.model.ComponentsCloningModel;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.screens.context.CheckOrderContext;
import net.garvetra.tso.ui.screens.context.NewsAndEventsContext;
import net.garvetra.tso.ui.screens.context.NewsAndEventsContext.ViewMode;

@UiTsoPanel("screen.newsAndEvents")
public class NewsAndEventsScreen extends BaseScreen<NewsAndEventsContext> {
	@UiPanelComponent(id="btn.goBack")
	private UiButton btnBack;
	@UiPanelComponent(id="btn.goHome")
	private UiButton btnHome;

	@UiPanelComponent(id="panel.news")
	private TsoPanel panelNews;
	@UiPanelComponent(id="panel.events")
	private TsoPanel panelEvents;
	
	@UiPanelComponent(id="scroller.news")
	private BaseScrollablePanel newsScroller;
	@UiPanelComponent(id="scroller.events")
	private BaseScrollablePanel eventsScroller;
	
	@UiPanelComponent(id="btn.newsMode")
	private UiToggleButton btnNewsMode;
	@UiPanelComponent(id="btn.eventsMode")
	private UiToggleButton btnEventsMode;
	
	@UiPanelComponent(id="btn.scrollUp.news")
	private UiButton btnScrollUpNews;
	@UiPanelComponent(id="btn.scrollDn.news")
	private UiButton btnScrollDownNews;
	
	@UiPanelComponent(id="btn.scrollUp.events")
	private UiButton btnScrollUpEvents;
	@UiPanelComponent(id="btn.scrollDn.events")
	private UiButton btnScrollDownEvents;
	
	@UiModel("newsViewModel")
	private NewsModel newsModel; 

	@UiModel("eventsViewModel")
	private EventsModel eventsModel;
	
	@UiAutowire private TransactionManager transactionsManager;
	@UiAutowire private NotificationManager notificationManager;
	
	/**
	 * Parses the server's day.month.year hour:minute:second timestamps for both news and events.
	 * Both fetch methods share it, and they run one after the other within a single background
	 * run.
	 */
	private SimpleDateFormat newsDateFormat;

	/**
	 * The number of clones equals the set size, so each held news item gets one panel. Because the
	 * set is a TreeSet, the Item's compareTo decides both the display order and which items count
	 * as duplicates.
	 */
	public static class NewsModel extends DefaultUiModel implements ComponentsCloningModel {
		private SortedSet<UserNewsResponse.Item> news = new TreeSet<>();
		private DateFormat dateFormat;

		public NewsModel() {
			// Formats dates for display only, as short date and time in the default locale.
			// Parsing uses newsDateFormat.
			dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		}
		public void refresh() {
			fireModelChanged(1);
		}
		@Override public int getCloneCount() {
			return news.size();
		}
		@Override public void prepareComponent(int n, UiComponent component) {
			TsoPanel panel = (TsoPanel)component;
			UiLabel labelTitle = (UiLabel)panel.getById("label.title"); 
			UiLabel labelTime = (UiLabel)panel.getById("label.time"); 
			UiLabel labelText = (UiLabel)panel.getById("label.text");
			
			panel.getById("label.marker.important").setVisible(n % 3 == 0);
			panel.getById("label.marker.new").setVisible(n % 2 == 0);
			
			// A SortedSet has no index access, so the iterator is advanced n times and the next
			// element is taken. For example, n = 2 skips two items and shows the third. n must be
			// below getCloneCount().
			Iterator<UserNewsResponse.Item> it = news.iterator();
			for (int i = 0; i < n; i++) {
				it.next();
			}
			UserNewsResponse.Item item = it.next();
			labelTitle.setText(item.subject);
			labelText.setText(item.text);
			// parsedDate is never null here, because doUpdateNews parses the date before adding
			// the item and an item whose date fails to parse never enters the set.
			labelTime.setText(dateFormat.format(item.parsedDate));
		}
		@Override public void updateComponentState(int n, UiComponent component) {
		}
	}

	public static class EventsModel extends DefaultUiModel implements ComponentsCloningModel {
		private SortedSet<UserEventsResponse.Item> events = new TreeSet<>();
		private DateFormat dateFormat;
		private ScreenNavigator navigator = Main.findService(ScreenNavigator.class);
		
		public EventsModel() {
			dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		}
		public void refresh() {
			fireModelChanged(1);
		}
		@Override public int getCloneCount() {
			return events.size();
		}
		@Override public void prepareComponent(int n, UiComponent component) {
			TsoPanel panel = (TsoPanel)component;
			UiLabel labelTime = (UiLabel)panel.getById("label.time"); 
			UiLabel labelText = (UiLabel)panel.getById("label.text");
			UiButton btnGo = (UiButton)panel.getById("btn.go");
			
			Iterator<UserEventsResponse.Item> it = events.iterator();
			for (int i = 0; i < n; i++) {
				it.next();
			}
			final UserEventsResponse.Item item = it.next();
			// The contact is appended to the event text after a single space.
			labelText.setText(item.text + " " + item.contact);
			labelTime.setText(dateFormat.format(item.parsedDate));
			// Only a positive order number, which doUpdateEvents extracts from the event text,
			// gives the panel a working button. Otherwise the button is hidden.
			if (item.orderId > 0) {
				btnGo.addActionListener(new ActionListener() { 
					@Override public void actionPerformed(ActionEvent e) {
						// The order number goes to the check-order screen as a decimal string.
						navigator.navigateTo(TsoScreen.checkOrder, new CheckOrderContext(Integer.toString(item.orderId)));
					}
				});
			}
			else {
				btnGo.setVisible(false);
			}
		}
		@Override public void updateComponentState(int n, UiComponent component) {
		}
	}
	
	public NewsAndEventsScreen() {
		super(TsoScreen.newsAndEvents);
		
		newsDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		
		btnBack.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				navigator.navigateBack();
			}
		});
		btnHome.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				navigator.navigateHome();
			}
		});
		
		btnEventsMode.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				setMode(ViewMode.EVENTS);
			}
		});
		btnNewsMode.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				setMode(ViewMode.NEWS);
			}
		});
		
		btnScrollUpEvents.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				eventsScroller.scrollLess();
			}
		});
		btnScrollDownEvents.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				eventsScroller.scrollMore();
			}
		});
		
		btnScrollUpNews.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				newsScroller.scrollLess();
			}
		});
		btnScrollDownNews.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				newsScroller.scrollMore();
			}
		});
	}

	/**
	 * Exactly one of the two panels is visible afterwards, and the toggle for the chosen mode is
	 * selected.
	 */
	private void setMode(ViewMode mode) {
		panelEvents.setVisible(mode == ViewMode.EVENTS);
		panelNews.setVisible(mode == ViewMode.NEWS);
		if (mode == ViewMode.EVENTS) {
			btnEventsMode.setSelected(true);
		} else {
			btnNewsMode.setSelected(true);
		}
		repaint();
	}

	@Override public void showScreen(NewsAndEventsContext context) {
		super.showScreen(context);
		
		// The mode and both scroll positions are restored before the fetch starts. The fetched
		// items only appear once the models are refreshed on success.
		setMode(context.getMode());
		newsScroller.setScrollPosition(context.getScrollPosition(ViewMode.NEWS));
		eventsScroller.setScrollPosition(context.getScrollPosition(ViewMode.EVENTS));
		updateNewsAndEvents();
	}

	/**
	 * Fetches events ten per page, starting at page 1, until a page comes back null or empty.
	 * Paging continues only while a page added at least one event not already held and its first
	 * event is dated within the last seven days.
	 */
	private void doUpdateEvents() throws TransactionException {
		int page = 1;
		boolean hasNew = false;
		UserEventsResponse events;
		do {
			// Reset for every page so that the loop condition reflects only the page just fetched.
			hasNew = false;
			events = (UserEventsResponse)transactionsManager.sendRequest(
					new GetUserEventsRequest(notificationManager.getPipoApiKey(), notificationManager.getPipoUserId(), page, 10));

			// The page number advances before the empty check, so the next request asks for the
			// following page.
			page++;
			if (events.result == null || events.result.isEmpty()) {
				return;
			}
			
			// Group 1 captures the digits after the fixed phrase. Text containing the phrase
			// followed by 1234 yields orderId 1234. Events without the phrase keep their orderId,
			// which hides the Go button.
			Pattern pattern = Pattern.compile("заказа №(\\d+)");
			for (UserEventsResponse.Item i : events.result) {
				try {
					i.parsedDate = newsDateFormat.parse(i.crtime);
					
					if (i.text != null) {
						Matcher m = pattern.matcher(i.text);
						if (m.find()) {
							i.orderId = Integer.parseInt(m.group(1));
						}
					}
					
					// add returns false when an item that compares equal is already held. hasNew
					// therefore becomes true only if this page contributed at least one new event.
					hasNew |= eventsModel.events.add(i);
				} catch (ParseException e) {
					Main.logger.warn("Unparsable date: " + i.crtime, e);
				}
			}
		} while (hasNew && events.result.get(0).parsedDate.after(new Date(new Date().getTime() - 7L * 24L * 3600L * 1000L)));
	}
	/**
	 * Pages through news ten at a time, starting at page 1, and stops when the newsline is null.
	 * It keeps paging only while the page added an item not already held and either contained an
	 * unread item or has a first item dated within the last seven days (604,800,000 ms). For
	 * example, a page of ten fresh items with one unread leads to a request for the next page. A
	 * page whose items are all already held stops the loop.
	 */
	private void doUpdateNews() throws TransactionException {
		int page = 1;
		boolean hasNew = false;
		boolean hasUnread = false;
		UserNewsResponse news;
		do {
			hasNew = false;
			hasUnread = false;
			news = (UserNewsResponse)transactionsManager.sendRequest(
					new GetUserNewsRequest(notificationManager.getPipoApiKey(), notificationManager.getPipoUserId(), page, 10));

			page++;
			// Only a null newsline ends the loop here. An empty list passes this check and then
			// fails the loop condition, because hasNew stays false.
			if (news.result.newsline == null) {
				return;
			}
			for (UserNewsResponse.Item i : news.result.newsline) {
				try {
					i.parsedDate = newsDateFormat.parse(i.date);
					// The TreeSet answers contains through compareTo, the same rule add uses, so
					// an item equal to a held one is neither added nor counted as new.
					if (!newsModel.news.contains(i)) {
						newsModel.news.add(i);
						hasNew = true;
					}
					if (!i.is_readed) {
						hasUnread = true;
					}
				} catch (ParseException e) {
					Main.logger.warn("Unparsable date: " + i.date, e);
				}
			}
		} while (hasNew && (hasUnread || news.result.newsline != null && !news.result.newsline.isEmpty() && news.result.newsline.get(0).parsedDate.after(new Date(new Date().getTime() - 7L * 24L * 3600L * 1000L))));
	}
	
	/**
	 * News is fetched first, then events. Only after both fetches is the server told the news was
	 * read and the local unread count set to 0. An exception from either fetch skips every later
	 * step in run and goes to the exception handler.
	 */
	private void updateNewsAndEvents() {
		BackgroundOperation.runBackground(new BackgroundOperation<Void>() {
			@Override public Void run() throws Exception {
				doUpdateNews();
				doUpdateEvents();
				transactionsManager.sendRequest(new MarkNewsAsReadRequest(notificationManager.getPipoApiKey(), notificationManager.getPipoUserId()));
				NotificationManager.UnreadNewsModel model = Models.findModel(NotificationManager.UnreadNewsModel.class);
				model.setUnreadCount(0);
				return null;
			}
			@Override public void success(Void value) {
				// Both models are refreshed together after all data has been merged, then the
				// whole screen is revalidated so the cloned lists can be laid out again.
				eventsModel.refresh();
				newsModel.refresh();
				revalidateRecursive();
			}
			@Override public void exception(Exception e) {
				MainFrame.displayErrorMessage("Fetch events", e);
			}
		});
	}

	/**
	 * The mode comes from the news panel's visibility. Any state other than news showing is saved
	 * as events.
	 */
	@Override public NewsAndEventsContext getCurrentContext() {
		return new NewsAndEventsContext(panelNews.isVisible() ? ViewMode.NEWS : ViewMode.EVENTS, 
				newsScroller.getScrollPosition(),
				eventsScroller.getScrollPosition());
	}
}
