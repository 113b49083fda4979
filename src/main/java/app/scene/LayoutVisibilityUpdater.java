/*
 * Applies one of four arrangements to the scene's small-view area: which of its left and right
 * child layouts is shown, and whether the area aligns its content to the top or to the bottom.
 * SceneFragment runs it when the view is created, and UiStepRunnable step 6 posts it when a layout
 * marker matches the current step.
 */
package app.scene;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.fenletor.posadas2025.R;

public final class LayoutVisibilityUpdater implements Runnable {
    public final SceneFragment fragment;
    /**
     * Values outside 0 to 3 match no case and leave all three layouts untouched.
     */
    public final int layoutMode;

    public LayoutVisibilityUpdater(SceneFragment sceneFragment, int layoutMode) {
        this.fragment = sceneFragment;
        this.layoutMode = layoutMode;
    }

    @Override
    public final void run() {
        SceneFragment scene = this.fragment;
        try {
            LinearLayout smallLayout = scene.rootView.findViewById(R.id.LayoutPeque);
            LinearLayout leftSide = scene.rootView.findViewById(R.id.LayoutPequeIzquierdo);
            LinearLayout rightSide = scene.rootView.findViewById(R.id.LayoutPequeDerecho);
            // Modes 0-3 pick the visible side (left/right) and the gravity (top/bottom).
            switch (this.layoutMode) {
                case 0: {
                    leftSide.setVisibility(View.VISIBLE);
                    rightSide.setVisibility(View.GONE);
                    smallLayout.setGravity(Gravity.TOP);
                    break;
                }
                case 1: {
                    leftSide.setVisibility(View.GONE);
                    rightSide.setVisibility(View.VISIBLE);
                    smallLayout.setGravity(Gravity.BOTTOM);
                    break;
                }
                case 2: {
                    leftSide.setVisibility(View.GONE);
                    rightSide.setVisibility(View.VISIBLE);
                    smallLayout.setGravity(Gravity.TOP);
                    break;
                }
                case 3: {
                    leftSide.setVisibility(View.VISIBLE);
                    rightSide.setVisibility(View.GONE);
                    smallLayout.setGravity(Gravity.BOTTOM);
                }
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
