/*
 * Closes the shift on a background thread and shows progress row by row. showScreen resets every
 * row to the waiting text and starts a new CloseShiftOperation. run goes through the printer
 * Z-report, pinpad settlement, employee, payment-method and catalog refresh, then server
 * notification. Each row's label and icon are updated through invokeLater. A failing step is
 * logged and shown but does not stop later steps, and the outcome of each recorded step is
 * collected into the action list sent with closeShift. The labels, icons, managers,
 * operationThread and finished come from ShiftOperationBaseScreen.
 */
package net.garvetra.tso.ui.screens;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.SwingUtilities;

import net.garvetra.tso.Main;
import net.garvetra.tso.core.AcquiringManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.req.CloseShiftRequest;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiHeadlessScreen;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.annotations.UiTsoPanel;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.screens.context.ServiceMenuContext;

@UiHeadlessScreen
@UiTsoPanel("screen.closeShift")
public class CloseShiftScreen extends ShiftOperationBaseScreen {

    @UiPanelComponent(id = "label.iconSettlement")
    private UiLabel labelIconSettlement;

    @UiPanelComponent(id = "label.msgSettlement")
    private UiLabel labelResultSettlement;

    @UiAutowire
    private AcquiringManager acquiringManager;

    public CloseShiftScreen() {
        super(TsoScreen.closeShift);
    }

    @Override
    public ServiceMenuContext getCurrentContext() {
        return null;
    }

    /**
     * Rows are reset before the thread starts because the screen can be shown again after an
     * earlier run left them showing success, error or skipped.
     */
    @Override
    public void showScreen(ServiceMenuContext context) {
        super.showScreen(context);
        labelResultPrinter.setText(TextResources.getString("captions.service.shiftClose.wait"));
        labelResultSettlement.setText(TextResources.getString("captions.service.shiftClose.wait"));
        labelResultEmployees.setText(TextResources.getString("captions.service.shiftClose.wait"));
        labelResultPayTypes.setText(TextResources.getString("captions.service.shiftClose.wait"));
        labelResultCatalog.setText(TextResources.getString("captions.service.shiftClose.wait"));
        labelResultServer.setText(TextResources.getString("captions.service.shiftClose.wait"));
        // Clears the error highlight that error() sets on the settlement message.
        labelResultSettlement.setSelected(false);
        // skip() disables the message of a skipped row, so both rows that may be skipped are
        // enabled again.
        labelResultPrinter.setEnabled(true);
        labelResultSettlement.setEnabled(true);

        // skip() hides the icon, so it is made visible again with the waiting image.
        labelIconSettlement.setVisible(true);
        labelIconSettlement.setImageIcon(iconWait);

        // A new thread is created for every show, because a Java Thread can be started only once.
        operationThread = new CloseShiftOperation();
        operationThread.start();
    }

    /**
     * run executes off the Swing thread, so each helper posts its label and icon changes to the
     * event thread.
     */
    private class CloseShiftOperation extends Thread {
        private void inProccess(UiLabel labelMsg, UiLabel labelIcon) {
            SwingUtilities.invokeLater(() -> {
                labelMsg.setText(TextResources.getString("captions.service.shiftClose.process"));
                labelMsg.repaint();
                labelIcon.setImageIcon(iconProcess);
                labelIcon.repaint();
            });
        }

        private void success(UiLabel labelMsg, UiLabel labelIcon) {
            SwingUtilities.invokeLater(() -> {
                labelMsg.setText(TextResources.getString("captions.service.shiftClose.success"));
                labelMsg.repaint();
                labelIcon.setImageIcon(iconOk);
                labelIcon.repaint();
            });
        }

        private void error(UiLabel labelMsg, UiLabel labelIcon, String message) {
            SwingUtilities.invokeLater(() -> {
                labelMsg.setText(message);
                // The selected state marks the row as failed.
                labelMsg.setSelected(true);
                labelMsg.repaint();
                labelIcon.setImageIcon(iconError);
                labelIcon.repaint();
            });
        }

        /**
         * A skipped row shows its reason in disabled text with no icon.
         */
        private void skip(UiLabel labelMsg, UiLabel labelIcon, String message) {
            SwingUtilities.invokeLater(() -> {
                labelMsg.setText(message);
                labelMsg.setEnabled(false);
                labelMsg.repaint();
                labelIcon.setVisible(false);
            });
        }

