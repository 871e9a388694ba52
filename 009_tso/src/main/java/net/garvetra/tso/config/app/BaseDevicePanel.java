/*
 * Provides a generic page for choosing and configuring one kind of peripheral device. Driver names
 * come from numbered properties under a subclass prefix and are loaded from a subclass package.
 * Each compatible driver adds a combo entry and a card holding its own settings panel. The device
 * section is found, and later replaced, by reflection on XmlConfiguration getters and setters
 * whose type is exactly deviceClazz. Choosing a driver switches the card and enables detection for
 * DetectableDevice drivers; detection runs through ConfigTask. On save, a fresh section of type T
 * is installed and filled in by the driver panel and by saveExtraSettings.
 */
package net.garvetra.tso.config.app;

import java.awt.CardLayout;
import java.awt.event.ItemEvent;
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

/**
 * Subclasses provide the checkbox caption, the initial enabled flag, the driver package and the
 * property prefix.
 */
public abstract class BaseDevicePanel<T extends XmlDeviceSection> extends ConfigPanel {
	private static final long serialVersionUID = 1L;

	protected JComboBox<DriverWrapper> comboDrivers;
	protected JCheckBox checkUse;
	protected JPanel allPanels;
	protected Class<T> deviceClazz;
	private XmlDeviceSection deviceSection;
	private JButton btnDetect;

