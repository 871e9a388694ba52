/*
 * Configuration page for the cash-in device: it hands BaseDevicePanel its title key and the
 * XmlCashIn type, and fills in the caption, driver package and "cashin" prefix that the base class
 * declares.
 */
package net.garvetra.tso.config.app;

import net.garvetra.tso.config.jaxb.main.XmlCashIn;
import net.garvetra.tso.config.jaxb.main.XmlConfiguration;

public class CashInPanel extends BaseDevicePanel<XmlCashIn> {
    public CashInPanel(XmlConfiguration config) {
        super("titles.cashin", config, XmlCashIn.class);
    }

    @Override
    protected String getUseItCaption() {
        return Configurator.getString("captions.use_cashin");
    }

    @Override
    protected String getPackageName() {
        return "net.garvetra.tso.hw.cashin.drivers";
    }

    @Override
    protected String getConfigPrefix() {
        return "cashin";
    }
}
