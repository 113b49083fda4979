package app.sound;

import app.scene.ViewUtils;

public final class SampleBuffer
{
    public  int     length;
    public boolean  looping;
    public  int     offset;
    public int     start;
    public byte[]  data;
    public  int     span;

    public void setRange(int startIndex, int endIndex)
    {
        start = ViewUtils.clamp(startIndex, 0, data.length);
        // endIndex is used as a length, capped at the bytes after start, e.g. 100 bytes, start 90
        // gives at most 10.
        length = ViewUtils.clamp(endIndex, 0, data.length - start);

        if(length <= 2)
        {
            // Two bytes or fewer become an empty range at the end of data.
            start = data.length;
            length = 0;
        }
    }
}
