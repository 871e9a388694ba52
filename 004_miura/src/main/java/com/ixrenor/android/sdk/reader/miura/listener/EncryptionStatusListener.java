/*
 * Makes sure the reader's encryption keys are set up before the card flow starts. handle starts
 * the card flow only when the reader reports that it is initialised and SRED-ready and no forced
 * re-initialisation is pending; otherwise it asks the reader to initialise encryption. After a
 * successful initialisation, four files are read from the reader one after another through nested
 * callbacks. A background thread then sends their contents to the processing service, saves the
 * returned entries in a new local directory and writes them to the reader one at a time before
 * finishing the encryption flow.
 */
package com.ixrenor.android.sdk.reader.miura.listener;

import com.ixrenor.android.sdk.processing.ConfigurationContinuation;
import com.ixrenor.android.sdk.processing.IProcessingService;
import com.ixrenor.android.sdk.processing.rki.KeyRequest;
import com.ixrenor.android.sdk.processing.rki.KeyResponse;
import com.ixrenor.android.sdk.reader.CardError;
import com.ixrenor.android.sdk.reader.CardErrorType;
import com.ixrenor.android.sdk.reader.miura.CommandSource;
import com.ixrenor.android.sdk.reader.miura.MiuraDebug;
import com.ixrenor.android.sdk.reader.miura.apdu.command.IApduResultCallback;
import com.ixrenor.android.sdk.reader.miura.apdu.response.ApduResponseError;
import com.ixrenor.android.sdk.reader.miura.config.MiuraMessage;
import com.ixrenor.android.sdk.reader.miura.tlv.EncryptionStatusMessage;
import com.ixrenor.android.sdk.util.Files;
import com.ixrenor.android.sdk.util.LoggerUtil;
import com.ixrenor.tlv.BerTlv;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

public class EncryptionStatusListener implements IEventListener<EncryptionStatusMessage> {

    private static final Logger LOG = LoggerUtil.create(EncryptionStatusListener.class);
    private final IProcessingService processingService;
    /**
     * Set on the first re-initialisation and never cleared in this class, so each listener
     * instance allows at most one retry after an empty IKSN file.
     */
    private AtomicBoolean theInitializedAgain = new AtomicBoolean(false);

    public EncryptionStatusListener(IProcessingService processingService) {
        this.processingService = processingService;
    }

    @Override
    public EncryptionStatusMessage accept(BerTlv aTlv, EventContext context,
            byte[] aRaw) {
        return EncryptionStatusMessage.isApplied(aTlv) ? new EncryptionStatusMessage(aTlv, aRaw) : null;
    }

    @Override
    public void handle(EventContext aContext, EncryptionStatusMessage aEvent) {
        // Shared by every initialisation path in handle: success moves on to reading the
        // key-injection files, and failure reports the reader's error to the presenter.
        IApduResultCallback callback = new IApduResultCallback() {
			@Override
			public void onSuccessResult() {
				startKeyInjection(aContext);
			}

			@Override
			public void onError(ApduResponseError aError) {
				LOG.error("initialiseEncryption error {}", aError);
				aContext.presenter.onCardError(CardError.of(aError.error));
			}
        };
		// The debug flag is consumed: it is cleared before initialising, so only this status
		// message is forced and later ones follow the normal rules.
		if (MiuraDebug.FORCE_INIT_KEY.get()) {
			MiuraDebug.FORCE_INIT_KEY.set(false);
			aContext.initialiseEncryption(CommandSource.ENCRYPTION_STATUS_LISTENER, callback);
		} else {
	        // Only a reader that reports initialised and SRED-ready skips initialisation.
	        // Every other combination initialises.
	        if(!aEvent.initialised) {
	            aContext.initialiseEncryption(CommandSource.ENCRYPTION_STATUS_LISTENER, callback);
	        } else if (!aEvent.sredReady) {
	        	aContext.initialiseEncryption(CommandSource.ENCRYPTION_STATUS_LISTENER, callback);
	        } else {
	            aContext.startCardFlow(CommandSource.ENCRYPTION_STATUS_LISTENER);
	        }
		}
    }

