/*
 * Opens a shift by running a fixed series of steps on a background thread: fiscal printer shift,
 * employees, payment methods, catalog with main screen, server shift, then loyalty settings. Each
 * step has its own message and icon labels that move from waiting to in progress to success or
 * error. A failing step is logged and shown but does not stop the steps after it. All label
 * changes are posted to the event thread. At the end, finished is set and the back button is
 * enabled.
 */
package net.garvetra.tso.ui.screens;

import javax.swing.SwingUtilities;

import net.garvetra.tso.Main;
import net.garvetra.tso.core.LoyaltyManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiHeadlessScreen;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.annotations.UiTsoPanel;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.screens.context.ServiceMenuContext;

@UiHeadlessScreen
@UiTsoPanel(value = "screen.openShift")
public class OpenShiftScreen extends ShiftOperationBaseScreen {

  @UiAutowire
  private LoyaltyManager loyaltyManager;

  @UiPanelComponent(id = "label.iconLoyalty")
  private UiLabel labelIconLoyalty;

  @UiPanelComponent(id = "label.msgLoyalty")
  private UiLabel labelResultLoyalty;

  public OpenShiftScreen() {
    super(TsoScreen.openShift);
  }

  @Override
  public ServiceMenuContext getCurrentContext() {
    return null;
  }

  @Override
  public void showScreen(ServiceMenuContext context) {
    super.showScreen(context);
    labelResultPrinter.setText(TextResources.getString("captions.service.shiftOpen.wait"));
    labelResultEmployees.setText(TextResources.getString("captions.service.shiftClose.wait"));
    labelResultPayTypes.setText(TextResources.getString("captions.service.shiftClose.wait"));
    labelResultCatalog.setText(TextResources.getString("captions.service.shiftClose.wait"));
    labelResultServer.setText(TextResources.getString("captions.service.shiftOpen.wait"));
    labelResultLoyalty.setText(TextResources.getString("captions.service.shiftOpen.wait"));
    // error() leaves a message label selected, so the loyalty row is cleared before a new run.
    labelResultLoyalty.setSelected(false);
    // skip() disables the printer row's message, so it is enabled again.
    labelResultPrinter.setEnabled(true);
    // A new thread is made for each showing, since a Java Thread can be started only once.
    operationThread = new OpenShiftOperation();
    operationThread.start();
  }

  /**
   * Worker for the shift steps; its helpers only queue label changes with invokeLater, so they are
   * safe to call from this thread.
   */
  private class OpenShiftOperation extends Thread {

    private void inProccess(UiLabel labelMsg, UiLabel labelIcon) {
      SwingUtilities.invokeLater(() -> {
        labelMsg.setText(TextResources.getString("captions.service.shiftOpen.process"));
        labelMsg.repaint();
        labelIcon.setImageIcon(iconProcess);
        labelIcon.repaint();
      });
    }

    private void success(UiLabel labelMsg, UiLabel labelIcon) {
      SwingUtilities.invokeLater(() -> {
        labelMsg.setText(TextResources.getString("captions.service.shiftOpen.success"));
        labelMsg.repaint();
        labelIcon.setImageIcon(iconOk);
        labelIcon.repaint();
      });
    }

    /**
     * Shows the exception's own message text, marks the label selected and sets the error icon.
     */
    private void error(UiLabel labelMsg, UiLabel labelIcon, String message) {
      SwingUtilities.invokeLater(() -> {
        labelMsg.setText(message);
        labelMsg.setSelected(true);
        labelMsg.repaint();
        labelIcon.setImageIcon(iconError);
        labelIcon.repaint();
      });
    }

    /**
     * A skipped row shows its reason greyed out and hides its icon instead of showing a result.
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

      /*
          Open Shift Printer
       */
      if (printManager.isInstalled() && printManager.isInFiscalMode()) {
        // The printer shift opens only if none is open and the last one has not expired; otherwise
        // the row is skipped with the not-closed text.
        if (!printManager.isShiftOpened() && !printManager.isShiftExpired()) {
          try {
            inProccess(labelResultPrinter, labelIconPrinter);
            printManager.openShift();
            success(labelResultPrinter, labelIconPrinter);
          } catch (Exception e) {
            Main.logger.warn("KKM open shift error", e);
            error(labelResultPrinter, labelIconPrinter, e.getMessage());
          }
        } else {
          skip(labelResultPrinter, labelIconPrinter, TextResources.getString("captions.service.shiftOpen.kkm_shift_not_closed"));
        }
      } else {
        // No installed printer in fiscal mode means nothing to open on the device.
        skip(labelResultPrinter, labelIconPrinter, TextResources.getString("captions.service.shiftOpen.no_kkm"));
      }

      /*
          Sync Employees
       */
      inProccess(labelResultEmployees, labelIconEmployees);
      // Each step has its own try, so one failure still lets the later rows run.
      try {
        passwordsManager.refreshEmployees();
        success(labelResultEmployees, labelIconEmployees);
      } catch (Exception e) {
        Main.logger.warn("Employees refresh error", e);
        error(labelResultEmployees, labelIconEmployees, e.getMessage());
      }

      /*
          Sync Pay Types
       */
      inProccess(labelResultPayTypes, labelIconPayTypes);
      try {
        paysManager.updatePaymentMethods();
        success(labelResultPayTypes, labelIconPayTypes);
      } catch (Exception e) {
        Main.logger.warn("Payment methods refresh error", e);
        error(labelResultPayTypes, labelIconPayTypes, e.getMessage());
      }

      /*
          Sync Catalog
       */
      inProccess(labelResultCatalog, labelIconCatalog);
      try {
        // Both refreshes share the catalog row; if refreshCatalog throws, the main screen is not
        // refreshed.
        shopManager.refreshCatalog();
        contentManager.refreshMainScreen();
        success(labelResultCatalog, labelIconCatalog);
      } catch (Exception e) {
        Main.logger.warn("Catalog refresh error", e);
        error(labelResultCatalog, labelIconCatalog, e.getMessage());
      }

      /*
          Open Shift API
       */
      inProccess(labelResultServer, labelIconServer);
      try {
        shiftManager.openShift();
        success(labelResultServer, labelIconServer);
      } catch (Exception e) {
        Main.logger.warn("Server shift opening error", e);
        error(labelResultServer, labelIconServer, e.getMessage());
      }

      /*
          Refresh i-Bonus Settings
       */
      inProccess(labelResultLoyalty, labelIconLoyalty);
      try {
        loyaltyManager.refreshLoyaltySettings();
        success(labelResultLoyalty, labelIconLoyalty);
      } catch (Exception e) {
        Main.logger.warn("i-Bonus sycn has errors", e);
        error(labelResultLoyalty, labelIconLoyalty, e.getMessage());
      }

      // Queued after every row update, and invokeLater runs tasks in order, so the back button is
      // enabled only after all results are shown.
      SwingUtilities.invokeLater(() -> {
        finished = true;
        btnGoBack.setEnabled(true);
      });
    }
  }
}
