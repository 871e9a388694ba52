/*
 * Device tab for acquiring terminals that adds a combo of payment service slugs to the generic
 * driver selector. Whenever the driver changes, or the use checkbox is turned on, the combo is
 * refilled from the slugs the selected PosTerminal driver allows, keeping only names that match
 * PayMethodSlugs. The saved slug is reselected after the base constructor has filled the combo,
 * and on save the chosen constant's name is written to the XmlAcquiring section.
 */
package net.garvetra.tso.config.app;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.config.jaxb.main.XmlAcquiring;
import net.garvetra.tso.config.jaxb.main.XmlConfiguration;
import net.garvetra.tso.config.jaxb.main.XmlDeviceSection;
import net.garvetra.tso.hw.acquiring.PosTerminal;

public class AcquiringPanel extends BaseDevicePanel<XmlAcquiring> {

	/**
	 * No initializer on purpose: it is assigned in addAdditionalFields during the superclass
	 * constructor, and an initializer would reset it to null afterwards.
	 */
	private JPanel panelService;
	private JComboBox<Object> comboPaymentMethods;
	
	/**
	 * Constant names must equal the slug strings exactly; toString supplies the localized label
	 * shown in the combo.
	 */
	public enum PayMethodSlugs {
		paynet,
		inpas_in,
		external_plastic_cards,
		external_plastic_nonitgerated
		;
		@Override
		public String toString() {
			return Configurator.getString("drivers.acquiring.slug." + name());
		}
	}
	
	public AcquiringPanel(XmlConfiguration config) {
		super("titles.acquiring", config, XmlAcquiring.class);
		// Runs after the base constructor has already filled the combo; a stored name the enum
		// does not know is ignored and leaves the current selection.
		String slugName = config.getAcquiring() == null ? null : config.getAcquiring().getSlug();
		if (slugName != null) {
			try {
				comboPaymentMethods.setSelectedItem(PayMethodSlugs.valueOf(slugName));
			} catch (IllegalArgumentException e) {
			}
		}
	}

	@Override
	protected void addAdditionalFields() {
		panelService = new JPanel(new MigLayout());
		panelService.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED),
				Configurator.getString("captions.acquiring_service")));
		add(panelService, "spanx 3, growx");
		
		comboPaymentMethods = new JComboBox<>();
		panelService.add(comboPaymentMethods);
	}

	@Override
	protected void driverChanged() {
		DriverWrapper currentDriver = (DriverWrapper) comboDrivers.getSelectedItem();
		comboPaymentMethods.removeAllItems();
		// Requires every driver listed for this panel to implement PosTerminal, or the cast fails.
		String[] slugNames = ((PosTerminal) currentDriver.getDriver()).getAllowedServiceSlugs();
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
		panelService.setVisible(checkUse.isSelected());
		// Refilled on enable so that the combo matches whichever driver is currently selected.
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
		Object selectedSlug = comboPaymentMethods.getSelectedItem();
		((XmlAcquiring) section).setSlug(selectedSlug == null ? null : ((PayMethodSlugs) selectedSlug).name());
	}
}
