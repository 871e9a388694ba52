/*
 * Abstract Swing panel base for editing device settings held in a config object passed in by the
 * caller.
 */
package net.garvetra.tso.config.app;

import java.awt.LayoutManager;

import javax.swing.JPanel;

import net.garvetra.tso.ConfigurationException;

public abstract class DeviceConfigPanel extends JPanel {

    protected DeviceConfigPanel(LayoutManager lm){
        super(lm);
    }

    /**
     * Writes the panel's edits into config; signals invalid input with ConfigurationException.
     */
    public abstract void saveChanges(Object config) throws ConfigurationException;
    
    public abstract void applyDetectedSettings(Object config);
    
}
