/*
 * Unmarshalled form of FindEnterpriseByINNResponse: a result code and at most one nested
 * Enterprise record. The fields are filled directly by JAXB, and there are no setters. If the
 * response has no Enterprise element, getEnterprise returns null, so check for null before reading
 * the record.
 */
package net.garvetra.tso.hw.print.drivers.impl.cfrsoap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "FindEnterpriseByINNResponse", namespace = "http://tempuri.org/")
@XmlAccessorType(XmlAccessType.FIELD)
public class FindEnterpriseByINNResponse extends XmlBaseResponseBody {

	@XmlElement(name = "FindEnterpriseByINNResult", namespace = CFRNamespaces.NS_CFR)
	private int result;

	@XmlElement(name = "Enterprise", namespace = CFRNamespaces.NS_CFR)
	private Enterprise enterprise;

	@Override
	public int getResult() {
		return result;
	}

	public Enterprise getEnterprise() {
		return enterprise;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Enterprise {
		
		/**
		 * ID and ConsumerID are separate ids. If either element is absent, that value stays 0.
		 */
		@XmlElement(name = "ID", namespace = CFRNamespaces.NS_CFR)
		private int id;
		
		@XmlElement(name = "ConsumerID", namespace = CFRNamespaces.NS_CFR)
		private int consumerId;
		
		@XmlElement(name = "Name", namespace = CFRNamespaces.NS_CFR)
		private String name;
		
		@XmlElement(name = "INN", namespace = CFRNamespaces.NS_CFR)
		private String inn;
		
		@XmlElement(name = "LegalAddress", namespace = CFRNamespaces.NS_CFR)
		private String legalAddress;
		
		@XmlElement(name = "ActualAddress", namespace = CFRNamespaces.NS_CFR)
		private String actualAddress;
		
		public int getId() {
			return id;
		}
		
		public int getConsumerId() {
			return consumerId;
		}
		
		public String getName() {
			return name;
		}
		
		public String getInn() {
			return inn;
		}
		
		public String getLegalAddress() {
			return legalAddress;
		}
		
		public String getActualAddress() {
			return actualAddress;
		}
		
	}
}
