/*
 * Pairs a chosen payment method with the payment context it applies to and an account string, all
 * fixed at construction.
 */
package net.garvetra.tso.ui.screens.context;

import net.garvetra.tso.config.jaxb.pays.XmlPayMethod;

public class PaymentMethodContext implements ScreenContext {
    private XmlPayMethod method;
    private PaymentContext paymentContext;
    private String account;

    /**
     * The account defaults to an empty string when none is given.
     */
    public PaymentMethodContext(XmlPayMethod method, PaymentContext paymentContext) {
        this.method = method;
        this.paymentContext = paymentContext;
        this.account = "";
    }

    /**
     * Chains to the two-argument constructor, then replaces the default account with the given
     * value, which may be null.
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

    @Override
    public String toString() {
        return "PaymentMethodContext [method=" + method + ", paymentContext=" + paymentContext + ", account="
                + account + "]";
    }
}
