/*
 * Runs MainActivity under Robolectric with the PacedAudioTrack shadow and checks the show from
 * launch to exit. It covers the full-screen launch, the delayed start at 3 s, the song and its
 * music thread, the timeline lists, the scene switches, stage texts and step effects, and the exit
 * once the song has played out. Each test gets a fresh activity and stops its music afterwards.
 * idle advances the main looper's clock, and PacedAudioTrack.step advances the music. runStep
 * stops the music and hands a single step to the UI.
 */
package com.fenletor.baseopengl2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.model.TestModule;
import app.model.TrackParser;
import app.scene.AudioHolder;
import app.scene.DelayedFragmentSwap;
import app.scene.Marker;
import app.scene.RenderEffect;
import app.scene.SceneFragment;
import app.scene.StageEntry;
import app.scene.TimedEvent;
import app.scene.UiStepRunnable;

import com.fenletor.posadas2025.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PacedAudioTrack.class)
public class MainActivityTest {
    /**
     * These are the six flags the decor view must carry after launch and must get back when the
     * system bars return.
     */
    private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stopMusic() {
        // stopMusic ends the music thread's render loop, which would otherwise run on past the
        // test while the song plays.
        activity.stopMusic();
    }

    private static void idle(long ms) {
        // With Robolectric's paused looper, idleFor moves the main looper's clock ahead by ms and
        // runs the tasks that fall due, such as the show's start at 3 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Plays the show, paced as a device plays it, until the step counter reaches step and the
     * UI has handled it.
     */
    private void playTo(int step) throws InterruptedException {
        // This loop has no bound: if the counter never reaches step, for instance after the song
        // has ended, it does not return.
        while (activity.currentStep < step) {
            PacedAudioTrack.step(activity);
        }
        PacedAudioTrack.step(activity);
    }

    /**
     * Handles step as the music thread hands a 0xE3 cell to the UI, with the music stopped.
     */
    private void runStep(int step) {
        // Stopping first keeps the music thread from moving currentStep while the step is set and
        // handled.
        activity.stopMusic();
        activity.currentStep = step;
        // The test runs on the main thread, so runOnUiThread runs the step before returning.
        activity.runOnUiThread(new UiStepRunnable(activity.player.activity, 6));
    }

    private SceneFragment scene() {
        return (SceneFragment) activity.getFragmentManager().findFragmentById(R.id.fragcontenedor);
    }

    private ViewGroup texts() {
        return activity.findViewById(R.id.LayoutTexto);
    }

    private static int[] steps(List<?> values) {
        // Each element must be a Marker, a TimedEvent or an Integer; anything else fails the
        // Integer cast.
        return values.stream().mapToInt(v -> v instanceof Marker ? ((Marker) v).step
                : v instanceof TimedEvent ? ((TimedEvent) v).step : (Integer) v).toArray();
    }

    @Test
    public void launchesFullScreenWithTheCoverAndStartsTheShowLater() {
        Window window = activity.getWindow();
        assertTrue(window.hasFeature(Window.FEATURE_NO_TITLE));
        int flags = window.getAttributes().flags;
        assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        View decor = window.getDecorView();
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
        assertEquals(View.VISIBLE, activity.coverLayout.getVisibility());
        assertEquals(1.0f, activity.coverLayout.getAlpha(), 0.0f);

        // The system bars come back: the immersive flags are restored.
        decor.setSystemUiVisibility(0);
        // UiVisibilityListener sees the FULLSCREEN bit clear in 0 and puts back on the decor view
        // the flags it read when it was made.
        decor.dispatchSystemUiVisibilityChanged(0);
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());

        // At 2.9 s, before the task posted for 3 s runs, nothing is laid out and there is no music
        // thread yet.
        idle(2900);
        assertTrue(activity.stepOrder.isEmpty());
        assertNull(activity.musicThread);
        // At 3 s the show is set up, and the scene order holds its 8 steps.
        idle(100);
        assertEquals(8, activity.stepOrder.size());
        idle(5000);
        assertEquals(8, activity.stepOrder.size());
    }

