/*
 * Reads RegistrationCashVoucherResponse. It holds the result code, the service's receipt number as
 * a string, a NumberChange int, and header and footer text, each exposed through a getter.
 */
package net.garvetra.tso.hw.print.drivers.impl.cfrsoap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "RegistrationCashVoucherResponse", namespace = "http://tempuri.org/")
public class RegistrationCashVoucherResponse extends XmlBaseResponseBody {

	@XmlElement(name = "RegistrationCashVoucherResult", namespace = CFRNamespaces.NS_CFR)
	private int result;

	@XmlElement(name = "CFRNumber", namespace = CFRNamespaces.NS_CFR)
	private String cfrNumber;

	/**
	 * Exposed as getChangeNumber. It reads 0 when the element is absent.
	 */
	@XmlElement(name = "NumberChange", namespace = CFRNamespaces.NS_CFR)
	private int changeNumber;

	@XmlElement(name = "Header", namespace = CFRNamespaces.NS_CFR)
	private String header;

	@XmlElement(name = "Footer", namespace = CFRNamespaces.NS_CFR)
	private String footer;

	@Override
	public int getResult() {
		return result;
	}

	public String getCfrNumber() {
		return cfrNumber;
	}

	public int getChangeNumber() {
		return changeNumber;
	}

	/**
	 * The getter names differ from the Header and Footer element names they return.
	 */
	public String getReceiptHeader() {
		return header;
	}

	public String getReceiptFooter() {
		return footer;
	}

}
