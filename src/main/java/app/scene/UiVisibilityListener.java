package app.scene;

import android.view.View;

/**
 * Hides the system bars again when they come back, restoring the immersive flags that onCreate
 * set on the decor view before it made this listener.
 */
public final class UiVisibilityListener implements View.OnSystemUiVisibilityChangeListener {
    public final View decorView;
    private final int immersiveFlags;

    public UiVisibilityListener(View decorView) {
        this.decorView = decorView;
        this.immersiveFlags = decorView.getSystemUiVisibility();
    }

    @Override
    public final void onSystemUiVisibilityChange(int visibility) {
        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            decorView.setSystemUiVisibility(immersiveFlags);
        }
    }
}
