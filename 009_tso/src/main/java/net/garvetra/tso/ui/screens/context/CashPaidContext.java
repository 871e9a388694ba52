/*
 * Extends the bill-issuing context with the outcome of a cash payment: accepted cash, bonus
 * amount, slip fields and pre-formatted slip text, plus a useCup flag. The nested
 * CashPaidSuccessDoneContext pairs a finished CashPaidContext with the sale receipt image and
 * forwards the payment context, order number and method lookups to it.
 */
package net.garvetra.tso.ui.screens.context;

import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import net.garvetra.tso.config.jaxb.pays.XmlPayMethod;
import net.garvetra.tso.hw.acquiring.SlipField;

public class CashPaidContext extends IssueBillContext {

    private BigDecimal acceptedCash;
    /**
     * The ZERO default never survives construction, because the only constructor assigns
     * bonusAmount from its argument, null included.
     */
    private BigDecimal bonusAmount = BigDecimal.ZERO;
    private Map<SlipField, String> slipFields;
    private String slipPreFormatted;
    private boolean useCup;

    public CashPaidContext(XmlPayMethod method, PaymentContext paymentContext, String orderNumber, String billNumber, BigDecimal issueAmount, BigDecimal commission,
                           List<String> paymentIds, BigDecimal acceptedCash, Map<SlipField, String> slipFields, String slipPreFormatted, String alcoUrl, String alcoSign,
                           BigDecimal bonusAmount, boolean useCup) {
        // Passes null as IssueBillContext's second constructor argument. The shared values go to
        // the superclass, and only the cash-specific ones are stored here.
        super(method, null, paymentContext, orderNumber, billNumber, issueAmount, commission, paymentIds, alcoUrl, alcoSign);
        this.acceptedCash = acceptedCash;
        this.slipFields = slipFields;
        this.slipPreFormatted = slipPreFormatted;
        this.bonusAmount = bonusAmount;
        this.useCup = useCup;
    }

    public BigDecimal getAcceptedCash() {
        return acceptedCash;
    }

    public Map<SlipField, String> getSlipFields() {
        return slipFields;
    }

    public String getSlipPreFormatted() {
        return slipPreFormatted;
    }

    public BigDecimal getBonusAmount() {
        return bonusAmount;
    }

    public boolean isUseCup() {
        return useCup;
    }

    /**
     * The wrapped context must be non-null for the three forwarding getters, which dereference it
     * without a check.
     */
    public static class CashPaidSuccessDoneContext implements ScreenContext {

        private BufferedImage successSaleReceipt;
        private CashPaidContext context;

        public CashPaidSuccessDoneContext(CashPaidContext context, BufferedImage successSaleReceipt) {
            this.context = context;
            this.successSaleReceipt = successSaleReceipt;
        }

        public BufferedImage getSuccessSaleReceipt() {
            return successSaleReceipt;
        }

        public CashPaidContext getContext() {
            return context;
        }

        public PaymentContext getPaymentContext() {
            return context.getPaymentContext();
        }

        public String getOrderNumber() {
            return context.getOrderNumber();
        }

        public XmlPayMethod getMethod() {
            return context.getMethod();
        }

    }
}
