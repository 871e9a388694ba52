/*
 * Switches between numbered panes using numbered toggle buttons found by id. The constructor
 * probes the button ids tab 1, 2 and so on until the lookup throws. Each button gets a shared
 * listener that shows only the pane whose number is the button's action command, and the first tab
 * starts selected and visible. selectTab does the same from code.
 */
package net.garvetra.tso.ui.components;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

import net.garvetra.tso.UiSchemeErrorException;
import net.garvetra.tso.config.jaxb.ui.XmlTabs;

/**
 * The panel that manages its tab groups with toggle buttons
 * */
public class UiTabPanel extends TsoPanel {
    /**
     * Count of buttons found; panes 1 to this count are the ones shown and hidden.
     */
    private int nTotalTabs = 0;
    public UiTabPanel(XmlTabs scheme) {
        super(scheme);
        ActionListener listener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                int n = Integer.parseInt(e.getActionCommand());
                for (int i = 1; i <= nTotalTabs; ++i) {
                    JComponent c = getById(getId()+".pane."+i);
                    c.setVisible(i == n);
                }
            }
        };
        // Stops at the first missing number, so tabs past a gap in the numbering are never wired.
        for (int i=1; ;++i) {
            try {
                UiToggleButton btn = (UiToggleButton) getById(getId() + ".tab." + i);
                btn.setActionCommand(Integer.toString(i));
                btn.addActionListener(listener);
                nTotalTabs++;
                if (i == 1) btn.setSelected(true);
            } catch (UiSchemeErrorException e) {
                // No more tabs or incorrect scheme
                break;
            }
        }
        for (int i = 1; i <= nTotalTabs; ++i) {
            JComponent c = getById(getId()+".pane."+i);
            c.setVisible(i == 1);
        }
    }

    public void selectTab(int n){
        for (int i = 1; i <= nTotalTabs; ++i) {
            JComponent c = getById(getId()+".pane."+i);
            c.setVisible(i == n);
        }
        UiToggleButton btn = (UiToggleButton) getById(getId() + ".tab." + n);
        btn.setSelected(true);
    }
}
