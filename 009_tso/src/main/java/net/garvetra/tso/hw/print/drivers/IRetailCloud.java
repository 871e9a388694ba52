/*
 * Sends receipts to a cloud fiscal service over HTTP and provides the Swing panel that configures
 * it. createReceipt fills the agent block of a request from the saved cloud settings, flattens the
 * request's public fields into bracketed form parameters with createPostParams, and posts them
 * with sendRequest. checkReceiptStatus and getStatus post to other methods under the same base
 * URL. sendRequest adds login and api_key to every form body, decodes JSON replies with Gson, and
 * turns HTTP 4xx failures into APIException. The config panel writes the URL, login, encrypted key
 * and optional agent data that these requests read, and its check button calls sendRequest
 * directly with the values still in the form.
 */
package net.garvetra.tso.hw.print.drivers;

import com.google.gson.Gson;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.Utils;
import net.garvetra.tso.config.app.ConfigTask;
import net.garvetra.tso.config.app.Configurator;
import net.garvetra.tso.config.app.DeviceConfigPanel;
import net.garvetra.tso.config.jaxb.main.XmlPrinter;
import net.garvetra.tso.hw.ConfigurableDevice;
import net.garvetra.tso.hw.DeviceNotFoundException;
import net.garvetra.tso.hw.print.PrinterStatus;
import net.garvetra.tso.hw.print.drivers.impl.IRetailRequest;
import net.garvetra.tso.hw.print.drivers.impl.IRetailResponse;

public class IRetailCloud extends BaseRemotePrinter implements ConfigurableDevice {
	/**
	 * The constant order matches the order of the agent type combo box entries, so a combo index
	 * and an ordinal here name the same type; saveChanges stores name() and the panel restores the
	 * selection by ordinal.
	 */
	public static enum AgentType {
		bank_paying_agent, bank_paying_subagent, paying_agent, paying_subagent, attorney, commission_agent, another;
		/**
		 * Finds a constant by its exact name and returns its position. A null or unknown name,
		 * e.g. "agent", falls back to 0, which selects bank_paying_agent.
		 */
		public static int ordinal(String s) {
			for (int i=0; i < values().length; i++) {
				if (values()[i].name().equals(s))
					return i;
			}
			return 0;
		}
	}

	public IRetailCloud(XmlPrinter settings) {
        super(settings);
		// open, every request and the config panel read settings later.
		this.settings = settings;
	}

	@Override
	public boolean isSystemCompatible(String os, String arch) {
		// The device talks only over HTTP, so it accepts any OS and architecture.
		return true;
	}

	@Override
	public String getModelName() {
		return "i-Retail cloud";
	}

	@Override
	public void open() throws DeviceNotFoundException {
		// Only checks that URL, key and login are configured. No network call is made here, so a
		// wrong address or key first shows up on a request.
		if (settings.getCloudSettings() == null || settings.getCloudSettings().getUrl() == null ||
				settings.getCloudSettings().getKey() == null || settings.getCloudSettings().getLogin() == null)
			throw new DeviceNotFoundException("No settings");
	}

