/*
 * Backs the cashier's service dashboard: the constructor wires each button to navigation,
 * application shutdown, printing, pin-pad settlement or loyalty refresh. updateButtons then
 * enables the shift, X-report and settlement buttons from the live state of the shift, printer and
 * acquiring managers. showScreen recomputes that state each time the screen appears, and the
 * X-report and settlement handlers recompute it after they finish, so the buttons follow the
 * changes those operations make. Slow work goes through BackgroundOperation, whose run does the
 * work while success or exception reports the result. The nested CloseShiftOperation runs a whole
 * shift close in one background run and reports each step's outcome to the shift manager.
 */
package net.garvetra.tso.ui.screens;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.core.AcquiringManager;
import net.garvetra.tso.core.LoyaltyManager;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.NotificationManager;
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
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiHeadlessScreen;
import net.garvetra.tso.ui.annotations.UiModel;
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

@UiTsoPanel("cashier.dashboard")
@UiHeadlessScreen
public class CashierDashboardScreen extends BaseScreen<ServiceMenuContext> implements EscapeKeyListener {
    /**
     * Panel ids for buttons reached through getById instead of an injected field; each is looked
     * up once, in the constructor, to attach its listener.
     */
    private static final String BTN_STAT_BY_PAY_TYPES = "btn.statByPayTypes";
    private static final String BTN_EXIT = "btn.exit";
    private static final String BTN_CONFIG = "btn.config";
    private static final String BTN_RESTART = "btn.restart";

    /**
     * Kept as fields because updateButtons toggles their enabled state; the annotation id selects
     * which panel component is injected.
     */
    @UiPanelComponent(id = "btn.openShift")
    private UiButton btnOpenShift;
    @UiPanelComponent(id = "btn.closeShift")
    private UiButton btnCloseShift;
    @UiPanelComponent(id = "btn.printXReport")
    private UiButton btnPrintXReport;
    @UiPanelComponent(id = "btn.settlement")
    private UiButton btnSettlement;
    @UiPanelComponent(id = "btn.itemsIncome")
    private UiButton btnItemsIncome;
    @UiPanelComponent(id = "btn.ibonus.sync")
    private UiButton btnIbonusSync;

    /**
     * Injected managers are shared by the button handlers, updateButtons and CloseShiftOperation,
     * so they must be set before the screen is shown or any button is pressed.
     */
    @UiAutowire
    private PrintManager printManager;
    @UiAutowire
    private AcquiringManager acquiringManager;

    @UiAutowire
    private ShiftManager shiftManager;
    @UiAutowire
    private PasswordsManager passwordsManager;
    @UiAutowire
    private PaysManager paysManager;
    @UiAutowire
    private LoyaltyManager loyaltyManager;

    /**
     * Receives the completion notice posted by the loyalty sync button.
     */
    @UiModel
    private NotificationManager.NotificationsModel notificationsModel;

