/*
 * Shared wizard step for picking one hardware driver: the constructor loads the driver classes
 * named in the main properties, builds each one with its config panel, and lets subclasses add
 * fields. A "use" checkbox enables the driver combo, and selecting a driver calls driverChanged.
 * Before moving on, a detectable driver is probed and its findings are applied to its panel. On
 * save, a fresh device section is attached to the configuration and filled by the driver panel and
 * the subclass.
 */
package net.garvetra.tso.config.app.quickstart;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.config.app.BaseDevicePanel;
import net.garvetra.tso.config.app.ConfigPanel;
import net.garvetra.tso.config.app.Configurator;
import net.garvetra.tso.config.app.DeviceConfigPanel;
import net.garvetra.tso.config.jaxb.main.XmlConfiguration;
import net.garvetra.tso.config.jaxb.main.XmlDeviceSection;
import net.garvetra.tso.hw.ConfigurableDevice;
import net.garvetra.tso.hw.DetectableDevice;
import net.garvetra.tso.hw.DeviceNotFoundException;

public abstract class BaseDeviceChoosePanel<T extends XmlDeviceSection> extends ConfigPanel {
	protected JComboBox<BaseDevicePanel.DriverWrapper> comboDrivers;
	protected JCheckBox checkUse;
	protected JPanel panel;
	private Class<? extends XmlDeviceSection> deviceClazz;
	private XmlDeviceSection deviceSection;
	
	protected BaseDeviceChoosePanel(String title, Class<T> deviceClazz) {
		super(title, null);
		this.deviceClazz = deviceClazz;
		panel = new JPanel(new MigLayout("ins 5, gapx 5"));
		add(panel, "align center");

		checkUse = new JCheckBox(getUseItCaption());
		panel.add(checkUse, "wrap");
		
		comboDrivers = new JComboBox<BaseDevicePanel.DriverWrapper>();
		comboDrivers.setEnabled(false);
		
		panel.add(comboDrivers, "wrap");
		
		// Reads the keys prefix.1, prefix.2, and so on, and stops at the first missing one, so
		// with printer.1 and printer.3 only printer.1 is loaded.
		for (int i = 1; ; i++) {
			String driverName = mainProperties.getProperty(getConfigPrefix() + "." + i);
			if (driverName == null) {
				break;
			} else {
				try {
					// A listed class that can't be found is skipped and the scan goes on.
					Class<ConfigurableDevice> clazz = (Class<ConfigurableDevice>) Class.forName(getPackageName() + "." + driverName);
					
					ConfigurableDevice driverInstance = createDriverInstance(clazz);
					DeviceConfigPanel driverPanel = driverInstance.getConfigPanel();
					
					comboDrivers.addItem(
							new BaseDevicePanel.DriverWrapper(clazz, 
							Configurator.getString("drivers." + getConfigPrefix() + "." + clazz.getSimpleName()), 
							driverInstance, 
							driverPanel));
				} catch (ClassNotFoundException e) {
					// Skip drivers whose class is not available.
				}
			}
		}
		
		// Subclass fields are created before the listeners and the final toggleCheckUse, since
		// those overrides already touch them.
		addAdditionalFields();
		
		checkUse.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				toggleCheckUse();
			}				
		});

		comboDrivers.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// A change of selection also fires DESELECTED for the old item; only SELECTED
				// triggers driverChanged.
				if (e.getStateChange() == ItemEvent.SELECTED) {
					BaseDevicePanel.DriverWrapper w = (BaseDevicePanel.DriverWrapper)comboDrivers.getSelectedItem();						
					driverChanged();
				}
			}
		});
		
		// Sets the initial enabled state from the checkbox, which starts unchecked.
		toggleCheckUse();
	}
	
	protected void addAdditionalFields() {		
	}

	protected void driverChanged() {		
	}

	protected void toggleCheckUse() {
		comboDrivers.setEnabled(checkUse.isSelected());
	}

	protected abstract String getUseItCaption();
	
	protected abstract String getPackageName();

	protected abstract String getConfigPrefix();

	/**
	 * Expects each driver to have a public constructor taking the device section class; any
	 * reflection failure becomes an IllegalArgumentException.
	 */
	protected ConfigurableDevice createDriverInstance(Class<?> clazz) {
		try {
			return (ConfigurableDevice)clazz
					.getConstructor(new Class<?>[]{deviceClazz})
					.newInstance(new Object[]{deviceSection});
			
		} catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException
				| SecurityException e) {
			throw new IllegalArgumentException("Internal app error", e);			
		}
	}

	@Override
	protected void saveChanges(XmlConfiguration config) throws ConfigurationException {
		// With the box unchecked, the configuration is left as it was.
		if (checkUse.isSelected()) {
			try {
				T object = (T) deviceClazz.newInstance();
				
				// Every public one-argument setter on the configuration whose parameter type is
				// exactly deviceClazz receives the new section, which attaches it.
				for (Method m : config.getClass().getMethods()) {
					if (m.getName().startsWith("set") && (m.getParameterTypes().length == 1) && (m.getParameterTypes()[0] == deviceClazz)) {
						m.invoke(config, new Object[]{object});
					}
				}
				
				// Order matters: the driver name and enabled flag are set first, then the driver
				// panel's settings, then the subclass extras.
				BaseDevicePanel.DriverWrapper wrapper = (BaseDevicePanel.DriverWrapper) comboDrivers.getSelectedItem();
				object.setDriverClassName(wrapper.getClazz().getSimpleName());
				object.setEnabled(true);
				
				wrapper.getConfigPanel().saveChanges(object);
				
				saveExtraSettings(object, wrapper);
			} catch (InstantiationException | IllegalAccessException | IllegalArgumentException
					| InvocationTargetException e) {
				throw new ConfigurationException(Configurator.getString("msg.internal_error"), e);
			}
		}
	}
	
	protected void saveExtraSettings(XmlDeviceSection section, BaseDevicePanel.DriverWrapper selectedDriver) {		
	}

	@Override
	protected void onBeforeNext() throws WizardFlowException {
		BaseDevicePanel.DriverWrapper w = (BaseDevicePanel.DriverWrapper) comboDrivers.getSelectedItem();
		// There is nothing to probe when the device is unused or when the driver can't
		// auto-detect.
		if (!checkUse.isSelected() || !(w.getDriver() instanceof DetectableDevice)) {
			return;
		}
		
		try {
			Object value = ((DetectableDevice)w.getDriver()).autoDetectDevice();
			w.getConfigPanel().applyDetectedSettings(value);
		} catch (DeviceNotFoundException e) {
			// A failed detection blocks the step with a localized error.
			throw new WizardFlowException(JOptionPane.ERROR_MESSAGE, Configurator.getString("msg.not_detected"));
		}
	}
}
