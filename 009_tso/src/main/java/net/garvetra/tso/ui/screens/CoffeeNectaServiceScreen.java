/*
 * Mirrors a coffee machine's front panel for service use: numbered buttons for the left, right and
 * service positions plus the display lines, all driven by one controller kept in CoffeeModel. The
 * button and display models register as listeners on that shared model and re-fire its events, so
 * one CHANGED_DATA or CHANGED_STATE from the screen reaches all of them. showScreen fetches the
 * controller on first use and starts a half-second refresh timer. leaveScreen then stops that
 * timer, drops the inactivity timer and saves a maintenance journal entry. NectaServiceContext
 * records whether the screen was reached from the maintenance popup.
 */
package net.garvetra.tso.ui.screens;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.Timer;

import net.garvetra.tso.UiResources;
import net.garvetra.tso.core.InactivityTimer;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.TelemetryAndMaintananceManager;
import net.garvetra.tso.core.TelemetryAndMaintananceManager.MaintananceJournalInfo;
import net.garvetra.tso.hw.coffee.CoffeeMachine;
import net.garvetra.tso.hw.coffee.CoffeeMachine.CoffeeContoller;
import net.garvetra.tso.hw.coffee.CoffeeMachine.CoffeeContoller.ButtonPosition;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiModel;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.annotations.UiTsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.model.ComponentsCloningModel;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.screens.context.ScreenContext;
import net.garvetra.tso.ui.screens.dialogs.MaintenanceBlockerScreen;
import net.garvetra.tso.utils.ShopInfoHelper;

