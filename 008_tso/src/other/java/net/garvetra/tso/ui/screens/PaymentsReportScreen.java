/*
 * Shows payment totals per pay method for a date range, fetched from the server. showScreen sets
 * the range to today, from start of day to end of day, writes it into the two text fields and
 * requests the statistics. Tapping a date field opens a date dialog; the chosen day is snapped to
 * the start or end of the day, and the statistics are fetched again. The reply fills the shared
 * StatModel found by id, which feeds one row per entry, and StatTotalModel listens to that model
 * to show the sum of all rows in the main currency. dateFormat is only created in showScreen, so
 * pickDate and updateDates rely on the screen having been shown first.
 */
package net.garvetra.tso.ui.screens;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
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
import net.garvetra.tso.core.ContentManager.ContentType;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.PaysManager;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.TransactionManager;
import net.garvetra.tso.core.server.req.GetPaysStatRequest;
import net.garvetra.tso.core.server.resp.PaysStatResponse;
import net.garvetra.tso.core.server.resp.PaysStatResponse.PayTypeStat;
import net.garvetra.tso.ui.BackgroundOperation;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiTextField;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.model.DefaultScrollableModel;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.model.UiTextModel;
import net.garvetra.tso.ui.screens.context.NullContext;
import net.garvetra.tso.ui.screens.dialogs.AskDateDialog;

public class PaymentsReportScreen extends BaseScreen<NullContext> {

	/**
	 * These initializers run after the super call in the constructor and before its listener
	 * setup.
	 */
	private UiTextField editDateFrom = (UiTextField)getById("edit.from"), editDateTo = (UiTextField)getById("edit.to");
	/**
	 * Null until showScreen runs.
	 */
	private DateFormat dateFormat;
	/**
	 * Always set to the end of a day, while dateFrom is always set to the start of a day.
	 */
	private Date dateTo;
	private Date dateFrom;
	private TransactionManager transactionManager;
	private PosConfiguration config;
	private PaysManager paysManager;
	private StatModel model;
	
