/*
 * Merchant login and password. Once setPassword has run, the password is kept in secret as
 * Utils.encrypt output rather than as plain text.
 */
package net.garvetra.tso.config.jaxb.main;

import java.io.UnsupportedEncodingException;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import net.garvetra.tso.Utils;

@XmlRootElement(name = "merchant")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlMerchant {

	@XmlElement(required = true)
	private String login;

	@XmlElement(required = false)
	private String password;
	
	@XmlElement(required = false)
	private String secret;

	public String getLogin() {
		return login;
	}

	/**
	 * Prefers secret: it decrypts that and decodes it as UTF-8. Without secret it returns the
	 * plain password, or an empty string if that is also absent.
	 */
	public String getPassword() {
		if (secret == null) {
			return password == null ? "" : password;
		}
		try {
			return new String(Utils.decrypt(secret), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Reached only after the decoding exception, giving an empty password.
		return "";
	}
	
	public void setPassword(String password) {
		this.password = null; //clear plain password for security cause
		try {
			this.secret = Utils.encrypt(password.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			secret = "";
		}
	}

	public void setLogin(String login) {
		this.login = login;
	}
}
