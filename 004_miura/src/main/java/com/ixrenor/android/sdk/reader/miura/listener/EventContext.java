package com.ixrenor.android.sdk.reader.miura.listener;

import com.ixrenor.android.sdk.message.MiuraDeviceInfoMessage;
import com.ixrenor.android.sdk.processing.CardEmvAdvice;
import com.ixrenor.android.sdk.processing.IProcessingService;
import com.ixrenor.android.sdk.processing.ProcessingContinuation;
import com.ixrenor.android.sdk.reader.CardError;
import com.ixrenor.android.sdk.reader.CardReaderInfo;
import com.ixrenor.android.sdk.reader.ICardReaderPresenter;
import com.ixrenor.android.sdk.reader.miura.CommandQueue;
import com.ixrenor.android.sdk.reader.miura.CommandSource;
import com.ixrenor.android.sdk.reader.miura.apdu.command.AbstractApduCommand;
import com.ixrenor.android.sdk.reader.miura.apdu.command.CardStatusCommand;
import com.ixrenor.android.sdk.reader.miura.apdu.command.FinishCommand;
import com.ixrenor.android.sdk.reader.miura.apdu.command.IApduResultCallback;
import com.ixrenor.android.sdk.reader.miura.apdu.command.ResetDeviceCommand;
import com.ixrenor.android.sdk.reader.miura.apdu.command.SelectFileCommand;
import com.ixrenor.android.sdk.reader.miura.apdu.command.StreamBinaryCommand;
import com.ixrenor.android.sdk.reader.miura.apdu.command.StreamBinaryDataCommand;
import com.ixrenor.android.sdk.reader.miura.apdu.response.ApduResponseError;
import com.ixrenor.android.sdk.reader.miura.config.MiuraMessage;
import com.ixrenor.android.sdk.util.HexUtil;
import com.ixrenor.android.sdk.util.LoggerUtil;
import com.ixrenor.paynet.processing.response.StatusResponse;
import com.ixrenor.paynet.processing.response.TransactionStatus;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;

/**
 * The state of one reader connection that the listeners share, and the command steps of the
 * reader's flows: clock, device info, configuration, encryption, card, files.
 */
public class EventContext {

    private static final Logger LOG = LoggerUtil.create(EventContext.class);

    public final CardReaderInfo       cardReaderInfo;
    public final ICardReaderPresenter presenter;
    public final CommandQueue         commands;
    /**
     * Set from the reader's reset response, which comes before its configuration is asked for.
     */
    public volatile MiuraDeviceInfoMessage deviceInfo;
    /**
     * The folder of the reader's config and key files, set by checkEncryption.
     */
    public volatile File                   configDir;

    private volatile boolean                fallbackMode;
    private volatile ProcessingContinuation lastProcessingContinuation;
    private volatile StatusResponse         lastStatusResponse;

    /**
     * The file being read and who waits for it; the read starts when the reader answers the
     * selection.
     */
    volatile File                 fileToRead;
    volatile IFileReadCompletion  readCompletion;
    private volatile IFileWriteCompletion writeCompletion;

    public EventContext(CardReaderInfo aCardReaderInfo, ICardReaderPresenter aPresenter, CommandQueue aCommands) {
        cardReaderInfo = aCardReaderInfo;
        presenter = aPresenter;
        commands = aCommands;
    }

    public MiuraDeviceInfoMessage getDeviceInfo() {
        return deviceInfo;
    }

    public void displayMessage(CommandSource aSource, MiuraMessage aMessage) {
        commands.displayMessage(aSource, aMessage);
    }

    /**
     * The chip could not be read: from now on the card has to be swiped.
     */
    public void enableFallbackMode(CommandSource aSource) {
        LOG.debug("Fallback mode on ({})", aSource);
        fallbackMode = true;
        displayMessage(aSource, MiuraMessage.FALLBACK_MODE);
    }

    public boolean isFallbackMode() {
        return fallbackMode;
    }

    public void setLastProcessingContinuation(ProcessingContinuation aContinuation) {
        lastProcessingContinuation = aContinuation;
    }

    public void setLastStatusResponse(StatusResponse aStatusResponse) {
        lastStatusResponse = aStatusResponse;
    }

    /**
     * The card's answer to the issuer (its whole raw reply) goes to the gateway as an advice, on its
     * own thread, with the sale's continuation, so its stages reach the same listeners.
     */
    public void startAdvice(final IProcessingService aProcessingService, byte[] aRaw) {
        final CardEmvAdvice advice = new CardEmvAdvice(lastStatusResponse, HexUtil.formatHexRaw(aRaw), cardReaderInfo);
        final ProcessingContinuation continuation = lastProcessingContinuation;
        new Thread(new Runnable() {
            @Override
            public void run() {
                aProcessingService.startAdvice(advice, continuation);
            }
        }).start();
    }