    private void startKeyInjection(final EventContext aContext) {
        // The four reads are chained so that each starts only after the previous one completes.
        // Only the IKSN size is checked, and the later reads pass their files along without
        // looking at size or error.
        aContext.readFile(CommandSource.ENCRYPTION_STATUS_LISTENER, "suggested-iksn.txt", new IFileReadCompletion() {
            @Override
            public void complete(final File aKsnFile, long aKsnFileSize, IFileReadCompletion.Error aError) {
                if(isWrongFile(aKsnFile, aKsnFileSize)) {
                    LOG.error("suggested-iksn.txt has zero size. Initializing keys again...");
                    // Encryption is initialised once more and the whole read chain starts again,
                    // instead of going on with an empty IKSN.
                    initializeKeysAgain(aContext);
                } else {
                    aContext.readFile(CommandSource.ENCRYPTION_STATUS_LISTENER, "prod-sign.crt", new IFileReadCompletion() {
                        @Override
                        public void complete(final File aProductFile, long aProductFileSize, IFileReadCompletion.Error aError) {
                            aContext.readFile(CommandSource.ENCRYPTION_STATUS_LISTENER, "terminal.crt", new IFileReadCompletion() {
                                @Override
                                public void complete(final File aTerminalFile, long aTerminalFileSize, IFileReadCompletion.Error aError) {
                                    aContext.readFile(CommandSource.ENCRYPTION_STATUS_LISTENER, "temp-keyload.crt", new IFileReadCompletion() {
                                        @Override
                                        public void complete(final File aTempFile, long aTempFileSize, IFileReadCompletion.Error aError) {
                                            LOG.debug("All files are downloaded from miura and waiting to send to a server....");
                                            // The server call runs on its own thread. Any
                                            // exception there, such as a missing configuration or
                                            // a failed key request, is reported as
                                            // ENCRYPTION_INITIALISE_ERROR and shown on the reader.
                                            new Thread(new Runnable(){
                                                @Override
                                                public void run() {
                                                    try {
                                                        makeServerRequest(aContext, aKsnFile, aProductFile, aTerminalFile, aTempFile);
                                                    } catch (Exception e) {
                                                        LOG.error("Unable to initialise encryption", e);
                                                        aContext.presenter.onCardError(CardError.of(CardErrorType.ENCRYPTION_INITIALISE_ERROR, e));
                                                        aContext.displayMessage(CommandSource.ENCRYPTION_STATUS_LISTENER, MiuraMessage.INJECTING_KEYS_ERROR);
                                                    }
                                                }
                                            }).start();
                                        }
                                    });

                                }
                            });
                        }
                    });
                }
            }
        });
    }

    private void initializeKeysAgain(final EventContext aContext) {
        // A second empty IKSN is reported as an error and no further initialisation is tried.
        if(theInitializedAgain.get()) {
            LOG.error("Error again init of keys");
            aContext.presenter.onCardError(CardError.of(CardErrorType.ENCRYPTION_INITIALISE_ERROR, "Could not initialize keys again"));
            return;
        }
        theInitializedAgain.set(true);
        aContext.initialiseEncryption(CommandSource.ENCRYPTION_STATUS_LISTENER, new IApduResultCallback() {
            @Override
            public void onSuccessResult() {
                startKeyInjection(aContext);
            }

            @Override
            public void onError(ApduResponseError aError) {
                LOG.error("initialiseEncryption again error {}", aError);
                aContext.presenter.onCardError(CardError.of(aError.error));
            }
        });

    }

    private static boolean isWrongFile(File aKsnFile, long aFileSize) {
        if(aFileSize == 0) {
            LOG.error(aKsnFile.getName() + " has zero size on the miura reader.");
            return true;
        } else {
            return false;
        }
    }

