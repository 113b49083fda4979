package app.scene;

import com.fenletor.baseopengl2.MainActivity;

/**
 * One stage text of the show, shown when the step counter reaches step: the text at x and y
 * percent of the screen, or, for a clear entry, the removal of the texts shown.
 */
public final class StageEntry {
    public final int step;
    public final String text;
    public final int xPercent;
    public final int yPercent;
    public final int textSize;
    public final String offsetText;
    public final boolean clearText;
    /**
     * The text fades out again once it has scaled in (ScaleInListener).
     */
    public final boolean fadeOut;

    public StageEntry(MainActivity activity, int step) {
        this(step, null, 0, 0, 0, null, true, false);
    }

    public StageEntry(MainActivity activity, int step, String text, int xPercent, int yPercent, boolean fadeOut, int textSize) {
        this(step, text, xPercent, yPercent, textSize, null, false, fadeOut);
    }

    /**
     * offsetText shifts the text right by its drawn width.
     */
    public StageEntry(MainActivity activity, int step, String text, int xPercent, int yPercent, int textSize, String offsetText) {
        this(step, text, xPercent, yPercent, textSize, offsetText, false, false);
    }

    private StageEntry(int step, String text, int xPercent, int yPercent, int textSize, String offsetText, boolean clearText, boolean fadeOut) {
        this.step = step;
        this.text = text;
        this.xPercent = xPercent;
        this.yPercent = yPercent;
        this.textSize = textSize;
        this.offsetText = offsetText;
        this.clearText = clearText;
        this.fadeOut = fadeOut;
    }
}
