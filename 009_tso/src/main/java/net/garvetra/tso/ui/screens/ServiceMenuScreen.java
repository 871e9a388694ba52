/*
 * Builds the service screen, which shows the state of the printer, card terminal, bill and coin
 * acceptors, sync server, hopper, cup dispenser and tea station, and runs maintenance actions on
 * them. The constructor wires every button listener and sets the visibility that depends on
 * installed hardware or account type. showScreen stores the employee and starts a Swing timer that
 * calls refreshStatus every 3 seconds. It then calls checkRoles, which shows or hides the
 * role-annotated fields. leaveScreen stops that timer. A nested model fills one cloned row per
 * hopper coin value, and a worker thread runs the cup dispense test and posts its results back to
 * the Swing thread.
 */
package net.garvetra.tso.ui.screens;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Date;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.config.jaxb.main.XmlConfiguration;
import net.garvetra.tso.core.AcquiringManager;
import net.garvetra.tso.core.ChangeDispenserManager;
import net.garvetra.tso.core.CoffeeMaker;
import net.garvetra.tso.core.CupDispenserManager;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.LoyaltyManager;
import net.garvetra.tso.core.NotificationManager;
import net.garvetra.tso.core.PasswordsManager;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.core.RelayBlockManager;
import net.garvetra.tso.core.TeaStationManager;
import net.garvetra.tso.core.VendingManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.TransactionManager;
import net.garvetra.tso.core.server.resp.ShopEmployeesResponse;
import net.garvetra.tso.dto.PayoutDeviceType;
import net.garvetra.tso.hw.cashin.CashInDriver;
import net.garvetra.tso.hw.cashin.CashInManager;
import net.garvetra.tso.hw.cups.CupDispenseException;
import net.garvetra.tso.hw.cups.CupsDispenser;
import net.garvetra.tso.hw.hopper.CoinDispenserDriver;
import net.garvetra.tso.hw.hopper.HopperManager;
import net.garvetra.tso.hw.print.PrintException;
import net.garvetra.tso.hw.print.PrintManager;
import net.garvetra.tso.hw.print.PrinterStatus;
import net.garvetra.tso.hw.tea.TeaStation;
import net.garvetra.tso.profiles.AuthorizedForRole;
import net.garvetra.tso.ui.AppScreen;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiModel;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.annotations.UiTsoPanel;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiToggleButton;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.model.ComponentsCloningModel;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.screens.context.ItemIncomeContext;
import net.garvetra.tso.ui.screens.context.NullContext;
import net.garvetra.tso.ui.screens.context.OrdersViewContext;
import net.garvetra.tso.ui.screens.context.ServiceMenuContext;
import net.garvetra.tso.ui.screens.context.VendingShelvesContext;
import net.garvetra.tso.ui.screens.dialogs.AskIntValueDialog;

