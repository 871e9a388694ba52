/*
 * Settings panel for the cups dispenser, built on BaseDevicePanel from its title key, check-box
 * caption, driver package name and config prefix.
 */
package net.garvetra.tso.config.app;

import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.config.jaxb.main.XmlConfiguration;
import net.garvetra.tso.config.jaxb.main.XmlCupsDispenser;

/**
 * Панель конфигурации пикучи стаканчиков
 */
public class CupsDispenserPanel extends BaseDevicePanel<XmlCupsDispenser> {
	
	private static final long serialVersionUID = 1L;


	/**
	 * Конструктор
	 * @param config текущий конфиг
	 */
	public CupsDispenserPanel(XmlConfiguration config) {
		super("titles.cups", config, XmlCupsDispenser.class);
	}

	@Override
	protected String getUseItCaption() {
		return Configurator.getString("captions.use_cups_dispenser");
	}

	@Override
	protected String getPackageName() {
		return "net.garvetra.tso.hw.cups.drivers";
	}

	@Override
	protected String getConfigPrefix() {
		return "cups";
	}
	
	@Override
	protected boolean isUseIt() {
		// A configuration with no cups dispenser entry counts as not in use.
		return getConfig().getCupsDispenser() == null ? false : getConfig().getCupsDispenser().isEnabled();
	}

	@Override
	protected void saveChanges(XmlConfiguration config) throws ConfigurationException {
		try {
			XmlCupsDispenser coffeeConfig =  deviceClazz.newInstance();
			
			// When the box is unchecked, a disabled entry replaces the dispenser setting; when it
			// is checked, saving is handed to BaseDevicePanel.saveChanges.
			if (checkUse.isSelected()) {
				super.saveChanges(config);
				coffeeConfig.setEnabled(true);
			} else {
				coffeeConfig.setEnabled(false);
				config.setCupsDispenser(coffeeConfig);
			}
			
		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException e ) {
			throw new ConfigurationException(Configurator.getString("msg.internal_error"), e);
		}
	}

}
