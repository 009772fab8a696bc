/*
 * Draws a round swatch for one ColorNumberItem. It paints a disc in the item's color with the
 * color id as text until the item is finished, a progress ring when progress is non-zero or the
 * view is selected, and a check mark while it animates. setProgress picks the text color and image
 * by how dark the color is, and setSelected scales the view. startMarkAnimation grows the check
 * mark along a path over 500 ms and reports its end through MarkDoneCallback. Without an item, the
 * view draws as a plain image button.
 */
package com.syrovio.paint.coloring.View.colornumber;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.appcompat.widget.AppCompatImageButton;

import app.soldetor.ColorNumberItem;

import com.syrovio.paint.coloring.R;

import app.util.DensityUtils;

public class ProgressView extends AppCompatImageButton {
    public static final String TAG = ProgressView.class.getSimpleName();

    public ColorNumberItem progress;
    public int textSize;
    public int textColor;
    public int currentColor;
    public int ringBackColor;
    public int ringProgressColor;
    public int ringStrokeWidth;
    public Paint ringPaint;
    public Paint fillPaint;
    public Paint textPaint;
    public float textBaseline;
    public Paint markPaint;
    public Path animPath;
    public Path markPath;
    public ValueAnimator markAnimator;
    /**
     * Share of the check-mark path that is drawn, from 0 to 1, taken from the mark animator.
     */
    public float markFraction;
    public PathMeasure pathMeasure;
    /**
     * True only between the mark animation's start and end, so onDraw draws the mark only during
     * it.
     */
    public boolean markVisible;
    public boolean selected;

