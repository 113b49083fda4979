/*
 * Holds one of three unrelated objects in a single final field, chosen by the constructor used: a
 * streaming stereo audio track, a grid of 64 longs per track, or the activity, which
 * UiStepRunnable step 6 casts back out.
 */
package app.scene;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.fenletor.baseopengl2.MainActivity;

public final class AudioHolder {
    public final Object holder;

    public AudioHolder() {
        int minBufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        holder = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
    }

    public AudioHolder(int tracks) {
        // Each track holds the 64 rows of a pattern; tracks must be non-negative.
        holder = new long[tracks][64];
    }

    public AudioHolder(MainActivity mainActivity) {
        holder = mainActivity;
    }
}
