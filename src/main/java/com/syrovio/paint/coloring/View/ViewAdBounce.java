/*
 * Draws and animates a floating reward reminder: a filled circle with a progress ring, a lamp
 * bitmap with a fan of rays, a "+N" count and an "AD" label. scheduleAd waits until the remote
 * remind interval has passed since shownAt. AdRetryRunnable then polls the callback until an ad is
 * ready and calls playCycle, which plays a slide-in, a 10 s pulse and a slide-out in sequence.
 * During the pulse the update methods write scale, offsets, ray ends and progress into fields that
 * onDraw reads. A set that ends without a click notifies the callback and, while scheduled is set,
 * queues the next reminder.
 */
package com.syrovio.paint.coloring.View;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

import androidx.annotation.Nullable;

import com.syrovio.paint.coloring.R;

import app.util.EventLogger;
import app.util.RemoteConfigManager;

public class ViewAdBounce extends View implements View.OnClickListener {

    public RectF ringRect;
    public Paint ringPaint, fillPaint, shinePaint, rewardPaint, adPaint;
    public int ringWidth, trackColor, progressColor, progressPercent;
    public int lineBase, lineStart, lineEnd, lineStep, ringSize, lineCount;
    public float shineStrokeWidth, rewardOffset, rewardTextY;
    public int rewardOffsetMax, rewardTextSize, lampOffsetMax, adTextSize;
    public Bitmap lampBitmap;
    public Rect lampSrcRect, lampDstRect;
    public float lampOffset, scaleX, scaleY, adTextY;
    public String adColor;
    public int viewWidth, viewHeight, rewardCount;
    public RectF boundsRect, adRect;
    public Handler handler;
    /**
     * clicked is set by onClick and cleared by resetState; while it is true, the end of the
     * animator set does not reach onCycleEnd. scheduled is true from scheduleAd until stop, and it
     * is what makes each finished cycle schedule the next one.
     */
    public boolean clicked, scheduled;
    /**
     * Millisecond timestamp the remind interval counts from. A value of zero or below (the initial
     * -1, or -1 after a click) makes the next scheduleAd start the interval at its own call time.
     */
    public long shownAt;
    /**
     * isAdReady is polled by AdRetryRunnable, onAdClicked is called from onClick and
     * onCycleFinished from onCycleEnd; each call is skipped while this is null.
     */
    public AdCallback callback; // 观察者模式

    /**
     * Built once by playCycle as show, main and hide in sequence, then reused; stop and
     * cancelAnimator null it, so the next playCycle builds a fresh one.
     */
    public AnimatorSet animatorSet;
    //每个循环开始时静止阶段所占的比例
    public float pulseRatio = (pulseDuration * 1.0F / cycleDuration);
    //静止之后上升阶段与回落阶段各占的比例
    public float fadeRatio = (1 - pulseRatio) / 2;
    //持续时间10秒
    public static long loopDuration = 10000;
    //一个动画循环时间
    public static long cycleDuration = 1400;
    //每个循环开始时静止的时间
    public static long pulseDuration = 350;

