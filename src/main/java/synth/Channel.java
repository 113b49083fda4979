/*
 * Holds one voice's note, volume, release and effect state on top of an Oscillator built from the
 * clock and stereo gains. updateNote consumes the staged note and volume: a note in 1..127 loads
 * any staged sample into the oscillator, resets it, sets its pitch and restarts the release
 * countdown. Otherwise only a pending volume is applied, and only when no release delay is set.
 * setVolume clamps to 0..64 and sets both current and target volume.
 */
package synth;

import app.scene.ViewUtils;
import app.sound.SampleBuffer;

public final class Channel {

    public final Oscillator osc;
    public SampleBuffer sample;
    /**
     * A value of -1 means no volume is pending; updateNote applies values of 0 or more and then
     * sets it back to -1.
     */
    public int pendingVolume;
    public boolean keyOff;
    public int volume;
    public int targetVolume;
    public int delayTicks;
    public int releaseDelay;
    public int releaseRate;
    public int releaseCountdown;
    public int noteReleaseRate;
    public int releaseDrop;
    public int noteValue;
    public int lastNoteValue;
    public int lastPendingVolume;
    public int tickEffect;
    public int paramHigh;
    public int paramLow;
    public int tickCounter;
    public final int[] arpeggioNotes = new int[3];
    public int portaSpeed;
    public int portaNote;
    public int vibratoWave;
    public int vibratoSpeed;
    public int vibratoDepth;
    public int vibratoPos;
    public int tremoloWave;
    public int tremoloSpeed;
    public int tremoloDepth;
    public int tremoloPos;
    public int retrigInterval;

    public Channel(long clock, int leftGain, int rightGain) {
        this.osc               = new Oscillator(clock, leftGain, rightGain);
        this.sample            = null;
        this.pendingVolume     = -1;
        this.keyOff            = false;
        this.volume            = 0;
        this.targetVolume      = 0;
        this.delayTicks        = 0;
        // While this stays negative, updateNote applies a pending volume even when no note is
        // triggered.
        this.releaseDelay      = -1;
        this.releaseRate       = 0;
        this.releaseCountdown  = -1;
        this.noteReleaseRate   = 0;
        this.releaseDrop       = 0;
        this.noteValue         = 0;
        this.lastNoteValue     = 0;
        this.lastPendingVolume = -1;
        this.tickEffect        = -1;
        this.paramHigh         = 0;
        this.paramLow          = 0;
        this.tickCounter       = 0;
        this.arpeggioNotes[0]  = -1;
        this.portaSpeed        = 0;
        this.portaNote         = 0;
        this.vibratoWave       = 0;
        this.vibratoSpeed      = 0;
        this.vibratoDepth      = 0;
        this.vibratoPos        = 0;
        this.tremoloWave       = 0;
        this.tremoloSpeed      = 0;
        this.tremoloDepth      = 0;
        this.tremoloPos        = 0;
        this.retrigInterval    = 0;
    }

    /** Records the current note and volume, triggers a new note if one is set, then clears the pending volume. */
    public void updateNote() {
        int note = this.noteValue;
        this.lastNoteValue = note;
        int pending = this.pendingVolume;
        this.lastPendingVolume = pending;

        // Only notes 1..127 trigger; 0 and values of 128 or more fall through to the volume-only
        // branch.
        if (note > 0 && note < 128) {
            SampleBuffer sampleBuf = this.sample;
            Oscillator o = this.osc;
            if (sampleBuf != null) {
                o.sample = sampleBuf;
            }
            // Must follow the sample assignment, since reset loads wave and finetune from the
            // oscillator's sample.
            o.reset();
            if (o.sample != null) {
                while (note > 127) note -= 12;
                while (note < 1)   note += 12;
            }
            // Must follow reset, since the pitch index uses the finetune that reset just loaded.
            o.setNote(note);
            // Clearing these means the next updateNote triggers nothing unless a new note and
            // sample are staged first.
            this.sample = null;
            this.noteValue = 0;
            // Each triggered note restarts the countdown and rate from the configured release
            // values and zeroes the drop.
            this.releaseCountdown = this.releaseDelay;
            this.noteReleaseRate = this.releaseRate;
            this.releaseDrop = 0;
            pending = this.pendingVolume;
            if (pending >= 0) {
                setVolume(pending);
            }
        } else if (pending >= 0 && this.releaseDelay < 0) {
            setVolume(pending);
        }
        // This runs on every path, so a pending volume is applied at most once.
        this.pendingVolume = -1;
    }

    public void setVolume(int vol) {
        // E.g. 80 becomes 64 and -5 becomes 0, so volume and target always stay within 0..64.
        int clamped = ViewUtils.clamp(vol, 0, 64);
        this.volume = clamped;
        this.targetVolume = clamped;
    }
}
