package app.scene;

import android.os.AsyncTask;

import com.fenletor.baseopengl2.MainActivity;

/**
 * The text load that a step of the show starts (MainActivity.markersB). What it loads is not in
 * the project, so its background work is empty.
 */
public final class TextLoader extends AsyncTask<String, Void, Void> {
    public final MainActivity activity;
    public final int index;

    public TextLoader(MainActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    protected final Void doInBackground(String... names) {
        return null;
    }
}
