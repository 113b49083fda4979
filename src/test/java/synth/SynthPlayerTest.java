package synth;

import static org.junit.Assert.assertEquals;

import app.model.TestModule;
import app.model.TrackParser;
import app.scene.AudioHolder;

import com.fenletor.baseopengl2.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SynthPlayerTest {
    private static final int NOTE = 428;
    private MainActivity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stopMusic() {
        activity.stopMusic();
    }

    /**
     * A player of the module that reports its 0xE3 cells to the activity, rendered on this thread.
     */
    private SynthPlayer player(TestModule module) {
        SynthPlayer player = new SynthPlayer(new AudioHolder());
        player.song = TrackParser.parse(module.bytes());
        player.reset();
        player.playing = true;
        player.activity = new AudioHolder(activity);
        return player;
    }

    private static int blocksToEnd(SynthPlayer player) {
        int blocks = 0;
        while (player.playing && blocks < 1000) {
            player.renderBlock();
            blocks++;
        }
        return blocks;
    }

    @Test
    public void jumpsBreaksAndLoopsThePatterns() {
        // D05 continues at row 5 of the next order: rows 5 to 40 of pattern 1.
        TestModule module = new TestModule(2).orders(0, 1).cell(0, 0, 2, 0, 0, 0x0D, 0x05);
        module.steps(1, 0, 0, 40);
        blocksToEnd(player(module));
        assertEquals(36, activity.currentStep);

        // B02 jumps over order 1 to order 2.
        activity.currentStep = 0;
        module = new TestModule(3).orders(0, 1, 2).cell(0, 0, 2, 0, 0, 0x0B, 2);
        module.steps(1, 0, 0, 63);
        module.steps(2, 0, 0, 0);
        blocksToEnd(player(module));
        assertEquals(1, activity.currentStep);

        // A jump back without a loop ends the song on reading row 3, at sample 3 * 6 * 882.
        activity.currentStep = 0;
        module = new TestModule(1).cell(0, 3, 2, 0, 0, 0x0B, 0);
        module.steps(0, 0, 0, 63);
        assertEquals(8, blocksToEnd(player(module)));
        assertEquals(3, activity.currentStep);

        // D70 breaks to row 70 of order 1, whose pattern is 80 rows long: its rows are read there.
        activity.currentStep = 0;
        SynthPlayer player = player(new TestModule(2).orders(0, 1).cell(0, 0, 2, 0, 0, 0x0D, 0x70));
        long[][] tracks = (long[][]) player.song.patterns[1].holder;
        for (int t = 0; t < tracks.length; t++) {
            tracks[t] = new long[80];
        }
        for (int row = 70; row < 80; row++) {
            tracks[0][row] = 0xE3L << 16;
        }
        blocksToEnd(player);
        assertEquals(9, activity.currentStep);

        // E60 marks row 0, E62 plays rows 0 and 1 three times.
        activity.currentStep = 0;
        module = new TestModule(1).cell(0, 0, 2, 0, 0, 0x0E, 0x60).cell(0, 1, 2, 0, 0, 0x0E, 0x62);
        module.steps(0, 0, 0, 2);
        blocksToEnd(player(module));
        assertEquals(7, activity.currentStep);
    }

    @Test
    public void setsSpeedAndTempo() {
        // The song ends on reading row 63: 63 rows of 6 ticks of 882 samples end in block 152.
        assertEquals(152, blocksToEnd(player(new TestModule(1))));
        SynthPlayer player = player(new TestModule(1).cell(0, 0, 0, 0, 0, 0x0F, 3));
        player.renderBlock();
        assertEquals(3, player.speed);
        assertEquals(76, 1 + blocksToEnd(player));
        player = player(new TestModule(1).cell(0, 0, 0, 0, 0, 0x0F, 150));
        player.renderBlock();
        assertEquals(6, player.speed);
        assertEquals(60, player.samplesPerTick);
        // EE2 holds row 0 for two more rows: the song ends on reading row 63 at sample 65 * 6 * 882.
        assertEquals(157, blocksToEnd(player(new TestModule(1).cell(0, 0, 0, 0, 0, 0x0E, 0xE2))));
    }

    @Test
    public void vibratesThePitchWithTheRowsSpeedAndDepth() {
        SynthPlayer player = player(new TestModule(1).cell(0, 0, 0, 1, NOTE, 0x04, 0x37));
        long[][] tracks = (long[][]) player.song.patterns[0].holder;
        tracks[0][0] = tracks[0][0] & ~(0xFFFFL << 16) | 0x04L << 16;
        player.renderBlock();
        Channel voice = player.voices[0];
        // Tick 2 of the row: speed 3, depth 7 at half scale, at sine position 6.
        assertEquals(14 * Oscillator.waveform(0, 6) / 255 * 100, voice.osc.period - voice.osc.basePeriod);
    }

    @Test
    public void setsSlidesAndCutsTheVolume() {
        SynthPlayer player = player(new TestModule(1)
                .cell(0, 0, 0, 1, NOTE, 0x0C, 0x20)
                .cell(0, 1, 0, 0, 0, 0x0A, 0x02)
                .cell(0, 3, 0, 0, 0, 0x0E, 0xC2));
        player.renderBlock();
        assertEquals(32, player.voices[0].volume);
        // The slide acts on the 5 ticks after the row's first: 32 - 2 * 5.
        for (int i = 0; i < 4; i++) {
            player.renderBlock();
        }
        assertEquals(22, player.voices[0].volume);
        for (int i = 0; i < 6; i++) {
            player.renderBlock();
        }
        assertEquals(0, player.voices[0].volume);
    }
}
