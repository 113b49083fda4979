package app.scene;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Runs when a view animation ends. Mode 0: target is a faded text view, removed from its layout.
 */
public final class ViewAnimListener extends AnimatorListenerAdapter {
    public final Object target;
    public final int mode;

    public ViewAnimListener(Object target, int mode) {
        this.target = target;
        this.mode = mode;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        if (mode == 0) {
            View view = (View) target;
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        }
    }
}
