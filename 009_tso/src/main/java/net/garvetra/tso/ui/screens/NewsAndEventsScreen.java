/*
 * Shows the user's event list. On each display it restores the scroll position, then in the
 * background fetches event pages into a sorted set held by EventsModel, marks news as read and
 * clears the unread counter. Each item gets a parsed date and, when its text matches the order
 * pattern, an order id. After a successful fetch the model fires a data change, and as a
 * ComponentsCloningModel it supplies one cloned row per event, filling labels and wiring a button
 * to the order-check screen. getCurrentContext saves the scroll position that showScreen later
 * restores.
 */
package net.garvetra.tso.ui.screens;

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
import net.garvetra.tso.core.server.req.MarkNewsAsReadRequest;
import net.garvetra.tso.core.server.resp.UserEventsResponse;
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
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.model.ComponentsCloningModel;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.screens.context.CheckOrderContext;
import net.garvetra.tso.ui.screens.context.NewsAndEventsContext;

@UiTsoPanel("screen.newsAndEvents")
public class NewsAndEventsScreen extends BaseScreen<NewsAndEventsContext> {
	
	@UiPanelComponent(id="panel.events")
	private TsoPanel panelEvents;

	@UiPanelComponent(id="scroller.events")
	private BaseScrollablePanel eventsScroller;

	@UiModel("eventsViewModel")
	private EventsModel eventsModel;
    @UiAutowire
	private TransactionManager transactionsManager;
    @UiAutowire
	private NotificationManager notificationManager;

	/**
	 * A crtime that does not fit this pattern throws ParseException, and that item is logged and
	 * skipped.
	 */
	private SimpleDateFormat newsDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	
	public NewsAndEventsScreen() {
		super(TsoScreen.newsAndEvents);
	}

    @Override
    public void showScreen(NewsAndEventsContext context) {
		super.showScreen(context);
    	eventsScroller.setScrollPosition(context.getScrollPosition(NewsAndEventsContext.ViewMode.EVENTS));
		updateNewsAndEvents();
	}
    
	/**
	 * Loads pages of 10 events starting at page 1 into eventsModel. A failed request is passed
	 * on to the caller.
	 */
	private void doUpdateEvents() throws TransactionException {
    	int page = 1;
    	boolean hasNew = false;
    	UserEventsResponse events = null;
    	// The loop stops on a null or empty page, on a page that adds no new event, or when the
    	// page's first item is not newer than seven days before now. 7 * 24 * 3600 * 1000 is
    	// 604,800,000 ms, which still fits in an int.
    	do {
			hasNew = false;
			events = (UserEventsResponse) transactionsManager.sendRequest(new GetUserEventsRequest(notificationManager.getPipoApiKey(), notificationManager.getPipoUserId(), page, 10));
			page++;
			if(events == null || events.result == null || events.result.isEmpty()) {
				return;
			}
			// Captures the digits right after the fixed text, so that text followed by 1234 gives
			// orderId 1234; only the first match counts. A digit run too large for an int throws
			// NumberFormatException, which the ParseException catch does not handle.
			Pattern pattern = Pattern.compile("заказа №(\\d+)");
			for (UserEventsResponse.Item i : events.result) {
				try {
					i.parsedDate = newsDateFormat.parse(i.crtime);
					if(i.text != null) {
						Matcher m = pattern.matcher(i.text);
						if(m.find()) {
							i.orderId = Integer.parseInt(m.group(1));
						}
					}
					// The set is only ever added to, so events accumulate across visits. Ordering
					// and what counts as a duplicate come from the item type's ordering. A page
					// that adds an event lets the next page be fetched.
					hasNew |= eventsModel.getEvents().add(i);
				} catch (ParseException e) {
					// A date failure skips the whole item, so its order id is never read and it
					// never enters the set.
					Main.logger.warn("Unparsable date: " + i.crtime, e);
				}
			}
		} while(hasNew && events.result.get(0).parsedDate.after(new Date(new Date().getTime() - 7 * 24 * 3600 * 1000)));
	}
	private void updateNewsAndEvents() {
		// A TransactionException from the fetch goes to exception(), and in that case the
		// mark-as-read request and the counter reset do not run.
		BackgroundOperation.runBackground(new BackgroundOperation<Void>() {
			@Override
			public Void run() throws Exception {
				doUpdateEvents();
	        	// Failures of the mark-as-read request are swallowed, so the unread counter is
	        	// still reset and success still runs.
	        	try {
					transactionsManager.sendRequest(new MarkNewsAsReadRequest(notificationManager.getPipoApiKey(), notificationManager.getPipoUserId()));
				} catch (Exception e) {}
				Models.findModel(NotificationManager.UnreadNewsModel.class).setUnreadCount(0);
				return null;
			}
			@Override
			public void success(Void value) {
				// Firing CHANGED_DATA lets the cloning view rebuild its rows from getCloneCount
				// and prepareComponent.
				eventsModel.refresh();
				revalidateRecursive();
			}
			@Override
			public void exception(Exception e) {
				MainFrame.displayErrorMessage("Fetch events", e);
			}
		});
	}

