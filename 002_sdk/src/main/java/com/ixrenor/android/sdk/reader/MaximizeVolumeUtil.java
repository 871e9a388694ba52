/*
 * Static helpers that raise the music stream to its maximum volume and register a receiver for
 * headset plug broadcasts. The nested receiver calls maximizeVolume whenever a plug event reports
 * state 1, so the volume is pushed back up each time a headset is inserted.
 */
package com.ixrenor.android.sdk.reader;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.ixrenor.android.sdk.util.LoggerUtil;

import org.slf4j.Logger;

public class MaximizeVolumeUtil {

    private static final Logger LOG = LoggerUtil.create(MaximizeVolumeUtil.class);

    public static void maximizeVolume(Context aContext) {
        AudioManager  localAudioManager = (AudioManager) aContext.getSystemService(Context.AUDIO_SERVICE);
        int           localMaxVolume    = localAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // A flags value of 0 sets the volume without showing the system volume UI and without
        // playing a sound.
        localAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, localMaxVolume, 0);
    }

    public static void registerReceiver(Context aContext, android.content.BroadcastReceiver aReceiver) {
        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        // The caller must later unregister this same receiver on the same context, or the
        // registration outlives it.
        aContext.registerReceiver(aReceiver, localIntentFilter);
    }


    public static class BroadcastReceiver extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent aIntent) {
            
            LOG.info("Receive intent {}", aIntent);
    
            // state 0 means the headset was unplugged
            int headSetState = aIntent.getExtras().getInt("state");
            // Only plug events (state 1) act. An unplug event leaves the volume as it is.
            if (headSetState == 1) {
                maximizeVolume(context);
            }
        }
    }
}
