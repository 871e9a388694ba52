/*
 * Hopper settings page for the generic device page. It supplies the page's driver package, the
 * hopper key prefix and a localized use caption, and it reads and writes the configuration's
 * hopper entry.
 */
package net.garvetra.tso.config.app;

import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.config.jaxb.main.XmlConfiguration;
import net.garvetra.tso.config.jaxb.main.XmlHopper;

/**
 * Page of settings for coin dispenser 
 */
public class CoinDispenserPanel extends BaseDevicePanel<XmlHopper> {

    private static final long serialVersionUID = 1L;
    
    public CoinDispenserPanel(XmlConfiguration config) {
        super("titles.hopper", config, XmlHopper.class);
    }

    @Override
    protected String getPackageName() {
        return "net.garvetra.tso.hw.hopper.drivers";
    }
    
    @Override
    protected String getConfigPrefix() {
        return "hopper";
    }

    @Override
    protected String getUseItCaption() {
        return Configurator.getString("captions.use_dispenser");
    }

    @Override
    protected boolean isUseIt() {
        // A missing hopper entry counts as not in use.
        return (getConfig().getHopper() == null ? false : getConfig().getHopper().isEnabled());
    }
    
    @Override
    protected void saveChanges(XmlConfiguration config) throws ConfigurationException {
        try {
            // When the use box is checked, the base class saves the page. Otherwise a freshly
            // created hopper entry marked disabled replaces the previous one, and reflection
            // errors become a ConfigurationException with a localized message.
            final XmlHopper object = deviceClazz.newInstance();
            if (checkUse.isSelected()) {
                super.saveChanges(config);
            } else {
                object.setEnabled(false);
                config.setHopper(object);
            }
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException e) {
            throw new ConfigurationException(Configurator.getString("msg.internal_error"), e);
        }
    }
}
