/*
 * Builds the web hooks settings page and writes its values back into the configuration. The
 * constructor fills three checkboxes and two URL fields from the configuration's web hooks
 * section. The start hook uses the start URL, and the successful and failed finish hooks share the
 * end URL. saveChanges checks the input before it builds anything, so a rejected save leaves the
 * configuration as it was.
 */
package net.garvetra.tso.config.app;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.config.jaxb.main.XmlConfiguration;
import net.garvetra.tso.config.jaxb.main.XmlWebHooks;

/**
 * Page with the web hooks sent when coffee cooking starts and ends.
 */
public class WebHooksPanel extends ConfigPanel {

	private static final long serialVersionUID = 1L;

	private JCheckBox checkStart;
	private JCheckBox checkSuccess;
	private JCheckBox checkFailure;
	private JTextField textStartUrl;
	private JTextField textEndUrl;

	public WebHooksPanel(XmlConfiguration config) {
		super("titles.web_hooks", config);

		// Every component is added with "wrap", so each one sits on its own row in a single
		// column.
		setLayout(new MigLayout("aligny top, alignx left"));

		// A missing section keeps the defaults of a new one.
		XmlWebHooks hooks = config.getWebHooks() == null ? new XmlWebHooks() : config.getWebHooks();

		checkStart = new JCheckBox(Configurator.getString("captions.webhook.start_cooking"), hooks.isSendStartCookingCoffee());
		add(checkStart, "wrap");
		add(new JLabel(Configurator.getString("captions.webhook.start_url")), "wrap");
		textStartUrl = new JTextField(hooks.getStartUrl(), 50);
		add(textStartUrl, "wrap");

		checkSuccess = new JCheckBox(Configurator.getString("captions.webhook.finish_cooking"), hooks.isSendSuccessfulFinishCookingCoffee());
		add(checkSuccess, "wrap");
		checkFailure = new JCheckBox(Configurator.getString("captions.webhook.fail_cooking"), hooks.isSendUnsuccessfulFinishCookingCoffee());
		add(checkFailure, "wrap");
		add(new JLabel(Configurator.getString("captions.webhook.end_url")), "wrap");
		textEndUrl = new JTextField(hooks.getEndUrl(), 50);
		add(textEndUrl, "wrap");
	}

	@Override
	protected void saveChanges(XmlConfiguration config) throws ConfigurationException {
		// Trimming makes a URL of only spaces count as empty, so "   " with the start hook checked
		// throws.
		if (checkStart.isSelected() && textStartUrl.getText().trim().isEmpty()) {
			throw new ConfigurationException(Configurator.getString("msg.enter_smth", Configurator.getString("captions.webhook.start_url")));
		}
		// Either finish hook needs the end URL, because both send to it.
		if ((checkSuccess.isSelected() || checkFailure.isSelected()) && textEndUrl.getText().trim().isEmpty()) {
			throw new ConfigurationException(Configurator.getString("msg.enter_smth", Configurator.getString("captions.webhook.end_url")));
		}
		// A fresh section replaces the old one, so any field of XmlWebHooks not set below gets its
		// new-object default.
		XmlWebHooks hooks = new XmlWebHooks();
		hooks.setSendStartCookingCoffee(checkStart.isSelected());
		hooks.setSendSuccessfulFinishCookingCoffee(checkSuccess.isSelected());
		hooks.setSendUnsuccessfulFinishCookingCoffee(checkFailure.isSelected());
		// Both URLs are saved trimmed even when their hooks are off, so unchecking a hook keeps
		// its URL for later.
		hooks.setStartUrl(textStartUrl.getText().trim());
		hooks.setEndUrl(textEndUrl.getText().trim());
		config.setWebHooks(hooks);
	}
}