	public PaymentsReportScreen() {
		super(UiResources.getPanel("screen.cashierReport"), TsoScreen.paymentsReport);
		
		editDateFrom.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				pickDate(editDateFrom);
			}
		});
		editDateTo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				pickDate(editDateTo);
			}
		});
		((UiButton)getById("btn.goBack")).addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				navigator.navigateBack();
			}
		});
		((UiButton)getById("btn.goHome")).addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				navigator.navigateHome();
			}
		});
		
		transactionManager = Main.findService(TransactionManager.class);
		config = Main.findService(PosConfiguration.class);
		paysManager = Main.findService(PaysManager.class);
		
		// The model is looked up by id, not created here; fetched results are written into that
		// shared instance.
		model = (StatModel)MainFrame.findModel("paysStat.list");
	}

	/**
	 * Seeds the dialog with the date currently shown in the field. If the field text can't be
	 * parsed, the error is only logged and nothing changes. A null result from the dialog means it
	 * was cancelled, so the dates are left as they were.
	 */
	protected void pickDate(UiTextField date) {
		GregorianCalendar calendar = new GregorianCalendar();
		try {
			calendar.setTime(dateFormat.parse(date.getText()));
			Date newDate = new AskDateDialog(calendar.getTime()).showModal();
			if (newDate != null) {
				calendar.setTime(newDate);
				// The field's identity decides which bound is set: the to-field snaps to the end
				// of the chosen day, and the from-field snaps to its start.
				if (date == editDateTo) {
					Utils.toEndOfDay(calendar);
					dateTo = calendar.getTime();
				} else {
					Utils.toStartOfDay(calendar);
					dateFrom = calendar.getTime();
				}
				date.setText(dateFormat.format(calendar.getTime()));
				updateDates();
				// Each accepted pick triggers a new request, which is refused if the range is now
				// inverted.
				fetchStatistics();
			}
		} catch (ParseException e) {
			Main.logger.error("", e);
		}
	}

	@Override
	public NullContext getCurrentContext() {
		// The screen keeps no state to restore, so it returns no context.
		return null;
	}

	@Override
	public void showScreen(NullContext context) {
		super.showScreen(context);
		// The format is rebuilt on every show, with a long date and a medium time in the default
		// locale.
		dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM);
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(new Date());
		// One calendar serves both bounds: it is moved to the start of today, read, then moved to
		// the end of the same day.
		Utils.toStartOfDay(calendar);
		dateFrom = calendar.getTime();
		Utils.toEndOfDay(calendar);
		dateTo = calendar.getTime();
		updateDates();
		fetchStatistics();
	}

	private void fetchStatistics() {
		// For example, picking a from-day later than the to-day shows an error and sends no
		// request. The fields still show the chosen dates, and the list keeps its old rows.
		if (dateTo.before(dateFrom)) {
			MessageBox.show(TextResources.getString("captions.error"), TextResources.getString("msg.from_date_after"), BoxButton.ok);
			return;
		}
		
		BackgroundOperation.runBackground(new BackgroundOperation<PaysStatResponse>() {
			@Override
			public PaysStatResponse run() throws Exception {
				// The date fields are read when the background task runs, together with the
				// channel id from PaysManager.
				return (PaysStatResponse) transactionManager.sendRequest(new GetPaysStatRequest(paysManager.getChannelId(), dateFrom, dateTo));
			}
			@Override
			public void success(PaysStatResponse value) {
				// Replaces the list contents; setStat accepts a null result and treats it as an
				// empty list.
				model.setStat(value.result);
			}
			@Override
			public void exception(Exception e) {
				MainFrame.displayErrorMessage("Fetching pay stat list", e);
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
	protected boolean isSearchActive() {
		return false;
	}

	@Override
	protected boolean isWalletActive() {
		return false;
	}
	
	/**
	 * Holds the rows for the statistics list; StatTotalModel reads the stat list directly to
	 * compute the total.
	 */
	public static class StatModel extends DefaultScrollableModel {

		private List<PayTypeStat> stat = new ArrayList<PayTypeStat>();
		private ContentManager contentManager = Main.findService(ContentManager.class);
		private PaysManager paysManager = Main.findService(PaysManager.class);
		
		public StatModel() {
		}
		
		/**
		 * Copies the entries instead of keeping the passed list, and drops any entry without a
		 * service_in_slug, so every row can look up a pay method.
		 */
		public void setStat(List<PayTypeStat> stat) {
			this.stat.clear();
			if (stat != null) {
				for (PayTypeStat i : stat)
					if (i.service_in_slug != null)
						this.stat.add(i);
			}
			fireModelChanged(1);
		}
		
		@Override
		public int getTotalItems() {
			return stat.size();
		}

		@Override
		public void prepareComponent(int nItem, UiComponent component) {
			TsoPanel panel = (TsoPanel)component;
			PayTypeStat item = stat.get(nItem);
			// A slug with no matching method still shows a row, labelled "?", with the content
			// image keyed "0".
			XmlPayMethod method = paysManager.getPayMethodBySlug(item.service_in_slug);
			if (method != null) {
				((UiLabel)panel.getById("label.payType")).setText(method.getTitle());
				((UiLabel)panel.getById("icon.payType")).setImageIcon(contentManager.getContentImage(ContentType.payMethods, Integer.toString(method.getId())));
			} else {
				((UiLabel)panel.getById("label.payType")).setText("?");
				((UiLabel)panel.getById("icon.payType")).setImageIcon(contentManager.getContentImage(ContentType.payMethods, "0"));
			}
			Currency currency = Utils.getCurrency(item.currency_id);
			// The amount uses the default locale's currency layout but the currency of the row
			// itself.
			NumberFormat amountFormat = NumberFormat.getCurrencyInstance();
			amountFormat.setCurrency(currency);
			((UiLabel)panel.getById("label.amount")).setText(amountFormat.format(item.sum));
		}

		@Override
		public void updateComponentState(int nItem, UiComponent component) {
		}
		
	}
	
	/**
	 * Relays every change event of the list model to its own listeners, so the total text is
	 * rebuilt whenever the rows change.
	 */
	public static class StatTotalModel extends DefaultUiModel implements UiTextModel, ModelDataListener {

		private StatModel model;
		private CurrencyManager currencyManager;
		
		public StatTotalModel(StatModel model) {
			this.model = model;
			model.addModelDataListener(this);
			this.currencyManager = Main.findService(CurrencyManager.class);
		}
		
		@Override
		public void modelDataChanged(ModelChangedEvent e) {
			fireModelChanged(e.getWhatChanged());
		}

		/**
		 * Converts each row's sum from its own currency into the main currency and adds the
		 * results. With no rows, the result is zero formatted in the main currency.
		 */
		@Override
		public String getText() {
			Currency mainCurrency = currencyManager.getMainCurrency();
			BigDecimal total = BigDecimal.ZERO;
			for (PayTypeStat i : model.stat) {
				Currency c = Utils.getCurrency(i.currency_id);
				total = total.add(currencyManager.convert(c, mainCurrency, i.sum));
			}
			NumberFormat fmt = NumberFormat.getCurrencyInstance();
			fmt.setCurrency(mainCurrency);
			return fmt.format(total);
		}
		
	}
}
