/*
 * Adapts the trust mini-market screen to the small layout. Screen setup is replaced by styling the
 * return-to-catalog button with an opaque, painted rounded border, and search is reported as
 * inactive.
 */
package net.garvetra.tso.ui.screens.rpi.small;

import java.awt.Color;

import net.garvetra.tso.ui.annotations.UiTsoPanel;
import net.garvetra.tso.ui.screens.MiniMarketTrustScreen;
import net.garvetra.tso.ui.utils.CustomBordersFactory;

@UiTsoPanel("screen.minimarket.trust")
public class RPISmallMiniMarketTrustScreen extends MiniMarketTrustScreen {

    @Override
    public void initScreen() {
        btnReturnCatalog.setOpaque(true);
        btnReturnCatalog.setBorderPainted(true);
        btnReturnCatalog.setBorder(CustomBordersFactory
                .createRoundBorder(Color.decode("#F2F2F2"), 15, 1));
    }

    @Override
    public boolean isSearchActive() {
        return false;
    }
}
