/*
 * Draws one bottom-bar tab whose selected look is cross-faded by animation, using a selected icon,
 * an unselected icon, a title and a highlight background from an inflated layout. bind sets the
 * icon and title resources. setCheck acts only when the state changes, choosing the show or hide
 * animation and a title color. Both animator sets are built on first use and reused afterwards.
 */
package com.syrovio.paint.coloring.View;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.syrovio.paint.coloring.R;

public class CustomViewBottomNavigationItem extends ConstraintLayout {
    public static final String TAG = CustomViewBottomNavigationItem.class.getSimpleName();

    /**
     * Starts false, so setCheck(false) on a new item does nothing and the first state change can
     * only come from setCheck(true).
     */
    public boolean checked;

    public AppCompatImageView onIcon;
    public AppCompatImageView offIcon;
    public TextView titleView;

    public View selectedBg;

    public AnimatorSet showAnimator;
    public AnimatorSet hideAnimator;

    public CustomViewBottomNavigationItem(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public CustomViewBottomNavigationItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Runs over 200 ms: the selected icon grows from zero scale and fades in from zero. The
     * unselected icon and the background animate from their current alpha to 0 and 1. The
     * background is made visible only when the set is first built, so after a later hide it stays
     * visible with alpha 0.
     */
    private void playShowAnimation() {
        if (showAnimator == null) {
            showAnimator = new AnimatorSet();

            selectedBg.setVisibility(VISIBLE);
            ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(onIcon, View.SCALE_X, 0, 1.0f);
            ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(onIcon, View.SCALE_Y, 0, 1.0f);
            ObjectAnimator onIconAlphaAnim = ObjectAnimator.ofFloat(onIcon, View.ALPHA, 0, 1.0f);
            ObjectAnimator offIconAlphaAnim = ObjectAnimator.ofFloat(offIcon, View.ALPHA, 0);
            ObjectAnimator bgAlphaAnim = ObjectAnimator.ofFloat(selectedBg, View.ALPHA, 1.0f);
            showAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            showAnimator.setDuration(200);
            showAnimator.playTogether(scaleXAnim, scaleYAnim, onIconAlphaAnim, offIconAlphaAnim, bgAlphaAnim);
        }
        showAnimator.start();
    }

    private void playHideAnimation() {

        // Lasts 100 ms, half as long as the show, and gives each animator only a target value, so
        // each property animates from wherever it currently is. A hide can therefore start
        // smoothly from a partly played show.
        if (hideAnimator == null) {
            hideAnimator = new AnimatorSet();

            ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(onIcon, View.SCALE_X, 0);
            ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(onIcon, View.SCALE_Y, 0);
            ObjectAnimator onIconAlphaAnim = ObjectAnimator.ofFloat(onIcon, View.ALPHA, 0);
            ObjectAnimator offIconAlphaAnim = ObjectAnimator.ofFloat(offIcon, View.ALPHA, 1.0f);
            ObjectAnimator bgAlphaAnim = ObjectAnimator.ofFloat(selectedBg, View.ALPHA, 0);
            hideAnimator.setDuration(100);
            hideAnimator.playTogether(scaleXAnim, scaleYAnim, onIconAlphaAnim, offIconAlphaAnim, bgAlphaAnim);
        }
        // A show still running would outlast this shorter hide and light the item again.
        if (showAnimator != null) showAnimator.cancel();
        hideAnimator.start();
    }

    private void initView() {
        LayoutInflater.from(getContext())
                .inflate(R.layout.view_bottom_navi_item, this);

        selectedBg = findViewById(R.id.bg_nav_selected_iv);
        onIcon = findViewById(R.id.nav_on_icon_iv);
        offIcon = findViewById(R.id.nav_icon_off_iv);
        titleView = findViewById(R.id.nav_item_title_tv);
    }

    public void setCheck(boolean check) {
        // Guarding on a change keeps a repeated selection of the same tab from replaying its
        // animation or resetting its title color.
        if (checked != check) {
            checked = check;
            if (check) {
                playShowAnimation();
                titleView.setTextColor(Color.parseColor("#fd5751"));
            } else {
                playHideAnimation();
                titleView.setTextColor(Color.parseColor("#015253"));
            }
        }
    }

    public void bind(int onIconRes, int offIconRes, int titleStringRes) {
        onIcon.setImageResource(onIconRes);
        offIcon.setImageResource(offIconRes);
        titleView.setText(titleStringRes);
    }
}
