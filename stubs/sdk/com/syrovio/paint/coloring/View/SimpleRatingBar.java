// Stand-in for the SimpleRatingBar library view (not served by any registry), under the package
// the app imports it from: same member names, five whole stars, no styleable attributes.
package com.syrovio.paint.coloring.View;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

/** Keeps a rating from 0 to 5; a touch sets it from the x position and tells the listener. */
public class SimpleRatingBar extends View {

    public interface OnRatingBarChangeListener {
        void onRatingChanged(SimpleRatingBar simpleRatingBar, float rating, boolean fromUser);
    }

    private static final int NUMBER_OF_STARS = 5;
    private static final int STAR_SIZE_DP = 32;

    private float rating;
    private OnRatingBarChangeListener listener;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path star = new Path();

    public SimpleRatingBar(Context context) {
        this(context, null);
    }

    public SimpleRatingBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleRatingBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        fillPaint.setColor(Color.parseColor("#FFC107"));
        borderPaint.setColor(Color.parseColor("#FFA000"));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        setRating(rating, false);
    }

    private void setRating(float newRating, boolean fromUser) {
        rating = Math.max(0f, Math.min(NUMBER_OF_STARS, newRating));
        invalidate();
        if (listener != null) listener.onRatingChanged(this, rating, fromUser);
    }

    public void setOnRatingBarChangeListener(OnRatingBarChangeListener listener) {
        this.listener = listener;
    }

    public RatingAnimationBuilder getAnimationBuilder() {
        return new RatingAnimationBuilder();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getWidth() == 0) return false;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE
                || action == MotionEvent.ACTION_UP) {
            // Whole stars: a touch anywhere on the n-th star gives rating n.
            float stars = (float) Math.ceil(event.getX() / getWidth() * NUMBER_OF_STARS);
            // The library rounds to its configurable step size, which may be a fraction; here the
            // step is always one star.
            if (stars != rating) setRating(stars, true);
            if (action == MotionEvent.ACTION_UP) performClick();
            return true;
        }
        return action == MotionEvent.ACTION_CANCEL;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = Math.round(STAR_SIZE_DP * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size * NUMBER_OF_STARS + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(size + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = (float) getWidth() / NUMBER_OF_STARS;
        float radius = Math.min(cell, getHeight()) / 2f - borderPaint.getStrokeWidth();
        if (radius <= 0) return;
        for (int i = 0; i < NUMBER_OF_STARS; i++) {
            float cx = cell * i + cell / 2f;
            buildStar(cx, getHeight() / 2f, radius);
            float filled = Math.max(0f, Math.min(1f, rating - i));
            if (filled > 0f) {
                canvas.save();
                canvas.clipRect(cx - radius, 0, cx - radius + 2 * radius * filled, getHeight());
                canvas.drawPath(star, fillPaint);
                canvas.restore();
            }
            canvas.drawPath(star, borderPaint);
        }
    }

    private void buildStar(float cx, float cy, float radius) {
        star.reset();
        for (int p = 0; p < 10; p++) {
            double angle = Math.PI / 5 * p - Math.PI / 2;
            float r = p % 2 == 0 ? radius : radius * 0.45f;
            float x = cx + (float) (r * Math.cos(angle));
            float y = cy + (float) (r * Math.sin(angle));
            if (p == 0) star.moveTo(x, y);
            else star.lineTo(x, y);
        }
        star.close();
    }

    /**
     * Animates the rating from 0 up to five stars and, on each repeat, back again (reverse mode),
     * so with one repeat it ends empty for the user to choose.
     */
    public class RatingAnimationBuilder {
        private long duration = 2000L;
        private int repeatCount = 1;
        private Interpolator interpolator = new LinearInterpolator();

        public RatingAnimationBuilder setDuration(long duration) {
            this.duration = duration;
            return this;
        }

        public RatingAnimationBuilder setRepeatCount(int repeatCount) {
            this.repeatCount = repeatCount;
            return this;
        }

        public RatingAnimationBuilder setInterpolator(Interpolator interpolator) {
            this.interpolator = interpolator;
            return this;
        }

        public void start() {
            // Always runs to five stars; the library's builder can also set the rating target.
            ValueAnimator animator = ValueAnimator.ofFloat(0f, NUMBER_OF_STARS);
            animator.setDuration(duration);
            animator.setRepeatCount(repeatCount);
            animator.setRepeatMode(ValueAnimator.REVERSE);
            animator.setInterpolator(interpolator);
            animator.addUpdateListener(a -> setRating((Float) a.getAnimatedValue()));
            animator.start();
        }
    }
}
