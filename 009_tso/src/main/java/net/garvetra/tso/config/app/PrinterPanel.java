/*
 * Configures the printer through the shared device-panel base. Unlike the base save, it stores a
 * bare disabled printer element when the use-it box is unchecked.
 */
package net.garvetra.tso.config.app;

import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.config.jaxb.main.XmlConfiguration;
import net.garvetra.tso.config.jaxb.main.XmlPrinter;

public class PrinterPanel extends BaseDevicePanel<XmlPrinter> {

	private static final long serialVersionUID = 1L;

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

	@Override
	protected boolean isUseIt() {
		return getConfig().getPrinter() == null ? false : getConfig().getPrinter().isEnabled();
	}

	@Override
	protected void saveChanges(XmlConfiguration config) throws ConfigurationException {
		try {
			XmlPrinter printer = deviceClazz.newInstance();
			// When the box is checked, the base save fills in the printer settings. Otherwise a
			// fresh instance with only its enabled flag set to false replaces any stored printer
			// together with its settings.
			if (checkUse.isSelected()) {
				super.saveChanges(config);
			} else {
				printer.setEnabled(false);
				config.setPrinter(printer);
			}
		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException e) {
			throw new ConfigurationException(Configurator.getString("msg.internal_error"), e);
		}
	}

}
