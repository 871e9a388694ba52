/*
 * Shows a service screen with the live state of the receipt printer, card acquiring terminal, bill
 * validator, coin acceptor, server link and coin hopper, and offers maintenance actions on them.
 * The constructor attaches button listeners that call the managers or the navigator. showScreen
 * stores the employee from the context and starts a three-second Swing Timer that repeatedly calls
 * refreshStatus; leaveScreen stops that timer and turns cash input off. refreshStatus queries each
 * manager and shows, hides, enables or relabels the matching widgets. The nested model gives one
 * cloned panel per hopper coin value, with its stock count and a button to add coins.
 */
package net.garvetra.tso.ui.screens;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Date;
import java.util.List;

import javax.swing.Timer;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.core.AcquiringManager;
import net.garvetra.tso.core.ChangeDispenserManager;
import net.garvetra.tso.core.TerminalDatabase;
import net.garvetra.tso.core.VendingManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.TransactionManager;
import net.garvetra.tso.core.server.resp.ShopEmployeesResponse;
import net.garvetra.tso.dto.PayoutDeviceType;
import net.garvetra.tso.hw.cashin.CashInDriver;
import net.garvetra.tso.hw.cashin.CashInManager;
import net.garvetra.tso.hw.hopper.CoinDispenserDriver;
import net.garvetra.tso.hw.hopper.HopperManager;
import net.garvetra.tso.hw.print.PrintException;
import net.garvetra.tso.hw.print.PrintManager;
import net.garvetra.tso.hw.print.PrinterStatus;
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
import net.garvetra.tso.ui.model.ComponentsCloningModel;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.screens.context.CheckOrderContext;
import net.garvetra.tso.ui.screens.context.NullContext;
import net.garvetra.tso.ui.screens.context.ServiceMenuContext;
import net.garvetra.tso.ui.screens.context.VendingShelvesContext;
import net.garvetra.tso.ui.screens.dialogs.AskIntValueDialog;

@UiTsoPanel("app.service.menu")
public class ServiceMenuScreen extends TsoPanel implements AppScreen<ServiceMenuContext> {

	/**
	 * Goes back to the home screen; quitting the application is handled by btnExitApp instead.
	 */
	@UiPanelComponent(id="btn.goHome")
	private UiButton btnExit;
	
	@UiPanelComponent(id="btn.vendingLayout")
	private UiButton btnVendingLayout;
	
	@UiPanelComponent(id="icon.printer.status")
	private UiLabel iconPrinterStatus;
	
	@UiPanelComponent(id="label.printer.status")
	private UiLabel labelPrinterStatus;
	
	@UiPanelComponent(id="label.printer.model")
	private UiLabel labelPrinterModel;
	
	@UiPanelComponent(id="label.printer.mode")
	private UiLabel labelPrinterMode;
	
	@UiPanelComponent(id="btn.printer.zreport")
	private UiButton btnPrintZReport;
	
	@UiPanelComponent(id="btn.printer.open_shift")
	private UiButton btnOpenShift;
	
	@UiPanelComponent(id="btn.ordersList")
	private UiButton btnOrdersList;
	
	@UiPanelComponent(id="icon.acquiring.status")
	private UiLabel iconAcquiringStatus;
	
	@UiPanelComponent(id="label.acquiring.status")
	private UiLabel labelAcquiringStatus;
	
	@UiPanelComponent(id="label.acquiring.model")
	private UiLabel labelAcquiringModel;
	
	@UiPanelComponent(id="icon.cashin.status")
	private UiLabel iconCashinStatus;
	
	@UiPanelComponent(id="label.cashin.model")
	private UiLabel labelCashinModel;
	
	@UiPanelComponent(id="label.cashin.status")
	private UiLabel labelCashinStatus;
	
	@UiPanelComponent(id="label.cashin.loadfactor")
	private UiLabel labelCashinLoadFactor;
	
	@UiPanelComponent(id="btn.cashin.inkasso")
	private UiButton btnInkasso;

	@UiPanelComponent(id="label.cashin.payout")
	private UiLabel labelCashInPayout;
	
