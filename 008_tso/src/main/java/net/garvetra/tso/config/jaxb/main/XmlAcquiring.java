package net.garvetra.tso.config.jaxb.main;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Card acquiring device section, with a driver class and serial port settings.
 */
@XmlRootElement(name = "acquiring")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlAcquiring implements XmlDeviceSection {

	@XmlAttribute(name = "driver", required = true)
	private String driverClassName;

	@XmlElement(name = "serial", required = true)
	private XmlSerialSettings serialSettings;
	
	/**
	 * Optional; null when the attribute is absent.
	 */
	@XmlAttribute(name = "slug")
	private String slug;

	/**
	 * A missing isEnabled attribute means acquiring is off.
	 */
	@XmlAttribute(name = "isEnabled", required = false)
	private boolean isEnabled;

	/**
	 * Let the terminal set its clock from the kiosk; false when absent.
	 */
	@XmlAttribute(name = "adjustTime", required = false)
	private boolean adjustTime;

	/**
	 * Network host of the terminal or payment service; null when not set.
	 */
	@XmlElement(name = "host")
	private XmlHost host;

	@Override
	public String getDriverClassName() {
		return driverClassName;
	}

	@Override
	public void setDriverClassName(String driverClassName) {
		this.driverClassName = driverClassName;
	}

	public String getSlug() {
		return slug;
	}

	public void setSlug(String slug) {
		this.slug = slug;
	}

	public XmlSerialSettings getSerialSettings() {
		return serialSettings;
	}

	public void setSerialSettings(XmlSerialSettings serialSettings) {
		this.serialSettings = serialSettings;
	}

	@Override
	public boolean isEnabled() {
		return isEnabled;
	}

	@Override
	public void setEnabled(boolean enabled) {
		isEnabled = enabled;
	}

	public boolean isAdjustTime() {
		return adjustTime;
	}

	public void setAdjustTime(boolean adjustTime) {
		this.adjustTime = adjustTime;
	}

	public XmlHost getHost() {
		return host;
	}

	public void setHost(XmlHost host) {
		this.host = host;
	}

	/**
	 * Address of a networked terminal (ip, port) or of a payment service (ip holds the URL, key
	 * the API key).
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class XmlHost {
		@XmlAttribute(name = "ip")
		private String ip;
		@XmlAttribute(name = "port")
		private int port;
		@XmlAttribute(name = "key")
		private String key;

		public String getIp() {
			return ip;
		}

		public void setIp(String ip) {
			this.ip = ip;
		}

		public int getPort() {
			return port;
		}

		public void setPort(int port) {
			this.port = port;
		}

		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}
	}
}
