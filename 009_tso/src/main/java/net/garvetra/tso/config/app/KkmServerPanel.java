/*
 * Swing panel that edits a printer's shared-ECR options in an XmlPrinter. The constructor fills
 * the checkboxes and the decrypted API key from the given config. saveChanged writes them back and
 * stores the key encrypted through Utils as UTF-8 bytes. Saving throws ConfigurationException when
 * sharing is selected but the printer is not fiscal or no key is entered.
 */
package net.garvetra.tso.config.app;

import java.io.UnsupportedEncodingException;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Utils;
import net.garvetra.tso.config.jaxb.main.XmlPrinter;

public class KkmServerPanel extends JPanel {

	private static final long serialVersionUID = 1L;
	private JCheckBox cbShareECR, cbPaper;
	private JPasswordField textApiKey;

	public KkmServerPanel(XmlPrinter config) {
		super(new MigLayout(""));
		setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), Configurator.getString("titles.kkm_server")));

		cbShareECR = new JCheckBox(Configurator.getString("captions.share_ecr"));
		add(cbShareECR, "wrap, spanx 2");

		add(new JLabel(Configurator.getString("captions.fiscal_api_key") + ":"));
		textApiKey = new JPasswordField(12);
		add(textApiKey, "wrap");

		cbPaper = new JCheckBox(Configurator.getString("captions.paper_receipts"));
		add(cbPaper, "spanx 2");

		if (config != null) {
			this.cbShareECR.setSelected(config.isShare());
			// The paper checkbox is restored only when a stored key exists, so settings without a
			// key leave it unchecked.
			if (config.getCloudSettings() != null && config.getCloudSettings().getKey() != null) {
				try {
					textApiKey.setText(new String(Utils.decrypt(config.getCloudSettings().getKey()), "UTF-8"));
				} catch (UnsupportedEncodingException e) {
				}
				this.cbPaper.setSelected(config.getCloudSettings().isPaper());
			}
		}

	}

	public void saveChanged(XmlPrinter config) throws ConfigurationException {
		// Clearing sharing changes only the flag; any stored cloud settings stay as they were.
		if (!cbShareECR.isSelected())
			config.setShare(false);
		else {
			if (config.getFiscal() != Boolean.TRUE)
				throw new ConfigurationException(Configurator.getString("msg.fiscal_share_mandatory"));
			
			// The flag is set before the key check, so an empty key throws after sharing is
			// already enabled on the config.
			config.setShare(true);
			
			if (textApiKey.getText().isEmpty())
				throw new ConfigurationException(Configurator.getString("msg.enter_fiscal_api_key.share"));
			
			// A fresh object replaces any earlier cloud settings, so only the key and paper flag
			// are kept.
			XmlPrinter.XmlCloudSettings xmlCloud = new XmlPrinter.XmlCloudSettings();
			try {
				xmlCloud.setKey(Utils.encrypt(textApiKey.getText().getBytes("UTF-8")));
			} catch (UnsupportedEncodingException e) {
			}
			xmlCloud.setPaper(cbPaper.isSelected());
			config.setCloudSettings(xmlCloud);
		}
	}

}
