/*
 * Tea station settings screen built on the generic device panel, with tea drivers and the "tea"
 * settings prefix. It takes the base panel's container out of its place and puts it, together with
 * a run mode group of four check boxes, inside a vertically scrolling panel at least 800 wide. The
 * check boxes follow the same rules as the soft drinks screen: quick buy depends on one-item mode
 * and excludes multi-cart. Saving with use-it cleared stores a new, disabled tea block; otherwise
 * the base panel saves and the four flags are then written into the tea block.
 */
package net.garvetra.tso.config.app;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.config.jaxb.main.XmlConfiguration;
import net.garvetra.tso.config.jaxb.main.XmlTeaStation;

public class TeaPanel extends BaseDevicePanel<XmlTeaStation> {
    private static final long serialVersionUID = 1L;
    private JCheckBox checkOnlyOneItem;
    private JCheckBox checkOneItemQuickBuy;
    private JCheckBox checkMultiCart;
    private JCheckBox checkOwnCup;    
    
    public TeaPanel(XmlConfiguration config) {
        super("titles.tea_station", config, XmlTeaStation.class);
        
        // The base container is moved into the scrollable inner panel, and the run mode group goes
        // on the next row because of "wrap".
        remove(allPanels);
        JPanel innerPanel = new JPanel(new MigLayout("wmin 800"));
        innerPanel.add(allPanels, "wrap");
        JScrollPane scrollPane = new JScrollPane(innerPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        add(scrollPane, "spanx 3, grow, push");

        JPanel runModePanel = new JPanel(new MigLayout(""));
        innerPanel.add(runModePanel, "grow, aligny top");
        runModePanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), Configurator.getString("captions.tea_mode_settings")));

        checkOnlyOneItem = new JCheckBox(Configurator.getString("captions.only_one_item"));
        runModePanel.add(checkOnlyOneItem, "");
        // The listener reads checkOneItemQuickBuy, which is assigned below, and only toggles its
        // enabled state.
        checkOnlyOneItem.addActionListener(e -> checkOneItemQuickBuy.setEnabled(checkOnlyOneItem.isSelected()));

        checkOneItemQuickBuy = new JCheckBox(Configurator.getString("captions.one_item_quick_buy"));
        runModePanel.add(checkOneItemQuickBuy, "wrap 5");
        checkOneItemQuickBuy.setEnabled(checkOnlyOneItem.isSelected());
        checkOneItemQuickBuy.addActionListener(e -> {
            if (checkOneItemQuickBuy.isSelected()) {
                checkMultiCart.setEnabled(false);
                checkMultiCart.setSelected(false);
            }
            else {
                checkMultiCart.setEnabled(true);
            }
        }
        );

        checkMultiCart = new JCheckBox(Configurator.getString("captions.use.multicart"));
        runModePanel.add(checkMultiCart, "wrap 5");
        checkMultiCart.addActionListener(e -> {
            if (checkMultiCart.isSelected()) {
                checkOneItemQuickBuy.setEnabled(false);
                checkOneItemQuickBuy.setSelected(false);
            }
            else {
                checkOneItemQuickBuy.setEnabled(true);
            }
        }
        );

        checkOwnCup = new JCheckBox(Configurator.getString("captions.use.own.cup"));
        runModePanel.add(checkOwnCup, "wrap 5");
        
        // Enabled states are recalculated only when a tea block exists. Without one, quick buy
        // stays disabled from the unselected one-item box and multi-cart stays enabled.
        if (config.getTea() != null) {
            checkOnlyOneItem.setSelected(config.getTea().isOnlyOneItem());
            checkOneItemQuickBuy.setSelected(config.getTea().isQuickBuyProcess());
            checkMultiCart.setSelected(config.getTea().isMultiCart());
            checkOwnCup.setSelected(config.getTea().isUseOwnCup());
            checkOneItemQuickBuy.setEnabled(checkOnlyOneItem.isSelected() && !checkMultiCart.isSelected());
            checkMultiCart.setEnabled(!checkOneItemQuickBuy.isSelected());
        }

    }



    @Override
    protected String getUseItCaption() {
        return Configurator.getString("captions.use_tea_station");
    }

    @Override
    protected String getPackageName() {
        return "net.garvetra.tso.hw.tea.drivers";
    }

    @Override
    protected String getConfigPrefix() {
        return "tea";
    }

    @Override
    protected boolean isUseIt() {
        return getConfig().getTea() == null ? false : getConfig().getTea().isEnabled();
    }

    @Override
    protected void saveChanges(XmlConfiguration config) throws ConfigurationException {
        try {
            // Created through reflection, but stored only in the disabled branch; reflection
            // failures become a ConfigurationException.
            XmlTeaStation teaConfig = deviceClazz.newInstance();

            if (checkUse.isSelected()) {
                super.saveChanges(config);

                // These calls rely on the tea block stored in config by the base save.
                config.getTea().setOnlyOneItem(checkOnlyOneItem.isSelected());
                config.getTea().setQuickBuyProcess(checkOneItemQuickBuy.isSelected());
                config.getTea().setMultiCart(checkMultiCart.isSelected());
                config.getTea().setUseOwnCup(checkOwnCup.isSelected());
            }
            else {
                teaConfig.setEnabled(false);
                config.setTea(teaConfig);
            }
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException e) {
            throw new ConfigurationException(Configurator.getString("msg.internal_error"), e);
        }
    }
}
