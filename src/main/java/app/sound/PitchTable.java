package app.sound;

public abstract class PitchTable
{
    public static final        int[]   PERIODS           = new int[776];
    public static final int[]   NOTE_PERIODS    = new int[97];
    public static final        int[]   HALFWAY_PERIODS    = new int[97];

    static
    {
        // Steps of 1/96 octave, with 42800 at index 296.
        for(int i = 0; i < PERIODS.length; i++)
            PERIODS[i] = (int)Math.round(42800 * Math.pow(2, (296 - i) / 96.));

        // Every 8th entry, one twelfth of an octave apart; index 37 gives 42800.
        for(int i = 0; i < NOTE_PERIODS.length; i++)
            NOTE_PERIODS[i] = PERIODS[i * 8];

        // Halfway between note steps; the largest index read, 772, fits in 776.
        for(int i = 0; i < HALFWAY_PERIODS.length; i++)
            HALFWAY_PERIODS[i] = PERIODS[8 * i + 4];

    }

}