    public ProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(context);
    }

    private void drawCheckMark(Canvas canvas) {
        // Draws the path prefix up to markFraction of its length, so at 0.5 the first half of the
        // stroke shows. animPath is reset each frame so segments do not pile up.
        float stopLen = pathMeasure.getLength() * markFraction;
        animPath.reset();
        pathMeasure.getSegment(0, stopLen, animPath, true);
        canvas.drawPath(animPath, markPaint);
    }

    private void drawNumber(Canvas canvas) {
        if (progress != null) {
            ringStrokeWidth = 0;
            // Uses the width for both sides, so the disc fits a square as wide as the view.
            RectF rect = new RectF(0.0f, 0.0f, getWidth(), getWidth());
            canvas.drawArc(rect, 0, 360, false, fillPaint);
            if (!progress.isFinished())
            {
                String value = String.valueOf(progress.getColorId());
                // The text is center-aligned, so x is the center, and adding textBaseline to the
                // center y centers the glyph box vertically.
                canvas.drawText(value, rect.centerX(), rect.centerY() + textBaseline, textPaint);
            }
        }
    }

    private void drawProgressRing(Canvas canvas) {
        if (progress != null && (progress.getProgress() != 0 || selected)) {
            // Sweeps clockwise from the top (-90 degrees); a progress of 0.25 gives 90 degrees, a
            // quarter ring.
            float angle = 360 * progress.getProgress();
            RectF rect = new RectF(0.0f, 0.0f, getWidth(), getHeight());
            ringPaint.setStyle(Paint.Style.STROKE);
            ringPaint.setColor(ringBackColor);
            canvas.drawCircle(rect.centerX(), rect.centerY(), rect.width() / 2, ringPaint);
            ringPaint.setColor(ringProgressColor);
            canvas.drawArc(rect, -90, angle, false, ringPaint);
        }
    }

    private void initPaints(Context context) {
        // Starts as red, so setColor skips items whose color is exactly red. The defaults set
        // here, white text and the light image, match what isDarkColor picks for red.
        currentColor = Color.RED;
        textColor = Color.WHITE;
        textSize = DensityUtils.dpToPx(context, 21);

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(currentColor);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);

        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float textHeight = fm.bottom - fm.top;
        // With top -20 and bottom 5, the height is 25 and the offset is 12.5 - 5 = 7.5. A baseline
        // 7.5 below center spans the box from center - 12.5 to center + 12.5.
        textBaseline = textHeight / 2 - fm.bottom;

        ringStrokeWidth = DensityUtils.dpToPx(context, 3);
        ringBackColor = Color.parseColor("#e6e6e6");
        ringProgressColor = Color.parseColor("#fe7777");
        ringPaint = new Paint();
        ringPaint.setAntiAlias(true);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(ringStrokeWidth);
        ringPaint.setColor(ringBackColor);

        initMarkPaint();
        setImageResource(R.drawable.ic_right_light);
        setScaleType(ScaleType.CENTER);
    }

    private void initMarkPaint() {
        markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        markPaint.setStyle(Paint.Style.STROKE);
        markPaint.setColor(Color.GREEN);
        markPaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.color_progress_right_mark_stroke_width));
        markPath = new Path();
        animPath = new Path();
    }

    public static boolean isDarkColor(int color){
        // Darkness is one minus weighted brightness over 255. Pure red gives 1 - 0.299 = 0.701,
        // which is dark; a gray of 200 gives about 0.216, which is light.
        double darkness = 1-(0.299*Color.red(color) + 0.587*Color.green(color) + 0.114*Color.blue(color))/255;
        if (darkness >= 0.3){
            return true;
        }else {
           return false;
        }
    }

    private void animateScale(float ratio, boolean animated) {
        if (animated) {
            PropertyValuesHolder vHolderX = PropertyValuesHolder.ofFloat("scaleX", ratio);
            PropertyValuesHolder vHolderY = PropertyValuesHolder.ofFloat("scaleY", ratio);
            ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(this, vHolderX, vHolderY);
            animator.setDuration(200);
            animator.start();
        } else {
            setScaleX(ratio);
            setScaleY(ratio);
        }
    }

    private void setColor(int color) {
        // An unchanged color skips the paint and image updates.
        if (color != currentColor) {
            currentColor = color;
            fillPaint.setColor(color);

            if(isDarkColor(color)){
                textPaint.setColor(Color.WHITE);
                setImageResource(R.drawable.ic_right_light);
            }
            else
            {
                textPaint.setColor(Color.DKGRAY);
                setImageResource(R.drawable.ic_right_dark);
            }
        }
    }

    @Override
    public void setSelected(boolean selected) {
        // Does not call the superclass, so only this flag and the scale change. A repeated call
        // with the same value does nothing.
        if (selected != this.selected) {
            this.selected = selected;
            animateScale(selected ? 1.15f : 1.0f, true);

        }
    }

    public void updateMarkFraction(ValueAnimator animation) {
        markFraction = animation.getAnimatedFraction();
        invalidate();
    }

    public ColorNumberItem getProgress() {
        return progress;
    }

    /**
     * Draws the check mark with an animation and notifies the callback when it ends.
     */
    public void startMarkAnimation(MarkDoneCallback doneCallback) {
        // The path and animator are built once, from the size at the first call. Later calls
        // cancel and restart the same animator, whose listener keeps the first callback.
        if (markAnimator == null) {
            // White mark on dark colors, black on light ones; an item must already be set.
            markPaint.setColor(isDarkColor(progress.getColor()) ? Color.WHITE : Color.BLACK);
            float side = Math.min(getWidth(), getHeight());
            // Points are fractions of the shorter side; for a side of 100, the stroke runs through
            // (30,50), (43,66) and (75,36).
            markPath.moveTo(side * 0.3f, side * 0.5f);
            markPath.lineTo(side * 0.43f, side * 0.66f);
            markPath.lineTo(side * 0.75f, side * 0.36f);

            pathMeasure = new PathMeasure(markPath, false);
            markAnimator = ValueAnimator.ofFloat(0, 1);
            markAnimator.addListener(new MarkAnimatorListener(doneCallback));
            markAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    updateMarkFraction(animation);
                }
            });
            markAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            markAnimator.setDuration(500);
        } else {
            markAnimator.cancel();
        }
        markAnimator.start();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // super.onDraw is skipped here, so the image resource is not drawn while an item is set.
        if (progress != null) {
            drawNumber(canvas);
            drawProgressRing(canvas);
            if (markVisible) drawCheckMark(canvas);
        } else {
            super.onDraw(canvas);
        }
    }

    public void setProgress(ColorNumberItem progress) {
        this.progress = progress;
        // The item must be non-null because its color is read at once.
        setColor(progress.getColor());
        invalidate();
    }

    public interface MarkDoneCallback {
        void onDone();
    }

    public class MarkAnimatorListener implements Animator.AnimatorListener {

        public final MarkDoneCallback doneCallback;

        public MarkAnimatorListener(MarkDoneCallback doneCallback) {
            this.doneCallback = doneCallback;
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Hides the mark before notifying, so the panel's callback runs with the mark already
            // cleared.
            markVisible = false;
            if (doneCallback != null) {
                doneCallback.onDone();
            }
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationStart(Animator animation) {
            markVisible = true;
        }
    }

}
