/*
 * A panel that treats children with ids "<panel id>.card.N", numbered from 1, as cards and shows
 * one at a time. The constructor counts cards until getById throws UiSchemeErrorException, then
 * shows only card 1. showCard(int) and getCard use the same numbering; showCard(UiComponent)
 * instead walks the direct children by identity.
 */
package net.garvetra.tso.ui.components;

import java.awt.Component;

import javax.swing.JComponent;

import net.garvetra.tso.UiSchemeErrorException;
import net.garvetra.tso.config.jaxb.ui.XmlPanel;

public class UiCardPanel extends TsoPanel {
    private static final long serialVersionUID = 1L;

    /**
     * Set once in the constructor; a gap in the numbering ends the count, so later cards are not
     * counted.
     */
    private int nTotalCards = 0;

    public UiCardPanel(XmlPanel scheme) {
        super(scheme);

        // Counts cards until lookup of the next one fails, then shows only the first
        try {
            for (int i = 1;; i++) {
                getById(getId() + ".card." + i);
                nTotalCards++;
            }
        } catch (UiSchemeErrorException e) {
            for (int i = 1; i <= nTotalCards; i++) {
                JComponent c = getById(getId() + ".card." + i);
                c.setVisible(i == 1);
            }
        }
    }

    /**
     * Compares by reference and hides every other direct child, including children that are not
     * numbered cards.
     */
    public void showCard(UiComponent currentPanel) {
        for (int i = 0; i < getComponentCount(); i++) {
            Component c = getComponent(i);
            c.setVisible(currentPanel == c);
        }
    }

    /**
     * An n outside 1..nTotalCards hides all cards.
     */
    public void showCard(int n) {
        for (int i = 1; i <= nTotalCards; i++) {
            JComponent c = getById(getId() + ".card." + i);
            c.setVisible(i == n);
        }
    }

    public JComponent getCard(int n) {
        return getById(getId() + ".card." + n);
    }
}
