/*
 * Builds the quick-start wizard page where the user picks one of four modes with radio buttons:
 * sign in with an existing account, register, restore a password, or send feedback. A shared
 * radioListener shows only the panel of the selected mode, and onBeforeNext branches on the same
 * selection when the wizard moves on. Outcomes and validation errors are reported by throwing
 * WizardFlowException with a JOptionPane message type, even when an action succeeds. Sign-in sets
 * shop credentials on Configurator.transactionManager and sends a request, while feedback is
 * posted as an HTML form to a fixed HTTP endpoint. The login field and the flag box keep each
 * other in step through the phoneCodes prefix table, and settingPrefix plus a listener-local flag
 * stop their listeners from feeding back into each other.
 */
package net.garvetra.tso.config.app.quickstart;

import java.awt.Desktop;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.config.app.ConfigPanel;
import net.garvetra.tso.config.app.Configurator;
import net.garvetra.tso.config.app.ShopConfigPanel;
import net.garvetra.tso.config.jaxb.main.XmlConfiguration;
import net.garvetra.tso.config.jaxb.main.XmlLocale;
import net.garvetra.tso.config.jaxb.main.XmlMerchant;
import net.garvetra.tso.config.jaxb.main.XmlUpdates;
import net.garvetra.tso.core.server.TransactionException;
import net.garvetra.tso.core.server.req.ConfirmRegistrationRequest;
import net.garvetra.tso.core.server.req.RegisterAccountRequest;
import net.garvetra.tso.core.server.req.RestorePasswordRequest;
import net.garvetra.tso.core.server.req.SendRecoveryCodeRequest;
import net.garvetra.tso.core.server.resp.ConfirmRegistrationResponse;

/**
 * Wizard page whose state lives entirely in its Swing components, so the selected radio button and
 * the field contents are what onBeforeNext and saveChanges act on.
 */
