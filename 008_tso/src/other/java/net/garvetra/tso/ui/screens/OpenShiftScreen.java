/*
 * Runs the steps of opening a shift on a background thread while a status screen reports each one.
 * The steps run in this order: fiscal printer, employee refresh, payment methods, catalog and
 * main-screen content, and the server shift. Each step gets a message label and an icon label,
 * which the thread updates through SwingUtilities.invokeLater. A failure in one step is logged and
 * shown, and the next step still runs. showScreen resets every label and starts a new thread. The
 * back button stays disabled, and canExitFromScreen reports false, until the thread sets finished
 * at the end.
 */
package net.garvetra.tso.ui.screens;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.core.ContentManager;
import net.garvetra.tso.core.PasswordsManager;
import net.garvetra.tso.core.PaysManager;
import net.garvetra.tso.core.ShiftManager;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.hw.print.PrintManager;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiHeadlessScreen;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.annotations.UiTsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.screens.context.ServiceMenuContext;

@UiHeadlessScreen
@UiTsoPanel("screen.openShift")
public class OpenShiftScreen extends BaseScreen<ServiceMenuContext>{
	/**
	 * Cleared in showScreen and set to true by the operation thread's last queued UI task.
	 * canExitFromScreen returns it.
	 */
	private boolean finished;
	
	@UiPanelComponent(id="btn.goBack")
	private UiButton btnGoBack;
	
	@UiPanelComponent(id="label.iconPrinter")
	private UiLabel labelIconPrinter;
	@UiPanelComponent(id="label.iconEmployees")
	private UiLabel labelIconEmployees;
	@UiPanelComponent(id="label.iconPayTypes")
	private UiLabel labelIconPayTypes;
	@UiPanelComponent(id="label.iconCatalogUpdate")
	private UiLabel labelIconCatalog;
	@UiPanelComponent(id="label.iconServer")
	private UiLabel labelIconServer;

	@UiPanelComponent(id="label.msgPrinter")
	private UiLabel labelResultPrinter;
	@UiPanelComponent(id="label.msgEmployees")
	private UiLabel labelResultEmployees;
	@UiPanelComponent(id="label.msgPayTypes")
	private UiLabel labelResultPayTypes;
	@UiPanelComponent(id="label.msgCatalogUpdate")
	private UiLabel labelResultCatalog;
	@UiPanelComponent(id="label.msgServer")
	private UiLabel labelResultServer;
	
	/**
	 * Loaded once in the constructor. iconWait marks steps that have not started, and the other
	 * three icons mark steps in progress, succeeded or failed.
	 */
	private BufferedImage iconWait;
	private BufferedImage iconOk;
	private BufferedImage iconError;
	private BufferedImage iconProcess;
	
	@UiAutowire private PrintManager printManager;
	@UiAutowire private PasswordsManager passwordsManager;
	@UiAutowire private ShiftManager shiftManager;
	@UiAutowire private PaysManager paysManager;
	@UiAutowire private ShopManager shopManager;
	@UiAutowire private ContentManager contentManager;
	
