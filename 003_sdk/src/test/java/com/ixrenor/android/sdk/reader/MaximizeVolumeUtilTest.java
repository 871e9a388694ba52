/*
 * Checks that the receiver registered through MaximizeVolumeUtil raises the music stream to its
 * maximum when a headset is plugged in, and leaves it alone when one is unplugged. The volume
 * starts at 1 so that either change would show.
 */
package com.ixrenor.android.sdk.reader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MaximizeVolumeUtilTest {

    @Test
    public void pluggingTheHeadsetRaisesMusicVolumeToMaximum() {
        Context context = RuntimeEnvironment.getApplication();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        MaximizeVolumeUtil.registerReceiver(context, new MaximizeVolumeUtil.BroadcastReceiver());

        // State 0 marks an unplug; idling the main looper delivers the queued broadcast before the
        // check, and the volume must stay at 1.
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // State 1 marks a plug-in, after which the volume must equal the stream's maximum.
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
