/*
 * Feeds 600 equal samples to an AudioWaveView 300 pixels wide and checks that drawing it records
 * 300 lines.
 */
package com.ixrenor.android.sdk.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioWaveViewTest {

    @Test
    public void audioDataIsDrawnAsOneLinePerStepOfSamples() {
        AudioWaveView view = new AudioWaveView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 300, 100);
        short[] samples = new short[600];
        Arrays.fill(samples, (short) 16384);

        view.fireAudioData(samples, samples.length);
        // The caller's array is zeroed after the call but before the main looper runs, and the
        // line count must still come out at 300.
        Arrays.fill(samples, (short) 0);
        shadowOf(Looper.getMainLooper()).idle();

        Canvas canvas = new Canvas(Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        // 300 lines for 600 samples means one line for every two samples across the view's width.
        assertEquals(300, shadowOf(canvas).getLinePaintHistoryCount());
    }
}
