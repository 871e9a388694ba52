/*
 * Adapts the trust-plus mini-market screen to the small layout. Its panel-view setup is replaced
 * by one that only gives the return-to-catalog button an opaque, painted rounded border.
 */
package net.garvetra.tso.ui.screens.rpi.small;

import java.awt.Color;

import net.garvetra.tso.ui.annotations.UiTsoPanel;
import net.garvetra.tso.ui.screens.MiniMarketTrustPlusScreen;
import net.garvetra.tso.ui.utils.CustomBordersFactory;

@UiTsoPanel("screen.minimarket.trust.plus")
public class RPISmallMiniMarketTrustPlusScreen extends MiniMarketTrustPlusScreen {


    @Override
    public void initPanelView() {
        btnReturnCatalog.setOpaque(true);
        btnReturnCatalog.setBorderPainted(true);
        btnReturnCatalog.setBorder(CustomBordersFactory
                .createRoundBorder(Color.decode("#F2F2F2"), 15, 1));

    }
}
