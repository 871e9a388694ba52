/*
 * Presents the cashier's service menu. Its buttons either go to other screens (open or close
 * shift, orders, lock, payment report, item income), start device work (X-report printing, pin-pad
 * settlement), or restart or stop the application. All listeners are attached once in the
 * constructor, and the autowired managers are read only when a button is clicked. updateButtons
 * recomputes which buttons are available each time the screen is shown and after printing, using
 * the current shift, printer and acquiring state. The inner CloseShiftOperation holds the
 * close-shift sequence as a background operation: Z-report, settlement, employee and
 * payment-method refresh, then the shift close itself with a record of each step's outcome.
 */
package net.garvetra.tso.ui.screens;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.core.AcquiringManager;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.PasswordsManager;
import net.garvetra.tso.core.PaysManager;
import net.garvetra.tso.core.ShiftManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.TransactionException;
import net.garvetra.tso.core.server.req.CloseShiftRequest;
import net.garvetra.tso.hw.acquiring.AcquiringException;
import net.garvetra.tso.hw.print.PrintException;
import net.garvetra.tso.hw.print.PrintManager;
import net.garvetra.tso.ui.BackgroundOperation;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiHeadlessScreen;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.annotations.UiTsoPanel;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.events.EscapeKeyListener;
import net.garvetra.tso.ui.screens.context.ItemIncomeContext;
import net.garvetra.tso.ui.screens.context.NullContext;
import net.garvetra.tso.ui.screens.context.OrdersViewContext;
import net.garvetra.tso.ui.screens.context.ServiceMenuContext;

/**
 * Screen keyed as "cashier.dashboard". It works on a ServiceMenuContext and forwards it unchanged
 * to the open-shift and close-shift screens.
 */
@UiTsoPanel(value = "cashier.dashboard")
@UiHeadlessScreen
public class CashierDashboardScreen extends BaseScreen<ServiceMenuContext> implements EscapeKeyListener {
    /**
     * Read only inside listeners and onEscapePressed, never while the constructor itself runs.
     */
    private @UiAutowire
    ScreenNavigator navigator;

    /**
     * Kept as fields, while the other buttons are fetched by id only to attach a listener;
     * updateButtons toggles the enabled state of all of these except btnItemsIncome.
     */
    private @UiPanelComponent(id = "btn.openShift") UiButton btnOpenShift;
    private @UiPanelComponent(id = "btn.closeShift") UiButton btnCloseShift;
    private @UiPanelComponent(id = "btn.printXReport") UiButton btnPrintXReport;
    private @UiPanelComponent(id = "btn.settlement") UiButton btnSettlement;
    private @UiPanelComponent(id = "btn.itemsIncome") UiButton btnItemsIncome;
    
    /**
     * Managers queried by updateButtons and the close-shift sequence. The Open and Close buttons
     * follow shiftManager's shift state, while the X-report button and the Z-report step follow
     * printManager's own shift state.
     */
    private @UiAutowire PrintManager printManager;
    private @UiAutowire AcquiringManager acquiringManager;
    private @UiAutowire ShiftManager shiftManager;
    private @UiAutowire PasswordsManager passwordsManager;
    private @UiAutowire PaysManager paysManager;


