/*
 * Binds a printer XML element to a JAXB bean that fills the XmlDeviceSection contract with a
 * driver attribute and an enabled flag. Optional flags, nested serial, cloud, paper and cutter
 * sections, and passwords sit beside them. The nested static classes form a chain: cloud settings
 * may hold an agent, and the agent may hold a supplier. Optional yes/no attributes (share here,
 * paper on the cloud section) are kept as Boolean and stored as null in place of false. A
 * marshalled document then carries them only when they are true.
 */
package net.garvetra.tso.config.jaxb.main;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Спуллер
 */
@XmlRootElement(name = "printer")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlPrinter implements XmlDeviceSection {
	/**
	 * The driver attribute carries the driver class name that XmlDeviceSection callers read
	 * through getDriverClassName.
	 */
	@XmlAttribute(name = "driver", required = true)
	private String driverClassName;

	/**
	 * Stays null when the attribute is absent, and getFiscal returns that null as is, so callers
	 * must tell null apart from false.
	 */
	@XmlAttribute(name = "fiscal", required = false)
	private Boolean fiscal;

	/**
	 * Null means false here: setShare never stores Boolean.FALSE, and isShare turns null into
	 * false.
	 */
	@XmlAttribute(name = "share", required = false)
	private Boolean share;

	/**
	 * A missing isEnabled attribute means the printer is off.
	 */
	@XmlAttribute(name = "isEnabled", required = false)
	private boolean isEnabled;

	/**
	 * The serial and cloud sections are both optional in practice, and each getter returns null
	 * when its element is missing.
	 */
	@XmlElement(name = "serial")
	private XmlSerialSettings serialSettings;

	@XmlElement(name = "cloud")
	private XmlCloudSettings cloudSettings;

	@XmlElement(name = "paper", required = false)
	private XmlPaper paper;

	@XmlElement(name = "cutter", required = false)
	private XmlCutter cutter;

	/**
	 * Plain element text with no required flag, so it is null when the printer element has no
	 * password child.
	 */
	@XmlElement(name = "password")
	private String password;

	@XmlElement(name = "adminPassword", required = false)
	private String adminPassword;

	@Override
	public String getDriverClassName() {
		return driverClassName;
	}

	@Override
	public void setDriverClassName(String driverClassName) {
		this.driverClassName = driverClassName;
	}

	@Override
	public boolean isEnabled() {
		return isEnabled;
	}

	@Override
	public void setEnabled(boolean enabled) {
		isEnabled = enabled;
	}

	public XmlSerialSettings getSerialSettings() {
		return serialSettings;
	}

	public XmlPaper getPaper() {
		return paper;
	}

	public String getPassword() {
		return password;
	}

	public XmlCutter getCutter() {
		return cutter;
	}

	public Boolean getFiscal() {
		return fiscal;
	}

	public void setFiscal(Boolean fiscal) {
		this.fiscal = fiscal;
	}

	public boolean isShare() {
		// Maps null, which is both the absent-attribute case and the stored form of false, to
		// false.
		return share == null ? false : share;
	}

	public void setShare(boolean share) {
		// Storing null for false drops the share attribute on marshalling. A round trip of an
		// absent attribute stays absent (absent → null → false → null), and true is written as
		// share="true".
		this.share = share ? true : null;
	}

	public void setSerialSettings(XmlSerialSettings serialSettings) {
		this.serialSettings = serialSettings;
	}

	public void setPaper(XmlPaper paper) {
		this.paper = paper;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getAdminPassword() {
		return adminPassword;
	}

	public void setAdminPassword(String adminPassword) {
		this.adminPassword = adminPassword;
	}

	public XmlCloudSettings getCloudSettings() {
		return cloudSettings;
	}

	public void setCloudSettings(XmlCloudSettings cloudSettings) {
		this.cloudSettings = cloudSettings;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class XmlCloudSettings {
		@XmlElement
		private String url;
		@XmlElement
		private String login;
		@XmlElement
		private String key;
		/**
		 * Unlike the other cloud fields, this is an attribute on the cloud element itself and not
		 * a child element.
		 */
		@XmlAttribute
		private Boolean paper;
		@XmlElement
		private String password;
		@XmlElement
		private String cashPin;
		@XmlElement
		private String inn;
		/**
		 * Integer, not int, so an absent pointId stays null instead of becoming 0.
		 */
		@XmlElement
		private Integer pointId;
		@XmlElement
		private String pointName;
		@XmlElement
		private String cloudPointId;
		@XmlElement
		private String consumerId;
		@XmlElement
		private String accountId;
		@XmlElement
		private String accountName;
		/**
		 * Null when receipts are not sold on an agent's behalf.
		 */
		@XmlElement
		private XmlAgent agent;

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public String getLogin() {
			return login;
		}

		public void setLogin(String login) {
			this.login = login;
		}

		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}

		public boolean isPaper() {
			// Same null-as-false rule as the printer's share flag: an absent paper attribute reads
			// as false.
			return paper == null ? false : paper;
		}

		public void setPaper(boolean paper) {
			// False is stored as null so that marshalling omits the paper attribute. Only true is
			// written out.
			this.paper = paper ? true : null;
		}

		public String getPassword() {
			return password;
		}

		public void setPassword(String password) {
			this.password = password;
		}

		public String getCashPin() {
			return cashPin;
		}

		public void setCashPin(String cashPin) {
			this.cashPin = cashPin;
		}

		public String getInn() {
			return inn;
		}

		public void setInn(String inn) {
			this.inn = inn;
		}

		public Integer getPointId() {
			return pointId;
		}

		public void setPointId(Integer pointId) {
			this.pointId = pointId;
		}

		public String getPointName() {
			return pointName;
		}

		public void setPointName(String pointName) {
			this.pointName = pointName;
		}

		public String getCloudPointId() {
			return cloudPointId;
		}

		public void setCloudPointId(String cloudPointId) {
			this.cloudPointId = cloudPointId;
		}

		public String getConsumerId() {
			return consumerId;
		}

		public void setConsumerId(String consumerId) {
			this.consumerId = consumerId;
		}

		public String getAccountId() {
			return accountId;
		}

		public void setAccountId(String accountId) {
			this.accountId = accountId;
		}

		public String getAccountName() {
			return accountName;
		}

		public void setAccountName(String accountName) {
			this.accountName = accountName;
		}

		public XmlAgent getAgent() {
			return agent;
		}

		public void setAgent(XmlAgent agent) {
			this.agent = agent;
		}
	}

	/**
	 * Paying agent named on cloud receipts; type is an IRetailCloud.AgentType name.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class XmlAgent {
		/**
		 * The type is held as a raw string attribute and is not checked against any enum while
		 * binding, so an unknown name passes through unchanged.
		 */
		@XmlAttribute
		private String type;
		@XmlElement
		private String name;
		@XmlElement
		private String inn;
		@XmlElement
		private String phone;
		@XmlElement
		private String address;
		/**
		 * An optional nested supplier element, null when the agent has none.
		 */
		@XmlElement
		private XmlSupplier supplier;

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getInn() {
			return inn;
		}

		public void setInn(String inn) {
			this.inn = inn;
		}

		public String getPhone() {
			return phone;
		}

		public void setPhone(String phone) {
			this.phone = phone;
		}

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public XmlSupplier getSupplier() {
			return supplier;
		}

		public void setSupplier(XmlSupplier supplier) {
			this.supplier = supplier;
		}
	}

	/**
	 * Supplier of the goods sold by the agent.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class XmlSupplier {
		/**
		 * Holds the supplier's name, INN and phone as child elements of the supplier element. Each
		 * is null when its element is missing.
		 */
		@XmlElement
		private String name;
		@XmlElement
		private String inn;
		@XmlElement
		private String phone;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getInn() {
			return inn;
		}

		public void setInn(String inn) {
			this.inn = inn;
		}

		public String getPhone() {
			return phone;
		}

		public void setPhone(String phone) {
			this.phone = phone;
		}
	}
}
