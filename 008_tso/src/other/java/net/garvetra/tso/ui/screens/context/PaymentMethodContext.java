/*
 * Pairs a chosen payment method with the PaymentContext that describes what is paid, plus an
 * account string, for the next screen.
 */
package net.garvetra.tso.ui.screens.context;

import net.garvetra.tso.config.jaxb.pays.XmlPayMethod;

public class PaymentMethodContext implements ScreenContext {
    private XmlPayMethod method;
    private PaymentContext paymentContext;
    private String account;

    public PaymentMethodContext(XmlPayMethod method, PaymentContext paymentContext) {
        this.method = method;
        this.paymentContext = paymentContext;
        this.account = "";
    }

    /**
     * Runs the two-argument constructor first, so the empty-string default is replaced by the
     * given account, which may be null.
     */
    public PaymentMethodContext(XmlPayMethod method, PaymentContext paymentContext, String account) {
        this(method, paymentContext);
        this.account = account;
    }

    public XmlPayMethod getMethod() {
        return method;
    }

    public PaymentContext getPaymentContext() {
        return paymentContext;
    }

    public String getAccount() {
        return account;
    }
}
