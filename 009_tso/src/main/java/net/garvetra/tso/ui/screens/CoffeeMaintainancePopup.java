/*
 * Provides one shared maintenance popup that records which service operations an employee performs
 * and for how long. getCoffeeMaintainancePopup creates the instance once, binds the employee and
 * start time, and restores checked operations and locker states from a context. For Necta machines
 * the popup can hand its state to the Necta service screen inside a CoffeeMaintainanceContext and
 * close without writing the journal. Closing through endModal writes one journal entry per checked
 * operation, covering the time from dateStart to the close.
 */
package net.garvetra.tso.ui.screens;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.core.NotificationManager;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.core.TelemetryAndMaintananceManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.resp.ShopEmployeesResponse;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiPopupBox;
import net.garvetra.tso.ui.components.UiToggleButton;

public class CoffeeMaintainancePopup extends UiPopupBox<Void> {

	private static final long serialVersionUID = 1L;
	private static final String BTN_CLOSE = "btn.close";
	
	private Date dateStart;
	private Date dateEnd;
	private ShopEmployeesResponse.Employee employee;
	private TelemetryAndMaintananceManager maintananceMan;
	private NotificationManager noteMan;
	private PosConfiguration config;
	private boolean isMaintanance = true; 
	private List<Operation> operations;
	private Set<Integer> checkedOperations;
	/**
	 * Single shared instance, so its fields (start date, checked operations, operation flags)
	 * carry over between openings.
	 */
	private static CoffeeMaintainancePopup dialog;
	
	public static CoffeeMaintainancePopup getCoffeeMaintainancePopup(ShopEmployeesResponse.Employee employee, CoffeeMaintainanceContext context) {
		if(dialog == null) {
			dialog = new CoffeeMaintainancePopup();
		}
		dialog.employee = employee;
		// A fresh start time is taken unless the context reports maintenance already started and a
		// start time exists, so a session resumed from the service screen keeps its original
		// start.
		if(context.isMaintananceStarted == null || dialog.dateStart == null) {
			dialog.dateStart = new Date();
		}
		dialog.initData(context);
		return dialog;
	}
	
	/**
	 * Operation ids are 1-based and index operations at id-1: id 2 marks operations.get(1). Lock
	 * states restore from lockStatuses index i-1 for buttons lock.1 to lock.5.
	 */
	private void initData(CoffeeMaintainanceContext context) {
		if(maintananceMan.isNecta()) {
			if(!context.checkedOperations.isEmpty()) {
				checkedOperations.addAll(context.checkedOperations.keySet());
				for(Integer checked : checkedOperations) {
					operations.get(checked-1).isSelected = true;
				}
			}
			if(context.isMaintananceStarted != null) {
				// A started session flips the flag to false, so the next press of the maintenance
				// button ends the session instead of starting one.
				isMaintanance = !context.isMaintananceStarted;
				UiButton btnMaintance = (UiButton) panel.getById("btn.start.maintanance");
				btnMaintance.setBackgroundImage("bg_btn_message_r");
				btnMaintance.setText(TextResources.getString("captions.coffee.end.maintanance"));
			}
			for(int i=1; i<6; i++) {
				UiToggleButton toggleBtnLock = (UiToggleButton) panel.getById("lock."+i);
				if(!context.lockStatuses.isEmpty()) {
					toggleBtnLock.setSelected(context.lockStatuses.get(i-1));
				}
			}
			if(operations.size()>2) {
				for(int i=1; i<4; i++) {
					UiToggleButton toggleBtnOperation = (UiToggleButton) panel.getById("operation."+i);
					if(context.checkedOperations.containsKey(i)) {
						toggleBtnOperation.setSelected(context.checkedOperations.get(i));
					}
				}
			}
		}
		UiLabel labelFio = (UiLabel) panel.getById("label.maintanance.employee");
		labelFio.setText(employee.first_name + " " + employee.last_name);
	}
	
