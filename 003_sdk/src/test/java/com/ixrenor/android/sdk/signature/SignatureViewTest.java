/*
 * Draws two strokes on a SignatureView through synthetic MotionEvents and checks when the view
 * counts as signed, how often its listener fires and the JSON its signature encodes to. Points are
 * encoded as x, y and milliseconds since 1000, the time of the first touch.
 */
package com.ixrenor.android.sdk.signature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignatureViewTest {

    /**
     * All events share a down time of 1000 and differ only in aTime; each one is recycled once the
     * view has handled it.
     */
    private static void touch(SignatureView aView, int aAction, float aX, float aY, long aTime) {
        MotionEvent event = MotionEvent.obtain(1000, aTime, aAction, aX, aY, 0);
        aView.onTouchEvent(event);
        event.recycle();
    }

    @Test
    public void strokeDrawnWithMotionEventsEncodesToJson() {
        SignatureView view = new SignatureView(RuntimeEnvironment.getApplication(), null);
        view.layout(0, 0, 300, 200);
        final List<Boolean> changes = new ArrayList<Boolean>();
        view.setSignatureChangeListener(new SignatureView.SignatureChangeListener() {
            @Override
            public void onSignatureChange(boolean aNonEmpty) {
                changes.add(aNonEmpty);
            }
        });

        // First stroke: down at 1000, moves at 1016 to 1064, and an up at 1080 on the same spot as
        // the last move; the view is not yet signed after it.
        touch(view, MotionEvent.ACTION_DOWN, 10, 20, 1000);
        for (int i = 1; i <= 4; i++) {
            touch(view, MotionEvent.ACTION_MOVE, 10 + i, 20 + 2 * i, 1000 + 16 * i);
        }
        touch(view, MotionEvent.ACTION_UP, 14, 28, 1080);
        assertFalse(view.isSigned());

        // The second stroke starts 900 ms after the first, with five moves 10 ms apart and an up
        // at 1970.
        touch(view, MotionEvent.ACTION_DOWN, 40, 5, 1900);
        for (int i = 1; i <= 5; i++) {
            touch(view, MotionEvent.ACTION_MOVE, 40 + i, 5, 1900 + 10 * i);
        }
        touch(view, MotionEvent.ACTION_UP, 46, 5, 1970);

        assertTrue(view.isSigned());
        assertTrue(view.hasGlyphs());
        assertEquals(2, changes.size());
        // The first glyph has five points, not six, because the up at (14,28) replaced the last
        // move at the same spot and kept the up's time of 80. The second glyph keeps all seven
        // points, timed 900 to 970.
        assertEquals("{\"width\": 300, \"height\": 200, \"glyphs\": ["
                        + "[[10,20,0],[11,22,16],[12,24,32],[13,26,48],[14,28,80]],"
                        + "[[40,5,900],[41,5,910],[42,5,920],[43,5,930],[44,5,940],[45,5,950],[46,5,970]]]}",
                view.getSignature().encode());
    }
}