    public CashierDashboardScreen() {
        super(TsoScreen.cashierDashboard);
        
        ((UiButton) getById("btn.goHome")).addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                navigator.navigateHome();
            }
        });

        ((UiButton) getById("btn.checkOrder")).addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                navigator.navigateTo(TsoScreen.orders, new OrdersViewContext());
            }
        });

        ((UiButton) getById("btn.lock")).addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                navigator.navigateTo(TsoScreen.appLock, new NullContext());
            }
        });

        // Open and Close both pass this screen's current context, so the target screen receives
        // the ServiceMenuContext this one was shown with.
        btnOpenShift.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                navigator.navigateTo(TsoScreen.openShift, context);
            }
        });
        
        btnCloseShift.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Navigation happens only when the dialog returns BoxButton.yes; any other result
                // returns without leaving the screen.
                if(BoxButton.yes!=MessageBox.show("", TextResources.getString("msg.close_shift_question"), BoxButton.yes, BoxButton.no)) 
                    return;
                navigator.navigateTo(TsoScreen.closeShift, context);
            }
        });

        btnPrintXReport.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // Printing runs inside the AWT event handler, so the UI waits for the printer.
                    // A PrintException is logged and shown to the user, and it is not rethrown.
                    printManager.printXReport();
                } catch (PrintException e1) {
                    Main.logger.warn("Error printing X-order", e1);
                    MessageBox.show(TextResources.getString("captions.error"), TextResources.getString("msg.printer.xReportError"), BoxButton.ok);
                }
                // Runs after both success and failure, so the X-report button is checked again
                // against the printer's shift state after every attempt.
                updateButtons();
            }
        });

        ((UiButton) getById("btn.restart")).addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Main.restartApplication();
            }
        });

        ((UiButton) getById("btn.config")).addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Main.exitApplication(Main.ShutdownReason.reconfigure);
            }
        });
        
        ((UiButton) getById("btn.exit")).addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Main.exitApplication(Main.ShutdownReason.exit);
            }
        });

        ((UiButton) getById("btn.statByPayTypes")).addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                navigator.navigateTo(TsoScreen.paymentsReport, new NullContext());
            }
        });
        
        btnSettlement.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Settlement is run through BackgroundOperation: run does the work, and success or
                // exception reports the result. Unlike X-report, the buttons are not refreshed
                // afterwards, so btnSettlement keeps its state until the next showScreen.
                BackgroundOperation.runBackground(new BackgroundOperation<Void>() {

                    @Override
                    public Void run() throws Exception {
                        acquiringManager.doSettlement();
                        return null;
                    }

                    @Override
                    public void success(Void value) {
                        MessageBox.show("", TextResources.getString("msg.acquiring.settle_success"), BoxButton.ok);
                    }

                    @Override
                    public void exception(Exception e) {
                        MainFrame.displayErrorMessage("Settlement", e);
                    }
                    
                });
            }
        });
        
        btnItemsIncome.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                navigator.navigateTo(TsoScreen.itemIncome, new ItemIncomeContext());
            }
        });
        
        inactivityGoHomePeriod=0;
    }

    @Override
    public void showScreen(ServiceMenuContext context) {
        super.showScreen(context);
        // The buttons are refreshed on every show because shift, printer and acquiring state may
        // have changed while other screens were active, for example after returning from the
        // open-shift screen.
        updateButtons();
    }

    @Override
    public void onEscapePressed() {
        navigator.navigateHome();
    }
    
    /**
     * Example: shiftManager reports a closed shift, the printer is fiscal and in fiscal mode with
     * an expired shift, and acquiring is supported with settlement required. Result: Open is
     * enabled, Close is disabled, X-report is disabled and Settlement is enabled.
     */
    private void updateButtons() {
        btnOpenShift.setEnabled(!shiftManager.isShiftOpened());
        btnCloseShift.setEnabled(shiftManager.isShiftOpened());
        // X-report is enabled in one case only: a fiscal printer, in fiscal mode, with its shift
        // open. Every other path leaves it disabled.
        if(printManager.isPrinterFiscal() && printManager.isInFiscalMode()) {
            if(printManager.isShiftOpened())
                btnPrintXReport.setEnabled(true);
            else
                if(printManager.isShiftExpired())
                    btnPrintXReport.setEnabled(false);
                else
                    btnPrintXReport.setEnabled(false);
        } else {
            btnPrintXReport.setEnabled(false);
        }
        // Both conditions must hold, so a terminal without acquiring support never offers
        // settlement.
        btnSettlement.setEnabled(acquiringManager.isAcquiringSupported() && acquiringManager.isSettlementRequired());
        // Lays out the component tree again after the enabled states change.
        revalidateRecursive();
    }

    @Override
    public ServiceMenuContext getCurrentContext() {
        return context;
    }

    @Override
    public TsoScreen getScreenType() {
        return TsoScreen.cashierDashboard;
    }

    @Override
    public void leaveScreen() {
    }
    /**
     * Collects one CloseShiftRequest.Action per attempted step (success flag, timestamp, step
     * type, error text) and builds user-facing error text alongside. Each step has its own
     * try/catch, so a checked failure in one step is logged and recorded without stopping later
     * steps or the shift close. Example: the Z-report prints, then settlement throws
     * AcquiringException "timeout". Actions become [printerShiftClose ok, pinpadSettlement failed
     * "timeout", employeesSync, payTypesSync], and run returns "Pin-pad settlement
     * error:\ntimeout\n\n".
     */
    private class CloseShiftOperation extends BackgroundOperation<String> {

        @Override
        public String run() throws Exception {
            StringBuilder resultMsgs = new StringBuilder();
            List<CloseShiftRequest.Action> actions = new ArrayList<>();

            try {
                if(printManager.isInstalled() && printManager.isInFiscalMode()) {
                    // When the printer's shift is neither open nor expired, no Z-report is
                    // printed. The step is recorded as failed with "Shift is not opened" and a
                    // note is added for the user. Open or expired shifts go to printZReport.
                    if(!printManager.isShiftOpened() && !printManager.isShiftExpired()) {
                        actions.add(new CloseShiftRequest.Action(false, new Date(), CloseShiftRequest.ActionType.printerShiftClose, "Shift is not opened"));
                        resultMsgs.append(TextResources.getString("msg.cashier.no_z_report_print")).append("\n\n");
                    } else {
                        printManager.printZReport();
                        actions.add(new CloseShiftRequest.Action(true, new Date(), CloseShiftRequest.ActionType.printerShiftClose, null));
                    }
                }
            } catch(PrintException e) {
                // A null exception message is replaced with fixed text in the user note, while the
                // action keeps the raw, possibly null, message.
                Main.logger.warn("Error printing Z-report", e);
                actions.add(new CloseShiftRequest.Action(false, new Date(), CloseShiftRequest.ActionType.printerShiftClose, e.getMessage()));
                resultMsgs.append("Z-report print error:\n").append(e.getMessage()==null ? "No detailed information" : e.getMessage()).append("\n\n");
            }

            try {
                if(acquiringManager.isAcquiringSupported() && acquiringManager.isSettlementRequired()) {
                    acquiringManager.doSettlement();
                    actions.add(new CloseShiftRequest.Action(true, new Date(), CloseShiftRequest.ActionType.pinpadSettlement, null));
                }
            } catch(AcquiringException e) {
                Main.logger.warn("Settlment error", e);
                actions.add(new CloseShiftRequest.Action(false, new Date(), CloseShiftRequest.ActionType.pinpadSettlement, e.getMessage()));
                resultMsgs.append("Pin-pad settlement error:\n").append(e.getMessage()==null ? "No detailed information" : e.getMessage()).append("\n\n");
            }
            
            // Employee and payment-method refresh failures are only logged and recorded as
            // actions. They add nothing to resultMsgs, so if only these steps fail the user still
            // sees the plain success message.
            try {
                passwordsManager.refreshEmployees();
                actions.add(new CloseShiftRequest.Action(true, new Date(), CloseShiftRequest.ActionType.employeesSync, null));
            } catch(TransactionException e) {
                Main.logger.warn("Employees refresh error", e);
                actions.add(new CloseShiftRequest.Action(false, new Date(), CloseShiftRequest.ActionType.employeesSync, e.getMessage()));
            }


            try {
                paysManager.updatePaymentMethods();
                actions.add(new CloseShiftRequest.Action(true, new Date(), CloseShiftRequest.ActionType.payTypesSync, null));
            } catch (TransactionException | ConfigurationException e) {
                Main.logger.warn("Payment methods refresh error", e);
                actions.add(new CloseShiftRequest.Action(false, new Date(), CloseShiftRequest.ActionType.payTypesSync, e.getMessage()));
            }

            // The shift is closed last so the request can carry the outcome of every earlier step.
            shiftManager.closeShift(actions.isEmpty() ? null : actions);
            return resultMsgs.toString();
        }

        @Override
        public void success(String value) {
            // An empty result means no Z-report or settlement problem was noted; otherwise the
            // collected text is inserted into the with-errors message.
            if(value.isEmpty())
                MessageBox.show("", TextResources.getString("msg.server.shiftClosed"), BoxButton.ok);
            else
                MessageBox.show("", TextResources.getString("msg.server.shift_with_errors", value), BoxButton.ok);
            updateButtons();
        }

        /**
         * Receives anything that escapes run, including failures from closeShift and unchecked
         * exceptions from any step. The buttons are refreshed here as well as after success.
         */
        @Override
        public void exception(Exception e) {
            MainFrame.displayErrorMessage("Shift close", e);
            updateButtons();
        }
        
    }

}
