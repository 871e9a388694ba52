/*
 * Runs one sale through MagneticStripeProcessingService against the gateway from
 * GatewayStandInRule and checks that it reports exactly one stage event. sell() builds an online
 * sale continuation whose listener appends to the events list. It then makes a card with fixed
 * encrypted data and an expiry of 25/12 and starts processing for the given amount on the IDTECH
 * reader.
 */
package com.ixrenor.android.sdk.processing.impl;

import static org.junit.Assert.assertEquals;

import com.ixrenor.android.sdk.GatewayStandInRule;
import com.ixrenor.android.sdk.card.BankCard;
import com.ixrenor.android.sdk.processing.IProcessingStageListener;
import com.ixrenor.android.sdk.processing.ProcessingContinuation;
import com.ixrenor.android.sdk.processing.ProcessingStageEvent;
import com.ixrenor.android.sdk.reader.CardReaderInfo;
import com.ixrenor.paynet.processing.response.TransactionStatus;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs under Robolectric: with the Android classes on the test class path okhttp takes the
 * platform for an Android device, whose framework calls need Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class MagneticStripeProcessingServiceTest {

    @Rule
    public final GatewayStandInRule gateway = new GatewayStandInRule();

    /**
     * Collects every event reported during sell(); the test expects exactly one.
     */
    private final List<ProcessingStageEvent> events = new ArrayList<ProcessingStageEvent>();

    private void sell(String aAmount) {
        ProcessingContinuation continuation = ProcessingContinuation.Builder.startSaleOnline()
                .processingBaseUrl(gateway.url("/paynet"))
                .merchantLogin(GatewayStandInRule.LOGIN)
                .merchantControlKey(GatewayStandInRule.KEY)
                .merchantEndPointId(GatewayStandInRule.END_POINT)
                .listener(new IProcessingStageListener() {
                    @Override
                    public void onStageChanged(ProcessingStageEvent aEvent) {
                        events.add(aEvent);
                    }
                })
                .build();
        // Unlike the cards in the EMV tests, this card names no reader, so the reader comes only
        // from the service's constructor.
        BankCard card = new BankCard.Builder().encryptedData("1234567890ABCDEF").expiryYear2("25").expiryMonth("12").build();
        new MagneticStripeProcessingService(null, CardReaderInfo.IDTECH, new BigDecimal(aAmount), "RUB").startProcessing(card, continuation);
    }

    @Test
    public void stripeSaleReportsOneResultWithTheGatewaysDecision() {
        sell("999.99");

        // The whole sale yields a single RESULT event carrying the gateway's APPROVED status, with
        // no sending or waiting stages before it.
        assertEquals(1, events.size());
        assertEquals(ProcessingStageEvent.Type.RESULT, events.get(0).type);
        assertEquals(TransactionStatus.APPROVED, events.get(0).response.getStatus());
    }
}
