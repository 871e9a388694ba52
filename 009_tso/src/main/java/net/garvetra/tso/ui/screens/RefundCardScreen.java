/*
 * Runs a card refund for an existing order and shows its result. showScreen computes the refund
 * amount, shows the pinpad panel and starts the acquiring refund in the background, with this
 * screen as the listener. The acquiring callbacks then either print the slip and record the refund
 * order, or show an error and navigate back. transactionAccepted prints a plain refund document or
 * a fiscal refund receipt, and both paths end in doRefund, which stores and commits the refund
 * order. refundAmount and formatter are set in showScreen and read by the callbacks, so showScreen
 * must run before any callback arrives.
 */
package net.garvetra.tso.ui.screens;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.config.jaxb.main.XmlRunMode;
import net.garvetra.tso.config.jaxb.pays.XmlPayMethod;
import net.garvetra.tso.core.AcquiringManager;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.PaysManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.req.SyncOrdersRequest;
import net.garvetra.tso.hw.acquiring.AcquringListener;
import net.garvetra.tso.hw.acquiring.CardMessageType;
import net.garvetra.tso.hw.acquiring.SlipField;
import net.garvetra.tso.hw.print.FiscalPrinter;
import net.garvetra.tso.hw.print.PrintException;
import net.garvetra.tso.hw.print.PrintManager;
import net.garvetra.tso.hw.print.drivers.PopupPrinter;
import net.garvetra.tso.ui.BackgroundOperation;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.components.BaseScrollablePanel;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.screens.context.RefundCardContext;
import net.garvetra.tso.ui.utils.CustomBordersFactory;
import net.garvetra.tso.ui.utils.UiUtils;

public class RefundCardScreen extends BaseScreen<RefundCardContext> implements AcquringListener {

    @UiAutowire
    private PaysManager paysManager;

	@UiPanelComponent(id = "panel.terminal")
	private TsoPanel panelTerminal;

    @UiAutowire
    private AcquiringManager acquiringManager;

    @UiPanelComponent(id = "label.message")
    private UiLabel labelMessage;

    @UiPanelComponent(id = "label.cancelOnPinPad")
    private UiLabel labelCancelMessage;

    @UiAutowire
    private PrintManager printManager;

    @UiPanelComponent(id = "panel.pinpad")
    private TsoPanel panelPinpad;

    @UiPanelComponent(id = "panel.receipt.scroller")
    private BaseScrollablePanel panelReceiptScroller;

    @UiPanelComponent(id = "panel.receipt")
    private TsoPanel panelReceipt;

    @UiPanelComponent(id = "label.receipt")
    private UiLabel labelReceipt;

    @UiPanelComponent(id = "btn.finish")
    private UiButton btnFinish;

    private BigDecimal refundAmount;

    private NumberFormat formatter;

    public RefundCardScreen() {
        super(UiResources.getPanel("screen.refundCardPayment"), TsoScreen.refundCardPayment);

        inactivityGoHomePeriod = 60 * 1000;

        // Paints an oval in a vertical white-to-gray gradient, then draws a 10 px gray
        // round-capped outline over it, as the terminal panel's backdrop.
        panelTerminal.setBorder(new Border() {
            Color gray = Color.decode("#E5E5E5");

            @Override
            public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
				Graphics2D g2d = (Graphics2D)g;
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2d.setPaint(new GradientPaint(0, 0, Color.WHITE, 0, height, gray));
	            g2d.fillOval(10,10,width-15,height -15);
				g2d.setColor(gray);
				g2d.setStroke(new BasicStroke(10, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10, null, 0));
				g2d.drawOval(10,10,width-15,height -15);

            }

            // The corners outside the oval are left unpainted, so the border must report itself as
            // transparent.
            @Override
            public boolean isBorderOpaque() {
                return false;
            }

            // Zero insets keep the oval from shrinking the area left for the animated terminal
            // image.
            @Override
            public Insets getBorderInsets(Component c) {
                return CustomBordersFactory.zeroInsets;
            }
        });

