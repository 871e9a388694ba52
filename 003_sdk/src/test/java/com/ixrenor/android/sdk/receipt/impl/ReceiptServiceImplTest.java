/*
 * Runs a cash sale, two status polls and a pre-authorisation through ReceiptServiceImpl against
 * the gateway from GatewayStandInRule. service() varies only the login, and every other setting
 * comes from the rule.
 */
package com.ixrenor.android.sdk.receipt.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixrenor.android.sdk.GatewayStandInRule;
import com.ixrenor.android.sdk.reader.CardReaderInfo;
import com.ixrenor.paynet.processing.response.AsyncResponse;
import com.ixrenor.paynet.processing.response.TransactionStatus;

import java.math.BigDecimal;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs under Robolectric: with the Android classes on the test class path okhttp takes the
 * platform for an Android device, whose framework calls need Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiptServiceImplTest {

    @Rule
    public final GatewayStandInRule gateway = new GatewayStandInRule();

    private ReceiptServiceImpl service(String aLogin) {
        return new ReceiptServiceImpl(null, "data", gateway.url("/paynet"), GatewayStandInRule.KEY, aLogin, GatewayStandInRule.END_POINT);
    }

    @Test
    public void cashSaleIsTakenAndApprovedOnStatus() throws Exception {
        ReceiptServiceImpl service = service(GatewayStandInRule.LOGIN);
        // The invoice number, passed as the last argument, must come back as the merchant order
        // id.
        AsyncResponse sale = service.makeCashSale(new BigDecimal("2500.00"), "cash", null, null, "RUB", "INV-7");
        assertEquals("INV-7", sale.getMerchantOrderId());

        // The two polls must run in this order: the first answer for the sale is PROCESSING, and
        // the repeated poll of the same sale is APPROVED.
        assertEquals(TransactionStatus.PROCESSING, service.getStatus(sale).getStatus());
        assertEquals(TransactionStatus.APPROVED, service.getStatus(sale).getStatus());

        // A pre-authorisation on the TEST reader must get a gateway order id different from the
        // sale's.
        AsyncResponse preAuth = service.makePreAuth(CardReaderInfo.TEST, new BigDecimal("1.00"), "pre", "a@b.example", "123",
                "E1020000", "25", "12", null, "RUB", null, false);
        assertTrue(preAuth.getPaynetOrderId() != sale.getPaynetOrderId());
    }

}
