/*
 * A FrameLayout card that is measured with its width spec in both directions, and that scales
 * itself down on touch and back on release or cancel through ViewPropertyAnimator, while click
 * handling stays with the superclass.
 */
package com.syrovio.paint.coloring.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class ViewAnimCard extends FrameLayout {
    public static final String TAG = ViewAnimCard.class.getSimpleName();
    public float pressedScale;
    public long animDuration;

    public ViewAnimCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        pressedScale = 0.95F;
        animDuration = 150L;

    }

    public ViewAnimCard(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is measured under the same spec as width, so an exact width yields an equal
        // height and the card comes out square.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // On ACTION_DOWN, ACTION_UP and ACTION_CANCEL: the card shrinks to 95% on
        // press and restores on release or cancel; super still handles clicks.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.animate().scaleX(this.pressedScale).scaleY(this.pressedScale).setDuration(this.animDuration);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                this.animate().scaleX(1.0F).scaleY(1.0F).setDuration(this.animDuration);
                break;
            default:
                break;
        }

        return super.onTouchEvent(event);
    }
}
