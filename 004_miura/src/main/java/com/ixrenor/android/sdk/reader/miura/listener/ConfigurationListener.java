/*
 * Brings the reader's configuration up to date before encryption is checked. handle asks the
 * presenter for a ConfigurationContinuation, and without one it goes straight to the encryption
 * check. Otherwise it makes sure the config directory exists and lets MiuraConfigUpdater choose
 * one of three paths. Files already in the directory are written to the reader in chunks by
 * FileDecision, which ends with a hard reset. A server check runs on a background thread and then
 * either requests the configuration again or moves on to the encryption check, and when neither is
 * needed the encryption check follows at once.
 */
package com.ixrenor.android.sdk.reader.miura.listener;

import com.ixrenor.android.sdk.processing.ConfigurationContinuation;
import com.ixrenor.android.sdk.processing.IProcessingService;
import com.ixrenor.android.sdk.processing.config.ConfigEntry;
import com.ixrenor.android.sdk.processing.config.ConfigRequest;
import com.ixrenor.android.sdk.reader.CardError;
import com.ixrenor.android.sdk.reader.CardErrorType;
import com.ixrenor.android.sdk.reader.CardReaderEvent;
import com.ixrenor.android.sdk.reader.CardReaderState;
import com.ixrenor.android.sdk.reader.miura.CommandSource;
import com.ixrenor.android.sdk.reader.miura.config.MiuraConfigUpdater;
import com.ixrenor.android.sdk.reader.miura.config.MiuraMessage;
import com.ixrenor.android.sdk.reader.miura.tlv.ConfigurationMessage;
import com.ixrenor.android.sdk.util.Files;
import com.ixrenor.android.sdk.util.LoggerUtil;
import com.ixrenor.tlv.BerTlv;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

import org.slf4j.Logger;

public class ConfigurationListener implements IEventListener<ConfigurationMessage> {


    private final IProcessingService processingService;

    public ConfigurationListener(IProcessingService processingService) {
        this.processingService = processingService;
    }

    @Override
    public ConfigurationMessage accept(BerTlv aTlv, EventContext context, byte[] aRaw) {
        return ConfigurationMessage.isApplied(aTlv) ? new ConfigurationMessage(aTlv, aRaw) : null;
    }

    @Override
    public void handle(final EventContext aContext, ConfigurationMessage aEvent) {
        // A null continuation means no online configuration, so the encryption check gets a system
        // temporary directory instead of a config directory.
        final ConfigurationContinuation configCont = aContext.presenter.onConfiguration();
        if(configCont == null) {
            // Pos wants to disable online configuration
            LOG.warn("User disabled online configuration. Checking encryption ...");
            // A temp file is created only to find an existing directory
            File tempFile;
            try {
                // createTempFile is used only for its parent directory. If it fails, the fallback
                // File("/tmp") has "/" as its parent, so "/" is passed on.
                tempFile = File.createTempFile("dummy", "test");
            } catch (IOException e) {
                // Not likely to happen
                tempFile = new File("/tmp");
            }
            tempFile.deleteOnExit();
            aContext.checkEncryption(CommandSource.CONFIGURATION_LISTENER, tempFile.getParentFile());
            return;
        }
        // Need to check creation of config dir
        try {
            // If the directory cannot be created, the error is only logged and handle returns, so
            // this message leads to no further command or event.
            Files.createDir(configCont.configDir);
        } catch (IOException e) {
            LOG.error("Could not create config dir", e);
            return;
        }

        MiuraConfigUpdater updater = new MiuraConfigUpdater(configCont.configDir);
        // A pending local update is checked first, so files already waiting in the directory reach
        // the reader before any server request is considered.
        if (updater.needUpdate()) {
            // Update them by the files from a config folder
            File[] files = updater.findFilesToUpdate();
            updateFiles(aContext, files, configCont.configDir);
        } else if (updater.needServerRequest()) {
            LOG.debug("Checking config on the server...");
            aContext.displayMessage(CommandSource.CONFIGURATION_LISTENER, MiuraMessage.CHECKING_CONFIGURATION);
            makeServerCall(aContext, configCont, createConfigEntries(aEvent.entries));
            // Published right after the download thread is started, not when the download ends.
            aContext.presenter.cardReaderStateChanged(CardReaderEvent.of(CardReaderState.CONFIGURING_READER));
        } else {
            aContext.checkEncryption(CommandSource.CONFIGURATION_LISTENER, configCont.configDir);
        }
    }

    /**
     * Copies each reported name and version in the same order; an empty list gives an empty array.
     */
    private ConfigEntry[] createConfigEntries(List<ConfigurationMessage.Entry> aEntries) {
        List<ConfigEntry> configs = new ArrayList<ConfigEntry>();
        for(ConfigurationMessage.Entry entry : aEntries) {
            configs.add(new ConfigEntry(entry.name, entry.version));
        }
        ConfigEntry[]ret = new ConfigEntry[configs.size()];
        configs.toArray(ret);
        return ret;
    }

