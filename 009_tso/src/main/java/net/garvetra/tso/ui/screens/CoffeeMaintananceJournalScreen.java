/*
 * Shows the coffee machine maintenance journal as a scrolling list of rows, each with employee
 * name, operation names and start and end times. Each time the screen is shown it fetches the
 * journal from TelemetryAndMaintananceManager and hands it to the nested model. The model merges
 * entries sharing a start time and sorts them newest first, and then CHANGED_DATA is fired so the
 * list redraws. The model's prepareComponent fills each row panel's four labels by id, and the
 * back label returns to the previous screen.
 */
package net.garvetra.tso.ui.screens;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.garvetra.tso.Main;
import net.garvetra.tso.core.TelemetryAndMaintananceManager;
import net.garvetra.tso.core.TelemetryAndMaintananceManager.MaintananceJournalFullInfo;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiModel;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.annotations.UiTsoPanel;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.model.DefaultScrollableModel;
import net.garvetra.tso.ui.screens.context.NullContext;

@UiTsoPanel(value = "screen.coffee.maintanance.journal")
public class CoffeeMaintananceJournalScreen extends BaseScreen<NullContext> implements
		DeniedBannerScreen, DeniedGoHomeByTimer {

	private static final long serialVersionUID = 1L;

	@UiModel
	MaintananceJournalModel maintananceJournalModel;
	@UiAutowire
	TelemetryAndMaintananceManager telemetryAndMaintananceManager;

	@UiPanelComponent(id = "label.return.back")
	private UiLabel labelReturnBack;

	@UiAutowire
	private ScreenNavigator navi;

	public CoffeeMaintananceJournalScreen() {
		super(TsoScreen.coffeeMaintananceJournal);
		inactivityGoHomePeriod = 0;

		// labelReturnBack is dereferenced here, so it must already be populated when the
		// constructor body runs; navi is only read when the label is clicked.
		labelReturnBack.addActionListener(e -> navi.navigateBack());
	}

	@Override
	public void showScreen(NullContext context) {
		super.showScreen(context);
		// The journal is re-read on every show, and setJournal must run before the event is fired
		// so listeners see the regrouped list.
		maintananceJournalModel.setJournal(telemetryAndMaintananceManager
				.getMaintananceJournalFullInfo());
		maintananceJournalModel.fireModelChanged(ModelChangedEvent.CHANGED_DATA);
	}

	@Override
	public NullContext getCurrentContext() {
		return null;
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
	protected boolean isBackAndHomeExists(){
		return false;
	}
	@UiModel(value = "coffee.maintanance.journal.model")
	public static class MaintananceJournalModel extends
			DefaultScrollableModel implements ModelDataListener {
		/**
		 * Formats both date columns as day.month.year hours:minutes in 24-hour time.
		 */
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		private TelemetryAndMaintananceManager maintananceMan;
		private List<MaintananceJournalFullInfo> journal = new ArrayList<>();

		public MaintananceJournalModel() {
			maintananceMan = Main.findService(TelemetryAndMaintananceManager.class);
			// Until setJournal runs, the list holds the manager's entries ungrouped and in the
			// order they were returned.
			journal = maintananceMan.getMaintananceJournalFullInfo();
		}

		@Override
		public int getTotalItems() {
			return journal.size();
		}

		@Override
		public void prepareComponent(int nItem, UiComponent component) {
			TsoPanel panel = (TsoPanel) component;
			MaintananceJournalFullInfo mjfi = journal.get(nItem);
			UiLabel labelEmployee = (UiLabel) panel.getById("label.employee");
			UiLabel labelDateStart = (UiLabel) panel.getById("label.date.start");
			UiLabel labelMaintanance = (UiLabel) panel.getById("label.type.maintanance");
			UiLabel labelDateEnd = (UiLabel) panel.getById("label.date.end");
			labelEmployee.setText(mjfi.getUserName());
			labelDateStart.setText(sdf.format(mjfi.getDateStart()));
			labelMaintanance.setText(mjfi.getOperationName());
			labelDateEnd.setText(sdf.format(mjfi.getDateEnd()));
		}

		@Override
		public void updateComponentState(int nItem, UiComponent component) {
		}

		@Override
		public void modelDataChanged(ModelChangedEvent e) {
			fireModelChanged(ModelChangedEvent.CHANGED_DATA);
		}

		/**
		 * Entries with an equal start Date are collapsed into one row: the first one seen is kept,
		 * and each later one's operation name goes through addOperationToRow, whose return value
		 * replaces the mapped entry. For example, entries A and B with identical start Dates give
		 * one row built from A plus B's operation name.
		 */
		public void setJournal(List<MaintananceJournalFullInfo> journal) {
			Map<Date, MaintananceJournalFullInfo> sortByDate = new HashMap<>();
			for (MaintananceJournalFullInfo item : journal) {
				if (sortByDate.containsKey(item.getDateStart())) {
					sortByDate.computeIfPresent(item.getDateStart(), (k, v) -> v
							.addOperationToRow(item.getOperationName()));
				} else {
					sortByDate.put(item.getDateStart(), item);
				}
			}
			// HashMap iteration order is arbitrary, so the sort below is what fixes the display
			// order.
			this.journal = new ArrayList<>(sortByDate.values());
			// Negating compareTo sorts in descending order: a row starting later comes before one
			// starting earlier, so the newest maintenance sits at index 0.
			Collections.sort(this.journal, (o1, o2) -> o1.getDateStart().compareTo(o2.getDateStart()) * (-1));
		}

	}

}