    private void makeServerRequest(EventContext aContext, File aKsnFile, File aProductFile, File aTerminalFile, File aTempFile) throws IOException {
        LOG.debug("Sending certificates to the server...");
        KeyRequest request = new KeyRequest();
        // Any failure reading the device info or the four files is wrapped in an
        // IllegalStateException, which the calling thread reports.
        try {
            request.terminalId = aContext.getDeviceInfo().deviceId;
            request.testDevice = aContext.getDeviceInfo().testOs;
            request.ksn = readFile(aKsnFile);
            request.product = readFile(aProductFile);
            request.terminal = readFile(aTerminalFile);
            request.temp = readFile(aTempFile);
        } catch (Exception e) {
            throw new IllegalStateException("Can't create request", e);
        }

        ConfigurationContinuation conf = aContext.presenter.onConfiguration();
        if(conf == null) {
            throw new IllegalStateException("Configuration is null. Please fill ConfigurationContinuation in the IReaderPresenter.onConfiguration() method.");
        }
        Files.createDir(conf.configDir);

        final KeyResponse response = processingService.initialiseKey(request, conf);
        // The response is saved under the context's configDir, in a directory named with the
        // current time in milliseconds, so each key request gets its own directory.
        File dir = Files.createDir(new File(aContext.configDir, "key-response-" + System.currentTimeMillis()));
        writeFiles(aContext, response, dir);
    }

    /**
     * Each entry is saved locally first, and one completion that captures it is pushed. The first
     * entry is written with the top completion, and each completion pops the next one and writes
     * its own entry. For entries A, B, C the reader receives A, C, B, and the last completion
     * finds the stack empty and finishes the flow. A single entry is written once, then the flow
     * finishes; an empty list makes get(0) throw.
     */
    private void writeFiles(final EventContext aContext, final KeyResponse response, File dir) {
        final Stack<IFileWriteCompletion> completions = new Stack<IFileWriteCompletion>();
        for(final KeyResponse.Entry entry : response.entries) {
            try {
                createFile(dir, entry);
                completions.push(new IFileWriteCompletion() {
                    @Override
                    public void complete(byte[] aMd5sum) {
                        if(completions.empty()) {
                            LOG.debug("Wrote all files. Finishing a encryption flow.");
                            aContext.finishEncryptionFlow(CommandSource.ENCRYPTION_STATUS_LISTENER);
                        } else {
                            aContext.startWriteSmallFile(CommandSource.ENCRYPTION_STATUS_LISTENER, entry.name, entry.content, completions.pop());
                        }
                    }
                });
            }catch(IOException e) {
                throw new IllegalStateException("Can't write " + entry.name, e);
            }
        }

        KeyResponse.Entry firstEntry = response.entries.get(0);
        aContext.startWriteSmallFile(CommandSource.ENCRYPTION_STATUS_LISTENER, firstEntry.name, firstEntry.content, completions.pop());
    }

    private void createFile(File aDir, KeyResponse.Entry aEntry) throws IOException {
        File file = new File(aDir, aEntry.name);
        String dirPath = aDir.getCanonicalPath() + File.separator;
        // Rejects entry names that resolve outside the directory. With dir /data/k and name
        // "../x", the canonical path is /data/x, which does not start with "/data/k/", so an
        // IOException is thrown. Appending the separator stops a sibling such as /data/k2 from
        // passing the prefix test.
        if (!file.getCanonicalPath().startsWith(dirPath)) {
            throw new IOException("File name " + aEntry.name + " points outside of " + aDir);
        }
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(aEntry.content);
        }finally {
            out.close();
        }
    }

    private byte[] readFile(File aFile) throws IOException {
        // The buffer is sized from the file length taken before opening the file, and a single
        // read call fills it.
        byte[]buf = new byte[(int)aFile.length()];
        FileInputStream in = new FileInputStream(aFile);
        try {
            in.read(buf);
        } finally {
            in.close();
        }
        return buf;
    }

}
