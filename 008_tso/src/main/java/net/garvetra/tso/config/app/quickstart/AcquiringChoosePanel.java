/*
 * Quick-start wizard step for a card payment terminal: the base panel lists acquiring drivers, and
 * this subclass adds a service combo filled from the chosen driver's allowed slugs and writes the
 * pick into the acquiring section on save.
 */
package net.garvetra.tso.config.app.quickstart;

import javax.swing.JComboBox;
import javax.swing.JLabel;

import net.garvetra.tso.config.app.AcquiringPanel;
import net.garvetra.tso.config.app.BaseDevicePanel;
import net.garvetra.tso.config.app.Configurator;
import net.garvetra.tso.config.jaxb.main.XmlAcquiring;
import net.garvetra.tso.config.jaxb.main.XmlDeviceSection;
import net.garvetra.tso.hw.acquiring.PosTerminal;

public class AcquiringChoosePanel extends BaseDeviceChoosePanel<XmlAcquiring> {
	private JComboBox<Object> comboPaymentMethods;
	private JLabel labelMethodCaption;
	
	public AcquiringChoosePanel() {
		super("titles.acquiring", XmlAcquiring.class);
	}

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
	protected void addAdditionalFields() {
		// These are assigned while the base constructor runs, so the fields must keep no
		// initializers; an initializer would run afterwards and reset them to null.
		comboPaymentMethods = new JComboBox<>();
		labelMethodCaption = new JLabel(Configurator.getString("captions.acquiring_service"));
		
		panel.add(labelMethodCaption, "wrap");
		panel.add(comboPaymentMethods, "wrap");		
	}
	
	@Override
	protected void saveExtraSettings(XmlDeviceSection section, BaseDevicePanel.DriverWrapper selectedDriver) {
		Object selectedSlug = comboPaymentMethods.getSelectedItem();
		if (selectedSlug != null) {
			((XmlAcquiring)section).setSlug(((AcquiringPanel.PayMethodSlugs) selectedSlug).name());
		}
	}
	
	@Override
	protected void toggleCheckUse() {
		super.toggleCheckUse();
		
		comboPaymentMethods.setVisible(checkUse.isSelected());
		labelMethodCaption.setVisible(comboPaymentMethods.isVisible());
		
		// Services are refilled only when enabled, so the list matches whichever driver is
		// selected at that moment.
		if (checkUse.isSelected()) {
			driverChanged();
		}
	}
	
	@Override
	protected void driverChanged() {
		BaseDevicePanel.DriverWrapper currentDriver = (BaseDevicePanel.DriverWrapper)comboDrivers.getSelectedItem();
		// The combo is cleared first so repeated driver changes don't pile up entries; a name with
		// no PayMethodSlugs constant makes valueOf throw and is dropped.
		comboPaymentMethods.removeAllItems();
		
		for (String slugName : ((PosTerminal)currentDriver.getDriver()).getAllowedServiceSlugs()) {
			try {
				AcquiringPanel.PayMethodSlugs slug = AcquiringPanel.PayMethodSlugs.valueOf(slugName);
				comboPaymentMethods.addItem(slug);
			} catch (IllegalArgumentException e) {
				// skip values that do not belong to PayMethodSlugs
			}
		}
	}
}