    public CashierDashboardScreen() {
        // The annotated button fields have no initializers and are dereferenced right after this
        // call, so they must already hold components when super returns.
        super(TsoScreen.cashierDashboard);

        ((UiButton) getById("btn.goHome")).addActionListener(e -> navigator.navigateHome());
        ((UiButton) getById("btn.checkOrder")).addActionListener(e -> navigator.navigateTo(TsoScreen.orders, new OrdersViewContext()));
        ((UiButton) getById("btn.lock")).addActionListener(e -> navigator.navigateTo(TsoScreen.appLock, new NullContext()));

        btnOpenShift.addActionListener(e -> navigator.navigateTo(TsoScreen.openShift, context));
        // Any answer other than the yes type returns without navigating; on yes the current
        // context is handed unchanged to the close-shift screen.
        btnCloseShift.addActionListener(e -> {
            if (BoxButton.BoxButtonType.yes != MessageBox.show("", TextResources.getString("msg.close_shift_question"),
                    BoxButton.getBtnYes(), BoxButton.getBtnNo())) {
                return;
            }
            navigator.navigateTo(TsoScreen.closeShift, context);
        });

        // A print failure is logged and shown but not rethrown; updateButtons runs on both paths
        // because printing can change the printer's shift state.
        btnPrintXReport.addActionListener(e -> {
            try {
                printManager.printXReport();
            } catch (PrintException e1) {
                Main.logger.warn("Error printing X-order", e1);
                MessageBox.show(
                        TextResources.getString("captions.error"),
                        TextResources.getString("msg.printer.xReportError"),
                        BoxButton.getBtnOk()
                );
            }
            updateButtons();
        });

        ((UiButton) getById(BTN_RESTART)).addActionListener(e -> Main.restartApplication());
        ((UiButton) getById(BTN_CONFIG)).addActionListener(e -> Main.exitApplication(Main.ShutdownReason.reconfigure));
        ((UiButton) getById(BTN_EXIT)).addActionListener(e -> Main.exitApplication(Main.ShutdownReason.exit));
        ((UiButton) getById(BTN_STAT_BY_PAY_TYPES)).addActionListener(e -> navigator.navigateTo(TsoScreen.paymentsReport, new NullContext()));

        // doSettlement runs inside run, not in the listener; both callbacks refresh the buttons,
        // so the settlement button turns off once isSettlementRequired becomes false.
        btnSettlement.addActionListener(e -> BackgroundOperation.runBackground(new BackgroundOperation<Void>() {
            @Override
            public Void run() throws Exception {
                acquiringManager.doSettlement();
                return null;
            }

            @Override
            public void success(Void value) {
                MessageBox.show(
                        "",
                        TextResources.getString("msg.acquiring.settle_success"),
                        BoxButton.getBtnOk()
                );
                updateButtons();
            }

            @Override
            public void exception(Exception e) {
                MainFrame.displayErrorMessage("Settlement", e);
                updateButtons();
            }
        }));

        btnItemsIncome.addActionListener(e -> navigator.navigateTo(TsoScreen.itemIncome, new ItemIncomeContext()));

        inactivityGoHomePeriod = 0; // Экран никогда не уходит на главную сам

        // The loyalty refresh runs directly in the listener rather than in the background, and the
        // notification is added only after it returns, so an unchecked exception from the refresh
        // skips the notice.
        btnIbonusSync.addActionListener(e -> {
            loyaltyManager.refreshLoyaltySettings();
            notificationsModel.addNotification(new NotificationManager.Notification(
                    new NotificationManager.Marker(1, false),
                    TextResources.getString("msg.service_ibonus.sync.finished"), false)
            );
        });
    }

    @Override
    public void showScreen(ServiceMenuContext context) {
        // super.showScreen goes first so the base screen handles the new context before the button
        // states are recomputed from current manager state.
        super.showScreen(context);
        updateButtons();
    }

    @Override
    public void onEscapePressed() {
        // Escape leads home, the same as the goHome button; with inactivity return disabled, these
        // are the ways back out of the screen.
        navigator.navigateHome();
    }

    /**
     * Open and close are always opposite, both following isShiftOpened. The X-report is enabled
     * only for a fiscal printer in fiscal mode with its own shift open; for example, a fiscal
     * printer in fiscal mode whose shift has expired gets it disabled. Settlement needs acquiring
     * to be both supported and required. revalidateRecursive lays the panel out again after the
     * changes.
     */
    private void updateButtons() {
        btnOpenShift.setEnabled(!shiftManager.isShiftOpened());
        btnCloseShift.setEnabled(shiftManager.isShiftOpened());
        if (printManager.isPrinterFiscal() && printManager.isInFiscalMode()) {
            if (printManager.isShiftOpened()) {
                btnPrintXReport.setEnabled(true);
            } else if (printManager.isShiftExpired()) {
                btnPrintXReport.setEnabled(false);
            } else {
                btnPrintXReport.setEnabled(false);
            }
        } else
            btnPrintXReport.setEnabled(false);
        btnSettlement.setEnabled(acquiringManager.isAcquiringSupported() && acquiringManager.isSettlementRequired());
        revalidateRecursive();
    }

    @Override
    public ServiceMenuContext getCurrentContext() {
        // Returns the inherited context field, the same object passed on when navigating to the
        // open- and close-shift screens.
        return context;
    }

    @Override
    public TsoScreen getScreenType() {
        return TsoScreen.cashierDashboard;
    }

    @Override
    public void leaveScreen() {
        super.leaveScreen();
    }

    /**
     * Each close step sits in its own try, so one failing step does not stop the later ones. Every
     * attempted step adds an Action with a success flag, a timestamp, its type and a failure
     * message or null, and the collected list is sent with closeShift.
     */
    private class CloseShiftOperation extends BackgroundOperation<String> {

