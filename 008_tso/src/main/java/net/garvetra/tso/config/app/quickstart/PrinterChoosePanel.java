/*
 * Wizard step for choosing a printer driver, adding a fiscal-mode checkbox that is enabled only
 * while the printer is in use and the chosen driver is a FiscalPrinter.
 */
package net.garvetra.tso.config.app.quickstart;

import javax.swing.JCheckBox;

import net.garvetra.tso.config.app.BaseDevicePanel;
import net.garvetra.tso.config.app.Configurator;
import net.garvetra.tso.config.jaxb.main.XmlDeviceSection;
import net.garvetra.tso.config.jaxb.main.XmlPrinter;
import net.garvetra.tso.hw.print.FiscalPrinter;

public class PrinterChoosePanel extends BaseDeviceChoosePanel<XmlPrinter> {
	private JCheckBox checkFiscalMode;
	
	public PrinterChoosePanel() {
		super("titles.printer", XmlPrinter.class);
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
	protected void addAdditionalFields() {
		// Created during the base constructor, so the field has no initializer; toggleCheckUse
		// runs later in that constructor and reads it.
		checkFiscalMode = new JCheckBox(Configurator.getString("captions.fiscal_mode"));		
		panel.add(checkFiscalMode, "wrap");
	}
	
	@Override
	protected void driverChanged() {
		super.driverChanged();
		 
		checkFiscalMode.setEnabled(((BaseDevicePanel.DriverWrapper)comboDrivers.getSelectedItem()).getDriver() instanceof FiscalPrinter);
	}
	
	@Override
	protected void toggleCheckUse() {
		super.toggleCheckUse();
	
		if (checkUse.isSelected()) {
			checkFiscalMode.setEnabled(((BaseDevicePanel.DriverWrapper)comboDrivers.getSelectedItem()).getDriver() instanceof FiscalPrinter);			
		} else {
			// When the printer is unused, the fiscal option is greyed out whatever the driver.
			checkFiscalMode.setEnabled(false);
		}
	}
	
	@Override
	protected void saveExtraSettings(XmlDeviceSection section, BaseDevicePanel.DriverWrapper selectedDriver) {
		// Only fiscal drivers get the flag written; for other drivers the section's fiscal value
		// is not touched here.
		if (selectedDriver.getDriver() instanceof FiscalPrinter) {
			((XmlPrinter)section).setFiscal(checkFiscalMode.isSelected());
		}
	}
}
