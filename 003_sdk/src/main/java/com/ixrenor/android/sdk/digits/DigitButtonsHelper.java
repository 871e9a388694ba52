/*
 * Wires digit buttons in an activity's layout to one shared listener, so that each click passes on
 * the key that register bound to that button.
 */
package com.ixrenor.android.sdk.digits;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;

import com.ixrenor.android.sdk.util.LoggerUtil;

import org.slf4j.Logger;

public class DigitButtonsHelper {

    @NonNull
    private final IDigitButtonsListener theListener;
    @NonNull
    private final Activity theActivity;

    private static final Logger LOG = LoggerUtil.create(DigitButtonsHelper.class);

    public DigitButtonsHelper(@NonNull Activity aActivity, @NonNull IDigitButtonsListener aListener) {
        theListener = aListener;
        theActivity = aActivity;
    }

    /**
     * Looks the button up by id; if the layout has no such view, nothing is wired, and a second
     * call for the same id replaces the earlier click handler.
     */
    public void register(int aDigitId, @NonNull final DigitKey aKey) {
        final Button button = (Button) theActivity.findViewById(aDigitId);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    theListener.onKey(aKey);
                }
            });
        }
    }

}
