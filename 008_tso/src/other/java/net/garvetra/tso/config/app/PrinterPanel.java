/*
 * Sets up the printer page by giving the generic device panel its title key, the XmlPrinter class,
 * the printer driver package name, the "printer" config prefix and the caption for its use
 * checkbox.
 */
package net.garvetra.tso.config.app;

import net.garvetra.tso.config.jaxb.main.XmlConfiguration;
import net.garvetra.tso.config.jaxb.main.XmlPrinter;

public class PrinterPanel extends BaseDevicePanel<XmlPrinter> {
    public PrinterPanel(XmlConfiguration config) {
        super("titles.printer", config, XmlPrinter.class);
    }

    @Override
    protected String getPackageName() {
        return "net.garvetra.tso.hw.print.drivers";
    }

    @Override
    protected String getConfigPrefix() {
        return "printer";
    }
    
    @Override
    protected String getUseItCaption() {
        return Configurator.getString("captions.use_printer");
    }
}