    @Override
    public NewsAndEventsContext getCurrentContext() {
		// Stores the scroller position under EVENTS, which showScreen reads back on the next
		// visit.
		return new NewsAndEventsContext(NewsAndEventsContext.ViewMode.EVENTS, 0, eventsScroller.getScrollPosition());
    }
    
    public static class EventsModel extends DefaultUiModel implements ComponentsCloningModel {
    	private static final String BTN_GO = "btn.go";
		private static final String LABEL_TEXT = "label.text";
    	private static final String LABEL_TIME = "label.time";
    	/**
    	 * Sorted set that the fetches and the row building share; its order decides which item
    	 * each row index shows.
    	 */
    	private SortedSet<UserEventsResponse.Item> events = new TreeSet<>();
    	private DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    	private ScreenNavigator navigator = Main.findService(ScreenNavigator.class);
		public void refresh() {
			fireModelChanged(ModelChangedEvent.CHANGED_DATA);
		}
		@Override
		public int getCloneCount() {
			return getEvents().size();
		}
		@Override
		public void updateComponentState(int n, UiComponent component) {
		}
		@Override
		public void prepareComponent(int n, UiComponent component) {
			System.out.println("EventsModel prepareComponent");
			TsoPanel panel = (TsoPanel)component;
			UiLabel labelTime = (UiLabel) panel.getById(LABEL_TIME);
			UiLabel labelText = (UiLabel) panel.getById(LABEL_TEXT);
			UiButton btnGo = (UiButton) panel.getById(BTN_GO);
			Iterator<UserEventsResponse.Item> it = getEvents().iterator();
			// Walks n items from the start of the sorted set to reach row n, so filling every row
			// costs time quadratic in the event count. n must be below getCloneCount, or next()
			// throws NoSuchElementException.
			for (int i = 0; i < n; i++) {
				it.next();
			}
			UserEventsResponse.Item item = it.next();
			labelText.setText(item.text + " " + item.contact);
			labelTime.setText(dateFormat.format(item.parsedDate));
			// Only events with a positive order id get a button that opens the check-order screen
			// for that id; for the others the button is hidden.
			if(item.orderId > 0) {
				btnGo.addActionListener(e -> navigator.navigateTo(TsoScreen.checkOrder, new CheckOrderContext(Integer.toString(item.orderId))));
			} else {
				btnGo.setVisible(false);
			}
		}
		
		public SortedSet<UserEventsResponse.Item> getEvents() {
			return events;
		}

    }
	@Override
	protected boolean isBackAndHomeExists() {
		return true;
	}
	@Override
	protected boolean isBasketActive() {
		return false;
	}
	@Override
	public boolean isSearchActive() {
		return true;
	}
}
