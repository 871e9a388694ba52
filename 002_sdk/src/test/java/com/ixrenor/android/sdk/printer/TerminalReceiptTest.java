package com.ixrenor.android.sdk.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.util.Date;

import org.junit.Test;

public class TerminalReceiptTest {

    @Test
    public void receiptSurvivesSerializationAndBuilderMakesIndependentReceipts() throws Exception {
        TerminalReceipt.Builder builder = new TerminalReceipt.Builder()
                .merchantName("Shop")
                .merchantPaynetEndPointId(853)
                .cardLastDigits("0004")
                .orderAmount(new BigDecimal("10.50"))
                .orderCurrency("RUB")
                .orderTerminalDate(new Date(1000))
                .orderStatus(TerminalReceipt.Status.APPROVED)
                .orderAuthorizationCode("123456");
        TerminalReceipt approved = builder.build();
        TerminalReceipt declined = builder.orderStatus(TerminalReceipt.Status.DECLINED).build();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(approved);
        out.close();
        TerminalReceipt read = (TerminalReceipt) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

        assertEquals("Shop", read.merchantName);
        assertEquals(853, read.merchantPaynetEndPointId);
        assertEquals("0004", read.cardLastDigits);
        assertEquals(new BigDecimal("10.50"), read.orderAmount);
        assertEquals(new Date(1000), read.orderTerminalDate);
        assertEquals(TerminalReceipt.Status.APPROVED, read.orderStatus);
        assertNull(read.orderRetrievalNumber);
        assertEquals(TerminalReceipt.Status.DECLINED, declined.orderStatus);
        assertEquals("123456", declined.orderAuthorizationCode);
    }
}
