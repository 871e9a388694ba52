/*
 * Callback pair reporting whether an entered PIN matched the expected one.
 */
package com.ixrenor.android.sdk.digits.pin;

public interface IPinListener {
        void onSuccess();

        void onFailure();
    }
