/*
 * Holds, read-only once built, what an online sale needs beyond the card: gateway URLs, merchant
 * credentials, order and customer details, and the stage listener. Values go in through the
 * chained Builder, and build() copies them into final fields. addListener never changes an
 * instance. It copies every field through toBuilder into a fresh builder, sets a listener that
 * chains the old listener to the new one, and returns a new continuation.
 */
package com.ixrenor.android.sdk.processing;

/**
 * The presenter's answer to ICardReaderPresenter.onCard: the gateway, merchant and order data of
 * the sale, and the listener that follows its stages.
 */
public class ProcessingContinuation {

    /**
     * May be null; the chain that addListener makes checks for that before calling it.
     */
    public final IProcessingStageListener listener;
    public final String processingBaseUrl;
    public final String oauthSignedBaseUrl;
    public final String merchantLogin;
    public final String merchantControlKey;
    /**
     * A primitive, so it is 0 when the builder never sets it.
     */
    public final long   merchantEndPointId;
    public final String orderDescription;
    public final String orderInvoiceNumber;
    public final String orderMerchantData;
    public final String customerEmail;
    public final String customerPhone;
    public final String customerCountry;

    private ProcessingContinuation(Builder aBuilder) {
        listener = aBuilder.theListener;
        processingBaseUrl = aBuilder.theProcessingBaseUrl;
        oauthSignedBaseUrl = aBuilder.theOauthSignedBaseUrl;
        merchantLogin = aBuilder.theMerchantLogin;
        merchantControlKey = aBuilder.theMerchantControlKey;
        merchantEndPointId = aBuilder.theMerchantEndPointId;
        orderDescription = aBuilder.theOrderDescription;
        orderInvoiceNumber = aBuilder.theOrderInvoiceNumber;
        orderMerchantData = aBuilder.theOrderMerchantData;
        customerEmail = aBuilder.theCustomerEmail;
        customerPhone = aBuilder.theCustomerPhone;
        customerCountry = aBuilder.theCustomerCountry;
    }

    /**
     * A copy whose listener tells this continuation's listener first, then aListener.
     */
    public ProcessingContinuation addListener(final IProcessingStageListener aListener) {
        // Read into a final local so the anonymous listener below can call it; it is this
        // continuation's listener, not the one about to be set on the builder.
        final IProcessingStageListener first = listener;
        // The builder starts with every field of this continuation, so only the listener differs
        // in the copy.
        Builder builder = toBuilder();
        // Events reach the older listener first, since each link wraps the chain before it.
        // Example: a continuation with listener a, after addListener(b), gives a chain that calls
        // a then b; addListener(c) on that result calls a, b, then c.
        builder.listener(new IProcessingStageListener() {
            @Override
            public void onStageChanged(ProcessingStageEvent aEvent) {
                // A continuation built without a listener can still be chained; only aListener is
                // called then.
                if (first != null) {
                    first.onStageChanged(aEvent);
                }
                aListener.onStageChanged(aEvent);
            }
        });
        // This continuation keeps its own listener; the caller must use the returned copy for
        // aListener to hear events.
        return builder.build();
    }

    /**
     * Must name every field: one left out here would come back as null or 0 in each copy
     * addListener makes.
     */
    private Builder toBuilder() {
        return new Builder()
                .listener(listener)
                .processingBaseUrl(processingBaseUrl)
                .oauthSignedBaseUrl(oauthSignedBaseUrl)
                .merchantLogin(merchantLogin)
                .merchantControlKey(merchantControlKey)
                .merchantEndPointId(merchantEndPointId)
                .orderDescription(orderDescription)
                .orderInvoiceNumber(orderInvoiceNumber)
                .orderMerchantData(orderMerchantData)
                .customerEmail(customerEmail)
                .customerPhone(customerPhone)
                .customerCountry(customerCountry);
    }

    /**
     * Each setter overwrites one field and returns the same builder, so calls chain and the last
     * value given for a field wins.
     */
    public static class Builder {
        private IProcessingStageListener theListener;
        private String theProcessingBaseUrl;
        private String theOauthSignedBaseUrl;
        private String theMerchantLogin;
        private String theMerchantControlKey;
        private long   theMerchantEndPointId;
        private String theOrderDescription;
        private String theOrderInvoiceNumber;
        private String theOrderMerchantData;
        private String theCustomerEmail;
        private String theCustomerPhone;
        private String theCustomerCountry;

        /**
         * Starts the continuation of a card sale that goes online.
         */
        public static Builder startSaleOnline() {
            // Only a new empty builder; no field is preset for the sale.
            return new Builder();
        }

        public Builder listener(IProcessingStageListener aListener) {
            theListener = aListener;
            return this;
        }

        public Builder processingBaseUrl(String aProcessingBaseUrl) {
            theProcessingBaseUrl = aProcessingBaseUrl;
            return this;
        }

        public Builder oauthSignedBaseUrl(String aOauthSignedBaseUrl) {
            theOauthSignedBaseUrl = aOauthSignedBaseUrl;
            return this;
        }

        public Builder merchantLogin(String aMerchantLogin) {
            theMerchantLogin = aMerchantLogin;
            return this;
        }

        public Builder merchantControlKey(String aMerchantControlKey) {
            theMerchantControlKey = aMerchantControlKey;
            return this;
        }

        public Builder merchantEndPointId(long aMerchantEndPointId) {
            theMerchantEndPointId = aMerchantEndPointId;
            return this;
        }

        public Builder orderDescription(String aOrderDescription) {
            theOrderDescription = aOrderDescription;
            return this;
        }

        public Builder orderInvoiceNumber(String aOrderInvoiceNumber) {
            theOrderInvoiceNumber = aOrderInvoiceNumber;
            return this;
        }

        public Builder orderMerchantData(String aOrderMerchantData) {
            theOrderMerchantData = aOrderMerchantData;
            return this;
        }

        public Builder customerEmail(String aCustomerEmail) {
            theCustomerEmail = aCustomerEmail;
            return this;
        }

        public Builder customerPhone(String aCustomerPhone) {
            theCustomerPhone = aCustomerPhone;
            return this;
        }

        public Builder customerCountry(String aCustomerCountry) {
            theCustomerCountry = aCustomerCountry;
            return this;
        }

        public ProcessingContinuation build() {
            // Each call makes a new continuation from the builder's current values, so later
            // setter calls leave it unchanged.
            return new ProcessingContinuation(this);
        }
    }
}