	@Override
    protected IRetailResponse createReceipt(IRetailRequest request) throws IOException, APIException {
		Map<String, String> params;
		try {
			// Agent data from the saved settings replaces any agent already set on the request.
			// Without saved agent data, the request is sent as given.
			if (settings.getCloudSettings() != null) {
				if (settings.getCloudSettings().getAgent() != null) {
					request.agent = new IRetailRequest.Agent();
					request.agent.transfer = new IRetailRequest.Agent.MoneyTransfer();
					request.agent.transfer.address = settings.getCloudSettings().getAgent().getAddress();
					request.agent.transfer.name = settings.getCloudSettings().getAgent().getName();
					request.agent.transfer.inn = settings.getCloudSettings().getAgent().getInn();
					if (settings.getCloudSettings().getAgent().getPhone() != null) {
						// Settings hold a single phone string, which is sent as a one-element list
						// and serialized as agent[transfer][phones][0].
						request.agent.transfer.phones = new ArrayList<>(Arrays.asList(settings.getCloudSettings().getAgent().getPhone()));
					}
					request.agent.type = settings.getCloudSettings().getAgent().getType();
					// The supplier block is added only when one is saved. saveChanges always saves
					// one together with the agent, possibly holding empty strings.
					if (settings.getCloudSettings().getAgent().getSupplier() != null) {
						request.agent.supplier = new IRetailRequest.Agent.Supplier();
						request.agent.supplier.inn = settings.getCloudSettings().getAgent().getSupplier().getInn();
						request.agent.supplier.phone = settings.getCloudSettings().getAgent().getSupplier().getPhone();
						request.agent.supplier.name = settings.getCloudSettings().getAgent().getSupplier().getName();
					}
				}
			}
			// Reflection errors become IOException, so callers handle transport and marshalling
			// failures as one type.
			params = createPostParams(request);
			Main.logger.debug("createReceipt {}", params);
		} catch (IllegalAccessException e) {
			logger.warn("Can't marshall request fields", e);
			throw new IOException("Error creating request");
		}
		return sendRequest("create", params, IRetailResponse.class);
    }

	@Override
    protected IRetailResponse checkReceiptStatus(String externalId) throws IOException, APIException {
		// Only the external order id is sent, together with the login and key.
		Map<String, String> params = new HashMap<>();
		params.put("external_order_id", externalId);
	    return sendRequest("getStatus", params, IRetailResponse.class);
    }

	@Override
	public PrinterStatus getStatus() {
		try {
			// A failed reply whose result code is 308 maps to notPaid. Other failed replies, and a
			// null reply from a 204 or 304, report ok. Transport errors give ioError and 4xx API
			// errors give hardwareError.
			IRetailResponse response = sendRequest("checkReady", new HashMap<String, String>(), IRetailResponse.class);
			if (response != null && !response.status && response.result != null) {
				if (response.result.code == 308)
					return PrinterStatus.notPaid;
			}
		} catch (IOException e) {
			return PrinterStatus.ioError;
		} catch (APIException e) {
			return PrinterStatus.hardwareError;
		}
		return PrinterStatus.ok;
    }

	private <T> T sendRequest(String method, Map<String, String> params, Class<T> responseClazz) throws IOException, APIException {
		// Appends the method name directly to the saved base URL. saveChanges stores that URL with
		// a trailing slash, so a base ending in "/" plus "create" gives a URL ending in "/create".
		// The key is decrypted from settings on every call.
		return sendRequest(settings.getCloudSettings().getUrl() + method,
				settings.getCloudSettings().getLogin(),
				new String(Utils.decrypt(settings.getCloudSettings().getKey())),
				params, responseClazz);
	}

