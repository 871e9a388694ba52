package com.ixrenor.android.sdk.reader.miura;

import com.ixrenor.android.sdk.reader.miura.apdu.response.ApduResponseError;
import com.ixrenor.android.sdk.reader.miura.listener.EventContext;

import java.io.IOException;

/**
 * Told about error frames from the reader and about a broken link.
 */
public interface IMiuraResponseListener {

    void onApduResponseError(EventContext aContext, ApduResponseError aError);

    void onCommunicationError(IOException aException);
}
