/*
 * Shows a popup explaining cashback bonuses, with one line each for new and regular customers. A
 * line shows only when LoyaltyManager returns a loyalty for that customer type. A click anywhere
 * on the panel closes it with a null result.
 */
package net.garvetra.tso.ui.screens.dialogs;

import java.awt.Color;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.core.LoyaltyManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.ui.components.MouseInterceptor;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiPopupBox;
import net.garvetra.tso.ui.utils.UiUtils;

public class CashBackInfoDialog extends UiPopupBox<Void> implements MouseInterceptor {

    static LoyaltyManager loyaltyMan = Main.findService(LoyaltyManager.class);

    public CashBackInfoDialog() {
        super( UiResources.getPanel("popup.info.about.cashback"), 15);
        // Black at alpha 80 of 255 dims what lies behind the popup without hiding it.
        panel.setBackground( new Color( 0, 0,0, 80));

        UiLabel labelNewBonus = (UiLabel) panel.getById("label.for.new");
        // The new-customer bonus value is filled into its caption only when a new-customer loyalty
        // exists; otherwise the label is hidden.
        if (loyaltyMan.getNewCustomerLoyalty() != null) {
            labelNewBonus.setText(TextResources.getString("captions.cashback.for.new",
                    loyaltyMan.getNewCustomerBonus()));
            labelNewBonus.setVisible(true);
        } else
            labelNewBonus.setVisible( false);

        UiLabel labelRegularBonus = (UiLabel) panel.getById("label.for.regular");
        if (loyaltyMan.getCustomerLoyalty() != null) {
            labelRegularBonus.setText(TextResources.getString("captions.cashback.for.regular",
                    loyaltyMan.getRegularCustomerBonus()));
            labelRegularBonus.setVisible( true);
        } else
            labelRegularBonus.setVisible( false);

        UiUtils.setActionForControls( panel, e -> endModal(null), "");
    }
}
