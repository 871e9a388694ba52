/*
 * Shows a buyer menu popup over a lightly tinted backdrop. Clicking the backdrop or the back
 * label, or pressing Escape, ends it with a null result. Clicking the buyer info panel, photo or
 * name navigates home. getInstance builds it once from the popup.buyerMenu scheme with 0 autoclose
 * seconds and returns that same dialog afterwards.
 */
package net.garvetra.tso.ui.screens.dialogs;

import java.awt.Color;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.config.jaxb.ui.XmlPanel;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiPopupBox;
import net.garvetra.tso.ui.events.EscapeKeyListener;

public class BuyerMenuDialog extends UiPopupBox<Void> implements EscapeKeyListener {
    private static final String BUYER_NAME = "buyer.name";
    private static final String BUYER_PHOTO = "buyer.photo";
    private static final String BUYER_INFO = "buyer.info";
    private static final String BUYER_BACK = "buyer.back";
    private static final long serialVersionUID = 1L;

    /**
     * Resolved once per instance, when the dialog is constructed.
     */
    private ScreenNavigator navi = Main.findService(ScreenNavigator.class);

    public BuyerMenuDialog(XmlPanel scheme, int autocloseSeconds) {
        super(scheme, autocloseSeconds);

        panel.setBackground(new Color(0, 0, 0, 20));
        panel.addClickListener(e -> endModal(null));
        UiLabel btnBack = (UiLabel)panel.getById(BUYER_BACK);
        btnBack.addActionListener(e -> endModal(null));
        TsoPanel buyerInfo = (TsoPanel)panel.getById(BUYER_INFO);
        // These three handlers call only navigateHome; they do not end the modal themselves.
        buyerInfo.addClickListener(e -> navi.navigateHome());
        UiLabel photo = (UiLabel)panel.getById(BUYER_PHOTO);
        photo.addActionListener(e -> navi.navigateHome());
        UiLabel name = (UiLabel)panel.getById(BUYER_NAME);
        name.addActionListener(e -> navi.navigateHome());
    }

    private static BuyerMenuDialog instance;

    /**
     * Made on the first call, then the same dialog is shown again.
     */
    public static BuyerMenuDialog getInstance() {
        if (instance == null)
            instance = new BuyerMenuDialog();
        return instance;
    }

    public BuyerMenuDialog() {
        this(UiResources.getPanel("popup.buyerMenu"), 0);
    }

    @Override
    public void onEscapePressed() {
        endModal(null);
    }
}
