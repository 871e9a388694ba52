/*
 * Builds a layout under Robolectric with a text view, ten digit buttons and a delete button. It
 * wires them through DigitButtonsHelper to a PinDigitsButtonsListener that expects "1234". It then
 * presses buttons and checks the masked text and the success and failure callbacks.
 */
package com.ixrenor.android.sdk.digits.pin;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrenor.android.sdk.digits.DigitButtonsHelper;
import com.ixrenor.android.sdk.digits.DigitKey;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PinDigitsButtonsListenerTest {

    /**
     * View ids; TEXT and DELETE lie outside 1 to 10, the ids digit() gives the digit buttons.
     */
    private static final int TEXT = 100;
    private static final int DELETE = 110;

    @Test
    public void keypadEntersThePinAndTellsSuccessOrFailure() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        TextView text = new TextView(activity);
        text.setId(TEXT);
        layout.addView(text);
        for (int d = 0; d <= 9; d++) {
            Button button = new Button(activity);
            button.setId(digit(d));
            layout.addView(button);
        }
        Button delete = new Button(activity);
        delete.setId(DELETE);
        layout.addView(delete);
        activity.setContentView(layout);

        final List<String> results = new ArrayList<String>();
        PinDigitsButtonsListener listener = new PinDigitsButtonsListener(activity, TEXT, "1234", new IPinListener() {
            @Override
            public void onSuccess() {
                results.add("success");
            }

            @Override
            public void onFailure() {
                results.add("failure");
            }
        });
        DigitButtonsHelper helper = new DigitButtonsHelper(activity, listener);
        // values() follows declaration order, so keys[d] is the key for digit d, with ZERO through
        // NINE first.
        DigitKey[] keys = DigitKey.values();
        for (int d = 0; d <= 9; d++) {
            helper.register(digit(d), keys[d]);
        }
        helper.register(DELETE, DigitKey.DELETE);
        // Registers an id that no view in the layout has.
        helper.register(999, DigitKey.ZERO);

        press(activity, digit(1), digit(2), digit(9));
        // Each digit entered shows as one '*'.
        assertEquals("***", text.getText().toString());
        // DELETE drops the 9, leaving 1 and 2; then 3 and 4 complete "1234", which calls onSuccess
        // once.
        press(activity, DELETE, digit(3), digit(4));
        assertEquals("[success]", results.toString());
        assertEquals("****", text.getText().toString());

        // A fifth digit after the full PIN is reported as a failure, and the text becomes a single
        // space.
        press(activity, digit(5));
        assertEquals("[success, failure]", results.toString());
        assertEquals(" ", text.getText().toString());
    }

    /**
     * Digit d gets view id d + 1, so digit 0 is id 1 and digit 9 is id 10.
     */
    private static int digit(int aDigit) {
        return aDigit + 1;
    }

    private static void press(Activity aActivity, int... aIds) {
        for (int id : aIds) {
            aActivity.findViewById(id).performClick();
        }
    }
}
