/*
 * Shows a receipt image held in a shared model registered under the receipts list id. showReceipt
 * stores the image in the model and opens the popup only when it is not already open, using a flag
 * that is true for the duration of showModal.
 */
package net.garvetra.tso.ui.screens.dialogs;

import java.awt.image.BufferedImage;

import net.garvetra.tso.UiResources;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiPopupBox;
import net.garvetra.tso.ui.events.EscapeKeyListener;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.model.UiPictureModel;

public class ReceiptPopup extends UiPopupBox<Void> implements EscapeKeyListener {
    private static final long serialVersionUID = 1L;

    private static final String RECEIPTS_LIST = "receipts.list";

    private static final String POPUP_RECEIPTS = "popup.receipts";

    private static final String BTN_CLOSE = "btn.close";

    private ReceiptsModel model;

    /**
     * True only while super.showModal() runs; the finally block clears it even if that call
     * throws.
     */
    private boolean nowVisible = false;

    public static class ReceiptsModel extends DefaultUiModel implements UiPictureModel {
        /**
         * Null until the first setImage call.
         */
        private BufferedImage receipt = null;

        public void setImage( BufferedImage receipt ) {
            this.receipt = receipt;
            // Fires CHANGED_DATA so components bound to this model can refresh to the new image.
            fireModelChanged( ModelChangedEvent.CHANGED_DATA );
        }

        @Override
        public BufferedImage getPicture() {
            return receipt;
        }
    }

    public ReceiptPopup() {
        super( UiResources.getPanel( POPUP_RECEIPTS ), 60 );

        // The cast requires that the model registered under this id is a ReceiptsModel.
        model = (ReceiptsModel) MainFrame.findModel( RECEIPTS_LIST );
        ((UiButton) panel.getById( BTN_CLOSE )).addActionListener( e -> onEscapePressed() );
    }

    @Override
    public Void showModal() {
        try {
            nowVisible = true;
            return super.showModal();
        } finally {
            nowVisible = false;
        }
    }

    public void showReceipt( BufferedImage receipt ) {
        model.setImage( receipt );
        // an already open popup just picks up the new image from the model
        if( !nowVisible ) {
            showModal();
        }
    }

    @Override
    public void onEscapePressed() {
        // Ends the modal loop; showModal's finally then clears nowVisible.
        endModal( null );
    }
}
