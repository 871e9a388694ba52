/*
 * Lets the user pick expiry-date item rows together with a correction reason, and returns both as
 * a ChoiceItemResult. The selection and the current reason live in two models looked up by name,
 * and the dialog reads them when Apply is pressed. The close label ends the dialog with null.
 */
package net.garvetra.tso.ui.screens.dialogs;

import java.awt.Color;
import java.util.Set;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.config.jaxb.ui.XmlPanel;
import net.garvetra.tso.core.Models;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiPopupBox;
import net.garvetra.tso.ui.screens.VendingCellScreen;

public class ChooseExpDateItemDialog extends UiPopupBox<ChooseExpDateItemDialog.ChoiceItemResult> {
    UiButton btnApply;
    VendingCellScreen.VendingCellExpDateItem itemsModel = (VendingCellScreen.VendingCellExpDateItem) Models
            .findModel("vending.exp.date.items");
    VendingCellScreen.CorrectionReasonsModel correctionReasonModel = (VendingCellScreen.CorrectionReasonsModel) Models
            .findModel("vending.correction.reasons");
    PosConfiguration config = Main.findService(PosConfiguration.class);

    protected ChooseExpDateItemDialog(XmlPanel scheme, int autocloseSeconds) {
        super(scheme, autocloseSeconds);
        panel.setBackground(new Color(0, 0, 0, 85));
        // A new dialog starts with no rows chosen, as its buttons do.
        itemsModel.getCurrentChosenItems().clear();

        ((UiLabel) panel.getById("label.close")).addActionListener(e -> {
            endModal(null);
        });

        btnApply = ((UiButton) panel.getById("btn.apply"));
        btnApply.addActionListener(e -> {
            // Without a current reason, Apply does nothing and the dialog stays open.
            if (correctionReasonModel.currentReason != null) {
                // The reason's title becomes the comment. ChoiceItemResult keeps the set it is
                // handed without copying it.
                endModal(new ChoiceItemResult(itemsModel.getCurrentChosenItems(), correctionReasonModel.currentReason.title));
            }
        });
    }

    /**
     * Uses the default expiry-items panel with an autoclose value of 30.
     */
    public ChooseExpDateItemDialog() {
        this(UiResources.getPanel("panel.expiration.date.items"), 30);
    }
    
    @Override
    public void endModal(ChoiceItemResult result) {
        System.out.println(result);
        super.endModal(result);
    }

    /**
     * The constructor always overwrites the empty default of comment, so comment holds whatever
     * title was passed, null included.
     */
    public static class ChoiceItemResult {
        public Set<Integer> items;
        public String comment = "";

        public ChoiceItemResult(Set<Integer> items, String comment) {
            this.items = items;
            this.comment = comment;
        }

        @Override
        public String toString() {
            return "ChoiceItemResult [items=" + items + ", comment=" + comment + "]";
        }
    }
}
