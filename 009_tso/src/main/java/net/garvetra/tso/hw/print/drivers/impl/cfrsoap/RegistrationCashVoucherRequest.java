/*
 * Request for RegistrationCashVoucher, describing one receipt. It carries the sales point id, the
 * receipt number, the receipt and payment types, three totals, the cashier name and the list of
 * goods. JAXB writes each enum as its constant name, such as Sales or Card. The goods are written
 * as one Goods wrapper holding one Good element per ReceiptItem.
 */
package net.garvetra.tso.hw.print.drivers.impl.cfrsoap;

import java.math.BigDecimal;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "RegistrationCashVoucher", namespace = CFRNamespaces.NS_CFR)
@XmlAccessorType(XmlAccessType.FIELD)
public class RegistrationCashVoucherRequest extends XmlBaseRequestBody {

	/**
	 * The constant names are the values sent on the wire, so renaming a constant changes the XML.
	 */
	public enum ReceiptType {
		Sales, Return, Payment, Collect, UnCollect
	}

	public enum PaymentType {

		Cash, Card

	}

	@XmlElement(namespace = CFRNamespaces.NS_CFR)
	private int ConsumerSalesPointID;

	/**
	 * Sent as Number. A long holds receipt numbers beyond the int range.
	 */
	@XmlElement(namespace = CFRNamespaces.NS_CFR, name = "Number")
	private long receiptId;

	@XmlElement(namespace = CFRNamespaces.NS_CFR, name = "Type")
	private ReceiptType type;

	@XmlElement(namespace = CFRNamespaces.NS_CFR, name = "TypeMoney")
	private PaymentType payType;

	/**
	 * BigDecimal keeps the amount exact, and JAXB prints it as a plain decimal, so 10.50 goes out
	 * as 10.50.
	 */
	@XmlElement(namespace = CFRNamespaces.NS_CFR, name = "Price")
	private BigDecimal total;

	/**
	 * The three totals are passed in separately, and nothing in this class checks that they agree.
	 */
	@XmlElement(namespace = CFRNamespaces.NS_CFR, name = "PriceVAT")
	private BigDecimal totalWithVat;

	@XmlElement(namespace = CFRNamespaces.NS_CFR, name = "PriceNotVAT")
	private BigDecimal totalWithoutVat;

	@XmlElement(namespace = CFRNamespaces.NS_CFR, name = "CashierName")
	private String cashierName;

	/**
	 * If items is null, the Goods wrapper is left out. If it is an empty list, an empty Goods
	 * element is written.
	 */
	@XmlElementWrapper(namespace = CFRNamespaces.NS_CFR, name = "Goods")
	@XmlElement(namespace = CFRNamespaces.NS_CFR, name = "Good")
	private List<ReceiptItem> items;

	public RegistrationCashVoucherRequest() {
	}

	/**
	 * Stores the given list as is, so any change to it before marshalling shows up in the XML.
	 */
	public RegistrationCashVoucherRequest(int consumerSalesPointID, long receiptId, ReceiptType type,
			PaymentType payType, BigDecimal total, BigDecimal totalWithVat, BigDecimal totalWithoutVat,
			String cashierName, List<ReceiptItem> items) {
		this.ConsumerSalesPointID = consumerSalesPointID;
		this.receiptId = receiptId;
		this.type = type;
		this.payType = payType;
		this.total = total;
		this.totalWithVat = totalWithVat;
		this.totalWithoutVat = totalWithoutVat;
		this.cashierName = cashierName;
		this.items = items;
	}

	@XmlAccessorType
	public static class ReceiptItem {

		@XmlElement(namespace = CFRNamespaces.NS_CFR, name = "ID")
		private int itemId;

		@XmlElement(namespace = CFRNamespaces.NS_CFR, name = "Name")
		private String name;

		@XmlElement(namespace = CFRNamespaces.NS_CFR, name = "Price")
		private BigDecimal price;

		@XmlElement(namespace = CFRNamespaces.NS_CFR, name = "Count")
		private BigDecimal count;

		public ReceiptItem() {
		}

		public ReceiptItem(int itemId, String name, BigDecimal price, BigDecimal count) {
			this.itemId = itemId;
			this.name = name;
			this.price = price;
			this.count = count;
		}

	}

}
