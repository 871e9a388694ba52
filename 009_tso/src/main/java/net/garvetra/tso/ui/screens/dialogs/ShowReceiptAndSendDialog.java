/*
 * Shows the finished sale's receipt image in a dimmed modal popup. For receipt type 1, a refund
 * receipt rendered by the print manager is joined to that image. The constructor wires the close
 * label and the send button, then builds the image at once, before showModal runs. Both actions
 * end the modal with false, and sending then opens the email dialog for the order.
 */
package net.garvetra.tso.ui.screens.dialogs;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Map;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.hw.print.PrintException;
import net.garvetra.tso.hw.print.PrintManager;
import net.garvetra.tso.hw.print.drivers.PopupPrinter;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiPopupBox;
import net.garvetra.tso.ui.screens.context.CashPaidContext;
import net.garvetra.tso.ui.utils.UiUtils;

public class ShowReceiptAndSendDialog extends UiPopupBox<Boolean> {
    protected PrintManager printManager = Main.findService(PrintManager.class);
    UiLabel labelReceipt;
    CashPaidContext.CashPaidSuccessDoneContext context;
    public ShowReceiptAndSendDialog(CashPaidContext.CashPaidSuccessDoneContext context, Map<String, String> fields,
                                    int receiptType) {
        super(UiResources.getPanel("dialog.show.receipt.and.send"), 30);
        this.context = context;
        // Alpha 80 of 255 leaves the screen behind the popup visible but dimmed.
        panel.setBackground(new Color(0, 0, 0, 80));
        UiLabel labelClose = (UiLabel)panel.getById("label.close");
        labelReceipt = ((UiLabel)panel.getById("label.receipt"));
        UiButton bntSendReceipt = (UiButton) panel.getById("btn.send.receipt");

        labelClose.addActionListener(e -> endModal(false));
        bntSendReceipt.addActionListener(e -> {
            endModal(false);
            new SendReceiptToEmailDialog(context.getOrderNumber()).show();
        });

        // This placeholder text is replaced at once by showScreenReceipt, which sets the sale
        // image and clears the text.
        labelReceipt.setText(TextResources.getString("captions.printing_receipt"));
        labelReceipt.setImageIcon(null);
        showScreenReceipt( fields, receiptType);
    }

    @Override
    public Boolean showModal() {
        return super.showModal();
    }

    private void showScreenReceipt(Map<String, String> fields, int receiptType){
        PopupPrinter.ImageStream imageStream = new PopupPrinter.ImageStream(12, 350);
        labelReceipt.setImageIcon(context.getSuccessSaleReceipt());
        labelReceipt.setText(null);
        // Receipt type 1: append the refund receipt below the sale receipt
        if(receiptType == 1){
            BufferedImage saleReceipt = labelReceipt.getImageIcon();
            try {
                // Renders the refund document from fields into imageStream rather than a printer;
                // on PrintException the label shows an error caption and loses the sale image too.
                printManager.streamDocument("order.refund", fields, imageStream);
                labelReceipt.setImageIcon( UiUtils.appendImage(imageStream.getReceipt(), saleReceipt, Color.white) );
                labelReceipt.setText(null);
            } catch (PrintException e) {
                labelReceipt.setText(TextResources.getString("captions.error"));
                labelReceipt.setImageIcon(null);
            }

        }

        // Forces a layout pass, since the label's image size may have changed.
        labelReceipt.revalidate();
    }

}
