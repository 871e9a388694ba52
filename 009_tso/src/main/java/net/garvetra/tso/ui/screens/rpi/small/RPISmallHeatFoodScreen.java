/*
 * Adapts the heat-food screen to the small layout by giving its return and heat buttons the same
 * opaque, painted rounded border.
 */
package net.garvetra.tso.ui.screens.rpi.small;

import java.awt.Color;

import net.garvetra.tso.ui.annotations.UiTsoPanel;
import net.garvetra.tso.ui.screens.HeatFoodScreen;
import net.garvetra.tso.ui.utils.CustomBordersFactory;

@UiTsoPanel("screen.heat.food")
public class RPISmallHeatFoodScreen extends HeatFoodScreen {

    public RPISmallHeatFoodScreen() {
        btnReturn.setOpaque(true);
        btnReturn.setBorderPainted(true);
        btnReturn.setBorder(CustomBordersFactory
                .createRoundBorder(Color.decode("#F2F2F2"), 15, 1));

        btnHeatItem.setOpaque(true);
        btnHeatItem.setBorderPainted(true);
        btnHeatItem.setBorder(CustomBordersFactory
                .createRoundBorder(Color.decode("#F2F2F2"), 15, 1));
    }

    /**
     * Overridden with an empty body, so the inherited panel setup does not run for this layout.
     */
    @Override
    public void initPanels() {
    }
}
