package com.ixrenor.android.sdk.reader.common.bluetooth;

import java.io.IOException;

/**
 * Receives the bytes read from a reader's link.
 */
public interface IFrameHandler {

    void onFrame(byte[] aBuffer, int aFrom, int aLength);

    void onCommunicationError(IOException aException);
}
