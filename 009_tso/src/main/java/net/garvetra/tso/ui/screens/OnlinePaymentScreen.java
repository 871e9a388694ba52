/*
 * Runs an online payment that the customer completes by scanning a QR code. Showing the screen
 * starts a SwingWorker that registers the payment through paysManager. Inside a loading window it
 * polls the local database until the order is marked sent, then polls the server for a payment
 * link and draws it as a QR image. A one-second Timer then counts down a minute on the label and
 * progress bar and asks the server every five seconds whether the order is paid. The qrCode field
 * carries the link between attempts, and leaveScreen clears it and stops the timer and worker.
 */
package net.garvetra.tso.ui.screens;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingWorker;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.core.PaysManager;
import net.garvetra.tso.core.TerminalDatabase;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.EGAISException;
import net.garvetra.tso.core.server.TransactionException;
import net.garvetra.tso.core.server.TransactionManager;
import net.garvetra.tso.core.server.req.GetPaymentDataRequest;
import net.garvetra.tso.core.server.resp.GetPaymentDataResponse;
import net.garvetra.tso.ui.LoadingWindow;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiProgressBar;
import net.garvetra.tso.ui.screens.context.CashPaidContext;
import net.garvetra.tso.ui.screens.context.PayBasketContext;
import net.garvetra.tso.ui.screens.context.PaymentMethodContext;
import net.garvetra.tso.ui.screens.dialogs.ContinuePaymentDialog;
import net.garvetra.tso.ui.utils.CustomBordersFactory;
import net.garvetra.tso.ui.utils.QRCreator;

public class OnlinePaymentScreen extends BaseScreen<PaymentMethodContext> implements PaymentHeaderScreen, DeniedBannerScreen, DeniedGoHomeByTimer {

  /**
   * Length of the countdown in seconds; also the denominator when the remaining time is turned
   * into a progress percentage.
   */
  private final int TIMER_TIME = 60;
  /**
   * The paid check runs when the remaining seconds divide evenly by this, so at 55, 50, … 5 and 0.
   */
  private final int CHECK_PAYMENT_TIME_IN_SEC = 5;

  @UiPanelComponent(id = "panel.main")
  TsoPanel panelMain;

  @UiPanelComponent(id = "panel.qr.code")
  TsoPanel panelQRCode;

  @UiPanelComponent(id = "label.qr.code")
  UiLabel labelQRCode;

  @UiPanelComponent(id = "panel.timer")
  TsoPanel panelTimer;

  @UiPanelComponent(id = "progress.payment")
  UiProgressBar progressPayment;

  @UiPanelComponent(id = "label.time")
  UiLabel labelTime;

  @UiAutowire
  PaysManager paysManager;

  @UiAutowire
  TransactionManager transactionManager;

  Timer timer;
  SwingWorker<Object, Void> worker;

  /**
   * Payment link from the server; null means no link has been fetched for this showing yet.
   */
  String qrCode = null;

  public OnlinePaymentScreen() {
    super(UiResources.getPanel("screen.onlinePayment"), TsoScreen.onlinePayment);
    panelMain.setBorder(CustomBordersFactory.createRoundBorder(Color.decode("#D8D8D8"), 45, 1, 15));
    panelQRCode.setBorder(CustomBordersFactory.createRoundBorder(Color.decode("#D8D8D8"), 45, 1, 15));
    panelTimer.setBorder(CustomBordersFactory.createRoundBorder(Color.decode("#D8D8D8"), 45, 1, 15));
    inactivityGoHomePeriod = 1000 * 60 * 10; // 10 min
  }

  @Override
  public PaymentMethodContext getCurrentContext() {
    return null;
  }

  @Override
  public void showScreen(PaymentMethodContext context) {
    super.showScreen(context);
    // Resets the display to a full minute before the worker starts, since the timer only appears
    // once a link exists.
    labelTime.setText("01:00");
    progressPayment.setProgress(0);
    // The payment work blocks on sleeps, database queries and server calls, so it runs on a worker
    // thread rather than the event thread.
    worker = new SwingWorker<Object, Void>() {
      @Override
      protected Object doInBackground() throws Exception {
        processOnlinePipoPayment(context);
        return null;
      }
    };
    worker.execute();
  }

  @Override
  public void leaveScreen() {
    super.leaveScreen();
    // The timer stays null when no QR code was ever shown.
    if (timer != null) {
      timer.cancel();
    }
    // cancel(true) also requests an interrupt of the worker thread, so a blocked step can end
    // early.
    if (worker != null && !worker.isCancelled()) {
      worker.cancel(true);
    }
    // Clearing the link makes the next showing fetch a new one.
    qrCode = null;
  }

