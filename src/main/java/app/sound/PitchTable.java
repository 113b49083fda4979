package app.sound;

public abstract class PitchTable
{
    public static final        int[]   FREQUENCIES           = new int[776];
    public static final int[]   COARSE_FREQUENCIES    = new int[97];
    public static final        int[]   OFFSET_FREQUENCIES    = new int[97];

    static
    {
        // Steps of 1/96 octave, with 42800 at index 296.
        for(int mCachedFrequencyIndex = 0; mCachedFrequencyIndex < FREQUENCIES.length; mCachedFrequencyIndex++)
            FREQUENCIES[mCachedFrequencyIndex] = (int)Math.round(42800 * Math.pow(2, (296 - mCachedFrequencyIndex) / 96.));

        // Every 8th entry, one twelfth of an octave apart; index 37 gives 42800.
        for(int mCacheIndex = 0; mCacheIndex < COARSE_FREQUENCIES.length; mCacheIndex++)
            COARSE_FREQUENCIES[mCacheIndex] = FREQUENCIES[mCacheIndex * 8];

        // Halfway between coarse steps; the largest index read, 772, fits in 776.
        for(int mCacheIndex = 0; mCacheIndex < OFFSET_FREQUENCIES.length; mCacheIndex++)
            OFFSET_FREQUENCIES[mCacheIndex] = FREQUENCIES[8 * mCacheIndex + 4];

    }

}