        @Override
        public void run() {
            // Collects the outcome of each attempted step; skipped printer and pinpad rows add
            // nothing unless the printer shift was not opened.
            List<CloseShiftRequest.Action> actions = new ArrayList<>();

            //################ printer
            if (!printManager.isInstalled() || !printManager.isInFiscalMode() || !printManager.requiresZPrinting()) {
                if (printManager.isInstalled() && printManager.isInFiscalMode()) {
                    skip(labelResultPrinter, labelIconPrinter, TextResources.getString("captions.service.shiftClose.not_required"));
                } else {
                    skip(labelResultPrinter, labelIconPrinter, TextResources.getString("captions.service.shiftClose.no_kkm"));
                }
            } else {
                // A shift that is neither opened nor expired is recorded to the server as a failed
                // printer close and shown as skipped.
                if (!printManager.isShiftOpened() && !printManager.isShiftExpired()) {
                    actions.add(new CloseShiftRequest.Action(false, new Date(),
                            CloseShiftRequest.ActionType.printerShiftClose, "Shift is not opened"));
                    skip(labelResultPrinter, labelIconPrinter, TextResources.getString("captions.service.shiftClose.kkm_shift_not_opened"));
                } else {
                    try {
                        inProccess(labelResultPrinter, labelIconPrinter);
                        printManager.printZReport();
                        actions.add(new CloseShiftRequest.Action(true, new Date(),
                                CloseShiftRequest.ActionType.printerShiftClose, null));
                        success(labelResultPrinter, labelIconPrinter);
                    } catch (Exception e) {
                        Main.logger.warn("KKM close shift error", e);
                        error(labelResultPrinter, labelIconPrinter, e.getMessage());
                        actions.add(new CloseShiftRequest.Action(false, new Date(),
                                CloseShiftRequest.ActionType.printerShiftClose, e.getMessage()));
                    }
                }
            }

            //################# pinpad
            if (acquiringManager.isAcquiringSupported() && acquiringManager.isSettlementRequired()) {
                try {
                    inProccess(labelResultSettlement, labelIconSettlement);
                    acquiringManager.doSettlement();
                    actions.add(new CloseShiftRequest.Action(true, new Date(),
                            CloseShiftRequest.ActionType.pinpadSettlement, null));

                    success(labelResultSettlement, labelIconSettlement);
                } catch (Exception e) {
                    Main.logger.warn("Settlement error", e);
                    error(labelResultSettlement, labelIconSettlement, e.getMessage());
                    actions.add(new CloseShiftRequest.Action(false, new Date(),
                            CloseShiftRequest.ActionType.pinpadSettlement, e.getMessage()));
                }
            } else {
                skip(labelResultSettlement, labelIconSettlement, TextResources.getString("captions.service.shiftClose.no_settlement"));
            }

            //############### employees

            inProccess(labelResultEmployees, labelIconEmployees);
            try {
                passwordsManager.refreshEmployees();
                actions.add(new CloseShiftRequest.Action(true, new Date(),
                        CloseShiftRequest.ActionType.employeesSync, null));
                success(labelResultEmployees, labelIconEmployees);
            } catch (Exception e) {
                Main.logger.warn("Employees refresh error", e);
                error(labelResultEmployees, labelIconEmployees, e.getMessage());
                actions.add(new CloseShiftRequest.Action(false, new Date(),
                        CloseShiftRequest.ActionType.employeesSync, e.getMessage()));
            }

            //############## paytypes

            inProccess(labelResultPayTypes, labelIconPayTypes);
            try {
                paysManager.updatePaymentMethods();
                actions.add(new CloseShiftRequest.Action(true, new Date(),
                        CloseShiftRequest.ActionType.payTypesSync, null));
                success(labelResultPayTypes, labelIconPayTypes);
            } catch (Exception e) {
                Main.logger.warn("Payment methods refresh error", e);
                error(labelResultPayTypes, labelIconPayTypes, e.getMessage());
                actions.add(new CloseShiftRequest.Action(false, new Date(),
                        CloseShiftRequest.ActionType.payTypesSync, e.getMessage()));
            }

            //################ catalog

            inProccess(labelResultCatalog, labelIconCatalog);
            try {
                shopManager.refreshCatalog();
                // The main screen is refreshed after the catalog; an exception from either marks
                // the whole catalog step as failed.
                contentManager.refreshMainScreen();
                actions.add(new CloseShiftRequest.Action(true, new Date(),
                        CloseShiftRequest.ActionType.catalogSync, null));
                success(labelResultCatalog, labelIconCatalog);
            } catch (Exception e) {
                Main.logger.warn("Catalog refresh error", e);
                error(labelResultCatalog, labelIconCatalog, e.getMessage());
                actions.add(new CloseShiftRequest.Action(false, new Date(),
                        CloseShiftRequest.ActionType.catalogSync, e.getMessage()));
            }

            //############ notify server about shift end

            inProccess(labelResultServer, labelIconServer);
            try {
                // An empty action list is sent as null. The server step itself is not recorded in
                // actions, and its failure is only shown on its row.
                shiftManager.closeShift(actions.isEmpty() ? null : actions);
                success(labelResultServer, labelIconServer);
            } catch (Exception e) {
                Main.logger.warn("Server shift closingerror", e);
                error(labelResultServer, labelIconServer, e.getMessage());
            }

            // Set on the event thread after every step has finished, whether or not any step
            // failed, so leaving is possible only once all steps are done.
            SwingUtilities.invokeLater(() -> {
                finished = true;
                btnGoBack.setEnabled(true);
            });
        }
    }
}
