/*
 * Extends the issued-bill data with the cash actually accepted and a map of slip fields. The
 * parent's fields are filled through its constructor.
 */
package net.garvetra.tso.ui.screens.context;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import net.garvetra.tso.config.jaxb.pays.XmlPayMethod;
import net.garvetra.tso.hw.acquiring.SlipField;

public class CashPaidContext extends IssueBillContext {
	private BigDecimal acceptedCash;
	private Map<SlipField, String> slipFields;

	public CashPaidContext(XmlPayMethod method, PaymentContext paymentContext, String orderNumber, String billNumber, BigDecimal issueAmount,
			BigDecimal commission, List<String> paymentIds, BigDecimal accepted, Map<SlipField, String> slipFields, String alcoUrl, String alcoSign) {
		// Passes null as the payer account, so getPayerAccount on this type returns null. The
		// accepted amount is kept apart from issueAmount and commission.
		super(method, null, paymentContext, orderNumber, billNumber, issueAmount, commission, paymentIds, alcoUrl, alcoSign);
		this.acceptedCash = accepted;
		this.slipFields = slipFields;
	}

	public BigDecimal getAcceptedCash() {
		return acceptedCash;
	}

	public Map<SlipField, String> getSlipFields() {
		return slipFields;
	}
}
