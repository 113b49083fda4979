package app.scene;

import com.fenletor.baseopengl2.MainActivity;

/**
 * Source of the exit steps (UiStepRunnable 5, then 4) once the song has played out.
 */
public final class ExitHolder {
    public final MainActivity activity;

    public ExitHolder(MainActivity activity) {
        this.activity = activity;
    }
}
