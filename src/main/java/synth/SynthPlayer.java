/*
 * Plays a tracker-style song from a Mixer, which holds patterns, an order list and samples, and
 * writes it as interleaved 16-bit stereo PCM to an Android AudioTrack. Each renderBlock call fills
 * 2205 frames, split at tick boundaries. On tick 0 of a row it decodes one 64-bit cell per track
 * into note, instrument, effect and parameter, sets up channel and song effects, then moves row
 * and order on, applying jumps and loops. On every tick it applies the per-tick effects to each
 * Channel and then mixes each Oscillator's sample data into int accumulators. reset() has to run
 * after song is assigned, because it sizes voices from song.channels, and effect E3 also advances
 * scene steps in the host activity.
 */
package synth;

import app.scene.AudioHolder;
import app.scene.DelayedTask;
import app.scene.SceneFragment;
import app.scene.UiStepRunnable;
import app.scene.ViewUtils;
import app.sound.Mixer;
import app.sound.PitchTable;
import app.sound.SampleBuffer;
import strings.StringDecoder;

import android.media.AudioTrack;
import android.os.Bundle;

import com.fenletor.baseopengl2.MainActivity;

/**
 * Keeps all playback position, timing and effect state in public fields that persist between
 * renderBlock calls, so a tick or row can span several output blocks.
 */
public final class SynthPlayer
{
    /**
     * Evaluated in long arithmetic and truncated toward zero, giving 5270958. It is handed to
     * every Channel and ends up in the increment as clockRate * 100 / period.
     */
    public final long clockRate        = 23244928450560L / 4410000;
    /**
     * renderBlock writes nothing while this is false; stopTrack and the end-of-song paths in
     * renderBlock clear it, and the shown code never sets it.
     */
    public boolean playing             = false;

    /**
     * Indexed by pattern track, so a pattern must never have more tracks than song.channels.
     */
    public Channel[] voices;
    /**
     * Has to be non-null before reset() or renderBlock runs, since both read song.channels, and
     * renderBlock also reads its patterns, orders and samples.
     */
    public Mixer song;
    /**
     * May be null, in which case tick effect 14 does nothing and stays set until the next row
     * clears it; otherwise its holder is cast to the activity type.
     */
    public AudioHolder activity;
    /**
     * The holder is cast to AudioTrack both by stopTrack and at the end of renderBlock, so it has
     * to hold one.
     */
    public final AudioHolder audioTrack;

    /**
     * Chooses the 4-point smoothed read over the 2-point linear read in the mixer; effect E0 sets
     * it.
     */
    public boolean interpolate;
    /**
     * samplesPerTick holds ticks per second rather than samples: the defaults give 125 * 24 / 60 =
     * 50, and renderBlock divides 44100 by it to get 882 frames per tick. speed is ticks per row,
     * and tick runs from 0 to speed - 1.
     */
    public int samplesPerTick, tick, speed, ticksPerBeat, beatsPerMinute;

    /**
     * jumpRow and jumpOrder hold a target that waits until the row finishes; patternLoopRow and
     * patternLoopCount serve effect E6, and patternDelay counts row periods still to skip.
     */
    public int row, order, jumpRow, jumpOrder, patternLoopRow, patternLoopCount, patternDelay;
    /**
     * Set by jump(); while it is true further jump requests on the same row are ignored, so the
     * first track that asks for a jump wins.
     */
    public boolean jumpPending;

    /**
     * 2205 frames is 50 ms at 44100 Hz. The int accumulators let several channels add up past the
     * 16-bit range before the final clamp.
     */
    public final int leftBuffer[] = new int[2205];
    public final int rightBuffer[] = new int[2205];
    /**
     * Twice the frame count, because left and right samples alternate.
     */
    public final short pcmBuffer[] = new short[4410];

    /**
     * Frames left in the current tick. It carries over between calls, so tick boundaries are
     * independent of block boundaries.
     */
    public int samplesUntilTick;

    /**
     * voices stays null until reset() builds it.
     */
    public SynthPlayer(AudioHolder audioTrack)
    {
        this.audioTrack = audioTrack;
    }

    /**
     * Stops the device and clears playing, so later renderBlock calls return before writing
     * anything.
     */
    public final synchronized void stopTrack()
    {
        ((AudioTrack) audioTrack.holder).stop();
        playing = false;
    }

