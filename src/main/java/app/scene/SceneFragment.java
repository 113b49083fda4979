/*
 * Shows one scene drawn by a SceneRenderer on an OpenGL ES 2 surface, plus an optional second
 * scene in a small surface. Factory methods store the settings as arguments and onCreate copies
 * them into fields; onCreateView then builds the renderers at reduced resolution, sets the
 * small-panel layout, animates a frame image picked by the activity's scene count, and posts a
 * DelayedFragmentSwap that fades the scene in once its fade effects exist. startSceneIntro begins
 * the UiStepRunnable chain that covers and hides the scene and then sets sceneReady.
 */
package app.scene;

import android.app.Fragment;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.fenletor.baseopengl2.MainActivity;
import com.fenletor.posadas2025.R;
import strings.StringDecoder;

public final class SceneFragment extends Fragment {
    public MainActivity activity;
    public GLSurfaceView mainSurface;
    public GLSurfaceView smallSurface;
    public SceneRenderer rendererMain;
    public SceneRenderer rendererSmall;
    public String sceneName;
    /**
     * Both surfaces render at display size divided by this, and the small one is further divided
     * by 4, so a 1080x1920 display gives 360x640 and 90x160.
     */
    public final int scaleDivisor;
    public String sceneTag;
    public String smallSceneName;
    public View rootView;
    public int layoutType;
    /**
     * Becomes true only at step 0 of the UiStepRunnable chain that startSceneIntro starts.
     */
    public boolean sceneReady;
    public static final int DEFAULT_MODE = 0;
    
    public SceneFragment() {
        this.sceneName = StringDecoder.decode(-274488763440811L);
        this.scaleDivisor = 3;
        this.sceneTag = StringDecoder.decode(-274484468473515L);
        this.smallSceneName = StringDecoder.decode(-274514533244587L);
        this.layoutType = 0;
        this.sceneReady = false;
    }
    
    public static SceneFragment newInstance(final String name) {
        final SceneFragment sceneFragment = new SceneFragment();
        final Bundle arguments = new Bundle();
        // Only one string argument is stored; onCreate reads each key it finds missing with its
        // fallback value.
        arguments.putString(StringDecoder.decode(-274510238277291L), name);
        sceneFragment.setArguments(arguments);
        return sceneFragment;
    }
    
    public static SceneFragment newInstanceWithLayout(final String firstName, final String secondName, final int mode, final String thirdName) {
        final SceneFragment sceneFragment = new SceneFragment();
        final Bundle arguments = new Bundle();
        // Arguments go in as firstName, mode, secondName, thirdName, an order that differs from
        // the parameter list; mode is the only int.
        arguments.putString(StringDecoder.decode(-274089331482283L), firstName);
        arguments.putInt(StringDecoder.decode(-274127986187947L), mode);
        arguments.putString(StringDecoder.decode(-274175230828203L), secondName);
        arguments.putString(StringDecoder.decode(-273956187496107L), thirdName);
        sceneFragment.setArguments(arguments);
        return sceneFragment;
    }
    
    public final void startSceneIntro() {
        // Step 3 waits 500 ms, step 2 fades the cover in and runs the main fade effect for 1500
        // ms, step 1 hides the main surface, and 500 ms later step 0 sets sceneReady, about 2.5 s
        // in all.
        this.activity.runOnUiThread(new UiStepRunnable(this, 3));
    }
    
