/*
 * Runs the cashier screen shown after an order is paid: showScreen fills in the accepted, total
 * and change amounts, picks phone or email as the e-receipt target, and prints the receipt. In
 * fiscal mode the receipt is printed through an asynchronous listener and drawn on screen when the
 * result arrives; otherwise a plain document is printed and drawn at once. Typed characters, the
 * erase buttons and the two label handlers all write the receipt target into the shared
 * PaymentContext through updateContextReceipt. The handlers read payContext, so showScreen must
 * run before any of them fire. Leaving the screen commits the order and sends e-receipts to
 * whatever email or phone is still stored.
 */
package net.garvetra.tso.ui.screens;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

import net.garvetra.tso.core.AlcoholManager;
import net.garvetra.tso.core.ContentManager;
import net.garvetra.tso.core.PaysManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.hw.print.FiscalPrinter;
import net.garvetra.tso.hw.print.PrintException;
import net.garvetra.tso.hw.print.PrintManager;
import net.garvetra.tso.hw.print.drivers.PopupPrinter;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.annotations.UiTsoPanel;
import net.garvetra.tso.ui.components.BaseScrollablePanel;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiVScroller;
import net.garvetra.tso.ui.events.EscapeKeyListener;
import net.garvetra.tso.ui.events.TabKeyListener;
import net.garvetra.tso.ui.screens.context.CashPaidContext;
import net.garvetra.tso.ui.screens.context.PaymentContext;
import net.garvetra.tso.ui.screens.context.PaysScreenContext;

/**
 * The constructor uses annotated component fields such as btnOpenCashbox, and the autowired
 * navigator, right after super(...), so both kinds must already be filled when the base
 * constructor returns, or the listener wiring fails with a null reference.
 */
@UiTsoPanel("screen.cashPaidCashier")
public class PaidByCashCashierScreen extends BaseScreen<CashPaidContext> implements EscapeKeyListener, TabKeyListener {

    @UiPanelComponent(id = "label.title")
    private UiLabel labelOrderPaid;

    @UiPanelComponent(id = "label.receipt.email")
    private UiLabel labelEmailReceipt;
    @UiPanelComponent(id = "label.receipt.phone")
    private UiLabel labelPhoneReceipt;
    /**
     * Although it is a label, this acts as the text entry: onCharacterTyped and onBackspace
     * rebuild its text one character at a time.
     */
    @UiPanelComponent(id = "edit.e-receipt")
    private UiLabel editEReceipt;
    @UiPanelComponent(id = "btn.sendReceipt")
    private UiButton btnSendReceipt;

    @UiPanelComponent(id = "label.pay.change")
    private UiLabel labelChange;
    @UiPanelComponent(id = "label.pay.accepted")
    private UiLabel labelAccepted;
    @UiPanelComponent(id = "label.pay.total")
    private UiLabel labelTotal;

    @UiPanelComponent(id = "btn.useChange")
    private UiButton btnUseChange;
    @UiPanelComponent(id = "btn.openCashBox")
    private UiButton btnOpenCashbox;
    @UiPanelComponent(id = "btn.goHome")
    private UiButton btnGoHome;

    @UiPanelComponent(id = "label.receipt")
    private UiLabel labelReceipt;
    @UiPanelComponent(id = "btn.scrollUp")
    private UiButton btnScrollReceiptUp;
    @UiPanelComponent(id = "btn.scrollDown")
    private UiButton btnScrollReceiptDown;
    @UiPanelComponent(id = "scrollerReceipt")
    private UiVScroller scrollerReceipt;

    /**
     * Both popups are fetched from the navigator in the constructor and checked for visibility in
     * onEscapePressed to decide what Escape closes.
     */
    private TsoPanel popupPhone;
    private TsoPanel popupEmail;

    @UiAutowire
    private ScreenNavigator navigator;
    @UiAutowire
    private PrintManager printManager;
    @UiAutowire
    private PaysManager paysManager;
    @UiAutowire
    private AlcoholManager alcoManager;
    @UiAutowire
    private ContentManager contentManager;

    /**
     * payContext comes from the current CashPaidContext and holds the receipt email and loyalty
     * phone that the send paths read; context is the last shown order, which fiscalReceiptPrinted
     * compares against to drop results for an older order.
     */
    private PaymentContext payContext;
    private CashPaidContext context;

    private ActionListener labelEmailReceiptAction;
    private ActionListener labelPhoneReceiptAction;

