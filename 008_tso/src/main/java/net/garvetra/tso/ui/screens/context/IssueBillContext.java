/*
 * Collects the results of issuing a bill: the pay method, order and bill numbers, payment ids,
 * issued amount, commission and payer account, plus an optional pair of alcohol URL and sign. It
 * also exposes its PaymentContext through PaymentContextWrapper. Every field is set in the
 * constructor and only read afterwards, and hasAlcohol derives its answer from the alcohol pair.
 */
package net.garvetra.tso.ui.screens.context;

import java.math.BigDecimal;
import java.util.List;

import net.garvetra.tso.config.jaxb.pays.XmlPayMethod;

public class IssueBillContext implements ScreenContext, PaymentContextWrapper {

	private XmlPayMethod method;
	private String orderNumber;
	private PaymentContext paymentContext;
	private List<String> paymentIds;
	private BigDecimal issueAmount;
	private BigDecimal commission;
	private String payerAccount;
	private String billNumber;
	private String alcoSign;
	private String alcoUrl;
	private int orderId;

	/**
	 * The parameter order differs from the field order: payerAccount comes second and alcoUrl
	 * precedes alcoSign. Callers must match this order, since several adjacent parameters share
	 * the same type.
	 */
	public IssueBillContext(XmlPayMethod method, String payerAccount, PaymentContext paymentContext, String orderNumber, String billNumber, BigDecimal issueAmount,
			 BigDecimal commission, List<String> paymentIds, String alcoUrl, String alcoSign) {
		super();
		this.method = method;
		this.billNumber = billNumber;
		this.orderNumber = orderNumber;
		this.paymentContext = paymentContext;
		this.paymentIds = paymentIds;
		this.issueAmount = issueAmount;
		this.commission = commission;
		this.payerAccount = payerAccount;
		this.alcoUrl = alcoUrl;
		this.alcoSign = alcoSign;
	}

	public XmlPayMethod getMethod() {
		return method;
	}

	public String getOrderNumber() {
		return orderNumber;
	}

	public int getOrderId() {
		return orderId;
	}

	public String getBillNumber() {
		return billNumber;
	}

	/**
	 * Implements PaymentContextWrapper, so code that only knows the wrapper can still reach the
	 * payment context.
	 */
	@Override
	public PaymentContext getPaymentContext() {
		return paymentContext;
	}

	public List<String> getPaymentIds() {
		return paymentIds;
	}

	public BigDecimal getIssueAmount() {
		return issueAmount;
	}

	public BigDecimal getCommission() {
		return commission;
	}

	public String getPayerAccount() {
		return payerAccount;
	}

	public String getAlcoSign() {
		return alcoSign;
	}

	public String getAlcoUrl() {
		return alcoUrl;
	}

	/**
	 * Returns true only when both alcoUrl and alcoSign are non-null. If either one is null, the
	 * result is false even when the other is set.
	 */
	public boolean hasAlcohol() {
		return alcoUrl != null && alcoSign != null;
	}
}
