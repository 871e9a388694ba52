/*
 * Builds the coffee machine settings page on top of the generic device page. The constructor wraps
 * the inherited device panels in a vertically scrolling area, adds a run-mode box, and loads its
 * checkboxes and maintenance timeout from the configuration's coffee entry. Listeners keep quick
 * buy and multi-cart mutually exclusive, and quick buy is offered only alongside the one-item
 * option. initDriverPanels picks driver entries from the main properties according to the run
 * mode, and saveChanges writes the page back into the configuration or stores a disabled coffee
 * entry.
 */
package net.garvetra.tso.config.app;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.config.jaxb.main.XmlCoffeMachine;
import net.garvetra.tso.config.jaxb.main.XmlConfiguration;
import net.garvetra.tso.config.jaxb.main.XmlRunMode;

/**
 * Page of settings for coffee machines 
 */
public class CoffeePanel extends BaseDevicePanel<XmlCoffeMachine> {

    private static final long serialVersionUID = 1L;
    private JCheckBox checkOnlyOneItem;
    private JCheckBox checkOneItemQuickBuy;
    private JCheckBox checkMultiCart;
    private JCheckBox checkOwnCup;
    
    private JSpinner spinTimeoutWaiting;

    public CoffeePanel(XmlConfiguration config) {
        super("titles.coffee_machine", config, XmlCoffeMachine.class);
        
        // The inherited allPanels is taken out and re-added inside innerPanel so that it scrolls
        // together with the run-mode box; horizontal scrolling is off, so the minimum width comes
        // from the inner layout.
        remove(allPanels);
        final JPanel innerPanel = new JPanel(new MigLayout("wmin 800"));
        innerPanel.add(allPanels, "wrap");
        final JScrollPane scrollPane = new JScrollPane(innerPanel,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        add(scrollPane, "spanx 3, grow, push");
        
        final JPanel runModePanel = new JPanel(new MigLayout(""));
        // Because allPanels was added with wrap, the run-mode box sits on the next row of
        // innerPanel, aligned to its top.
        innerPanel.add(runModePanel, "grow, aligny top");
        runModePanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED),
                Configurator.getString("captions.coffee_mode_settings")));

        checkOnlyOneItem = new JCheckBox(Configurator.getString("captions.only_one_item"));
        runModePanel.add(checkOnlyOneItem, ""); 
        // The lambda reads checkOneItemQuickBuy, which is created a few statements later; this
        // works because the lambda only runs on a click, after construction has finished.
        checkOnlyOneItem.addActionListener((e) -> { 
            checkOneItemQuickBuy.setEnabled(checkOnlyOneItem.isSelected());
        });
        
        checkOneItemQuickBuy = new JCheckBox(Configurator.getString("captions.one_item_quick_buy"));
        runModePanel.add(checkOneItemQuickBuy, "wrap 5");
        checkOneItemQuickBuy.setEnabled(checkOnlyOneItem.isSelected());
        // Quick buy and multi-cart exclude each other: selecting one clears and disables the
        // other, and clearing it enables the other again.
        checkOneItemQuickBuy.addActionListener((e) -> {
            if (checkOneItemQuickBuy.isSelected()) {
                checkMultiCart.setEnabled(false);
                checkMultiCart.setSelected(false);
            } else {
                checkMultiCart.setEnabled(true);
            }
        });

        checkMultiCart = new JCheckBox(Configurator.getString("captions.use.multicart"));
        runModePanel.add(checkMultiCart, "wrap 5");
        checkMultiCart.addActionListener((e) -> {
            if (checkMultiCart.isSelected()) {
                checkOneItemQuickBuy.setEnabled(false);
                checkOneItemQuickBuy.setSelected(false);
            } else {
                checkOneItemQuickBuy.setEnabled(true);
            }
        });
        
        checkOwnCup = new JCheckBox(Configurator.getString("captions.use.own.cup"));
        runModePanel.add(checkOwnCup, "wrap 5");
        
        // With no coffee entry, all four boxes stay unselected.
        if (config.getCoffee() != null) {
            checkOnlyOneItem.setSelected(config.getCoffee().isOnlyOneItem());
            checkOneItemQuickBuy.setSelected(config.getCoffee().isQuickBuyProcess());
            checkMultiCart.setSelected(config.getCoffee().isMultiCart());
            checkOwnCup.setSelected(config.getCoffee().isUseOwnCup());
        }
        // Enabled states are recomputed after loading because setSelected fires no action
        // listeners. Example: a saved configuration with only-one-item true, quick buy false and
        // multi-cart true leaves quick buy disabled and multi-cart enabled.
        checkOneItemQuickBuy.setEnabled(checkOnlyOneItem.isSelected() && !checkMultiCart.isSelected());
        checkMultiCart.setEnabled(!checkOneItemQuickBuy.isSelected());
        
        runModePanel.add(new JLabel(Configurator.getString("captions.timeout.maintenance.waiting")+":"), "wrap");
        // The spinner runs from 1 to 100 minutes in steps of 1 and starts at 3 when there is no
        // coffee entry; SpinnerNumberModel rejects a stored timeout outside that range.
        spinTimeoutWaiting = new JSpinner(new SpinnerNumberModel(
                config.getCoffee() != null? config.getCoffee().getMaintenaceTimeout() : 3, 1, 100, 1));
        runModePanel.add(spinTimeoutWaiting, "split 2");
        runModePanel.add(new JLabel(Configurator.getString("captions.minutes")), "wrap");
    }

    /**
     * In vending mode only the first CommonMDBCoffee driver is added, 
     * otherwise all drivers except CommonMDBCoffee ones
     */
    @Override
    protected void initDriverPanels() {
        // Reads the keys coffee.1, coffee.2 and so on until the first missing index, so a gap in
        // the numbering ends the scan. Example: with coffee.1 = A and coffee.2 = CommonMDBCoffeeX,
        // vending mode adds only the second entry and stops, while other modes add only A.
        int i = 1;
        while (true) {
            final String driverName = mainProperties.getProperty(getConfigPrefix()+"." + i);
            if (driverName == null) {
                break;
            }
            if (config.getAccount().getMode() == XmlRunMode.vending) {
                if (driverName.contains("CommonMDBCoffee")) {
                    addDriverPanel(driverName);
                    break;
                }
            } else {
                if (!driverName.contains("CommonMDBCoffee")) {
                    addDriverPanel(driverName);
                }
            }
            i++;
        }
    }
    
    @Override
    protected String getUseItCaption() {
        return Configurator.getString("captions.use_coffee");
    }

    @Override
    protected String getPackageName() {
        return "net.garvetra.tso.hw.coffee.drivers";
    }
    
    @Override
    protected String getConfigPrefix() {
        return "coffee";
    }

    @Override
    protected boolean isUseIt() {
        // A missing coffee entry counts as not in use.
        return getConfig().getCoffee() == null ? false : getConfig().getCoffee().isEnabled();
    }

    @Override
    protected void saveChanges(XmlConfiguration config) throws ConfigurationException {
        try {
            final XmlCoffeMachine coffeeConfig = deviceClazz.newInstance();
            // The coffee-specific fields are written to config.getCoffee() after
            // super.saveChanges, so that call must leave a coffee entry in config.
            if (checkUse.isSelected()) {
                super.saveChanges(config);
                config.getCoffee().setOnlyOneItem(checkOnlyOneItem.isSelected());
                config.getCoffee().setQuickBuyProcess(checkOneItemQuickBuy.isSelected());
                config.getCoffee().setMultiCart(checkMultiCart.isSelected());
                // The cast holds because the model was built from int values, so getValue returns
                // an Integer.
                config.getCoffee().setMaintenaceTimeout((Integer)spinTimeoutWaiting.getValue());
                config.getCoffee().setUseOwnCup(checkOwnCup.isSelected());
            } else {
                // When the device is not used, a freshly created disabled entry replaces any
                // earlier coffee settings.
                coffeeConfig.setEnabled(false);
                config.setCoffee(coffeeConfig);
            }
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException e) {
            // Reflection failures from newInstance are wrapped with a localized internal-error
            // message.
            throw new ConfigurationException(Configurator.getString("msg.internal_error"), e);
        }
    }
}
