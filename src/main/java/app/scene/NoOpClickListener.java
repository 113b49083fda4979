/*
 * Ignores every click; SceneFragment sets it on the main surface.
 */
package app.scene;

import android.view.View;

public final class NoOpClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View view) {
    }
}
