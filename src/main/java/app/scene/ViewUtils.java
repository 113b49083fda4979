/*
 * Static helpers that clamp an int to a range, test a string for content, and find the navigation
 * bar height.
 */
package app.scene;

import android.util.DisplayMetrics;

import com.fenletor.baseopengl2.MainActivity;

public abstract class ViewUtils
{

    public static int clamp(int value, @SuppressWarnings("SameParameterValue") int from, int to)
    {
        return value < from ? from : value > to ? to : value;
    }

    public static boolean isNotEmpty(String text)
    {
        return text != null && !text.isEmpty();
    }


    public static int getNavigationBarHeight(MainActivity activity)
    {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int usableHeight = metrics.heightPixels;
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        int realHeight = metrics.heightPixels;

        // This is the real display height minus the usable height. For example, 2340 minus 2214
        // gives 126. It is zero when the bar takes no space.
        return realHeight > usableHeight ? realHeight - usableHeight : 0;
    }
}