  /**
   * Registers the payment, obtains the link unless one is stored, shows the QR code and starts the
   * countdown; with no link it shows an error box instead.
   */
  private void processOnlinePipoPayment(PaymentMethodContext context) {
    Main.logger.debug("processOnlinePipoPayment {}", context);
    try {
      final CashPaidContext orderContext = paysManager.payViaOnline(context.getPaymentContext(),
          context.getPaymentContext().getAmount(), context.getMethod());
      Main.logger.debug("paid order context {}", orderContext);
      // When the countdown expires and the customer chooses to continue, this method runs again
      // and the stored link skips the loading step.
      if (qrCode == null) {
        qrCode = (String) LoadingWindow.showProgress(new Callable<String>() {
          @Override
          public String call() throws Exception {
            String qrLink = null;
            if (orderContext != null && orderContext.getOrderNumber() != null) {
              int attempts = 5;
              boolean isSent = false;
              // Checks first, then tests attempts-- >= 0, so attempts 5 down to 0 give six 5 s
              // sleeps: up to seven checks over about 30 s. The assignment keeps the last check's
              // result in isSent.
              while (!(isSent = isOrderSent(orderContext.getOrderNumber())) && (attempts--) >= 0) {
                Thread.sleep(5000);
              }
              if (isSent) {
                attempts = 5;
                // Same counting: each pass sleeps 4 s and then asks, giving at most six requests
                // over about 24 s before giving up with a null link.
                while (qrLink == null && (attempts--) >= 0) {
                  Thread.sleep(4000);
                  GetPaymentDataResponse response = (GetPaymentDataResponse) transactionManager.sendRequest(new GetPaymentDataRequest(orderContext.getOrderNumber()));
                  if (response != null && response.result != null && response.result.payment_link != null) {
                    qrLink = response.result.payment_link;
                  }
                }
              }
              Main.logger.debug("url from server - {}", qrLink);
            }
            return qrLink;
          }
        }, TextResources.getString("captions.download.payments"), TextResources.getString("captions.please.wait"));
      }
      if (qrCode != null) {
        BufferedImage qrCodeImg = null;
        // With the account option set, the QR image includes the account's own logo, read from the
        // configured path.
        if (config.getAccount().isUseOwnLogoForQR()) {
          qrCodeImg = QRCreator.createQRImageWithLogo(qrCode, 350, config.getAccount().getOwnLogoQRPath());
        } else {
          qrCodeImg = QRCreator.createQRImage(qrCode, 350);
        }
        labelQRCode.setImageIcon(qrCodeImg);
        labelQRCode.repaint();

        // Mutable holder for the remaining seconds, since the anonymous task cannot assign to a
        // captured local.
        final AtomicInteger seconds = new AtomicInteger(TIMER_TIME);
        timer = new Timer();
        // First run is immediate, then every 1000 ms on the Timer's own thread.
        timer.schedule(new TimerTask() {

          boolean isPaid = false;

          @Override
          public void run() {
            // The percentage uses the value before the decrement, so the first tick shows "00:59"
            // with 100% and the last shows "00:00" with 1% (1/60*100 truncated).
            int percent = seconds.get();
            // At 11 the label reads "00:10", and at 10 the else branch pads to "00:09".
            if (seconds.get() > 10) {
              labelTime.setText("00:" + seconds.decrementAndGet());
            } else {
              labelTime.setText("00:0" + seconds.decrementAndGet());
            }
            percent = (int) ((double) percent / TIMER_TIME * 100);
            progressPayment.setProgress(percent);
            if (seconds.get() % CHECK_PAYMENT_TIME_IN_SEC == 0) {
              isPaid = checkPaymentIsPaid(orderContext.getOrderNumber());
            }
            // Either expiry or payment ends the countdown; the timer is cancelled before any
            // dialog or navigation.
            if (seconds.get() == 0 || isPaid) {
              timer.cancel();
              // On expiry a modal dialog asks whether to keep waiting; yes reruns the payment with
              // the same link, no returns to the previous screen.
              if (seconds.get() == 0 && !isPaid) {
                if (ContinuePaymentDialog.getContinuePaymentDialog().showModal()) {
                  processOnlinePipoPayment(context);
                } else {
                  navigator.navigateBack();
                }
              }
              if (isPaid) {
                // A paid order goes to the paidByCash screen with the order context, and a payment
                // that came from the basket empties it.
                navigator.navigateTo(TsoScreen.paidByCash, orderContext);
                if (context.getPaymentContext() instanceof PayBasketContext) {
                  ((PayBasketContext) context.getPaymentContext()).clearBasket();
                }
              }
            }
          }
        }, 0, 1000);
      } else {
        // Reached when all polling ended without a link.
        MessageBox.show("", TextResources.getString("captions.cant.load.payments"), BoxButton.getBtnOk());
      }
    } catch (InterruptedException | ExecutionException | TransactionException | EGAISException e) {
      // These failures are logged and, unless the work was interrupted, the customer is told the
      // payment could not be loaded.
      Main.logger.error("Error in getting qr code for online payments {}", e.getMessage());
      if (!(e instanceof InterruptedException)) {
        MessageBox.show("", TextResources.getString("captions.cant.load.payments"), BoxButton.getBtnOk());
      }
    }
  }

  /**
   * True when the local api_orders table holds a row with this order number and status 1; a
   * database error is logged and counts as not sent.
   */
  private boolean isOrderSent(String orderNumber) {
    Main.logger.debug("Check order is sent");
    try (Connection connection = TerminalDatabase.getConnection();
        PreparedStatement pstmt = connection.prepareStatement("select id, json from api_orders where order_number=? and status=?");) {
      pstmt.setString(1, orderNumber);
      pstmt.setInt(2, 1);
      try (ResultSet rs = pstmt.executeQuery();) {
        if (rs.next()) {
          return true;
        }
      }
    } catch (SQLException e) {
      Main.logger.error("Database error", e);
    }
    return false;
  }

  /**
   * Only server status id 3 counts as paid. A null response or a TransactionException returns
   * false, so the next five-second check simply tries again.
   */
  private boolean checkPaymentIsPaid(String orderNumber) {
    try {
      GetPaymentDataResponse response = (GetPaymentDataResponse) transactionManager.sendRequest(new GetPaymentDataRequest(orderNumber));
      if (response != null && response.result != null) {
        return response.result.order_status_id == 3;
      }
      return false;
    } catch (TransactionException ex) {
      return false;
    }
  }

  /**
   * The screen hides the basket, search, and back/home controls while a payment is pending.
   */
  @Override
  protected boolean isBasketActive() {
    return false;
  }

  @Override
  public boolean isSearchActive() {
    return false;
  }

  @Override
  protected boolean isBackAndHomeExists() {
    return false;
  }
}
