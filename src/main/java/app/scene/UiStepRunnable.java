/*
 * Performs one action chosen by step, casting source to the type that step expects: a
 * SceneFragment, an earlier UiStepRunnable, an ExitHolder, an AudioHolder, a LinearLayout or a
 * RenderEffect. Chained steps post a new runnable whose source is the current one, so later steps
 * walk back through source to reach the original object. Steps 3, 2, 1 and 0 cover the scene, hide
 * its surface and set sceneReady; step 5 starts that chain and finishes the activity 4 s later
 * through step 4; step 6 applies everything the activity has scheduled for its current step.
 */
package app.scene;

import android.graphics.Color;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.fenletor.baseopengl2.MainActivity;
import com.fenletor.posadas2025.R;
import strings.StringDecoder;

// Runs one step of the scene's UI sequence; the step selects what source holds.
public final class UiStepRunnable implements Runnable {
    /**
     * Values without a case, such as 9, take the default, which posts step 8 one second later; the
     * default's source must be a RenderEffect, which step 8 reaches through it.
     */
    public final int step;
    public final Object source;

    @Override
    public final void run() {
        switch (this.step) {
            case 1: {
                ((SceneFragment)((UiStepRunnable)((UiStepRunnable)source).source).source).mainSurface.setAlpha(0.0f);
                new Handler().postDelayed(new UiStepRunnable(this, 0), 500L);
                break;
            }
            case 0: {
                ((SceneFragment)((UiStepRunnable)((UiStepRunnable)((UiStepRunnable)source).source).source).source).sceneReady = true;
                break;
            }
            case 2: {
                UiStepRunnable uiStepRunnable = (UiStepRunnable)source;
                // If the fragment, its main renderer or its fade effect is missing, the exception
                // is printed and no later step is posted, so the surface stays visible and
                // sceneReady stays false.
                try {
                    MainActivity activity = ((SceneFragment)uiStepRunnable.source).activity;
                    activity.coverLayout.animate().alpha(1.0f).setDuration(1500L);
                    RenderEffect effect = ((SceneFragment)uiStepRunnable.source).rendererMain.fadeEffect;
                    // The effect is set to run for 1500 from level 0, the same span as the cover
                    // fade and the delay before step 1.
                    effect.duration = 1500;
                    effect.level = 0.0f;
                    effect.finished = false;
                    effect.running = true;
                    new Handler().postDelayed(new UiStepRunnable(this, 1), 1500L);
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                    break;
                }
                break;
            }
            case 3: {
                new Handler().postDelayed(new UiStepRunnable(this, 2), 500L);
                break;
            }
            case 4: {
                // Source is the step-5 runnable, whose source is the ExitHolder carrying the
                // activity; music stops before the activity finishes.
                UiStepRunnable uiStepRunnable = (UiStepRunnable)source;
                ((ExitHolder)uiStepRunnable.source).activity.stopMusic();
                ((ExitHolder)uiStepRunnable.source).activity.finish();
                break;
            }
            case 5: {
                ExitHolder exitHolder = (ExitHolder)source;
                exitHolder.activity.stateCode = 10;
                MainActivity activity = exitHolder.activity;
                SceneFragment sceneFragment = (SceneFragment)activity.getFragmentManager().findFragmentById(R.id.fragcontenedor);
                // With no SceneFragment in the container nothing fades, but the activity still
                // finishes through step 4.
                if (sceneFragment != null) {
                    sceneFragment.startSceneIntro();
                }
                // 4 s exceeds the roughly 2.5 s that the startSceneIntro chain takes, so the cover
                // is fully in before step 4 finishes the activity.
                new Handler().postDelayed(new UiStepRunnable(this, 4), 4000L);
                break;
            }
            case 8: {
                ((RenderEffect)((UiStepRunnable)source).source).targetValue = 2000.0f;
                break;
            }
            case 6: {
                MainActivity activity = (MainActivity)((AudioHolder)source).holder;
                // Every stage entry whose step equals currentStep is applied, not just the first,
                // so one step can both add text and clear it.
                for (int i = 0; i < activity.stageEntries.size(); ++i) {
                    if (activity.currentStep == ((StageEntry)activity.stageEntries.get(i)).step) {
                        StageEntry stageEntry = (StageEntry)activity.stageEntries.get(i);
                        boolean notEmpty = ViewUtils.isNotEmpty(stageEntry.text);
                        boolean clearText = stageEntry.clearText;
                        // An entry with clearText fades the current text views out and adds
                        // nothing, even if it also has text; an entry with neither does nothing.
                        if (notEmpty || clearText) {
                            final RelativeLayout textLayout = activity.findViewById(R.id.LayoutTexto);
                            textLayout.bringToFront();
                            if (clearText) {
                                for (int j = 0; j < textLayout.getChildCount(); ++j) {
                                    final View child = textLayout.getChildAt(j);
                                    // Each child fades and shrinks to 70% over 500 ms, starting 20
                                    // ms after the one before, so the child at index 3 waits 60
                                    // ms.
                                    child.animate().setDuration(500L).alpha(0.0f).scaleX(0.7f).scaleY(0.7f).setStartDelay(j * 20).setInterpolator(new OvershootInterpolator()).setListener(new ViewAnimListener(child, 0));
                                }
                            }
                            else {
                                final OutlineTextView outlineTextView = new OutlineTextView(activity.instance);
                                outlineTextView.setPadding(100, 100, 100, 100);
                                outlineTextView.setOutlineColor(Color.parseColor(StringDecoder.decode(-176078177787563L)));
                                int outlineDp;
                                // The outline is 5 dp when the screen_type string is phone and 10
                                // dp otherwise, converted as densityDpi / 160 times dp, so 5 dp at
                                // 480 dpi is 15 px.
                                if (activity.instance.getString(R.string.screen_type).contentEquals("phone")) {
                                    outlineDp = 5;
                                }
                                else {
                                    outlineDp = 10;
                                }
                                outlineTextView.setOutlineSize((int)(activity.instance.getResources().getDisplayMetrics().densityDpi / 160.0f * outlineDp));
                                outlineTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                int screenWidth;
                                // If the width cannot be read it becomes 0, which puts textX at 0
                                // and makes the text size 0.
                                try {
                                    screenWidth = activity.instance.getResources().getDisplayMetrics().widthPixels;
                                }
                                catch (Exception ex) {
                                    ex.printStackTrace();
                                    screenWidth = 0;
                                }
                                // The height adds the navigation bar to the display height and
                                // stays 0 if either cannot be read.
                                int screenHeight = 0;
                                try {
                                    screenHeight = activity.instance.getResources().getDisplayMetrics().heightPixels + ViewUtils.getNavigationBarHeight(activity.instance);
                                }
                                catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                // Position is given in percent of the screen size.
                                final int textX = stageEntry.xPercent * screenWidth / 100;
                                final int textY = stageEntry.yPercent * screenHeight / 100;
                                // Text size scales by the width-to-height ratio over 2.1666667 and
                                // is truncated; a textSize of 40 on a 1080x1920 screen gives 40 *
                                // 0.5625 / 2.1666667 = 10.38, so 10 sp.
                                final int textSizeSp = (int)(stageEntry.textSize * (screenWidth / (float)screenHeight) / 2.1666667f);
                                outlineTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
                                final String offsetText = stageEntry.offsetText;
                                int offsetX = textX;
                                // The measure uses the text size just set, so the offset grows
                                // with it; textX 200 plus a 150 px wide offsetText places the text
                                // at 350.
                                if (ViewUtils.isNotEmpty(offsetText)) {
                                    final float measureText = outlineTextView.getPaint().measureText(offsetText);
                                    offsetX = textX + (int)measureText;
                                }
                                // Subtracting 100 cancels the 100 px padding, so the text itself,
                                // not the padded box, starts at the computed point.
                                outlineTextView.setX(offsetX - 100);
                                outlineTextView.setY(textY - 100);
                                outlineTextView.setText(stageEntry.text);
                                outlineTextView.setLineSpacing(-35.0f, 1.0f);
                                outlineTextView.setTextColor(Color.parseColor(StringDecoder.decode(-179338057965227L)));
                                // The view is added invisible at 10% size, then fades in, shakes
                                // and grows past full size with an overshoot; the ScaleInListener
                                // gets the entry and the view.
                                outlineTextView.setAlpha(0.0f);
                                outlineTextView.setScaleX(0.1f);
                                outlineTextView.setScaleY(0.1f);
                                textLayout.addView(outlineTextView);
                                outlineTextView.animate().alpha(1.0f).setDuration(200L);
                                outlineTextView.startAnimation(AnimationUtils.loadAnimation(activity.instance, R.anim.shake_small));
                                outlineTextView.animate().setDuration(1000L).scaleX(1.0f).scaleY(1.0f).setInterpolator(new OvershootInterpolator()).setListener(new ScaleInListener(stageEntry, outlineTextView));
                            }
                        }
                    }
                }
                // The render effects, layout and text-load work below run only when the container
                // holds a SceneFragment with a main renderer.
                final SceneFragment currentFragment = (SceneFragment)activity.getFragmentManager().findFragmentById(R.id.fragcontenedor);
                if (currentFragment != null && currentFragment.rendererMain != null) {
                    if (activity.effectResetSteps.contains(activity.currentStep)) {
                        RenderEffect renderEffect = currentFragment.rendererMain.primaryEffect;
                        if (renderEffect != null) {
                            renderEffect.trigger();
                        }
                        final RenderEffect secondaryEffect = currentFragment.rendererMain.secondaryEffect;
                        if (secondaryEffect != null) {
                            secondaryEffect.trigger();
                        }
                        final SceneRenderer rendererSmall = currentFragment.rendererSmall;
                        if (rendererSmall != null) {
                            renderEffect = rendererSmall.primaryEffect;
                            if (renderEffect != null) {
                                renderEffect.trigger();
                            }
                        }
                        if (rendererSmall != null) {
                            renderEffect = rendererSmall.secondaryEffect;
                            if (renderEffect != null) {
                                renderEffect.trigger();
                            }
                        }
                    }
                    int effectIndex = 0;
                    // Only the first timed event for the current step is used; its value becomes
                    // the parameter of each existing primary effect.
                    while (effectIndex < activity.timedEvents.size()) {
                        if (((TimedEvent)activity.timedEvents.get(effectIndex)).step == activity.currentStep) {
                            final RenderEffect primary = currentFragment.rendererMain.primaryEffect;
                            if (primary != null) {
                                primary.parameter = ((TimedEvent)activity.timedEvents.get(effectIndex)).value;
                            }
                            final SceneRenderer smallSceneRenderer = currentFragment.rendererSmall;
                            if (smallSceneRenderer != null) {
                                final RenderEffect smallPrimary = smallSceneRenderer.primaryEffect;
                                if (smallPrimary != null) {
                                    smallPrimary.parameter = ((TimedEvent)activity.timedEvents.get(effectIndex)).value;
                                }
                            }
                            break;
                        }
                        ++effectIndex;
                    }
                    // As with timed events, only the first matching layout marker and the first
                    // matching text-load marker are acted on.
                    for (int layoutIndex = 0; layoutIndex < activity.layoutModes.size(); ++layoutIndex) {
                        if (((Marker)activity.layoutModes.get(layoutIndex)).step == activity.currentStep) {
                            currentFragment.activity.runOnUiThread(new LayoutVisibilityUpdater(currentFragment, ((Marker)activity.layoutModes.get(layoutIndex)).value));
                            break;
                        }
                    }
                    for (int loadIndex = 0; loadIndex < activity.textLoads.size(); ++loadIndex) {
                        if (((Marker)activity.textLoads.get(loadIndex)).step == activity.currentStep) {
                            new TextLoader(activity, ((Marker)activity.textLoads.get(loadIndex)).value).execute(new String[0]);
                            break;
                        }
                    }
                    if (activity.shakeSteps.contains(activity.currentStep)) {
                        currentFragment.getView().startAnimation(AnimationUtils.loadAnimation(activity.instance, R.anim.shake_small));
                    }
                    break;
                }
                break;
            }
            case 7: {
                ((LinearLayout)source).animate().alpha(0.0f).setDuration(1000L).setListener(new ViewAnimListener(this, 2));
                break;
            }
            default: {
                new Handler().postDelayed(new UiStepRunnable(this, 8), 1000L);
                break;
            }
        }
    }

    /**
     * Each step casts source to its own expected type, so a mismatched source fails only when the
     * runnable is run.
     */
    public UiStepRunnable(Object source, int step) {
        this.step = step;
        this.source = source;
    }
}
