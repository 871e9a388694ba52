/*
 * Immutable bundle of what a reader setup needs: the Android context, reader info, presenter,
 * payment amount and currency, a processing service, and an untyped proprietary config. Values are
 * gathered on the Builder, and build copies them into final public fields. The setters check
 * nothing, so any field left unset is null in the built context. The first five values match the
 * parameters of ICardReaderManager.init, and the last two are extra.
 */
package com.ixrenor.android.sdk.reader;

import android.content.Context;

import com.ixrenor.android.sdk.processing.IProcessingService;

import java.math.BigDecimal;

public class ReaderConfigContext {

    /**
     * The fields are final, but they hold references to the same objects passed to the builder, so
     * a mutable presenter or service is shared rather than copied.
     */
    public final Context              context;
    public final CardReaderInfo       readerInfo;
    public final ICardReaderPresenter presenter;
    public final BigDecimal           amount;
    public final String               currency;
    public final IProcessingService   processingService;
    /**
     * The type of this value is not fixed here, so any reader that uses it has to cast it to the
     * form it expects.
     */
    public final Object               proprietaryConfig;

    private ReaderConfigContext(Builder aBuilder) {
        context = aBuilder.theContext;
        readerInfo = aBuilder.theReaderInfo;
        presenter = aBuilder.thePresenter;
        amount = aBuilder.theAmount;
        currency = aBuilder.theCurrency;
        processingService = aBuilder.theProcessingService;
        proprietaryConfig = aBuilder.theProprietaryConfig;
    }

    public static class Builder {
        private Context              theContext;
        private CardReaderInfo       theReaderInfo;
        private ICardReaderPresenter thePresenter;
        private BigDecimal           theAmount;
        private String               theCurrency;
        private IProcessingService   theProcessingService;
        private Object               theProprietaryConfig;

        public Builder context(Context aContext) {
            theContext = aContext;
            return this;
        }

        public Builder readerInfo(CardReaderInfo aReaderInfo) {
            theReaderInfo = aReaderInfo;
            return this;
        }

        public Builder presenter(ICardReaderPresenter aPresenter) {
            thePresenter = aPresenter;
            return this;
        }

        public Builder amount(BigDecimal aAmount) {
            theAmount = aAmount;
            return this;
        }

        public Builder currency(String aCurrency) {
            theCurrency = aCurrency;
            return this;
        }

        public Builder processingService(IProcessingService aProcessingService) {
            theProcessingService = aProcessingService;
            return this;
        }

        public Builder proprietaryConfig(Object aProprietaryConfig) {
            theProprietaryConfig = aProprietaryConfig;
            return this;
        }

        /**
         * Each call returns a new context from the builder's current values. Setting a field after
         * one build and then calling build again gives a second context that differs only in that
         * field.
         */
        public ReaderConfigContext build() {
            return new ReaderConfigContext(this);
        }
    }
}
