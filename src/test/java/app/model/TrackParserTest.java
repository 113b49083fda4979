/*
 * Checks TrackParser against modules that TestModule builds. It covers sample headers and data,
 * the order list, the cell packing with its effect rewrites and tag detection at byte 1080. It
 * also covers the null results for data that is no module or whose patterns are cut short.
 */
package app.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.sound.Mixer;
import app.sound.PitchTable;
import app.sound.SampleBuffer;

import bytes.ByteReader;

import java.util.Arrays;

import org.junit.Test;

public class TrackParserTest {
    /**
     * Patterns hold one long per row, in one array per track, so the index order is track first,
     * then row.
     */
    private static long cell(Mixer mixer, int pattern, int track, int row) {
        return ((long[][]) mixer.patterns[pattern].holder)[track][row];
    }

    @Test
    public void parsesSamplesOrdersAndCells() {
        byte[] data = new TestModule(2).orders(1, 0, 1)
                .cell(0, 0, 0, 1, 428, 0, 0)
                .cell(1, 5, 3, 0, 0, 0x0E, 0x93)
                .cell(1, 6, 2, 0, 0, 0x0D, 0x12)
                .cell(1, 7, 1, 0, 0, 0x04, 0x37)
                .cell(1, 8, 0, 0, 0, 0x0C, 0x20)
                .bytes();
        Mixer mixer = TrackParser.parse(data);

        assertEquals(4, mixer.channels);
        assertEquals(31, mixer.samples.length);
        SampleBuffer sample = mixer.samples[0];
        // The header's length word 128 and loop words 32 and 64 are doubled into bytes: 256, start
        // 64, length 128; the finetune nibble 0xF sign-extends to -1.
        assertEquals(256, sample.data.length);
        assertEquals(100, sample.data[0]);
        assertEquals(-100, sample.data[16]);
        assertEquals(48, sample.volume);
        assertEquals(-1, sample.finetune);
        assertEquals(64, sample.loopStart);
        assertEquals(128, sample.loopLength);
        assertTrue(sample.looping);
        // Every other sample's header gives loop length word 1, which is 2 bytes, on a 0-byte
        // sample; this expects it to come out as 0, so that sample does not loop.
        assertEquals(0, mixer.samples[1].loopLength);
        assertEquals(3, mixer.songLength);
        assertArrayEquals(new int[] {1, 0, 1}, Arrays.copyOf(mixer.orders, 3));
        assertEquals(2, mixer.patterns.length);

        // Note 37 is period 428; instrument 0 is sample 1, -1 (0xFFF) none.
        assertEquals(42800, PitchTable.NOTE_PERIODS[37]);
        assertEquals(0x000_25_0000_0000L, cell(mixer, 0, 0, 0));
        // Parameter 0x93 under effect E splits into effect 0xE9 and parameter 3; with no sample,
        // the instrument field is -1 masked to 0xFFF.
        assertEquals(0xFFF_00_00E9_0003L, cell(mixer, 1, 3, 5));
        assertEquals(0xFFF_00_000D_000CL, cell(mixer, 1, 2, 6));
        assertEquals(0xFFF_00_0014_0037L, cell(mixer, 1, 1, 7));
        assertEquals(0xFFF_00_000C_0020L, cell(mixer, 1, 0, 8));
    }

    @Test
    public void recognisesTheTagAtByte1080() {
        assertEquals(4, TrackParser.formatForTag("M.K.").code);
        assertEquals(6, TrackParser.formatForTag("6CHN").code);
        assertEquals(8, TrackParser.formatForTag("FLT8").code);
        assertEquals(12, TrackParser.formatForTag("12CH").code);
        assertNull(TrackParser.formatForTag("M.K?"));
        assertNull(TrackParser.formatForTag("0CHN"));

        byte[] data = new TestModule(1).bytes();
        assertEquals("M.K.", TrackParser.detectFormat(new ByteReader(data)).label);
        data[1083] = 0;
        assertNull(TrackParser.detectFormat(new ByteReader(data)));
        assertNull(TrackParser.detectFormat(new ByteReader(new byte[1083])));
    }

    @Test
    public void givesNullForNoModuleOrCutPatterns() {
        assertNull(TrackParser.parse(new byte[4000]));
        byte[] data = new TestModule(2).orders(0, 1).bytes();
        // Two patterns need 2 × 64 × 4 × 4 = 2048 bytes after byte 1084, but this copy leaves only
        // 2024.
        assertNull(TrackParser.parse(Arrays.copyOf(data, 1084 + 1024 + 1000)));
        // Sample data cut short keeps what is there.
        SampleBuffer sample = TrackParser.parse(Arrays.copyOf(data, data.length - 200)).samples[0];
        // Cutting 200 of the 256 sample bytes leaves 56 to copy, so byte 100 keeps the array's 0.
        assertEquals(100, sample.data[0]);
        assertEquals(0, sample.data[100]);
    }
}
