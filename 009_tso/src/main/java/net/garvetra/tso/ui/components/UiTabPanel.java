/*
 * Wires tab buttons found by id "<id>.tab.N" to panes found by id "<id>.pane.N", counting buttons
 * from 1 until a lookup fails. Every button shares one listener that shows only the pane matching
 * its number.
 */
package net.garvetra.tso.ui.components;

import java.awt.event.ActionListener;

import javax.swing.JComponent;

import net.garvetra.tso.UiSchemeErrorException;
import net.garvetra.tso.config.jaxb.ui.XmlTabs;

public class UiTabPanel extends TsoPanel {
    private static final long serialVersionUID = 1L;
    private int nTotalTabs = 0;

    public UiTabPanel(XmlTabs scheme) {
        super(scheme);

        // The button's action command holds its tab number, so a single listener serves all
        // buttons; command "2" shows pane 2 and hides every other pane.
        ActionListener listener = event -> {
            int n = Integer.parseInt(event.getActionCommand());
            for ( int tab = 1; tab<=getTotalTabs(); tab++) {
                JComponent pane = getById(getId() + ".pane." + tab);
                pane.setVisible(tab == n);
            }
        };
        
        // tabs are numbered from 1; the first missing tab button ends the search
        for ( int i=1;;i++) {

            // A failing getById is the loop's only exit; by then the tab count is final, so pane 1
            // alone is made visible.
            try {
                UiToggleButton btn = (UiToggleButton) getById(getId() + ".tab." +i);
                btn.setActionCommand(Integer.toString(i));
                btn.addActionListener(listener);

                setTotalTabs(getTotalTabs()+1);
                
                // Selecting only button 1 matches pane 1 being the one left visible.
                if (i==1) {
                    btn.setSelected(true);
                }

            } catch(UiSchemeErrorException e ) {

                for ( int tab = 1; tab<=getTotalTabs(); tab++) {
                    JComponent pane = getById(getId() + ".pane." + tab);
                    pane.setVisible(tab == 1);
                }

                return;
            }
        }

    }

    /**
     * A value of n outside 1 to getTotalTabs hides every pane before the button lookup.
     */
    public void selectTab(int n) {
        for ( int i=1; i<=getTotalTabs(); i++) {
            JComponent c = getById(getId()+".pane."+i);
            c.setVisible(i==n);
        }
        UiToggleButton btn = (UiToggleButton) getById(getId()+".tab."+n);
        btn.setSelected(true);
    }

    public int getTotalTabs() {
        return nTotalTabs;
    }

    public void setTotalTabs(int nTotalTabs) {
        this.nTotalTabs = nTotalTabs;
    }
}