    public ViewAdBounce(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    /**
     * initViews, called last, replaces the literal sizes, offsets and rewardCount with resource
     * dimensions and remote config; lineCount, adColor and the state flags keep the values set
     * here.
     */
    public ViewAdBounce(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        shineStrokeWidth = 3.0F;
        lineCount = 10; // 射线条数
        ringWidth = 8;
        progressPercent = 0;
        rewardOffsetMax = 36;
        rewardTextSize = 42;
        lampOffsetMax = 18;
        adTextSize = 42;
        adColor = "#ffaaaaaa";
        rewardCount = 2;
        clicked = false;
        scheduled = false;
        shownAt = -1L;
        // Main-looper handler, so delayed retries and the playCycle they trigger run on the UI
        // thread that owns the view and its animators.
        handler = new Handler(Looper.getMainLooper());
        initViews();
    }

    /**
     * Ends at minus (leftMargin + viewWidth), which puts the view just left of its parent's
     * content edge. It needs MarginLayoutParams; before the view is first measured, the layout
     * width stands in for viewWidth.
     */
    private Animator getHideAnimator() {
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(this, "translationX",
                (float) (-((ViewGroup.MarginLayoutParams) getLayoutParams()).leftMargin - Math.max(viewWidth, getLayoutParams().width)));
        objectAnimator.setDuration(200L);
        // The listener records shownAt when the slide-out finishes.
        objectAnimator.addListener(new ViewAdBounce.HideEndListener());
        return objectAnimator;
    }

    /**
     * Linear 0 to 1 over loopDuration, so fraction × 10000 is the elapsed time in ms; each frame
     * AnimationUpdateListener turns it into ring progress, scale, lift and ray lengths.
     */
    private Animator getMainAnimator() {
        ValueAnimator vaAnim = ValueAnimator.ofFloat(0.0F, 1.0F);
        vaAnim.addUpdateListener(new ViewAdBounce.AnimationUpdateListener());
        vaAnim.setInterpolator(new LinearInterpolator());
        vaAnim.setDuration(loopDuration);
        return vaAnim;
    }

    /**
     * Slides from the off-screen position the hide animator ends at back to translationX 0; the
     * overshoot interpolator carries it briefly past 0 before it settles. Like the hide animator,
     * it needs MarginLayoutParams.
     */
    private Animator getShowAnimator() {
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(this, "translationX", (float) (-((ViewGroup.MarginLayoutParams) getLayoutParams()).leftMargin - Math.max(viewWidth, getLayoutParams().width)), 0.0F);
        objectAnimator.setInterpolator(new OvershootInterpolator());
        objectAnimator.setDuration(200L);
        return objectAnimator;
    }

    //奖励View偏移
    public final void updateLampOffset(float fraction) {
        // cycleFraction is the position inside the current 1400 ms cycle: for fraction 0.5, 5000 %
        // 1400 = 800 and 800 / 1400 ≈ 0.571. Rest (≤ 0.25) keeps both offsets 0. Rise scales them
        // linearly to their maximum at 0.625, and fall brings them back to 0 at the cycle end. For
        // 0.571, percent = (0.571 − 0.25) / 0.375 ≈ 0.857 of the maximum.
        float cycleFraction = (fraction * loopDuration) % (float) cycleDuration / (float) cycleDuration;
        if (cycleFraction <= pulseRatio) {
            rewardOffset = 0.0F;
            lampOffset = 0.0F;
        } else if (cycleFraction <= pulseRatio + fadeRatio) {
            float percent = (cycleFraction - pulseRatio) / fadeRatio;
            rewardOffset = rewardOffsetMax * percent;
            lampOffset = lampOffsetMax * percent;
        } else {
            // Shift to the start of the fall phase, so percent runs from 1 down to 0.
            cycleFraction -= fadeRatio + pulseRatio;
            float percent = 1.0F - cycleFraction / fadeRatio;
            rewardOffset = rewardOffsetMax * percent;
            lampOffset = lampOffsetMax * percent;
        }

    }

    //灯泡的线扩张
    public final void updateShineLines(float fraction) {

        // Uses the same phase split as updateLampOffset. At rest both ends sit at lineBase, which
        // gives zero-length rays. In the rise only lineEnd moves out toward lineBase + lineStep.
        // In the fall lineStart follows it out while lineEnd stays where the rise left it, so each
        // ray grows outward and then shrinks from its inner end.
        float cycleFraction = (fraction * (float) loopDuration) % (float) cycleDuration / (float) cycleDuration;
        if (cycleFraction <= pulseRatio) {
            lineEnd = lineStart = lineBase;
        } else if (cycleFraction <= pulseRatio + fadeRatio) {
            cycleFraction = (cycleFraction - pulseRatio) / fadeRatio;
            lineEnd = lineBase + (int) ((float) lineStep * cycleFraction);
        } else {
            cycleFraction = (cycleFraction - fadeRatio - pulseRatio) / fadeRatio;
            lineStart = lineBase + (int) ((float) lineStep * cycleFraction);
        }

    }

    //Ring View的收缩
    public final void updateRingProgress(float fraction) {
        // progressPercent follows the whole 10 s run (fraction 0.5 gives 50), while the scale
        // follows the 1400 ms cycle. The scale is 1 at rest, falls linearly to 1 − 0.06 = 0.94 at
        // the end of the rise, and returns to 1 at the cycle end. Halfway up, at cycleFraction
        // 0.4375, it is 1 − 0.5 × 0.06 = 0.97.
        progressPercent = (int) (100.0F * fraction);
        float scalePercent = (fraction * (float) loopDuration) % (float) cycleDuration / (float) cycleDuration;
        final float ZOOM_OUT_RANGE = 0.06F;
        if (scalePercent <= pulseRatio) {
            scalePercent = 1.0F;
        } else if (scalePercent <= pulseRatio + fadeRatio) {
            scalePercent = 1.0F - (scalePercent - pulseRatio) * ZOOM_OUT_RANGE / fadeRatio;
        } else {
            scalePercent -= (fadeRatio + pulseRatio);
            scalePercent = 1.0F - (1.0F - scalePercent / fadeRatio) * ZOOM_OUT_RANGE;
        }
        this.scaleX = scalePercent;
        this.scaleY = scalePercent;
    }

    //暂停动画
    public void stop() {
        // scheduled is cleared before cancelling because cancel fires
        // ShowHideListener.onAnimationEnd, and onCycleEnd would otherwise schedule the next
        // reminder. Removing all handler messages also drops a pending AdRetryRunnable.
        this.scheduled = false;
        if (this.animatorSet != null) {
            this.animatorSet.cancel();
            this.animatorSet = null;
        }
        handler.removeCallbacksAndMessages(null);
    }

    //开始动画
    public void scheduleAd() {
        // The delay is shownAt + remind interval (seconds, from remote config) − now, clamped at
        // 0. With a 30 s interval and shownAt 12 s ago, the wait is 18000 ms. Pending messages are
        // removed first, so only one AdRetryRunnable is queued, and each call posts a new one with
        // its retry count at 0.
        scheduled = true;
        if (shownAt <= 0) {
            shownAt = System.currentTimeMillis();
        }
        long timeDiff = shownAt + RemoteConfigManager.getInstance().getRewardRemindInterval() * 1000L - System.currentTimeMillis();
        if (timeDiff < 0) {
            timeDiff = 0L;
        }
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new AdRetryRunnable(), timeDiff);
    }


