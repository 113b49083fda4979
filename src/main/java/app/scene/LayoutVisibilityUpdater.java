package app.scene;

import android.widget.LinearLayout;

import com.fenletor.posadas2025.R;
import strings.StringDecoder;

/**
 * Applies one of four layouts to the small-surface area. layoutMode values outside 0-3 change
 * nothing.
 */
public final class LayoutVisibilityUpdater implements Runnable {
    public final SceneFragment fragment;
    public final int layoutMode;

    public LayoutVisibilityUpdater(SceneFragment sceneFragment, int layoutMode) {
        this.fragment = sceneFragment;
        this.layoutMode = layoutMode;
    }

    @Override
    public final void run() {
        SceneFragment scene = this.fragment;
        // Failures, such as a view missing from rootView, are logged instead of thrown. Some of
        // the changes may already have been applied when that happens.
        try {
            LinearLayout linearLayout = (LinearLayout)scene.rootView.findViewById(R.id.LayoutPeque);
            LinearLayout linearLayout2 = (LinearLayout)scene.rootView.findViewById(R.id.LayoutPequeIzquierdo);
            LinearLayout linearLayout3 = (LinearLayout)scene.rootView.findViewById(R.id.LayoutPequeDerecho);
            int defaultMode = SceneFragment.DEFAULT_MODE;
            StringDecoder.decode(-274755051413163L);
            // Modes 0-3 pick the visible side (left/right) and the gravity (top/bottom).
            switch (this.layoutMode) {
                // Left visible, right gone, content at the top.
                case 0: {
                    linearLayout2.setVisibility(0);
                    linearLayout3.setVisibility(8);
                    linearLayout.setGravity(48);
                    break;
                }
                // Right visible, left gone, content at the bottom.
                case 1: {
                    linearLayout2.setVisibility(8);
                    linearLayout3.setVisibility(0);
                    linearLayout.setGravity(80);
                    break;
                }
                // Right visible, left gone, content at the top.
                case 2: {
                    linearLayout2.setVisibility(8);
                    linearLayout3.setVisibility(0);
                    linearLayout.setGravity(48);
                    break;
                }
                // Left visible, right gone, content at the bottom.
                case 3: {
                    linearLayout2.setVisibility(0);
                    linearLayout3.setVisibility(8);
                    linearLayout.setGravity(80);
                }
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
