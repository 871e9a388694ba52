package net.garvetra.tso.ui.screens.context;

/** A context that carries a {@link PaymentContext}. */
public interface PaymentContextWrapper extends ScreenContext {
    /**
     * Lets a screen reach the payment in progress from its own context.
     */
    PaymentContext getPaymentContext();
}
