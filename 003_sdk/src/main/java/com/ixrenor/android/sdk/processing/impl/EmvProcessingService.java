/*
 * Runs card-present EMV sales and advices against a remote processing service and reports each
 * stage to the continuation's listener. Each request and status poll goes through a
 * ReceiptServiceImpl built from the continuation's merchant settings. waitStatus then polls until
 * the order leaves PROCESSING, needs issuer handling, or the one-minute budget ends. Within sale
 * and advice, any exception, including 3-D Secure pages and timeouts, becomes an error event
 * instead of reaching the caller. Key initialisation posts straight to the configuration server,
 * and config downloads are handed to RemoteConfigService.
 */
package com.ixrenor.android.sdk.processing.impl;

import android.location.LocationManager;
import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixrenor.android.sdk.card.BankCard;
import com.ixrenor.android.sdk.message.MiuraDeviceInfoMessage;
import com.ixrenor.android.sdk.processing.CardEmvAdvice;
import com.ixrenor.android.sdk.processing.ConfigurationContinuation;
import com.ixrenor.android.sdk.processing.IProcessingService;
import com.ixrenor.android.sdk.processing.IProcessingStageListener;
import com.ixrenor.android.sdk.processing.ProcessingContinuation;
import com.ixrenor.android.sdk.processing.ProcessingStageEvent;
import com.ixrenor.android.sdk.processing.config.ConfigRequest;
import com.ixrenor.android.sdk.processing.rki.KeyRequest;
import com.ixrenor.android.sdk.processing.rki.KeyResponse;
import com.ixrenor.android.sdk.reader.CardReaderInfo;
import com.ixrenor.android.sdk.receipt.ReceiptException;
import com.ixrenor.android.sdk.receipt.impl.ReceiptServiceImpl;
import com.ixrenor.android.sdk.util.LoggerUtil;
import com.ixrenor.android.sdk.util.Strings;
import com.ixrenor.paynet.processing.response.AsyncResponse;
import com.ixrenor.paynet.processing.response.StatusResponse;
import com.ixrenor.paynet.processing.response.TransactionStatus;
import com.squareup.okhttp.MediaType;

import java.math.BigDecimal;

import org.slf4j.Logger;

public class EmvProcessingService implements IProcessingService {

    /**
     * Reader, amount and currency are fixed per instance, so one service serves a single payment;
     * the per-order data comes from each continuation.
     */
    @NonNull
    private final LocationManager locationManager;
    @NonNull
    private final CardReaderInfo cardReader;
    @NonNull
    private final String currency;
    @NonNull
    private final BigDecimal amount;
    /**
     * Pretty printing only shapes the status dumps written to the debug log.
     */
    @NonNull
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    private static final Logger LOG = LoggerUtil.create(EmvProcessingService.class);
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public EmvProcessingService(@NonNull LocationManager aLocationManager, @NonNull CardReaderInfo aReader, @NonNull BigDecimal aAmount, @NonNull String aCurrency) {
        this.locationManager = aLocationManager;
        this.cardReader = aReader;
        this.currency = aCurrency;
        this.amount = aAmount;
    }

    @Override
    public void startProcessing(@NonNull BankCard aBankCard, @NonNull ProcessingContinuation continuation) {
        final IProcessingStageListener listener = continuation.listener;
        // Stages go SALE_SENDING, SALE_RESPONSE_WAITING, then the result built from the final
        // status; a failure at any step skips the remaining stages and emits one error event.
        try {
            listener.onStageChanged(ProcessingStageEvent.Builder.fromType(ProcessingStageEvent.Type.SALE_SENDING));
            AsyncResponse saleResponse = makeSale(aBankCard, continuation);
            listener.onStageChanged(ProcessingStageEvent.Builder.fromType(ProcessingStageEvent.Type.SALE_RESPONSE_WAITING));
            StatusResponse saleStatus = waitStatus(saleResponse, continuation, true);
            listener.onStageChanged(ProcessingStageEvent.Builder.resultFromStatus(saleStatus));
        } catch (Exception e) {
            LOG.error("Unable to sale", e);
            listener.onStageChanged(ProcessingStageEvent.Builder.error(e));
        }
    }


    @Override
    public void startAdvice(@NonNull CardEmvAdvice aAdvice, @NonNull ProcessingContinuation aSourceContinuation) {
        final IProcessingStageListener listener = aSourceContinuation.listener;
        // Same sequence as a sale, but polling does not stop on an issuer response, and the final
        // status is mapped with the advice-specific builder.
        try {
            listener.onStageChanged(ProcessingStageEvent.Builder.fromType(ProcessingStageEvent.Type.ADVICE_SENDING));
            AsyncResponse adviceResponse = makeAdvice(aAdvice, aSourceContinuation);
            listener.onStageChanged(ProcessingStageEvent.Builder.fromType(ProcessingStageEvent.Type.ADVICE_RESPONSE_WAITING));
            StatusResponse adviceStatus = waitStatus(adviceResponse, aSourceContinuation, false);
            listener.onStageChanged(ProcessingStageEvent.Builder.resultFromStatusForAdvice(adviceStatus));
        } catch (Exception e) {
            LOG.error("Unable to advice", e);
            listener.onStageChanged(ProcessingStageEvent.Builder.error(e));
        }

    }

