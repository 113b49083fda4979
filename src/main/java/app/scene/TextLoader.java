package app.scene;

import android.os.AsyncTask;

import com.fenletor.baseopengl2.MainActivity;

/**
 * The text load that a step of the show starts (MainActivity.textLoads). What it loads is not in
 * the project, so its background work is empty.
 */
public final class TextLoader extends AsyncTask<String, Void, Void> {
    public TextLoader(MainActivity activity, int index) {
    }

    @Override
    protected final Void doInBackground(String... names) {
        return null;
    }
}
