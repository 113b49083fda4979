/*
 * Holds song data for playback: an order list, sample buffers, patterns and a channel count.
 */
package app.sound;

import java.util.Arrays;

import app.scene.AudioHolder;

public final class Mixer
{
    public int               songLength;
    public SampleBuffer[]    samples;
    public AudioHolder[]     patterns;
    /**
     * 256 entries regardless of channels.
     */
    public        int[]           orders     = new int[0x100];
    /**
     * Set once from the constructor's size argument.
     */
    public final         int         channels;

    public Mixer(int size)
    {
        channels = size;
        Arrays.fill(new int[channels], (int) (0x1p6f + 0.5f));
    }
}