    /**
     * Posts to configurationBaseUrl + "/miura-initialise/" + endpoint id, so base B and endpoint
     * 42 give B/miura-initialise/42; failures surface as IllegalStateException from
     * JsonHttpClient, not as listener events.
     */
    @NonNull
    @Override
    public KeyResponse initialiseKey(@NonNull KeyRequest aRequest, @NonNull ConfigurationContinuation aContinuation) {
        return new JsonHttpClient().post(aContinuation.configurationBaseUrl + "/miura-initialise/" + aContinuation.merchantEndPointId, aRequest, KeyResponse.class);
    }

    /**
     * A fresh RemoteConfigService is built per call; its result tells whether the server listed
     * any files to fetch.
     */
    @Override
    public boolean downloadConfigs(@NonNull ConfigRequest aConfig, @NonNull ConfigurationContinuation aContinuation, @NonNull MiuraDeviceInfoMessage aDeviceInfo, @NonNull IDownloadListener aListener) {
        final RemoteConfigService delegate = new RemoteConfigService(aDeviceInfo, aContinuation, aListener);
        return delegate.downloadConfigs(aConfig);
    }

    private AsyncResponse makeAdvice(@NonNull CardEmvAdvice aAdvice, @NonNull ProcessingContinuation aSourceContinuation) throws ReceiptException {
        final ReceiptServiceImpl receiptService = createReceiptService(aSourceContinuation);
        return receiptService.makeEmvAdvice(aAdvice);
    }


    /**
     * Returns the first status that is at the EMV validating stage, carries an issuer response
     * when aCheckIssueResponse is set, or is no longer PROCESSING; a status holding 3-D Secure
     * HTML throws instead.
     */
    private StatusResponse waitStatus(@NonNull AsyncResponse response, @NonNull ProcessingContinuation continuation, boolean aCheckIssueResponse) throws ReceiptException {
        final ReceiptServiceImpl receiptService = createReceiptService(continuation);
        long startTime = System.currentTimeMillis();
        // The budget is 60 * 1000 = 60000 ms from the first poll. With the 3000 ms pause in
        // sleep3Sec that allows about 20 polls, fewer when requests are slow.
        while (System.currentTimeMillis() - startTime < 60 * 1000) {
            LOG.debug("Checking order {} status ...", response.getPaynetOrderId());
            StatusResponse status = receiptService.getStatus(response);
            LOG.debug("Status is {}", gson.toJson(status));
            // Checked before any return, so a 3-D Secure page aborts polling even when the status
            // is already final.
            check3dSecure(status);
            if (ProcessingStageEvent.isSaleEmvValidatingStage(status)) {
                return status;
            }
            // For sales, an issuer response ends polling early even while the status is still
            // PROCESSING.
            if(aCheckIssueResponse && isAdviceRequired(status)){
                return status;
            }
            if (status.getStatus() == TransactionStatus.PROCESSING) {
                LOG.debug("Sleeping about 1 sec...");
                sleep3Sec();
            } else {
                return status;
            }
        }
        // Reached only when the budget runs out with the order still PROCESSING; the public
        // callers turn it into an error event.
        throw new IllegalStateException("Timeout");

    }

    private void checkError(@NonNull StatusResponse status) {
        if (Strings.hasText(status.getErrorMessage()) || status.getErrorCode() != null) {
            throw new IllegalStateException("Error: " + status.getErrorCode() + " " + status.getErrorMessage());
        }
    }

    /**
     * Any non-blank issuer response counts as requiring an advice.
     */
    private boolean isAdviceRequired(@NonNull StatusResponse status) {
        return Strings.hasText(status.getEmvIssuerResponse());
    }

    private void check3dSecure(StatusResponse status) {
        if (Strings.hasText(status.getHtml())) {
            throw new IllegalStateException("Error 3D Secure");
        }
    }

    /**
     * Sends the card's encrypted data and expiry with the instance's reader, amount and currency,
     * plus the continuation's order and customer fields; the card's fallback flag is passed
     * through.
     */
    private AsyncResponse makeSale(@NonNull BankCard aBankCard, @NonNull ProcessingContinuation continuation) throws ReceiptException {
        final ReceiptServiceImpl receiptService = createReceiptService(continuation);
        return receiptService.makeSale(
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
                , aBankCard.isFallbackMode
        );
    }

    /**
     * Each helper builds its own instance from the same continuation, so makeSale and waitStatus
     * use separate services; this variant also passes the OAuth-signed base URL.
     */
    @NonNull
    private ReceiptServiceImpl createReceiptService(@NonNull ProcessingContinuation continuation) {
        return new ReceiptServiceImpl(locationManager
                , continuation.orderMerchantData
                , continuation.processingBaseUrl
                , continuation.merchantControlKey
                , continuation.merchantLogin
                , continuation.merchantEndPointId
                , continuation.oauthSignedBaseUrl);
    }


    private void sleep3Sec() {
        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and stops polling, so callers end with an error event.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted", e);
        }
    }


}