    /**
     * Restores default timing and position and builds a new Channel for every channel index, which
     * throws away all per-channel effect state.
     */
    public final void reset()
    {
        interpolate = false;
        speed = 6;
        beatsPerMinute = 125;
        ticksPerBeat = 24;
        // 125 * 24 / 60 = 50 ticks per second, which gives 882 frames per tick.
        samplesPerTick = beatsPerMinute * ticksPerBeat / 60;
        tick = 0;
        order = 0;
        row = 0;
        jumpRow = 0;
        jumpOrder = 0;
        jumpPending = false;
        patternLoopRow = 0;
        patternLoopCount = 0;
        patternDelay = 0;
        samplesUntilTick = 0;
        // The array is reused only when its length already matches, but every element is replaced
        // below either way.
        if(voices == null || voices.length != song.channels) voices = new Channel[song.channels];
        for(int i = 0; i < song.channels; i++)
        {
            // Channels 0, 3, 4, 7, 8 and so on take 192 then 128 as the two level arguments, and
            // channels 1, 2, 5, 6 take them the other way round, which alternates the stereo bias
            // in groups of four.
            final boolean isLeft = i % 4 == 0 || i % 4 == 3;
            voices[i] = new Channel(clockRate, isLeft ? 192 : 128, isLeft ? 128 : 192);
        }
    }

    /**
     * Only records the target; the advance step in renderBlock applies it once the whole row has
     * been read, after it checks for a backward jump.
     */
    public final void jump(final int order, final int row)
    {
        if(jumpPending) return;
        jumpRow = row;
        jumpOrder = order;
        jumpPending = true;
    }

