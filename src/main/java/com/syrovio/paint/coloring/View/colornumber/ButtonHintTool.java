package com.syrovio.paint.coloring.View.colornumber;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.syrovio.paint.coloring.R;
import com.syrovio.paint.coloring.View.ViewReward;

import app.util.AppPrefs;
import app.anim.HintShaker;

/**
 * Custom view for the Hint button.
 * Shows the Hint button together with the text of the current hint count.
 * hintCountTv: TextView for the current hint count.
 * hintCount: the current hint count.
 * doneListener: notified when the animation has ended.
 * hintShaker: runs the shake effect of the Hint button.
 */
public class ButtonHintTool extends ConstraintLayout implements ViewReward.EndCallback {
    public static final String TAG = ButtonHintTool.class.getSimpleName();
    public OnRewardAnimDoneListener doneListener;
    public TextView hintCountTv;
    public int hintCount;
    public HintShaker hintShaker;

    public ButtonHintTool(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public ButtonHintTool(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        View view = inflate(getContext(), R.layout.view_hint_tool, this);
        hintCountTv = view.findViewById(R.id.hint_count_tv);
        hintShaker = new HintShaker();
        // The shake lasts 100 ms with no delay and reports its end to onAnimEnd of this view.
        hintShaker.setDuration(100);
        hintShaker.setCallback(this);
        hintShaker.setDelay(0);
    }

    /**
     * Pulse animation: scales the button down and up, then reverses once.
     */
    private void playShakeAnim() {
        // Keyframes go 1 → 0.9 → 1 → 1.2 → 1 over 500 ms. REVERSE with one repeat plays them
        // backwards once more, so the pulse takes about 1000 ms and doneListener fires only after
        // both passes.
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("ScaleX", 1.0F, 0.9F, 1.0F, 1.2F, 1.0F);
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("ScaleY", 1, 0.9f, 1, 1.2F, 1);
        ObjectAnimator shakeAnimation = ObjectAnimator.ofPropertyValuesHolder(this, scaleX, scaleY);
        shakeAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        shakeAnimation.setRepeatMode(ValueAnimator.REVERSE);
        shakeAnimation.setRepeatCount(1);
        shakeAnimation.addListener(new RewardAnimEndListener());
        shakeAnimation.setDuration(500);
        shakeAnimation.start();
    }

    /**
     * Stops a running shake before starting again, so each call begins a fresh shake.
     */
    public void consumeHint() {
        if (hintShaker.isRunning()) {
            hintShaker.stop();
        }
        hintShaker.start();
    }

    /**
     * Reads the current hint count and shows it.
     */
    public void updateHintText() {
        int localNum = AppPrefs.getColorNumberRemindNumber(getContext());
        Log.e("MY_HINT", "updateHintText AppPrefs.getColorNumberRemindNumber = " + localNum);
        hintCount = localNum;
        // Any count below 1, negative included, shows "FREE" instead of a number.
        if (hintCount < 1) {
            // show FREE when no hints are left
            hintCountTv.setText("FREE");
            Log.e("MY_HINT", "Hint zero = " + localNum);
        } else {
            hintCountTv.setText(hintCount + "");
            Log.e("MY_HINT", "updateHintText TextView nHintCountTv = " + hintCount);
        }
    }

    /**
     * The pulse is chained to the end of the shake, so a consumed hint always plays both in
     * sequence.
     */
    @Override
    public void onAnimEnd() {
        playShakeAnim();
    }

    public void setOnRewardAnimDoneListener(OnRewardAnimDoneListener l) {
        this.doneListener = l;
    }

    public interface OnRewardAnimDoneListener {
        void onDone();
    }

    public class RewardAnimEndListener extends AnimatorListenerAdapter {
        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            if (doneListener != null) {
                doneListener.onDone();
            }
        }
    }

}
