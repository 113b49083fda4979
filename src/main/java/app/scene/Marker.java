package app.scene;

/**
 * A whole-number value that applies at one step of the show: a layout mode or a text load.
 */
public final class Marker {
    public final int step;
    public final int value;

    public Marker(int step, int value) {
        this.step = step;
        this.value = value;
    }
}
