/*
 * Configures the illumination device through the shared device-panel base by supplying its title
 * key, driver package, config prefix and caption. The use-it box starts checked only when the
 * configuration holds an illumination element that is enabled.
 */
package net.garvetra.tso.config.app;

import net.garvetra.tso.config.jaxb.main.XmlConfiguration;
import net.garvetra.tso.config.jaxb.main.XmlIllumination;

public class IlluminationPanel extends BaseDevicePanel<XmlIllumination> {

	private static final long serialVersionUID = 1L;

	public IlluminationPanel(XmlConfiguration config) {
		super("titles.illumination", config, XmlIllumination.class);
	}


	@Override
	protected String getUseItCaption() {
		return Configurator.getString("captions.use_illumination");
	}


	@Override
	protected String getPackageName() {
		return "net.garvetra.tso.hw.illumination.drivers";
	}


	@Override
	protected String getConfigPrefix() {
		return "illumination";
	}

	@Override
	protected boolean isUseIt() {
		return getConfig().getIllumination() == null ? false : getConfig().getIllumination().isEnabled();
	}

}
