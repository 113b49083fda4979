package app.scene;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Runs when a stage text has scaled in: an entry marked fadeOut fades its text away again and
 * removes it, so the next text at that place replaces it.
 */
public final class ScaleInListener extends AnimatorListenerAdapter {
    public final StageEntry entry;
    public final View view;

    public ScaleInListener(StageEntry entry, View view) {
        this.entry = entry;
        this.view = view;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        if (entry.fadeOut) {
            view.animate().setDuration(500L).alpha(0.0f).setListener(new ViewAnimListener(view, 0));
        }
    }
}
