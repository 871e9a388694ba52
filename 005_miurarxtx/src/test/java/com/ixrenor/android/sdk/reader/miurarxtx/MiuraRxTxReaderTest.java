/*
 * Runs whole sales through MiuraRxTxReader on a StandInSerialPort against GatewayStandInRule.
 * start builds a reader whose inner Presenter feeds this test's queues. onCard queues the card and
 * returns an online sale on the rule's /paynet URL, and that sale's listener queues each RESULT or
 * ERROR event; card errors go to a queue of their own. sale starts a reader and waits for one
 * result, and assertDisplayed polls the reader's display until the latest text matches. Every
 * started reader is kept in readers so the @After method stops it.
 */
package com.ixrenor.android.sdk.reader.miurarxtx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixrenor.android.sdk.GatewayStandInRule;
import com.ixrenor.android.sdk.card.BankCard;
import com.ixrenor.android.sdk.processing.ConfigurationContinuation;
import com.ixrenor.android.sdk.processing.IProcessingStageListener;
import com.ixrenor.android.sdk.processing.ProcessingContinuation;
import com.ixrenor.android.sdk.processing.ProcessingStageEvent;
import com.ixrenor.android.sdk.processing.impl.EmvProcessingService;
import com.ixrenor.android.sdk.reader.CardError;
import com.ixrenor.android.sdk.reader.CardReaderEvent;
import com.ixrenor.android.sdk.reader.CardReaderFactory;
import com.ixrenor.android.sdk.reader.CardReaderInfo;
import com.ixrenor.android.sdk.reader.CardReaderProblem;
import com.ixrenor.android.sdk.reader.CardReaderType;
import com.ixrenor.android.sdk.reader.ICardReaderManager;
import com.ixrenor.android.sdk.reader.ICardReaderPresenter;
import com.ixrenor.android.sdk.reader.ReaderConfigContext;
import com.ixrenor.android.sdk.reader.miura.MiuraDebug;
import com.ixrenor.paynet.processing.response.TransactionStatus;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.miura.MiuraStandIn;
import stubs.miura.StandInSerialPort;

/**
 * Sales through MiuraRxTxReader on a stand-in reader and the gateway stand-in. Runs under
 * Robolectric because okhttp takes its Android path while android-all is on the class path.
 */
@RunWith(RobolectricTestRunner.class)
public class MiuraRxTxReaderTest {

    @Rule
    public final GatewayStandInRule gateway = new GatewayStandInRule();

    /**
     * Reader and processing threads fill these queues and the test thread polls them, which lets
     * it wait with a timeout.
     */
    private final BlockingQueue<ProcessingStageEvent> results = new LinkedBlockingQueue<ProcessingStageEvent>();
    private final BlockingQueue<BankCard>             cards = new LinkedBlockingQueue<BankCard>();
    private final BlockingQueue<CardError>            errors = new LinkedBlockingQueue<CardError>();
    private final List<MiuraRxTxReader>               readers = new ArrayList<MiuraRxTxReader>();
    /**
     * Null unless a test sets it; onConfiguration returns whatever it holds when the reader asks.
     */
    private ConfigurationContinuation                 configuration;

    @Test
    public void swipeSaleIsApprovedAndShownOnTheReader() throws Exception {
        StandInSerialPort port = new StandInSerialPort("ttyUSB0", MiuraStandIn.Card.SWIPE);
        ProcessingStageEvent result = sale(port, "10.00");

        assertEquals(ProcessingStageEvent.Type.RESULT, result.type);
        assertEquals(TransactionStatus.APPROVED, result.response.getStatus());
        // poll does not wait here: onCard adds the card before it returns the continuation that
        // produced the result, so the card is already queued.
        BankCard card = cards.poll();
        assertEquals(BankCard.CardType.MAG_STRIPE, card.cardType);
        assertEquals("476173", card.panFirstDigits);
        assertEquals("0119", card.panLastDigits);
        assertDisplayed(port, "APPROVED");
    }

