/*
 * Runs one card sale from the command line. main builds a MiuraRxTxReader on the given serial port
 * with this object as presenter, starts it, and blocks for up to two minutes on results. When the
 * reader reports a card, onCard returns an online sale continuation, and its listener puts the
 * RESULT or ERROR event on that queue. onConfiguration points the reader's configuration at the
 * same gateway. main then stops the reader and prints the outcome.
 */
package com.ixrenor.android.sdk.example;

import com.ixrenor.android.sdk.card.BankCard;
import com.ixrenor.android.sdk.processing.ConfigurationContinuation;
import com.ixrenor.android.sdk.processing.ProcessingContinuation;
import com.ixrenor.android.sdk.processing.ProcessingStageEvent;
import com.ixrenor.android.sdk.processing.impl.EmvProcessingService;
import com.ixrenor.android.sdk.reader.CardError;
import com.ixrenor.android.sdk.reader.CardReaderEvent;
import com.ixrenor.android.sdk.reader.CardReaderInfo;
import com.ixrenor.android.sdk.reader.CardReaderProblem;
import com.ixrenor.android.sdk.reader.CardReaderType;
import com.ixrenor.android.sdk.reader.ICardReaderPresenter;
import com.ixrenor.android.sdk.reader.ReaderConfigContext;
import com.ixrenor.android.sdk.reader.miurarxtx.MiuraRxTxReader;
import com.ixrenor.android.sdk.reader.rxtx.qbang.RxTxSerialManagerQbang;

import java.io.File;
import java.math.BigDecimal;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Example of the SDK as a library: one card sale on a Miura reader at a serial port, against a gateway.
 * Arguments: serial port, gateway URL, amount, merchant login, control key (the gateway stand-in's
 * defaults when left out). Prints the card and the sale's result.
 */
public class MiuraRxTxSale implements ICardReaderPresenter {

    /**
     * The sale listener adds to this queue and main takes from it, and a LinkedBlockingQueue
     * handles that hand-over between threads; main reads only the first event, so any later ones
     * stay queued.
     */
    private final BlockingQueue<ProcessingStageEvent> results = new LinkedBlockingQueue<ProcessingStageEvent>();
    private final String gateway;
    private final String login;
    private final String key;

    private MiuraRxTxSale(String aGateway, String aLogin, String aKey) {
        gateway = aGateway;
        login = aLogin;
        key = aKey;
    }

    public static void main(String[] args) throws Exception {
        // With fewer than three arguments this line throws ArrayIndexOutOfBoundsException, and a
        // non-numeric amount throws NumberFormatException, in both cases before any reader is
        // built.
        BigDecimal amount = new BigDecimal(args[2]);
        MiuraRxTxSale sale = new MiuraRxTxSale(args[1], args.length > 3 ? args[3] : "MERCHANT_LOGIN_PLACEHOLDER",
                args.length > 4 ? args[4] : "MERCHANT_CONTROL_KEY_PLACEHOLDER");
        CardReaderInfo info = new CardReaderInfo("Miura", CardReaderType.MIURA_RXTX, args[0]);
        MiuraRxTxReader reader = new MiuraRxTxReader(new ReaderConfigContext.Builder()
                .amount(amount).currency("RUB").readerInfo(info).presenter(sale)
                .processingService(new EmvProcessingService(null, info, amount, "RUB"))
                .build());
        // The serial manager is passed here, while the port name from the first argument travels
        // in the CardReaderInfo.
        reader.start(new RxTxSerialManagerQbang());
        System.out.println("Present a card to the reader on " + args[0] + " ...");
        // The result is null if nothing arrives within two minutes; the reader is stopped in
        // either case.
        ProcessingStageEvent result = sale.results.poll(2, TimeUnit.MINUTES);
        reader.stop();
        // An event without a response is printed whole; otherwise its status, approval code and
        // RRN are printed.
        System.out.println(result == null ? "No result" : result.response == null ? "Result: " + result
                : "Result: " + result.response.getStatus() + ", approval code " + result.response.getAuthApprCode()
                + ", RRN " + result.response.getRrn());
    }

    @Override
    public ProcessingContinuation onCard(BankCard aCard) {
        System.out.println("Card: " + aCard.panFirstDigits + "..." + aCard.panLastDigits + " (" + aCard.cardType + ")");
        // The invoice number takes the current time in milliseconds, so runs started in different
        // milliseconds send different invoice numbers; the sale URL and the configuration URL both
        // extend the gateway argument, with /paynet and /rki.
        return ProcessingContinuation.Builder.startSaleOnline()
                .processingBaseUrl(gateway + "/paynet").merchantLogin(login).merchantControlKey(key)
                .merchantEndPointId(1).orderInvoiceNumber("EXAMPLE-" + System.currentTimeMillis())
                .listener(aEvent -> {
                    if (aEvent.type == ProcessingStageEvent.Type.RESULT || aEvent.type == ProcessingStageEvent.Type.ERROR) {
                        results.add(aEvent);
                    }
                })
                .build();
    }

    /**
     * The reader's files and keys come from the gateway's reader-config service.
     */
    @Override
    public ConfigurationContinuation onConfiguration() {
        // The config directory is relative to the working directory of the running program.
        return new ConfigurationContinuation.Builder().configDir(new File("target/miura-example"))
                .configurationBaseUrl(gateway + "/rki").merchantLogin(login).merchantControlKey(key)
                .merchantEndPointId(1).build();
    }

    @Override
    public void onCardError(CardError aCardError) {
        System.out.println("Card error: " + aCardError);
    }

    /**
     * Reader state changes and the remaining callbacks are ignored, since only the card, card
     * errors and configuration matter here.
     */
    @Override
    public void cardReaderStateChanged(CardReaderEvent aReaderEvent) {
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
}
