/*
 * Shows a popup for picking extra toppings for a basket item and ends with true when the picks are
 * kept. Add ends with true, while close and cancel end with false. A listener on the shared
 * topping model shows the buttons panel while any nested product has a positive quantity. On a
 * false end the nested products are reloaded from the shop manager, discarding the edits.
 */
package net.garvetra.tso.ui.screens.dialogs;

import net.garvetra.tso.UiResources;
import net.garvetra.tso.core.Models;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiPopupBox;
import net.garvetra.tso.ui.screens.models.basket.items.AbstractShopBasketItem;
import net.garvetra.tso.ui.utils.UiUtils;
import net.garvetra.tso.utils.BigDecimalUtils;

public class AddExtraToppingDialog extends UiPopupBox<Boolean>{

    CoffeeItemAddedDialog.TopingModel toppings = Models.findModel(CoffeeItemAddedDialog.TopingModel.class);
    AbstractShopBasketItem item = null;

    public AddExtraToppingDialog(AbstractShopBasketItem item) {
        super(UiResources.getPanel("popup.coffee.topping"), 105);
        this.item = item;
        TsoPanel panelButtons = (TsoPanel)panel.getById("panel.buttons");
        // At first the buttons show only if some nested product has isQuantityChange set, a
        // different test from the quantity check in the listener below.
        panelButtons.setVisible(item.getNestedProducts().stream().filter(nsi -> nsi.isQuantityChange).count() > 0);

        UiLabel btnAdd = (UiLabel)panel.getById("btn.add");
        btnAdd.addActionListener(e -> endModal(true));
        UiLabel btnClose = (UiLabel)panel.getById("label.close");
        btnClose.addActionListener(e -> endModal(false));
        TsoPanel panelCancel = (TsoPanel)panel.getById("panel.cancel");
        UiUtils.setActionForControls(panelCancel, e -> endModal(false), "");

        toppings.setActionListener(e -> panelButtons.setVisible(item.getNestedProducts().stream().filter(nsi -> BigDecimalUtils.isGreatThanZero(nsi.quantity)).count() > 0));
    }

    @Override
    public void endModal(Boolean result) {
        // A false result is turned into true when no nested product has a positive quantity, so
        // closing with nothing picked skips the reload.
        if (result != null && !result) {
            if(item.getNestedProducts().stream().filter(nsi -> BigDecimalUtils.isGreatThanZero(nsi.quantity)).count() == 0) {
                result = true;
            }
        }

        if (result == null || !result) {
            result = false;
            item.setNestedProducts(ShopManager.getNestedProducts(item.getShopOfferId()));
        }
        // Clearing the listener stops the shared model from calling back into this dialog after it
        // closes.
        toppings.setActionListener(null);
        super.endModal(result);
    }
}