	/**
	 * Does the blocking work off the Swing event thread. Its helpers only queue label changes, so
	 * the screen updates while each manager call runs.
	 */
	private class OpenShiftOperation extends Thread {
		private void inProccess(final UiLabel labelMsg, final UiLabel labelIcon) {
			SwingUtilities.invokeLater(() -> {
				labelMsg.setText(TextResources.getString("captions.service.shiftOpen.process"));
				labelMsg.repaint();
				labelIcon.setImageIcon(iconProcess);
				labelIcon.repaint();
			});
		}
		private void success(final UiLabel labelMsg, final UiLabel labelIcon) {
			SwingUtilities.invokeLater(() -> {
				labelMsg.setText(TextResources.getString("captions.service.shiftOpen.success"));
				labelMsg.repaint();
				labelIcon.setImageIcon(iconOk);
				labelIcon.repaint();
			});
		}
		private void error(final UiLabel labelMsg, final UiLabel labelIcon, final String message) {
			SwingUtilities.invokeLater(() -> {
				labelMsg.setText(message);
				labelMsg.setSelected(true);
				labelMsg.repaint();
				labelIcon.setImageIcon(iconError);
				labelIcon.repaint();
				});
		}
		/**
		 * Used only for the printer step. It greys out the message and hides the icon, and
		 * showScreen undoes both.
		 */
		private void skip(final UiLabel labelMsg, final UiLabel labelIcon, final String message) {
			SwingUtilities.invokeLater(() -> {
				labelMsg.setText(message);
				labelMsg.setEnabled(false);
				labelMsg.repaint();
				labelIcon.setVisible(false);
				});
		}
		@Override public void run() {
			// A printer shift is opened only when a printer is installed, in fiscal mode, and its
			// shift is neither already open nor expired. An open or expired shift shows the
			// not-closed message, and a missing or non-fiscal printer shows the no-printer
			// message.
			if (printManager.isInstalled() && printManager.isInFiscalMode()) {
				if (!printManager.isShiftOpened() && !printManager.isShiftExpired()) {
					try {
						inProccess(labelResultPrinter, labelIconPrinter);
						printManager.openShift();
						success(labelResultPrinter, labelIconPrinter);
					}
					catch (Exception e) {
						Main.logger.warn("KKM open shift error", e);
						error(labelResultPrinter, labelIconPrinter, e.getMessage());
					}
				}
				else {
					skip(labelResultPrinter, labelIconPrinter, TextResources.getString("captions.service.shiftOpen.kkm_shift_not_closed"));
				}
			}
			else {
				skip(labelResultPrinter, labelIconPrinter, TextResources.getString("captions.service.shiftOpen.no_kkm"));
			}

			inProccess(labelResultEmployees, labelIconEmployees);
			try {
				passwordsManager.refreshEmployees();
				success(labelResultEmployees, labelIconEmployees);
			}
			catch (Exception e) {
				Main.logger.warn("Employees refresh error", e);
				error(labelResultEmployees, labelIconEmployees, e.getMessage());
			}

			inProccess(labelResultPayTypes, labelIconPayTypes);
			try {
				paysManager.updatePaymentMethods();
				success(labelResultPayTypes, labelIconPayTypes);
			}
			catch (Exception e) {
				Main.logger.warn("Payment methods refresh error", e);
				error(labelResultPayTypes, labelIconPayTypes, e.getMessage());
			}

			inProccess(labelResultCatalog, labelIconCatalog);
			// Both refreshes share one status line. If refreshCatalog throws, refreshMainScreen is
			// not called and the line shows the error.
			try {
				shopManager.refreshCatalog();
				contentManager.refreshMainScreen();
				success(labelResultCatalog, labelIconCatalog);
			}
			catch (Exception e) {
				Main.logger.warn("Catalog refresh error", e);
				error(labelResultCatalog, labelIconCatalog, e.getMessage());
			}

			inProccess(labelResultServer, labelIconServer);
			try {
				shiftManager.openShift();
				success(labelResultServer, labelIconServer);
			}
			catch (Exception e) {
				Main.logger.warn("Server shift opening error", e);
				error(labelResultServer, labelIconServer, e.getMessage());
			}

			// invokeLater tasks run in the order queued, so this runs after every earlier label
			// update. Enabling the button together with finished lets the user leave only once all
			// steps are shown.
			SwingUtilities.invokeLater(() -> {
				finished = true;
				btnGoBack.setEnabled(true);
			});
		}
	}
	
	private OpenShiftOperation operationThread;
	
	public OpenShiftScreen() {
		super(TsoScreen.openShift);
		
		this.inactivityGoHomePeriod = 0;
		
		btnGoBack.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				navigator.navigateBack();
			}
		});

		iconWait = UiResources.getInstance().loadImage("icon_hourglass");
		iconProcess = UiResources.getInstance().loadImage("icon_disp_process");
		iconOk = UiResources.getInstance().loadImage("icon_green_check");
		iconError = UiResources.getInstance().loadImage("icon_warn");
	}

	@Override public ServiceMenuContext getCurrentContext() {
		return null;
	}

	/**
	 * Blocks leaving the screen until the operation thread has finished all steps.
	 */
	@Override protected boolean canExitFromScreen() {
		return finished;
	}

	@Override public void showScreen(ServiceMenuContext context) {
		super.showScreen(context);
		
		// The state is reset before the new thread starts, so nothing from a previous run carries
		// over into this one.
		finished = false;
		btnGoBack.setEnabled(false);
		
		labelResultPrinter.setText(TextResources.getString("captions.service.shiftOpen.wait"));
		labelResultEmployees.setText(TextResources.getString("captions.service.shiftClose.wait"));
		labelResultPayTypes.setText(TextResources.getString("captions.service.shiftClose.wait"));
		labelResultCatalog.setText(TextResources.getString("captions.service.shiftClose.wait"));
		labelResultServer.setText(TextResources.getString("captions.service.shiftOpen.wait"));
		
		labelResultPrinter.setSelected(false);
		// Only the printer label is re-enabled, because skip is the only helper that disables a
		// label and it is called only for the printer.
		labelResultPrinter.setEnabled(true);
		labelResultEmployees.setSelected(false);
		labelResultPayTypes.setSelected(false);
		labelResultCatalog.setSelected(false);
		labelResultServer.setSelected(false);
		
		// skip may have hidden the printer icon on a previous run, so every icon is made visible
		// again.
		labelIconPrinter.setVisible(true);
		labelIconEmployees.setVisible(true);
		labelIconPayTypes.setVisible(true);
		labelIconCatalog.setVisible(true);
		labelIconServer.setVisible(true);
		
		labelIconPrinter.setImageIcon(iconWait);
		labelIconEmployees.setImageIcon(iconWait);
		labelIconPayTypes.setImageIcon(iconWait);
		labelIconCatalog.setImageIcon(iconWait);
		labelIconServer.setImageIcon(iconWait);
		
		// A new thread is created on each showing, since a Thread cannot be started twice.
		operationThread = new OpenShiftOperation();
		operationThread.start();
	}
}
