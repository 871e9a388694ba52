/*
 * Modal popup showing an item's QR code in a white-filled inner panel over a translucent backdrop;
 * the close button and Escape both end it with null.
 */
package net.garvetra.tso.ui.screens.dialogs;

import java.awt.Color;

import net.garvetra.tso.UiResources;
import net.garvetra.tso.config.jaxb.ui.XmlPanel;
import net.garvetra.tso.core.Models;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiPopupBox;
import net.garvetra.tso.ui.events.EscapeKeyListener;
import net.garvetra.tso.ui.screens.models.ShopItemModel;
import net.garvetra.tso.ui.utils.CustomBordersFactory;

public class QRCodePopupDlg extends UiPopupBox<Void> implements EscapeKeyListener {

    private static final long serialVersionUID = 1L;

    protected QRCodePopupDlg(XmlPanel scheme, int autocloseSeconds) {
        super(scheme, autocloseSeconds);
        
        panel.setBackground(new Color(0, 0, 0, 85));
        
        panel.getById("panel.inner").setBorder(CustomBordersFactory.createFillBackground(Color.white, true));
        
        ((UiButton)panel.getById("btn.close")).addActionListener((e)->{
            endModal(null);
        });

    }

    public QRCodePopupDlg() {
        this(UiResources.getPanel("popup.itemQRCode"), 0);
        
        // The shared QR code model gets size 400 each time this popup is built, and other views
        // reading that model see the same value.
        Models.findModel(ShopItemModel.ShopItemQRCodeModel.class).size = 400;
    }

    @Override
    public void onEscapePressed() {
	endModal(null);
    }    
    
}
