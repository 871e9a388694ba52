/*
 * Wizard step that registers this device with the server from a code the user types, then writes
 * shop and account settings from the reply. onBeforeNext must succeed before saveChanges, because
 * saveChanges only copies the ids and run mode that onBeforeNext stored.
 */
package net.garvetra.tso.config.app.quickstart;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Utils;
import net.garvetra.tso.config.app.ConfigPanel;
import net.garvetra.tso.config.app.Configurator;
import net.garvetra.tso.config.app.ShopConfigPanel;
import net.garvetra.tso.config.jaxb.main.XmlAccount;
import net.garvetra.tso.config.jaxb.main.XmlConfiguration;
import net.garvetra.tso.config.jaxb.main.XmlRunMode;
import net.garvetra.tso.config.jaxb.main.XmlShop;
import net.garvetra.tso.core.server.TransactionException;
import net.garvetra.tso.core.server.req.RegisterDeviceRequest;
import net.garvetra.tso.core.server.resp.RegisterDeviceResponse;

public class DeviceCodePanel extends ConfigPanel {
	private JTextField textDeviceCode;
	private int channelId;
	private int deviceId;
	private int innerId;
	private XmlRunMode runMode;
	
	/**
	 * Static, so it is shared by every instance; only a self-service terminal reply sets it to
	 * true.
	 */
	public static boolean convertToFullMode = false;
	
	public DeviceCodePanel() {
		super(Configurator.getString("titles.device_code"), null);

		JPanel panel = new JPanel(new MigLayout());
		add(panel, "align center");
		
		panel.add(new JLabel(Configurator.getString("captions.device_id")), "wrap");
		textDeviceCode = new JTextField(5);
		panel.add(textDeviceCode, "wrap");
	}
	
	@Override
	public void onShow() {
		super.onShow();
		
		textDeviceCode.requestFocusInWindow();
	}

	@Override
	protected void saveChanges(XmlConfiguration config) throws ConfigurationException {
		XmlShop shop = new XmlShop();

		shop.setId(channelId);
		shop.setSystemUrl(ShopConfigPanel.DEFAULT_SYSTEM_URL);
		shop.setDeviceCode(textDeviceCode.getText());
		shop.setDeviceId(deviceId);
		shop.setDeviceInnerId(innerId);
		// Periodicity is fixed at 48 for every shop this step creates.
		shop.setPeriodicity(48);
		
		config.setShop(shop);
		
		XmlAccount account = new XmlAccount();
		
		account.setMode(runMode);
		// The on-screen keyboard is on only in kiosk mode.
		account.setScreenKeyboard(runMode == XmlRunMode.kiosk);
		
		config.setAccount(account);
	}
	
	@Override
	protected void onBeforeNext() throws WizardFlowException {
		// An empty code is rejected before any request is sent.
		if (textDeviceCode.getText().isEmpty()) {
			throw new WizardFlowException(JOptionPane.ERROR_MESSAGE, Configurator.getString("msg.enter_device_code"));
		}
		
		try {
			// The code is joined with a fixed suffix, run through Utils.md5 and lowercased; only
			// that value is sent, never the typed code.
			RegisterDeviceResponse regResponse = (RegisterDeviceResponse) Configurator.transactionManager.sendRequest(
					new RegisterDeviceRequest(Utils.md5((textDeviceCode.getText() + "DEVICE_CODE_SALT_PLACEHOLDER").getBytes()).toLowerCase()));
		
			channelId = regResponse.result.channel_id;
			deviceId = regResponse.result.device_id;
			innerId = regResponse.result.device_inner_id;
			
			// Only two type slugs map to a mode; any other leaves runMode as it was, which is null
			// on first use.
			switch(regResponse.result.type_slug) {
			case workplace_cashier:
				runMode = XmlRunMode.cashier;
				break;
				
			case self_service_terminal:
				runMode = XmlRunMode.kiosk;
				convertToFullMode = true;
				break;
			}
		} catch (TransactionException e) {
			// Server failures become wizard errors carrying the original message.
			throw new WizardFlowException(e);
		}		
	}
}
