/*
 * Holds an optional alcohol section of the configuration. A checkbox decides whether XmlAlcohol
 * exists at all, and the host and port fields, enabled only while it is ticked, hold its values.
 */
package net.garvetra.tso.config.app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.config.jaxb.main.XmlAlcohol;
import net.garvetra.tso.config.jaxb.main.XmlConfiguration;

public class AlcoholPanel extends ConfigPanel {

	private JCheckBox checkAllowAlcohol;
	private JTextField textHost;
	private JSpinner spinPort;
	
	public AlcoholPanel() {
		super("titles.alcohol", null);
		setLayout(new MigLayout("aligny top, alignx left"));
		checkAllowAlcohol = new JCheckBox(Configurator.getString("captions.allow_alcohol"));
		textHost = new JTextField(30);
		// Default port 8080, limited to 1..65535.
		spinPort = new JSpinner(new SpinnerNumberModel(8080, 1, 65535, 1));
		add(checkAllowAlcohol, "wrap");
		add(new JLabel(Configurator.getString("captions.utm_host")), "wrap");
		add(textHost, "wrap");
		add(new JLabel(Configurator.getString("captions.utm_port")), "wrap");
		add(spinPort);
		enableComponents();
		
		checkAllowAlcohol.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				enableComponents();
			}
		});
	}
	
	public AlcoholPanel(XmlConfiguration config) {
		this();
		if (config.getAlcohol() != null) {
			textHost.setText(config.getAlcohol().getHost());
			spinPort.setValue(config.getAlcohol() == null ? 8080 : config.getAlcohol().getPort());
		} else {
			textHost.setText("127.0.0.1");
		}
		checkAllowAlcohol.setSelected(config.getAlcohol() != null);
		// Needed because setSelected does not fire the action listener that normally syncs the
		// fields.
		enableComponents();
	}
	
	private void enableComponents() {
		textHost.setEnabled(checkAllowAlcohol.isSelected());
		spinPort.setEnabled(checkAllowAlcohol.isSelected());
	}

	@Override
	protected void saveChanges(XmlConfiguration config) throws ConfigurationException {
		// A blank host after trimming throws before config is touched; otherwise a new XmlAlcohol
		// replaces any previous one. Unticked removes the section.
		if (checkAllowAlcohol.isSelected()) {
			if (textHost.getText().trim().isEmpty()) {
				throw new ConfigurationException(Configurator.getString("msg.enter_host"));
			}
			XmlAlcohol alcohol = new XmlAlcohol();
			alcohol.setHost(textHost.getText().trim());
			alcohol.setPort(((Number) spinPort.getValue()).intValue());
			config.setAlcohol(alcohol);
		} else {
			config.setAlcohol(null);
		}
	}
}
