/*
 * Runs the end-of-shift sequence on a background thread and shows each step's progress in six
 * rows, each made of an icon label and a message label. showScreen resets every row to a waiting
 * state and then starts a CloseShiftOperation thread. That thread runs these steps in order:
 * fiscal shift close, card settlement, employee refresh, payment-method refresh, catalog refresh
 * and finally the server shift close. The earlier steps add CloseShiftRequest.Action records to a
 * list, and the server step receives that list. All label changes are posted to the Swing event
 * thread. The finished flag and the back button change only after the last step.
 */
package net.garvetra.tso.ui.screens;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.SwingUtilities;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.core.AcquiringManager;
import net.garvetra.tso.core.ContentManager;
import net.garvetra.tso.core.PasswordsManager;
import net.garvetra.tso.core.PaysManager;
import net.garvetra.tso.core.ShiftManager;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.req.CloseShiftRequest;
import net.garvetra.tso.hw.print.PrintManager;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiHeadlessScreen;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.annotations.UiTsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.screens.context.ServiceMenuContext;

/**
 * End shift procedure screen
 */
@UiHeadlessScreen
@UiTsoPanel("screen.closeShift")
public class CloseShiftScreen extends BaseScreen<ServiceMenuContext>
{
    /**
     * Cleared in showScreen and set true on the event thread after every step has ended.
     * canExitFromScreen returns it, so the screen reports it cannot be exited while the operation
     * thread is running.
     */
    private boolean finished;

    /**
     * Disabled in showScreen and enabled again only by the last task that the operation thread
     * posts.
     */
    @UiPanelComponent(id = "btn.goBack")
    private UiButton btnGoBack;
    @UiPanelComponent(id = "label.iconPrinter")
    private UiLabel labelIconPrinter;
    @UiPanelComponent(id = "label.iconSettlement")
    private UiLabel labelIconSettlement;
    @UiPanelComponent(id = "label.iconEmployees")
    private UiLabel labelIconEmployees;
    @UiPanelComponent(id = "label.iconPayTypes")
    private UiLabel labelIconPayTypes;
    @UiPanelComponent(id = "label.iconCatalogUpdate")
    private UiLabel labelIconCatalog;
    @UiPanelComponent(id = "label.iconServer")
    private UiLabel labelIconServer;
    @UiPanelComponent(id = "label.msgPrinter")
    private UiLabel labelResultPrinter;
    @UiPanelComponent(id = "label.msgSettlement")
    private UiLabel labelResultSettlement;
    @UiPanelComponent(id = "label.msgEmployees")
    private UiLabel labelResultEmployees;
    @UiPanelComponent(id = "label.msgPayTypes")
    private UiLabel labelResultPayTypes;
    @UiPanelComponent(id = "label.msgCatalogUpdate")
    private UiLabel labelResultCatalog;
    @UiPanelComponent(id = "label.msgServer")
    private UiLabel labelResultServer;

    /**
     * Loaded once in the constructor. The wait icon is set by showScreen, and the process, ok and
     * error icons are set by the thread's helper methods.
     */
    private BufferedImage iconWait;
    private BufferedImage iconOk;
    private BufferedImage iconError;
    private BufferedImage iconProcess;

    /**
     * The injected managers are used only inside CloseShiftOperation.run, so all their calls
     * happen off the event thread.
     */
    @UiAutowire
    private PrintManager printManager;
    @UiAutowire
    private AcquiringManager acquiringManager;
    @UiAutowire
    private PasswordsManager passwordsManager;
    @UiAutowire
    private PaysManager paysManager;
    @UiAutowire
    private ShopManager shopManager;
    @UiAutowire
    private ShiftManager shiftManager;
    @UiAutowire
    private ContentManager contentManager;

