package com.ixrenor.android.sdk.processing;

import com.ixrenor.android.sdk.card.BankCard;
import com.ixrenor.android.sdk.message.MiuraDeviceInfoMessage;
import com.ixrenor.android.sdk.processing.config.ConfigRequest;
import com.ixrenor.android.sdk.processing.rki.KeyRequest;
import com.ixrenor.android.sdk.processing.rki.KeyResponse;

/**
 * Online side of a reader: sale and advice (progress goes to the continuation's listener), key
 * injection and reader config download.
 */
public interface IProcessingService {

    void startProcessing(BankCard aBankCard, ProcessingContinuation aContinuation);

    void startAdvice(CardEmvAdvice aAdvice, ProcessingContinuation aContinuation);

    KeyResponse initialiseKey(KeyRequest aRequest, ConfigurationContinuation aContinuation);

    /**
     * @return true when files were downloaded into the continuation's config dir
     */
    boolean downloadConfigs(ConfigRequest aConfig, ConfigurationContinuation aContinuation, MiuraDeviceInfoMessage aDeviceInfo, IDownloadListener aListener);

    interface IDownloadListener {
        void downloadFile(String aFile);
    }
}