    /**
     * Runs tick processing each time samplesUntilTick reaches zero and mixes up to the next tick
     * boundary or the end of the buffer, whichever comes first, then converts and writes the whole
     * buffer.
     */
    public final void renderBlock()
    {
        if(!playing) return;
        // Mixing adds into these buffers, so they are cleared first.
        for(int i = 0; i < leftBuffer.length; i++)
        {
            rightBuffer[i] = 0;
            leftBuffer[i] = 0;
        }
        // blockStart is the next frame to fill and samplesLeft the frames still owed in this call.
        int blockStart = 0, samplesLeft = leftBuffer.length;
        while(samplesLeft > 0)
        {
            if(samplesUntilTick == 0)
            {
                // output runs at 44100 Hz
                samplesUntilTick = 44100 / samplesPerTick;
                // While a pattern delay is active, tick 0 neither reads nor advances the row, but
                // the per-tick pass below still runs, so slides and vibrato carry on.
                if(tick == 0 && patternDelay > 0) patternDelay--;
                else if(tick == 0)
                {
                    // The order list maps the play position to a pattern index, and the pattern
                    // holder is indexed as [track][row].
                    final AudioHolder pattern = song.patterns[song.orders[order]];
                    {
                        for(int t = 0; t < ((long[][]) pattern.holder).length; t++)
                        {
                            final Channel voice = voices[t];
                            final long cell = ((long[][]) pattern.holder)[t][row];
                            final SampleBuffer[] samples = song.samples;

                            // Clears last row's per-tick effect and restores volume and period
                            // from their stored bases, so temporary changes do not carry into the
                            // new row.
                            voice.tickEffect = -1;
                            voice.volume = voice.targetVolume;
                            voice.osc.period = voice.osc.basePeriod;

                            // Cell layout: bits 32..39 note, 40..51 instrument, 16..31 effect,
                            // 0..15 parameter; bit 63 is read later in the release pass.
                            final int note = (int) (cell >> 32 & 0xFF);
                            // Shifting left 20 and arithmetically right 20 sign-extends the 12-bit
                            // field, so 0xFFF becomes -1, which fails the range check below and
                            // means no instrument.
                            final int instr = (((int) (cell >> 40) & 0xFFF) << 20) >> 20;
                            final int fx = (int) (cell >> 16 & 0xFFFF);
                            final int p = (int) (cell & 0xFFFF);
                            // Splits the parameter for the volume slides: p = 0x23 gives paramHigh
                            // 2 and paramLow 3. With a 16-bit p, paramHigh can exceed 15.
                            voice.paramHigh = p >> 4;
                            voice.paramLow = p & 0xF;
                            voice.pendingVolume = -1;
                            // An instrument outside the sample table leaves voice.sample as it was
                            // and pendingVolume at -1.
                            final SampleBuffer sample = instr >= 0 && instr < samples.length ? samples[instr] : null;
                            if(sample != null)
                            {
                                voice.sample = sample;
                                // The instrument's volume is carried here and applied when the note
                                // triggers, or on tone-portamento rows.
                                voice.pendingVolume = sample.volume;
                                // A new instrument cancels any release that effect 0x18 has set
                                // up.
                                voice.releaseDelay = -1;
                                voice.releaseRate = 0;
                            }

                            // Only the non-portamento branch below sets a note, so portamento rows
                            // leave noteValue at 0.
                            voice.noteValue = 0;
                            // Note 128 is key-off. It is only flagged here and takes effect after
                            // the row advance, where it forces the release countdown to 0.
                            if(note == 128)
                            {
                                voice.keyOff = true;
                            }
                            // Tone portamento rows do not retrigger. They apply the instrument
                            // volume, and when the instrument differs from what the oscillator
                            // plays they switch and restart the oscillator.
                            if(fx == 0x03 || fx == 0x05)
                            {
                                if(voice.pendingVolume >= 0 && voice.releaseDelay < 0)
                                    voice.setVolume(voice.pendingVolume);
                                voice.pendingVolume = -1;
                                if(voice.sample != null)
                                {
                                    if(voice.osc.sample != voice.sample)
                                    {
                                        voice.osc.sample = voice.sample;
                                        voice.osc.reset();
                                    }
                                }
                                voice.sample = null;
                            }
                            else
                            {
                                voice.noteValue = note;
                                // The note is not started here for ED with a nonzero parameter,
                                // where tick effect 11 starts it later, or for FD, which sets the
                                // pitch without a retrigger.
                                if((fx != 0xED || p == 0) && fx != 0xFD)
                                {
                                    voice.updateNote();
                                }
                            }

                            // per-channel effects of this row
                            switch(fx)
                            {
                                case 0x00:
                                {
                                    // With a zero parameter, effect 0 is a plain row with no
                                    // arpeggio.
                                    if(p == 0) break;
                                    final int[] arpeggioNotes = voice.arpeggioNotes;
                                    // With no note on the row, the previous root is kept. Example:
                                    // note 49 with p = 0x37 cycles notes 49, 52 and 56.
                                    if(note > 0) arpeggioNotes[0] = note;
                                    final int root = arpeggioNotes[0];
                                    if(root >= 0)
                                    {
                                        voice.tickEffect = 0;
                                        voice.tickCounter = 0;
                                        arpeggioNotes[1] = (root + (p / 16));
                                        arpeggioNotes[2] = (root + (p % 16));
                                    }
                                    break;
                                }
                                // Slides up and down happen in the per-tick pass, which skips tick
                                // 0.
                                case 0x01:
                                {
                                    voice.tickEffect = 1;
                                    break;
                                }
                                case 0x02:
                                {
                                    voice.tickEffect = 2;
                                    break;
                                }
                                case 0x03:
                                {
                                    voice.tickEffect = 3;
                                    // A zero parameter keeps the earlier speed and a row without a
                                    // note keeps the earlier target, so a bare 03 continues the
                                    // last slide.
                                    if(p != 0) voice.portaSpeed = p;
                                    if(note > 0 && note < 128) voice.portaNote = note;
                                    break;
                                }
                                case 0x04:
                                {
                                    voice.tickEffect = 4;
                                    // Speed and depth as in 0x14, the depth at half its scale.
                                    if(p / 16 != 0) voice.vibratoSpeed = p / 16;
                                    if(p % 16 != 0) voice.vibratoDepth = (p % 16) * 2;
                                    break;
                                }
                                // Reuses the portamento speed left by an earlier 03 and adds a
                                // volume slide through tick effect 5.
                                case 0x05:
                                {
                                    voice.tickEffect = 5;
                                    if(note > 0 && note < 128) voice.portaNote = note;
                                    break;
                                }
                                // Vibrato with its stored speed and depth, plus a volume slide.
                                case 0x06:
                                {
                                    voice.tickEffect = 6;
                                    break;
                                }
                                case 0x07:
                                {
                                    voice.tickEffect = 7;
                                    // p = 0x48 gives speed 4 and depth 32; a zero nibble keeps the
                                    // earlier value.
                                    if(p / 16 != 0) voice.tremoloSpeed = p / 16;
                                    if(p % 16 != 0) voice.tremoloDepth = 4 * (p % 16);
                                    break;
                                }
                                case 0x08:
                                {
                                    // With p = 0xA4 the left gain is negative, so the left side
                                    // receives this channel with inverted sign at half the full
                                    // level.
                                    if(p == 0xA4)
                                    {
                                        voice.osc.leftGain = -128;
                                        voice.osc.rightGain = 128;
                                    }
                                    else
                                    {
                                        // p = 0x40 gives 128 on each side, so equal levels.
                                        // The two gains always sum to 256.
                                        voice.osc.rightGain = ViewUtils.clamp(p, 0, 0x80) * 2;
                                        voice.osc.leftGain = 0x100 - voice.osc.rightGain;
                                    }
                                    break;
                                }
                                case 0x09:
                                {
                                    // Moves the play position forward by p * 256 sample frames in
                                    // 16.16 form: p = 4 skips 1024 frames. It runs after the note
                                    // trigger above.
                                    voice.osc.phase += ((long) p * 0x100) << 16;
                                    break;
                                }
                                case 0x0A:
                                {
                                    // Volume slide by paramHigh - paramLow per tick, from tick 1
                                    // on.
                                    voice.tickEffect = 8;
                                    break;
                                }
                                case 0x0C:
                                {
                                    // This changes the volume of the shared SampleBuffer, so every
                                    // channel that later uses this sample picks up the new value.
                                    if(p >= 0x80)
                                    {
                                        final int vol = p - 0x80;
                                        final SampleBuffer smp = voice.osc.sample;
                                        if(smp != null) smp.volume = ViewUtils.clamp(vol, 0, 64);
                                    }
                                    voice.setVolume(p);
                                    break;
                                }
                                // Fine vibrato: p = 0x35 gives speed 3 and depth 20.
                                case 0x14:
                                {
                                    voice.tickEffect = 4;
                                    if(p / 16 != 0) voice.vibratoSpeed = p / 16;
                                    if(p % 16 != 0) voice.vibratoDepth = (p % 16) * (fx == 0x04 ? 2 : 4);
                                    break;
                                }
                                // High nibble is the per-tick drop and low nibble the countdown
                                // length. p = 0x23 sets the countdown to 3; it drops below zero on
                                // the fourth tick processed, and from then on the volume falls by
                                // 2 per tick.
                                case 0x18:
                                {
                                    voice.releaseRate = p / 16;
                                    voice.noteReleaseRate = p / 16;
                                    voice.releaseDelay = p % 16;
                                    voice.releaseCountdown = p % 16;
                                    voice.releaseDrop = 0;
                                    break;
                                }
                                case 0x1F:
                                {
                                    // The high nibble is a delay in ticks and the low nibble a
                                    // retrigger interval. A zero delay retriggers at once (effect
                                    // 9), a zero interval plays once after the delay (11), and
                                    // both nonzero give a delay and then retriggers (12 becomes 9
                                    // once the delay ends).
                                    if(p != 0)
                                    {
                                        if(p / 16 == 0) voice.tickEffect = 9;
                                        else
                                        {
                                            if(p % 16 == 0) voice.tickEffect = 11;
                                            else voice.tickEffect = 12;
                                        }
                                        voice.delayTicks = p / 16;
                                        voice.retrigInterval = p % 16;
                                        voice.tickCounter = p % 16;
                                    }
                                    break;
                                }
                                case 0xE1:
                                {
                                    // Fine slides change the period once on the row, in steps of
                                    // 100 period units per parameter unit.
                                    voice.osc.setPeriod(voice.osc.period - p * 100);
                                    break;
                                }
                                case 0xE2:
                                {
                                    voice.osc.setPeriod(voice.osc.period + p * 100);
                                    break;
                                }
                                case 0xE3:
                                {
                                    // Tick effect 14 drives the scene steps in the per-tick pass.
                                    voice.tickEffect = 14;
                                    break;
                                }
                                case 0xE4:
                                {
                                    voice.vibratoWave = p % 16;
                                    // Values below 4 restart the waveform from the start; higher
                                    // values keep the current position. Only p % 4 picks the shape
                                    // later.
                                    if(p < 4) voice.vibratoPos = 0;
                                    break;
                                }
                                case 0xE5:
                                {
                                    // 0..7 stay positive and 8..15 map to -8..-1, so p = 0xE gives
                                    // -2. The clamp bounds larger parameters.
                                    voice.osc.finetune = (p <= 0x7 ? p : p - 0x10);
                                    voice.osc.finetune = ViewUtils.clamp(voice.osc.finetune, -8, 7);
                                    break;
                                }
                                case 0xE7:
                                {
                                    voice.tremoloWave = p;
                                    if(p < 4) voice.tremoloPos = 0;
                                    break;
                                }
                                case 0xE8:
                                {
                                    // Right gain: p = 15 gives 256, p = 0 gives 0. A nonzero p
                                    // also repeats the note every p ticks, through the fall-through.
                                    final int right = p * 0x100 / 15;
                                    voice.osc.rightGain = right;
                                    voice.osc.leftGain = 0x100 - right;
                                    // no break: continues into 0xE9
                                }
                                // Besides the retrigger setup, a nonzero p restarts the release
                                // countdown from the 0x18 delay and clears any drop already
                                // running.
                                case 0xE9:
                                {
                                    if(p != 0)
                                    {
                                        voice.tickEffect = 9;
                                        voice.retrigInterval = p;
                                        voice.tickCounter = p;
                                        voice.releaseCountdown = voice.releaseDelay;
                                        voice.releaseDrop = 0;
                                    }
                                    break;
                                }
                                case 0xEA:
                                {
                                    // Fine volume slides apply once on the row and not per tick.
                                    voice.setVolume(voice.volume + p);
                                    break;
                                }
                                case 0xEB:
                                {
                                    voice.setVolume(voice.volume - p);
                                    break;
                                }
                                case 0xEC:
                                {
                                    // The per-tick pass counts down from p, so p = 3 calls
                                    // setVolume(0) from tick 3 of the row onward.
                                    voice.tickEffect = 10;
                                    voice.tickCounter = p;
                                    break;
                                }
                                case 0xED:
                                {
                                    if(p != 0)
                                    {
                                        // The note starts on tick p. If p is not less than speed,
                                        // the next row clears tickEffect first and the note never
                                        // plays.
                                        voice.tickEffect = 11;
                                        voice.delayTicks = p;
                                    }
                                    break;
                                }
                                case 0xFD:
                                {
                                    // Only a real note between 1 and 127 sets the pitch; no
                                    // retrigger happens, because the trigger above was skipped for
                                    // FD.
                                    if(note <= 0 || note >= 128) break;
                                    voice.osc.setNote(note);
                                    break;
                                }
                            }
                            // song-wide effects of this row
                            switch(fx)
                            {
                                case 0x0D:
                                {
                                    // Pattern break: the next order, starting at row p, with p
                                    // taken as a plain number.
                                    jump(order + 1, p);
                                    break;
                                }
                                case 0x0B:
                                {
                                    // Position jump to order p, where p = 0 means the next order.
                                    // A target that is not ahead of the current position stops the
                                    // song at the advance step, unless a loop is running.
                                    jump(p == 0 ? order + 1 : p, 0);
                                    break;
                                }
                                case 0x0F:
                                {
                                    // Parameters up to 0x20 set ticks per row, with 0 raised to 1
                                    // so the tick modulo stays valid. Higher values set BPM: p =
                                    // 150 gives 150 * 24 / 60 = 60 ticks per second, so 735 frames
                                    // per tick.
                                    if(p <= 0x20)
                                    {
                                        this.speed = Math.max(1, p);
                                        this.ticksPerBeat = 24;
                                    }
                                    else
                                    {
                                        beatsPerMinute = p;
                                    }
                                    this.samplesPerTick = (this.ticksPerBeat * beatsPerMinute / 60);
                                    break;
                                }
                                case 0xE0:
                                {
                                    interpolate = p != 0;
                                    break;
                                }
                                case 0xEE:
                                {
                                    // Each unit suspends one row period: a parameter of 2 skips
                                    // two row reads.
                                    patternDelay = p;
                                    break;
                                }
                                case 0xE6:
                                {
                                    // p = 0 marks the loop start. The first nonzero p loads the
                                    // count and jumps back, and each later pass counts down and
                                    // jumps while the count is above zero. E62 plays the loop body
                                    // three times and then moves the start past this row.
                                    if(patternLoopCount == 0 && p == 0)
                                    {
                                        patternLoopRow = row;
                                    }
                                    else if(patternLoopCount == 0)
                                    {
                                        patternLoopCount = p;
                                        jump(order, patternLoopRow);
                                    }
                                    else if(p > 0)
                                    {
                                        patternLoopCount--;
                                        if(patternLoopCount > 0)
                                        {
                                            jump(order, patternLoopRow);
                                        }
                                        else
                                        {
                                            patternLoopRow = row + 1;
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                        // The labelled block lets the end-of-song case skip the normal row advance
                        // with break advance.
                        advance:
                        {
                            if(jumpPending)
                            {
                                // a jump backwards without an active loop ends the song
                                if((patternLoopCount == 0 && (jumpOrder < order || (jumpOrder == order && jumpRow <= row))))
                                {
                                    // reset() puts order and row back to 0, so reading the next
                                    // row below stays in range.
                                    reset();
                                    playing = false;
                                    break advance;
                                }
                                // Loop state belongs to one pattern, so moving to another order
                                // clears it.
                                if(jumpOrder != order)
                                {
                                    patternLoopRow = 0;
                                    patternLoopCount = 0;
                                }
                                order = jumpOrder;
                                row = jumpRow;
                                jumpPending = false;
                            }
                            else row++;
                            // Carries overflow into later orders: row 64 in a 64-row pattern
                            // becomes row 0 of the next order. The pattern length is the longest
                            // track.
                            while(order < song.songLength)
                            {
                                final long[][] tracks = (long[][]) song.patterns[song.orders[order]].holder;
                                int patternLength = 0;
                                for(int k = 0; k < tracks.length; k++) patternLength = Math.max(patternLength, tracks[k].length);
                                if(row < patternLength) break;
                                row -= patternLength;
                                order++;
                                patternLoopRow = 0;
                                patternLoopCount = 0;
                            }
                            // Running past the order list ends the song the same way as a backward
                            // jump.
                            if(order >= song.songLength)
                            {
                                reset();
                                playing = false;
                            }
                        }

                        // Looks ahead at the row just reached, before it is played, to extend
                        // release countdowns and to apply key-offs from the row just read.
                        final long[][] rowTracks = (long[][]) song.patterns[song.orders[order]].holder;
                        for(int v = 0; v < rowTracks.length; v++)
                        {
                            final Channel voice = voices[v];
                            // Reads the row just advanced to, in the pattern of its order. While a
                            // countdown is active, a set bit 63 or a portamento note extends it by
                            // one row of ticks.
                            final long cell = rowTracks[v][row];
                            if(voice.releaseCountdown >= 0)
                            {
                                // The literal equals Long.MIN_VALUE, a mask with only bit 63 set.
                                if((cell & -0x8000000000000000L) != 0)
                                    voice.releaseCountdown += speed;
                                else
                                {
                                    final int note = (int) (cell >> 32 & 0xFF);
                                    final int fx = (int) (cell >> 16 & 0xFFFF);
                                    if(note > 0 && note < 128)
                                        if(fx == 0x03 || fx == 0x05) voice.releaseCountdown += speed;
                                }
                            }
                            // A key-off forces the countdown to 0. The per-tick pass just below
                            // takes it to -1 on this same tick and starts the release.
                            if(voice.keyOff) voice.releaseCountdown = 0;
                            voice.keyOff = false;
                        }
                    }
                }
                // Runs on every tick, including tick 0 and pattern-delay ticks.
                for(int j = 0; j < song.channels; j++)
                {
                    final Channel voice = voices[j];
                    final boolean firstTick = tick == 0;
                    // Restoring the bases each tick keeps vibrato, tremolo and arpeggio offsets
                    // from adding up across ticks.
                    voice.volume = voice.targetVolume;
                    voice.osc.period = voice.osc.basePeriod;
                    // When the countdown expires, noteReleaseRate becomes a per-tick volume drop. If it
                    // is zero, the channel is silenced at once.
                    if(voice.releaseCountdown >= 0 && --voice.releaseCountdown < 0)
                    {
                        voice.releaseDrop = voice.noteReleaseRate;
                        if(voice.releaseDrop == 0) voice.setVolume(0);
                    }
                    // releaseDrop is 0 until a release starts, so this line leaves the volume
                    // unchanged before then.
                    voice.setVolume(voice.volume - voice.releaseDrop);
                    if(voice.tickEffect == 11 || voice.tickEffect == 12)
                    {
                        if(voice.delayTicks > 0) voice.delayTicks--;
                        else
                        {
                            // A plain note delay (11) plays once and ends, and the delayed
                            // retrigger (12) turns into a repeating retrigger (9).
                            voice.tickEffect = voice.tickEffect == 11 ? -1 : 9;
                            voice.updateNote();
                        }
                    }
                    else if(voice.tickEffect == 9)
                    {
                        // The counter has to reach 0 and then one more tick triggers: interval 3
                        // restarts the note on ticks 3, 7, 11 and so on.
                        if(voice.tickCounter > 0) voice.tickCounter--;
                        else
                        {
                            // Restores the last note and instrument volume so updateNote restarts
                            // the same note.
                            voice.noteValue = voice.lastNoteValue;
                            voice.pendingVolume = voice.lastPendingVolume;
                            voice.updateNote();
                            voice.tickCounter = voice.retrigInterval;
                        }
                    }
                    else if(voice.tickEffect == 10)
                    {
                        if(voice.tickCounter > 0) voice.tickCounter--;
                        else voice.setVolume(0);
                    }
                    else if(voice.tickEffect == 0)
                    {
                        // tickCounter stays in 0..2, because the arpeggio row resets it to 0.
                        voice.osc.setNote(voice.arpeggioNotes[voice.tickCounter]);
                        voice.tickCounter = (voice.tickCounter + 1) % 3;
                    }
                    else if(voice.tickEffect == 7)
                    {
                        // This writes volume directly, so the tremolo offset lasts one tick and is
                        // undone at the next restore above.
                        voice.volume += Oscillator.waveform(voice.tremoloWave % 4, voice.tremoloPos) * voice.tremoloDepth / 255;
                        voice.volume = ViewUtils.clamp(voice.volume, 0, 64);
                        // Position wraps modulo 63.
                        voice.tremoloPos = (voice.tremoloPos + voice.tremoloSpeed) % 63;
                    }
                    else if((voice.tickEffect == 1 || voice.tickEffect == 2) && !firstTick)
                    {
                        final int way = voice.tickEffect == 1 ? -1 : (voice.tickEffect == 2 ? 1 : 0);
                        // The step is p * 100 per tick, skipped on tick 0. Mode 1 lowers period
                        // and mode 2 raises it. p = 0x0C gives 1200.
                        voice.osc.setPeriod(voice.osc.period + way * ((voice.paramHigh * 16) + voice.paramLow) * 100);
                    }
                    // Vibrato runs on tick 0 as well, unlike the slides.
                    if(voice.tickEffect == 4 || voice.tickEffect == 6)
                    {
                        final int wave = voice.vibratoWave % 4;
                        // period was reloaded from osc.basePeriod this tick, so the offset is not
                        // summed across ticks. The division truncates before the scaling, so the
                        // offset moves in steps of 100.
                        voice.osc.period += voice.vibratoDepth * Oscillator.waveform(wave, voice.vibratoPos) / 255 * 100;
                        voice.osc.period = ViewUtils.clamp(voice.osc.period, PitchTable.PERIODS[775], PitchTable.PERIODS[0]);
                        // period was written directly rather than through setPeriod, so the clamp
                        // and the step recomputation are repeated here. The clamp bounds show that
                        // the table runs from large periods at index 0 to small ones at index 775.
                        voice.osc.increment = voice.osc.clockRate * 100L / voice.osc.period;
                        voice.vibratoPos = (voice.vibratoPos + voice.vibratoSpeed) % 63;
                    }
                    // p = 0x30 raises the volume by 3 per tick and p = 0x04 lowers it by 4; tick 0
                    // is skipped.
                    if((voice.tickEffect == 8 || voice.tickEffect == 5 || voice.tickEffect == 6) && !firstTick)
                    {
                        voice.setVolume(voice.volume + voice.paramHigh - voice.paramLow);
                    }
                    if((voice.tickEffect == 3 || voice.tickEffect == 5) && !firstTick)
                    {
                        int pitch = voice.portaNote;
                        final int step = voice.portaSpeed;
                        final Oscillator osc = voice.osc;
                        if(pitch > 0 && pitch < 128)
                        {
                            if(osc.sample != null)
                            {
                                while(pitch > 0x7F) pitch -= 12;
                                while(pitch < 0x01) pitch += 12;
                            }

                            // Eight table entries per note, shifted by finetune: note 49 with
                            // finetune 0 reads index 392.
                            pitch = ViewUtils.clamp(pitch * 8 + osc.finetune, 0, 775);
                            pitch = PitchTable.PERIODS[pitch];
                            // The sign points from the current period toward the target, and each
                            // tick moves it by portaSpeed * 100.
                            int sign = pitch - osc.period > 0 ? 1 : pitch - osc.period < 0 ? -1 : 0;
                            osc.setPeriod(osc.period + step * sign * 100);
                            // stop at the target once it has been passed
                            if((pitch - osc.period > 0 ? 1 : pitch - osc.period < 0 ? -1 : 0) == -sign)
                            {
                                osc.setPeriod(pitch);
                            }
                        }
                    }
                    // A larger period gives a smaller step per sample.
                    voice.osc.period = ViewUtils.clamp(voice.osc.period, PitchTable.PERIODS[775], PitchTable.PERIODS[0]);
                    // The increment is a 16.16 step per output frame: 5270958 * 100 / 8043 gives
                    // 65534, just under one source frame per output frame.
                    voice.osc.increment = voice.osc.clockRate * 100L / voice.osc.period;
                    if(voice.tickEffect == 14)
                    {
                        // Each tick effect 14 advances the activity's step counter. Only steps
                        // found in stepOrder act, and their list position selects the action, with
                        // indexOf returning the first match.
                        if(activity != null)
                        {
                            final MainActivity mainActivity = (MainActivity) activity.holder;
                            mainActivity.currentStep++;
                            if(mainActivity.stepOrder.contains(mainActivity.currentStep))
                            {
                                final int scene = mainActivity.stepOrder.indexOf(mainActivity.currentStep);
                                switch(scene)
                                {
                                    // Position 0 shows the first scene fragment, passing the two
                                    // scene names and -1 under keys decoded at run time.
                                    case 0:
                                    {
                                        mainActivity.currentScene = 0;
                                        SceneFragment firstScene = new SceneFragment();
                                        Bundle arguments = new Bundle();
                                        arguments.putString(StringDecoder.decode(-274351324487339L), mainActivity.mainSceneName);
                                        arguments.putString(StringDecoder.decode(-274389979193003L), mainActivity.smallSceneName);
                                        arguments.putInt(StringDecoder.decode(-274458698669739L), -1);
                                        firstScene.setArguments(arguments);
                                        mainActivity.showFragment(firstScene);
                                        break;
                                    }
                                    case 1:
                                    {
                                        // Positions 1 to 7 post a DelayedTask with a different
                                        // code to the UI thread.
                                        mainActivity.runOnUiThread(new DelayedTask(mainActivity, 5));
                                        break;
                                    }
                                    case 2:
                                    {
                                        mainActivity.runOnUiThread(new DelayedTask(mainActivity, 6));
                                        break;
                                    }
                                    case 3:
                                    {
                                        mainActivity.runOnUiThread(new DelayedTask(mainActivity, 7));
                                        break;
                                    }
                                    case 4:
                                    {
                                        mainActivity.runOnUiThread(new DelayedTask(mainActivity, 8));
                                        break;
                                    }
                                    case 5:
                                    {
                                        mainActivity.runOnUiThread(new DelayedTask(mainActivity, 9));
                                        break;
                                    }
                                    case 6:
                                    {
                                        mainActivity.runOnUiThread(new DelayedTask(mainActivity, 0));
                                        break;
                                    }
                                    case 7:
                                    {
                                        mainActivity.runOnUiThread(new DelayedTask(mainActivity, 1));
                                        break;
                                    }
                                }
                            }
                            // Posted on every effect-14 tick, whether or not the step matched.
                            mainActivity.runOnUiThread(new UiStepRunnable(activity, 6));
                            // Clearing the effect makes one E3 row advance the step once.
                            voice.tickEffect = -1;
                        }
                    }
                }
                // speed is at least 1, from the default and from the max in effect 0x0F, so the
                // modulo is defined.
                tick = (tick + 1) % speed;
            }

            // Mixing stops exactly at the next tick boundary, so tick changes land on the right
            // frame even in the middle of a buffer.
            final int block = Math.min(samplesUntilTick, samplesLeft);
            for(int c = 0; c < song.channels; c++)
            {
                final Channel voice = voices[c];
                final int blockEnd = blockStart + block;
                // Volume runs from 0 to 64, so v16 runs from 0 to 1024.
                final int v16 = voice.volume * 16;
                final Oscillator osc = voice.osc;

                // A channel with no sample on its oscillator adds nothing.
                if(osc.sample != null)
                {
                    Gain gain = osc.gain;
                    {
                        final SampleBuffer sample = osc.sample;
                        final int loopStart = sample.loopStart;
                        final int loopLength = sample.loopLength;
                        int pos = blockStart;

                        // mix this channel into the stereo buffers, wrapping at the loop end
                        while(true)
                        {
                            // phase is 16.16 fixed point, and its top part is the frame index.
                            // Without a loop the channel stops for the rest of the block, and
                            // since phase stays past the end it keeps stopping.
                            if((osc.phase >>> 16) >= osc.sampleEnd)
                            {
                                if(loopLength == 0) break;
                                // Jumps to the loop start while keeping the fraction. For example,
                                // loop start 1000 and length 500 loops positions 1000..1499.
                                osc.phase = ((long) loopStart << 16) | (osc.phase & 0xFFFF);
                                osc.sampleEnd = loopStart + loopLength;
                                // continue checks the new end again before anything is mixed; a
                                // positive loop length keeps the loop start inside it.
                                continue;
                            }
                            // The end-of-block test comes after the loop wrap, so a wrap due at
                            // the edge is done before the next block starts.
                            if(pos >= blockEnd) break;
                            final int index, fraction;
                            int v1, v2;
                            index = (int) (osc.phase >>> 16);
                            fraction = (int) (osc.phase & 0xFFFF);

                            if(interpolate)
                            {
                                v1 = Oscillator.sampleAt(index, osc.wave, osc.sampleEnd, loopStart, loopLength);
                                v2 = Oscillator.sampleAt(index + 1, osc.wave, osc.sampleEnd, loopStart, loopLength);
                                final int val0 = Oscillator.sampleAt(index - 1, osc.wave, osc.sampleEnd, loopStart, loopLength);
                                final int val3 = Oscillator.sampleAt(index + 2, osc.wave, osc.sampleEnd, loopStart, loopLength);
                                // Each end of the segment is a 1-2-1 weighted average of its
                                // neighbours, scaled by 16. Blending by fraction and dividing by
                                // 0xffff and then 4 leaves the same times-4 scale as the linear
                                // path: constant input s gives 4s on both paths.
                                final int left = val0 * 4 + v1 * 8 + v2 * 4;
                                final int right = val3 * 4 + v2 * 8 + v1 * 4;
                                final int val = right * fraction + left * (0xffff - fraction);
                                v1 = val / 0xffff / 4;
                            }
                            else
                            {
                                v1 = Oscillator.sampleAt(index, osc.wave, osc.sampleEnd, loopStart, loopLength) * 4;
                                v2 = Oscillator.sampleAt(index + 1, osc.wave, osc.sampleEnd, loopStart, loopLength) * 4;
                                // Linear blend of two neighbours at times-4 scale: fraction 0x8000
                                // gives about their midpoint.
                                v1 = (v2 * fraction + v1 * (0xffff - fraction)) / 0xffff;
                            }

                            // Combines the Gain level, the channel volume and the sample. Each
                            // side is then scaled by its pan gain over 256, so gains of 128 and
                            // 128 each take half.
                            final int envelopeAmp = gain.level * v16 * v1 / 4096;
                            leftBuffer[pos] += envelopeAmp * osc.leftGain / 0x100;
                            rightBuffer[pos] += envelopeAmp * osc.rightGain / 0x100;

                            // Moves by the per-frame step that the tick pass derived from the
                            // period.
                            osc.phase += osc.increment;
                            pos++;
                        }
                    }
                }
            }
            // When samplesUntilTick reaches zero, the next pass of the outer loop processes a tick
            // before mixing more.
            samplesUntilTick -= block;
            blockStart += block;
            samplesLeft -= block;
        }

        // Clamps each side to the 16-bit range and interleaves them, left first.
        for(int i = 0; i < leftBuffer.length; i++)
        {
            pcmBuffer[i * 2] = (short) ViewUtils.clamp(leftBuffer[i], -32768, 32767);
            pcmBuffer[i * 2 + 1] = (short) ViewUtils.clamp(rightBuffer[i], -32768, 32767);
        }

        ((AudioTrack) audioTrack.holder).write(pcmBuffer, 0, pcmBuffer.length);
    }
}
