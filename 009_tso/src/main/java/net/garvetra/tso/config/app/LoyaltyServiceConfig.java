/*
 * Edits the loyalty-service settings held in the configuration's cofix element, using a scrolling
 * form. The form is filled from any stored settings. One enable box switches every input field on
 * or off. Saving replaces the stored element with a new one built from the field contents.
 */
package net.garvetra.tso.config.app;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListDataListener;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.config.jaxb.main.XmlCofixSettings;
import net.garvetra.tso.config.jaxb.main.XmlConfiguration;

public class LoyaltyServiceConfig extends ConfigPanel {

	private JCheckBox checkEnabledCofix;
	private JTextField textUrlToService;
	private JTextField textUrlToAndroidApp;
	private JTextField textUrlToIOsApp;
	private JScrollPane scrollPane;
	private JPanel innerPanel;
	private JComboBox<String> serviceVersion;
	private JTextField textEstablishmentId;
	private JTextField textApiKey;

	protected LoyaltyServiceConfig(XmlConfiguration config) {
		super("titles.loyalties", config);
		setLayout(new BorderLayout());

		// wmax 500 caps the form's width, so the 100-column text fields do not stretch across the
		// whole window.
		innerPanel = new JPanel(new MigLayout("aligny top, wmax 500, h 80%"));

		scrollPane = new JScrollPane(innerPanel);
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		add(BorderLayout.CENTER, scrollPane);
		
		addFields();
	}

	private void addFields() {
		final JPanel settingsPanel = new JPanel(new MigLayout("gapx 20, fillx, ins 2", "[grow][]", ""));
		innerPanel.add(settingsPanel, "w 50%, growx, aligny top, spany 2, wrap");

		// Settings panel
		checkEnabledCofix = new JCheckBox(Configurator.getString("captions.enabled.cofix"));
		// A missing cofix element counts as disabled, and the fields then stay empty and disabled.
		checkEnabledCofix.setSelected(getConfig().getCofixSettings() != null && getConfig().getCofixSettings().isEnabled());
		settingsPanel.setEnabled(checkEnabledCofix.isSelected());
		settingsPanel.add(checkEnabledCofix, "growx, wrap");

		settingsPanel.add(new JLabel(Configurator.getString("captions.establishment.id")), "wrap");
		textEstablishmentId = new JTextField(100);
		settingsPanel.add(textEstablishmentId, "growx, wrap");

		settingsPanel.add(new JLabel(Configurator.getString("captions.api.key")), "wrap");
		textApiKey = new JTextField(100);
		settingsPanel.add(textApiKey, "growx, wrap");

		settingsPanel.add(new JLabel(Configurator.getString("captions.url.to.service")), "wrap");
		textUrlToService = new JTextField(100);
		settingsPanel.add(textUrlToService, "growx, wrap");
		
		settingsPanel.add(new JLabel(Configurator.getString("captions.api.version")), "wrap");
		// The version list is a fixed set of five strings. The selection is kept in the model as a
		// plain string that starts empty, so a stored version outside the list is still held and
		// saved back unchanged.
		serviceVersion = new JComboBox<>(new ComboBoxModel<String>() {
			String[] versions = new String[] {"1.1", "1.2", "1.3", "1.4", "1.5"};
			String currentItem = "";
			@Override
			public int getSize() {
				return versions.length;
			}
			@Override
			public String getElementAt(int index) {
				return versions[index];
			}
			@Override
			public void addListDataListener(ListDataListener l) {
			}
			@Override
			public void removeListDataListener(ListDataListener l) {
			}
			@Override
			public void setSelectedItem(Object anItem) {
				currentItem = (String) anItem;
			}
			@Override
			public Object getSelectedItem() {
				return currentItem;
			}
		});
		settingsPanel.add(serviceVersion, "growx, wrap");
		
		settingsPanel.add(new JLabel(Configurator.getString("captions.url.to.android.app")), "wrap");
		textUrlToAndroidApp = new JTextField(100);
		settingsPanel.add(textUrlToAndroidApp, "growx, wrap");

		settingsPanel.add(new JLabel(Configurator.getString("captions.url.to.ios.app")), "wrap");
		textUrlToIOsApp = new JTextField(100);
		settingsPanel.add(textUrlToIOsApp, "growx, wrap");

		if (getConfig().getCofixSettings() != null) {
			textEstablishmentId.setText(getConfig().getCofixSettings().getEstablishmentId());
			textApiKey.setText(getConfig().getCofixSettings().getApiKey());
			textUrlToService.setText(getConfig().getCofixSettings().getUrlToService());
			textUrlToAndroidApp.setText(getConfig().getCofixSettings().getUrlToAndroidApp());
			textUrlToIOsApp.setText(getConfig().getCofixSettings().getUrlToIOsApp());
			serviceVersion.getModel().setSelectedItem(getConfig().getCofixSettings().getVersion());
		}

		checkEnabledCofix.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// Swing does not pass a container's enabled state on to its children, so each
				// field is switched separately by updateFieldsEnabled.
				settingsPanel.setEnabled(checkEnabledCofix.isSelected());
				updateFieldsEnabled();
			}
		});
		// Runs once at build time so the initial field states match the stored enabled flag.
		updateFieldsEnabled();
	}

	/**
	 * Each of the six inputs follows the enable box, and the box itself always stays active.
	 */
	private void updateFieldsEnabled() {
		boolean enabled = checkEnabledCofix.isSelected();
		textEstablishmentId.setEnabled(enabled);
		textApiKey.setEnabled(enabled);
		textUrlToService.setEnabled(enabled);
		serviceVersion.setEnabled(enabled);
		textUrlToAndroidApp.setEnabled(enabled);
		textUrlToIOsApp.setEnabled(enabled);
	}

	@Override
	protected void saveChanges(XmlConfiguration config) throws ConfigurationException {
		// Field values are saved even when the service is disabled, so they survive a later
		// re-enable; an empty field is stored as an empty string.
		XmlCofixSettings cofix = new XmlCofixSettings();
		cofix.setEnabled(checkEnabledCofix.isSelected());
		cofix.setUrlToService(textUrlToService.getText());
		cofix.setUrlToAndroidApp(textUrlToAndroidApp.getText());
		cofix.setUrlToIOsApp(textUrlToIOsApp.getText());
		cofix.setApiKey(textApiKey.getText());
		cofix.setEstablishmentId(textEstablishmentId.getText());
		// With no stored or picked version, this stores the model's initial empty string.
		cofix.setVersion((String) serviceVersion.getModel().getSelectedItem());
		
		config.setCofixSettings(cofix);
	}
}
