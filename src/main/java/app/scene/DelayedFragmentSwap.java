/*
 * Runs one of two jobs, chosen by which constructor set mode. With mode 0, posted by
 * SceneFragment.onCreateView on a Handler, it checks every 100 ms until the scene's renderers have
 * their fade effects, then fades the activity's cover layout out over 2 s and starts those
 * effects. With mode 1 it clears the activity's text layout and swaps the given scene into the
 * fragment container with no transition animation.
 */
package app.scene;

import android.app.FragmentTransaction;
import android.os.Handler;
import android.widget.RelativeLayout;

import com.fenletor.baseopengl2.MainActivity;
import com.fenletor.posadas2025.R;

public final class DelayedFragmentSwap implements Runnable {
    /**
     * 0 means target is the Handler to re-post on; any other value means target is the
     * MainActivity.
     */
    public final int mode;
    public final Object target;
    public final SceneFragment fragment;

    @Override
    public final void run() {
        SceneFragment scene = this.fragment;
        switch (this.mode) {
            case 0: {
                // Waits until the renderer has its fade effect, then fades the overlay out.
                SceneRenderer renderer = scene.rendererMain;
                SceneRenderer small = scene.rendererSmall;
                // A small renderer, where the scene has one, must have its fade effect too.
                if (renderer != null && renderer.fadeEffect != null && (small == null || small.fadeEffect != null)) {
                    scene.activity.coverLayout.animate().alpha(0.0f).setDuration(2000L);
                    scene.rendererMain.fadeEffect.start();
                    if (small != null) {
                        small.fadeEffect.start();
                    }
                    break;
                }
                // A scene that has been replaced or destroyed stops waiting.
                if (scene.isAdded()) {
                    ((Handler) target).postDelayed(this, 100L);
                }
                break;
            }
            default: {
                MainActivity activity = (MainActivity) target;
                RelativeLayout layout = activity.findViewById(R.id.LayoutTexto);
                // Text views left by the previous scene are removed before the new scene replaces
                // the old one.
                layout.removeAllViews();
                FragmentTransaction fragmentTransaction = activity.getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.fragcontenedor, scene);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                // Unlike commit, this does not throw after the activity has saved its state.
                fragmentTransaction.commitAllowingStateLoss();
            }
        }
    }

    public DelayedFragmentSwap(SceneFragment sceneFragment, Handler handler) {
        this.mode = 0;
        this.fragment = sceneFragment;
        this.target = handler;
    }

    public DelayedFragmentSwap(MainActivity mainActivity, SceneFragment sceneFragment) {
        this.mode = 1;
        this.target = mainActivity;
        this.fragment = sceneFragment;
    }
}