    @Test
    public void chipSaleEndsWithTheCardsDecisionOnTheIssuersAnswer() throws Exception {
        StandInSerialPort port = new StandInSerialPort("ttyUSB0", MiuraStandIn.Card.CHIP);
        ProcessingStageEvent result = sale(port, "10.00");
        assertEquals(TransactionStatus.APPROVED, result.response.getStatus());
        BankCard card = cards.poll();
        assertEquals(BankCard.CardType.EMV_CONTACT, card.cardType);
        assertTrue(card.pinEntered);
        assertDisplayed(port, "APPROVED");

        // the issuer declines (response code 51), so the card declines too and advises the gateway
        results.clear();
        port = new StandInSerialPort("ttyUSB0", MiuraStandIn.Card.CHIP);
        // The same kind of card as in the first sale; only the amount differs, 1000.01 against
        // 10.00.
        result = sale(port, "1000.01");
        assertEquals(TransactionStatus.DECLINED, result.response.getStatus());
        assertDisplayed(port, "DECLINED");
        // Checked after both sales, so it shows that neither sale raised a card error.
        assertTrue(errors.toString(), errors.isEmpty());
    }

    @Test
    public void readerGetsTheServersConfigurationAndNewKeysBeforeTheCardFlow() throws Exception {
        byte[] config = "TERMINAL CAPABILITIES=E0F8C8\nCONTACTLESS=ON\n".getBytes(StandardCharsets.US_ASCII);
        File configs = new File(gateway.repository(), "config");
        configs.mkdirs();
        // The repository is filled before the reader starts, so the configuration step can find
        // MPI-Dynamic.cfg under config.
        Files.write(new File(configs, "MPI-Dynamic.cfg").toPath(), config);
        // software of other versions than the reader's: written once, then the reader reports them
        for (String name : new String[] {"os/M000-OS-V7-6.tar.gz", "mpi/M000-MPI-V1-42.tar.gz"}) {
            new File(gateway.repository(), name).getParentFile().mkdirs();
            // Each file's content is its own path, so an assertion below can tell which repository
            // file reached the reader.
            Files.write(new File(gateway.repository(), name).toPath(), name.getBytes(StandardCharsets.US_ASCII));
        }
        // Stored in the field that Presenter.onConfiguration returns, so this reader gets a
        // configuration while the other tests pass null.
        configuration = new ConfigurationContinuation.Builder()
                .configDir(gateway.folder.newFolder("miura"))
                .configurationBaseUrl(gateway.url("/rki"))
                .merchantLogin(GatewayStandInRule.LOGIN)
                .merchantControlKey(GatewayStandInRule.KEY)
                .merchantEndPointId(GatewayStandInRule.END_POINT)
                .build();
        MiuraDebug.FORCE_INIT_KEY.set(true);
        StandInSerialPort port = new StandInSerialPort("ttyUSB0", MiuraStandIn.Card.NONE);
        start(port, "10.00");

        // Waiting until Insert Card is shown means the files are checked only once the card flow
        // has begun.
        assertDisplayed(port, "Insert Card");
        Map<String, byte[]> files = port.getReader().getFiles();
        assertArrayEquals(config, files.get("MPI-Dynamic.cfg"));
        // The OS file arrives on the reader under its bare name, without the os/ folder, and holds
        // the bytes of its repository path.
        assertArrayEquals("os/M000-OS-V7-6.tar.gz".getBytes(StandardCharsets.US_ASCII), files.get("M000-OS-V7-6.tar.gz"));
        assertEquals("FFFF9876543210E00000", new String(files.get("dukpt-iksn.txt"), StandardCharsets.US_ASCII));
        // Only the length of the IPEK file is checked, 16 bytes; its content is not.
        assertEquals(16, files.get("dukpt-ipek.bin").length);
        assertTrue(errors.toString(), errors.isEmpty());
    }