/** Сервисное меню. Состояние и тестирование устройств. */
@UiTsoPanel("app.service.menu")
public class ServiceMenuScreen
				extends TsoPanel
				implements AppScreen<ServiceMenuContext>, DeniedBannerScreen
{

	// общие кнопки

	@UiPanelComponent(id = "btn.goHome")
	private UiButton btnExit;

	// состояние принтера

	@UiPanelComponent(id = "panel.block.printer")
	private TsoPanel panelPrinter;

	@UiPanelComponent(id = "panel.block.cashin")
	private TsoPanel panelCashIn;

	@UiPanelComponent(id = "panel.block.coinin")
	private TsoPanel panelCoinIn;

	@UiPanelComponent(id = "panel.block.pinpad")
	private TsoPanel panelPinPad;
	
	@UiPanelComponent(id = "panel.block.hopper")
	private TsoPanel panelHopper;
	
	@UiPanelComponent(id="panel.block.cups")
	private TsoPanel panelCups;
	
	@UiPanelComponent(id = "panel.block.fridge")
	private TsoPanel panelFridge;
	
	@UiPanelComponent(id = "panel.block.tea")
	private TsoPanel panelTea;
		
	/**
	 * Only checkRoles shows or hides this panel, using the ADMIN role check for the current
	 * employee; refreshStatus never changes it.
	 */
	@AuthorizedForRole(role=AuthorizedForRole.Roles.ADMIN)
	@UiPanelComponent(id = "panel.block.updates")
	private TsoPanel panelUpdates;
	
	@UiPanelComponent(id = "icon.printer.status")
	private UiLabel iconPrinterStatus;

	@UiPanelComponent(id = "label.printer.status")
	private UiLabel labelPrinterStatus;

	@UiPanelComponent(id = "label.printer.model")
	private UiLabel labelPrinterModel;

	@UiPanelComponent(id = "label.printer.mode")
	private UiLabel labelPrinterMode;

	@UiPanelComponent(id = "btn.printer.zreport")
	private UiButton btnPrintZReport;

	@UiPanelComponent(id = "btn.printer.open_shift")
	private UiButton btnOpenShift;

	@UiPanelComponent(id = "btn.ordersList")
	private UiButton btnOrdersList;

	@UiPanelComponent(id = "btn.ibonus.sync")
	private UiButton btnIBonusSync;
	
	@UiPanelComponent(id = "btn.coffee.calibration")
	@AuthorizedForRole(role=AuthorizedForRole.Roles.ADMIN)
	private UiButton btnCoffeeCalibration;

	@UiPanelComponent(id = "btn.coffee.maintanance.journal")
	@AuthorizedForRole(role=AuthorizedForRole.Roles.MAINTAINER)
	private UiButton btnCoffeeMaintananceJournal;

	@UiPanelComponent(id = "btn.coffee.maintanance.necta")
	@AuthorizedForRole(role=AuthorizedForRole.Roles.MAINTAINER)
	private UiButton btnNectaControl;
	
	/**
	 * The constructor first sets this button's visibility from the robotic-dispenser check.
	 * checkRoles then replaces it with the role result each time the screen is shown, as it does
	 * for every field carrying AuthorizedForRole.
	 */
	@UiPanelComponent(id = "btn.robocups.test")
	@AuthorizedForRole(role=AuthorizedForRole.Roles.ADMIN)
	private UiButton btnRoboCupsTest;
	
	@UiPanelComponent(id = "btn.vending.layout")
	@AuthorizedForRole(role=AuthorizedForRole.Roles.MERCHANDISER)
	private UiButton btnVendingLayout;
	
	@AuthorizedForRole(role=AuthorizedForRole.Roles.ADMIN)
	@UiPanelComponent(id = "btn.users.and.roles")
	private UiButton btnUsersAndRoles;
	
	@AuthorizedForRole(role=AuthorizedForRole.Roles.EXPEDITOR)
	@UiPanelComponent(id = "btn.itemsIncome")
	private UiButton btnItemsIncome;
		
	@UiPanelComponent(id = "btn.rekassa")
	private UiButton btnRekassaTester;

	// эквайринг

	@UiPanelComponent(id = "icon.acquiring.status")
	private UiLabel iconAcquiringStatus;

	@UiPanelComponent(id = "label.acquiring.status")
	private UiLabel labelAcquiringStatus;

	@UiPanelComponent(id = "label.acquiring.model")
	private UiLabel labelAcquiringModel;

	// купюроприемник

	@UiPanelComponent(id = "icon.cashin.status")
	private UiLabel iconCashinStatus;

	@UiPanelComponent(id = "label.cashin.model")
	private UiLabel labelCashinModel;

	@UiPanelComponent(id = "label.cashin.status")
	private UiLabel labelCashinStatus;

	/**
	 * A load factor of -1 from the manager is shown as the "unknown" caption instead of a number.
	 */
	@UiPanelComponent(id = "label.cashin.loadfactor")
	private UiLabel labelCashinLoadFactor;

	@UiPanelComponent(id = "btn.cashin.inkasso")
	private UiButton btnInkasso;

	/**
	 * Lists each payout denomination with its available count. It is hidden when the manager
	 * reports no payout values.
	 */
	@UiPanelComponent(id = "label.cashin.payout")
	private UiLabel labelCashInPayout;
	
	/**
	 * Acts as a toggle: its caption names the next action, start or stop storing change.
	 * showScreen resets it to the start caption.
	 */
	@UiPanelComponent(id = "btn.cashin.store_change")
	private UiButton btnStoreChange;
	
	// монетоприемник

	@UiPanelComponent(id = "icon.coinin.status")
	private UiLabel iconCoinInStatus;

	@UiPanelComponent(id = "label.coinin.model")
	private UiLabel labelCoinInModel;

	@UiPanelComponent(id = "label.coinin.status")
	private UiLabel labelCoinInStatus;

	@UiPanelComponent(id = "label.coinin.loadfactor")
	private UiLabel labelCoinInLoadFactor;

	// сервер синхронизации

	@UiPanelComponent(id = "icon.server.status")
	private UiLabel iconServerStatus;

	@UiPanelComponent(id = "label.server.model")
	private UiLabel labelServerModel;

	@UiPanelComponent(id = "label.server.status")
	private UiLabel labelServerStatus;

	@UiPanelComponent(id = "label.server.lasterror")
	private UiLabel labelLastServerError;
	
	// hopper
	
	@UiPanelComponent(id = "icon.hopper.status")
	private UiLabel iconHopperStatus;

	@UiPanelComponent(id = "label.hopper.model")
	private UiLabel labelHopperModel;

	@UiPanelComponent(id = "label.hopper.status")
	private UiLabel labelHopperStatus;
	
	/**
	 * Holds the rows cloned by ServiceHopperCoinsModel, one per hopper payout value.
	 */
	@UiPanelComponent(id = "panel.hopperCoins")
	private TsoPanel panelHopperCoins;
	
	@UiPanelComponent(id = "btn.hopper.reset")
	private UiButton btnResetHopperCoins;
	
	// диспенсер стаканчиков
	
	@UiPanelComponent(id = "icon.cups.status")
	private UiLabel iconCupsStatus;
	
	@UiPanelComponent(id = "label.cups.model")
	private UiLabel labelCupsModel;
	
	@UiPanelComponent(id = "label.cups.status")
	private UiLabel labelCupsStatus;
	
	@UiPanelComponent(id = "btn.cups.test")
	private UiButton btnCupsTest;
	
	/**
	 * Written only from CupsTesterThread, through invokeLater; the selected state marks a failed
	 * test.
	 */
	@UiPanelComponent(id = "label.cups.test.result")
	private UiLabel labelCupsTestResult;
	
	// чайная станция
	@UiPanelComponent(id = "icon.tea.status")
	private UiLabel iconTeaStatus;
	
	@UiPanelComponent(id = "label.tea.model")
	private UiLabel labelTeaModel;
	
	@UiPanelComponent(id = "label.tea.status")
	private UiLabel labelTeaStatus;
	
	@UiPanelComponent(id = "btn.tea.service")
	private UiButton btnTeaService;
	
	@UiPanelComponent(id = "btn.restart")
	private UiButton btnRestart;
	
	@UiPanelComponent(id = "btn.config")
	private UiButton btnConfig;

	@UiPanelComponent(id = "btn.exit")
	private UiButton btnExitApp;
	
	@UiPanelComponent(id = "btn.statByPayTypes")
	private UiButton btnStatByPayTypes;
	
	/**
	 * This button and the test-server button choose the update server. At start the test button is
	 * selected when the stored URL contains "dev", and this one is selected otherwise.
	 */
	@UiPanelComponent(id = "btn.prod.server")
	private UiToggleButton btnProdServer;
	
	@UiPanelComponent(id = "btn.test.server")
	private UiToggleButton btnTestServer;
	
	/**
	 * Selected means updates are enabled. The caption names the action a click would take.
	 */
	@UiPanelComponent(id = "btn.disable.updates")
	private UiToggleButton btnDisableUpdates;

	/**
	 * Services used by the listeners and by refreshStatus. The constructor already calls several
	 * of them, so they must be set before its body runs.
	 */
	@UiAutowire private PrintManager printManager;
	@UiAutowire private AcquiringManager acquiringManager;
	@UiAutowire private CashInManager cashinManager;
	@UiAutowire private TransactionManager serverConnection;
	@UiAutowire private VendingManager vendingManager;
	@UiAutowire private HopperManager hopperManager;
	@UiAutowire private ChangeDispenserManager changeManager;
	@UiAutowire private CoffeeMaker coffeeCorner;
	@UiAutowire private ScreenNavigator navigator;
	@UiAutowire private LoyaltyManager loyaltyManager;
	@UiAutowire private PasswordsManager passwordsManager; 
	@UiAutowire private PosConfiguration config;
	@UiAutowire private RelayBlockManager relayMan;
	@UiAutowire private TeaStationManager teaStation;
	@UiAutowire private CupDispenserManager cupDispenserManager;
	
	/**
	 * Backs the rows in panelHopperCoins; both are tied by the id "service.hopper.coins".
	 * refreshStatus fires CHANGED_STATE on it so the coin counts are drawn again.
	 */
	@UiModel("service.hopper.coins") 
	private ServiceHopperCoinsModel hopperCoinsModel;

	/**
	 * Receives the notification posted after the loyalty settings are refreshed.
	 */
	@UiModel
	private NotificationManager.NotificationsModel notificationsModel;
	
	/**
	 * Comes from the context given to showScreen. checkRoles uses it, it is passed to the vending
	 * shelves screen, and getCurrentContext hands it back out.
	 */
	private ShopEmployeesResponse.Employee employee;
	
	/**
	 * Null while the screen is not shown. At most one runs at a time, because showScreen stops any
	 * previous timer before it makes a new one.
	 */
	private Timer timer;
	
	/**
	 * The constructor body reads the component and service fields directly. A null in any of them
	 * at this point would end in a NullPointerException.
	 */
	public ServiceMenuScreen()
	{
		btnExit.addActionListener(e -> navigator.navigateHome());
		
		// Refreshes after both success and failure, so the open-shift button's enabled state
		// follows the printer's new shift state.
		btnOpenShift.addActionListener(e -> 
		{
			try
			{
				printManager.openShift();
				MessageBox.show("", TextResources.getString("msg.printer.shiftOpened"), BoxButton.getBtnOk()); 
			}
			catch (PrintException e1) 
			{
				Main.logger.warn("Error opening shift", e1);
				MessageBox.show(TextResources.getString("captions.error"), TextResources.getString("msg.printer.openShiftError"), BoxButton.getBtnOk()); 
			}
			refreshStatus();
		});

		// A failed Z report is logged and shown to the user; the status is not refreshed here.
		btnPrintZReport.addActionListener(e -> 
		{
			try
			{
				printManager.printZReport();
			}
			catch (PrintException e1) 
			{
				Main.logger.warn("Error printing Z-order", e1);
				MessageBox.show(TextResources.getString("captions.error"), 
								TextResources.getString("msg.printer.zReportError"), 
								BoxButton.getBtnOk()); 
			}
		});
		
		btnInkasso.addActionListener(e -> 
		{
			// Collection is refused while the acceptor is taking cash for payout. Otherwise the
			// user must confirm, and only the Yes answer calls doInkasso.
			if (cashinManager.isEnteringCashForPayout())
			{
				MessageBox.show(TextResources.getString("captions.error"), 
								TextResources.getString("msg.service_inkasso.cashin_in_progress"), 
								BoxButton.getBtnOk());
				return;
			}
			if (MessageBox.show(TextResources.getString("captions.warn"), 
								TextResources.getString("msg.service_inkasso"), 
								BoxButton.getBtnYes(), BoxButton.getBtnNo() ) == BoxButton.BoxButtonType.yes)
			{
				cashinManager.doInkasso();
			}
		});

		btnIBonusSync.addActionListener(e -> 
		{
			loyaltyManager.refreshLoyaltySettings();
			// Posted once refreshLoyaltySettings returns, on the listener's Swing thread.
			notificationsModel.addNotification(new NotificationManager.Notification(new NotificationManager.Marker(1, false), TextResources.getString("msg.service_ibonus.sync.finished"), false));
		});

		btnCoffeeCalibration.addActionListener(e -> navigator.navigateTo(TsoScreen.coffeeCalibration, new NullContext()));
		btnCoffeeMaintananceJournal.addActionListener(e -> navigator.navigateTo(TsoScreen.coffeeMaintananceJournal, new NullContext()));
		
		// The model string is read once, at construction. The null check comes first, so an
		// unknown model hides the button instead of throwing.
		btnRekassaTester.setVisible(printManager.getPrinterModel() != null 
										&& printManager.getPrinterModel().contains("ReKassa"));
		btnRekassaTester.addActionListener(e -> navigator.navigateTo(TsoScreen.rekassaTest, new NullContext()));

		// Both exitApplication calls end the application; only the reason differs: plain exit
		// here, reconfigure for the config button.
		btnExitApp.addActionListener(e -> Main.exitApplication(Main.ShutdownReason.exit));
		btnRestart.addActionListener(e -> Main.restartApplication());
		btnConfig.addActionListener(e -> Main.exitApplication(Main.ShutdownReason.reconfigure));
		
		btnStatByPayTypes.addActionListener(e -> navigator.navigateTo(TsoScreen.paymentsReport, new NullContext()));
		
		btnVendingLayout.setVisible(vendingManager.isVendingEnabled());
		// The lambda reads employee when the button is clicked, so it passes the employee from the
		// latest showScreen, not the null one present at construction.
		btnVendingLayout.addActionListener(e -> navigator.navigateTo(TsoScreen.vendingShelves, new VendingShelvesContext(employee)));
		btnUsersAndRoles.addActionListener(e -> navigator.navigateTo(TsoScreen.usersManagers, new NullContext()));
		
		btnStoreChange.addActionListener(e -> 
		{
			// Toggles storing of change. If storing is on, it is turned off and the caption goes
			// back to "store". Otherwise the instruction box is shown first, then storing is
			// enabled and the caption switches to "stop".
			if (cashinManager.isEnteringCashForPayout())
			{
				cashinManager.disablePayoutStoring();
				btnStoreChange.setText(TextResources.getString("captions.service.cashin.store_change"));
			}
			else
			{
				MessageBox.show(TextResources.getString("captions.information"), 
    							  TextResources.getString("msg.service_enter_cash"), 
    							  BoxButton.getBtnOk());
			
				cashinManager.enablePayoutStoring();
				btnStoreChange.setText(TextResources.getString("captions.service.cashin.store_change_stop"));
			}
		});
		
		btnResetHopperCoins.addActionListener( e-> 
		{
			// The payout counter is reset only after the user answers Yes.
			if (MessageBox.show(TextResources.getString("captions.warn"), 
    							TextResources.getString("msg.service_reset_hopper"), 
    				    		BoxButton.getBtnYes(), BoxButton.getBtnNo() ) == BoxButton.BoxButtonType.yes)
			{
				changeManager.resetPayoutCounter(PayoutDeviceType.hopper);
			}
		});
		
		// Each click starts a new thread. That thread disables the button while the dispense runs
		// and enables it again at the end.
		btnCupsTest.addActionListener(e -> (new CupsTesterThread()).start());
		btnOrdersList.addActionListener( e-> { navigator.navigateTo(TsoScreen.orders, new OrdersViewContext());});
		
		// Visible only when a coffee maker is installed and isNecta reports true.
		btnNectaControl.setVisible(coffeeCorner.isInstalled() && coffeeCorner.isNecta() );
		btnNectaControl.addActionListener(a -> navigator.navigateTo(TsoScreen.coffeeNectaService, 
																	new CoffeeNectaServiceScreen.NectaServiceContext(new CoffeeMaintainancePopup.CoffeeMaintainanceContext()) ));

		btnTeaService.setVisible(teaStation.isTeaStationEnabled());
		// Passes this screen's current context, which carries the employee, to the tea service
		// screen.
		btnTeaService.addActionListener(a -> navigator.navigateTo(TsoScreen.teaStationService, getCurrentContext()));

		btnItemsIncome.addActionListener( e -> navigator.navigateTo(TsoScreen.itemIncome, new ItemIncomeContext()) );
		
		// The fridge block is shown for either of the two market account types. It has four fixed
		// lock slots, whatever the configured count.
		panelFridge.setVisible(config.getAccount().isTrustMarket() || config.getAccount().isTrustPlusMarket());
		if(panelFridge.isVisible())
		{
			int count = config.getAccount().getFridgeCount();
			// All four slots are first shown and wired; the ones above the configured count are
			// hidden afterwards.
			for(int i =1;i <= 4; i++)
			{
				TsoPanel panelBtn = (TsoPanel) getById("panel.btn.background."+ i);
				panelBtn.setVisible(true);
				UiToggleButton toggleBtn = (UiToggleButton)getById("btn.open.fridge."+ i);
				// The lambda needs an effectively final copy of the loop index. The relays count the
				// locks from 0, so fridge N is lock N-1, as on the customer screens.
				final int lock = i - 1;
				toggleBtn.addActionListener( e-> 
				{
					// The branch follows the state isSelected reports when the listener runs:
					// unselected opens the lock, selected closes it.
					if(!toggleBtn.isSelected())
					{
						relayMan.openLocker(lock);
					}
					else
					{
						relayMan.closeLocker(lock);
					}
				});
			}
			// Hides the slots above count, working down from 4. For count 2, it hides slots 4 and
			// 3. Count 0 hides all four. A count above 4 makes the loop do nothing.
			if(count != 4)
			{
				for(int i = 4; i> count; i--)
				{
					TsoPanel panelBtn = (TsoPanel) getById("panel.btn.background."+ i);
					panelBtn.setVisible(false);
				}
			}
		}
		btnRoboCupsTest.setVisible(cupDispenserManager.isRoboticCupDispenser());
		// This navigation passes a null context, unlike the other buttons, which pass a
		// NullContext.
		btnRoboCupsTest.addActionListener(a -> navigator.navigateTo(TsoScreen.robocupsTest, null));
		btnProdServer.addActionListener( e-> 
		{
			// Rewrites only the update URL, adding a platform folder chosen by isNotWindows, then
			// saves the updates section of the configuration.
			XmlConfiguration xmlConfig = config.getConfig();
			xmlConfig.getUpdates().setUrl("https://updates.vendor.example/coffee_maker/prod/"+ (UiResources.getInstance().isNotWindows() ? "rpi/" : "win/"));
			config.saveUpdatesInConfig();
		});
		btnTestServer.addActionListener( e-> 
		{
			XmlConfiguration xmlConfig = config.getConfig();
			xmlConfig.getUpdates().setUrl("https://updates.vendor.example/coffee_maker/dev/"+ (UiResources.getInstance().isNotWindows() ? "rpi/" : "win/"));
			config.saveUpdatesInConfig();
		});
				
		// The initial state mirrors the stored enabled flag; the caption offers the opposite
		// action.
		btnDisableUpdates.setSelected(config.getUpdates().isEnabled());
		if(config.getUpdates().isEnabled())
			btnDisableUpdates.setText(TextResources.getString("captions.service.updates.disabling"));
		else
			btnDisableUpdates.setText(TextResources.getString("captions.service.updates.enabling"));
		
		// Both selections come from the same "dev" test, so exactly one of the two server buttons
		// is selected at start.
		btnTestServer.setSelected(config.getUpdates().getUrl().contains("dev"));
		btnProdServer.setSelected(!config.getUpdates().getUrl().contains("dev"));
		btnDisableUpdates.addActionListener( e-> 
		{
			// The caption is updated first, then the new selection is stored as the enabled flag
			// and saved at once.
			if(btnDisableUpdates.isSelected())
				btnDisableUpdates.setText(TextResources.getString("captions.service.updates.disabling"));
			else
				btnDisableUpdates.setText(TextResources.getString("captions.service.updates.enabling"));

			XmlConfiguration xmlConfig = config.getConfig();
			xmlConfig.getUpdates().setEnabled(btnDisableUpdates.isSelected());
			config.saveUpdatesInConfig();
		});
		
	}
	
	@Override
	public void doAfterShowing()
	{
	}
	
	@Override
	public void showScreen(ServiceMenuContext context)
	{
		// Stored first, because checkRoles and the button listeners read it.
		this.employee = context.getEmployee();
		Main.logger.debug("Authorized as {}", this.employee);
		this.btnStoreChange.setText(TextResources.getString("captions.service.cashin.store_change"));
		// Stopping the old timer keeps repeated showScreen calls from leaving two timers
		// refreshing in parallel.
		if(timer != null)
			timer.stop();

		// A Swing Timer fires its action on the Swing event thread, so refreshStatus can update
		// components directly.
		timer = new Timer(3000, e -> refreshStatus());
		// Called once now, so the values appear without waiting for the first 3-second tick.
		refreshStatus();
		timer.start();
		// Runs last, so the role result decides visibility for the annotated fields.
		checkRoles();
		
	}
	
	private void checkRoles()
	{
		// getDeclaredFields returns only the fields declared directly in the runtime class, not
		// those inherited from TsoPanel.
		Field[] fields = getClass().getDeclaredFields();
		for (Field field : fields) 
		{
			if (field.isAnnotationPresent(AuthorizedForRole.class))
			{
				AuthorizedForRole role =field.getAnnotation(AuthorizedForRole.class);
				JComponent comp =null;
				try {
					comp = (JComponent)field.get(this);
					// The component is visible exactly when passwordsManager accepts the annotated
					// role for the current employee. On an access error the trace is printed and
					// that component keeps its previous visibility.
					comp.setVisible(passwordsManager.checkCurrentUserAndRole(role.role(), employee));
				} catch (IllegalArgumentException | IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}

	}

	@Override
	public ServiceMenuContext getCurrentContext()
	{
		// Builds a new context each call, carrying the current employee.
		return new ServiceMenuContext(this.employee);
	}

	@Override
	public TsoScreen getScreenType()
	{
		return TsoScreen.serviceMenu;
	}

	@Override
	public void leaveScreen()
	{
		// Turns off cash input and stops and drops the timer, so no refresh runs while another
		// screen is shown.
		cashinManager.enableCashInput(false);
		if (timer != null)
		{
			timer.stop();
			timer = null;
		}
		changeFocus(null);
	}

	private void refreshStatus()
	{
		// Defaults to ioError, so any exception from getPrinterStatus shows the warning icon and
		// the ioError caption.
		PrinterStatus printerStatus = PrinterStatus.ioError;
		try
		{
			printerStatus = printManager.getPrinterStatus();
		}
		catch (Exception e)
		{
			Main.logger.error("Error in gettin printer status:\n {}", e);
			printerStatus = PrinterStatus.ioError;
		}
		
		if (printManager.isInstalled())
		{
			iconPrinterStatus.setVisible(true);
			labelPrinterModel.setVisible(true);
			String model = printManager.getPrinterModel();
			labelPrinterModel.setText(model == null
										? TextResources.getString("captions.service.printer.unknown")
										: model);
			
			if (printerStatus.isOk())
			{
				iconPrinterStatus.setImageIcon(UiResources.getInstance().loadImage("icon_green_check"));
				labelPrinterStatus.setSelected(false);
			}
			else
			{
				iconPrinterStatus.setImageIcon(UiResources.getInstance().loadImage("icon_warn"));
				labelPrinterStatus.setSelected(true);
			}
			// The caption key is built from the enum name, so every PrinterStatus constant needs a
			// matching text key.
			labelPrinterStatus.setText(TextResources.getString("captions.service.printer."+printerStatus.name()));
			if (printManager.isInFiscalMode())
			{
				labelPrinterMode.setVisible(true);
			}
			else
			{
				labelPrinterMode.setVisible(false);
			}
			// A Z report needs fiscal mode. Opening a shift also needs the shift to be neither
			// open nor expired.
			btnPrintZReport.setEnabled(printManager.isInFiscalMode());
			btnOpenShift.setEnabled(!printManager.isShiftOpened() 
										&& !printManager.isShiftExpired()
										&& printManager.isInFiscalMode());
		}
		else 
		{
			// With no printer installed, the whole printer block is hidden.
			panelPrinter.setVisible(false);
		}
		iconPrinterStatus.repaint();
		labelPrinterMode.repaint();
		labelPrinterStatus.repaint();
		labelPrinterModel.repaint();
		
		if (acquiringManager.isInstalled())
		{
			iconAcquiringStatus.setVisible(true);
			labelAcquiringStatus.setVisible(true);
			
			// The green state needs both acquiring support and an online pinpad; either one
			// failing shows the error caption.
			if (acquiringManager.isAcquiringSupported() && acquiringManager.isPinpadOnline())
			{
				iconAcquiringStatus.setImageIcon(UiResources.getInstance().loadImage("icon_green_check"));
				labelAcquiringStatus.setSelected(false);
				labelAcquiringStatus.setText(TextResources.getString("captions.service.acquiring.ok"));
			}
			else
			{
				iconAcquiringStatus.setImageIcon(UiResources.getInstance().loadImage("icon_warn"));
				labelAcquiringStatus.setSelected(true);
				labelAcquiringStatus.setText(TextResources.getString("captions.service.acquiring.error"));
			}
			String model = acquiringManager.getPinpadModel();
			labelAcquiringModel.setText(model == null
											? TextResources.getString("captions.service.acquiring.unknown")
											: model);
			labelAcquiringModel.setEnabled(true);
		}
		else 
		{
			panelPinPad.setVisible(false);
		}
		
		iconAcquiringStatus.repaint();
		labelAcquiringModel.repaint();
		labelAcquiringStatus.repaint();
		
		if (cashinManager.isValidatorInstalled())
		{
			iconCashinStatus.setVisible(true);
			labelCashinStatus.setVisible(true);
			labelCashinModel.setEnabled(true);
			labelCashinLoadFactor.setVisible(true);
			labelCashInPayout.setVisible(true);
			btnInkasso.setEnabled(true);
			
			if (cashinManager.isValidatorReady())
			{
				iconCashinStatus.setImageIcon(UiResources.getInstance().loadImage("icon_green_check"));
				labelCashinStatus.setSelected(false);
				labelCashinStatus.setText(TextResources.getString("captions.service.cashin.ok"));
			}
			else
			{
				iconCashinStatus.setImageIcon(UiResources.getInstance().loadImage("icon_warn"));
				labelCashinStatus.setSelected(true);
				// When the validator is not ready, the caption key comes from its driver state
				// name.
				CashInDriver.State state = cashinManager.getValidatorState();
				labelCashinStatus.setText(TextResources.getString("captions.service.cashin."+state.name()));
			}
			String model = cashinManager.getValidatorModel();
			labelCashinModel.setText(model == null
											? TextResources.getString("captions.service.cashin.unknown")
											: model);
			
			int loadFactor = cashinManager.getValidatorLoadFactor();
			if (loadFactor == -1)
			{
				labelCashinLoadFactor.setText(TextResources.getString("captions.service.cashin.load_factor_unknown"));
			}
			else
			{
				labelCashinLoadFactor.setText(TextResources.getString("captions.service.cashin.load_factor", loadFactor));
			}
			
			List<BigDecimal> payoutValues = cashinManager.getPayOutValues();
			// Builds text such as "<value1> (<n1> pcs), <value2> (<n2> pcs)". The separator is
			// only added before the second and later values, and each count is read from
			// changeManager for the payout device type.
			if (payoutValues != null && !payoutValues.isEmpty())
			{
				btnStoreChange.setVisible(true);
				NumberFormat moneyFormat = CurrencyManager.getCurrencyFormat(cashinManager.getPayOutCurrency());
				StringBuilder str = new StringBuilder();
				for (BigDecimal v : payoutValues)
				{
					if (str.length() > 0) str.append(", ");
					str.append(moneyFormat.format(v))
					   .append(" (")
					   .append(TextResources.getString("captions.service.pcs", 
							   				  changeManager.getAvailableForPayout(cashinManager.getPayOutCurrency(), v, cashinManager.getPayoutDeviceType())))
					   .append(")");
				}
				labelCashInPayout.setText(TextResources.getString("captions.service.cashin.payout", str.toString()));
			}
			else
			{
				labelCashInPayout.setVisible(false);
				btnStoreChange.setVisible(false);
			}
		}
		else 
		{
			panelCashIn.setVisible(false);
		}
		
		// Same pattern as the bill validator, with coin acceptor model, readiness and load factor.
		if (cashinManager.isCoinAcceptorInstalled())
		{
			iconCoinInStatus.setVisible(true);
			labelCoinInStatus.setVisible(true);
			labelCoinInModel.setEnabled(true);
			labelCoinInLoadFactor.setVisible(true);
			if (cashinManager.isCoinAcceptorReady())
			{
				iconCoinInStatus.setImageIcon(UiResources.getInstance().loadImage("icon_green_check"));
				labelCoinInStatus.setSelected(false);
				labelCoinInStatus.setText(TextResources.getString("captions.service.coinin.ok"));
			}
			else
			{
				iconCoinInStatus.setImageIcon(UiResources.getInstance().loadImage("icon_warn"));
				labelCoinInStatus.setSelected(true);
				CashInDriver.State state = cashinManager.getValidatorState();
				labelCoinInStatus.setText(TextResources.getString("captions.service.cashin."+state.name()));
			}
			String model = cashinManager.getCoinAcceptorModel();
			labelCoinInModel.setText(model == null
											? TextResources.getString("captions.service.coinin.unknown")
											: model);
			
			int loadFactor = cashinManager.getCoinAcceptorLoadFactor();
			if (loadFactor == -1)
			{
				labelCoinInLoadFactor.setText(TextResources.getString("captions.service.cashin.load_factor_unknown"));
			}
			else
			{
				labelCoinInLoadFactor.setText(TextResources.getString("captions.service.cashin.load_factor", loadFactor));
			}
		}
		else 
		{
			panelCoinIn.setVisible(false);
		}
		
		// Green only when the connection is ok and no last error is recorded.
		if (serverConnection.isConnectionOk() && serverConnection.getLastError() == null)
		{
			iconServerStatus.setImageIcon(UiResources.getInstance().loadImage("icon_green_check"));
			labelServerStatus.setSelected(false);
		}
		else
		{
			iconServerStatus.setImageIcon(UiResources.getInstance().loadImage("icon_warn"));
			labelServerStatus.setSelected(true);
		}
		// Three cases: never linked shows "no connection"; linked with no error shows seconds
		// since the link; linked with an error shows the error caption and the error text.
		Date lastConnection = serverConnection.getLastServerLink();
		if (lastConnection == null)
		{
			labelServerStatus.setText(TextResources.getString("captions.service.server.no_connection"));
			labelLastServerError.setText("");
		}
		else if (serverConnection.getLastError() == null)
		{
			labelServerStatus.setText(TextResources.getString("captions.service.server.last_connection",
															  (((new Date()).getTime() - lastConnection.getTime()) / 1000)));
				labelLastServerError.setText("");
		}
		else
		{
			labelServerStatus.setText(TextResources.getString("captions.service.server.last_error"));
			labelLastServerError.setText(serverConnection.getLastError());
		}
		labelServerModel.setText(serverConnection.getServerUrl());
		
		if(hopperManager.isInstalled())
		{
			labelHopperModel.setText(hopperManager.getName());
			CoinDispenserDriver.State state = hopperManager.getState();
			labelHopperStatus.setText(TextResources.getString("captions.service.hopper."+state.name()));
			// Only the ready state gets the green icon; every other hopper state shows the warning
			// icon.
			if(state == CoinDispenserDriver.State.ready)
			{
				iconHopperStatus.setImageIcon(UiResources.getInstance().loadImage("icon_green_check"));
			}
			else
			{
				iconHopperStatus.setImageIcon(UiResources.getInstance().loadImage("icon_warn"));
			}
	
			NumberFormat moneyFormat = CurrencyManager.getCurrencyFormat(hopperManager.getPayOutCurrency());
			StringBuilder coinsString =new StringBuilder();
			for (BigDecimal v : hopperManager.getPayOutValues())
			{
				if (coinsString.length() > 0) coinsString.append(", ");
				coinsString.append(moneyFormat.format(v))
							   .append(" (")
							   .append(TextResources.getString("captions.service.pcs", 
									   		changeManager.getAvailableForPayout(hopperManager.getPayOutCurrency(), v, hopperManager.getPayoutDeviceType())))
							   .append(")");
			}
			panelHopperCoins.setVisible(true);
			// Redraws the cloned coin rows so their counts follow any change made since the last
			// tick.
			hopperCoinsModel.fireModelChanged(ModelChangedEvent.CHANGED_STATE);
		}
		else
		{
			panelHopper.setVisible(false);
		}
		
		// The panel is looked up again on each refresh. A null result skips the whole cup
		// dispenser block.
		panelCups = (TsoPanel)getByIdWithNull("panel.block.cups");
		if(panelCups != null)
		{
			if(coffeeCorner.hasCupsDispenser())
			{
				panelCups.setVisible(true);
				CupsDispenser.State cupsState = coffeeCorner.getCupsDispenserState();
				if(cupsState == CupsDispenser.State.READY)
				{
					iconCupsStatus.setImageIcon(UiResources.getInstance().loadImage("icon_green_check"));
				}
				else
				{
					iconCupsStatus.setImageIcon(UiResources.getInstance().loadImage("icon_warn"));
				}
				labelCupsModel.setText(coffeeCorner.getCupsDispenserModel());
				labelCupsStatus.setText(TextResources.getString("captions.service.cups."+cupsState.name()));
				// Selected marks any state other than READY, matching the warning icon.
				labelCupsStatus.setSelected(cupsState != CupsDispenser.State.READY);
			}
			else
			{
				panelCups.setVisible(false);
			}
		}
		
		if(teaStation.isTeaStationEnabled())
		{
			panelTea.setVisible(true);
			TeaStation.State state = teaStation.getTeaStationState();
			if(state == TeaStation.State.READY)
			{
				iconTeaStatus.setImageIcon(UiResources.getInstance().loadImage("icon_green_check"));
			}
			else
			{
				iconTeaStatus.setImageIcon(UiResources.getInstance().loadImage("icon_warn"));
			}
			labelTeaModel.setText(teaStation.getStationModel());
			labelTeaStatus.setText(TextResources.getString("captions.service.tea."+state.name()));
			labelTeaStatus.setSelected(state != TeaStation.State.READY);
		}
		else
		{
			panelTea.setVisible(false);
		}
		
		// Lays the screen out again after the visibility changes above.
		revalidateRecursive();
	}

	/**
	 * Supplies one cloned row per hopper payout value, each showing the coin value, its available
	 * count and an add-coins button. The services, values and currency are read once, when the
	 * model is constructed.
	 */
	@UiModel("service.hopper.coins")
	public static class ServiceHopperCoinsModel extends DefaultUiModel implements ComponentsCloningModel
	{
		private static final String LABEL_COUNT = "label.count";

		private static final String LABEL_COIN = "label.coin";

		private static final String BUTTON_ADD_COINS = "button.addCoins";

		/**
		 * Field initializers run in order, so hopper is found before values and currency are read
		 * from it.
		 */
		private HopperManager hopper = Main.findService(HopperManager.class);
		
		private ChangeDispenserManager changeManager = Main.findService(ChangeDispenserManager.class);
		
		private List<BigDecimal> values = hopper.getPayOutValues();
		
		private Currency currency = hopper.getPayOutCurrency();
		
		@Override
		public int getCloneCount()
		{
			// A null value list yields zero rows.
			if (values == null) return 0;
			return values.size();
		}

		@Override
		public void prepareComponent(final int n, UiComponent component)
		{
			System.out.println("ServiceHopperCoinsModel prepareComponent");
			final TsoPanel panel = (TsoPanel)component;
			// The value for row n is captured at preparation time for the add-coins listener.
			final BigDecimal value = values.get(n);
			UiButton button = (UiButton)panel.getById(BUTTON_ADD_COINS);
			button.addActionListener(e ->
			{
				NumberFormat fmt = CurrencyManager.getPriceFormater(currency);
				// The dialog starts at 0. A null result skips the change; any number returned is
				// passed on as the count to add for this coin value.
				Integer toAdd = new AskIntValueDialog(TextResources.getString("captions.service.add_to_hopper",fmt.format(value)), 0).showModal();
				if(toAdd != null)
				{
				changeManager.changeAvailableForPayOut(currency, value, toAdd, PayoutDeviceType.hopper);
				}
			});
			
			// Fills the labels right away, so a new row does not wait for the next model change.
			updateComponentState(n, component);
		}

		@Override
		public void updateComponentState(final int n, UiComponent component)
		{
			TsoPanel panel = (TsoPanel)component;
			UiLabel labelCoin = (UiLabel) panel.getById( LABEL_COIN);
			UiLabel labelCount = (UiLabel) panel.getById( LABEL_COUNT);
			// n indexes the value list read when the model was constructed.
			BigDecimal value = values.get(n);
			NumberFormat fmt = CurrencyManager.getCurrencyFormat(currency);
			labelCoin.setText(fmt.format(value));
			// The count is read from changeManager for the hopper on every update, so it follows
			// coins added through the button.
			labelCount.setText(TextResources.getString("captions.service.pcs", changeManager.getAvailableForPayout(currency, value, PayoutDeviceType.hopper)));
		}
	}
	
	/**
	 * Runs a single cup dispense away from the Swing thread. All component updates go back through
	 * invokeLater.
	 */
	private class CupsTesterThread extends Thread 
	{
		CupsTesterThread()
		{
			// Daemon, so a test still running does not keep the JVM alive on exit.
			setDaemon(true);
		}
		
		@Override
		public void run()
		{
			// Disables the button and shows the "testing" caption before the dispense starts.
			SwingUtilities.invokeLater( () ->
			{
				btnCupsTest.setEnabled(false);
				labelCupsTestResult.setSelected(false);
				labelCupsTestResult.setText(TextResources.getString("captions.service.testing"));
			});
			
			try
			{
				// The dispense call blocks this worker thread, not the Swing thread.
				coffeeCorner.dispenseCup();
				SwingUtilities.invokeLater( () ->
				{
					labelCupsTestResult.setSelected(false);
					labelCupsTestResult.setText(TextResources.getString("captions.service.success"));
				});
			} 
			catch (CupDispenseException e)
			{
				// A failed dispense shows the exception message, marked selected.
				SwingUtilities.invokeLater( () ->
				{
					labelCupsTestResult.setSelected(true);
					labelCupsTestResult.setText(e.getMessage());
				});
			}
			finally
			{
				// In finally, so the button is enabled again even after an unchecked exception.
				SwingUtilities.invokeLater( () ->
				{
					btnCupsTest.setEnabled(true);
				});
			}
		}
	}
}