public class UserPasswordPanel extends ConfigPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Login of the existing account; every edit to it runs updateFlag, and its trimmed text is
	 * what doExistingUser sends and saveChanges stores.
	 */
	private JPHTextField editExistingLogin;

	private JPasswordField editExistingPassword;

	private JPanel exisingUserPanel;

	private JRadioButton radioExistingUser;

	private JRadioButton radioNewUser;

	private JPanel newUserPanel;

	private JTextField editNewLogin;

	private JPasswordField editNewPassword;

	private JPasswordField editNewPassword2;

	private JRadioButton radioLostPassword;

	private JPanel lostPasswordPanel;

	private JTextField editRestoreLogin;

	private JPasswordField editRestorePassword;

	private JPasswordField editRestorePassword2;

	private JRadioButton radioFeedback;

	private JPanel feedbackPanel;

	private JTextField editFeedbackName;

	private JTextField editFeedbackPhone;

	private JTextField editFeedbackEmail;

	private JTextField editFeedbackSubject;

	private TextArea editFeedbackText;

	/**
	 * Label for editRemindVerificationCode; the two are always shown and hidden together.
	 */
	private JLabel labelVerificationCode;

	/**
	 * Visible only after a recovery code has been requested, and doRemindPassword uses that
	 * visibility to tell its first step from its second.
	 */
	private JTextField editRemindVerificationCode;

	private JTextField editNewEmail;

	/**
	 * Label for editNewUserCode; shown and hidden together with it.
	 */
	private JLabel labelNewUserCode;

	/**
	 * Visible only after a registration request succeeded, and doNewUser uses that visibility to
	 * choose between registering and confirming.
	 */
	private JTextField editNewUserCode;

	/**
	 * Holds country code strings as items (the item listener casts them to String); its selection
	 * and the login's phone prefix are kept in step.
	 */
	private FlagBox cbFlags;

	/**
	 * Kept as a field so onBeforeNext can re-run it after changing the selection in code, because
	 * setSelected on a radio button fires no ActionEvent.
	 */
	private ActionListener radioListener;

	/** Set while the flag box writes a prefix into the login, so updateFlag keeps the chosen flag. */
	private boolean settingPrefix;

	public UserPasswordPanel() {
		super("titles.shop", null);

		setLayout(new MigLayout("align center"));

		radioExistingUser = new JRadioButton(Configurator.getString("captions.existing_account"));
		add(radioExistingUser, "alignx center, wrap");

		exisingUserPanel = new JPanel(new MigLayout("gapx 10"));
		add(exisingUserPanel, "align center, hidemode 2, wrap");

		// The flag box takes the first column of this panel, which is why the password field below
		// uses skip 1 to line up under the login.
		cbFlags = new FlagBox();
		exisingUserPanel.add(cbFlags);

		editExistingLogin = new JPHTextField(30, Configurator.getString("captions.merchant_login_ph"));
		exisingUserPanel.add(editExistingLogin, "wrap 10, growx");

		editExistingPassword = new JPHPasswordField(10, Configurator.getString("captions.merchant_password_ph"));
		exisingUserPanel.add(editExistingPassword, "skip 1, wrap 10, growx");
		
		radioNewUser = new JRadioButton(Configurator.getString("captions.new_account"));
		add(radioNewUser, "alignx center, wrap");

		newUserPanel = new JPanel(new MigLayout("gapx 10"));
		newUserPanel.add(new JLabel(Configurator.getString("captions.login_phone")), "alignx right");
		editNewLogin = new JTextField(10);
		newUserPanel.add(editNewLogin, "growx, wrap");

		newUserPanel.add(new JLabel(Configurator.getString("captions.login_email")), "alignx right");
		editNewEmail = new JTextField(10);
		newUserPanel.add(editNewEmail, "growx, wrap");

		newUserPanel.add(new JLabel(Configurator.getString("captions.merchant_password")), "alignx right");
		editNewPassword = new JPasswordField(10);
		newUserPanel.add(editNewPassword, "wrap 10, growx");

		newUserPanel.add(new JLabel(Configurator.getString("captions.merchant_password2")), "alignx right");
		editNewPassword2 = new JPasswordField(10);
		newUserPanel.add(editNewPassword2, "wrap 10, growx");
		
		// The field now points to a second panel holding a caption and a button that opens the
		// registration page; this second panel is the one added to the page and toggled by
		// radioListener.
		newUserPanel = new JPanel(new MigLayout("gapx 10, alignx center"));
		newUserPanel.add(new JLabel(Configurator.getString("captions.registration.only.site")), "alignx center, wrap");
		JButton registerUser = new JButton(Configurator.getString("captions.goto.site"));
		newUserPanel.add(registerUser, "alignx center");
		registerUser.addActionListener(e->goToWebRegister());
		
		add(newUserPanel, "align center, hidemode 2, wrap");

		// These go into the panel that newUserPanel now holds; hidemode 3 takes them out of the
		// layout entirely while hidden, so no empty row is left.
		labelNewUserCode = new JLabel(Configurator.getString("captions.verification_code"));
		newUserPanel.add(labelNewUserCode, "alignx right, hidemode 3");
		editNewUserCode = new JTextField(6);
		newUserPanel.add(editNewUserCode, "wrap 10, growx, hidemode 3");

		radioLostPassword = new JRadioButton(Configurator.getString("captions.lost_password"));
		add(radioLostPassword, "alignx center, wrap");

		lostPasswordPanel = new JPanel(new MigLayout("gapx 10"));
		lostPasswordPanel.add(new JLabel(Configurator.getString("captions.login_phone_or_email")), "alignx right");
		editRestoreLogin = new JTextField(10);
		lostPasswordPanel.add(editRestoreLogin, "growx, wrap");

		lostPasswordPanel.add(new JLabel(Configurator.getString("captions.new_merchant_password")), "alignx right");
		editRestorePassword = new JPasswordField(10);
		lostPasswordPanel.add(editRestorePassword, "wrap 10, growx");

		lostPasswordPanel.add(new JLabel(Configurator.getString("captions.merchant_password2")), "alignx right");
		editRestorePassword2 = new JPasswordField(10);
		lostPasswordPanel.add(editRestorePassword2, "wrap 10, growx");

		labelVerificationCode = new JLabel(Configurator.getString("captions.verification_code"));
		lostPasswordPanel.add(labelVerificationCode, "alignx right, hidemode 3");
		editRemindVerificationCode = new JTextField(6);
		lostPasswordPanel.add(editRemindVerificationCode, "wrap 10, growx, hidemode 3");

		// Hidden until doRemindPassword has asked the server for a recovery code.
		editRemindVerificationCode.setVisible(false);
		labelVerificationCode.setVisible(false);
		
		// As with newUserPanel, the field is reassigned to a panel with a caption and a button
		// that opens the site's start page; this one is added and toggled.
		lostPasswordPanel = new JPanel(new MigLayout("gapx 10"));
		lostPasswordPanel.add(new JLabel(Configurator.getString("captions.pass.repair.only.site")), "wrap");
		JButton restorePassword = new JButton(Configurator.getString("captions.goto.site"));
		lostPasswordPanel.add(restorePassword, "alignx center");
		restorePassword.addActionListener(e->goToWebLostPassword());
		
		// hidemode 2 lets a hidden mode panel collapse to zero size, so only the selected mode
		// takes space.
		add(lostPasswordPanel, "alignx center, hidemode 2, wrap");
		
		radioFeedback = new JRadioButton(Configurator.getString("captions.feedback"));
		add(radioFeedback, "alignx center, wrap");
		feedbackPanel = new JPanel(new MigLayout(""));
		add(feedbackPanel, "alignx center, hidemode 2, wrap");
		
		feedbackPanel.add(new JLabel(Configurator.getString("captions.feedback.name")), "alignx right");
		editFeedbackName = new JTextField(15);
		feedbackPanel.add(editFeedbackName, "wrap");
		
		feedbackPanel.add(new JLabel(Configurator.getString("captions.feedback.phone")), "alignx right");
		editFeedbackPhone = new JTextField(10);
		feedbackPanel.add(editFeedbackPhone, "wrap");
		
		feedbackPanel.add(new JLabel(Configurator.getString("captions.feedback.email")), "alignx right");
		editFeedbackEmail = new JTextField(15);
		feedbackPanel.add(editFeedbackEmail, "wrap");
		
		feedbackPanel.add(new JLabel(Configurator.getString("captions.feedback.subject")), "spanx 2, wrap");
		editFeedbackSubject = new JTextField();
		feedbackPanel.add(editFeedbackSubject, "spanx 2, growx, wrap");
		
		// An AWT TextArea of five rows by forty columns, spanning both grid columns under the
		// subject.
		editFeedbackText = new TextArea(5, 40);
		feedbackPanel.add(editFeedbackText, "spanx 2, grow");
		
		// The group makes the four radio buttons mutually exclusive, so at most one of the
		// isSelected checks in radioListener and onBeforeNext is true.
		ButtonGroup radioGroup = new ButtonGroup();
		radioGroup.add(radioNewUser);
		radioGroup.add(radioExistingUser);
		radioGroup.add(radioLostPassword);
		radioGroup.add(radioFeedback);
		
		// Ignores its event argument, which is why it can be called directly with null; it shows
		// exactly the panel whose radio button is selected.
		radioListener = e -> {
			exisingUserPanel.setVisible(radioExistingUser.isSelected());
			newUserPanel.setVisible(radioNewUser.isSelected());
			lostPasswordPanel.setVisible(radioLostPassword.isSelected());
			feedbackPanel.setVisible(radioFeedback.isSelected());
			// The frame is packed only when the newly shown panel needs more height than the page
			// currently has, so switching to a smaller panel never shrinks the window;
			// Configurator.frame may still be null while the page is built.
			if (Configurator.frame != null && getPreferredSize().getHeight() > getHeight()) {
				Configurator.frame.pack();
			}
			// Hiding the code fields whenever a mode is re-shown puts doRemindPassword and
			// doNewUser back at their first step, so a stale code field is not reused.
			if (lostPasswordPanel.isVisible()) {
				editRemindVerificationCode.setVisible(false);
				labelVerificationCode.setVisible(false);
			} else if (newUserPanel.isVisible()) {
				labelNewUserCode.setVisible(false);
				editNewUserCode.setVisible(false);
			}
		};
		
		radioNewUser.addActionListener(radioListener);
		radioExistingUser.addActionListener(radioListener);
		radioLostPassword.addActionListener(radioListener);
		radioFeedback.addActionListener(radioListener);
		// Existing-account mode is the default; the direct call applies its visibility because
		// setSelected does not trigger the action listeners.
		radioExistingUser.setSelected(true);
		radioListener.actionPerformed(null);
		
		// setText and typing both arrive here, so programmatic prefix writes from the item
		// listener also reach updateFlag unless settingPrefix is set.
		editExistingLogin.getDocument().addDocumentListener(new DocumentListener() {
			
			@Override
			public void removeUpdate(DocumentEvent e) {
				updateFlag();
			}
			
			@Override
			public void insertUpdate(DocumentEvent e) {
				updateFlag();
			}
			
			@Override
			public void changedUpdate(DocumentEvent e) {
				updateFlag();
			}
		});
		
		// Writes or clears the phone prefix when the user changes the flag; a selection change
		// produces a DESELECTED event for the old item and a SELECTED event for the new one.
		cbFlags.addItemListener(new ItemListener() {
			
			// guards against re-entry while the login field is being updated
			private boolean changing;
			
			@Override
			public void itemStateChanged(ItemEvent e) {
				try {
					// setText below fires the document listener, which can call setSelectedItem
					// and re-enter this method; the flag makes such nested calls return at once.
					if (changing) {
						return;
					}
					changing = true;
					// The old country's prefix is cleared only if the login is exactly that
					// prefix, so a typed number is kept; for example, switching away from "RU"
					// clears "+7" but keeps "+7999".
					if (e.getStateChange() == ItemEvent.DESELECTED) {
						String c = (String) e.getItem();
						for (String[] pk: phoneCodes) {
							if (pk[1].equals(c)) {
								if (editExistingLogin.getText().equals(pk[0])) {
									editExistingLogin.setText("");
								}
								// Returns after the first table row for this country; countries
								// that share a prefix are found by their own row, not by the
								// prefix.
								return;
							}
						}
					} else if (e.getStateChange() == ItemEvent.SELECTED) {
						String c = (String) e.getItem();
						// A prefix is written only into an empty login, so a number the user
						// already typed is never replaced.
						if (editExistingLogin.getText().isEmpty()) {
							for (String[] pk: phoneCodes) {
								if (pk[1].equals(c)) {
									// Without this, updateFlag would re-pick the country from the
									// new text and could choose another row with the same prefix;
									// choosing "US" writes "+1", which updateFlag would match to
									// the earlier "CA" row first.
									settingPrefix = true;
									editExistingLogin.setText(pk[0]);
									return;
								}
							}
						}
					}
				} finally {
					changing = false;
					settingPrefix = false;
				}
			}
		});

		// Starts from the system locale's country; since the login is still empty, the SELECTED
		// event fills in that country's prefix, e.g. "RU" gives "+7".
		cbFlags.setSelectedItem(Locale.getDefault().getCountry());
	}

	@Override
	protected void saveChanges(XmlConfiguration config) throws ConfigurationException {
		
        XmlMerchant merchant = new XmlMerchant();
        merchant.setLogin(editExistingLogin.getText());
        // getPassword returns a char array, which is turned into a String because XmlMerchant
        // stores the password as text.
        merchant.setPassword(new String(editExistingPassword.getPassword()));
        config.setMerchant(merchant);
        
        
        // An existing locale list is kept as it is; only a configuration without locales gets a
        // single default of country "RU" and language "ru".
        if (config.getLocales() != null) {
        	config.setLocales(config.getLocales());
        } else {
            XmlLocale locale = new XmlLocale();
            locale.setCountry("RU");
            locale.setLanguage("ru");
	        config.setLocales(Arrays.asList(locale));
        }
        
        // Update settings are replaced on every save, so any update settings already in the
        // configuration are overwritten.
        XmlUpdates updates = new XmlUpdates();
        updates.setEnabled(true);
        updates.setUrl("https://updates.example/tso/");
        config.setUpdates(updates);

	}
	
	@Override
	protected void onBeforeNext() throws WizardFlowException {
		if (radioExistingUser.isSelected()) {
			doExistingUser();
		} else if (radioNewUser.isSelected()) {
			// Registration and password recovery are not done here: the page switches back to the
			// sign-in mode and throws an information message asking the user to sign in
			// afterwards.
			radioExistingUser.setSelected(true);
			radioListener.actionPerformed(null);
			throw new WizardFlowException(JOptionPane.INFORMATION_MESSAGE, Configurator.getString("msg.please_authorize_after_reg"));
		} else if (radioLostPassword.isSelected()){
			radioExistingUser.setSelected(true);
			radioListener.actionPerformed(null);
			throw new WizardFlowException(JOptionPane.INFORMATION_MESSAGE, Configurator.getString("msg.please_authorize_after_reset"));
		} else if (radioFeedback.isSelected()) {
			doFeedback();
		} else {
			throw new WizardFlowException(JOptionPane.ERROR_MESSAGE, "Not implemented");
		}
	}

	/**
	 * Validates the form, posts it, and always ends by throwing: an error message on bad input or
	 * an IOException, otherwise an information message that the feedback was sent.
	 */
	private void doFeedback() throws WizardFlowException {
		String email = editFeedbackEmail.getText().trim();
		String phone = editFeedbackPhone.getText().trim();
		if (email.isEmpty() || !email.matches("[\\w\\-\\.]+@.+\\.\\w+")) {
			throw new WizardFlowException(JOptionPane.ERROR_MESSAGE, Configurator.getString("msg.feedback.incorrect_email"));
		} else if (phone.isEmpty() || !phone.matches("(\\+|8)\\d{10,12}")) {
			throw new WizardFlowException(JOptionPane.ERROR_MESSAGE, Configurator.getString("msg.feedback.incorrect_phone"));
		}
		String text = editFeedbackText.getText().trim();
		if (text.isEmpty()) {
			throw new WizardFlowException(JOptionPane.ERROR_MESSAGE, Configurator.getString("msg.feedback.enter_text"));
		}
		String subj = editFeedbackSubject.getText().trim();
		String clientName = editFeedbackName.getText().trim();
		try {
			URL url = new URL("https://leads.example/local/ajax/lead_add/");
			// Builds an application/x-www-form-urlencoded body; every value goes through
			// URLEncoder with UTF-8, and each field but the last ends with "&".
			StringBuilder post = new StringBuilder();
			post.append("SOURCE=").append(URLEncoder.encode("Приложение I-Retail (windows)", "UTF-8")).append("&");
			post.append("PRODUCT=IRETAIL&");
			post.append("TYPE_SOURCE=").append(URLEncoder.encode("Форма обратной связи", "UTF-8")).append("&");
			if (!clientName.isEmpty()) {
				post.append("NAME=").append(URLEncoder.encode(clientName, "UTF-8")).append("&");
			}
			if (!email.isEmpty()) {
				post.append("EMAIL=").append(URLEncoder.encode(email, "UTF-8")).append("&");
			}
			if (!phone.isEmpty()) {
				post.append("MOBILE=").append(URLEncoder.encode(phone, "UTF-8")).append("&");
			}
			// MESSAGE is always the last field, so it needs no trailing "&"; subject "Help" and
			// text "hi" give MESSAGE=Help%3A+hi.
			post.append("MESSAGE=");
			if (!subj.isEmpty()) {
				post.append(URLEncoder.encode(subj + ": ", "UTF-8"));
			}
			post.append(URLEncoder.encode(text.trim(), "UTF-8"));
			Configurator.logger.info("Sending feedback to: {}...", url.toString());
			Configurator.logger.info("POST data: " + post.toString() );
			// URL-encoded output contains only ASCII characters, so encoding the body as ASCII
			// loses nothing, and the byte count is the value sent as Content-Length.
			byte[] data = post.toString().getBytes("ASCII");
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			String cType;
			try {
				c.setRequestMethod("POST");
				c.setDoOutput(true);
				c.addRequestProperty("Content-type", "application/x-www-form-urlencoded");
				c.addRequestProperty("Content-Length", Integer.toString(data.length));
				// The body must be fully written and its stream closed before getInputStream,
				// which sends the request and waits for the response.
				try (OutputStream os = c.getOutputStream()) {
					os.write(data);
				}
				// HttpURLConnection throws an IOException here for an error status, which ends up
				// as an error WizardFlowException below; otherwise the response is copied byte by
				// byte into buf.
				try (InputStream is = c.getInputStream()) {
					int b;
					while (-1 != (b = is.read())) {
						buf.write(b);
					}
				}
				// The content type is read before disconnect in the finally block, because the
				// charset is chosen only after the connection is closed.
				cType = c.getContentType();
			} finally {
				c.disconnect();
			}
			// The response is decoded with the charset named in the Content-Type header, or UTF-8
			// when none is given: "text/html; charset=windows-1251" gives windows-1251, and quoted
			// values such as charset="utf-8" are unquoted by the pattern.
			String charset = "UTF-8";
			if (cType != null && cType.contains("charset=")) {
				Matcher m = Pattern.compile("charset=\"?([^\";]+)").matcher(cType);
				if (m.find()) {
					charset = m.group(1);
				}
			}
			// An unknown charset name raises UnsupportedEncodingException, an IOException, so it
			// is reported like a network failure.
			String response = new String(buf.toByteArray(), charset);
			Configurator.logger.info("Response: {}" + response);
		} catch (IOException e) {
			throw new WizardFlowException(JOptionPane.ERROR_MESSAGE, e.getMessage());
		}
		throw new WizardFlowException(JOptionPane.INFORMATION_MESSAGE, Configurator.getString("msg.feedback.sent"));
	}
	
	/**
	 * Two-step password recovery chosen by the visibility of the code field: the first call
	 * requests a recovery code, the second sends the code with the new password.
	 */
	private void doRemindPassword() throws WizardFlowException {
		String login = editRestoreLogin.getText().trim();
		if (login.isEmpty()) {
			throw new WizardFlowException(JOptionPane.ERROR_MESSAGE, Configurator.getString("msg.enter_phone"));
		}
		char[] password = editRestorePassword.getPassword();
		if (password.length == 0) {
			throw new WizardFlowException(JOptionPane.ERROR_MESSAGE, Configurator.getString("msg.create_password"));
		}
		char[] password2 = editRestorePassword2.getPassword();
		// Arrays.equals compares the two char arrays by content, so the passwords must match
		// character for character, with equal lengths.
		if (!Arrays.equals(password, password2)) {
			throw new WizardFlowException(JOptionPane.ERROR_MESSAGE, Configurator.getString("msg.passwords_not_equal"));
		}
		// Code field visible means a recovery code was already requested, so this is the second
		// step.
		if (editRemindVerificationCode.isVisible()) {
			if (editRemindVerificationCode.getText().trim().isEmpty()) {
				throw new WizardFlowException(JOptionPane.ERROR_MESSAGE, Configurator.getString("msg.enter_verification_code"));
			}
			try {
				// After the restore request succeeds, credentials are taken from the
				// existing-account fields and a request with null is sent through the transaction
				// manager.
				Configurator.transactionManager.sendRequest(new RestorePasswordRequest(login, 
						new String(password), new String(password), editRemindVerificationCode.getText()));
				Configurator.transactionManager.setShopCredentials(ShopConfigPanel.DEFAULT_SYSTEM_URL, 
						editExistingLogin.getText().trim(),
						new String(editExistingPassword.getPassword()));
				Configurator.transactionManager.sendRequest(null);
			} catch (TransactionException e) {
				throw new WizardFlowException(e);
			}
		} else {
			// First step: credentials are cleared before asking for a recovery code, so the
			// request carries no login.
			Configurator.transactionManager.setShopCredentials(ShopConfigPanel.DEFAULT_SYSTEM_URL, null, null);
			try {
				Configurator.transactionManager.sendRequest(new SendRecoveryCodeRequest(login, null));
			} catch (TransactionException e) {
				throw new WizardFlowException(e);
			}
			// Reveals the code field and throws an information message, so the next call of this
			// method runs the second step.
			editRemindVerificationCode.setVisible(true);
			labelVerificationCode.setVisible(true);
			editRemindVerificationCode.requestFocus();
			throw new WizardFlowException(JOptionPane.INFORMATION_MESSAGE, Configurator.getString("msg.enter_verification_code"));
		}
	}
	
	/**
	 * Two-step registration chosen by the visibility of the code field: the first call sends
	 * RegisterAccountRequest, the second confirms it with the entered code.
	 */
	private void doNewUser() throws WizardFlowException {
		String login = editNewLogin.getText().trim();
		if (login.isEmpty()) {
			throw new WizardFlowException(JOptionPane.ERROR_MESSAGE, Configurator.getString("msg.enter_phone"));
		}
		String email = editNewEmail.getText().trim();
		if (email.isEmpty()) {
			throw new WizardFlowException(JOptionPane.ERROR_MESSAGE, Configurator.getString("msg.enter_email"));
		}
		char[] password = editNewPassword.getPassword();
		if (password.length == 0) {
			throw new WizardFlowException(JOptionPane.ERROR_MESSAGE, Configurator.getString("msg.create_password"));
		}
		char[] password2 = editNewPassword2.getPassword();
		if (!Arrays.equals(password, password2)) {
			throw new WizardFlowException(JOptionPane.ERROR_MESSAGE, Configurator.getString("msg.passwords_not_equal"));
		}
		// Code field visible means registration was already requested, so this call confirms it.
		if (editNewUserCode.isVisible()) {
			if (editNewUserCode.getText().trim().isEmpty()) {
				throw new WizardFlowException(JOptionPane.ERROR_MESSAGE, Configurator.getString("msg.enter_verification_code"));
			}
			// Credentials are cleared before the confirmation, as the account is not usable until
			// it succeeds.
			Configurator.transactionManager.setShopCredentials(ShopConfigPanel.DEFAULT_SYSTEM_URL, null, null);
			try {
				ConfirmRegistrationResponse response = (ConfirmRegistrationResponse) 
						Configurator.transactionManager.sendRequest(new ConfirmRegistrationRequest(login, 
								email, login, new String(password), editNewUserCode.getText().trim()));
				// A wrong SMS code is reported before a wrong email code; these
				// WizardFlowExceptions are not caught by the TransactionException handler below
				// and pass straight to the caller.
				if (response.result.errorCodePhone) {
					throw new WizardFlowException(JOptionPane.ERROR_MESSAGE, Configurator.getString("msg.incorrect_code_sms"));
				} else if (response.result.errorCodeEmail) {
					throw new WizardFlowException(JOptionPane.ERROR_MESSAGE, Configurator.getString("msg.incorrect_code_email"));
				}
				// After a successful confirmation the new login and password become the shop
				// credentials, and a request with null is sent through the transaction manager.
				Configurator.transactionManager.setShopCredentials(ShopConfigPanel.DEFAULT_SYSTEM_URL, 
						login.trim(),
						new String(password));
				Configurator.transactionManager.sendRequest(null);
			} catch (TransactionException e) {
				throw new WizardFlowException(e);
			}
		} else {
			// First step: registration is sent with no credentials set, and on success the code
			// field is revealed and an information message is thrown, so the next call confirms.
			Configurator.transactionManager.setShopCredentials(ShopConfigPanel.DEFAULT_SYSTEM_URL, null, null);
			try {
				Configurator.transactionManager.sendRequest(new RegisterAccountRequest(login, email, new String(password)));
			} catch (TransactionException e) {
				throw new WizardFlowException(e);
			}
			labelNewUserCode.setVisible(true);
			editNewUserCode.setVisible(true);
			editNewUserCode.requestFocus();
			throw new WizardFlowException(JOptionPane.INFORMATION_MESSAGE, Configurator.getString("msg.enter_verification_code"));
		}
	}
	
	/**
	 * Validates the login and password, installs them as shop credentials and sends a request with
	 * null; a TransactionException is rethrown wrapped in WizardFlowException.
	 */
	private void doExistingUser() throws WizardFlowException {
		String login = editExistingLogin.getText().trim();
		if (login.isEmpty()) {
			throw new WizardFlowException(JOptionPane.ERROR_MESSAGE, Configurator.getString("msg.enter_login"));
		}
		char[] password = editExistingPassword.getPassword();
		if (password.length == 0) {
			throw new WizardFlowException(JOptionPane.ERROR_MESSAGE, Configurator.getString("msg.enter_password"));
		}
		
		// Credentials are applied before checkServerStringsDownloaded and the request, so both run
		// with them in place.
		Configurator.transactionManager.setShopCredentials(ShopConfigPanel.DEFAULT_SYSTEM_URL, 
				editExistingLogin.getText().trim(),
				new String(editExistingPassword.getPassword()));

		Configurator.checkServerStringsDownloaded();

		try {
			Configurator.transactionManager.sendRequest(null);
		} catch (TransactionException e) {
			throw new WizardFlowException(e);
		}

	}
	
	/**
	 * Opens the system browser at the scheme and host of DEFAULT_SYSTEM_URL with an empty path, so
	 * any port, path or query of that URL is dropped; a malformed URL (MalformedURLException is an
	 * IOException) or a browse failure is silently ignored.
	 */
	private void goToWebLostPassword() {
		try {
			URI uri = new URI(new URL(ShopConfigPanel.DEFAULT_SYSTEM_URL).getProtocol(), 
					new URL(ShopConfigPanel.DEFAULT_SYSTEM_URL).getHost(), "", null);
			Desktop.getDesktop().browse(uri);
		} catch (URISyntaxException | IOException ignore) {
		}
	}
	/**
	 * As goToWebLostPassword, but with path "/register" on the same scheme and host.
	 */
	private void goToWebRegister() {
		try {
			URI uri = new URI(new URL(ShopConfigPanel.DEFAULT_SYSTEM_URL).getProtocol(), 
					new URL(ShopConfigPanel.DEFAULT_SYSTEM_URL).getHost(), "/register", null);
			Desktop.getDesktop().browse(uri);
		} catch (URISyntaxException | IOException ignore) {
		}
	}
	
	/**
	 * Selects the country of the first phoneCodes row whose prefix starts the login text.
	 */
	private void updateFlag() {
		String text = editExistingLogin.getText();
		// Skipped while the item listener writes a prefix, and for texts shorter than two
		// characters, so "+" alone selects nothing.
		if (settingPrefix || text.length() < 2) {
			return;
		}
		// Rows are checked in table order, so order decides between overlapping prefixes: "+77..."
		// selects "KZ" because that row comes before "+7", while "+79..." selects "RU".
		for (String[] pk: phoneCodes) {
			if (text.startsWith(pk[0])) {
				cbFlags.setSelectedItem(pk[1]);
				return;
			}
		}
	}
	
	// phone prefix and country code pairs; the first matching prefix wins
	private static final String[][] phoneCodes = {
	    {"+93",     "AF"},
	    {"+355",    "AL"},
	    {"+213",    "DZ"},
	    {"+1684",   "AS"},
	    {"+376",    "AD"},
	    {"+244",    "AO"},
	    {"+1264",   "AI"},
	    {"+672",    "AQ"},
	    {"+1268",   "AG"},
	    {"+54",     "AR"},
	    {"+374",    "AM"},
	    {"+297",    "AW"},
	    {"+61",     "AU"},
	    {"+43",     "AT"},
	    {"+994",    "AZ"},
	    {"+1242",   "BS"},
	    {"+973",    "BH"},
	    {"+880",    "BD"},
	    {"+1246",   "BB"},
	    {"+375",    "BY"},
	    {"+32",     "BE"},
	    {"+501",    "BZ"},
	    {"+229",    "BJ"},
	    {"+1441",   "BM"},
	    {"+975",    "BT"},
	    {"+591",    "BO"},
	    {"+387",    "BA"},
	    {"+267",    "BW"},
	    {"+55",     "BR"},
	    {"+246",    "IO"},
	    {"+1284",   "VG"},
	    {"+673",    "BN"},
	    {"+359",    "BG"},
	    {"+226",    "BF"},
	    {"+257",    "BI"},
	    {"+855",    "KH"},
	    {"+237",    "CM"},
	    {"+1",      "CA"},
	    {"+238",    "CV"},
	    {"+1345",   "KY"},
	    {"+236",    "CF"},
	    {"+235",    "TD"},
	    {"+56",     "CL"},
	    {"+86",     "CN"},
	    {"+61",     "CX"},
	    {"+61",     "CC"},
	    {"+57",     "CO"},
	    {"+269",    "KM"},
	    {"+682",    "CK"},
	    {"+506",    "CR"},
	    {"+385",    "HR"},
	    {"+53",     "CU"},
	    {"+599",    "CW"},
	    {"+357",    "CY"},
	    {"+420",    "CZ"},
	    {"+243",    "CD"},
	    {"+45",     "DK"},
	    {"+253",    "DJ"},
	    {"+1767",   "DM"},
	    {"+1849",   "DO"},
	    {"+670",    "TL"},
	    {"+593",    "EC"},
	    {"+20",     "EG"},
	    {"+503",    "SV"},
	    {"+240",    "GQ"},
	    {"+291",    "ER"},
	    {"+372",    "EE"},
	    {"+251",    "ET"},
	    {"+500",    "FK"},
	    {"+298",    "FO"},
	    {"+679",    "FJ"},
	    {"+358",    "FI"},
	    {"+33",     "FR"},
	    {"+689",    "PF"},
	    {"+241",    "GA"},
	    {"+220",    "GM"},
	    {"+995",    "GE"},
	    {"+49",     "DE"},
	    {"+233",    "GH"},
	    {"+350",    "GI"},
	    {"+30",     "GR"},
	    {"+299",    "GL"},
	    {"+1473",   "GD"},
	    {"+1671",   "GU"},
	    {"+502",    "GT"},
	    {"+441481", "GG"},
	    {"+224",    "GN"},
	    {"+245",    "GW"},
	    {"+592",    "GY"},
	    {"+509",    "HT"},
	    {"+504",    "HN"},
	    {"+852",    "HK"},
	    {"+36",     "HU"},
	    {"+354",    "IS"},
	    {"+91",     "IN"},
	    {"+62",     "ID"},
	    {"+98",     "IR"},
	    {"+964",    "IQ"},
	    {"+353",    "IE"},
	    {"+441624", "IM"},
	    {"+972",    "IL"},
	    {"+39",     "IT"},
	    {"+225",    "CI"},
	    {"+1876",   "JM"},
	    {"+81",     "JP"},
	    {"+441534", "JE"},
	    {"+962",    "JO"},
	    {"+77",     "KZ"},
	    {"+254",    "KE"},
	    {"+686",    "KI"},
	    {"+383",    "XK"},
	    {"+965",    "KW"},
	    {"+996",    "KG"},
	    {"+856",    "LA"},
	    {"+371",    "LV"},
	    {"+961",    "LB"},
	    {"+266",    "LS"},
	    {"+231",    "LR"},
	    {"+218",    "LY"},
	    {"+423",    "LI"},
	    {"+370",    "LT"},
	    {"+352",    "LU"},
	    {"+853",    "MO"},
	    {"+389",    "MK"},
	    {"+261",    "MG"},
	    {"+265",    "MW"},
	    {"+60",     "MY"},
	    {"+960",    "MV"},
	    {"+223",    "ML"},
	    {"+356",    "MT"},
	    {"+692",    "MH"},
	    {"+222",    "MR"},
	    {"+230",    "MU"},
	    {"+262",    "YT"},
	    {"+52",     "MX"},
	    {"+691",    "FM"},
	    {"+373",    "MD"},
	    {"+377",    "MC"},
	    {"+976",    "MN"},
	    {"+382",    "ME"},
	    {"+1664",   "MS"},
	    {"+212",    "MA"},
	    {"+258",    "MZ"},
	    {"+95",     "MM"},
	    {"+264",    "NA"},
	    {"+674",    "NR"},
	    {"+977",    "NP"},
	    {"+31",     "NL"},
	    {"+599",    "AN"},
	    {"+687",    "NC"},
	    {"+64",     "NZ"},
	    {"+505",    "NI"},
	    {"+227",    "NE"},
	    {"+234",    "NG"},
	    {"+683",    "NU"},
	    {"+850",    "KP"},
	    {"+1670",   "MP"},
	    {"+47",     "NO"},
	    {"+968",    "OM"},
	    {"+92",     "PK"},
	    {"+680",    "PW"},
	    {"+970",    "PS"},
	    {"+507",    "PA"},
	    {"+675",    "PG"},
	    {"+595",    "PY"},
	    {"+51",     "PE"},
	    {"+63",     "PH"},
	    {"+64",     "PN"},
	    {"+48",     "PL"},
	    {"+351",    "PT"},
	    {"+1787",   "PR"},
	    {"+974",    "QA"},
	    {"+242",    "CG"},
	    {"+262",    "RE"},
	    {"+40",     "RO"},
	    {"+7",      "RU"},
	    {"+250",    "RW"},
	    {"+590",    "BL"},
	    {"+290",    "SH"},
	    {"+1869",   "KN"},
	    {"+1758",   "LC"},
	    {"+590",    "MF"},
	    {"+508",    "PM"},
	    {"+1784",   "VC"},
	    {"+685",    "WS"},
	    {"+378",    "SM"},
	    {"+239",    "ST"},
	    {"+966",    "SA"},
	    {"+221",    "SN"},
	    {"+381",    "RS"},
	    {"+248",    "SC"},
	    {"+232",    "SL"},
	    {"+65",     "SG"},
	    {"+1721",   "SX"},
	    {"+421",    "SK"},
	    {"+386",    "SI"},
	    {"+677",    "SB"},
	    {"+252",    "SO"},
	    {"+27",     "ZA"},
	    {"+82",     "KR"},
	    {"+211",    "SS"},
	    {"+34",     "ES"},
	    {"+94",     "LK"},
	    {"+249",    "SD"},
	    {"+597",    "SR"},
	    {"+47",     "SJ"},
	    {"+268",    "SZ"},
	    {"+46",     "SE"},
	    {"+41",     "CH"},
	    {"+963",    "SY"},
	    {"+886",    "TW"},
	    {"+992",    "TJ"},
	    {"+255",    "TZ"},
	    {"+66",     "TH"},
	    {"+228",    "TG"},
	    {"+690",    "TK"},
	    {"+676",    "TO"},
	    {"+1868",   "TT"},
	    {"+216",    "TN"},
	    {"+90",     "TR"},
	    {"+993",    "TM"},
	    {"+1649",   "TC"},
	    {"+688",    "TV"},
	    {"+1340",   "VI"},
	    {"+256",    "UG"},
	    {"+380",    "UA"},
	    {"+971",    "AE"},
	    {"+44",     "GB"},
	    {"+1",      "US"},
	    {"+598",    "UY"},
	    {"+998",    "UZ"},
	    {"+678",    "VU"},
	    {"+379",    "VA"},
	    {"+58",     "VE"},
	    {"+84",     "VN"},
	    {"+681",    "WF"},
	    {"+212",    "EH"},
	    {"+967",    "YE"},
	    {"+260",    "ZM"},
	    {"+263",    "ZW"}	};
}
