/*
 * Syncs device configuration files from the configuration server. It posts a request describing
 * the device, wipes and recreates the local config directory, then downloads every listed file
 * into a subdirectory for its group. The groups are os, mpi and config; each becomes both a URL
 * segment and a subfolder of configDir, and the listener gets each file name before that download
 * starts. The boolean result says whether the server listed any file.
 */
package com.ixrenor.android.sdk.processing.impl;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ixrenor.android.sdk.message.MiuraDeviceInfoMessage;
import com.ixrenor.android.sdk.processing.ConfigurationContinuation;
import com.ixrenor.android.sdk.processing.IProcessingService;
import com.ixrenor.android.sdk.processing.config.ConfigEntry;
import com.ixrenor.android.sdk.processing.config.ConfigRequest;
import com.ixrenor.android.sdk.processing.config.ConfigResponse;
import com.ixrenor.android.sdk.util.Files;
import com.ixrenor.android.sdk.util.LoggerUtil;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;

public class RemoteConfigService {
    private final static Logger LOG = LoggerUtil.create(RemoteConfigService.class);

    @NonNull
    private final ConfigurationContinuation continuation;
    @NonNull
    private final MiuraDeviceInfoMessage deviceInfo;
    @NonNull
    private final IProcessingService.IDownloadListener listener;

    public RemoteConfigService(@NonNull MiuraDeviceInfoMessage aDeviceInfo, @NonNull ConfigurationContinuation aContinuation, @NonNull IProcessingService.IDownloadListener aListener) {
        this.continuation = aContinuation;
        this.deviceInfo = aDeviceInfo;
        this.listener = aListener;
    }

    @NonNull
    public boolean downloadConfigs(@NonNull ConfigRequest aRequest) {
        // The config is fetched first, so a failed request throws before the existing directory is
        // deleted.
        ConfigResponse response = getConfig(aRequest);
        // The directory is wiped even when the response lists no files, which leaves an empty
        // config dir and a false result.
        Files.delete(continuation.configDir);
        try {
            Files.createDir(continuation.configDir);
        } catch (IOException e) {
            throw new IllegalStateException("Could not create config dir", e);
        }

        if (hasTasks(response)) {
            downloadFiles(response);
            return true;
        }
        return false;
    }

    private void downloadFiles(@NonNull ConfigResponse aResponse) {
        // Groups download in the fixed order os, mpi, config; a failed file throws and stops the
        // rest, and files already written stay in place.
        downloadFiles("os", aResponse.os);
        downloadFiles("mpi", aResponse.mpi);
        downloadFiles("config", aResponse.configs);
    }

    private void downloadFiles(@NonNull String aGroup, @Nullable ConfigEntry[] aFiles) {
        if (aFiles == null || aFiles.length == 0) {
            return;
        }
        // One client serves the whole group, while each file gets its own request.
        final JsonHttpClient client = new JsonHttpClient();
        for (ConfigEntry file : aFiles) {
            String downloadUrl = createDownloadUrl(aGroup, file.name);
            LOG.debug("Downloading {} / {} from {}", aGroup, file.name, downloadUrl);
            listener.downloadFile(file.name);
            client.downloadFile(downloadUrl, createFile(aGroup, file.name));
        }
    }

    @NonNull
    private File createFile(@NonNull String aGroup, @NonNull String aName) {
        File groupDir = new File(continuation.configDir, aGroup);
        if (!groupDir.exists() && !groupDir.mkdirs()) {
            throw new IllegalStateException("Can't create dir " + groupDir.getAbsolutePath());
        }
        File file = new File(groupDir, aName);
        // The canonical-path check rejects names that resolve outside the group folder: for group
        // os, the name ../x resolves to configDir/x, which lacks the configDir/os/ prefix, so it
        // throws.
        try {
            String dirPath = groupDir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            if (!filePath.startsWith(dirPath + File.separator)) {
                throw new IllegalStateException("File " + aName + " is outside of dir " + groupDir.getAbsolutePath());
            }
        } catch (IOException e) {
            throw new IllegalStateException("Can't resolve path of " + aName + " in " + groupDir.getAbsolutePath(), e);
        }
        return file;
    }

    @NonNull
    private String createDownloadUrl(@NonNull String aGroup, @NonNull String aName) {
        // Group mpi and file a.bin give base/miura-getfile/login/endpoint/deviceId/mpi/a.bin?test=
        // followed by the device's testOs value.
        return continuation.configurationBaseUrl +
                "/miura-getfile/" +
                continuation.merchantLogin + "/" +
                continuation.merchantEndPointId + "/" +
                deviceInfo.deviceId + "/" +
                aGroup +
                "/" +
                aName +
                "?test=" + deviceInfo.testOs;
    }

    private boolean hasTasks(@NonNull ConfigResponse aResponse) {
        return hasFiles(aResponse.configs) || hasFiles(aResponse.mpi) || hasFiles(aResponse.os);
    }

    /**
     * Null and empty arrays both count as no files, which matches the early return in
     * downloadFiles.
     */
    private boolean hasFiles(@Nullable ConfigEntry[] aFiles) {
        return aFiles != null && aFiles.length > 0;
    }

    @NonNull
    private ConfigResponse getConfig(@NonNull ConfigRequest aRequest) {
        return new JsonHttpClient().post(
                continuation.configurationBaseUrl +
                        "/miura-config/" +
                        continuation.merchantLogin + "/" +
                        continuation.merchantEndPointId + "/" +
                        deviceInfo.deviceId
                , aRequest
                , ConfigResponse.class
        );
    }
}
