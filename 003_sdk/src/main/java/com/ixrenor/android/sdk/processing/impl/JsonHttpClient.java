/*
 * Wraps OkHttp for two blocking calls. post serialises any object to JSON with Gson, sends it, and
 * parses the body into the requested class, while downloadFile streams a GET response into a file.
 * Each call builds its own client, and every HTTP or I/O failure surfaces as
 * IllegalStateException.
 */
package com.ixrenor.android.sdk.processing.impl;

import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.ixrenor.android.sdk.util.LoggerUtil;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public class JsonHttpClient {

    private static final Logger LOG = LoggerUtil.create(JsonHttpClient.class);
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Seconds, applied alike to the connect, read and write timeouts in createClient.
     */
    public static final int TIMEOUT = 120;
    private final Gson gson = new Gson();

    public <T> T post(@NonNull String aUrl, @NonNull Object aRequest, @NonNull Class<T> aResponseClass) {
        OkHttpClient client = createClient();

        LOG.debug("Making POST to {} ...", aUrl);
        RequestBody requestBody = RequestBody.create(JSON, gson.toJson(aRequest));
        Request request = new Request.Builder()
                .url(aUrl)
                .post(requestBody)
                .build();
        try {
            Response response = client.newCall(request).execute();
            // Non-2xx responses log the body text and throw, so only successful bodies reach Gson.
            if (!response.isSuccessful()) {
                LOG.error("Response is {} - {}\n{}", response.code(), response.message(), response.body().string());
                throw new IllegalStateException("Bad server response: " + response.code() + " " + response.message());
            }
            String json = response.body().string();
            LOG.debug("Response is \n{}", json);
            return gson.fromJson(json, aResponseClass);
        } catch (IOException e) {
            throw new IllegalStateException("Unable to call " + aUrl + " with " + aRequest, e);
        }
    }

    @NonNull
    private OkHttpClient createClient() {
        final OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(TIMEOUT, TimeUnit.SECONDS);
        client.setReadTimeout(TIMEOUT, TimeUnit.SECONDS);
        client.setWriteTimeout(TIMEOUT, TimeUnit.SECONDS);
        return client;
    }

    public void downloadFile(@NonNull String aUrl, @NonNull File aFile) {
        OkHttpClient client = createClient();
        Request request = new Request.Builder().url(aUrl).build();
        try {
            Response response = client.newCall(request).execute();
            InputStream in = response.body().byteStream();
            // The body stream is closed before throwing so that the connection is released.
            if (!response.isSuccessful()) {
                in.close();
                throw new IllegalStateException("Unable to download " + aUrl + " : " + response.code() + " " + response.message());
            }
            // OkHttp reports -1 when the server sends no length, and that value then shows in the
            // progress log.
            long length = response.body().contentLength();
            LOG.debug("Length is {}", length);
            try {
                FileOutputStream out = new FileOutputStream(aFile);
                try {
                    byte[] buf = new byte[1024];
                    int len;
                    int sum = 0;
                    // read returns -1 only at end of stream; copying in 1024-byte chunks keeps
                    // memory use flat for large files, and the FileOutputStream replaces any
                    // earlier content of aFile.
                    while ((len = in.read(buf)) >= 0) {
                        sum += len;
                        LOG.debug("Downloaded {} / {} bytes", sum, length);
                        out.write(buf, 0, len);
                    }

                } finally {
                    // The output file closes before the input stream, and both close even when a
                    // write or read fails.
                    out.close();
                }

            } finally {
                in.close();
            }
            LOG.debug("Downloaded {} - {}", aUrl, aFile.getAbsolutePath());
        } catch (IOException e) {
            throw new IllegalStateException("Unable to download from " + aUrl + " to " + aFile.getAbsolutePath(), e);
        }
    }
}
