/*
 * Draws the children first, then a gradient band whose horizontal position follows an endless
 * 0-to-1 animator. The update listener stores the progress, reports it to the callback and
 * invalidates the view. The end listener resets the progress so that the band disappears.
 */
package com.syrovio.paint.coloring.View.shimmer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import shimmer.ShimmerCallback;

/**
 * Draws a light band that sweeps across its children once a second, from startShimmer until
 * stopShimmer.
 */
public class ShimmerFrameLayout extends FrameLayout {
    private final Paint bandPaint = new Paint();
    private ValueAnimator animator;
    private ShimmerCallback callback;
    /**
     * A negative value means no band; dispatchDraw skips drawing while it is below 0.
     */
    private float progress = -1f;

    public ShimmerFrameLayout(Context context) {
        this(context, null);
    }

    public ShimmerFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Clears the will-not-draw flag so that the layout takes part in drawing.
        setWillNotDraw(false);
    }

    public void setShimmerCallback(ShimmerCallback callback) {
        this.callback = callback;
    }

    public void startShimmer() {
        // A start call while the animation is running is ignored, so listeners are never doubled
        // on one animator.
        if (animator != null && animator.isStarted()) {
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(1000);
        // With endless repeats, onAnimationEnd fires only after cancel, which stopShimmer calls.
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(animation -> {
            progress = (float) animation.getAnimatedValue();
            if (callback != null) {
                callback.onShimmerProgress(progress);
            }
            invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (callback != null) {
                    callback.onShimmerStart();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                progress = -1f;
                invalidate();
                if (callback != null) {
                    callback.onShimmerEnd();
                }
            }
        });
        animator.start();
    }

    public void stopShimmer() {
        if (animator != null) {
            animator.cancel();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (progress < 0f || getWidth() == 0) {
            return;
        }
        float band = getWidth() / 3f;
        // The band travels from one band-width beyond the left edge to the right edge: a width of
        // 300 gives a band of 100, with left at -100 at progress 0, 100 at 0.5 and 300 at 1.
        float left = -band + (getWidth() + band) * progress;
        // The gradient is rebuilt on each frame because its coordinates follow the band.
        bandPaint.setShader(new LinearGradient(left, 0, left + band, 0,
                new int[]{0x00FFFFFF, 0x88FFFFFF, 0x00FFFFFF}, null, Shader.TileMode.CLAMP));
        canvas.drawRect(left, 0, left + band, getHeight(), bandPaint);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the endless animator when the view leaves the window, so it no longer invalidates
        // a detached view.
        stopShimmer();
        super.onDetachedFromWindow();
    }
}
