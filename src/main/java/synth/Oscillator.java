package synth;

import app.scene.ViewUtils;
import app.sound.PitchTable;
import app.sound.SampleBuffer;

/**
 * Playback state for one voice: the current sample, its position and pitch,
 * plus helpers for reading sample data and generating waveforms.
 */
public final class Oscillator {

    /** 64-point sine table scaled to [-255, 255]. */
    public static final int[] WAVE_TABLE = {
        0, 24, 49, 74, 97, 120, 141, 161, 180, 197, 212, 224, 235, 244, 250,
        253, 255, 253, 250, 244, 235, 224, 212, 197, 180, 161, 141, 120, 97,
        74, 49, 24, 0, -24, -49, -74, -97, -120, -141, -161, -180, -197, -212,
        -224, -235, -244, -250, -253, -255, -253, -250, -244, -235, -224, -212,
        -197, -180, -161, -141, -120, -97, -74, -49, -24
    };

    public final long clockRate;
    public final Gain gain;
    public int leftGain;
    public int rightGain;

    // Sample playback state
    public byte[] wave;
    public SampleBuffer sample;
    public int sampleEnd;
    public int finetune;
    public long phase;
    public long increment;

    public int period;
    public int basePeriod;

    public Oscillator(long clockRate, int leftGain, int rightGain) {
        this.clockRate = clockRate;
        this.gain = new Gain();
        this.leftGain = leftGain;
        this.rightGain = rightGain;
        this.sample = null;
        // The sample is still null here, so this only zeroes the position and lengths and sets the
        // gain level.
        reset();
        this.increment = 0;
        this.period = 0;
        this.basePeriod = 0;
    }

    /**
     * Read one sample at the given position.
     * If past the end & looping enabled, wraps into the loop.
     * Returns 0 for out-of-range positions.
     */
    public static int sampleAt(int pos, byte[] data, int end, int loopStart, int loopLen) {
        if (pos < 0) return 0;
        if (pos < end) return data[pos];
        // Past the end, positions wrap into the loop. E.g. end 100, loopStart 60, loopLen 40, pos
        // 130 gives n 30 and reads data[90].
        if (loopLen != 0 && loopStart < end) {
            int n = pos - end;
            while (n >= loopLen) n -= loopLen;
            return data[loopStart + n];
        }
        return 0;
    }

    /**
     * 3-waveform synthesis: sawtooth, square, sine.
     * @param type  1=sawtooth, 2=square, anything else=sine
     * @param i     position [0, 64)
     * @return signed amplitude in [-255, 255]
     */
    public static int waveform(int type, int i) {
        // Falls from 255 at i=0 to -255 at i=63.
        if (type == 1) return 255 - (i * 510) / 63;
        // i below 32 gives -255; i from 32 on gives 255.
        if (type == 2) return (i / 32) * 510 - 255;
        return WAVE_TABLE[i];
    }

    /** Resets the playback position and loads the current sample, if any. */
    public void reset() {
        this.phase = 0;
        this.sampleEnd = 0;
        this.finetune = 0;
        this.wave = null;
        SampleBuffer smpl = this.sample;
        // Every reset restores the gain level to 64, even with no sample.
        this.gain.level = 64;
        if (smpl != null) {
            this.wave = smpl.data;
            this.sampleEnd = wave.length;
            this.finetune = smpl.finetune;
        }
    }

    /** Applies a note value: clears the sample for notes of 128 and above, else sets the pitch for non-zero notes. */
    public void setNote(int note) {
        if (note < 128) {
            if (note != 0) {
                // The table index is note*8 plus finetune, kept within 0..775. E.g. note 60 with
                // finetune 0 reads entry 480.
                setPeriod(PitchTable.PERIODS[ViewUtils.clamp(note * 8 + this.finetune, 0, 775)]);
            }
        } else {
            this.sample = null;
        }
    }

    /** Sets the period, clamped to the pitch table's range, and updates the increment. */
    public void setPeriod(int period) {
        // The bounds are the table's last and first entries.
        int clamped = ViewUtils.clamp(period, PitchTable.PERIODS[775], PitchTable.PERIODS[0]);
        this.period = clamped;
        this.basePeriod = clamped;
        // Long arithmetic keeps clockRate*100 from overflowing int. E.g. clockRate 1000 and period
        // 400 give increment 250.
        this.increment = this.clockRate * 100L / clamped;
    }
}
