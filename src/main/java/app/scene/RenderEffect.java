package app.scene;

/**
 * One effect of a SceneRenderer, driven by the show's steps: level runs from 0 while running,
 * over duration ms, towards targetValue; parameter is the step's effect value.
 */
public final class RenderEffect {
    public int duration = 2000;
    public float level;
    public boolean finished;
    public boolean running;
    public float targetValue = 2000.0f;
    public float parameter;

    /**
     * Runs the effect again from level 0.
     */
    public final void start() {
        level = 0.0f;
        finished = false;
        running = true;
    }

    /**
     * Restarts the effect with its target dropped to 0; UiStepRunnable's default step sets the
     * target back to 2000 a second later.
     */
    public final void trigger() {
        start();
        targetValue = 0.0f;
        new UiStepRunnable(this, 9).run();
    }
}
