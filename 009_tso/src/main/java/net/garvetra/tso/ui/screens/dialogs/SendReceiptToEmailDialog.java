/*
 * Popup where the customer types a contact address on an on-screen English keyboard to get an
 * electronic receipt for orderNumber. Send or Enter swaps the input panel for a confirmation panel
 * and schedules the real send three minutes later on a background thread. An empty field only
 * shows the warning, and both close controls end the dialog with true.
 */
package net.garvetra.tso.ui.screens.dialogs;

import java.awt.Color;
import java.awt.EventQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.core.PaysManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiPopupBox;
import net.garvetra.tso.ui.components.UiTextField;
import net.garvetra.tso.ui.events.KeyboardListener;
import net.garvetra.tso.ui.screens.KeyboardHelper;

public class SendReceiptToEmailDialog extends UiPopupBox<Boolean> implements KeyboardListener {

    UiTextField inputContactData;
    UiLabel labelWarning;
    UiLabel labelHeader;
    UiButton btnClose;
    UiButton btnSend;
    TsoPanel panelTypeContact;
    TsoPanel panelSentReceipt;

    /**
     * Resolved once when the class loads and shared by all instances.
     */
    private static PaysManager paysManager = Main.findService(PaysManager.class);

    String orderNumber;

    public SendReceiptToEmailDialog(String orderNumber) {
	super(UiResources.getPanel("dialog.send.receipt.to.client"), 30);
	this.orderNumber = orderNumber;
	panel.setBackground(new Color(0, 0, 0, 80));
	new KeyboardHelper(this, (TsoPanel) panel.getById("screen.keyboard"), "en", true);

	UiLabel label = (UiLabel) panel.getById("label.close");
	label.addActionListener(e -> endModal(true));

	panelTypeContact = (TsoPanel) panel.getById("panel.type.contact");
	panelSentReceipt = (TsoPanel) panel.getById("panel.sent.receipt");
	labelHeader = (UiLabel) panel.getById("label.header");
	btnClose = (UiButton) panel.getById("btn.close");

	btnClose.addActionListener(e -> endModal(true));
	btnSend = (UiButton) panel.getById("btn.send");
	btnSend.addActionListener(e -> processReceipt());

	inputContactData = (UiTextField) panel.getById("input.contact.data");
	inputContactData.addActionListener(e -> {
	    inputContactData.setSelected(true);
	});

	labelWarning = (UiLabel) panel.getById("label.promo.warning");
    }

    private void processReceipt() {
	if (!inputContactData.getText().isEmpty()) {
	    // A new single-thread scheduler is made for each send; shutdown stops new tasks, while the
	    // delayed send still runs under the executor's default shutdown policy.
	    ScheduledExecutorService sendExecutor = Executors.newSingleThreadScheduledExecutor();
	    sendExecutor.schedule(() -> {
		// The address is read when the task runs, three minutes later, so text typed in the
		// meantime is what gets used.
		sendReceipts(orderNumber, inputContactData.getText());
	    }, 3l, TimeUnit.MINUTES);
	    sendExecutor.shutdown();
	    panelTypeContact.setVisible(false);
	    panelSentReceipt.setVisible(true);
	    labelHeader.setText(TextResources.getString("captions.sent.receipt"));
	} else {
	    labelWarning.setVisible(true);
	}
    }

    /**
     * Skips the send when either argument is null; after the send, the field is cleared on the
     * event dispatch thread because this runs on the scheduler thread.
     */
    private void sendReceipts(String orderNumber, String email) {
	if (orderNumber == null || email == null)
	    return;
	paysManager.sendEReceiptToEmail(orderNumber, email);
	EventQueue.invokeLater(() -> {
	    inputContactData.setText("");
	    inputContactData.repaint();
	});
    }

    @Override
    public void onBackspace() {
	String t = inputContactData.getText();
	if (t.length() > 0) {
	    inputContactData.setText(t.substring(0, t.length() - 1));
	    inputContactData.repaint();
	}
	activity();
    }

    @Override
    public void onCharacterTyped(char ch) {
	inputContactData.setText(inputContactData.getText() + ch);
	inputContactData.repaint();
	activity();
    }

    @Override
    public void onEnterPressed() {
	// Each Enter with text schedules another send.
	processReceipt();
	activity();
    }

}
