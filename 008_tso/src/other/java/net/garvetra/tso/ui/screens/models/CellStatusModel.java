/*
 * Declares one cloned component per VendingCellStatus constant, so the count follows the enum's
 * size. prepareComponent reads the status code and the composite panel's status and icon labels
 * for index n, and updateComponentState does nothing.
 */
package net.garvetra.tso.ui.screens.models;

import net.garvetra.tso.dto.VendingCellStatus;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiCompositePanel;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.model.ComponentsCloningModel;
import net.garvetra.tso.ui.model.DefaultUiModel;

public class CellStatusModel extends DefaultUiModel implements ComponentsCloningModel
{
    @Override
    public int getCloneCount() {
        // Index n in prepareComponent matches the constant's position in values().
        return VendingCellStatus.values().length;
    }

    @Override
    public void prepareComponent(int n, UiComponent component) {
        UiLabel label = (UiLabel) ((UiCompositePanel) component).getById("label.status");
        UiLabel icon = (UiLabel) ((UiCompositePanel) component).getById("icon.status");
        String code = VendingCellStatus.values()[n].getCode();
    }

    @Override
    public void updateComponentState(int n, UiComponent component) {
    }
}