    /**
     * All listeners are wired once here; they read payContext, which only showScreen sets.
     */
    public PaidByCashCashierScreen() {
        super(TsoScreen.paidByCash);

        ((UiButton)getById("btn.goHome")).addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                navigator.navigateHome();
            }
        });
        btnOpenCashbox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                printManager.openCashBox();
            }
        });

        // Selecting email loads the stored email into the edit label (empty when null), then shows
        // the email popup and hides the phone popup so that only one popup is open.
        labelEmailReceiptAction = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                labelEmailReceipt.setSelected(true);
                labelPhoneReceipt.setSelected(false);
                editEReceipt.setText(payContext.getReceiptEmail() != null ? payContext.getReceiptEmail() : "");
                editEReceipt.repaint();
                navigator.showPopup("popup.askReceiptEmailOnPaid");
                navigator.hidePopup("popup.askReceiptPhoneOnPaid");
            }
        };
        labelEmailReceipt.addActionListener(labelEmailReceiptAction);

        labelPhoneReceiptAction = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                labelEmailReceipt.setSelected(false);
                labelPhoneReceipt.setSelected(true);
                editEReceipt.setText(payContext.getLoyaltyPhone() != null ? payContext.getLoyaltyPhone() : "");
                editEReceipt.repaint();
                navigator.showPopup("popup.askReceiptPhoneOnPaid");
                navigator.hidePopup("popup.askReceiptEmailOnPaid");
            }
        };
        labelPhoneReceipt.addActionListener(labelPhoneReceiptAction);

        // Tapping the edit label reopens the popup for the current mode; when phone is not
        // selected the email popup is used.
        editEReceipt.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if(labelPhoneReceipt.isSelected()) {
                    navigator.showPopup("popup.askReceiptPhoneOnPaid");
                    navigator.hidePopup("popup.askReceiptEmailOnPaid");
                } else {
                    navigator.showPopup("popup.askReceiptEmailOnPaid");
                    navigator.hidePopup("popup.askReceiptPhoneOnPaid");
                }
            }
        });

        // The phone popup gets a keypad helper and the email popup an English keyboard helper;
        // neither instance is kept in a field.
        popupPhone = (TsoPanel) navigator.getPopup("popup.askReceiptPhoneOnPaid");
        new KeypadHelper(this, popupPhone);

        popupEmail = (TsoPanel) navigator.getPopup("popup.askReceiptEmailOnPaid");
        new KeyboardHelper(this, popupEmail, "en", false);

        ((UiButton)popupPhone.getById("btn.erase")).addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                editEReceipt.setText("");
                editEReceipt.repaint();
                updateContextReceipt();
            }
        });
        ((UiButton)popupPhone.getById("btn.set")).addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                navigator.hidePopup("popup.askReceiptPhoneOnPaid");
            }
        });
        ((UiButton)popupEmail.getById("btn.erase")).addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                editEReceipt.setText("");
                editEReceipt.repaint();
                updateContextReceipt();
            }
        });
        ((UiButton)popupEmail.getById("btn.set")).addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                navigator.hidePopup("popup.askReceiptEmailOnPaid");
            }
        });

        btnScrollReceiptUp.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                scrollerReceipt.scrollLess();
            }
        });
        btnScrollReceiptDown.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                scrollerReceipt.scrollMore();
            }
        });

        // Using the change opens the pays catalog with a fresh, empty context.
        btnUseChange.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                navigator.navigateTo(TsoScreen.paysCatalog, new PaysScreenContext());
            }
        });

        btnSendReceipt.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                sendReceipt();
            }
        });
    }

    @Override
    public CashPaidContext getCurrentContext() {
        // Returns null instead of the stored context.
        return null;
    }

    @Override
    public void showScreen(CashPaidContext context) {
        super.showScreen(context);
        this.context = context;
        payContext = context.getPaymentContext();

        // Show the screen: change, summ, etc
        labelOrderPaid.setText(context.getOrderNumber());

        // The currency format uses the default locale with the payment's currency; for example,
        // accepted 1000 and total 750 give a change of 250 in that currency.
        NumberFormat fmt = NumberFormat.getCurrencyInstance();
        fmt.setCurrency(context.getPaymentContext().getCurrency());
        BigDecimal change = context.getAcceptedCash().subtract(context.getIssueAmount());
        labelChange.setText(fmt.format(change));
        labelTotal.setText(fmt.format(context.getIssueAmount()));
        labelAccepted.setText(fmt.format(context.getAcceptedCash()));

        // Choose email or phone to send receipt
        btnUseChange.setVisible(contentManager.hasAnyProviders());
        // Email mode is chosen only when there is no loyalty phone but an email exists; every
        // other case, including both set or both null, selects phone mode and shows the phone or
        // an empty string.
        if(context.getPaymentContext().getLoyaltyPhone() == null && context.getPaymentContext().getReceiptEmail() != null) {
            labelPhoneReceipt.setSelected(false);
            labelEmailReceipt.setSelected(true);
            editEReceipt.setText(context.getPaymentContext().getReceiptEmail());
        } else {
            labelPhoneReceipt.setSelected(true);
            labelEmailReceipt.setSelected(false);
            editEReceipt.setText(context.getPaymentContext().getLoyaltyPhone() == null
                    ? "" : context.getPaymentContext().getLoyaltyPhone());
        }

        // Print receipt
        Map<String, String> fields = new HashMap<>();
        // One fields map feeds both the printer and the on-screen image; alcohol fields are added
        // only for orders that contain alcohol.
        paysManager.fillPaymentContextFields(context, fields);
        if(context.hasAlcohol()) {
            alcoManager.fillAlcoholFields(context, fields);
        }
        // In fiscal mode the label shows a printing caption until the listener responds. The
        // payment type is card when the method equals the credit pay method, otherwise cash. The
        // error callback updates the label through invokeLater so the change runs on the Swing
        // event thread.
        if(printManager.isInFiscalMode()) {
            labelReceipt.setText(TextResources.getString("captions.printing_receipt"));
            labelReceipt.setImageIcon(null);

            printManager.printReceipt(context.getAcceptedCash(),
                    context.getMethod().equals(paysManager.getCreditPayMethod())
                    ? FiscalPrinter.PaymentType.card : FiscalPrinter.PaymentType.cash,
                    paysManager.createFiscalReceipt(context),
                    fields,
                    new PrintManager.ReceiptListener<PrintManager.ReceiptResult>() {
                        @Override
                        public void success(PrintManager.ReceiptResult result) {
                            fiscalReceiptPrinted(context, fields, result);
                        }

                        @Override
                        public void error(PrintException exception) {
                            SwingUtilities.invokeLater(() -> {
                                labelReceipt.setImageIcon(null);
                                labelReceipt.setText(TextResources.getString("captions.error"));
                                labelReceipt.repaint();
                            });
                        }
                    });
        } else {
            // In non-fiscal mode the same document is printed and then drawn on screen straight
            // away.
            printManager.printDocument("order.issued", fields);
            showScreenReceipt(fields);
        }

        // Scroll receipt to top
        ((BaseScrollablePanel)getById("scrollerReceipt")).setScrollPosition(0);
        revalidateRecursive();
    }

    @Override
    public void onTabPressed(boolean shift) {
        // Swap focus
        super.onTabPressed(shift);
    }

    @Override
    protected void doDefaultEnterOperation() {
    }

    /**
     * Moving focus onto either label switches mode and loads that stored value, as a click does,
     * but opens no popup.
     */
    @Override
    protected void changeFocus(UiComponent newFocus) {
        super.changeFocus(newFocus);
        if(newFocus == labelEmailReceipt) {
            labelEmailReceipt.setSelected(true);
            labelPhoneReceipt.setSelected(false);
            editEReceipt.setText(payContext.getReceiptEmail() == null ? "" : payContext.getReceiptEmail());
            editEReceipt.repaint();
        } else if(newFocus == labelPhoneReceipt) {
            labelEmailReceipt.setSelected(false);
            labelPhoneReceipt.setSelected(true);
            editEReceipt.setText(payContext.getLoyaltyPhone() == null ? "" : payContext.getLoyaltyPhone());
            editEReceipt.repaint();
        }
    }

    /**
     * Reports a printed fiscal receipt against the order currently shown.
     */
    protected void fiscalReceiptPrinted(Map<String, String> fields, PrintManager.ReceiptResult result)
    {
        fiscalReceiptPrinted(context, fields, result);
    }

    /**
     * Adds the fiscal document number and sign to the fields before createFNSUrl, which receives
     * the same map. Drawing runs on the event thread and is skipped if the screen has since been
     * shown for another order (identity check). The fiscal data is stored under orderContext's
     * number whether or not the screen moved on.
     */
    private void fiscalReceiptPrinted(CashPaidContext orderContext, Map<String, String> fields, PrintManager.ReceiptResult result)
    {
        fields.put("kkm.fd", result.getFiscalDocument());
        fields.put("kkm.fpd", result.getFiscalSign());
        paysManager.createFNSUrl(fields);

        SwingUtilities.invokeLater(() -> {
            if(orderContext == context) {
                showScreenReceipt(fields);
            }
        });

        // Store fiscal data for the order
        paysManager.setOrderKKMFields(orderContext.getOrderNumber(), result.getReceiptNumber(), result.getFiscalDocument(), result.getFiscalSign());
    }

    @Override
    public void leaveScreen() {
        // The order is committed before any e-receipt is sent.
        paysManager.commitOrder(context.getOrderNumber());
        sendReceipts();
        super.leaveScreen();
    }

    /**
     * Sends to each target that is non-null and non-empty, so both are sent when both are set.
     */
    private void sendReceipts() {
        if(payContext.getReceiptEmail() != null && !payContext.getReceiptEmail().isEmpty()) {
            paysManager.sendEReceiptToEmail(context.getOrderNumber(), payContext.getReceiptEmail());
        }
        if(payContext.getLoyaltyPhone() != null && !payContext.getLoyaltyPhone().isEmpty()) {
            paysManager.sendEReceiptToPhone(context.getOrderNumber(), payContext.getLoyaltyPhone());
        }
    }

    private void showScreenReceipt(Map<String, String> fields)
    {
        // Renders the order.issued document into an image stream; on PrintException an error
        // caption replaces the image.
        PopupPrinter.ImageStream imageStream = new PopupPrinter.ImageStream(12, 350);
        try {
            printManager.streamDocument("order.issued", fields, imageStream);
            labelReceipt.setText(null);
            labelReceipt.setImageIcon(imageStream.getReceipt());
        } catch(PrintException e) {
            labelReceipt.setText(TextResources.getString("captions.error"));
            labelReceipt.setImageIcon(null);
        }
        labelReceipt.revalidate();
    }

    /**
     * All four header flags return false on this screen.
     */
    @Override
    protected boolean isBasketActive() {
        return false;
    }

    @Override
    protected boolean isSearchActive() {
        return false;
    }

    @Override
    protected boolean isWalletActive() {
        return false;
    }

    @Override
    protected boolean isBellActive() {
        return false;
    }

    /**
     * Each typed character is appended and written to the context immediately, so no separate
     * confirm step is needed.
     */
    @Override
    public void onCharacterTyped(char ch) {
        editEReceipt.setText(editEReceipt.getText() + ch);
        editEReceipt.repaint();
        updateContextReceipt();
    }

    /**
     * On empty text nothing changes, and the context is not touched.
     */
    @Override
    public void onBackspace() {
        String t = editEReceipt.getText();
        if(t.length() > 0) {
            t = t.substring(0, t.length() - 1);
            editEReceipt.setText(t);
            updateContextReceipt();
            editEReceipt.repaint();
        }
    }

    @Override
    public void onEnterPressed() {
       super.onEnterPressed();
    }

    /**
     * Escape closes the phone popup first, then the email popup, and navigates home only when
     * neither is visible.
     */
    @Override
    public void onEscapePressed() {
        if(popupPhone.isVisible()) {
            navigator.hidePopup("popup.askReceiptPhoneOnPaid");
        } else if(popupEmail.isVisible()) {
            navigator.hidePopup("popup.askReceiptEmailOnPaid");
        } else {
            navigator.navigateHome();
        }
    }

    /**
     * Writes the edit text to the field of the selected mode, turning empty text into null so the
     * send paths skip it; with neither label selected nothing is written.
     */
    private void updateContextReceipt() {
        if(labelEmailReceipt.isSelected()) {
            payContext.setReceiptEmail(editEReceipt.getText().isEmpty() ? null : editEReceipt.getText());
        } else if(labelPhoneReceipt.isSelected()) {
            payContext.setLoyaltyPhone(editEReceipt.getText().isEmpty() ? null : editEReceipt.getText());
        }
    }

    /**
     * Needs at least one non-blank target: with the email set to " " and the phone null, only the
     * error box appears. After a send, both targets and the edit text are cleared, so the
     * sendReceipts call in leaveScreen finds nothing to send again.
     */
    private void sendReceipt() {
        // Send receipt via phone or email
        if((payContext.getReceiptEmail() != null && !payContext.getReceiptEmail().trim().isEmpty())
                || (payContext.getLoyaltyPhone() != null && !payContext.getLoyaltyPhone().trim().isEmpty())) {
            sendReceipts();
            MessageBox.show("", TextResources.getString("msg.receipt_send"), BoxButton.ok);
            editEReceipt.setText("");
            editEReceipt.repaint();
            payContext.setLoyaltyPhone(null);
            payContext.setReceiptEmail(null);
        } else {
            MessageBox.show(TextResources.getString("captions.error"),
                    TextResources.getString("msg.neither_phone_nor_email"), BoxButton.ok);
        }
    }
}