	protected BaseDevicePanel(String title, XmlConfiguration config, Class<T> deviceClazz) {
		super(title, config);

		this.deviceClazz = deviceClazz;
		setLayout(new MigLayout("ins 5, gapx 5"));

		// getUseItCaption and isUseIt run inside this superclass constructor, before a subclass's
		// own field initializers run, so overrides may only use state that is already set, such as
		// getConfig().
		checkUse = new JCheckBox(getUseItCaption(), isUseIt());
		add(checkUse);
		comboDrivers = new JComboBox<>();
		comboDrivers.setEnabled(false);
		add(comboDrivers, "alignx left");
		btnDetect = new JButton(Configurator.getString("captions.detect"));
		btnDetect.setEnabled(false);
		add(btnDetect, "wrap");

		allPanels = new JPanel(new CardLayout());
		// The cards stay hidden until the use checkbox is selected; toggleCheckUse keeps the two
		// in step.
		allPanels.setVisible(false);
		add(allPanels, "wrap, spanx 3, grow");

		// The section must be fetched before initDriverPanels, because createDriverInstance passes
		// it to every driver constructor.
		deviceSection = getDeviceSection();
		initDriverPanels();
		addAdditionalFields();

		checkUse.addActionListener(e -> toggleCheckUse());

		// Changing the selection also fires DESELECTED for the old item, so only SELECTED events
		// are handled. driverChanged runs after the card switch.
		comboDrivers.addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				DriverWrapper w = (DriverWrapper) comboDrivers.getSelectedItem();
				((CardLayout) allPanels.getLayout()).show(allPanels, w.clazz.getSimpleName());
				btnDetect.setEnabled(w.driver instanceof DetectableDevice);
				driverChanged();
			}
		});

		btnDetect.addActionListener(e -> autodetectDevice());

		// A stored driver name selects the matching entry. Without one, the use checkbox is
		// cleared even when isUseIt returned true.
		if (deviceSection != null && deviceSection.getDriverClassName() != null
				&& !deviceSection.getDriverClassName().isEmpty()) {
			selectDriver(deviceSection.getDriverClassName());
		} else {
			checkUse.setSelected(false);
			btnDetect.setEnabled(false);
		}

		// Brings the cards' visibility and the combo and button states in line with the final
		// checkbox state.
		toggleCheckUse();
	}

	protected void initDriverPanels() {
		// Reads prefix.1, prefix.2 and so on, and stops at the first missing number: with cashin.1
		// and cashin.3 but no cashin.2, only the first is loaded.
		int i = 1;
		while (true) {
			String driverName = mainProperties.getProperty(getConfigPrefix() + "." + i);
			if (driverName == null) {
				return;
			}
			addDriverPanel(driverName);
			i++;
		}
	}

	@SuppressWarnings("unchecked")
	public void addDriverPanel(String driverName) {
		// The class name is the subclass package plus the property value; a name that resolves to
		// no class adds nothing.
		try {
			Class<ConfigurableDevice> clazz = (Class<ConfigurableDevice>) Class
					.forName(getPackageName() + "." + driverName);
			ConfigurableDevice driverInstance = createDriverInstance(clazz);
			// Drivers that report themselves incompatible with the running os.name and os.arch get
			// neither a card nor a combo entry.
			if (!driverInstance.isSystemCompatible(System.getProperty("os.name"), System.getProperty("os.arch"))) {
				return;
			}
			DeviceConfigPanel driverPanel = driverInstance.getConfigPanel();
			// The card key is the simple class name; selection, card switching and the saved
			// driver name all use that same key.
			allPanels.add(driverPanel, clazz.getSimpleName());
			comboDrivers.addItem(new DriverWrapper(clazz,
					Configurator.getString("drivers." + getConfigPrefix() + "." + clazz.getSimpleName()),
					driverInstance, driverPanel));
		} catch (ClassNotFoundException e) {
		}
	}

	/**
	 * Returns the value, possibly null, of the first public no-argument get method whose return
	 * type is exactly deviceClazz. Because getMethods has no defined order, two such getters would
	 * make the choice unpredictable. If no getter matches, or the call fails, an
	 * IllegalArgumentException is thrown.
	 */
	protected XmlDeviceSection getDeviceSection() {
		for (Method m : getConfig().getClass().getMethods()) {
			if (m.getName().startsWith("get") && m.getParameterTypes().length == 0
					&& m.getReturnType() == deviceClazz) {
				try {
					return (XmlDeviceSection) m.invoke(getConfig());
				} catch (IllegalAccessException | InvocationTargetException e) {
					throw new IllegalArgumentException(e);
				}
			}
		}

		throw new IllegalArgumentException("Couldn't find getter for device section");
	}

	/**
	 * Creates a new T with its no-argument constructor and passes it to every public one-argument
	 * set method taking exactly deviceClazz, so the new object replaces the section in config.
	 */
	@SuppressWarnings("unchecked")
	protected T setDeviceSection(XmlConfiguration config) throws InstantiationException, IllegalAccessException,
			IllegalArgumentException, InvocationTargetException {
		T object = (T) deviceClazz.newInstance();

		for (Method m : config.getClass().getMethods()) {
			if (m.getName().startsWith("set") && m.getParameterTypes().length == 1
					&& m.getParameterTypes()[0] == deviceClazz) {
				m.invoke(config, object);
			}
		}

		return object;
	}

	/**
	 * Hook called once from the constructor, after the driver panels exist and before the
	 * listeners are attached.
	 */
	protected void addAdditionalFields() {
	}

	protected void driverChanged() {
	}

	/**
	 * The selected entry is captured before the background task starts, so its result always goes
	 * to that driver's panel. The cast relies on the button being enabled only for
	 * DetectableDevice drivers.
	 */
	protected void autodetectDevice() {
		DriverWrapper w = (DriverWrapper) comboDrivers.getSelectedItem();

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
				// Notify the user that everything is ok
				JOptionPane.showMessageDialog(Configurator.frame, msg, Configurator.getString("titles.success"),
						JOptionPane.INFORMATION_MESSAGE);
			}

			@Override
			public void exception(Exception e) {
				Configurator.logger.info("Device wasn't found", e);
				JOptionPane.showMessageDialog(Configurator.frame, Configurator.getString("msg.not_detected"),
						Configurator.getString("titles.error"), JOptionPane.WARNING_MESSAGE);
			}

		});

	}

	/**
	 * With the checkbox selected, detection is enabled only when an entry is selected and its
	 * driver can detect.
	 */
	protected void toggleCheckUse() {
		allPanels.setVisible(checkUse.isSelected());
		comboDrivers.setEnabled(checkUse.isSelected());
		if (checkUse.isSelected()) {
			DriverWrapper w = (DriverWrapper) comboDrivers.getSelectedItem();
			btnDetect.setEnabled(w != null && w.driver instanceof DetectableDevice);
		} else {
			btnDetect.setEnabled(false);
		}
	}

	protected abstract String getUseItCaption();

	protected abstract boolean isUseIt();

	protected abstract String getPackageName();

	protected abstract String getConfigPrefix();

	/**
	 * Each driver needs a public constructor taking exactly deviceClazz; any reflection failure is
	 * rethrown as IllegalArgumentException.
	 */
	protected ConfigurableDevice createDriverInstance(Class<?> clazz) {
		try {
			return (ConfigurableDevice) clazz.getConstructor(deviceClazz).newInstance(deviceSection);
		} catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException
				| SecurityException e) {
			throw new IllegalArgumentException("Internal app error", e);
		}
	}

	/**
	 * Matches on simple class name; when nothing matches, the selection and card stay unchanged.
	 */
	protected void selectDriver(String driverName) {
		for (int i = 0; i < comboDrivers.getItemCount(); i++) {
			DriverWrapper w = comboDrivers.getItemAt(i);
			if (w.getClazz().getSimpleName().equals(driverName)) {
				comboDrivers.setSelectedIndex(i);
				((CardLayout) allPanels.getLayout()).show(allPanels, w.clazz.getSimpleName());
				btnDetect.setEnabled(w.driver instanceof DetectableDevice);
				break;
			}
		}
	}

	/**
	 * Nothing is written when the combo is empty. Otherwise a new section replaces the old one,
	 * gets the driver name and enabled flag, and is then filled in by the driver's panel and
	 * saveExtraSettings, in that order.
	 */
	@Override
	protected void saveChanges(XmlConfiguration config) throws ConfigurationException {
		try {
			DriverWrapper wrapper = (DriverWrapper) comboDrivers.getSelectedItem();
			if (wrapper == null) {
				return;
			}
			T object = setDeviceSection(config);
			object.setDriverClassName(wrapper.clazz.getSimpleName());
			object.setEnabled(checkUse.isSelected());
			wrapper.getConfigPanel().saveChanges(object);
			saveExtraSettings(object, wrapper);
		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException e) {
			throw new ConfigurationException(Configurator.getString("msg.internal_error"), e);
		}

	}

	protected void saveExtraSettings(XmlDeviceSection section, DriverWrapper selectedDriver) {
	}

	/**
	 * toString returns the title, so the combo box shows the localized driver name.
	 */
	public static class DriverWrapper {

		private Class<ConfigurableDevice> clazz;

		private String title;
		private DeviceConfigPanel configPanel;
		private Object driver;

		public DriverWrapper(Class<ConfigurableDevice> clazz, String title, Object driver,
				DeviceConfigPanel configPanel) {
			super();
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
