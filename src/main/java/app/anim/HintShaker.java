/*
 * Runs one delayed ValueAnimator step from 0 to 1 and calls the callback when that step ends on
 * its own. The animator field marks the current step: start replaces it, stop clears it, and the
 * end listener reports only while its own step is still the current one.
 */
package app.anim;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;

import com.syrovio.paint.coloring.View.ViewReward;

/**
 * One timed shake step: after the delay it runs for the duration, then reports its end to the
 * callback. stop() cancels a running step without reporting.
 */
public class HintShaker {
    public int duration, delay;
    public ViewReward.EndCallback callback;
    public ValueAnimator animator;

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public void setCallback(ViewReward.EndCallback callback) {
        this.callback = callback;
    }

    public boolean isRunning() {
        return animator != null && animator.isStarted();
    }

    public void stop() {
        if (animator != null) {
            ValueAnimator running = animator;
            // The field is cleared before cancel because cancel still fires onAnimationEnd; with
            // the field already null, that listener sees another step and does not report.
            animator = null;
            running.cancel();
        }
    }

    public void start() {
        final ValueAnimator step = ValueAnimator.ofFloat(0, 1);
        step.setDuration(duration);
        step.setStartDelay(delay);
        step.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (animator == step) {
                    animator = null;
                    if (callback != null) callback.onAnimEnd();
                }
            }
        });
        animator = step;
        step.start();
    }
}
