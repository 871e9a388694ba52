/*
 * Configures the cash-in device page by giving BaseDevicePanel the driver package, the cashin
 * prefix and the captions it needs. On save it either hands off to the base class or writes a
 * disabled, empty section.
 */
package net.garvetra.tso.config.app;

import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.config.jaxb.main.XmlCashIn;
import net.garvetra.tso.config.jaxb.main.XmlConfiguration;

public class CashInPanel extends BaseDevicePanel<XmlCashIn> {

	private static final long serialVersionUID = 1L;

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

	@Override
	protected boolean isUseIt() {
		return getConfig().getCashIn() == null ? false : getConfig().getCashIn().isEnabled();
	}

	/**
	 * When the checkbox is cleared, a new XmlCashIn holding only enabled=false replaces the
	 * section, so the driver name is dropped; the object created here is not used when the
	 * checkbox is selected.
	 */
	@Override
	protected void saveChanges(XmlConfiguration config) throws ConfigurationException {
		try {
			XmlCashIn object = deviceClazz.newInstance();
			if (checkUse.isSelected())
				super.saveChanges(config);
			else {
				object.setEnabled(false);
				config.setCashIn(object);
			}
		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException e) {
			throw new ConfigurationException(Configurator.getString("msg.internal_error"), e);
		}
	}
}
