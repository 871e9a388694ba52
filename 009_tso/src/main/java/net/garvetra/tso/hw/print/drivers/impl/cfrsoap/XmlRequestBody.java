/*
 * SOAP Body content for a request, holding a single operation element chosen at runtime.
 */
package net.garvetra.tso.hw.print.drivers.impl.cfrsoap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;

@XmlAccessorType(XmlAccessType.FIELD)
public class XmlRequestBody {

	/**
	 * The six listed request classes are the element types JAXB binds to this slot, and each is
	 * written under its own root element name.
	 */
	@XmlElementRefs({ @XmlElementRef(type = FindEnterpriseByINNRequest.class),
			@XmlElementRef(type = LinkEnterpriseRequest.class), @XmlElementRef(type = GetSalesPointRequest.class),
			@XmlElementRef(type = LinkSalesPointRequest.class), @XmlElementRef(type = AddSalesPointRequest.class),
			@XmlElementRef(type = RegistrationCashVoucherRequest.class) })
	private Object request;

	/**
	 * Protected no-argument constructor for JAXB.
	 */
	protected XmlRequestBody() {
	}

	public XmlRequestBody(Object request) {
		this.request = request;
	}

}
