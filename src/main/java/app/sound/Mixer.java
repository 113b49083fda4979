package app.sound;

import java.util.Arrays;

import app.scene.AudioHolder;

public final class Mixer
{
    public int               bufferIndex;
    public SampleBuffer[]    buffers;
    public AudioHolder[]     envelopes;
    /**
     * 256 entries regardless of capacity.
     */
    public        int[]           table      = new int[0x100];
    public final         int         capacity;

    public Mixer(int size)
    {
        // Fixed once set.
        capacity = size;
        Arrays.fill(new int[capacity], (int) (0x1p6f + 0.5f));
    }
}
