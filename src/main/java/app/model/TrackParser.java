package app.model;

import app.scene.AudioHolder;
import app.sound.Mixer;
import app.sound.PitchTable;
import app.sound.SampleBuffer;

import bytes.ByteReader;

/**
 * Reads a 31-sample tracker module: the tag at byte 1080 gives the channel count, then come the
 * samples' headers, the order list, the patterns of 64 rows and the samples' 8-bit data.
 */
public final class TrackParser {
    private static final int TAG_OFFSET = 1080;
    private static final int SAMPLES = 31;
    private static final int ROWS = 64;

    /**
     * The module's format for its 4-character tag, or null: code is the channel count, size the
     * bytes before the first pattern, label the tag. "M.K." and its kin have 4 channels, "6CHN"
     * and "8CHN" 6 and 8, "FLT8", "OKTA" and "CD81" 8, "10CH" to "32CH" as named.
     */
    public static ItemInfo formatForTag(String tag) {
        int channels = 0;
        switch (tag) {
            case "M.K.": case "M!K!": case "FLT4": case "4CHN": channels = 4; break;
            case "FLT8": case "OKTA": case "CD81": channels = 8; break;
            default:
                if (tag.matches("[1-9]CHN")) {
                    channels = tag.charAt(0) - '0';
                } else if (tag.matches("[1-3][0-9]CH")) {
                    channels = Integer.parseInt(tag.substring(0, 2));
                }
        }
        if (channels < 1 || channels > 32) {
            return null;
        }
        return new ItemInfo(channels, 0, TAG_OFFSET + 4, tag);
    }

    /**
     * Reads the tag at byte 1080 of the reader's data; null when it is missing or unknown.
     */
    public static ItemInfo detectFormat(ByteReader reader) {
        if (reader.data.length < TAG_OFFSET + 4) {
            return null;
        }
        reader.pos = TAG_OFFSET;
        return formatForTag(reader.readString(4));
    }

    /**
     * The module as a Mixer, or null when it is no module or its patterns are cut short. Sample
     * data cut short keeps what is there.
     */
    public static Mixer parse(byte[] data) {
        ByteReader reader = new ByteReader(data);
        ItemInfo format = detectFormat(reader);
        if (format == null) {
            return null;
        }
        int channels = format.code;
        Mixer mixer = new Mixer(channels);
        mixer.samples = new SampleBuffer[SAMPLES];
        int[] loops = new int[SAMPLES * 2];
        reader.pos = 20;
        for (int i = 0; i < SAMPLES; i++) {
            reader.pos += 22;
            SampleBuffer sample = new SampleBuffer();
            sample.data = new byte[reader.readShort() * 2];
            // Finetune is a signed nibble, -8..7.
            sample.finetune = ((reader.readByte() & 0xF) << 28) >> 28;
            sample.volume = Math.min(reader.readByte(), 64);
            loops[i * 2] = reader.readShort() * 2;
            loops[i * 2 + 1] = reader.readShort() * 2;
            mixer.samples[i] = sample;
        }
        mixer.songLength = Math.max(1, Math.min(reader.readByte(), 128));
        reader.pos++;
        int patternCount = 0;
        for (int i = 0; i < 128; i++) {
            mixer.orders[i] = reader.readByte();
            patternCount = Math.max(patternCount, mixer.orders[i] + 1);
        }
        reader.pos = format.size;
        if (reader.remaining() < patternCount * ROWS * channels * 4) {
            return null;
        }
        mixer.patterns = new AudioHolder[patternCount];
        for (int p = 0; p < patternCount; p++) {
            mixer.patterns[p] = new AudioHolder(channels);
            long[][] tracks = (long[][]) mixer.patterns[p].holder;
            for (int row = 0; row < ROWS; row++) {
                for (int track = 0; track < channels; track++) {
                    tracks[track][row] = readCell(reader);
                }
            }
        }
        for (int i = 0; i < SAMPLES; i++) {
            SampleBuffer sample = mixer.samples[i];
            int length = Math.min(sample.data.length, reader.remaining());
            System.arraycopy(data, reader.pos, sample.data, 0, length);
            reader.pos += length;
            sample.setRange(loops[i * 2], loops[i * 2 + 1]);
            sample.looping = sample.loopLength > 0;
        }
        return mixer;
    }

    /**
     * One 4-byte cell in SynthPlayer's layout: parameter in bits 0-15, effect in 16-31, note in
     * 32-39, instrument (-1 for none) in 40-51.
     */
    private static long readCell(ByteReader reader) {
        int b0 = reader.readByte(), b1 = reader.readByte(), b2 = reader.readByte(), b3 = reader.readByte();
        int instrument = ((b0 & 0xF0) | (b2 >> 4)) - 1;
        int period = ((b0 & 0x0F) << 8) | b1;
        int effect = b2 & 0x0F;
        int param = b3;
        if (effect == 0x0E) {
            // Exy becomes effect 0xEx with parameter y.
            effect = 0xE0 | (param >> 4);
            param &= 0x0F;
        } else if (effect == 0x0D) {
            // The break row is written as two decimal digits.
            param = (param >> 4) * 10 + (param & 0x0F);
        } else if (effect == 0x04) {
            // Vibrato takes its speed and depth in the player's 0x14 branch.
            effect = 0x14;
        }
        return param | (long) effect << 16 | (long) noteForPeriod(period) << 32 | (long) (instrument & 0xFFF) << 40;
    }

    /**
     * The note whose period, x 100, is nearest: 0 for no period.
     */
    private static int noteForPeriod(int period) {
        if (period == 0) {
            return 0;
        }
        int value = period * 100;
        int note = 1;
        while (note < PitchTable.NOTE_PERIODS.length - 1 && value <= PitchTable.HALFWAY_PERIODS[note]) {
            note++;
        }
        return note;
    }
}
