/*
 * Callback told of each digit-pad key press, DELETE included.
 */
package com.ixrenor.android.sdk.digits;

public interface IDigitButtonsListener {

    void onKey(DigitKey aKey);
}
