/*
 * Offers one cloned component per VendingCellStatus constant, with no per-item preparation or
 * state update.
 */
package net.garvetra.tso.ui.screens.models;

import net.garvetra.tso.dto.VendingCellStatus;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.model.ComponentsCloningModel;
import net.garvetra.tso.ui.model.DefaultUiModel;

public class CellStatusModel extends DefaultUiModel implements ComponentsCloningModel {

    @Override
    public int getCloneCount() {
        // The count follows the enum, so each added constant adds a clone.
        return VendingCellStatus.values().length;
    }

    @Override
    public void prepareComponent(int n, UiComponent component) {
        
    }

    @Override
    public void updateComponentState(int n, UiComponent component) {
        
    }

}