    private void makeServerCall(final EventContext aContext, final ConfigurationContinuation aContinuation, final ConfigEntry[]aEntries) {
        // The download runs off the calling thread, and every outcome, including failures, is
        // reported from it under the download-thread command source.
        new Thread(new Runnable(){
            @Override
            public void run() {
                ConfigRequest config = new ConfigRequest();
                config.configs = aEntries;
                config.testDevice = aContext.deviceInfo.testOs;
                config.mpiVersion = aContext.deviceInfo.mpiVersion;
                config.osVersion = aContext.deviceInfo.osVersion;
                try {
                    // Without a processing service no download is tried, and the flow continues to
                    // the encryption check as if nothing needed updating.
                    if(processingService == null) {
                        LOG.error("No configuration service. Skip config download.");
                        aContext.checkEncryption(CommandSource.CONFIGURATION_LISTENER_DOWNLOAD_THREAD, aContinuation.configDir);
                    } else {
                        boolean needUpdate = processingService.downloadConfigs(config, aContinuation, aContext.deviceInfo, new IProcessingService.IDownloadListener(){
                            @Override
                            public void downloadFile(String aFile) {
                                aContext.presenter.cardReaderStateChanged(CardReaderEvent.of(CardReaderState.DOWNLOADING_FILE, aFile));
                            }
                        });
                        // True means new files were fetched, so a new configuration request is
                        // sent to the reader instead of moving on to the encryption check.
                        if(needUpdate) {
                            // Check twice or update once more
                            aContext.sendGetConfigurationRequest(CommandSource.CONFIGURATION_LISTENER_DOWNLOAD_THREAD);
                        } else {
                            aContext.checkEncryption(CommandSource.CONFIGURATION_LISTENER_DOWNLOAD_THREAD, aContinuation.configDir);
                        }
                    }
                }catch(Exception e) {
                    // Any exception from the download is reported to the presenter as a
                    // CONFIGURATION_ERROR and shown on the reader, and the encryption check is not
                    // started.
                    LOG.error("Unable configure the reader", e);
                    aContext.presenter.onCardError(CardError.of(CardErrorType.CONFIGURATION_ERROR, e));
                    aContext.displayMessage(CommandSource.CONFIGURATION_LISTENER_DOWNLOAD_THREAD, MiuraMessage.CONFIGURATION_ERROR);
                }
            }
        }).start();
    }

    private void updateFiles(EventContext aContext, File[] files, File aConfigDir) {
        // A null or empty array skips writing. Otherwise the first file is opened with an empty
        // payload, and FileDecision then drives every further chunk and file from its completion
        // callback.
        if(files != null && files.length > 0) {
            LOG.debug("{} will be written", files.length);
            FileDecision decision = new FileDecision(files, aContext);
            aContext.startWriteSmallFile(CommandSource.CONFIGURATION_LISTENER, decision.nextFilename(), new byte[0], decision);
        } else {
            LOG.debug("The configuration does not require to be updated, starting a card flow ");
            aContext.checkEncryption(CommandSource.CONFIGURATION_LISTENER, aConfigDir);
        }

    }

    private static final Logger LOG = LoggerUtil.create(ConfigurationListener.class);

    /**
     * Completion callback that walks the queued files. Each call either sends the next chunk of
     * the current file, or, once that file is fully sent, deletes it locally and starts the next
     * one. After the last file it issues a hard reset.
     */
    private static class FileDecision implements IFileWriteCompletion {
        /**
         * Example: a 300000-byte file is sent as 131072 bytes at offset 0, 131072 bytes at 131072
         * and 37856 bytes at 262144. The next completion then finds position equal to length.
         */
        public final static int CHUNK_SIZE = 128 * 1024;
        private final Queue<File> files;
        private File currentFile;
        private long length;
        private long position;
        private final EventContext context;

        public FileDecision(File[] aFiles, EventContext aContext) {
            context = aContext;
            files = new ArrayBlockingQueue<File>(aFiles.length);
            files.addAll(Arrays.asList(aFiles));
        }

        /**
         * Call this only while files remain: on an empty queue poll returns null and the length
         * call throws. It resets position so the new file is sent from its start.
         */
        public String nextFilename() {
            currentFile = files.poll();
            length = currentFile.length();
            position = 0;
            return currentFile.getName();
        }

        @Override
        public void complete(byte[] aMd5sum) {
            // A zero-length file reaches this branch on its first completion and is deleted
            // without any chunk being sent.
            if(position >= length) {
                currentFile.delete();
                if(files.isEmpty()) {
                    LOG.debug("Wrote all files");
                    context.hardReset(CommandSource.CONFIGURATION_LISTENER);
                } else {
                    context.startWriteSmallFile(CommandSource.CONFIGURATION_LISTENER, nextFilename(), new byte[0], this);
                }
            } else {
                final long toRead = Math.min(CHUNK_SIZE, (length - position));
                LOG.debug("Write {}: {} + {}", currentFile.getName(), position, toRead);
                byte[] buf = readFromFile(currentFile, position, toRead);
                context.continueWriteSmallFile(CommandSource.CONFIGURATION_LISTENER, position, buf);
                // position advances only after the chunk is handed over, so each chunk is sent
                // with its starting offset.
                position += toRead;
            }
        }

        private byte[] readFromFile(File aFile, long aOffset, long aLength) {
            try {
                FileInputStream in = new FileInputStream(aFile);
                try {
                    // The cast stays within int range because aLength is at most CHUNK_SIZE.
                    byte[] buf = new byte[(int)aLength];
                    in.skip(aOffset);
                    in.read(buf);
                    return buf;
                } finally {
                    in.close();
                }

            } catch(Exception e) {
                throw new IllegalStateException("Can't read " + aFile, e);
            }
        }

    }
}
