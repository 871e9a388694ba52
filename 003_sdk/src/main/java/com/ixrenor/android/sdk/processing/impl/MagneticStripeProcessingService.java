/*
 * Processes a magnetic-stripe sale: it sends the encrypted card data once, polls the order status
 * about every second, and turns the outcome into a single ProcessingStageEvent for the
 * continuation's listener. Unlike the EMV service, it reports no intermediate stages, and
 * _startProcessing catches errors from the send and polling steps into events. Advice, key
 * initialisation and config download are not supported here and throw.
 */
package com.ixrenor.android.sdk.processing.impl;

import android.location.LocationManager;
import android.support.annotation.NonNull;

import com.ixrenor.android.sdk.card.BankCard;
import com.ixrenor.android.sdk.message.MiuraDeviceInfoMessage;
import com.ixrenor.android.sdk.processing.CardEmvAdvice;
import com.ixrenor.android.sdk.processing.ConfigurationContinuation;
import com.ixrenor.android.sdk.processing.IProcessingService;
import com.ixrenor.android.sdk.processing.ProcessingContinuation;
import com.ixrenor.android.sdk.processing.ProcessingStageEvent;
import com.ixrenor.android.sdk.processing.config.ConfigRequest;
import com.ixrenor.android.sdk.processing.rki.KeyRequest;
import com.ixrenor.android.sdk.processing.rki.KeyResponse;
import com.ixrenor.android.sdk.reader.CardReaderInfo;
import com.ixrenor.android.sdk.receipt.impl.ReceiptServiceImpl;
import com.ixrenor.android.sdk.util.LoggerUtil;
import com.ixrenor.android.sdk.util.Strings;
import com.ixrenor.paynet.processing.response.AsyncResponse;
import com.ixrenor.paynet.processing.response.StatusResponse;
import com.ixrenor.paynet.processing.response.TransactionStatus;

import java.math.BigDecimal;

import org.slf4j.Logger;

public class MagneticStripeProcessingService implements IProcessingService {

    @NonNull
    private final LocationManager locationManager;
    @NonNull
    private final CardReaderInfo cardReader;
    @NonNull
    private final String currency;
    @NonNull
    private final BigDecimal amount;

    private static final Logger LOG = LoggerUtil.create(MagneticStripeProcessingService.class);

    public MagneticStripeProcessingService(@NonNull LocationManager aLocationManager, @NonNull CardReaderInfo aReader, @NonNull BigDecimal aAmount, @NonNull String aCurrency) {
        this.locationManager = aLocationManager;
        this.cardReader = aReader;
        this.currency = aCurrency;
        this.amount = aAmount;
    }

    @Override
    public void startProcessing(@NonNull BankCard aBankCard, @NonNull ProcessingContinuation continuation) {
        // The listener is called once, with whatever event _startProcessing returns.
        final ProcessingStageEvent event = _startProcessing(aBankCard, continuation);
        continuation.listener.onStageChanged(event);
    }

    @Override
    public void startAdvice(@NonNull CardEmvAdvice aAdvice, @NonNull ProcessingContinuation aContinuation) {
        // Advices must be routed to EmvProcessingService; this service always throws.
        throw new UnsupportedOperationException("Use EmvProcessingService");
    }

    @NonNull
    private ProcessingStageEvent _startProcessing(@NonNull BankCard aBankCard, @NonNull ProcessingContinuation continuation) {
        // Built without the OAuth-signed base URL that the EMV variant passes.
        final ReceiptServiceImpl receiptService = new ReceiptServiceImpl(
                locationManager
                , continuation.orderMerchantData
                , continuation.processingBaseUrl
                , continuation.merchantControlKey
                , continuation.merchantLogin
                , continuation.merchantEndPointId);

        AsyncResponse response;
        try {
            // Fallback mode is passed as false, whatever the card's own flag says.
            response = receiptService.makeSale(
                    cardReader
                    , amount
                    , continuation.orderDescription
                    , continuation.customerEmail
                    , "123"
                    , aBankCard.getEncryptedCardData()
                    , aBankCard.expiryYear2
                    , aBankCard.expiryMonth
                    , continuation.customerPhone
                    , currency
                    , continuation.orderInvoiceNumber
                    , false
            );

        } catch (Exception e) {
            // A failed send ends processing before any status poll.
            return ProcessingStageEvent.Builder.error(e);
        }

        try {
            // One poll happens before the loop and at most 60 more follow it, about 1 s apart, so
            // roughly a minute; an order still PROCESSING after that is passed to resultFromStatus
            // as is, not treated as a timeout.
            StatusResponse status = receiptService.getStatus(response);
            int count = 0;
            while (count < 60 && status.getStatus() == TransactionStatus.PROCESSING) {
                // 3-D Secure HTML is checked only while the order is PROCESSING; a status that is
                // already final is returned without this check.
                if (Strings.hasText(status.getHtml())) {
                    return ProcessingStageEvent.Builder.error3dSecure();
                }
                LOG.debug("Sleeping about 1 sec...");
                sleep1Sec();
                LOG.debug("Checking order {} status ...", status.getOrderId());
                status = receiptService.getStatus(response);
                count++;
            }
            return ProcessingStageEvent.Builder.resultFromStatus(status);
        } catch (Exception e) {
            return ProcessingStageEvent.Builder.error(e);
        }
    }

    @NonNull
    @Override
    public KeyResponse initialiseKey(@NonNull KeyRequest aRequest, @NonNull ConfigurationContinuation aContinuation) {
        // Key initialisation is implemented only in EmvProcessingService.
        throw new IllegalStateException("Unimplemented");
    }

    @Override
    public boolean downloadConfigs(@NonNull ConfigRequest aConfig, @NonNull ConfigurationContinuation aContinuation, @NonNull MiuraDeviceInfoMessage deviceInfoMessage, @NonNull IDownloadListener download) {
        throw new IllegalStateException("Unimplemented");
    }


    private void sleep1Sec() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and returns normally, so polling carries on.
            Thread.currentThread().interrupt();
        }
    }


}
