package app.scene;

/**
 * An effect parameter that the renderers' primary effects take at one step of the show.
 */
public final class TimedEvent {
    public final int step;
    public final float value;

    public TimedEvent(int step, float value) {
        this.step = step;
        this.value = value;
    }
}
