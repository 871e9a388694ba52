package com.ixrenor.android.sdk.reader.miura.apdu.command;

import com.ixrenor.android.sdk.reader.miura.apdu.response.ApduResponseError;

/**
 * For commands whose result nobody waits for. Errors still reach the response listener through
 * the frame handler.
 */
public class EmptyApduResultCallback implements IApduResultCallback {

    @Override
    public void onSuccessResult() {
    }

    @Override
    public void onError(ApduResponseError aResponseError) {
    }
}
