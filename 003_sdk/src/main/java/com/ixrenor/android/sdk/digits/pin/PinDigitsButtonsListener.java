/*
 * Collects digit key presses into a buffer and shows one asterisk per entered digit. Once the
 * buffer is as long as the expected PIN, it compares the two and reports the result to an
 * IPinListener.
 */
package com.ixrenor.android.sdk.digits.pin;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.widget.TextView;

import com.ixrenor.android.sdk.digits.DigitKey;
import com.ixrenor.android.sdk.digits.IDigitButtonsListener;

public class PinDigitsButtonsListener implements IDigitButtonsListener {

    @NonNull
    private final TextView theEditText;
    @NonNull
    private final IPinListener thePinListener;
    @NonNull
    private final String thePin;
    @NonNull
    private final StringBuilder theCurrent = new StringBuilder();

    /**
     * The view with aEditTextId must exist in the activity, because updateText writes to it at
     * once to show the empty state.
     */
    public PinDigitsButtonsListener(@NonNull Activity aActivity, int aEditTextId, @NonNull String aPin, @NonNull IPinListener aPinListener) {
        theEditText = (TextView) aActivity.findViewById(aEditTextId);
        thePinListener = aPinListener;
        thePin = aPin;
        updateText();
    }

    @Override
    public synchronized void onKey(@NonNull DigitKey aKey) {
        // A key with no character acts as backspace; with PIN "1234", the keys 1, 2, 3, 5 fill
        // four characters, and the mismatch clears the buffer before onFailure fires.
        if (aKey.getCharacter() != null) {
            theCurrent.append(aKey.getCharacter());
            updateText();
            if (theCurrent.length() >= thePin.length()) {
                if (theCurrent.toString().equals(thePin)) {
                    thePinListener.onSuccess();
                } else {
                    theCurrent.delete(0, theCurrent.length());
                    updateText();
                    thePinListener.onFailure();
                }
            }
        } else {
            // Backspace on an empty buffer only redraws the placeholder.
            if (theCurrent.length() > 0) {
                theCurrent.deleteCharAt(theCurrent.length() - 1);
            }
            updateText();
        }
    }

    private void updateText() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < theCurrent.length(); i++) {
            sb.append("*");
        }
        // An empty buffer shows a single space rather than empty text.
        if (sb.length() > 0) {
            theEditText.setText(sb);
        } else {
            theEditText.setText(" ");
        }
    }

}