	private CoffeeMaintainancePopup() {
		super(UiResources.getPanel("popup.coffee.maintanance"), 0);
		maintananceMan = Main.findService(TelemetryAndMaintananceManager.class);
		noteMan = Main.findService(NotificationManager.class);
		config = Main.findService(PosConfiguration.class);
		operations = new ArrayList<>();
		operations.addAll(maintananceMan.getAccessableOperations());
		checkedOperations = new TreeSet<>();
		// Black background at alpha 80 of 255, a partly transparent overlay.
		panel.setBackground(new Color(0, 0, 0, 80));
		
		UiButton btnCoffeeHeader = (UiButton) panel.getById(BTN_CLOSE);
		btnCoffeeHeader.addActionListener(e -> endModal(null));
		
		UiButton btnMaintance = (UiButton) panel.getById("btn.start.maintanance");
		// The button alternates between start and end on each press. Starting on a Necta machine
		// with operation 2 checked hands over to the service screen. Starting in any other case
		// keeps the popup open.
		btnMaintance.addActionListener(e -> {
			if(isMaintanance) {
				btnMaintance.setBackgroundImage("bg_btn_message_r");
				btnMaintance.setText(TextResources.getString("captions.coffee.end.maintanance"));
				checkedOperations = operations.stream().filter(op -> op.isSelected).map(op -> op.id).collect(Collectors.toSet());
				System.out.println(checkedOperations);
				if(maintananceMan.isNecta() && checkedOperations.contains(2)) {
					List<Boolean> locks = new ArrayList<>();
					for(int i=1; i<6; i++) {
						locks.add(((UiToggleButton) panel.getById("lock."+i)).isSelected());
					}
					Main.findService(ScreenNavigator.class).navigateTo(
							TsoScreen.coffeeNectaService, 
							new CoffeeNectaServiceScreen.NectaServiceContext(
								new CoffeeMaintainanceContext(checkedOperations, locks, true, employee, config.getCoffeeMaker().getMaintenaceTimeout()*60*1000)
							)
						); 
					// super.endModal closes the popup without the journal write in this class's
					// endModal, so the session continues on the service screen.
					super.endModal(null);
				}
			} else {
				btnMaintance.setBackgroundImage("bg_btn_message_g");
				btnMaintance.setText(TextResources.getString("captions.coffee.start.maintanance"));
				// This endModal call writes the journal for the operations checked when the
				// session started.
				endModal(null);
			}
			isMaintanance = !isMaintanance;
		});
		
		if(maintananceMan.isNecta()) {
			UiButton btnOpenService = (UiButton) panel.getById("btn.open.service");
			btnOpenService.addActionListener(e -> {
				System.out.println("Open service CM menu");
				checkedOperations = operations.stream().filter(op -> op.isSelected).map(op -> op.id).collect(Collectors.toSet());
				List<Boolean> locks = new ArrayList<>();
				for(int i=1; i<6; i++) {
					locks.add(((UiToggleButton) panel.getById("lock."+i)).isSelected());
				}
				Main.findService(ScreenNavigator.class).navigateTo(
						TsoScreen.coffeeNectaService, 
						new CoffeeNectaServiceScreen.NectaServiceContext(
							new CoffeeMaintainanceContext(checkedOperations, locks, true, employee, config.getCoffeeMaker().getMaintenaceTimeout()*60*1000)
						)
					); 
				super.endModal(null);
			});
		} else {
			panel.getById("btn.open.service").setVisible(false);
		}
		
		// Buttons lock.1 to lock.5 map to doors 0 to 4. Only selecting a button opens its locker;
		// deselecting sends nothing.
		for(int i=1; i<6; i++) {
			UiToggleButton toggleBtnLock = (UiToggleButton) panel.getById("lock."+i);
			int door = i-1;
			toggleBtnLock.addActionListener(e -> {
				boolean isSelected = toggleBtnLock.isSelected();
				if(isSelected) {
					maintananceMan.openLocker(door);
				}
				((UiToggleButton) panel.getById("lock."+(door+1))).setSelected(isSelected);
			});
		}
		
		if(operations.size()>2) {
			for(int i=1; i<4; i++) {
				UiToggleButton toggleBtnOperation = (UiToggleButton) panel.getById("operation."+i);
				int id = i;
				// Copies the toggle state into the operation at the same position, so the toggles
				// are matched to operations by list order.
				toggleBtnOperation.addActionListener(e -> {
					operations.get(id-1).isSelected = toggleBtnOperation.isSelected();
					System.out.println(operations);
				});
			}
		}
	}

	@Override
	public void endModal(Void result) {
		dateEnd = new Date();
		List<TelemetryAndMaintananceManager.MaintananceJournalInfo> operationJournal = new ArrayList<>();
		for(Integer opId : checkedOperations) {
			operationJournal.add(new TelemetryAndMaintananceManager.MaintananceJournalInfo(
				employee.id, 
				employee.fullName, 
				dateStart, 
				opId.intValue(), 
				dateEnd
			));
		}
		if(!operationJournal.isEmpty()) {
			maintananceMan.saveMaintananceInfoToJournal(operationJournal);
			noteMan.replaceNotification(new NotificationManager.Notification(new NotificationManager.Marker(100, false)
					, TextResources.getString("msg.maintanance.finished"), true));
		}
		checkedOperations = new TreeSet<>();
		super.endModal(result);
	}
	
	/**
	 * A selectable maintenance operation; isSelected is changed by the operation toggles and read
	 * when a session starts.
	 */
	public static class Operation{
		public boolean isSelected = false;
		public int id;

		public Operation(int id) {
			this.id = id;
		}

		@Override
		public String toString() {
			return "Operation [isSelected=" + isSelected + ", id=" + id + "]";
		}
		
	}
	
	/**
	 * Popup state carried to and from the Necta service screen: each checked operation id maps to
	 * true, locker states are listed in door order, and timeout is in milliseconds. A null
	 * isMaintananceStarted means no session is running.
	 */
	public static class CoffeeMaintainanceContext {
		public Map<Integer, Boolean> checkedOperations = new HashMap<>();
		public List<Boolean> lockStatuses = new ArrayList<>();
		public Boolean isMaintananceStarted = null;
		public ShopEmployeesResponse.Employee employee;
		public Integer timeout;

		public CoffeeMaintainanceContext() {
		}
		
		public CoffeeMaintainanceContext(Set<Integer> checkedOperations, List<Boolean> lockStatuses, Boolean isMaintananceStarted, ShopEmployeesResponse.Employee employee, int timeout) {
			for(Integer value : checkedOperations) {
				this.checkedOperations.put(value, true);
			}
			this.lockStatuses = lockStatuses;
			this.isMaintananceStarted = isMaintananceStarted;
			this.employee = employee;
			this.timeout = timeout;
		}
		
		@Override
		public String toString() {
			return "CoffeeMaintainanceContext [checkedOperations=" + checkedOperations + ", lockStatuses="
					+ lockStatuses + ", isMaintananceStarted=" + isMaintananceStarted + "]";
		}
		
	}
	
}
