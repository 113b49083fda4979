package app.sound;

import app.scene.ViewUtils;

public final class SampleBuffer
{
    public  int     loopLength;
    public boolean  looping;
    public  int     finetune;
    public int     loopStart;
    public byte[]  data;
    public  int     volume;

    public void setRange(int start, int length)
    {
        loopStart = ViewUtils.clamp(start, 0, data.length);
        // The length is capped at the bytes after start: 100 bytes, start 90 gives at most 10.
        loopLength = ViewUtils.clamp(length, 0, data.length - loopStart);

        if(loopLength <= 2)
        {
            // Two bytes or fewer become an empty range at the end of data.
            loopStart = data.length;
            loopLength = 0;
        }
    }
}