    /**
     * btnGoBack is dereferenced in this body, so the annotated components must already be filled
     * in by the time super returns.
     */
    public CloseShiftScreen()
    {
        super(TsoScreen.closeShift);

        inactivityGoHomePeriod = 0;

        btnGoBack.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                navigator.navigateBack();
            }
        });

        iconWait = UiResources.getInstance().loadImage("icon_hourglass");
        iconProcess = UiResources.getInstance().loadImage("icon_disp_process");
        iconOk = UiResources.getInstance().loadImage("icon_green_check");
        iconError = UiResources.getInstance().loadImage("icon_warn");
    }

    @Override
    public ServiceMenuContext getCurrentContext()
    {
        // No context is kept for this screen, so null is returned.
        return null;
    }

    @Override
    public void showScreen(ServiceMenuContext context)
    {
        super.showScreen(context);

        // Reset before the thread starts, so every showing of the screen begins locked.
        finished = false;
        btnGoBack.setEnabled(false);

        labelResultPrinter.setText(TextResources.getString("captions.service.shiftClose.wait"));
        labelResultSettlement.setText(TextResources.getString("captions.service.shiftClose.wait"));
        labelResultEmployees.setText(TextResources.getString("captions.service.shiftClose.wait"));
        labelResultPayTypes.setText(TextResources.getString("captions.service.shiftClose.wait"));
        labelResultCatalog.setText(TextResources.getString("captions.service.shiftClose.wait"));
        labelResultServer.setText(TextResources.getString("captions.service.shiftClose.wait"));

        // Undoes what earlier runs left behind: error marks a message selected, and skip disables
        // the message.
        labelResultPrinter.setSelected(false);
        labelResultSettlement.setSelected(false);
        labelResultEmployees.setSelected(false);
        labelResultPayTypes.setSelected(false);
        labelResultCatalog.setSelected(false);
        labelResultServer.setSelected(false);
        labelResultPrinter.setEnabled(true);
        labelResultSettlement.setEnabled(true);
        labelResultEmployees.setEnabled(true);
        labelResultPayTypes.setEnabled(true);
        labelResultCatalog.setEnabled(true);
        labelResultServer.setEnabled(true);

        // skip hides the icon, so visibility is restored here.
        labelIconPrinter.setVisible(true);
        labelIconSettlement.setVisible(true);
        labelIconEmployees.setVisible(true);
        labelIconPayTypes.setVisible(true);
        labelIconCatalog.setVisible(true);
        labelIconServer.setVisible(true);

        labelIconPrinter.setImageIcon(iconWait);
        labelIconSettlement.setImageIcon(iconWait);
        labelIconEmployees.setImageIcon(iconWait);
        labelIconPayTypes.setImageIcon(iconWait);
        labelIconCatalog.setImageIcon(iconWait);
        labelIconServer.setImageIcon(iconWait);

        // A new thread is created each time because a Thread object can be started only once.
        operationThread = new CloseShiftOperation();
        operationThread.start();
    }

    @Override
    protected boolean canExitFromScreen()
    {
        return finished;
    }

    /**
     * Because run executes off the event thread, each helper wraps its label changes in
     * invokeLater. The posted tasks run in the order they are posted, so a row's later state
     * always replaces its earlier one.
     */
    private class CloseShiftOperation extends Thread
    {
        /**
         * Switches a row from waiting to the in-process caption and icon.
         */
        private void inProccess(final UiLabel labelMsg, final UiLabel labelIcon)
        {
            SwingUtilities.invokeLater(() -> {
                labelMsg.setText(TextResources.getString("captions.service.shiftClose.process"));
                labelMsg.repaint();
                labelIcon.setImageIcon(iconProcess);
                labelIcon.repaint();
            });
        }

        private void success(final UiLabel labelMsg, final UiLabel labelIcon)
        {
            SwingUtilities.invokeLater(() -> {
                    labelMsg.setText(TextResources.getString("captions.service.shiftClose.success"));
                    labelMsg.repaint();
                    labelIcon.setImageIcon(iconOk);
                    labelIcon.repaint();
            });
        }

        /**
         * The message comes from the caught exception. setSelected(true) marks the row as failed
         * until showScreen clears it.
         */
        private void error(final UiLabel labelMsg, final UiLabel labelIcon, final String message)
        {
            SwingUtilities.invokeLater(() -> {
                labelMsg.setText(message);
                labelMsg.setSelected(true);
                labelMsg.repaint();
                labelIcon.setImageIcon(iconError);
                labelIcon.repaint();
            });
        }

        /**
         * Used when a step does not apply: the message is greyed out and the icon is hidden rather
         * than replaced.
         */
        private void skip(final UiLabel labelMsg, final UiLabel labelIcon, final String message)
        {
            SwingUtilities.invokeLater(() -> {
                labelMsg.setText(message);
                labelMsg.setEnabled(false);
                labelMsg.repaint();
                labelIcon.setVisible(false);
            });
        }

        @Override
        public void run()
        {
            // Filled in step order and passed to shiftManager.closeShift at the end.
            List<CloseShiftRequest.Action> actions = new ArrayList<CloseShiftRequest.Action>();

            // Закрытие фискальной смены
            if(printManager.isInstalled() && printManager.isInFiscalMode()) {
                // With a fiscal printer present, the Z report is skipped only when the shift is
                // neither open nor expired. For example, opened=false and expired=true still
                // prints the report. The skip is still recorded, as a failed Action carrying a
                // reason.
                if (!printManager.isShiftOpened() && !printManager.isShiftExpired()) {
                    actions.add(new CloseShiftRequest.Action(
                            false,
                            new Date(),
                            CloseShiftRequest.ActionType.printerShiftClose,
                            "Shift is not opened"));
                    skip(labelResultPrinter, labelIconPrinter, TextResources.getString("captions.service.shiftClose.kkm_shift_not_opened"));
                }
                else {
                    try {
                        inProccess(labelResultPrinter, labelIconPrinter);
                        // If printing throws, the catch records a failed Action with the exception
                        // message, and the next steps still run.
                        printManager.printZReport();
                        actions.add(new CloseShiftRequest.Action(
                                true,
                                new Date(),
                                CloseShiftRequest.ActionType.printerShiftClose, null));
                        success(labelResultPrinter, labelIconPrinter);
                    }
                    catch(Exception e) {
                        Main.logger.warn("KKM close shift error", e);
                        error(labelResultPrinter, labelIconPrinter, e.getMessage());
                        actions.add(new CloseShiftRequest.Action(
                                false,
                                new Date(),
                                CloseShiftRequest.ActionType.printerShiftClose,
                                e.getMessage()));
                    }
                }
            }
            else {
                // No printer, or a printer not in fiscal mode, adds no Action at all.
                skip(labelResultPrinter, labelIconPrinter, TextResources.getString("captions.service.shiftClose.no_kkm"));
            }

            // Пакетное закрытие
            if(acquiringManager.isAcquiringSupported() && acquiringManager.isSettlementRequired())
            {
                // Settlement runs only when acquiring is supported and a settlement is required.
                // Otherwise the row is skipped and no Action is recorded.
                try {
                    inProccess(labelResultSettlement, labelIconSettlement);
                    acquiringManager.doSettlement();
                    actions.add(new CloseShiftRequest.Action(
                            true,
                            new Date(),
                            CloseShiftRequest.ActionType.pinpadSettlement,
                            null));
                    success(labelResultSettlement, labelIconSettlement);
                }
                catch(Exception e) {
                    Main.logger.warn("Settlement error", e);
                    error(labelResultSettlement, labelIconSettlement, e.getMessage());
                    actions.add(new CloseShiftRequest.Action(
                            false,
                            new Date(),
                            CloseShiftRequest.ActionType.pinpadSettlement,
                            e.getMessage()));
                }
            }
            else {
                skip(labelResultSettlement, labelIconSettlement, TextResources.getString("captions.service.shiftClose.no_settlement"));
            }

            // Обновление сотрудников
            inProccess(labelResultEmployees, labelIconEmployees);
            try {
                passwordsManager.refreshEmployees();
                actions.add(new CloseShiftRequest.Action(
                        true,
                        new Date(),
                        CloseShiftRequest.ActionType.employeesSync,
                        null));
                success(labelResultEmployees, labelIconEmployees);
            }
            catch(Exception e) {
                Main.logger.warn("Employees refresh error", e);
                error(labelResultEmployees, labelIconEmployees, e.getMessage());
                actions.add(new CloseShiftRequest.Action(
                        false,
                        new Date(),
                        CloseShiftRequest.ActionType.employeesSync,
                        e.getMessage()));
            }

            // Обновление способов оплаты
            inProccess(labelResultPayTypes, labelIconPayTypes);
            try {
                paysManager.updatePaymentMethods();
                actions.add(new CloseShiftRequest.Action(
                        true,
                        new Date(),
                        CloseShiftRequest.ActionType.payTypesSync,
                        null));
                success(labelResultPayTypes, labelIconPayTypes);
            }
            catch(Exception e) {
                Main.logger.warn("Payment methods refresh error", e);
                error(labelResultPayTypes, labelIconPayTypes, e.getMessage());
                actions.add(new CloseShiftRequest.Action(
                        false,
                        new Date(),
                        CloseShiftRequest.ActionType.payTypesSync,
                        e.getMessage()));
            }

            // Обновление каталога
            inProccess(labelResultCatalog, labelIconCatalog);
            try {
                // If refreshCatalog throws, refreshMainScreen is not called. Both calls share one
                // catalogSync Action.
                shopManager.refreshCatalog();
                contentManager.refreshMainScreen();
                actions.add(new CloseShiftRequest.Action(
                        true,
                        new Date(),
                        CloseShiftRequest.ActionType.catalogSync,
                        null));
                success(labelResultCatalog, labelIconCatalog);
            }
            catch(Exception e) {
                Main.logger.warn("Catalog refresh error", e);
                error(labelResultCatalog, labelIconCatalog, e.getMessage());
                actions.add(new CloseShiftRequest.Action(
                        false,
                        new Date(),
                        CloseShiftRequest.ActionType.catalogSync,
                        e.getMessage()));
            }

            // Закрытие смены на сервере
            inProccess(labelResultServer, labelIconServer);
            try {
                // The server step records no Action of its own. Its outcome appears only in its
                // own row and, on failure, in the log.
                shiftManager.closeShift(actions.isEmpty() ? null : actions);
                success(labelResultServer, labelIconServer);
            }
            catch(Exception e) {
                Main.logger.warn("Server shift closingerror", e);
                error(labelResultServer, labelIconServer, e.getMessage());
            }

            // Posted after every row update, so it runs after them. The button is enabled and exit
            // is allowed only once the final statuses are visible.
            SwingUtilities.invokeLater(() -> {
                finished = true;
                btnGoBack.setEnabled(true);
            });
        }
    }

    /**
     * Holds the most recently started operation thread.
     */
    private CloseShiftOperation operationThread;
}
