/*
 * Shows payment statistics for a date range picked from two calendar popups, with one row per
 * payment method and a total converted to the main currency. showScreen sets the range to the
 * current day and starts the first fetch. Each calendar pick updates one end of the range,
 * rewrites both fields and fetches again. fetchStatistics rejects an inverted range, then sends
 * GetPaysStatRequest in the background and passes the result to StatModel. StatTotalModel listens
 * to StatModel and sums its rows each time the text is read, so the total follows every new
 * result.
 */
package net.garvetra.tso.ui.screens;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.Utils;
import net.garvetra.tso.config.jaxb.pays.XmlPayMethod;
import net.garvetra.tso.core.ContentManager;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.PaysManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.TransactionManager;
import net.garvetra.tso.core.server.req.GetPaysStatRequest;
import net.garvetra.tso.core.server.resp.PaysStatResponse;
import net.garvetra.tso.ui.BackgroundOperation;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiModel;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiTextField;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.model.DefaultScrollableModel;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.model.UiTextModel;
import net.garvetra.tso.ui.screens.context.NullContext;

public class PaymentsReportScreen extends BaseScreen<NullContext> implements
		DeniedBannerScreen {
	private static final String POPUP_PAYMENT_CALENDAR_TO = "popup.payment.calendar.to";
	private static final String POPUP_PAYMENT_CALENDAR_FROM = "popup.payment.calendar.from";
	@UiPanelComponent(id = "edit.from")
	private UiTextField editDateFrom;
	@UiPanelComponent(id = "edit.to")
	private UiTextField editDateTo;
	/**
	 * Assigned only in showScreen; the calendar handlers and updateDates format with it, so they
	 * need showScreen to have run first.
	 */
	private DateFormat dateFormat;
	/**
	 * The upper bound of the report range; showScreen sets it from the current day, and the "to"
	 * calendar handler replaces it.
	 */
	private Date dateTo;
	private Date dateFrom;
	@UiAutowire
	private TransactionManager transactionManager;
	@UiAutowire
	private PaysManager paysManager;
	@UiModel("paysStat.list")
	private StatModel model;

	public PaymentsReportScreen() {
		super(UiResources.getPanel("screen.cashierReport"),
				TsoScreen.paymentsReport);

		inactivityGoHomePeriod = 120_000;

		// The "from" calendar changes only the lower bound and refetches at once; a lower bound
		// later than dateTo is caught in fetchStatistics, not here.
		CalendarHelper dateFromHelper = new CalendarHelper(
				navigator.getPopup(POPUP_PAYMENT_CALENDAR_FROM),
				new CalendarHelper.CalendarHelperHandler() {
					@Override
					public void setDate(Date d) {
						GregorianCalendar clnFrom = new GregorianCalendar();
						clnFrom.setTime(d);
						// The picked date goes through Utils.toStartOfDay, the same step
						// showScreen uses for its default lower bound.
						Utils.toStartOfDay(clnFrom);
						dateFrom = clnFrom.getTime();
						editDateFrom.setText(dateFormat.format(clnFrom
								.getTime()));
						editDateFrom.repaint();
						updateDates();
						fetchStatistics();
					}

					@Override
					public Date getDate() {
						return dateFrom;
					}
				});

		// Activating the field opens the calendar popup rather than taking typed input, and focus
		// moves to the field.
		editDateFrom.addActionListener(e -> {
			dateFromHelper.show();
			changeFocus(editDateFrom);
		});

		CalendarHelper dateToHelper = new CalendarHelper(
				navigator.getPopup(POPUP_PAYMENT_CALENDAR_TO),
				new CalendarHelper.CalendarHelperHandler() {
					@Override
					public void setDate(Date d) {
						GregorianCalendar clnTo = new GregorianCalendar();
						clnTo.setTime(d);
						// Mirrors the "from" handler but uses Utils.toEndOfDay, as showScreen does
						// for the default upper bound.
						Utils.toEndOfDay(clnTo);
						dateTo = clnTo.getTime();
						editDateTo.setText(dateFormat.format(clnTo.getTime()));
						editDateTo.repaint();
						updateDates();
						fetchStatistics();
					}

					@Override
					public Date getDate() {
						return dateTo;
					}
				});

		editDateTo.addActionListener(e -> {
			dateToHelper.show();
			changeFocus(editDateTo);
		});
	}

	@Override
	public NullContext getCurrentContext() {
		// The screen has no state to hand back, so callers always get null.
		return null;
	}

	@Override
	public void showScreen(NullContext context) {
		super.showScreen(context);
		// Rebuilt on every showing with a long date part and a medium time part in the default
		// locale.
		dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG,
				DateFormat.MEDIUM);
		// One calendar is reused: first moved to the start of today for dateFrom, then to the end
		// of today for dateTo, so both bounds fall on the same day.
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(new Date());
		Utils.toStartOfDay(calendar);
		dateFrom = calendar.getTime();
		Utils.toEndOfDay(calendar);
		dateTo = calendar.getTime();
		updateDates();
		fetchStatistics();
	}

	private void fetchStatistics() {
		// An upper bound earlier than the lower bound shows an error and sends nothing; equal
		// instants pass the check.
		if (dateTo.before(dateFrom)) {
			MessageBox.show(TextResources.getString("captions.error"),
					TextResources.getString("msg.from_date_after"),
					BoxButton.getBtnOk());
			return;
		}
		BackgroundOperation
				.runBackground(new BackgroundOperation<PaysStatResponse>() {
					@Override
					public PaysStatResponse run() throws Exception {
						// The request reads dateFrom and dateTo when run() executes, not when
						// fetchStatistics was called; the cast expects sendRequest to return a
						// PaysStatResponse.
						return (PaysStatResponse) transactionManager
								.sendRequest(new GetPaysStatRequest(paysManager
										.getChannelId(), dateFrom, dateTo));
					}

					@Override
					public void success(PaysStatResponse value) {
						// Replaces every row in the list model; StatTotalModel hears the same
						// change through its listener and refreshes the total.
						model.setStat(value.result);
					}

					@Override
					public void exception(Exception e) {
						// On failure only an error is shown, and the model keeps the rows from the
						// last successful fetch.
						MainFrame.displayErrorMessage("Fetching pay stat list",
								e);
					}
				});
	}

	private void updateDates() {
		editDateFrom.setText(dateFormat.format(dateFrom));
		editDateTo.setText(dateFormat.format(dateTo));
	}

	@Override
	protected boolean isBasketActive() {
		return false;
	}

	@Override
	public boolean isSearchActive() {
		return false;
	}

	@Override
	protected boolean isWalletActive() {
		return false;
	}

	/**
	 * List model for the report rows; each row panel must contain the pay-type label, icon label
	 * and amount label named by the constants below.
	 */
	public static class StatModel extends DefaultScrollableModel {
		private static final String LABEL_AMOUNT = "label.amount";
		private static final String ICON_PAY_TYPE = "icon.payType";
		private static final String LABEL_PAY_TYPE = "label.payType";
		/**
		 * Holds only the filtered rows; StatTotalModel reads this field directly to build the
		 * total.
		 */
		private List<PaysStatResponse.PayTypeStat> stat = new ArrayList<>();
		private ContentManager contentManager;
		private PaysManager paysManager;

		public StatModel() {
			contentManager = Main.findService(ContentManager.class);
			paysManager = Main.findService(PaysManager.class);
		}

		public void setStat(List<PaysStatResponse.PayTypeStat> stat) {
			// Clearing first means a null result leaves an empty list; for example, three entries
			// of which one has a null service_in_slug give getTotalItems() of 2.
			this.stat.clear();
			if (stat != null) {
				// entries without an incoming service slug are skipped
				for (PaysStatResponse.PayTypeStat i : stat) {
					if (i.service_in_slug != null) {
						this.stat.add(i);
					}
				}
			}
			// Fired even when the list did not change, so listeners such as StatTotalModel always
			// redraw after a fetch.
			fireModelChanged(ModelChangedEvent.CHANGED_DATA);
		}

		@Override
		public int getTotalItems() {
			return stat.size();
		}

		@Override
		public void prepareComponent(int nItem, UiComponent component) {
			TsoPanel panel = (TsoPanel) component;
			PaysStatResponse.PayTypeStat item = stat.get(nItem);
			// Looks up the method by the row's slug: if found, the row shows its title and the
			// icon stored under its id; if not, "?" and the icon stored under "0".
			XmlPayMethod method = paysManager.getPayMethodBySlug(item.service_in_slug);
			if (method != null) {
				((UiLabel)panel.getById(LABEL_PAY_TYPE)).setText(method.getTitle());
				((UiLabel)panel.getById(ICON_PAY_TYPE)).setImageIcon(
						contentManager.getContentImage(
								ContentManager.ContentType.payMethods,
								Integer.toString(method.getId())));
			} else {
				((UiLabel)panel.getById(LABEL_PAY_TYPE)).setText("?");
				((UiLabel)panel.getById(ICON_PAY_TYPE)).setImageIcon(
						contentManager.getContentImage(
								ContentManager.ContentType.payMethods, "0"));
			}
			// Each row is formatted in its own currency with no conversion, unlike the total,
			// which converts every row to the main currency.
			Currency currency = Utils.getCurrency(item.currency_id);
			NumberFormat amountFormat =
					CurrencyManager.getCurrencyFormat(currency);
			((UiLabel)panel.getById(LABEL_AMOUNT)).setText(amountFormat.format(item.sum));
		}

		@Override
		public void updateComponentState(int nItem, UiComponent component) {
		}
	}

	/**
	 * Text model for the total line, tied to one StatModel given at construction.
	 */
	public static class StatTotalModel extends DefaultUiModel implements
			UiTextModel, ModelDataListener {
		private StatModel model;
		private CurrencyManager currencyManager;
		public StatTotalModel(StatModel model) {
			this.model = model;
			// Registering here forwards every StatModel change to this model's own listeners with
			// the same change kind.
			model.addModelDataListener(this);
			currencyManager = Main.findService(CurrencyManager.class);
		}

		@Override
		public void modelDataChanged(ModelChangedEvent e) {
			fireModelChanged(e.getWhatChanged());
		}

		@Override
		public String getText() {
			Currency mainCurrency = CurrencyManager.getMainCurrency();
			// Each row is converted from its own currency to the main currency before adding, so
			// an empty list formats as zero in the main currency.
			BigDecimal total = BigDecimal.ZERO;
			for (PaysStatResponse.PayTypeStat i : model.stat) {
				Currency c = Utils.getCurrency(i.currency_id);
				total = total.add(currencyManager.convert(c, mainCurrency, i.sum));
			}
			NumberFormat fmt = CurrencyManager.getCurrencyFormat(mainCurrency);
			return fmt.format(total);
		}
	}

	@Override
	protected boolean isBackAndHomeExists() {
		return true;
	}
}
