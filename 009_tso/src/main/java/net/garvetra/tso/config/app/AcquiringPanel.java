/*
 * Configuration panel for the acquiring device, built on the generic device panel with an added
 * payment-method combo. The combo lists only methods that both the selected PosTerminal driver
 * allows and PayMethodSlugs defines. It is refilled whenever the driver changes or the device is
 * switched on. Saving requires a chosen method when the device is in use. Otherwise it stores a
 * disabled acquiring section.
 */
package net.garvetra.tso.config.app;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.config.jaxb.main.XmlAcquiring;
import net.garvetra.tso.config.jaxb.main.XmlConfiguration;
import net.garvetra.tso.config.jaxb.main.XmlDeviceSection;
import net.garvetra.tso.hw.acquiring.PosTerminal;

public class AcquiringPanel extends BaseDevicePanel<XmlAcquiring> {

	/**
	 * Возможные методы оплаты.
	 */
	public enum PayMethodSlugs {
		/**
		 * These constant names are the exact slug strings stored in the configuration and returned
		 * by drivers. valueOf matches them by name.
		 */
		paynet,
		inpas_in,
		external_plastic_cards,
		external_plastic_nonitgerated;
		
		/**
		 * Shows a localised caption in the combo. Persistence therefore uses name(), not
		 * toString().
		 */
		public String toString() {
			return Configurator.getString("drivers.acquiring.slug." + name());
		}
	}

	private JPanel panelService;
	private JComboBox<Object> comboPaymentMethods;
	
	/**
	 * Конструктор.
	 */

	public AcquiringPanel(XmlConfiguration config) {
		// comboPaymentMethods is created in addAdditionalFields, so the code below depends on that
		// having run during the super constructor.
		super("titles.acquiring", config, XmlAcquiring.class);
		String slugName = config.getAcquiring() == null ? null : config.getAcquiring().getSlug();
		if (slugName != null) {
			try {
				// A stored slug that is not a known constant is ignored. A known one that the
				// current driver does not offer is not in the combo, so the combo keeps its
				// current choice.
				comboPaymentMethods.setSelectedItem(PayMethodSlugs.valueOf(slugName));
			} catch (IllegalArgumentException e) {
			}
		}
	}

	@Override
	protected void addAdditionalFields() {
		// дополнительные настройки
		panelService = new JPanel(new MigLayout());
		panelService.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), Configurator.getString("captions.acquiring_service")));
		add(panelService, "spanx 3, growx");
		comboPaymentMethods = new JComboBox<>();
		panelService.add(comboPaymentMethods);
	}

	@Override
	protected void driverChanged() {
		DriverWrapper currentDriver = (DriverWrapper) comboDrivers.getSelectedItem();
		// Clearing first means an empty driver selection leaves no payment method available.
		comboPaymentMethods.removeAllItems();
		if (currentDriver == null)
			return;
		String[] slugNames = ((PosTerminal) currentDriver.getDriver()).getAllowedServiceSlugs();
		// Slugs the driver allows but the enum lacks are skipped. A driver offering only unknown
		// slugs therefore leaves the combo empty, and saving then fails.
		for (String slugName : slugNames) {
			try {
				PayMethodSlugs slug = PayMethodSlugs.valueOf(slugName);
				comboPaymentMethods.addItem(slug);
			} catch (IllegalArgumentException e) {
			}
		}
		panelService.revalidate();
	}

	@Override
	protected void toggleCheckUse() {
		super.toggleCheckUse();
		// The service block is visible only while the use checkbox is on. Switching it on reloads
		// the methods for the current driver.
		panelService.setVisible(checkUse.isSelected());
		if (checkUse.isSelected()) {
			driverChanged();
		}
	}

	@Override
	protected String getUseItCaption() {
		return Configurator.getString("captions.use_acquiring");
	}

	@Override
	protected String getPackageName() {
		return "net.garvetra.tso.hw.acquiring.drivers";
	}

	@Override
	protected String getConfigPrefix() {
		return "acquiring";
	}

	@Override
	protected void saveExtraSettings(XmlDeviceSection section, DriverWrapper selectedDriver) {
		((XmlAcquiring) section).setSlug(((PayMethodSlugs) comboPaymentMethods.getSelectedItem()).name());
	}
	
	@Override
	protected void saveChanges(XmlConfiguration config) throws ConfigurationException {
		try {
			XmlAcquiring object = deviceClazz.newInstance();
			// The missing-method IllegalArgumentException is caught below together with the
			// reflection errors. The user therefore sees the internal-error message.
			if (checkUse.isSelected()) {
				if (comboPaymentMethods.getSelectedItem() == null) {
					throw new IllegalArgumentException("No payment method selected");
				}
				super.saveChanges(config);
			} else {
				object.setEnabled(false);
				config.setAcquiring(object);
			}
		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException e) {
			throw new ConfigurationException(Configurator.getString("msg.internal_error"), e);
		}
	}

	@Override
	protected boolean isUseIt() {
		// No acquiring section at all counts as not in use.
		return getConfig().getAcquiring() == null ? false : getConfig().getAcquiring().isEnabled();
	}

}
