package synth;

/**
 * Output level of one oscillator; the mixer scales each sample by level / 64.
 */
public final class Gain {
    public int level;
}