	/**
	 * Posts a URL-encoded form and decodes the reply. When responseClazz is null, the raw body
	 * bytes are returned cast to T.
	 */
	private <T> T sendRequest(String requestUrl, String login, String apiKey, Map<String, String> params, Class<T> responseClazz) throws IOException, APIException {
		URL url;
		try {
			url = new URL(requestUrl);
		} catch (MalformedURLException e) {
			// A bad URL is a setup error rather than a transport failure, so it leaves as an
			// unchecked exception instead of IOException.
			throw new IllegalArgumentException("Incorrect url");
		}
		// login and api_key always come first. Every key and value is URL-encoded as UTF-8, so a
		// value like "a b&c" is sent as "a+b%26c".
		StringBuilder post = new StringBuilder();
		post.append("login=");
		post.append(URLEncoder.encode(login, "UTF-8"));
		post.append("&api_key=");
		post.append(URLEncoder.encode(apiKey, "UTF-8"));
		// checkConnection passes null params, which sends only the credentials.
		if (params != null) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				post.append("&");
				post.append(URLEncoder.encode(e.getKey(), "UTF-8"));
				post.append("=");
				post.append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			// timeout is multiplied by 1000, so it is in seconds: 30 gives 30000 ms for both
			// connecting and reading.
			connection.setConnectTimeout(timeout * 1000);
			connection.setReadTimeout(timeout * 1000);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			String postDataStr = post.toString();
			logger.debug("POST {}...", url);
			// the API key is left out of the log
			logger.debug("POST data: login={}, params={}", login, params);
			// Content-length is set from the byte length of the body, not its character count.
			byte[] postData = postDataStr.getBytes();
			connection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Content-length", Integer.toString(postData.length));
			OutputStream os = connection.getOutputStream();
			os.write(postData);
			// For an HTTP error status, getInputStream throws IOException, which sends control to
			// the catch block below.
			InputStream is = connection.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] byteBuf = new byte[4096];
			int nRead;
			// Reads until read returns 0 or less, keeping the whole body in memory.
			while ((nRead = is.read(byteBuf)) > 0) {
				buf.write(byteBuf, 0, nRead);
			}
			// Both 304 and 204 return null, and the callers here treat null as no error.
			if (connection.getResponseCode() == 304) {
				return null;
			}
			if (connection.getResponseCode() == 204) {
				return null;
			}
			if (responseClazz != null) {
				logger.trace("Response: {}", new String(buf.toByteArray(), "UTF-8"));
				// Decodes the body text as UTF-8 JSON into the requested class.
				return new Gson().fromJson(new String(buf.toByteArray(), "UTF-8"), responseClazz);
			}
			logger.trace("Response: content-type: {}, data size: {}", connection.getContentType(), buf.size());
			return (T) buf.toByteArray();
		} catch (IOException e) {
			// connection is null only when openConnection failed; in that case the original
			// exception is rethrown.
			if (connection != null) {
				// getResponseCode can itself throw IOException here, and that exception then
				// leaves the method in place of the original.
				int responseCode = connection.getResponseCode();
				InputStream errorStream = connection.getErrorStream();
				if (errorStream != null) {
					ByteArrayOutputStream errBuf = new ByteArrayOutputStream();
					int b;
					// The error body is read only to log it. Any status outside 4xx is rethrown as
					// an IOException that wraps the original.
					while ((b = errorStream.read()) != -1) {
						errBuf.write(b);
					}
					logger.debug("Server response HTTP {}:\n {}", responseCode, new String(errBuf.toByteArray(), "UTF-8"));
					// 4xx responses are reported as API errors
					if (responseCode >= 400 && responseCode < 500)
						throw new APIException(e.getMessage());
					throw new IOException(e);
				} else {
					// Without an error body the same 4xx rule applies, and other codes rethrow the
					// original exception unchanged.
					if (responseCode >= 400 && responseCode < 500)
						throw new APIException(e.getMessage());
					throw e;
				}
			}
			throw e;
		} finally {
			if (connection != null) {
				// disconnect runs on every path, including the early null returns.
				connection.disconnect();
			}
		}
	}

	@Override
	public DeviceConfigPanel getConfigPanel() {
		return new CloudFiscalConfigPanel();
	}

	/**
	 * Flattens an object's non-null public fields into form parameter names in bracket notation. A
	 * field agent holding transfer holding name becomes agent[transfer][name], and list element i
	 * adds [i]. Strings are kept as they are, numbers and primitives go through toString, and
	 * enums go through name().
	 */
	public static Map<String, String> createPostParams(Object object) throws IllegalAccessException {
		Map<String, String> result = new HashMap<>();
		createPostParamsObject(result, Collections.<String>emptyList(), object);
		return result;
	}

	private static void createPostParamsField(Map<String, String> map, List<String> tokens, Field field, Object obj) throws IllegalArgumentException, IllegalAccessException {
		// tokens already hold the full path to this field; createParamName only joins them.
		if (field.getType() == String.class) {
			map.put(createParamName(tokens), (String)field.get(obj));
		} else if (Number.class.isAssignableFrom(field.getType()) || field.getType().isPrimitive()) {
			map.put(createParamName(tokens), field.get(obj).toString());
		} else if (Collection.class.isAssignableFrom(field.getType())) {
			// Indexes count every element from 0, so two strings under phones give phones[0] and
			// phones[1]. A non-string element at index 1 of items has its own fields appended,
			// such as items[1][price].
			Collection<Object> c = (Collection<Object>) field.get(obj);
			int n = 0;
			for (Object o : c) {
				if (o != null && o.getClass() == String.class) {
					map.put(createParamName(tokens) + String.format("[%d]", n), (String)o);
				} else {
					List<String> newTokens = new ArrayList<>(tokens);
					newTokens.add(String.format("[%d]", n));
					createPostParamsObject(map, newTokens, o);
				}
				n++;
			}
		} else {
			if (field.getType().isEnum()) {
				map.put(createParamName(tokens), ((Enum<?>)field.get(obj)).name());
			} else {
				// Any other type is treated as a nested object and expanded under the same token
				// path.
				createPostParamsObject(map, tokens, field.get(obj));
			}
		}
	}

	private static void createPostParamsObject(Map<String, String> map, List<String> tokens, Object obj) throws IllegalArgumentException, IllegalAccessException {
		// getFields returns only public fields, including inherited ones. Null values are skipped,
		// so unset optional fields are not sent at all.
		for (Field f : obj.getClass().getFields()) {
			if (f.get(obj) != null) {
				// Each field gets a fresh token list, so sibling fields never see each other's
				// names.
				List<String> newTokens = new ArrayList<>(tokens);
				// The top-level name stays bare and deeper names are bracketed, giving agent[type]
				// rather than [agent][type].
				if (tokens.isEmpty()) {
					newTokens.add(f.getName());
				} else {
					newTokens.add(String.format("[%s]", f.getName()));
				}
				createPostParamsField(map, newTokens, f, obj);
			}
		}
	}

	/**
	 * Tokens are joined with no separator because each one already carries its own brackets.
	 */
	private static String createParamName(List<String> name) {
		StringBuilder result = new StringBuilder();
		for (String s : name) {
			result.append(s);
		}
		return result.toString();
	}

	/**
	 * Edits the saved cloud settings. The constructor fills the fields from settings, saveChanges
	 * validates them and writes them back, and the check button tests the values currently typed.
	 */
	private class CloudFiscalConfigPanel extends DeviceConfigPanel {
		private static final long serialVersionUID = 1L;

		private JTextField editUrl = new JTextField(40);
		private JTextField editLogin;
		private JPasswordField editApiKey;
		private JButton btnCheck;

		private JCheckBox checkAgent;
		private JTextField textAgentPhones;
		private JTextField textAgentName;
		private JTextField textAgentInn;
		private JTextField textAgentAddress;
		private JComboBox cbAgentType;
		private JTextField textSupplierPhone;
		private JTextField textSupplierName;
		private JTextField textSupplierInn;

		public CloudFiscalConfigPanel() {
			super(new MigLayout("fillx"));

			add(new JLabel(Configurator.getString("captions.fiscal_url")), "wrap");
			add(editUrl, "wrap 10");

            editLogin = new JTextField(12);
            add(new JLabel(Configurator.getString("captions.fiscal_login")), "wrap");
            add(editLogin, "wrap 10");

            editApiKey = new JPasswordField(15);
            add(new JLabel(Configurator.getString("captions.fiscal_api_key")), "wrap");
            add(editApiKey, "wrap 10");

            // секция агента
            JPanel panelAgent = new JPanel(new MigLayout("fillx"));
            add(panelAgent, "wrap");
            panelAgent.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), Configurator.getString("captions.agent")));
            checkAgent = new JCheckBox(Configurator.getString("captions.agent"));
            panelAgent.add(checkAgent);
            // Entries are listed in AgentType order, so getSelectedIndex can index
            // AgentType.values() directly.
            cbAgentType = new JComboBox<>(new String[] { Configurator.getString("captions.agent.type.bank_paying_agent"),
            		Configurator.getString("captions.agent.type.bank_paying_subagent"),
            		Configurator.getString("captions.agent.type.paying_agent"),
            		Configurator.getString("captions.agent.type.paying_subagent"),
            		Configurator.getString("captions.agent.type.attorney"),
            		Configurator.getString("captions.agent.type.commission_agent"),
            		Configurator.getString("captions.agent.type.another")});
            panelAgent.add(cbAgentType, "wrap");
            panelAgent.add(new JLabel(Configurator.getString("captions.agent.phone")));
            panelAgent.add(new JLabel(Configurator.getString("captions.agent.name")));
            panelAgent.add(new JLabel(Configurator.getString("captions.agent.supplier.phone")));
            panelAgent.add(new JLabel(Configurator.getString("captions.agent.supplier.inn")), "wrap");

		    textAgentPhones = new JTextField(12);
		    panelAgent.add(textAgentPhones);
            textAgentName = new JTextField(15);
            panelAgent.add(textAgentName);
            textSupplierPhone = new JTextField(12);
            panelAgent.add(textSupplierPhone);
            textSupplierInn = new JTextField(10);
            panelAgent.add(textSupplierInn, "wrap");
            panelAgent.add(new JLabel(Configurator.getString("captions.agent.inn")));
            panelAgent.add(new JLabel(Configurator.getString("captions.agent.address")));
            panelAgent.add(new JLabel(Configurator.getString("captions.supplier.name")), "spanx 2,wrap");

            textAgentInn = new JTextField(10);
            panelAgent.add(textAgentInn);
            textAgentAddress = new JTextField(15);
            panelAgent.add(textAgentAddress);
            textSupplierName = new JTextField(15);
            panelAgent.add(textSupplierName, "spanx 2");

            // The default URL is used both when no URL is saved and when no cloud settings exist
            // at all.
            if (settings != null && settings.getCloudSettings() != null) {
				if (settings.getCloudSettings().getUrl() != null)
					editUrl.setText(settings.getCloudSettings().getUrl());
	            else
	            	editUrl.setText("https://kassa.i-bonus.me/api/cloud-fiscal/order/");
				if (settings.getCloudSettings().getLogin() != null)
					editLogin.setText(settings.getCloudSettings().getLogin());
				if (settings.getCloudSettings().getKey() != null)
					editApiKey.setText(new String(Utils.decrypt(settings.getCloudSettings().getKey())));
				if (settings.getCloudSettings().getAgent() != null) {
					checkAgent.setSelected(true);
					if (settings.getCloudSettings().getAgent().getType() != null)
						cbAgentType.setSelectedIndex(AgentType.ordinal(settings.getCloudSettings().getAgent().getType()));
					if (settings.getCloudSettings().getAgent().getAddress() != null)
						textAgentAddress.setText(settings.getCloudSettings().getAgent().getAddress());
					if (settings.getCloudSettings().getAgent().getName() != null)
						textAgentName.setText(settings.getCloudSettings().getAgent().getName());
					if (settings.getCloudSettings().getAgent().getPhone() != null)
						textAgentPhones.setText(settings.getCloudSettings().getAgent().getPhone());
					if (settings.getCloudSettings().getAgent().getInn() != null)
						textAgentInn.setText(settings.getCloudSettings().getAgent().getInn());
					if (settings.getCloudSettings().getAgent().getSupplier() != null) {
						if (settings.getCloudSettings().getAgent().getSupplier().getPhone() != null)
							textSupplierPhone.setText(settings.getCloudSettings().getAgent().getSupplier().getPhone());
						if (settings.getCloudSettings().getAgent().getSupplier().getName() != null)
							textSupplierName.setText(settings.getCloudSettings().getAgent().getSupplier().getName());
						if (settings.getCloudSettings().getAgent().getSupplier().getInn() != null)
							textSupplierInn.setText(settings.getCloudSettings().getAgent().getSupplier().getInn());
					}
				}
			} else {
				editUrl.setText("https://kassa.i-bonus.me/api/cloud-fiscal/order/");
			}
			btnCheck = new JButton(Configurator.getString("captions.check"));
			add(btnCheck);
			btnCheck.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					checkConnection();
				}
			});
		}

		@Override
		public void saveChanges(Object config) throws ConfigurationException {
			XmlPrinter s = (XmlPrinter)config;
			// Every save from this panel marks the printer as fiscal.
			s.setFiscal(true);
			try {
				// Only checks that the text parses as a URL; the resulting object is discarded.
				new URL(editUrl.getText());
			} catch (MalformedURLException e) {
				throw new ConfigurationException(Configurator.getString("msg.enter_url"));
			}
			// добавляем закрывающий слэш
			if (!editUrl.getText().trim().endsWith("/")) {
				// Requests append the method name directly to this URL, so it needs the trailing
				// slash. The field itself is updated so the form shows what gets saved.
				editUrl.setText(editUrl.getText().trim() + "/");
			}
			// Login and key that are blank or contain only whitespace are rejected before anything
			// is written.
			if (editLogin.getText().trim().isEmpty())
				throw new ConfigurationException(Configurator.getString("msg.enter_login.fiscal"));
			if (editApiKey.getText().trim().isEmpty())
				throw new ConfigurationException(Configurator.getString("msg.enter_fiscal_api_key"));
			XmlPrinter.XmlCloudSettings xmlCloud = new XmlPrinter.XmlCloudSettings();
			xmlCloud.setUrl(editUrl.getText().trim());
			xmlCloud.setLogin(editLogin.getText().trim());
			// The key is stored encrypted with Utils.encrypt, and sendRequest decrypts it on each
			// call.
			xmlCloud.setKey(Utils.encrypt(editApiKey.getText().trim().getBytes()));
			// When the box is unchecked, no agent is saved and createReceipt sends no agent block.
			// When checked, agent and supplier text is saved untrimmed, even if empty.
			if (checkAgent.isSelected()) {
				XmlPrinter.XmlAgent xmlAgent = new XmlPrinter.XmlAgent();
				xmlAgent.setType(AgentType.values()[cbAgentType.getSelectedIndex()].name());
				xmlAgent.setAddress(textAgentAddress.getText());
				xmlAgent.setName(textAgentName.getText());
				xmlAgent.setInn(textAgentInn.getText());
				xmlAgent.setPhone(textAgentPhones.getText());
				xmlCloud.setAgent(xmlAgent);
				XmlPrinter.XmlSupplier xmlSupplier = new XmlPrinter.XmlSupplier();
				xmlSupplier.setInn(textSupplierInn.getText());
				xmlSupplier.setName(textSupplierName.getText());
				xmlSupplier.setPhone(textSupplierPhone.getText());
				xmlAgent.setSupplier(xmlSupplier);
			}
			// Replaces any previous cloud settings as a whole.
			s.setCloudSettings(xmlCloud);
		}

		/**
		 * A cloud device has no detected settings, so there is nothing to apply.
		 */
		@Override
		public void applyDetectedSettings(Object config) {
		}

		/**
		 * Tests the unsaved form values. The key is sent as typed, not decrypted, and only the
		 * credentials are posted to checkReady.
		 */
		private void checkConnection() {
			if (!editUrl.getText().endsWith("/"))
				editUrl.setText(editUrl.getText() + "/");
			// ConfigTask.runBackground runs the request and passes the reply to success or the
			// failure to exception.
			ConfigTask.runBackground(new ConfigTask<IRetailResponse>() {
	            @Override
	            public IRetailResponse run() throws Exception {
		            return sendRequest(editUrl.getText()+"checkReady", editLogin.getText().trim(), editApiKey.getText().trim(), null, IRetailResponse.class);
	            }

				@Override
				public void success(IRetailResponse response) {
					// A null reply or a status of true counts as a good connection. Otherwise the
					// result's error text, if any, is shown.
					if (response == null || response.status) {
						JOptionPane.showMessageDialog(Configurator.frame, Configurator.getString("msg.connection_good"));
					} else {
						JOptionPane.showMessageDialog(Configurator.frame, Configurator.getString("msg.connection_bad", response.result != null ? response.result.error : null));
					}
				}

				@Override
				public void exception(Exception e) {
					// Transport and API exceptions both show their message in the same failure
					// dialog.
					JOptionPane.showMessageDialog(Configurator.frame, Configurator.getString("msg.connection_bad", e.getMessage()));
				}
			});
		}
	}
}
