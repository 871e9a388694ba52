/*
 * Soft drinks settings screen built on the generic device panel, with pump drivers and the "pump"
 * settings prefix. It adds a run mode group of four check boxes seeded from the soft drinks
 * configuration. Quick buy is enabled only while one-item mode is on, and quick buy and multi-cart
 * exclude each other: selecting one clears and disables the other. saveChanges lets the base panel
 * save first, then copies the four flags and the use-it state into the soft drinks block it reads
 * back from the configuration.
 */
package net.garvetra.tso.config.app;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.config.jaxb.main.XmlConfiguration;
import net.garvetra.tso.config.jaxb.main.XmlSoftDrinks;

public class SoftDrinksPanel extends BaseDevicePanel<XmlSoftDrinks> {
    private JCheckBox checkOnlyOneItem;
    private JCheckBox checkOneItemQuickBuy;
    private JCheckBox checkMultiCart;
    private JCheckBox checkOwnCup;    
    
    public SoftDrinksPanel(XmlConfiguration config) {
        super("titles.soft_drinks", config, XmlSoftDrinks.class);
        JPanel runModePanel = new JPanel(new MigLayout(""));
        add(runModePanel, "grow, aligny top");
        runModePanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), Configurator.getString("captions.lemonade_mode_settings")));

        checkOnlyOneItem = new JCheckBox(Configurator.getString("captions.only_one_item"));
        runModePanel.add(checkOnlyOneItem, "");
        // The listener reads checkOneItemQuickBuy, which is assigned below; it runs only on clicks
        // after construction. It toggles only the enabled state, so a quick buy selection made
        // earlier is kept.
        checkOnlyOneItem.addActionListener(e -> checkOneItemQuickBuy.setEnabled(checkOnlyOneItem.isSelected()));

        checkOneItemQuickBuy = new JCheckBox(Configurator.getString("captions.one_item_quick_buy"));
        runModePanel.add(checkOneItemQuickBuy, "wrap 5");
        checkOneItemQuickBuy.setEnabled(checkOnlyOneItem.isSelected());
        checkOneItemQuickBuy.addActionListener(e -> {
            if (checkOneItemQuickBuy.isSelected()) {
                checkMultiCart.setEnabled(false);
                checkMultiCart.setSelected(false);
            } else {
                checkMultiCart.setEnabled(true);
            }
        });

        checkMultiCart = new JCheckBox(Configurator.getString("captions.use.multicart"));
        runModePanel.add(checkMultiCart, "wrap 5");
        checkMultiCart.addActionListener(e -> {
            if (checkMultiCart.isSelected()) {
                checkOneItemQuickBuy.setEnabled(false);
                checkOneItemQuickBuy.setSelected(false);
            } else {
                checkOneItemQuickBuy.setEnabled(true);
            }
        });
                
        checkOwnCup = new JCheckBox(Configurator.getString("captions.use.own.cup"));
        runModePanel.add(checkOwnCup, "wrap 5");
        
        // Setting the selections in code fires no action listeners, so the enabled states are
        // worked out again below.
        if (config.getSoftDrinks() != null) {
            checkOnlyOneItem.setSelected(config.getSoftDrinks().isOnlyOneItem());
            checkOneItemQuickBuy.setSelected(config.getSoftDrinks().isQuickBuyProcess());
            checkMultiCart.setSelected(config.getSoftDrinks().isMultiCart());
            checkOwnCup.setSelected(config.getSoftDrinks().isUseOwnCup());
        }
        // Example: loaded with one-item and multi-cart both on, quick buy stays disabled; since
        // quick buy is then unselected, multi-cart stays enabled.
        checkOneItemQuickBuy.setEnabled(checkOnlyOneItem.isSelected() && !checkMultiCart.isSelected());
        checkMultiCart.setEnabled(!checkOneItemQuickBuy.isSelected());
    }

    @Override
    protected void saveChanges(XmlConfiguration config) throws ConfigurationException {
        super.saveChanges(config);

        // Reads back the block stored in config after the base save; the lines below need it to be
        // non-null.
        XmlSoftDrinks drinksConfig = config.getSoftDrinks(); 
        drinksConfig.setOnlyOneItem(checkOnlyOneItem.isSelected());
        drinksConfig.setQuickBuyProcess(checkOneItemQuickBuy.isSelected());
        drinksConfig.setMultiCart(checkMultiCart.isSelected());
        drinksConfig.setUseOwnCup(checkOwnCup.isSelected());
        drinksConfig.setEnabled(checkUse.isSelected());
    }
    
    @Override
    protected String getUseItCaption() {
        return Configurator.getString("captions.fill_soft_drinks");
    }
    
    @Override
    protected String getPackageName() {
        return "net.garvetra.tso.hw.pump.drivers";
    }
    
    @Override
    protected String getConfigPrefix() {
        return "pump";
    }
    
    @Override
    protected boolean isUseIt() {
        // Use-it starts as unchecked when no soft drinks block is configured.
        return config.getSoftDrinks() != null ? config.getSoftDrinks().isEnabled() : false;
    }    
}
