/*
 * Generic tab for one kind of device section: a use checkbox, a driver combo, a detect button and
 * a card panel holding each driver's own settings panel. The constructor finds the current section
 * in the configuration by reflection, loads the driver classes listed in numbered properties,
 * builds each one with that section, and then preselects the saved driver. Subclasses supply a
 * caption, a package and a prefix, and may hook extra fields, driver changes and saving.
 * addAdditionalFields and toggleCheckUse are called from this constructor, before subclass field
 * initializers run.
 */
package net.garvetra.tso.config.app;

import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.config.jaxb.main.XmlConfiguration;
import net.garvetra.tso.config.jaxb.main.XmlDeviceSection;
import net.garvetra.tso.hw.ConfigurableDevice;
import net.garvetra.tso.hw.DetectableDevice;
import net.garvetra.tso.hw.PeripheralDevice;

public abstract class BaseDevicePanel<T extends XmlDeviceSection> extends ConfigPanel {

	protected JComboBox<DriverWrapper> comboDrivers;
	protected JCheckBox checkUse;
	protected JPanel allPanels;

	/**
	 * The section type, used to find the matching getter, setter and driver constructor by
	 * reflection.
	 */
	private Class<? extends XmlDeviceSection> deviceClazz; 
	/**
	 * Null when the getter returns null; passed to every driver constructor.
	 */
	private XmlDeviceSection deviceSection;
	private JButton btnDetect;
	
