package com.ixrenor.android.sdk.reader.miura.apdu.command;

import com.ixrenor.android.sdk.reader.miura.apdu.response.ApduResponseError;

/**
 * Receives the outcome of an APDU command sent to the device.
 */
public interface IApduResultCallback {

    /**
     * Invoked when the APDU command has been successfully executed on the device.
     */
    void onSuccessResult();

    /**
     * Invoked when the APDU command could not be executed on the device.
     * @param aResponseError the error received from the device.
     */
    void onError(ApduResponseError aResponseError) ;
}
