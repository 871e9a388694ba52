/*
 * Provides a manual test panel for fiscal register operations, with one button per action, each
 * calling ReKassaTransactionManager. The button and manager fields are filled through annotations.
 * Since the constructor attaches listeners right after super(), the button fields must already be
 * set by then. The close-shift action asks the manager for the current shift id first and closes
 * only when a shift is reported open. Deposit and withdrawal both go through placementMoney with
 * fixed amounts, told apart only by the type string.
 */
package net.garvetra.tso.ui.screens;

import java.math.BigDecimal;

import net.garvetra.tso.Main;
import net.garvetra.tso.core.ReKassaTransactionManager;
import net.garvetra.tso.core.server.req.rekassa.ReKRegisterReceiptRequest;
import net.garvetra.tso.ui.AppScreen;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.annotations.UiTsoPanel;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.screens.context.NullContext;

@UiTsoPanel("app.rekassa.tester")
public class ReKassaTester extends TsoPanel implements AppScreen<NullContext>, DeniedBannerScreen, DeniedGoHomeByTimer{
	
	@UiPanelComponent(id = "btn.printer.open_shift")
	private UiButton btnOpenShift;
	@UiPanelComponent(id = "btn.printer.close_shift")
	private UiButton btnCloseShift;
	@UiPanelComponent(id = "btn.printer.money.placement")
	private UiButton btnMoneyPlacement;
	@UiPanelComponent(id = "btn.printer.money.withdrawal")
	private UiButton btnMoneyWithdraval;
	@UiPanelComponent(id = "btn.send.check")
	private UiButton btnSendCheck;
	@UiPanelComponent(id = "btn.close")
	private UiButton btnClose;
	
	@UiAutowire
	private ReKassaTransactionManager transactMan;
	@UiAutowire
	private ScreenNavigator navi;
	
	/**
	 * Every action listener is attached once, when the panel is constructed.
	 */
	public ReKassaTester() {
		super();
		btnClose.addActionListener(e -> navi.navigateHome());
		btnOpenShift.addActionListener(e -> {
			Main.logger.debug("Open shift");
			
		});
		btnCloseShift.addActionListener(e -> {
			Main.logger.debug("Close shift");
			Integer currentOpenedShift = transactMan.getCurrentShiftId();
			System.out.println(currentOpenedShift);
			// A null or -1 shift id is treated as no open shift, so no close request is made.
			if (currentOpenedShift != null && currentOpenedShift != -1) {
				transactMan.closeOpenShift();
			}
		});
		btnMoneyPlacement.addActionListener(e -> {
			Main.logger.debug("Money placement shift");
			// Deposits a fixed 10000 with the deposit type string.
			transactMan.placementMoney(new BigDecimal(10000), "MONEY_PLACEMENT_DEPOSIT");
		});
		btnMoneyWithdraval.addActionListener(e -> {
			Main.logger.debug("Money withdrawal shift");
			// A withdrawal reuses placementMoney with a fixed 12000 and the withdrawal type
			// string.
			transactMan.placementMoney(new BigDecimal(12000), "MONEY_PLACEMENT_WITHDRAWAL");
		});
		btnSendCheck.addActionListener(e -> {
			// Requests an email receipt for a fixed test address.
			transactMan.sendReceipt(ReKRegisterReceiptRequest.RegisterType.EMAIL, "tester@mail.example");
		});
	}

	@Override
	public void showScreen(NullContext context) {
	}

	@Override
	public NullContext getCurrentContext() {
		return null;
	}

	@Override
	public TsoScreen getScreenType() {
		// No TsoScreen value is reported for this panel.
		return null;
	}

	@Override
	public void leaveScreen() {
		
	}

	@Override
	public void doAfterShowing() {
		
	}
}