		final JLabel video = new JLabel(UiResources.getTerminalGif());
		panelTerminal.add(video, "grow, push, align center");

        // Finishing always returns to the orders screen, whatever screen came before.
        btnFinish.addActionListener(event -> {
            navigator.navigateBack(TsoScreen.orders);
        });
    }

    @Override
    public void showScreen(final RefundCardContext context) {
        super.showScreen(context);

        Main.logger.debug("RefundCardScreen show " + context);
        // The inactivity timeout stays at 60 seconds only when the acquiring session can be
        // cancelled; otherwise it is set to 0.
        inactivityGoHomePeriod = acquiringManager.canCancelSession() ? 60 * 1000 : 0;

        formatter = CurrencyManager.getCurrencyFormat(CurrencyManager.getMainCurrency());
        // The order sum is rounded to the main currency's fraction digits before any discount is
        // taken off. For example, with two digits, 100.005 becomes 100.00 under HALF_EVEN, and a
        // bonus discount of 10.00 leaves 90.00.
        refundAmount = context.getOriginalOrder().sum.setScale(CurrencyManager.getMainCurrency().getDefaultFractionDigits(), RoundingMode.HALF_EVEN);
        if (context.getOriginalOrder().ibonus_discount_sum != null) {
            refundAmount = refundAmount.subtract(context.getOriginalOrder().ibonus_discount_sum);
        }
        labelCancelMessage.setText(TextResources.getString("captions.cancel.on.pinpad"));
        labelCancelMessage.setVisible(acquiringManager.canCancelSession());
        labelMessage.setText(TextResources.getString("captions.acquiring.initializing"));
        // The receipt panel stays hidden until printSlip fills it; the pinpad panel is shown while
        // the terminal is in use.
        panelReceipt.setVisible(false);
        panelPinpad.setVisible(true);
        revalidateRecursive();

        BackgroundOperation.runBackground(new BackgroundOperation<Void>() {

            @Override
            public Void run() throws Exception {
                Main.logger.debug("RefundCardScreen acquiringManager.startSession ");

                // Only the original order's RRN is passed to the terminal as a slip field, and
                // refundAmount is given for both amount arguments.
                Map<SlipField, String> slipFields = new HashMap<>();
                slipFields.put(SlipField.RRN, context.getOriginalOrder().rrn);
                acquiringManager.refundTransaction(RefundCardScreen.this, slipFields, CurrencyManager.getMainCurrency(), refundAmount, refundAmount);

                return null;
            }

            @Override
            public void success(Void o) {
            }

            // A failure to start the refund shows the initialization error and leaves the screen,
            // so no acquiring callback is awaited.
            @Override
            public void exception(Exception e) {
                Main.logger.warn("Error initializing POS device", e);
                MessageBox.show(TextResources.getString("captions.error"), TextResources.getString("msg.acquiring.init_error"), BoxButton.getBtnOk());
                navigator.navigateBack();
            }
        });
    }

    @Override
    public RefundCardContext getCurrentContext() {
        return null;
    }

    @Override
    public void transactionAccepted(Map<SlipField, String> slipFields, String invoiceId, final String receipt) {
        // The approved slip is printed and previewed first, so addRefundReceipt later finds an
        // image in labelReceipt to append to.
        printSlip(slipFields, refundAmount, true);
        Main.logger.info("Refund success");

        final Map<String, String> fields = new HashMap<>();
        paysManager.fillOrderFields(context.getOriginalOrder(), fields);

        XmlPayMethod method = context.getPayMethod();
        // Outside fiscal mode the pay method title goes into the template fields, and doRefund
        // gets a null receipt, so no fiscal fields are stored on the refund order.
        if (!printManager.isInFiscalMode()) {
            fields.put("order.paytype", method.getTitle());
            printManager.printDocument("order.refund", fields);
            doRefund(context.getOriginalOrder(), null);

        } else {
            // In fiscal mode the refund order is recorded from the receipt's callbacks. If the
            // fiscal print fails, the refund order is recorded without fiscal data and the error
            // is shown.
            printManager.printRefund(true, refundAmount, FiscalPrinter.PaymentType.card,
                    paysManager.createRefundReceipt(context.getOriginalOrder()), fields, new PrintManager.ReceiptListener<PrintManager.ReceiptResult>() {
                        // The fiscal data is written into the same fields map, so the appended
                        // refund document shows the fiscal document, sign, numbers and INN. Only
                        // after that is the refund order recorded with this result.
                        @Override
                        public void success(PrintManager.ReceiptResult result) {
                            fields.put("kkm.fd", result.getFiscalDocument());
                            fields.put("kkm.fpd", result.getFiscalSign());
                            fields.put("kkm.fn", printManager.getFiscalNumber());
                            fields.put("kkm.rn_kkt", printManager.getRegistryNumber());
                            fields.put("shop.inn", printManager.getINN());
                            fields.put("receipt.header", result.getHeader());
                            fields.put("receipt.footer", result.getFooter());

                            addRefundReceipt(fields);
                            doRefund(context.getOriginalOrder(), result);
                        }

                        @Override
                        public void error(PrintException exception) {
                            doRefund(context.getOriginalOrder(), null);
                            SwingUtilities.invokeLater(() -> MessageBox.show(TextResources.getString("captions.error"),
                                    printManager.getErrorMessageByType(exception), BoxButton.getBtnOk()));
                        }
                    });
        }
    }

    /**
     * Appends a rendered "order.refund" document under the slip image already in labelReceipt. If
     * there is no image there, as after a failed slip render, nothing is added.
     */
    private void addRefundReceipt(Map<String, String> fields) {
        BufferedImage receipt = labelReceipt.getImageIcon();
        if (receipt == null) {
            return;
        }

        PopupPrinter.ImageStream imageStream = new PopupPrinter.ImageStream(12, 350);
        try {
            // If rendering throws PrintException, labelReceipt keeps the slip image alone.
            printManager.streamDocument("order.refund", fields, imageStream);
            labelReceipt.setImageIcon(UiUtils.appendImage(imageStream.getReceipt(), receipt, Color.white));
            labelReceipt.setText(null);
        } catch (PrintException e) {
        }
        labelReceipt.revalidate();
    }

    /**
     * Creates the refund order in the background from the original order and pay method. On
     * success it gets the new order number, stores the receipt number, fiscal document and fiscal
     * sign when a fiscal receipt exists, and then commits the order. The fiscal fields are set
     * before the commit, and a failure in either background step is shown as a "Refund" error.
     */
    private void doRefund(final SyncOrdersRequest.OrderInfo order, final PrintManager.ReceiptResult receipt) {
        BackgroundOperation.runBackground(new BackgroundOperation<String>() {
            @Override
            public String run() throws Exception {
                return paysManager.refundOrder(order, context.getPayMethod());
            }

            @Override
            public void success(String refundOrderNumber) {
                if (receipt != null) {
                    paysManager.setOrderKKMFields(refundOrderNumber, receipt.getReceiptNumber(), receipt.getFiscalDocument(), receipt.getFiscalSign());
                }

                paysManager.commitOrder(refundOrderNumber);
            }

            @Override
            public void exception(Exception e) {
                MainFrame.displayErrorMessage("Refund", e);
            }
        });
    }

    @Override
    public void cardError(String errorMessage) {
        // A card error shows the terminal's message inside the localized text and returns to the
        // previous screen.
        Main.logger.info("Card error: {}", errorMessage);
        MessageBox.show(TextResources.getString("captions.error"), TextResources.getString("msg.acquiring.card_error", errorMessage), BoxButton.getBtnOk());
        navigator.navigateBack();
    }

    @Override
    public void initializationError(String errorMessage) {
        MessageBox.show(TextResources.getString("captions.error"), TextResources.getString("msg.acquiring.init_error", errorMessage), BoxButton.getBtnOk());
        navigator.navigateBack();
    }

    @Override
    public void transactionDeclined(Map<SlipField, String> fields) {
        // The declined slip is still printed and previewed, after the error box, before navigating
        // back.
        Main.logger.info("Transaction declined");
        MessageBox.show(TextResources.getString("captions.error"), TextResources.getString("msg.acquiring.declined"), BoxButton.getBtnOk());
        printSlip(fields, refundAmount, false);
        navigator.navigateBack();
    }

    @Override
    public void processingError() {
        MessageBox.show(TextResources.getString("captions.error"), TextResources.getString("msg.acquiring.error"), BoxButton.getBtnOk());
        navigator.navigateBack();
    }

    @Override
    public void displayMessage(CardMessageType msgType) {
        // The caption key is built from the enum name, so each CardMessageType needs a
        // "captions.acquiring.<NAME>" text resource.
        labelMessage.setText(TextResources.getString("captions.acquiring." + msgType.name()));
        labelMessage.repaint();
    }

    @Override
    public void displayMessageString(String message) {
        labelMessage.setText(message);
        labelMessage.repaint();
    }

    @Override
    public void leaveScreen() {
        // The acquiring session is stopped before the base screen is left, whichever path led out
        // of the screen.
        acquiringManager.stopSession();
        super.leaveScreen();
    }

    /**
     * Turns the terminal's slip fields into template fields named "acquire.<NAME>" (for example
     * RRN becomes "acquire.RRN"), logs them as KEY=value pairs, and picks the approved or declined
     * slip template. It prints the slip, then renders the same template to an image for the
     * on-screen preview.
     */
    private void printSlip(Map<SlipField, String> fields, BigDecimal amount, boolean approved) {
        Map<String, String> printFields = new HashMap<>();
        StringBuilder log = new StringBuilder();
        for (Map.Entry<SlipField, String> e : fields.entrySet()) {
            log.append(e.getKey());
            log.append("=");
            log.append(e.getValue());
            log.append(",");
            printFields.put("acquire." + e.getKey().name(), e.getValue());
        }
        Main.logger.info("Transaction {}. Result: {}", approved ? "approved" : "declined", log);
        String templateName = "acquiring.slip." + (approved ? "approved" : "declined");

        // The amount is formatted with the main currency format that showScreen set up.
        printFields.put("order.amount", formatter.format(amount));
        printManager.printDocument(templateName, printFields);
        // In cashier run mode an approved slip is printed a second time, so two copies come out.
        if (approved && config.getRunMode() == XmlRunMode.cashier) {
            printManager.printDocument(templateName, printFields);
        }

        PopupPrinter.ImageStream imageStream = new PopupPrinter.ImageStream(12, 350);
        try {
            printManager.streamDocument(templateName, printFields, imageStream);
            labelReceipt.setText(null);
            labelReceipt.setImageIcon(imageStream.getReceipt());
        } catch (PrintException e) {
            labelReceipt.setText(TextResources.getString("captions.error"));
            labelReceipt.setImageIcon(null);
        }

        labelReceipt.revalidate();
        // Switches from the pinpad view to the receipt view and scrolls the receipt back to the
        // top.
        panelReceipt.setVisible(true);
        panelPinpad.setVisible(false);
        panelReceiptScroller.setScrollPosition(0);
        revalidateRecursive();
    }

    /**
     * The screen can always be left; back/home buttons, the basket and search are turned off while
     * it is shown.
     */
    @Override
    protected boolean canExitFromScreen() {
        return true;
    }

    @Override
    protected boolean isBackAndHomeExists() {
        return false;
    }

    @Override
    protected boolean isBasketActive() {
        return false;
    }

    @Override
    public boolean isSearchActive() {
        return false;
    }
}
