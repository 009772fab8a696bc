/*
 * Shows a "+N" reward button that pops in and then flies toward a destination view. showReward
 * sets the count from remote config and plays a delayed scale-down fade-in; when that ends, the
 * start and destination window positions are cached once. 200 ms after the show set ends, the
 * button either flies into the destination while shrinking and fading, or, with no destination,
 * shrinks and fades where it stands. After a flight the view is reset to GONE and the end callback
 * runs.
 */
package com.syrovio.paint.coloring.View;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;

import app.util.RemoteConfigManager;

public class ViewReward extends AppCompatButton {
    public static final String TAG = ViewReward.class.getSimpleName();
    public int[] startLocation;
    public View destView;
    public int[] destLocation;
    public long showDuration;
    public long flyDuration;
    public AnimatorSet flyOutSet;
    public AnimatorSet showSet;
    public EndCallback endCallback;

    public ViewReward(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public ViewReward(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        showDuration = 500L;
        flyDuration = 600L;
    }

    /**
     * The set, its 200 ms delay and its listener are built on first use and reused, so later calls
     * replay the same animator.
     */
    private void playShowAnim() {
        if (showSet == null) {
            showSet = new AnimatorSet();
            showSet.setStartDelay(200L);
            showSet.play(getShowAnim());
            showSet.addListener(new PostShowListener());
        }
        showSet.start();
    }


    /**
     * A 100 ms nudge of half the width to the right and half the height up, played just before the
     * flight.
     */
    private ValueAnimator getHidePrepareAnim() {
        ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(this,
                PropertyValuesHolder.ofFloat("TranslationX", 0.0F, (float) (this.getWidth() / 2)),
                PropertyValuesHolder.ofFloat("TranslationY", 1.0F, (float) (-this.getHeight() / 2)));
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(100L);
        return anim;
    }

    private ValueAnimator getShowAnim() {
        ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(this, PropertyValuesHolder.ofFloat("ScaleX", 2.0F, 1.0F),
                PropertyValuesHolder.ofFloat("ScaleY", 2.0F, 1.0F), PropertyValuesHolder.ofFloat("Alpha", 0.2F, 1.0F));
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(showDuration);
        anim.addListener(new ShowStartListener());
        return anim;
    }

    /**
     * Scale and alpha get start and end values, but the translations get only an end value, so the
     * flight starts from wherever the view currently is, such as after the nudge.
     */
    public ValueAnimator createFlyAnim(float translationX, float translationY) {
        ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(this,
                PropertyValuesHolder.ofFloat("ScaleX", 1.0F, 0.1F), PropertyValuesHolder.ofFloat("ScaleY", 1.0F, 0.1F),
                PropertyValuesHolder.ofFloat("TranslationX", translationX), PropertyValuesHolder.ofFloat("TranslationY", translationY),
                PropertyValuesHolder.ofFloat("Alpha", 1.0F, 0.0F));
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.setDuration(flyDuration);
        return anim;
    }

    /**
     * Positions are captured only on the first call; later calls keep the cached values. The
     * destination x is moved left by half the destination's width, and y is its top edge in window
     * coordinates.
     */
    public void cacheLocations() {

        if (startLocation == null) {
            startLocation = new int[2];
            this.getLocationInWindow(startLocation);
            if (destView != null) {
                destLocation = new int[2];
                destView.getLocationInWindow(destLocation);
                destLocation[0] -= destView.getWidth() / 2;
            }
        }
    }

    public void resetState() {
        this.setVisibility(View.GONE);
        this.setTranslationX(0.0F);
        this.setTranslationY(0.0F);
        this.setScaleX(1.0F);
        this.setScaleY(1.0F);
    }

    public void showReward() {
        this.setText("+" + RemoteConfigManager.getInstance().getRewardHintsCount());
        playShowAnim();
    }

    public void flyToDestination() {

        if (flyOutSet == null) {
            flyOutSet = new AnimatorSet();
            // Listeners run in the order they were added, so resetState runs before FlyEndListener
            // reports the end.
            flyOutSet.addListener(new ResetEndListener());
            // Offsets are the window-coordinate difference: a start at (300, 800) and a
            // destination at (40, 60) give −260 and −740. They are fixed when the set is first
            // built, and both locations must already be cached.
            flyOutSet.playSequentially(this.getHidePrepareAnim(), createFlyAnim(destLocation[0] - startLocation[0], destLocation[1] - startLocation[1]));
            flyOutSet.addListener(new FlyEndListener());
        }

        flyOutSet.start();
    }

    public void setDestView(View destView) {
        this.destView = destView;
    }

    public void setOnAnimEndCallback(EndCallback callback) {
        endCallback = callback;
    }


    public class ShowStartListener extends AnimatorListenerAdapter {
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            cacheLocations();
        }

        public void onAnimationStart(Animator animation) {
            super.onAnimationStart(animation);
            setVisibility(View.VISIBLE);
        }
    }

    public class ResetEndListener extends AnimatorListenerAdapter {

        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            resetState();
        }
    }

    public class FlyEndListener extends AnimatorListenerAdapter {
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            if (endCallback != null) {
                endCallback.onAnimEnd();
            }
        }
    }

    public class PostShowListener extends AnimatorListenerAdapter {

        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            Runnable runnable;
            // destLocation is filled only if destView was set when cacheLocations ran, so the
            // flight needs a destination that existed before the first show ended.
            if (destView != null && destLocation != null) {
                runnable = new FlyOutRunnable();
            } else {
                runnable = new FlyStartRunnable();
            }
            postDelayed(runnable, 200L);
        }

        public class FlyOutRunnable implements Runnable {
            public void run() {
                flyToDestination();
            }
        }

        public class FlyStartRunnable implements Runnable {
            public void run() {
                // The target translation is 0, so the button only shrinks and fades in place.
                createFlyAnim(0.0F, 0.0F).start();
            }
        }
    }
    public interface EndCallback {
        void onAnimEnd();
    }
}
