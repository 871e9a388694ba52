/*
 * Serial port parameters for a device section, bound by JAXB from optional child elements. Every
 * field can be null: an absent element leaves it null, so callers must supply their own defaults.
 * The enums are written in XML by constant name, and each one carries a short desc label for
 * display.
 */
package net.garvetra.tso.config.jaxb.main;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class XmlSerialSettings {

	@XmlElement(name = "port", required = false)
	private String port;

	/**
	 * Boxed so a missing baudrate stays null instead of 0; the int constructor arguments are
	 * autoboxed.
	 */
	@XmlElement(name = "baudrate", required = false)
	private Integer baudrate;

	@XmlElement(name = "databits", required = false)
	private Integer dataBits;

	@XmlElement(name = "parity", required = false)
	private Parity parity;

	@XmlElement(name = "stopbits", required = false)
	private StopBits stopBits;

	@XmlElement(name = "flow", required = false)
	private FlowControl flowControl;

	public XmlSerialSettings(String port, int baudrate, int dataBits, Parity parity, StopBits stopBits,
			FlowControl flowControl) {
		this.port = port;
		this.baudrate = baudrate;
		this.dataBits = dataBits;
		this.parity = parity;
		this.stopBits = stopBits;
		this.flowControl = flowControl;
	}

	/**
	 * No-argument constructor that JAXB uses to create the instance before it fills the fields.
	 */
	public XmlSerialSettings() {
	}

	public enum Parity {
		/**
		 * desc is the single-letter parity code; for example, even gives E.
		 */
		none("N"), even("E"), odd("O");
		String desc;

		Parity(String desc) {
			this.desc = desc;
		}

		public String getDesc() {
			return desc;
		}
	}

	public enum StopBits {
		/**
		 * desc is the stop bit count as text; oneandhalf gives 1.5.
		 */
		one("1"), two("2"), oneandhalf("1.5");

		String desc;

		StopBits(String desc) {
			this.desc = desc;
		}

		public String getDesc() {
			return desc;
		}
	}

	public enum FlowControl {
		/**
		 * desc names the handshake; for example, hardware gives RTS/CTS.
		 */
		none("No flow control"), software("Xon/xoff"), hardware("RTS/CTS");

		String desc;

		FlowControl(String desc) {
			this.desc = desc;
		}

		public String getDesc() {
			return desc;
		}
	}

	public String getPort() {
		return port;
	}

	public Integer getBaudrate() {
		return baudrate;
	}

	public Integer getDataBits() {
		return dataBits;
	}

	public Parity getParity() {
		return parity;
	}

	public StopBits getStopBits() {
		return stopBits;
	}

	public FlowControl getFlowControl() {
		return flowControl;
	}

	@Override
	public String toString() {
		// Prints enum constant names, not desc labels.
		return "XmlSerialSettings [port=" + port + ", baudrate=" + baudrate + ", dataBits=" + dataBits + ", parity="
				+ parity + ", stopBits=" + stopBits + ", flowControl=" + flowControl + "]";
	}

	public void setPort(String port) {
		this.port = port;
	}

	public void setBaudrate(Integer baudrate) {
		this.baudrate = baudrate;
	}

	public void setDataBits(Integer dataBits) {
		this.dataBits = dataBits;
	}

	public void setParity(Parity parity) {
		this.parity = parity;
	}

	public void setStopBits(StopBits stopBits) {
		this.stopBits = stopBits;
	}

	public void setFlowControl(FlowControl flowControl) {
		this.flowControl = flowControl;
	}
}
