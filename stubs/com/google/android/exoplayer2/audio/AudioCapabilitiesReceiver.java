// Stand-in for the forked ExoPlayer: follows HDMI audio plug broadcasts and reports capability changes.
package com.google.android.exoplayer2.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

public final class AudioCapabilitiesReceiver {

    public interface Listener {
        void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities);
    }

    private final Context context;
    private final Listener listener;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isInitialStickyBroadcast()) {
                onNewCapabilities(AudioCapabilities.fromIntent(intent));
            }
        }
    };
    private AudioCapabilities audioCapabilities;

    public AudioCapabilitiesReceiver(Context context, Listener listener) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.listener = listener;
    }

    /** Starts listening; returns the current capabilities. */
    public AudioCapabilities register() {
        // Registers again on every call, whereas ExoPlayer returns the held capabilities when it
        // is already registered.
        Intent sticky = context.registerReceiver(receiver, new IntentFilter(AudioManager.ACTION_HDMI_AUDIO_PLUG));
        audioCapabilities = AudioCapabilities.fromIntent(sticky);
        return audioCapabilities;
    }

    public void unregister() {
        // Unregisters without a check, so calling it when not registered lets Android throw
        // IllegalArgumentException, which ExoPlayer's guard avoids.
        context.unregisterReceiver(receiver);
    }

    private void onNewCapabilities(AudioCapabilities newCapabilities) {
        if (!newCapabilities.equals(audioCapabilities)) {
            audioCapabilities = newCapabilities;
            listener.onAudioCapabilitiesChanged(newCapabilities);
        }
    }
}