    @Test
    public void loadsTheSongAndStartsTheMusicThread() {
        idle(3000);
        assertEquals(4, activity.player.song.channels);
        assertEquals(4, activity.player.song.songLength);
        assertEquals(2000, activity.player.song.samples[0].data.length);
        // Bits 16-31 of a cell hold the effect, so the song opens with a step cell at pattern 0,
        // track 0, row 0.
        assertEquals(0xE3, ((long[][]) activity.player.song.patterns[0].holder)[0][0] >> 16 & 0xFFFF);
        assertTrue(activity.player.playing);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, ((AudioTrack) activity.player.audioTrack.holder).getPlayState());
        assertTrue(activity.musicThread.isAlive());
        assertEquals(Thread.MAX_PRIORITY, activity.musicThread.getPriority());
    }

    @Test
    public void playsNotesIntoTheTrackUntilTheSongEndsAndCountsItsSteps() throws InterruptedException {
        // Channel 0 sets speed 1 with effect 0x0F and plays sample 1 at period 428; channel 1 has
        // step cells on rows 0 to 9, which give the 10 steps counted below.
        TestModule module = new TestModule(1).cell(0, 0, 0, 1, 428, 0x0F, 1).steps(0, 1, 0, 9);
        activity.player.activity = new AudioHolder(activity);
        activity.startPlayback(TrackParser.parse(module.bytes()));

        List<short[]> blocks = new ArrayList<>();
        while (activity.musicThread.isAlive()) {
            // The 10 ms timeout lets the loop check again whether the thread is alive, instead of
            // blocking after the last block.
            short[] block = PacedAudioTrack.BLOCKS.poll(10, TimeUnit.MILLISECONDS);
            if (block != null) {
                blocks.add(block);
            }
        }
        short[] first = blocks.get(0);
        // 4410 shorts hold 2205 stereo frames with left and right interleaved, so even indices are
        // left.
        assertEquals(4410, first.length);
        int left = 0, right = 0;
        for (int i = 0; i < first.length; i += 2) {
            left = Math.max(left, Math.abs(first[i]));
            right = Math.max(right, Math.abs(first[i + 1]));
        }
        // Channel 0 is panned 192 left, 128 right.
        assertTrue(left > 3000);
        assertEquals(left * 128 / 192, right, 50);
        // Speed 1: the song ends on reading row 63, at sample 63 * 882, in the 26th block.
        assertEquals(26, blocks.size());
        assertFalse(activity.player.playing);
        assertEquals(10, activity.currentStep);
    }

    @Test
    public void laysOutTheTimelineFromTheBlockSizes() {
        idle(3000);
        // The first step switches to the main scene, and the seven after it switch to scenes 1 to
        // 7.
        assertArrayEquals(new int[] {2, 49, 73, 90, 113, 134, 173, 198}, steps(activity.stepOrder));
        assertEquals(77, activity.stageEntries.size());
        StageEntry first = (StageEntry) activity.stageEntries.get(0);
        assertEquals(5, first.step);
        assertEquals(10, first.xPercent);
        assertEquals(12, first.yPercent);
        assertEquals(110, first.textSize);
        StageEntry clear = (StageEntry) activity.stageEntries.get(3);
        assertEquals(9, clear.step);
        assertTrue(clear.clearText);
        assertEquals(64, ((StageEntry) activity.stageEntries.get(42)).step);
        assertEquals("177521286799019", ((StageEntry) activity.stageEntries.get(42)).offsetText);
        assertEquals(23, steps(activity.effectResetSteps)[0]);
        assertArrayEquals(new int[] {67, 166}, steps(activity.timedEvents));
        assertArrayEquals(new int[] {79, 83, 87, 162, 166, 170, 174, 176, 178}, steps(activity.layoutModes));
        assertArrayEquals(new int[] {180}, steps(activity.textLoads));
        assertEquals(27, activity.shakeSteps.size());
        assertEquals(180, steps(activity.shakeSteps)[26]);
    }

    @Test
    public void switchesToTheNextSceneAtEachStepOfTheOrder() throws InterruptedException {
        idle(3000);
        playTo(3);
        SceneFragment first = scene();
        // The first scene uses the main and small names together; its layoutType -1 and
        // currentScene 0 set it apart from scenes 1 to 7.
        assertEquals(activity.mainSceneName, first.sceneName);
        assertEquals(activity.smallSceneName, first.sceneTag);
        assertEquals(-1, first.layoutType);
        assertEquals(0, activity.currentScene);
        assertNotNull(first.rendererMain.fadeEffect);
        assertTrue(first.rendererMain.fadeEffect.running);
        assertEquals(0.0f, activity.coverLayout.getAlpha(), 0.0f);
        Bitmap frame = ((BitmapDrawable) activity.frameImage.getDrawable()).getBitmap();
        assertEquals(1200, frame.getWidth());
        assertEquals(540, frame.getHeight());

        // The cover waits while the small renderer has no fade effect yet.
        RenderEffect smallFade = first.rendererSmall.fadeEffect;
        // With the small renderer's fade effect removed, the swap leaves the cover opaque instead
        // of fading it.
        first.rendererSmall.fadeEffect = null;
        activity.coverLayout.setAlpha(1.0f);
        new DelayedFragmentSwap(first, new Handler()).run();
        assertEquals(1.0f, activity.coverLayout.getAlpha(), 0.0f);
        first.rendererSmall.fadeEffect = smallFade;
        smallFade.running = false;
        // Nothing here calls run again, yet within 100 ms of idling the swap completes: the cover
        // is faded and the effect, marked not running above, is started.
        idle(100);
        assertEquals(0.0f, activity.coverLayout.getAlpha(), 0.0f);
        assertTrue(smallFade.running);

        playTo(49);
        SceneFragment second = scene();
        assertNotSame(first, second);
        assertEquals(activity.scene1Name, second.sceneName);
        assertEquals(1, activity.currentScene);
        // Step 72 still shows scene 1 with texts on screen; step 73 switches scenes and clears
        // those texts.
        playTo(72);
        assertTrue(texts().getChildCount() > 0);
        assertEquals(second, scene());
        playTo(73);
        assertEquals(activity.scene2Name, scene().sceneName);
        assertEquals(2, activity.currentScene);
        assertEquals(3, activity.sceneCount);
        assertEquals(0, texts().getChildCount());
    }

    @Test
    public void showsStageTextsAtTheirStepsAndClearsThem() throws InterruptedException {
        idle(3000);
        playTo(5);
        assertEquals(1, texts().getChildCount());
        TextView text = (TextView) texts().getChildAt(0);
        assertEquals(((StageEntry) activity.stageEntries.get(0)).text, text.getText().toString());
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        // x is 10 percent of the screen width less 100 pixels; on a 1000-pixel-wide screen that
        // gives 0.
        assertEquals(10 * width / 100 - 100, text.getX(), 0.0f);
        playTo(7);
        assertEquals(3, texts().getChildCount());
        playTo(9);
        assertEquals(0, texts().getChildCount());

        // offsetText shifts a text right by the offset's width.
        runStep(63);
        // Entry 42, at step 64, carries offsetText; with step 63 run first, two texts stand, and
        // the second lies to the right of the first.
        runStep(64);
        assertEquals(2, texts().getChildCount());
        assertTrue(texts().getChildAt(1).getX() > texts().getChildAt(0).getX());

        // Texts that fade out once scaled in leave; the others stay.
        runStep(107);
        assertEquals(4, texts().getChildCount());
        // Two of the four texts now shown are marked fadeOut: within 2 s they scale in, fade over
        // 500 ms and are removed by ViewAnimListener.
        idle(2000);
        assertEquals(2, texts().getChildCount());
    }

    @Test
    public void runsTheEffectsLayoutsTextLoadsAndShakesOfTheSteps() throws InterruptedException {
        idle(3000);
        playTo(2);
        SceneFragment scene = scene();
        RenderEffect primary = scene.rendererMain.primaryEffect;

        // Step 23, the first effect-reset step, drops the primary effect's target to 0 and starts
        // the secondary effect; a second of idling brings the target back to 2000.
        runStep(23);
        assertEquals(0.0f, primary.targetValue, 0.0f);
        assertTrue(scene.rendererMain.secondaryEffect.running);
        idle(1000);
        assertEquals(2000.0f, primary.targetValue, 0.0f);

        runStep(67);
        assertEquals(5.35f, primary.parameter, 0.0f);

        runStep(79);
        View root = scene.rootView;
        assertEquals(View.GONE, root.findViewById(R.id.LayoutPequeIzquierdo).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.LayoutPequeDerecho).getVisibility());
        assertEquals(Gravity.BOTTOM, ((LinearLayout) root.findViewById(R.id.LayoutPeque)).getGravity() & Gravity.VERTICAL_GRAVITY_MASK);

        List<Runnable> loads = new ArrayList<>();
        // The executor collects AsyncTask runnables instead of running them, so the test can count
        // the text loads started; reset restores it for later tests.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        // Step 180 is both the only text-load step and the last shake step, hence one queued load
        // and an animation on the scene view.
        runStep(180);
        assertEquals(1, loads.size());
        assertNotNull(scene.getView().getAnimation());
        ShadowPausedAsyncTask.reset();
    }

    @Test
    public void fadesTheCoverBackAndFinishesWhenTheSongHasPlayedOut() throws InterruptedException {
        idle(3000);
        for (int blocks = 0; !activity.isFinishing() && blocks < 4000; blocks++) {
            PacedAudioTrack.step(activity);
        }
        assertTrue(activity.isFinishing());
        // The song runs out at step 200, after scene 7. The music thread then hands the exit steps
        // to the UI, which bring the cover back to full alpha and stop the track.
        assertEquals(200, activity.currentStep);
        assertEquals(7, activity.currentScene);
        assertEquals(10, activity.stateCode);
        assertEquals(1.0f, activity.coverLayout.getAlpha(), 0.0f);
        assertFalse(activity.player.playing);
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, ((AudioTrack) activity.player.audioTrack.holder).getPlayState());
        assertFalse(activity.musicThread.isAlive());
    }

    @Test
    public void pauseStopsTheTrackAndEndsTheMusicThread() {
        idle(3000);
        Thread music = activity.musicThread;
        assertTrue(music.isAlive());
        // The checks right after pause, with no idling, expect the thread to have ended already,
        // so pause must end it before returning.
        controller.pause();
        assertFalse(activity.player.playing);
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, ((AudioTrack) activity.player.audioTrack.holder).getPlayState());
        assertFalse(music.isAlive());
    }
}