        @Override
        public String run() throws Exception {
            StringBuilder resultMsgs = new StringBuilder();
            List<CloseShiftRequest.Action> actions = new ArrayList<>();
            try {
                // The printer step only runs when a printer is installed, in fiscal mode and
                // requiring Z printing; otherwise no printerShiftClose action is recorded at all.
                // An open or expired printer shift is closed by printing the Z-report; any other
                // state is recorded as a failure and adds a localized note for the user.
                if (printManager.isInstalled() && printManager.isInFiscalMode() &&
                        printManager.requiresZPrinting()) {
                    if (printManager.isShiftOpened() || printManager.isShiftExpired()) {
                        printManager.printZReport();
                        actions.add(new CloseShiftRequest.Action(
                                true,
                                new Date(),
                                CloseShiftRequest.ActionType.printerShiftClose,
                                null
                        ));
                    } else {
                        actions.add(new CloseShiftRequest.Action(
                                false,
                                new Date(),
                                CloseShiftRequest.ActionType.printerShiftClose,
                                "Shift is not opened"
                        ));
                        resultMsgs.append(TextResources.getString("msg.cashier.no_z_report_print")).append("\n\n");
                    }
                }
            } catch (PrintException e) {
                // A PrintException with a null message is recorded with a null reason and adds
                // "Z-report print error:\nNo detailed information\n\n" to the user text.
                Main.logger.warn("Error printing Z-report", e);
                actions.add(new CloseShiftRequest.Action(
                        false,
                        new Date(),
                        CloseShiftRequest.ActionType.printerShiftClose,
                        e.getMessage()
                ));
                resultMsgs.append("Z-report print error:\n")
                        .append(e.getMessage() == null ? "No detailed information" : e.getMessage())
                        .append("\n\n");
            }
            try {
                // Uses the same condition that enables the settlement button, so a settlement that
                // is not required produces no pinpadSettlement action.
                if (acquiringManager.isAcquiringSupported() && acquiringManager.isSettlementRequired()) {
                    acquiringManager.doSettlement();
                    actions.add(new CloseShiftRequest.Action(
                            true,
                            new Date(),
                            CloseShiftRequest.ActionType.pinpadSettlement,
                            null
                    ));
                }
            } catch (AcquiringException e) {
                Main.logger.warn("Settlment error", e);
                actions.add(new CloseShiftRequest.Action(
                        false,
                        new Date(),
                        CloseShiftRequest.ActionType.pinpadSettlement,
                        e.getMessage()
                ));
                resultMsgs.append("Pin-pad settlement error:\n")
                        .append(e.getMessage() == null ? "No detailed information" : e.getMessage())
                        .append("\n\n");
            }
            try {
                // Failures in this step and the payment-method step are only logged and recorded
                // as failed actions; they add nothing to resultMsgs, so the user can still see the
                // plain shift-closed message.
                passwordsManager.refreshEmployees();
                actions.add(new CloseShiftRequest.Action(
                        true,
                        new Date(),
                        CloseShiftRequest.ActionType.employeesSync,
                        null
                ));
            } catch (TransactionException e) {
                Main.logger.warn("Employees refresh error", e);
                actions.add(new CloseShiftRequest.Action(
                        false,
                        new Date(),
                        CloseShiftRequest.ActionType.employeesSync,
                        e.getMessage()
                ));
            }
            try {
                paysManager.updatePaymentMethods();
                actions.add(new CloseShiftRequest.Action(
                        true,
                        new Date(),
                        CloseShiftRequest.ActionType.payTypesSync,
                        null
                ));
            } catch (TransactionException | ConfigurationException e) {
                Main.logger.warn("Payment methods refresh error", e);
                actions.add(new CloseShiftRequest.Action(
                        false,
                        new Date(),
                        CloseShiftRequest.ActionType.payTypesSync,
                        e.getMessage()
                ));
            }
            // An empty action list is sent as null instead. An exception from closeShift escapes
            // run and is handled by exception, not success.
            shiftManager.closeShift(actions.isEmpty() ? null : actions);
            // An empty string means no step added a user-facing error.
            return resultMsgs.toString();
        }

        @Override
        public void success(String value) {
            // Empty text shows the plain shift-closed message; otherwise the collected text, such
            // as a settlement error block, is passed as the argument of the shift_with_errors
            // message.
            if (value.isEmpty()) {
                MessageBox.show("", TextResources.getString("msg.server.shiftClosed"), BoxButton.getBtnOk());
            } else {
                MessageBox.show("", TextResources.getString("msg.server.shift_with_errors", value), BoxButton.getBtnOk());
            }
            updateButtons();
        }

        @Override
        public void exception(Exception e) {
            // Buttons are refreshed even after a failure, because earlier steps such as the
            // Z-report may already have changed printer or acquiring state.
            MainFrame.displayErrorMessage("Shift close", e);
            updateButtons();
        }
    }

    /**
     * This flag and the two below are fixed at false regardless of shift or context; the dashboard
     * supplies its own home button and Escape handling instead.
     */
    @Override
    protected boolean isBackAndHomeExists() {
        return false;
    }

    @Override
    protected boolean isBasketActive() {
        return false;
    }

    @Override
    protected boolean isSearchActive() {
        return false;
    }
}
