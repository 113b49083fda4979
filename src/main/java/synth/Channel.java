package synth;

import app.scene.ViewUtils;
import app.sound.SampleBuffer;

public final class Channel {

    public final Oscillator osc;
    public SampleBuffer sample;
    public int pendingNote;
    public boolean gated;
    public int volume;
    public int targetVolume;
    public int glide;
    public int lastNote;
    public int sampleStart;
    public int prevNote;
    public int loopPos;
    public int pitchOffset;
    public int noteValue;
    public int lastNoteValue;
    public int lastPending;
    public int portaTarget;
    public int vibratoPos;
    public int vibratoDepth;
    public int tremoloPos;
    public final int[] slots = new int[3];
    public int arpIndex;
    public int arpOffset;
    public int fineSlide;
    public int volumeSlide;
    public int panPos;
    public int panSlide;
    public int retrigCount;
    public int noteCut;
    public int tempo;
    public int patternDelay;
    public int effectParam;

    public Channel(long clock, int rate, int modCounter) {
        this.osc               = new Oscillator(clock, rate, modCounter);
        this.sample            = null;
        // A value of -1 in these fields means no note or value is set.
        this.pendingNote       = -1;
        this.gated             = false;
        this.volume            = 0;
        this.targetVolume      = 0;
        this.glide             = 0;
        this.lastNote          = -1;
        this.sampleStart       = 0;
        this.prevNote          = -1;
        this.loopPos           = 0;
        this.pitchOffset       = 0;
        this.noteValue         = 0;
        this.lastNoteValue     = 0;
        this.lastPending       = -1;
        this.portaTarget       = -1;
        this.vibratoPos        = 0;
        this.vibratoDepth      = 0;
        this.tremoloPos        = 0;
        this.slots[0]          = -1;
        this.arpIndex          = 0;
        this.arpOffset         = 0;
        this.fineSlide         = 0;
        this.volumeSlide       = 0;
        this.panPos            = 0;
        this.panSlide          = 0;
        this.retrigCount       = 0;
        this.noteCut           = 0;
        this.tempo             = 0;
        this.patternDelay      = 0;
        this.effectParam       = 0;
    }

    /** Records the current note and volume, triggers a new note if one is set, then clears the pending volume. */
    public void updateNote() {
        int note = this.noteValue;
        this.lastNoteValue = note;
        int pending = this.pendingNote;
        this.lastPending = pending;

        // Only notes 1..127 trigger; zero or 128 and above fall through to the volume-only branch.
        if (note > 0 && note < 128) {
            SampleBuffer sampleBuf = this.sample;
            Oscillator o = this.osc;
            if (sampleBuf != null) {
                // With no new channel sample, the oscillator keeps the sample it already had.
                o.sample = sampleBuf;
            }
            // Must follow the sample assignment, since reset loads wave and loopLength from the
            // oscillator's sample.
            o.reset();
            if (o.sample != null) {
                while (note > 127) note -= 12;
                while (note < 1)   note += 12;
            }
            // Must follow reset, since the pitch index uses the loopLength that reset just loaded.
            o.applyEffect(note);
            // Consumed here so the next call does not retrigger the same note or sample.
            this.sample = null;
            this.noteValue = 0;
            this.prevNote  = this.lastNote;
            this.loopPos   = this.sampleStart;
            this.pitchOffset = 0;
            pending = this.pendingNote;
            if (pending >= 0) {
                setVolume(pending);
            }
        } else if (pending >= 0 && this.lastNote < 0) {
            setVolume(pending);
        }
        // Cleared on every path, so a pending volume is used at most once.
        this.pendingNote = -1;
    }

    public void setVolume(int vol) {
        // Volume and target both stay within 0..64, e.g. 80 becomes 64 and -5 becomes 0.
        int clamped = ViewUtils.clamp(vol, 0, 64);
        this.volume = clamped;
        this.targetVolume = clamped;
    }
}
