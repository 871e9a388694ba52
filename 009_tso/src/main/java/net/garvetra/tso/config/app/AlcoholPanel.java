/*
 * Edits the alcohol settings: an allow checkbox plus host and port for the UTM connection. The
 * presence of an XmlAlcohol section in the configuration is itself the allow flag. Loading ticks
 * the box when the section exists, and saving writes null when the box is clear. Host and port are
 * editable only while the box is ticked.
 */
package net.garvetra.tso.config.app;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.config.jaxb.main.XmlAlcohol;
import net.garvetra.tso.config.jaxb.main.XmlConfiguration;

/**
 * Панель с настройками для работы с алкоголем.
 */

public class AlcoholPanel extends ConfigPanel {

	private JCheckBox checkAllowAlcohol;
	
	private JTextField	textHost;
	private JSpinner	spinPort;

	/**
	 * Конструктор без загрузки из конфигурации.
	 */
	public AlcoholPanel() {
		super("titles.alcohol", null);
		
		setLayout(new MigLayout("aligny top, alignx left"));
		
		checkAllowAlcohol = new JCheckBox(Configurator.getString("captions.allow_alcohol"));
		textHost = new JTextField(30);
		// Port is restricted to the valid TCP range 1..65535 and defaults to 8080.
		spinPort = new JSpinner(new SpinnerNumberModel(8080, 1, 65535, 1));
		add(checkAllowAlcohol, "wrap");
		add(new JLabel(Configurator.getString("captions.utm_host")), "wrap");
		add(textHost, "wrap");
		add(new JLabel(Configurator.getString("captions.utm_port")), "wrap");
		add(spinPort);

		// The checkbox starts unticked here, so host and port begin disabled.
		enableComponents();
		checkAllowAlcohol.addActionListener(e -> enableComponents());
	}
	
	/**
	 * Конструктор с загрузкой из конфигурации.
	 * @param config - данные конфигурации.
	 */
	
	public AlcoholPanel(XmlConfiguration config){
		this();
		if (config.getAlcohol() != null) {
			textHost.setText(config.getAlcohol().getHost());
			spinPort.setValue(config.getAlcohol() == null ? 8080 : config.getAlcohol().getPort());
		} else {
			textHost.setText("127.0.0.1");
		}
		checkAllowAlcohol.setSelected(config.getAlcohol() != null);
		enableComponents();
	}
	
	private void enableComponents() {
		textHost.setEnabled(checkAllowAlcohol.isSelected());
		spinPort.setEnabled(checkAllowAlcohol.isSelected());
	}
	
	@Override
	protected void saveChanges(XmlConfiguration config) throws ConfigurationException {
		if (checkAllowAlcohol.isSelected()) {
			// A blank or whitespace-only host is rejected. Otherwise the stored host is the
			// trimmed text.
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