    @Test
    public void readersLogIsCopiedOut() throws Exception {
        StandInSerialPort port = new StandInSerialPort("ttyUSB0", MiuraStandIn.Card.NONE);
        start(port, "10.00");
        assertDisplayed(port, "Insert Card");
        File log = new File(gateway.folder.getRoot(), "mpi.log");
        readers.get(0).saveMpiLog(log);
        String text = "";
        // The file is reread every 100 ms, for at most 10 seconds, until it contains D1 E1 00, so
        // the test still passes if the log is written after saveMpiLog returns; a missing file
        // reads as empty text.
        for (int i = 0; i < 100 && !text.contains("D1 E1 00"); i++) {
            Thread.sleep(100);
            text = log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.US_ASCII) : "";
        }
        assertTrue(text, text.startsWith("D1 E1 01") && text.contains("D1 E1 00"));
    }

    @Test
    public void serialReaderFromTheFactoryMakesOneGatewayOrderPerSwipe() throws Exception {
        ICardReaderManager manager = CardReaderFactory.findManager(RuntimeEnvironment.getApplication(),
                new CardReaderInfo("Miura", CardReaderType.MIURA_RXTX, null), new Presenter(), BigDecimal.ONE, "RUB", null);
        // The factory must return a MiuraRxTxReader for MIURA_RXTX; the manager's string becomes
        // the failure message.
        assertTrue(String.valueOf(manager), manager instanceof MiuraRxTxReader);
        readers.add((MiuraRxTxReader) manager);
        readers.get(0).start(new StandInSerialPort("ttyUSB0", MiuraStandIn.Card.SWIPE));
        assertEquals(TransactionStatus.APPROVED, results.poll(30, TimeUnit.SECONDS).response.getStatus());
        // Five more seconds without another event shows that the one swipe led to only one order.
        assertNull("a second order for the same swipe", results.poll(5, TimeUnit.SECONDS));
    }

    /**
     * Starts a sale and waits for its result; the reader stays connected.
     */
    private ProcessingStageEvent sale(StandInSerialPort aPort, String aAmount) throws Exception {
        start(aPort, aAmount);
        // Waits at most 30 seconds; a null result then fails with "no result".
        ProcessingStageEvent result = results.poll(30, TimeUnit.SECONDS);
        assertNotNull("no result", result);
        return result;
    }

    private void start(StandInSerialPort aPort, String aAmount) throws Exception {
        BigDecimal amount = new BigDecimal(aAmount);
        CardReaderInfo info = new CardReaderInfo("Miura", CardReaderType.MIURA, null);
        ReaderConfigContext context = new ReaderConfigContext.Builder()
                .amount(amount)
                .currency("RUB")
                .readerInfo(info)
                .presenter(new Presenter())
                .processingService(new EmvProcessingService(null, info, amount, "RUB"))
                .build();
        MiuraRxTxReader reader = new MiuraRxTxReader(context);
        // The reader is added to readers only after start returns, so a reader whose start throws
        // is not stopped in @After.
        reader.start(aPort);
        readers.add(reader);
    }

    @After
    public void stopReaders() throws InterruptedException {
        // Stops every reader started in the test, including earlier ones left connected by sale.
        for (MiuraRxTxReader reader : readers) {
            reader.stop();
        }
    }

    /**
     * The result text follows the result on the reader's display.
     */
    private static void assertDisplayed(StandInSerialPort aPort, String aText) throws InterruptedException {
        List<String> texts = aPort.getReader().getDisplayedTexts();
        // Up to 200 checks 100 ms apart, 20 seconds in all, until the latest displayed text
        // contains aText; earlier texts do not count.
        for (int i = 0; i < 200 && (texts.isEmpty() || !texts.get(texts.size() - 1).contains(aText)); i++) {
            Thread.sleep(100);
            texts = aPort.getReader().getDisplayedTexts();
        }
        // If nothing was ever displayed, get(-1) throws IndexOutOfBoundsException instead of
        // failing the assertion.
        assertTrue(texts.toString(), texts.get(texts.size() - 1).contains(aText));
    }

    private class Presenter implements ICardReaderPresenter {
        @Override
        public void cardReaderStateChanged(CardReaderEvent aReaderEvent) {
        }

        @Override
        public ProcessingContinuation onCard(BankCard aCard) {
            cards.add(aCard);
            // nanoTime gives each card its own invoice number within the run.
            return ProcessingContinuation.Builder.startSaleOnline()
                    .processingBaseUrl(gateway.url("/paynet"))
                    .merchantLogin(GatewayStandInRule.LOGIN)
                    .merchantControlKey(GatewayStandInRule.KEY)
                    .merchantEndPointId(GatewayStandInRule.END_POINT)
                    .orderInvoiceNumber("INV-" + System.nanoTime())
                    .listener(new IProcessingStageListener() {
                        @Override
                        public void onStageChanged(ProcessingStageEvent aEvent) {
                            // Only final events are queued; intermediate stages are dropped.
                            if (aEvent.type == ProcessingStageEvent.Type.RESULT || aEvent.type == ProcessingStageEvent.Type.ERROR) {
                                results.add(aEvent);
                            }
                        }
                    })
                    .build();
        }

        @Override
        public void onCardError(CardError aCardError) {
            errors.add(aCardError);
        }

        @Override
        public void onReaderNotSupported(CardReaderProblem aReaderProblem) {
        }

        @Override
        public void onAudioData(short[] aData, int aLength) {
        }

        @Override
        public void onReaderSerialNumber(String aSerialNumber) {
        }

        /**
         * Without a configuration (null) the reader goes on to its encryption check.
         */
        @Override
        public ConfigurationContinuation onConfiguration() {
            return configuration;
        }
    }
}
