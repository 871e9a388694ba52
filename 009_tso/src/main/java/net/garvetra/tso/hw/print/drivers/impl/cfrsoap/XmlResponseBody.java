/*
 * SOAP Body content for a response. JAXB picks the concrete class by matching the child element's
 * name against the six listed response types.
 */
package net.garvetra.tso.hw.print.drivers.impl.cfrsoap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;

@XmlAccessorType(XmlAccessType.FIELD)
public class XmlResponseBody {

	@XmlElementRefs({ @XmlElementRef(type = FindEnterpriseByINNResponse.class),
			@XmlElementRef(type = LinkEnterpriseResponse.class), @XmlElementRef(type = GetSalesPointResponse.class),
			@XmlElementRef(type = LinkSalesPointResponse.class), @XmlElementRef(type = AddSalesPointResponse.class),
			@XmlElementRef(type = RegistrationCashVoucherResponse.class) })
	private Object response;

	/**
	 * Returns Object, so it must be cast to the expected response class. It is null if the body
	 * held no recognized element.
	 */
	public Object getResponse() {
		return response;
	}

}