@UiTsoPanel("screen.coffee.service.necta")
public class CoffeeNectaServiceScreen extends
		BaseScreen<CoffeeNectaServiceScreen.NectaServiceContext> implements
		ActionListener, DeniedBannerScreen, DeniedGoHomeByTimer{

	private static final long serialVersionUID = 1L;
	
	@UiPanelComponent(id = "label.return.back")
	private UiLabel labelBack;
	
	@UiPanelComponent(id = "label.warn.top")
	private UiLabel labelIconWarnTop;
	
	@UiPanelComponent(id = "label.warn.bottom")
	private UiLabel labelIconWarnBottom;

	@UiModel("coffee.service.necta")
	private CoffeeModel coffeeModel;
	
	@UiAutowire
	private TelemetryAndMaintananceManager maintananceMan;
	@UiAutowire
	private ShopManager shopMan;
	@UiAutowire
	private InactivityTimer inactivyTimer;

	private Timer timer;

	public CoffeeNectaServiceScreen() {
		super(TsoScreen.coffeeNectaService);
		inactivityGoHomePeriod = 0;
		
		labelBack.addActionListener(e -> {
			// When the screen came from the maintenance popup and its context holds a non-null
			// started flag, the popup is reopened modally with the same employee and context after
			// navigating back; otherwise the screen only navigates back.
			if (context.popupContext!=null && context.popupContext.isMaintananceStarted!=null){
				navigator.navigateBack();
				CoffeeMaintainancePopup.getCoffeeMaintainancePopup(context.popupContext.employee, context.popupContext).showModal();
			}else{
				navigator.navigateBack();
			}
		});
		// Both warning icons are hidden on small displays.
		labelIconWarnTop.setVisible(!UiResources.getInstance().isDisplaySmall());
		labelIconWarnBottom.setVisible(!UiResources.getInstance().isDisplaySmall());
	}

	@Override
	public TsoScreen getScreenType() {
		return TsoScreen.coffeeNectaService;
	}

	@Override
	public void showScreen(NectaServiceContext context) {
		super.showScreen(context);
		
		// The controller is fetched once and cached in the shared CoffeeModel. Firing CHANGED_DATA
		// lets the button and display models, whose getCloneCount is 0 while the controller is
		// null, rebuild their clones before the layout is revalidated.
		if (coffeeModel.contoller==null){
			coffeeModel.contoller = coffeeMaker.getDriverInterface(CoffeeMachine.CoffeeContoller.class);
			coffeeModel.fireModelChanged(ModelChangedEvent.CHANGED_DATA);
			revalidateRecursive();
		}
		
		// Every 500 ms the shared model fires CHANGED_STATE, which the button and display models
		// forward, so lit buttons and display text follow the machine. leaveScreen stops and
		// clears this timer.
		timer = new Timer(500, e -> {
			if (coffeeModel.contoller!=null){	
				coffeeModel.fireModelChanged(ModelChangedEvent.CHANGED_STATE);
			}
		});
		timer.start();
		// An optional timeout from the popup context registers this screen with the inactivity
		// timer; leaveScreen removes it again.
		if (context.popupContext!=null && context.popupContext.timeout!=null){
			inactivyTimer.addTimer(context.popupContext.timeout, true, this);
		}
	}
	
	@Override
	public void leaveScreen() {
		if (timer!=null){
			timer.stop();
			timer=null;
		}
		inactivyTimer.removeTimer(this);
		
		// Leaving records one journal entry, attributed to the popup's employee when known and
		// otherwise to the merchant name, with new Date() for both date arguments.
		List<MaintananceJournalInfo> operationJournal = new ArrayList<>();
		if (context.popupContext!=null && context.popupContext.employee!=null){
			operationJournal.add(new MaintananceJournalInfo(0, context.popupContext.employee.fullName, new Date(), 4, new Date()));
		}else{
			operationJournal.add(new MaintananceJournalInfo(0, ShopInfoHelper.getMerchantName(), new Date(), 4, new Date()));
		}
		if(!operationJournal.isEmpty()){
			maintananceMan.saveMaintananceInfoToJournal(operationJournal);
		}
		
		super.leaveScreen();
	}

	@Override
	public NectaServiceContext getCurrentContext() {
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
	@UiModel("coffee.service.necta")
	public static class CoffeeModel extends DefaultUiModel {
		private CoffeeContoller contoller;
	}

	/**
	 * Clones one button per controller button at a given ButtonPosition and re-fires every event
	 * of the shared CoffeeModel, so a timer tick becomes a state refresh of each button.
	 */
	public static class ButtonsModel extends DefaultUiModel implements
			ComponentsCloningModel, ModelDataListener {

		protected CoffeeModel coffeeModel;
		protected ButtonPosition buttonsPosition;

		protected ButtonsModel(CoffeeModel coffeeModel, ButtonPosition buttonsPosition) {
			this.coffeeModel = coffeeModel;
			this.buttonsPosition = buttonsPosition;
			this.coffeeModel.addModelDataListener(this);
		}

		@Override
		public void modelDataChanged(ModelChangedEvent e) {
			fireModelChanged(e.getWhatChanged());
		}

		@Override
		public int getCloneCount() {
			// There are zero clones while no controller is set.
			return coffeeModel.contoller == null ? 0 : coffeeModel.contoller
					.getButtonsCount(buttonsPosition);
		}

		@Override
		public void prepareComponent(int n, UiComponent component) {
			UiButton btn = (UiButton) component;
			// Captions are 1-based while the controller index stays 0-based: clone n=0 reads "1"
			// and pushes button 0 at this position.
			btn.setText(Integer.toString(n + 1));
			btn.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					coffeeModel.contoller.pushButton(buttonsPosition, n);
				}
			});
		}

		@Override
		public void updateComponentState(int n, UiComponent component) {
			UiButton btn = (UiButton) component;
			// A button is enabled only while the controller reports it as lit.
			btn.setEnabled(coffeeModel.contoller.isButtonLit(buttonsPosition, n));
		}

	}

	@UiModel("coffee.service.necta.left")
	public static class LeftButtonsModel extends ButtonsModel {
		public LeftButtonsModel(CoffeeModel coffeeModel) {
			super(coffeeModel, ButtonPosition.LEFT);
		}
	}

	@UiModel("coffee.service.necta.right")
	public static class RightButtonsModel extends ButtonsModel {
		public RightButtonsModel(CoffeeModel coffeeModel) {
			super(coffeeModel, ButtonPosition.RIGHT);
		}
	}

	@UiModel("coffee.service.necta.service")
	public static class ServiceButtonsModel extends ButtonsModel {
		public ServiceButtonsModel(CoffeeModel coffeeModel) {
			super(coffeeModel, ButtonPosition.SERVICE);
		}
	}

	/**
	 * Clones one label per controller display line and mirrors that line's text, refreshed through
	 * the same forwarded events as the buttons.
	 */
	@UiModel("coffee.service.necta.display")
	public static class LCDModel extends DefaultUiModel implements
			ComponentsCloningModel, ModelDataListener {

		protected CoffeeModel coffeeModel;

		public LCDModel(CoffeeModel coffeeModel) {
			this.coffeeModel = coffeeModel;
			this.coffeeModel.addModelDataListener(this);
		}

		@Override
		public void modelDataChanged(ModelChangedEvent e) {
			fireModelChanged(e.getWhatChanged());
		}

		@Override
		public int getCloneCount() {
			return coffeeModel.contoller == null ? 0 : coffeeModel.contoller
					.getDisplayLines();
		}

		@Override
		public void prepareComponent(int n, UiComponent component) {
			updateComponentState(n, component);
		}

		@Override
		public void updateComponentState(int n, UiComponent component) {
			UiLabel label = (UiLabel) component;
			// A null line shows as an empty string; other lines are trimmed of surrounding
			// whitespace.
			label.setText(coffeeModel.contoller.getDisplayLine(n)==null?"":coffeeModel.contoller.getDisplayLine(n).trim());
			label.repaint();
		}

	}

	/**
	 * Carries the optional popup context. The no-argument form leaves it null, so both the back
	 * action and leaveScreen take their non-popup paths.
	 */
	public static class NectaServiceContext implements ScreenContext {
		public CoffeeMaintainancePopup.CoffeeMaintainanceContext popupContext = null;
		public NectaServiceContext(){
		}
		public NectaServiceContext(CoffeeMaintainancePopup.CoffeeMaintainanceContext popupContext){
			this.popupContext = popupContext;
		}
		
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Opens the maintenance blocker dialog modally; this screen is the object that showScreen
		// passes to inactivyTimer.addTimer.
		new MaintenanceBlockerScreen().showModal();
	}
	

}
