package app.scene;

import android.media.AudioTrack;

import com.fenletor.baseopengl2.MainActivity;

import synth.SynthPlayer;

/**
 * Mode 2 is the music thread; 3 starts the show (posted 3 s after onCreate); 5, 6, 7, 8, 9, 0 and
 * 1 show scenes 1 to 7. Mode 4, posted 8 s after onCreate, has nothing of its own here.
 */
public final class DelayedTask implements Runnable {
    public final MainActivity activity;
    public final int mode;

    public DelayedTask(MainActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 2: {
                SynthPlayer player = activity.player;
                // stopMusic stops the track and interrupts this thread.
                while (player.playing && !Thread.currentThread().isInterrupted()) {
                    player.renderBlock();
                }
                // A song that played out leaves its track playing: the show ends.
                if (((AudioTrack) player.audioTrack.holder).getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                    activity.runOnUiThread(new UiStepRunnable(new ExitHolder(activity), 5));
                }
                break;
            }
            case 3: activity.setupScenes(); break;
            case 5: showScene(1, activity.scene1Name); break;
            case 6: showScene(2, activity.scene2Name); break;
            case 7: showScene(3, activity.scene3Name); break;
            case 8: showScene(4, activity.scene4Name); break;
            case 9: showScene(5, activity.scene5Name); break;
            case 0: showScene(6, activity.scene6Name); break;
            case 1: showScene(7, activity.scene7Name); break;
        }
    }

    private void showScene(int scene, String name) {
        activity.currentScene = scene;
        activity.showFragment(SceneFragment.newInstance(name));
    }
}
