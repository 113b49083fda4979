/*
 * Appends the activity's offsetOf result for count and extra to the caller's list and keeps
 * nothing itself.
 */
package app.scene;

import com.fenletor.baseopengl2.MainActivity;

import java.util.ArrayList;

public abstract class ValueCollector {
    public static void addValueAt(final MainActivity mainActivity, final int count, final int extra, final ArrayList<Integer> list) {
        list.add(mainActivity.offsetOf(count, extra));
    }
}
