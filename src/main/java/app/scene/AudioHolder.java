package app.scene;

import android.media.AudioTrack;

import com.fenletor.baseopengl2.MainActivity;

/**
 * The type of holder depends on the constructor used, so callers must cast it to match.
 */
public final class AudioHolder {
    public final Object holder;

    public AudioHolder() {
        int minBufferSize = AudioTrack.getMinBufferSize(44100, 12, 2);
        // Streaming stereo 16-bit PCM AudioTrack at 44100 Hz on the music stream, using the
        // smallest buffer the platform allows.
        holder = new AudioTrack(3, 44100, 12, 2, minBufferSize, 1);
    }

    public AudioHolder(int rows) {
        // Each row holds 64 longs; rows must be non-negative.
        holder = new long[rows][64];
    }

    public AudioHolder(MainActivity mainActivity) {
        holder = mainActivity;
    }
}