	@UiPanelComponent(id="btn.cashin.store_change")
	private UiButton btnStoreChange;
		
	@UiPanelComponent(id="icon.coinin.status")
	private UiLabel iconCoinInStatus;
	
	@UiPanelComponent(id="label.coinin.model")
	private UiLabel labelCoinInModel;
	
	@UiPanelComponent(id="label.coinin.status")
	private UiLabel labelCoinInStatus;
	
	@UiPanelComponent(id="label.coinin.loadfactor")
	private UiLabel labelCoinInLoadFactor;
	
	@UiPanelComponent(id="icon.server.status")
	private UiLabel iconServerStatus;
	
	@UiPanelComponent(id="label.server.model")
	private UiLabel labelServerModel;
	
	@UiPanelComponent(id="label.server.status")
	private UiLabel labelServerStatus;
	
	@UiPanelComponent(id="label.server.lasterror")
	private UiLabel labelLastServerError;
	
	@UiPanelComponent(id="icon.hopper.status")
	private UiLabel iconHopperStatus;
	
	@UiPanelComponent(id="label.hopper.model")
	private UiLabel labelHopperModel;
	
	@UiPanelComponent(id="label.hopper.status")
	private UiLabel labelHopperStatus;
	
	@UiPanelComponent(id="panel.hopperCoins")
	private TsoPanel panelHopperCoins;
	
	@UiPanelComponent(id="btn.hopper.reset")
	private UiButton btnResetHopperCoins;
	
	@UiPanelComponent(id="btn.restart")
	private UiButton btnRestart;
	
	@UiPanelComponent(id="btn.config")
	private UiButton btnConfig;
	
	@UiPanelComponent(id="btn.exit")
	private UiButton btnExitApp;
	
	@UiPanelComponent(id="btn.statByPayTypes")
	private UiButton btnStatByPayTypes;
	
	/**
	 * The constructor and refreshStatus dereference these injected managers and the components
	 * above, so they must already be non-null when the constructor body runs.
	 */
	@UiAutowire
	private PrintManager printManager;
	
	@UiAutowire
	private AcquiringManager acquiringManager;
	
	@UiAutowire
	private CashInManager cashinManager;
	
	@UiAutowire
	private TerminalDatabase database;
	
	@UiAutowire
	private TransactionManager serverConnection;
	
	@UiAutowire
	private VendingManager vendingManager;
	
	@UiAutowire
	private HopperManager hopperManager;
	
	@UiAutowire
	private ChangeDispenserManager changeManager;
	
	@UiAutowire
	private ScreenNavigator navigator;
	
	@UiModel("service.hopper.coins")
	private ServiceHopperCoinsModel hopperCoinsModel;

	/**
	 * Taken from the context in showScreen; passed on to the vending shelves screen and returned
	 * again through getCurrentContext.
	 */
	private ShopEmployeesResponse.Employee employee;
	/**
	 * Non-null only between showScreen and leaveScreen; each showScreen replaces it with a new
	 * timer.
	 */
	private Timer timer;
	
