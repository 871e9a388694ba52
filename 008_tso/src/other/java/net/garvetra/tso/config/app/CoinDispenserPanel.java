/*
 * Configuration page for the coin hopper: it hands BaseDevicePanel its title key and the XmlHopper
 * type, and fills in the driver package, "hopper" prefix and dispenser caption that the base class
 * declares.
 */
package net.garvetra.tso.config.app;

import net.garvetra.tso.config.jaxb.main.XmlConfiguration;
import net.garvetra.tso.config.jaxb.main.XmlHopper;

public class CoinDispenserPanel extends BaseDevicePanel<XmlHopper> {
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
}
