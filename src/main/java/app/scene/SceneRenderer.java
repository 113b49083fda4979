/*
 * Stand-in renderer. The scenes' own GL drawing is not part of this project and is not rebuilt:
 * this renderer only clears each frame and holds the effects that the show's steps drive, so
 * that the scenes, their fades and step effects run. The effects are made with it here; the show
 * still waits for a fade effect that a renderer has not made yet.
 */
package app.scene;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.fenletor.baseopengl2.MainActivity;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public final class SceneRenderer implements GLSurfaceView.Renderer {
    public RenderEffect fadeEffect = new RenderEffect();
    public final RenderEffect primaryEffect = new RenderEffect();
    public final RenderEffect secondaryEffect = new RenderEffect();

    public SceneRenderer(MainActivity activity, String name, String tag) {
    }

    @Override
    public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glClearColor(0.1f, 0.1f, 0.3f, 1.0f);
    }

    @Override
    public final void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public final void onDrawFrame(GL10 gl) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }
}
