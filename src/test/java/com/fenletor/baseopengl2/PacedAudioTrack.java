package com.fenletor.baseopengl2;

import static org.robolectric.Shadows.shadowOf;

import android.media.AudioTrack;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

/**
 * AudioTrack paced as a device paces it: each block the music thread writes is handed over here,
 * and step advances the main looper by the 50 ms that a 2205-frame block lasts.
 */
@Implements(AudioTrack.class)
public class PacedAudioTrack extends ShadowAudioTrack {
    public static final SynchronousQueue<short[]> BLOCKS = new SynchronousQueue<>();

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        try {
            BLOCKS.put(Arrays.copyOfRange(data, offset, offset + size));
            return size;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return 0;
        }
    }

    /**
     * One block's time on the main looper; returns the block written meanwhile, or null when no
     * music plays.
     */
    public static short[] step(MainActivity activity) throws InterruptedException {
        Thread music = activity.musicThread;
        short[] block = null;
        while (block == null && music != null && music.isAlive()) {
            block = BLOCKS.poll(10, TimeUnit.MILLISECONDS);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return block;
    }
}
