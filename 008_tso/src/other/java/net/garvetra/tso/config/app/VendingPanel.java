/*
 * Sets up the vending page through the generic device panel and keeps the shared vending flag in
 * step with its use checkbox. Turning vending on while a basket scenario is active shows an error
 * and turns both back off.
 */
package net.garvetra.tso.config.app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

import net.garvetra.tso.config.jaxb.main.XmlConfiguration;
import net.garvetra.tso.config.jaxb.main.XmlVendingConfig;

public class VendingPanel extends BaseDevicePanel<XmlVendingConfig> {
    public VendingPanel(XmlConfiguration config) {
        super("titles.vending", config, XmlVendingConfig.class);
        // Copies the initial checkbox state into the shared flag before any click happens.
        GlobalData.setVending(checkUse.isSelected());
        checkUse.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                GlobalData.setVending(checkUse.isSelected());
                if (checkUse.isSelected() && GlobalData.isBasketScenario()) {
                    JOptionPane.showMessageDialog(Configurator.frame, 
                        Configurator.getString("msg.vending_basket_error"), 
                        Configurator.getString("titles.error"), JOptionPane.ERROR_MESSAGE);
                    // Both are cleared because the flag was already set true just above.
                    checkUse.setSelected(false);
                    GlobalData.setVending(false);
                }
            }
        });
    }
    @Override
    protected String getPackageName() {
        return "net.garvetra.tso.hw.vending.drivers";
    }

    @Override
    protected String getConfigPrefix() {
        return "vending";
    }
    
    @Override
    protected String getUseItCaption() {
        return Configurator.getString("captions.use_vending");
    }
}
