/*
 * Drives EmvProcessingService against the gateway served by GatewayStandInRule and checks the
 * stage events it reports, as well as its key injection and configuration download calls. Each
 * sale starts with a ProcessingContinuation built by continuation(), whose listener appends every
 * event to the shared events list. types() then reduces that list to event types, so a whole
 * sequence can be compared in one assertion. Tests clear the list between phases, so event indexes
 * count from the last clear. Key and configuration calls take a ConfigurationContinuation from
 * configuration(), which points at the rule's /rki path and a reader folder under the rule's
 * temporary root.
 */
package com.ixrenor.android.sdk.processing.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixrenor.android.sdk.GatewayStandInRule;
import com.ixrenor.android.sdk.card.BankCard;
import com.ixrenor.android.sdk.message.MiuraDeviceInfoMessage;
import com.ixrenor.android.sdk.processing.CardEmvAdvice;
import com.ixrenor.android.sdk.processing.ConfigurationContinuation;
import com.ixrenor.android.sdk.processing.IProcessingService;
import com.ixrenor.android.sdk.processing.IProcessingStageListener;
import com.ixrenor.android.sdk.processing.ProcessingContinuation;
import com.ixrenor.android.sdk.processing.ProcessingStageEvent;
import com.ixrenor.android.sdk.processing.ProcessingStageEvent.Type;
import com.ixrenor.android.sdk.processing.config.ConfigEntry;
import com.ixrenor.android.sdk.processing.config.ConfigRequest;
import com.ixrenor.android.sdk.processing.rki.KeyRequest;
import com.ixrenor.android.sdk.processing.rki.KeyResponse;
import com.ixrenor.android.sdk.reader.CardReaderInfo;
import com.ixrenor.android.sdk.reader.CardReaderType;
import com.ixrenor.paynet.processing.response.TransactionStatus;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs under Robolectric: with the Android classes on the test class path okhttp takes the
 * platform for an Android device, whose framework calls need Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class EmvProcessingServiceTest {

    /**
     * The rule supplies the gateway URL, login, control key, end point and file repository used
     * throughout; as a JUnit field rule it is set up again for each test method.
     */
    @Rule
    public final GatewayStandInRule gateway = new GatewayStandInRule();

    /**
     * Reader info shared by every service and card in these tests; its third argument is null
     * here, whereas CardReaderFactoryTest passes a Bluetooth address in that place.
     */
    private static final CardReaderInfo MIURA = new CardReaderInfo("Miura", CardReaderType.MIURA, null);

    /**
     * Filled by the listener of every continuation a test builds, in call order, so a second sale
     * or an advice keeps appending to the same list until a test clears it.
     */
    private final List<ProcessingStageEvent> events = new ArrayList<ProcessingStageEvent>();

    /**
     * Builds an online sale continuation with aKey as the merchant control key, so a test can pass
     * a key the gateway refuses; the invoice number takes System.nanoTime() so each call gets a
     * different one.
     */
    private ProcessingContinuation continuation(String aKey) {
        return ProcessingContinuation.Builder.startSaleOnline()
                .processingBaseUrl(gateway.url("/paynet"))
                .merchantLogin(GatewayStandInRule.LOGIN)
                .merchantControlKey(aKey)
                .merchantEndPointId(GatewayStandInRule.END_POINT)
                .orderInvoiceNumber("INV-" + System.nanoTime())
                .listener(new IProcessingStageListener() {
                    @Override
                    public void onStageChanged(ProcessingStageEvent aEvent) {
                        events.add(aEvent);
                    }
                })
                .build();
    }

    /**
     * Card holding aEncryptedData with a two-digit expiry year of 25 and month 12, read by MIURA.
     */
    private static BankCard card(String aEncryptedData) {
        return new BankCard.Builder().encryptedData(aEncryptedData).expiryYear2("25").expiryMonth("12").cardReader(MIURA).build();
    }

    /**
     * Maps the collected events to their types in order, so a sequence such as SALE_SENDING,
     * SALE_RESPONSE_WAITING, RESULT can be checked with one assertEquals.
     */
    private List<Type> types() {
        List<Type> types = new ArrayList<Type>();
        for (ProcessingStageEvent event : events) {
            types.add(event.type);
        }
        return types;
    }

    @Test
    public void swipeSaleEndsInApprovedResult() {
        new EmvProcessingService(null, MIURA, new BigDecimal("10.00"), "RUB")
                .startProcessing(card("E1120048020005DFAE220A3B353530303D32353132"), continuation(GatewayStandInRule.KEY));

        // With this card data the sale ends after three events, with no advice stage, and the
        // RESULT at index 2 carries the approval and an auth approval code.
        assertEquals(Arrays.asList(Type.SALE_SENDING, Type.SALE_RESPONSE_WAITING, Type.RESULT), types());
        assertEquals(TransactionStatus.APPROVED, events.get(2).response.getStatus());
        assertNotNull(events.get(2).response.getAuthApprCode());
    }

    @Test
    public void chipSaleAsksForAdviceAndEndsWithTheCardsAndIssuersDecision() {
        EmvProcessingService service = new EmvProcessingService(null, MIURA, new BigDecimal("10.00"), "RUB");
        ProcessingContinuation continuation = continuation(GatewayStandInRule.KEY);
        service.startProcessing(card("E4085A08550000000000000400"), continuation);

        // This card data makes the service stop at ADVICE_REQUIRED instead of RESULT, and the
        // response at index 2 must be handed back through startAdvice to finish the sale.
        assertEquals(Arrays.asList(Type.SALE_SENDING, Type.SALE_RESPONSE_WAITING, Type.ADVICE_REQUIRED), types());
        ProcessingStageEvent adviceRequired = events.get(2);
        // The message argument prints the whole issuer response if the prefix check fails; the
        // issuer response and the auth code 00 are carried into the advice built below.
        assertTrue(adviceRequired.response.getEmvIssuerResponse(), adviceRequired.response.getEmvIssuerResponse().startsWith("8A023030"));
        assertEquals("00", adviceRequired.response.getAuthResponseCode());

        // Cleared so that the three advice events sit at indexes 0 to 2.
        events.clear();
        service.startAdvice(new CardEmvAdvice(adviceRequired.response, "E3039F2701", MIURA), continuation);
        assertEquals(Arrays.asList(Type.ADVICE_SENDING, Type.ADVICE_RESPONSE_WAITING, Type.RESULT), types());
        assertEquals(TransactionStatus.APPROVED, events.get(2).response.getStatus());

        events.clear();
        continuation = continuation(GatewayStandInRule.KEY);
        service.startProcessing(card("E4085A08550000000000000400"), continuation);
        // There is no clear between these two calls, so the sale fills indexes 0 to 2 with
        // ADVICE_REQUIRED at 2, and the advice adds three more, putting its result at 5. With this
        // different advice data the expected outcome is DECLINED.
        service.startAdvice(new CardEmvAdvice(events.get(2).response, "E5039F2700", MIURA), continuation);
        assertEquals(TransactionStatus.DECLINED, events.get(5).response.getStatus());

        events.clear();
        // A new service for 1000.01 makes the gateway answer code 51 instead of 00, and then the
        // same advice data that was approved above must end DECLINED.
        service = new EmvProcessingService(null, MIURA, new BigDecimal("1000.01"), "RUB");
        continuation = continuation(GatewayStandInRule.KEY);
        service.startProcessing(card("E4085A08550000000000000400"), continuation);
        assertEquals("51", events.get(2).response.getAuthResponseCode());
        service.startAdvice(new CardEmvAdvice(events.get(2).response, "E3039F2701", MIURA), continuation);
        assertEquals(TransactionStatus.DECLINED, events.get(5).response.getStatus());
    }

    @Test
    public void failuresEndInAnErrorEvent() throws Exception {
        EmvProcessingService service = new EmvProcessingService(null, MIURA, BigDecimal.ONE, "RUB");
        // With the wrong control key the gateway refuses the request, so right after SALE_SENDING
        // the service reports ERROR with an ERROR status and never waits for a response.
        service.startProcessing(card("E4085A08550000000000000400"), continuation("wrong-key"));
        assertEquals(Arrays.asList(Type.SALE_SENDING, Type.ERROR), types());
        assertEquals(TransactionStatus.ERROR, events.get(1).response.getStatus());

        events.clear();
        // With the gateway stopped the request cannot reach it at all, and the expected event
        // sequence is the same as for the refused key.
        gateway.stopGateway();
        service.startProcessing(card("E4085A08550000000000000400"), continuation(GatewayStandInRule.KEY));
        assertEquals(Arrays.asList(Type.SALE_SENDING, Type.ERROR), types());
    }

    @Test
    public void keyInjectionReturnsTheReadersKeyFiles() {
        // The request fields hold small arbitrary values; of these, only the ksn is checked in the
        // answer.
        KeyRequest request = new KeyRequest();
        request.terminalId = "10-000001";
        request.ksn = "FFFF9876543210E00000".getBytes(StandardCharsets.US_ASCII);
        request.product = new byte[]{1, 2};
        request.terminal = new byte[]{3};
        request.temp = new byte[]{4};

        KeyResponse response = new EmvProcessingService(null, MIURA, BigDecimal.ONE, "RUB").initialiseKey(request, configuration());

        // The answer must hold two entries: the first, named dukpt-iksn.txt, holds exactly the
        // request's ksn bytes, and the second is 16 bytes long.
        assertEquals(2, response.entries.size());
        assertEquals("dukpt-iksn.txt", response.entries.get(0).name);
        assertArrayEquals(request.ksn, response.entries.get(0).content);
        assertEquals(16, response.entries.get(1).content.length);
    }

    @Test
    public void configDownloadFetchesOnlyFilesTheReaderLacks() throws Exception {
        // The files placed in the rule's repository under config are what the gateway serves:
        // emv.cfg differs from the reader's copy, and ctls.cfg matches it.
        File configDir = new File(gateway.repository(), "config");
        assertTrue(configDir.mkdirs());
        byte[] current = "current".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(configDir, "emv.cfg").toPath(), "new emv".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(configDir, "ctls.cfg").toPath(), current);

        ConfigRequest request = new ConfigRequest();
        // Each entry pairs a file name with the reader's checksum. "old" matches nothing, while
        // the MD5 of the bytes written to ctls.cfg marks that file as current, so only emv.cfg
        // should be fetched.
        request.configs = new ConfigEntry[]{new ConfigEntry("emv.cfg", "old"), new ConfigEntry("ctls.cfg", DigestUtils.md5Hex(current))};
        MiuraDeviceInfoMessage device = new MiuraDeviceInfoMessage.Builder().deviceId("10-000001").osVersion("7-1").mpiVersion("1-50").build();
        final List<String> downloaded = new ArrayList<String>();
        IProcessingService.IDownloadListener listener = new IProcessingService.IDownloadListener() {
            @Override
            public void downloadFile(String aFile) {
                downloaded.add(aFile);
            }
        };
        ConfigurationContinuation configuration = configuration();
        EmvProcessingService service = new EmvProcessingService(null, MIURA, BigDecimal.ONE, "RUB");

        // downloadConfigs returns true when it fetched something, reports each fetched name to the
        // listener and writes the file under configDir/config.
        assertTrue(service.downloadConfigs(request, configuration, device, listener));
        assertEquals(Arrays.asList("emv.cfg"), downloaded);
        assertEquals("new emv", new String(Files.readAllBytes(new File(configuration.configDir, "config/emv.cfg").toPath()), StandardCharsets.UTF_8));

        // Once the reader's checksum for emv.cfg matches the served bytes, the call fetches
        // nothing and returns false, and the config folder written by the first call is expected
        // to be gone.
        request.configs[0] = new ConfigEntry("emv.cfg", DigestUtils.md5Hex("new emv"));
        assertFalse(service.downloadConfigs(request, configuration, device, listener));
        assertFalse(new File(configuration.configDir, "config").exists());
    }

    /**
     * Configuration continuation with the rule's /rki URL and a reader folder under the rule's
     * temporary root; downloaded files land under configDir.
     */
    private ConfigurationContinuation configuration() {
        return new ConfigurationContinuation.Builder()
                .configurationBaseUrl(gateway.url("/rki"))
                .merchantLogin(GatewayStandInRule.LOGIN)
                .merchantEndPointId(GatewayStandInRule.END_POINT)
                .configDir(new File(gateway.folder.getRoot(), "reader"))
                .build();
    }
}