	protected BaseDevicePanel(String title, XmlConfiguration config, Class<T> deviceClazz) {
		super(title, config);
		this.deviceClazz = deviceClazz;
		setLayout(new MigLayout("ins 5, gapx 5"));
		checkUse = new JCheckBox(getUseItCaption());
		add(checkUse);
		comboDrivers = new JComboBox<>();
		comboDrivers.setEnabled(false);
		add(comboDrivers, "alignx left");
		btnDetect = new JButton(Configurator.getString("captions.detect"));
		btnDetect.setEnabled(false);
		add(btnDetect, "wrap");
		
		allPanels = new JPanel(new CardLayout());
		allPanels.setVisible(false);
		add(allPanels, "wrap, spanx 3, grow");
		
		for (Method m : config.getClass().getMethods()) {
			// Any public no-argument getter returning exactly deviceClazz supplies the section; if
			// several match, the last one visited wins.
			if (m.getName().startsWith("get") && m.getParameterTypes().length == 0 && m.getReturnType() == deviceClazz) {
				try {
					deviceSection = (XmlDeviceSection) m.invoke(config);
				} catch (IllegalAccessException | InvocationTargetException e1) {
					throw new IllegalArgumentException(e1);
				}
			}
		}

		// Reads prefix.1, prefix.2 and so on up to the first missing number, so a gap ends the
		// list. Example: with acquiring.1 and acquiring.3 set, only the first driver loads.
		for (int i = 1;;i++) {
			String driverName = mainProperties.getProperty(getConfigPrefix() + "." + i);
			if (driverName == null) {
				break;
			}
			try {
				@SuppressWarnings("unchecked")
				Class<ConfigurableDevice> clazz = (Class<ConfigurableDevice>) Class.forName(getPackageName() + "." + driverName);
				ConfigurableDevice driverInstance = createDriverInstance(clazz);
				DeviceConfigPanel driverPanel = driverInstance.getConfigPanel();
				// The simple class name is the card key that the item listener and selectDriver
				// use to show it.
				allPanels.add(driverPanel, clazz.getSimpleName());
				comboDrivers.addItem(new DriverWrapper(clazz, Configurator.getString("drivers." + getConfigPrefix() + "." + clazz.getSimpleName()), driverInstance, driverPanel));
			} catch (ClassNotFoundException e) {
				Configurator.logger.error("Driver class not found: " + driverName, e);
			}
		}

		// Runs after the driver combo is filled but before any listener is attached.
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
				// Only SELECTED events act; the deselect event of the previous item is ignored.
				if (e.getStateChange() == ItemEvent.SELECTED) {
					DriverWrapper w = (DriverWrapper) comboDrivers.getSelectedItem();
					((CardLayout) allPanels.getLayout()).show(allPanels, w.clazz.getSimpleName());
					btnDetect.setEnabled(w.driver instanceof DetectableDevice);
					driverChanged();
				}
			}
		});
		btnDetect.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				autodetectDevice();
			}
		});

		// A missing or empty driver name means the device is not used.
		if (deviceSection != null && deviceSection.getDriverClassName() != null && !deviceSection.getDriverClassName().isEmpty()) {
			checkUse.setSelected(true);
			selectDriver(deviceSection.getDriverClassName());
		} else {
			checkUse.setSelected(false);
			btnDetect.setEnabled(false);
		}
		// Syncs visibility and enabled state with the checkbox once at the end of construction.
		toggleCheckUse();
	}

	protected void addAdditionalFields() {
	}
	
	protected void driverChanged() {
	}
	
	/**
	 * Detection runs in the background through ConfigTask. Success applies the result to the
	 * driver's panel and reports it, with the model name for peripheral devices; failure is logged
	 * and a warning is shown.
	 */
	protected void autodetectDevice() {
		final DriverWrapper w = (DriverWrapper) comboDrivers.getSelectedItem();
		ConfigTask.runBackground(new ConfigTask<Object>() {
			@Override
			public Object run() throws Exception {
				return ((DetectableDevice) w.driver).autoDetectDevice();
			}
			@Override
			public void success(Object value) {
				w.configPanel.applyDetectedSettings(value);
				String msg = Configurator.getString("msg.detected");
				if (w.driver instanceof PeripheralDevice) {
					msg += ": " + ((PeripheralDevice) w.driver).getModelName();
				}
				JOptionPane.showMessageDialog(Configurator.frame, msg, Configurator.getString("titles.success"), JOptionPane.INFORMATION_MESSAGE);
			}
			@Override
			public void exception(Exception e) {
				Configurator.logger.info("Device wasn't found", e); 
				JOptionPane.showMessageDialog(Configurator.frame, Configurator.getString("msg.not_detected"),
						Configurator.getString("titles.error"), JOptionPane.WARNING_MESSAGE);
			}
		});
	}
	
	protected void toggleCheckUse() {
		allPanels.setVisible(checkUse.isSelected());
		comboDrivers.setEnabled(checkUse.isSelected());
		if (checkUse.isSelected()) {
			DriverWrapper w = (DriverWrapper) comboDrivers.getSelectedItem();
			// Detect is enabled only for drivers implementing DetectableDevice.
			btnDetect.setEnabled(w.driver instanceof DetectableDevice);
		} else {
			btnDetect.setEnabled(false);
		}
	}
	
	protected abstract String getUseItCaption();
	
	protected abstract String getPackageName();
	
	protected abstract String getConfigPrefix();
	
	protected ConfigurableDevice createDriverInstance(Class<?> clazz) {
		try {
			// Each driver needs a public constructor taking exactly the section class; any
			// reflection failure becomes IllegalArgumentException.
			return (ConfigurableDevice) clazz.getConstructor(deviceClazz).newInstance(deviceSection);
		} catch (InstantiationException | IllegalAccessException
				| InvocationTargetException | NoSuchMethodException
				| SecurityException e) {
			throw new IllegalArgumentException("Internal app error", e);
		}
	}
	
	protected void selectDriver(String driverName) {
		// Matches the simple class name stored in the section; if nothing matches, the selection
		// is left unchanged.
		for (int i=0; i<comboDrivers.getItemCount(); i++) {
			DriverWrapper w = comboDrivers.getItemAt(i);
			if (w.getClazz().getSimpleName().equals(driverName)) {
				comboDrivers.setSelectedIndex(i);
				((CardLayout) allPanels.getLayout()).show(allPanels, w.clazz.getSimpleName());
				btnDetect.setEnabled(w.driver instanceof DetectableDevice);
				break;
			}
		}
	}

	@Override
	protected void saveChanges(XmlConfiguration config) throws ConfigurationException {
		// When the box is not ticked, nothing is written here.
		if (checkUse.isSelected()) {
			try {
				@SuppressWarnings("unchecked")
				T object = (T) deviceClazz.newInstance();
				for (Method m : config.getClass().getMethods()) {
					if (m.getName().startsWith("set") && m.getParameterTypes().length == 1 && m.getParameterTypes()[0] == deviceClazz) {
						m.invoke(config, object);
					}
				}
				DriverWrapper wrapper = (DriverWrapper) comboDrivers.getSelectedItem();
				object.setDriverClassName(wrapper.clazz.getSimpleName());
				wrapper.getConfigPanel().saveChanges(object);
				saveExtraSettings(object, wrapper);
			} catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
				// Reflection failures surface as a ConfigurationException with a localized
				// message.
				throw new ConfigurationException(Configurator.getString("msg.internal_error"), e);
			}
		}
	}
	
	protected void saveExtraSettings(XmlDeviceSection section, DriverWrapper selectedDriver) {
	}

	/**
	 * Combo item tying a driver class, its instance and its settings panel together; toString
	 * gives the localized title shown in the combo.
	 */
	public static class DriverWrapper {
		
		private Class<ConfigurableDevice> clazz;
		private String title;
		private DeviceConfigPanel configPanel;
		private Object driver;
		
		public DriverWrapper(Class<ConfigurableDevice> clazz, String title, Object driver, DeviceConfigPanel configPanel) {
			this.clazz = clazz;
			this.title = title;
			this.configPanel = configPanel;
			this.driver = driver;
		}
		
		@Override
		public String toString() {
			return title;
		}
		
		public Class<ConfigurableDevice> getClazz() {
			return clazz;
		}
		
		public String getTitle() {
			return title;
		}
		
		public DeviceConfigPanel getConfigPanel() {
			return configPanel;
		}
		
		public Object getDriver() {
			return driver;
		}
		
	}
}
