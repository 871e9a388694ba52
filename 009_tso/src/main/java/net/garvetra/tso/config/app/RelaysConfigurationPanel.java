/*
 * Relay block settings screen built on the generic device panel: drivers come from the relay
 * drivers package, settings use the "relays" prefix, and the use-it check box starts from a
 * constant true. When the check box is cleared, saving stores a new, disabled relay block in the
 * configuration; otherwise the base panel does the saving.
 */
package net.garvetra.tso.config.app;

import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.config.jaxb.main.XmlConfiguration;
import net.garvetra.tso.config.jaxb.main.XmlRelayBlock;

/**
 * Choose your relays hardwares and config it
 */
public class RelaysConfigurationPanel extends BaseDevicePanel<XmlRelayBlock> {
    public RelaysConfigurationPanel(XmlConfiguration config) {
        super("titles.relays", config, XmlRelayBlock.class);
    }
    
    @Override
    protected String getUseItCaption() {
        return Configurator.getString("captions.use_relays");
    }
    
    @Override
    protected String getPackageName() {
        return "net.garvetra.tso.hw.relays.drivers";
    }
    
    @Override
    protected String getConfigPrefix() {
        return "relays";
    }

    @Override
    protected boolean isUseIt() {
        return true;
    }

    @Override
    protected void saveChanges(XmlConfiguration config) throws ConfigurationException {
        try {
            // The relay block is created through reflection from the device class, and reflection
            // failures are reported as a ConfigurationException with the internal error message.
            XmlRelayBlock object = deviceClazz.newInstance();
            
            if (checkUse.isSelected()) {
                super.saveChanges(config);
            } else {
                object.setEnabled(false);
                config.setRelayBlock(object);                
            }            
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException e) {
            throw new ConfigurationException(Configurator.getString("msg.internal_error"), e);
        }
        
    }
}