    @Override
    public final void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // getArguments must not be null, so the fragment has to come from a factory method or
        // otherwise have arguments set.
        this.sceneName = this.getArguments().getString(StringDecoder.decode(-273780093836971L), StringDecoder.decode(-273818748542635L));
        this.sceneTag = this.getArguments().getString(StringDecoder.decode(-273814453575339L), StringDecoder.decode(-273883173052075L));
        this.smallSceneName = this.getArguments().getString(StringDecoder.decode(-273913237823147L), StringDecoder.decode(-273659834752683L));
        this.layoutType = this.getArguments().getInt(StringDecoder.decode(-273689899523755L), 0);
    }
    
    @Override
    public final View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        this.activity = (MainActivity)this.getActivity();
        this.mainSurface = (this.rootView = layoutInflater.inflate(R.layout.fragescena, viewGroup, false)).findViewById(R.id.LayoutGL);
        this.mainSurface.setEGLContextClientVersion(2);
        this.mainSurface.setAlpha(0.0f);
        final WindowManager windowManager = (WindowManager)this.activity.getSystemService(StringDecoder.decode(-273582525341355L));
        final Point point = new Point();
        windowManager.getDefaultDisplay().getSize(point);
        final int scaledWidth = point.x / scaleDivisor;
        final int scaledHeight = point.y / scaleDivisor;
        // Render at a reduced resolution to lower the GPU load.
        this.mainSurface.getHolder().setFixedSize(scaledWidth, scaledHeight);
        // Called on the UI thread, runOnUiThread runs the updater at once, so rootView has to be
        // assigned first, as it is above.
        this.activity.runOnUiThread(new LayoutVisibilityUpdater(this, this.layoutType));
        this.mainSurface.setRenderer(this.rendererMain = new SceneRenderer(this.activity, this.sceneName, this.sceneTag));
        this.mainSurface.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        this.mainSurface.setDebugFlags(GLSurfaceView.DEBUG_LOG_GL_CALLS);
        this.mainSurface.setAlpha(1.0f);
        final LinearLayout smallLayout = this.rootView.findViewById(R.id.LayoutPeque);
        // Without a small scene name, smallSurface and rendererSmall stay null;
        // DelayedFragmentSwap and UiStepRunnable check rendererSmall for null before using it.
        if (ViewUtils.isNotEmpty(this.smallSceneName)) {
            smallLayout.setVisibility(View.VISIBLE);
            (this.smallSurface = this.rootView.findViewById(R.id.LayoutGL_peq)).setEGLContextClientVersion(2);
            this.smallSurface.getHolder().setFixedSize(point.x / 4 / scaleDivisor, point.y / 4 / scaleDivisor);
            this.smallSurface.setRenderer(this.rendererSmall = new SceneRenderer(this.activity, this.smallSceneName, null));
            this.smallSurface.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
            this.smallSurface.setDebugFlags(GLSurfaceView.DEBUG_LOG_GL_CALLS);
        }
        else {
            smallLayout.setVisibility(View.GONE);
        }
        // sceneCount rises on every view creation, a re-created view included, and picks the frame
        // below.
        ++activity.sceneCount;
        activity.frameImage = activity.findViewById(R.id.imagenmarco);
        activity.frameImage.setAlpha(0.0f);
        // The frame's corner points depend on how many scenes have been shown.
        switch (activity.sceneCount) {
            default: {
                // Counts 1 and 2 pass two points, 4 and 5 and this default pass four, and 3, 6 and
                // 7 pass none; the default also covers 8 and above.
                activity.frameBitmap = activity.createFrameBitmap(new Point(-484, -241), new Point(-484, 430), new Point(1048, -455), new Point(1048, 200));
                break;
            }
            case 4: {
                activity.frameBitmap = activity.createFrameBitmap(new Point(-502, -255), new Point(-50, 386), new Point(900, -437), new Point(1076, 265));
                break;
            }
            case 5: {
                activity.frameBitmap = activity.createFrameBitmap(new Point(-355, -261), new Point(-29, 450), new Point(675, 450), new Point(1055, -486));
                break;
            }
            case 2: {
                activity.frameBitmap = activity.createFrameBitmap(new Point(-270, -120), new Point(580, 445), null, null);
                break;
            }
            case 1: {
                activity.frameBitmap = activity.createFrameBitmap(new Point(-350, -33), new Point(1062, -33), null, null);
                break;
            }
            case 3:
            case 6:
            case 7: {
                activity.frameBitmap = activity.createFrameBitmap(null, null, null, null);
                break;
            }
        }
        activity.frameImage.setImageBitmap(activity.frameBitmap);
        // The frame starts at twice its size, turned by -30 degrees, then animates to normal size
        // and no rotation over 1.5 s.
        activity.frameImage.setScaleX(2.0f);
        activity.frameImage.setScaleY(2.0f);
        activity.frameImage.setRotation(-30.0f);
        activity.frameImage.setAlpha(1.0f);
        activity.frameImage.animate().scaleX(1.0f).scaleY(1.0f).rotation(0.0f).setDuration(1500L);
        final Handler handler = new Handler();
        // The first check runs after 300 ms; DelayedFragmentSwap then re-checks every 100 ms while
        // the fragment is still added.
        handler.postDelayed(new DelayedFragmentSwap(this, handler), 300L);
        // Setting a listener makes the surface clickable, so taps on it are taken without doing
        // anything.
        this.mainSurface.setOnClickListener(new NoOpClickListener());
        return this.rootView;
    }
    
    @Override
    public final void onResume() {
        super.onResume();
    }
    
    @Override
    public final void onStop() {
        super.onStop();
    }
}