    /**
     * Shows the outcome of the sale and ends it: after this only display, file and disconnect
     * commands are sent.
     */
    public void finishAndDisplayResult(CommandSource aSource, String aStatus) {
        MiuraMessage message;
        if (TransactionStatus.APPROVED.equals(aStatus)) {
            message = MiuraMessage.APPROVED_REMOVE_CARD;
        } else if (TransactionStatus.DECLINED.equals(aStatus)) {
            message = MiuraMessage.DECLINED_REMOVE_CARD;
        } else {
            message = MiuraMessage.ERROR_REMOVE_CARD;
        }
        displayMessage(aSource, message);
        commands.add(aSource, new FinishCommand());
    }

    /**
     * The reader answers with E1 { ED { DF0D name, DF7F version } ... }.
     */
    public void sendGetConfigurationRequest(CommandSource aSource) {
        commands.add(aSource, new ReaderCommand("GetConfiguration", 0xD0, 0x62, 0x00, 0x00));
    }

    /**
     * The reader answers with E1 { DFAE01 status }.
     */
    public void checkEncryption(CommandSource aSource, File aConfigDir) {
        configDir = aConfigDir;
        commands.add(aSource, new ReaderCommand("P2PEStatus", 0xEE, 0x90, 0x00, 0x00));
    }

    /**
     * Makes the reader create new key-loading files; the callback follows its answer.
     */
    public void initialiseEncryption(CommandSource aSource, IApduResultCallback aCallback) {
        displayMessage(aSource, MiuraMessage.INITIALISING_ENCRYPTION);
        commands.add(aSource, new ReaderCommand("P2PEInitialise", 0xEE, 0xA0, 0x00, 0x00), aCallback);
    }

    /**
     * The key files are on the reader; its restart takes them in and begins the flow again.
     */
    public void finishEncryptionFlow(CommandSource aSource) {
        hardReset(aSource);
    }

    /**
     * Lets the reader report card status changes, swiped tracks included.
     */
    public void startCardFlow(CommandSource aSource) {
        displayMessage(aSource, MiuraMessage.INSERT_CARD);
        commands.add(aSource, new CardStatusCommand(true, true));
    }

    /**
     * The reader restarts and answers with its device info, as after a soft reset.
     */
    public void hardReset(CommandSource aSource) {
        commands.add(aSource, new ResetDeviceCommand(ResetDeviceCommand.Option.HARD));
    }

    /**
     * Copies a file of the reader to a local temporary file. The content is read once the reader
     * answers the selection (SelectFileResponseListener, ReadBinaryListener).
     */
    public void readFile(CommandSource aSource, final String aName, final IFileReadCompletion aCompletion) {
        final File local;
        try {
            local = File.createTempFile("miura-", "-" + aName);
        } catch (IOException e) {
            throw new IllegalStateException("Can't create a local file for " + aName, e);
        }
        fileToRead = local;
        readCompletion = aCompletion;
        commands.add(aSource, new SelectFileCommand(SelectFileCommand.Mode.APPEND, aName), new IApduResultCallback() {
            @Override
            public void onSuccessResult() {
            }

            @Override
            public void onError(ApduResponseError aError) {
                LOG.error("Could not select {}: {}", aName, aError);
                readCompletion = null;
                aCompletion.complete(local, 0, IFileReadCompletion.Error.SELECT_FAILED);
            }
        });
    }

    /**
     * Empties the reader's file, then writes aData at its start. The completion is told when the
     * data has arrived, or at once when aData is empty; it is told again after each
     * continueWriteSmallFile.
     */
    public void startWriteSmallFile(final CommandSource aSource, String aName, final byte[] aData, final IFileWriteCompletion aCompletion) {
        writeCompletion = aCompletion;
        commands.add(aSource, new SelectFileCommand(SelectFileCommand.Mode.TRUNCATE, aName), new IApduResultCallback() {
            @Override
            public void onSuccessResult() {
                if (aData.length == 0) {
                    aCompletion.complete(null);
                } else {
                    continueWriteSmallFile(aSource, 0, aData);
                }
            }

            @Override
            public void onError(ApduResponseError aError) {
                presenter.onCardError(CardError.of(aError.error));
            }
        });
    }

    /**
     * Writes aData at aOffset of the selected file; the reader answers with the data's MD5 sum.
     */
    public void continueWriteSmallFile(CommandSource aSource, long aOffset, byte[] aData) {
        commands.add(aSource, new StreamBinaryCommand(aOffset, aData.length));
        commands.add(aSource, new StreamBinaryDataCommand(aData), new IApduResultCallback() {
            @Override
            public void onSuccessResult() {
            }

            @Override
            public void onError(ApduResponseError aError) {
                presenter.onCardError(CardError.of(aError.error));
            }
        });
    }

    void fileWritten(byte[] aMd5sum) {
        IFileWriteCompletion completion = writeCompletion;
        if (completion == null) {
            LOG.warn("Written data without a waiting writer");
        } else {
            completion.complete(aMd5sum);
        }
    }

    /**
     * A command that only EventContext sends.
     */
    private static class ReaderCommand extends AbstractApduCommand {
        private final String name;

        ReaderCommand(String aName, int aClass, int aInstruction, int aP1, int aP2) {
            super(aClass, aInstruction, aP1, aP2);
            name = aName;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