    /**
     * Each run asks the callback whether an ad is ready; with no callback this counts as not
     * ready. When an ad is ready it plays a cycle and stops re-posting itself; otherwise it
     * re-posts itself with a delay that doubles on each attempt.
     */
    public class AdRetryRunnable implements Runnable {
        public int currentRetryCount = 0; // 当前重试次数

        @Override
        public void run() {
            // 增加重试计数
            currentRetryCount++;
            boolean isAdReady = false;
            if (callback != null) {
                isAdReady = callback.isAdReady();
            }
            if (isAdReady) {
                playCycle();
            } else {
                // 指数退避后重试
                int retryDelay = (int) Math.pow(2, currentRetryCount) * 5000;
                // After the first failed check the wait is 2^1 × 5000 = 10000 ms, then 20000 and
                // 40000. The count lives on this instance, so only a new scheduleAd starts it
                // again from 0.
                handler.postDelayed(this, retryDelay);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Set before end(), because end() fires ShowHideListener.onAnimationEnd, which hides the
        // view and, seeing clicked, skips onCycleEnd; so a click does not queue another reminder.
        clicked = true;
        if (animatorSet != null && animatorSet.isRunning()) {
            animatorSet.end();
        }
        // Reset so the next scheduleAd counts the full interval from when it is called.
        shownAt = -1L;
        if (callback != null) {
            callback.onAdClicked();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // stop cancels the animators and pending retries; clearing the callback and the click
        // listener drops the references this view holds to its owner.
        stop();
        setCallback(null);
        setOnClickListener(null);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // boundsRect is created in onSizeChanged, so nothing is drawn before the first width is
        // known. drawRing scales the canvas without restoring it, so the lamp, the rays and both
        // texts pulse with the ring.
        if (boundsRect != null) {
            drawRing(canvas);
            drawLamp(canvas);
            drawShineLines(canvas);
            drawRewardText(canvas);
            drawAdText(canvas);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Geometry is rebuilt only when the width changes; a change to the height alone keeps the
        // old viewHeight and adRect.
        if (w != oldw) {
            viewWidth = w;
            viewHeight = h;
            // With w 100 and h 120: ringSize 60, lineBase 24, lineStep 10, ring radius 35 around
            // (50, 50), a 55 px lamp square, and adRect from y 90 to 120. The badge sits in the
            // top w × w square, and the "AD" label sits in the strip below 0.9 × width.
            ringSize = (int) ((float) (w < h ? w : h) * 0.6F);
            float size = (float) w;
            boundsRect = new RectF(0.0F, 0.0F, size, size);
            lineBase = ringSize * 2 / 5;
            lineStep = ringSize / 6;
            lineStart = lineBase;
            lineEnd = lineBase;
            float ringRadius = size * 0.7F / 2.0F;
            ringRect = new RectF(boundsRect.centerX() - ringRadius, boundsRect.centerY() - ringRadius,
                    boundsRect.centerX() + ringRadius, boundsRect.centerY() + ringRadius);
            // Decoded again on every width change; only its size is used, for the source rect.
            lampBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_lamp_white);
            lampSrcRect = new Rect(0, 0, lampBitmap.getWidth(), lampBitmap.getHeight());
            int lampSize = (int) (size * 0.55F);
            lampDstRect = new Rect(0, 0, lampSize, lampSize);
            adRect = new RectF(0.0F, (float) viewWidth * 0.9F, (float) viewWidth, (float) viewHeight);
        }
    }

    /**
     * Logs the show event, builds the set on first use, cancels a run in progress and resets the
     * drawn state before starting. resetState hides the view, and
     * ShowHideListener.onAnimationStart makes it visible again.
     */
    public final void playCycle() {
        EventLogger.logEvent("floating_ad_remind", "show");
        if (animatorSet == null) {
            animatorSet = new AnimatorSet();
            animatorSet.playSequentially(getShowAnimator(), getMainAnimator(), getHideAnimator());
            animatorSet.addListener(new ViewAdBounce.ShowHideListener());
        }
        if (animatorSet.isRunning()) {
            // cancel fires ShowHideListener.onAnimationEnd, so unless clicked is set, onCycleEnd
            // also runs here before the restart.
            animatorSet.cancel();
        }
        resetState();
        animatorSet.start();
    }

    /**
     * Returns the pulse fields to their rest-phase values, so the first frames match the start of
     * a cycle.
     */
    public final void resetState() {
        setVisibility(View.GONE);
        clicked = false;
        progressPercent = 0;
        lineEnd = lineBase;
        lineStart = lineBase;
        scaleX = 1.0F;
        scaleY = 1.0F;
        lampOffset = 0.0F;
        rewardOffset = 0.0F;
    }

    /**
     * Reached only from a set end where clicked was false.
     */
    public final void onCycleEnd() {
        if (callback != null) {
            callback.onCycleFinished();
        }
        // 在一次播放结束后自动调度下次广告, 这里是实现循环播放的关键
        if (scheduled) {
            scheduleAd();
        }
    }

    public final void initViews() {
        ringWidth = getResources().getDimensionPixelSize(R.dimen.ad_bounce_view_progress_ring_width);
        trackColor = Color.parseColor("#DDDDDD");
        progressColor = Color.parseColor("#29BD38");
        ringPaint = new Paint();
        ringPaint.setAntiAlias(true);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth((float) ringWidth);
        ringPaint.setColor(progressColor);
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(Color.parseColor("#FCC15C"));
        shineStrokeWidth = (float) getResources().getDimensionPixelSize(R.dimen.ad_bounce_view_shine_line_paint_stroke_width);
        shinePaint = new Paint();
        shinePaint.setColor(Color.YELLOW);
        shinePaint.setStyle(Paint.Style.STROKE);
        shinePaint.setAntiAlias(true);
        shinePaint.setStrokeWidth(shineStrokeWidth);
        rewardTextSize = getResources().getDimensionPixelSize(R.dimen.ad_bounce_view_reward_count_text_size);
        rewardOffsetMax = getResources().getDimensionPixelSize(R.dimen.ad_bounce_view_reward_count_translation_y_max);
        rewardPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rewardPaint.setColor(Color.BLACK);
        rewardPaint.setTextAlign(Paint.Align.CENTER);
        rewardPaint.setTextSize((float) rewardTextSize);
        Paint.FontMetrics fm = rewardPaint.getFontMetrics();
        // (bottom − top) / 2 − bottom moves the baseline so the font box is centred on the y given
        // to drawText; the extra −10 lifts the reward count 10 px above the badge centre. adTextY
        // below uses the same formula without the lift.
        rewardTextY = (fm.bottom - fm.top) / 2.0F - fm.bottom - 10.0F;
        lampOffsetMax = getResources().getDimensionPixelSize(R.dimen.ad_bounce_view_lamp_translation_y_max);
        adTextSize = getResources().getDimensionPixelSize(R.dimen.ad_bounce_view_ad_text_size);
        adPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        adPaint.setColor(Color.parseColor(adColor));
        adPaint.setTextAlign(Paint.Align.CENTER);
        adPaint.setTextSize((float) adTextSize);
        fm = adPaint.getFontMetrics();
        adTextY = (fm.bottom - fm.top) / 2.0F - fm.bottom;
        // Starts hidden; only a running animator set makes it visible.
        setVisibility(View.GONE);
        setOnClickListener(this);
        // Read once here, so the "+N" text keeps this value for the life of the view.
        rewardCount = RemoteConfigManager.getInstance().getRewardHintsCount();
    }

    /**
     * 设置广告回调
     */
    public void setCallback(AdCallback callback) {
        this.callback = callback;
    }

    public final void drawShineLines(Canvas canvas) {
        canvas.save();
        // Rays lie along the +x axis from lineStart to lineEnd, around the lamp centre raised by
        // lampOffset, and the canvas turns −20° after each one. Ten rays cover 0° to −180°, the
        // upper half of the circle.
        canvas.translate(boundsRect.centerX(), boundsRect.centerY() - lampOffset);
        int i = 0;
        while (i < lineCount) {
            canvas.drawLine((float) lineStart, 0.0F, (float) lineEnd, 0.0F, shinePaint);
            canvas.rotate(-20);
            i++;
        }
        canvas.restore();
    }

    /**
     * Draws "+rewardCount" centred horizontally; rewardOffset lifts it as the pulse rises.
     */
    public final void drawRewardText(Canvas canvas) {
        //画幸运币数量的偏移量
        canvas.drawText("+" + rewardCount, boundsRect.centerX(), boundsRect.centerY() + rewardTextY - rewardOffset, rewardPaint);
    }

    public final void drawRing(Canvas canvas) {
        canvas.scale(scaleX, scaleY, boundsRect.centerX(), boundsRect.centerY());
        canvas.drawCircle(boundsRect.centerX(), boundsRect.centerY(), ringRect.width() / 2.0F, fillPaint);
        ringPaint.setColor(progressColor);
        // A full circle in progressColor is drawn first. An arc in trackColor then covers it
        // clockwise from 12 o'clock as progressPercent grows: 25 gives 25 × 360 / 100 = 90°.
        canvas.drawArc(ringRect, 0.0F, 360.0F, false, ringPaint);
        ringPaint.setColor(trackColor);
        canvas.drawArc(ringRect, -90.0F, (float) (progressPercent * 360 / 100), false, ringPaint);
    }

    public final void drawLamp(Canvas canvas) {
        canvas.save();
        // Centres the lampDstRect square on the badge centre and raises it by lampOffset; width /
        // 2 and height / 2 are integer divisions.
        canvas.translate(boundsRect.centerX() - (float) (lampDstRect.width() / 2),
                boundsRect.centerY() - (float) (lampDstRect.height() / 2) - lampOffset);
        canvas.drawBitmap(lampBitmap, lampSrcRect, lampDstRect, null);
        canvas.restore();
    }

    public final void drawAdText(Canvas canvas) {
        canvas.drawText("AD", adRect.centerX(), adRect.centerY() + adTextY, adPaint);
    }

    /**
     * Unlike stop, this leaves scheduled and the handler queue alone. cancel still fires
     * ShowHideListener.onAnimationEnd, so while scheduled is set the next reminder is still
     * queued.
     */
    public final void cancelAnimator() {
        if (this.animatorSet != null) {
            this.animatorSet.cancel();
        }
        this.animatorSet = null;
    }

    public class AnimationUpdateListener implements ValueAnimator.AnimatorUpdateListener {

        public void onAnimationUpdate(ValueAnimator animation) {
            // The same fraction drives all three update methods; invalidate then makes onDraw use
            // the new values.
            float fraction = animation.getAnimatedFraction();
            updateRingProgress(fraction);
            updateLampOffset(fraction);
            updateShineLines(fraction);
            invalidate();
        }
    }

    public class ShowHideListener extends AnimatorListenerAdapter {

        /**
         * Runs when the whole show/main/hide set finishes, is cancelled, or is ended by a click;
         * clicked decides whether onCycleEnd follows.
         */
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            setVisibility(View.GONE);
            if (!clicked) {
                onCycleEnd();
            }
        }

        public void onAnimationStart(Animator animation) {
            super.onAnimationStart(animation);
            setVisibility(View.VISIBLE);
        }
    }

    public class HideEndListener extends AnimatorListenerAdapter {

        public void onAnimationEnd(Animator animation) {
            // The slide-out is done, and the next remind interval is measured from this time.
            shownAt = System.currentTimeMillis();
            super.onAnimationEnd(animation);
        }
    }

    /**
     * 广告回调接口
     */
    public interface AdCallback {
        /**
         * 一轮播放循环结束
         */
        void onCycleFinished();

        /**
         * 广告是否准备就绪
         */
        boolean isAdReady();

        /**
         * 广告被点击
         */
        void onAdClicked();
    }
}
