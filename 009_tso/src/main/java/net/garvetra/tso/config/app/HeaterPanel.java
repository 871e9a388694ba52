/*
 * Configures the heater device by specializing BaseDevicePanel for XmlHeater: it supplies the
 * caption, driver package name, configuration prefix and current enabled state, and on save either
 * defers to the base class or stores a disabled heater.
 */
package net.garvetra.tso.config.app;

import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.config.jaxb.main.XmlConfiguration;
import net.garvetra.tso.config.jaxb.main.XmlHeater;

public class HeaterPanel extends BaseDevicePanel<XmlHeater> {
    private static final long serialVersionUID = 1L;

    public HeaterPanel(XmlConfiguration config) {
        super("titles.heater", config, XmlHeater.class);
    }
    
    @Override
    protected String getUseItCaption() {
        return Configurator.getString("captions.use_heater");
    }

    @Override
    protected String getPackageName() {
        return "net.garvetra.tso.hw.heater.drivers";
    }

    @Override
    protected String getConfigPrefix() {
        return "heater";
    }

    @Override
    protected boolean isUseIt() {
        // False when the configuration has no heater section.
        return getConfig().getHeater() == null ? false : getConfig().getHeater().isEnabled();
    }

    /**
     * A blank XmlHeater is created by reflection up front. With the use box ticked the base class
     * does the saving; otherwise that blank instance, set to disabled, replaces the heater
     * section, so no other heater values carry over. Reflection failures are rethrown as a
     * ConfigurationException carrying the localized internal-error message.
     */
    @Override
    protected void saveChanges(XmlConfiguration config) throws ConfigurationException {
        try {
            @SuppressWarnings("deprecation")
            XmlHeater object = deviceClazz.newInstance();
            if (checkUse.isSelected()) {
                super.saveChanges(config);
            } else {
                object.setEnabled(false);
                config.setHeater(object);
            }
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException e) {
            throw new ConfigurationException(Configurator.getString("msg.internal_error"), e);
        }
    }
}