	/**
	 * Only wires listeners and sets the vending button's visibility; nothing is shown on screen
	 * until showScreen calls refreshStatus.
	 */
	public ServiceMenuScreen() {
		
		this.btnExit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				navigator.navigateHome();
			}
		});
		
		// refreshStatus runs after both success and failure, so the open-shift button's enabled
		// state matches the printer's shift state straight away rather than on the next timer
		// tick.
		this.btnOpenShift.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					printManager.openShift();
					MessageBox.show("", TextResources.getString("msg.printer.shiftOpened"), BoxButton.ok);
				} catch (PrintException e1) {
					Main.logger.warn("Error opening shift", e1);
					MessageBox.show(TextResources.getString("captions.error"),
							TextResources.getString("msg.printer.openShiftError"), BoxButton.ok);
				}
				refreshStatus();
			}
		});
		
		// Gives no success message and no immediate refresh; the user sees only an error box on
		// failure.
		this.btnPrintZReport.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					printManager.printZReport();
				} catch (PrintException e1) {
					Main.logger.warn("Error printing Z-order", e1);
					MessageBox.show(TextResources.getString("captions.error"),
							TextResources.getString("msg.printer.zReportError"), BoxButton.ok);
				}
			}
		});
		
		this.btnInkasso.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Collection is refused while payout storing is on; the operator has to stop it
				// first with the store-change button.
				if(cashinManager.isEnteringCashForPayout()) {
					MessageBox.show(TextResources.getString("captions.error"),
							TextResources.getString("msg.service_inkasso.cashin_in_progress"), BoxButton.ok);
					return;
				}
				// Collection runs only when the user answers yes; closing the box or choosing no
				// does nothing.
				if(BoxButton.yes == MessageBox.show(TextResources.getString("captions.warn"),
					TextResources.getString("msg.service_inkasso"), BoxButton.yes, BoxButton.no)) {
					cashinManager.doInkasso();
				}
			}
		});
		
		this.btnExitApp.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Main.exitApplication(Main.ShutdownReason.exit);
			}
		});
		
		this.btnRestart.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Main.restartApplication();
			}
		});
		
		this.btnConfig.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Main.exitApplication(Main.ShutdownReason.reconfigure);
			}
		});
		
		this.btnStatByPayTypes.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				navigator.navigateTo(TsoScreen.paymentsReport, new NullContext());
			}
		});
		
		// Evaluated once, at construction; refreshStatus never changes this button's visibility.
		this.btnVendingLayout.setVisible(vendingManager.isVendingEnabled());
		
		this.btnVendingLayout.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Reads employee at click time, so it passes the value stored by the latest
				// showScreen call.
				navigator.navigateTo(TsoScreen.vendingShelves, new VendingShelvesContext(employee));
			}
		});
		
		this.btnStoreChange.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Toggles payout storing, and the caption always names the next action: the start
				// caption while storing is off and the stop caption while it is on.
				if(cashinManager.isEnteringCashForPayout()) {
					cashinManager.disablePayoutStoring();
					btnStoreChange.setText(TextResources.getString("captions.service.cashin.store_change"));
				} else {
					MessageBox.show(TextResources.getString("captions.information"),
							TextResources.getString("msg.service_enter_cash"), BoxButton.ok);
					cashinManager.enablePayoutStoring();
					btnStoreChange.setText(TextResources.getString("captions.service.cashin.store_change_stop"));
				}
			}
		});
		
		this.btnResetHopperCoins.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(BoxButton.yes == MessageBox.show(TextResources.getString("captions.warn"),
						TextResources.getString("msg.service_reset_hopper"), BoxButton.yes, BoxButton.no)) {
					// Clears the hopper's payout counter only after a yes answer in the
					// confirmation box.
					changeManager.resetPayoutCounter(PayoutDeviceType.hopper);
				}
			}
		});
		
		this.btnOrdersList.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				navigator.navigateTo(TsoScreen.checkOrder, new CheckOrderContext());
			}
		});
	}
	
	@Override
	public void showScreen(ServiceMenuContext context) {
		this.employee = context.getEmployee();
		// The caption is reset to the start wording each time the screen opens.
		this.btnStoreChange.setText(TextResources.getString("captions.service.cashin.store_change"));
		// Stops the previous timer so that calling showScreen twice does not leave two timers
		// refreshing the same components.
		if(timer != null) {
			timer.stop();
		}
		// A Swing Timer fires on the event dispatch thread, so refreshStatus updates the
		// components from that thread; its first tick comes after three seconds, so the direct
		// call below fills the screen at once.
		timer = new Timer(3000, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				refreshStatus();
			}
		});
		refreshStatus();
		timer.start();
	}
	
	/**
	 * Polls every device manager and updates each section of the screen; each section has an
	 * installed branch that shows and fills widgets and a not-installed branch that hides them and
	 * shows a placeholder model text.
	 */
	private void refreshStatus() {
		// The status is read before the installed check but only used inside the installed branch.
		PrinterStatus printerStatus = this.printManager.getPrinterStatus();
		if(this.printManager.isInstalled()) {
			this.iconPrinterStatus.setVisible(true);
			this.labelPrinterModel.setVisible(true);
			String model = this.printManager.getPrinterModel();
			// A null model string falls back to a localized placeholder; the same pattern is used
			// for the other devices.
			this.labelPrinterModel.setText(model == null ? TextResources.getString("captions.service.printer.unknown"):model);
			// A problem shows the warning icon and sets the label's selected flag; the OK state
			// clears the flag.
			if(printerStatus.isOk()) {
				this.iconPrinterStatus.setImageIcon(UiResources.getInstance().loadImage("icon_green_check"));
				this.labelPrinterStatus.setSelected(false);
			} else {
				this.iconPrinterStatus.setImageIcon(UiResources.getInstance().loadImage("icon_warn"));
				this.labelPrinterStatus.setSelected(true);
			}
			
			// The resource key is built from the enum constant's name, so each PrinterStatus
			// constant needs a matching "captions.service.printer.<name>" entry.
			this.labelPrinterStatus.setText(TextResources.getString("captions.service.printer."+printerStatus.name()));
			
			if(this.printManager.isInFiscalMode()) {
				this.labelPrinterMode.setVisible(true);
			} else {
				this.labelPrinterMode.setVisible(false);
			}
			
			this.btnPrintZReport.setEnabled(this.printManager.isInFiscalMode());
			// Open shift is enabled only when the printer is fiscal, no shift is open and the
			// current shift has not expired; Z-report needs only fiscal mode.
			this.btnOpenShift.setEnabled(!this.printManager.isShiftOpened() && !this.printManager.isShiftExpired() && this.printManager.isInFiscalMode());
		} else {
			this.iconPrinterStatus.setVisible(false);
			this.labelPrinterMode.setVisible(false);
			this.labelPrinterStatus.setVisible(false);
			this.labelPrinterModel.setText(TextResources.getString("captions.service.printer.null"));
			this.labelPrinterModel.setEnabled(false);
			
			this.btnPrintZReport.setEnabled(false);
			this.btnOpenShift.setEnabled(false);
		}
		
		this.iconPrinterStatus.repaint();
		this.labelPrinterMode.repaint();
		this.labelPrinterStatus.repaint();
		this.labelPrinterModel.repaint();
		
		// Separates two cases: the terminal being present (icon and status shown) and acquiring
		// being usable (green check or warning).
		if(acquiringManager.isInstalled()) {
			this.iconAcquiringStatus.setVisible(true);
			this.labelAcquiringStatus.setVisible(true);
			if(acquiringManager.isAcquiringSupported()) {
				this.iconAcquiringStatus.setImageIcon(UiResources.getInstance().loadImage("icon_green_check"));
				this.labelAcquiringStatus.setSelected(false);
				this.labelAcquiringStatus.setText(TextResources.getString("captions.service.acquiring.ok"));
			} else {
				this.iconAcquiringStatus.setImageIcon(UiResources.getInstance().loadImage("icon_warn"));
				this.labelAcquiringStatus.setSelected(true);
				this.labelAcquiringStatus.setText(TextResources.getString("captions.service.acquiring.error"));
			}
			String model = acquiringManager.getPinpadModel();
			this.labelAcquiringModel.setText(model == null ? TextResources.getString("captions.service.acquiring.unknown"):model);
			this.labelAcquiringModel.setEnabled(true);
		} else {
			this.iconAcquiringStatus.setVisible(false);
			this.labelAcquiringStatus.setVisible(false);
			this.labelAcquiringModel.setText(TextResources.getString("captions.service.acquiring.null"));
			this.labelAcquiringModel.setEnabled(false);
		}
		this.iconAcquiringStatus.repaint();
		this.labelAcquiringModel.repaint();
		this.labelAcquiringStatus.repaint();
		
		if(cashinManager.isValidatorInstalled()) {
			this.iconCashinStatus.setVisible(true);
			this.labelCashinStatus.setVisible(true);
			this.labelCashinModel.setEnabled(true);
			this.labelCashinLoadFactor.setVisible(true);
			this.labelCashInPayout.setVisible(true);
			btnInkasso.setEnabled(true);
			// When the validator is not ready, the text comes from its state name, looked up as
			// "captions.service.cashin.<name>".
			if(cashinManager.isValidatorReady()) {
				this.iconCashinStatus.setImageIcon(UiResources.getInstance().loadImage("icon_green_check"));
				this.labelCashinStatus.setSelected(false);
				this.labelCashinStatus.setText(TextResources.getString("captions.service.cashin.ok"));
			} else {
				this.iconCashinStatus.setImageIcon(UiResources.getInstance().loadImage("icon_warn"));
				this.labelCashinStatus.setSelected(true);
				CashInDriver.State state = this.cashinManager.getValidatorState();
				this.labelCashinStatus.setText(TextResources.getString("captions.service.cashin."+state.name()));
			} 
			String model = cashinManager.getValidatorModel();
			this.labelCashinModel.setText(model == null ? TextResources.getString("captions.service.cashin.unknown"):model);
			
			int loadFactor = cashinManager.getValidatorLoadFactor();
			// A load factor of -1 is shown as unknown; any other value is inserted into the
			// load-factor text.
			if(loadFactor == -1) {
				this.labelCashinLoadFactor.setText(TextResources.getString("captions.service.cashin.load_factor_unknown"));
			} else {
				this.labelCashinLoadFactor.setText(TextResources.getString("captions.service.cashin.load_factor", loadFactor));
			}
			
			// A null or empty list hides both the payout line and the store-change button, since
			// there are no denominations to store.
			List<BigDecimal> payoutValues = cashinManager.getPayOutValues();
			if(payoutValues != null && !payoutValues.isEmpty()) {
				this.btnStoreChange.setVisible(true);
				// The formatter uses the default locale with the payout currency and builds a list
				// such as "<value> (<count>), <value> (<count>)", where each count is what the
				// change manager reports as available for that value on this cash-in's payout
				// device.
				NumberFormat moneyFormat = NumberFormat.getCurrencyInstance();
				moneyFormat.setCurrency(cashinManager.getPayOutCurrency());
				StringBuilder payoutsText = new StringBuilder();
				for(BigDecimal v: payoutValues) {
					// The separator goes in only before the second and later entries, so the list
					// never starts with a comma.
					if(payoutsText.length() > 0) {
						payoutsText.append(", ");
					}
					payoutsText.append(moneyFormat.format(v)).append(" ("+TextResources.getString("captions.service.pcs",
							changeManager.getAvailableForPayout(cashinManager.getPayOutCurrency(), v, cashinManager.getPayoutDeviceType()))+")");
				}
				this.labelCashInPayout.setText(TextResources.getString("captions.service.cashin.payout", payoutsText.toString()));
			} else {
				this.labelCashInPayout.setVisible(false);
				this.btnStoreChange.setVisible(false);
			}
		} else {
			this.iconCashinStatus.setVisible(false);
			this.labelCashinStatus.setVisible(false);
			this.labelCashinModel.setText(TextResources.getString("captions.service.cashin.null"));
			this.labelCashinModel.setEnabled(false);
			this.labelCashinLoadFactor.setVisible(false);
			this.labelCashInPayout.setVisible(false);
			this.btnStoreChange.setVisible(false);
			// With no validator, collection is disabled as well as hidden state widgets.
			this.btnInkasso.setEnabled(false);
		}
		
		if(cashinManager.isCoinAcceptorInstalled()) {
			this.iconCoinInStatus.setVisible(true);
			this.labelCoinInStatus.setVisible(true);
			this.labelCoinInModel.setEnabled(true);
			this.labelCoinInLoadFactor.setVisible(true);
			if(cashinManager.isCoinAcceptorReady()) {
				this.iconCoinInStatus.setImageIcon(UiResources.getInstance().loadImage("icon_green_check"));
				this.labelCoinInStatus.setSelected(false);
				this.labelCoinInStatus.setText(TextResources.getString("captions.service.coinin.ok"));
			} else {
				this.iconCoinInStatus.setImageIcon(UiResources.getInstance().loadImage("icon_warn"));
				this.labelCoinInStatus.setSelected(true);
				CashInDriver.State state = this.cashinManager.getValidatorState();
				this.labelCoinInStatus.setText(TextResources.getString("captions.service.cashin."+state.name()));
			}
			String model = cashinManager.getCoinAcceptorModel();
			this.labelCoinInModel.setText(model == null ? TextResources.getString("captions.service.coinin.unknown"):model);
			
			// Uses the same -1 meaning unknown as the validator load factor above.
			int loadFactor = cashinManager.getCoinAcceptorLoadFactor();
			if(loadFactor == -1) {
				this.labelCoinInLoadFactor.setText(TextResources.getString("captions.service.cashin.load_factor_unknown"));
			} else {
				this.labelCoinInLoadFactor.setText(TextResources.getString("captions.service.cashin.load_factor", loadFactor));
			}
		} else {
			this.iconCoinInStatus.setVisible(false);
			this.labelCoinInStatus.setVisible(false);
			this.labelCoinInModel.setText(TextResources.getString("captions.service.coinin.null"));
			this.labelCoinInModel.setEnabled(false);
			this.labelCoinInLoadFactor.setVisible(false);
		}
		
		// Any recorded last error counts as a warning even while the connection reports OK.
		if( !serverConnection.isConnectionOk() || serverConnection.getLastError() != null) {
			this.iconServerStatus.setImageIcon(UiResources.getInstance().loadImage("icon_warn"));
			this.labelServerStatus.setSelected(true);
		} else {
			this.iconServerStatus.setImageIcon(UiResources.getInstance().loadImage("icon_green_check"));
			this.labelServerStatus.setSelected(false);
		}
		
		// No link time gives the no-connection text; otherwise a stored error wins, else the
		// elapsed seconds are shown.
		Date lastConnection = serverConnection.getLastServerLink();
		
		if(lastConnection == null) {
			this.labelServerStatus.setText(TextResources.getString("captions.service.server.no_connection"));
			this.labelLastServerError.setText("");
		} else {
			if(serverConnection.getLastError() == null) {
				// Elapsed milliseconds are divided by 1000 with integer division, so a link 90 500
				// ms ago is shown as 90 seconds.
				this.labelServerStatus.setText(TextResources.getString("captions.service.server.last_connection",
					(new Date().getTime() - lastConnection.getTime())/1000));
				this.labelLastServerError.setText("");
			} else {
				this.labelServerStatus.setText(TextResources.getString("captions.service.server.last_error"));
				this.labelLastServerError.setText(serverConnection.getLastError());
			}
		}
		this.labelServerModel.setText(serverConnection.getServerUrl());
		
		if(hopperManager.isInstalled()) {
			this.labelHopperModel.setText(hopperManager.getName());
			// Only the ready state gets the green check; every other hopper state shows the
			// warning icon, and the status text comes from "captions.service.hopper.<name>".
			CoinDispenserDriver.State state = hopperManager.getState();
			this.labelHopperStatus.setText(TextResources.getString("captions.service.hopper."+state.name()));
			if(state == CoinDispenserDriver.State.ready) {
				this.iconHopperStatus.setImageIcon(UiResources.getInstance().loadImage("icon_green_check"));
			} else {
				this.iconHopperStatus.setImageIcon(UiResources.getInstance().loadImage("icon_warn"));
			}
			NumberFormat moneyFormat = NumberFormat.getCurrencyInstance();
			moneyFormat.setCurrency(hopperManager.getPayOutCurrency());
			StringBuilder coinsString = new StringBuilder();
			for(BigDecimal v: hopperManager.getPayOutValues()) {
				if(coinsString.length() > 0) {
					coinsString.append(", ");
				}
				coinsString.append(moneyFormat.format(v)).append(" ("+TextResources.getString("captions.service.pcs",
						changeManager.getAvailableForPayout(hopperManager.getPayOutCurrency(), v, hopperManager.getPayoutDeviceType()))+")");
			}
			// The per-coin panels come from hopperCoinsModel, which fills their coin and count
			// labels.
			this.panelHopperCoins.setVisible(true);
			hopperCoinsModel.fireModelChanged(2);	
		} else {
			this.iconHopperStatus.setVisible(false);
			this.labelHopperModel.setText(TextResources.getString("captions.service.hopper.null"));
			this.labelHopperModel.setEnabled(false);
			this.panelHopperCoins.setVisible(false);
			this.labelHopperStatus.setVisible(false);
		}
		
		this.revalidateRecursive();
	}
	
	/**
	 * Builds a fresh context from the stored employee, so the screen can be reopened with the same
	 * employee.
	 */
	@Override
	public ServiceMenuContext getCurrentContext() {
		return new ServiceMenuContext(employee);
	}

	@Override
	public TsoScreen getScreenType() {
		return TsoScreen.serviceMenu;
	}

	/**
	 * Cash input is turned off, and clearing the timer stops polling after the screen is left;
	 * showScreen creates a new one on return.
	 */
	@Override
	public void leaveScreen() {
		cashinManager.enableCashInput(false);
		if(timer != null) {
			timer.stop();
			timer = null;
		}
	}	
	
	@UiModel("service.hopper.coins")
	public static class ServiceHopperCoinsModel extends DefaultUiModel implements ComponentsCloningModel {

		/**
		 * Field initializers and the instance initializer run in textual order, so both services
		 * are looked up before the block below uses hopper.
		 */
		private HopperManager hopper = Main.findService(HopperManager.class);
		private ChangeDispenserManager changeManager = Main.findService(ChangeDispenserManager.class);

		private List<BigDecimal> values;
		private Currency currency;
		
		{
			// The value list and currency are captured once, when the model is created, and the
			// clone count comes from this list.
			this.values = hopper.getPayOutValues();
			this.currency = hopper.getPayOutCurrency();
		}
		
		/**
		 * A null value list yields zero clones, so no coin panels are built.
		 */
		public int getCloneCount() {
			if(this.values == null) {
				return 0;
			} 
			return this.values.size();
		}

		/**
		 * n is an index into values and must be below getCloneCount; the value is captured as
		 * final for the add-coins listener.
		 */
		public void prepareComponent(int n, UiComponent component) {
			TsoPanel panel = (TsoPanel)component;
			final BigDecimal value = this.values.get(n);
			((UiButton)panel.getById("button.addCoins")).addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					NumberFormat fmt = NumberFormat.getCurrencyInstance();
					fmt.setCurrency(currency);
					// The dialog starts at 0; a null result means it was cancelled and nothing is
					// changed, otherwise the entered amount goes to the change manager for this
					// coin on the hopper.
					Integer toAdd = new AskIntValueDialog(
							TextResources.getString("captions.service.add_to_hopper", fmt.format(value)), 0).showModal();
					if(toAdd != null) {
						changeManager.changeAvailableForPayOut(currency, value, toAdd, PayoutDeviceType.hopper);
					}					
				}
			});
			// Fills the labels right after wiring, so a new panel shows its coin and count at
			// once.
			updateComponentState(n, component);
		}

		/**
		 * Looks up the panel's coin and count labels by id and refreshes them, reading the count
		 * fresh from the change manager for the hopper on each call.
		 */
		public void updateComponentState(int n, UiComponent component) {
			TsoPanel panel = (TsoPanel)component;
			UiLabel labelCoin = (UiLabel)panel.getById("label.coin");
			UiLabel labelCount = (UiLabel)panel.getById("label.count");
			BigDecimal value = this.values.get(n);
			NumberFormat fmt = NumberFormat.getCurrencyInstance();
			fmt.setCurrency(this.currency);
			labelCoin.setText(fmt.format(value));
			labelCount.setText(TextResources.getString(
					"captions.service.pcs", this.changeManager.getAvailableForPayout(this.currency, value, PayoutDeviceType.hopper)));
		}
		
	}
	
}
