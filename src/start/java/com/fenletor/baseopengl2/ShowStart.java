/*
 * Builds MainActivity through Robolectric with the PacedAudioTrack shadow, then keeps calling
 * PacedAudioTrack.step until the activity finishes, printing one line for each change a user would
 * notice. A hierarchy listener on the text layout reports each text as it is added or removed. The
 * loop itself checks for three things: the song once the player holds it, a new fragment in the
 * scene container, and the cover crossing half alpha.
 */
package com.fenletor.baseopengl2;

import android.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.scene.SceneFragment;

import com.fenletor.posadas2025.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: launches MainActivity as Android does and plays the show to its end, the music paced
 * as a device paces it, printing what a user would see as it happens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PacedAudioTrack.class)
public class ShowStart {
    /**
     * This is the printed clock; it moves 50 ms per call of PacedAudioTrack.step, so it counts
     * loop passes rather than reading any real time.
     */
    private long ms;

    @Test
    public void play() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        say("cover shown, alpha " + activity.coverLayout.getAlpha());
        ViewGroup texts = activity.findViewById(R.id.LayoutTexto);
        texts.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                say("text shown: \"" + ((TextView) child).getText() + "\" at " + (int) child.getX() + "," + (int) child.getY());
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
                say("text cleared: \"" + ((TextView) child).getText() + "\"");
            }
        });
        Fragment scene = null;
        boolean music = false, coverVisible = true;
        while (!activity.isFinishing()) {
            ms += 50;
            PacedAudioTrack.step(activity);
            // The flag makes the song line print only once, on the first pass where the player
            // holds a song.
            if (!music && activity.player.song != null) {
                music = true;
                say("music found: " + activity.player.song.channels + " channels, "
                        + activity.player.song.songLength + " orders, playing " + activity.player.playing);
            }
            Fragment now = activity.getFragmentManager().findFragmentById(R.id.fragcontenedor);
            if (now != scene) {
                scene = now;
                say("scene " + activity.currentScene + " shown: " + ((SceneFragment) now).sceneName + " (step " + activity.currentStep + ")");
            }
            // Relational > binds tighter than !=, so this fires only when the alpha crosses 0.5: a
            // fade from 1 through 0.4 prints a single line, not one per frame.
            if (coverVisible != activity.coverLayout.getAlpha() > 0.5f) {
                coverVisible = !coverVisible;
                say(coverVisible ? "cover back" : "cover faded out");
            }
        }
        say("activity finishing, music playing " + activity.player.playing);
    }

    private void say(String what) {
        System.out.printf("%7.2f s  %s%n", ms / 1000.0, what);
    }
}
