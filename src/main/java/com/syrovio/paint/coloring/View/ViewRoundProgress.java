/*
 * Draws a horizontal progress bar: a background colour, a left-aligned fill proportional to
 * progress, and either a centred "N%" label or, at 100 with a check icon attribute set, a centred
 * check bitmap. Layout attributes set the corner radius, which corners are rounded (a bit mask),
 * the colours, the text size and the starting progress. onSizeChanged builds a rounded clip path
 * that onDraw applies before painting. setProgress redraws only when the value changes.
 */
package com.syrovio.paint.coloring.View;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.syrovio.paint.coloring.R;

public class ViewRoundProgress extends View {

    public static final String TAG = ViewRoundProgress.class.getSimpleName();
    public Path clipPath;
    public Paint fillPaint, textPaint, strokePaint;
    public RectF progressRect;
    public int cornerRadius, textSize, checkIconRes, cornerMask;
    public int backgroundColor;
    public int progressColor;
    public int progress;

    /**
     * Bit i selects the i-th corner in the radii order of Path.addRoundRect: top-left, top-right,
     * bottom-right, bottom-left. A mask of 3 rounds only the top two corners.
     */
    public static final int[] CORNER_FLAGS = {
            1,
            1 << 1,
            1 << 2,
            1 << 3
    };

    public ViewRoundProgress(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public ViewRoundProgress(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        backgroundColor = Color.GRAY;
        progressColor = Color.GREEN;
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ViewRoundProgress);
        cornerRadius = ta.getDimensionPixelSize(R.styleable.ViewRoundProgress_rp_corner_radius, 0);
        // The fallback 13 is in pixels, since getDimensionPixelSize returns pixels.
        textSize = ta.getDimensionPixelSize(R.styleable.ViewRoundProgress_rp_text_size, 13);
        cornerMask = ta.getInt(R.styleable.ViewRoundProgress_rp_which_corners, 0);
        backgroundColor = ta.getColor(R.styleable.ViewRoundProgress_rp_background_color, Color.GRAY);
        progressColor = ta.getColor(R.styleable.ViewRoundProgress_rp_fill_color, Color.GREEN);
        progress = ta.getInt(R.styleable.ViewRoundProgress_rp_progress, 0);
        checkIconRes = ta.getResourceId(R.styleable.ViewRoundProgress_rp_check_icon, 0);
        ta.recycle();
        initPaints();
    }

    public final void updateClipPath() {
        if (clipPath == null) {
            clipPath = new Path();
        }
        // Rewinding first means the path stays empty when the radius is below 1 or no corner is
        // selected, and onDraw then skips clipping. Unselected corners keep radius 0 and stay
        // square.
        clipPath.rewind();
        if ((double) cornerRadius >= 1.0D && cornerMask != 0) {
            float[] radii = new float[8];

            for (int i = 0; i < 4; ++i) {
                if (hasCorner(CORNER_FLAGS[i])) {
                    radii[i * 2] = (float) cornerRadius;
                    radii[i * 2 + 1] = (float) cornerRadius;
                }
            }

            RectF rect = new RectF(0.0F, 0.0F, (float) getWidth(), (float) getHeight());
            clipPath.addRoundRect(rect, radii, Path.Direction.CW);
        }
    }

    public final boolean hasCorner(int corner) {
        // True only if every bit of corner is set in cornerMask.
        return (cornerMask & corner) == corner;
    }

    public final void initPaints() {
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize((float) textSize);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStrokeWidth(6F);
    }

    public final void drawProgress(Canvas canvas) {
        // Progress 0 draws nothing over the background, and 1 to 4 draw a 5% bar so some fill
        // shows. The bar width uses integer math: width 200 at progress 3 gives 200 × 5 / 100 = 10
        // px.
        if (progress != 0) {
            // 显示最小进度为5
            int showProgress = progress;
            if (progress < 5) {
                showProgress = 5;
            }

            progressRect = new RectF(0.0F, 0.0F, (float) (this.getWidth() * showProgress / 100), (float) this.getHeight());
            fillPaint.setColor(progressColor);
            canvas.drawRect(progressRect, fillPaint);
            // The check bitmap is sized to 75% of the shorter side and centred: for a 200 × 40
            // view it is a 30 px square at (85, 5). checkIconRes only enables this branch; the
            // drawn bitmap is always ic_check_white.
            if (progress == 100 && checkIconRes > 0) {
                //显示完成图
                Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_check_white);
                Rect iconSubRect = new Rect(0, 0, icon.getWidth(), icon.getHeight());
                int minSize = (int) ((float) Math.min(getHeight(), getWidth()) * (1 - 0.25F));
                int checkRadius = minSize / 2;
                int startX = this.getWidth() / 2 - checkRadius;
                int startY = this.getHeight() / 2 - checkRadius;
                RectF iconTargetRect = new RectF(startX, startY, startX + minSize, startY + minSize);
                Paint checkPaint = new Paint();
                canvas.drawBitmap(icon, iconSubRect, iconTargetRect, checkPaint);
            } else if (progress > 0) {
                String text = String.format("%d%%", progress);
                // ascent is negative, so subtracting half of descent + ascent moves the baseline
                // down just enough to centre the glyphs vertically.
                int textY = (int) ((float) (canvas.getHeight() / 2) - (textPaint.descent() + textPaint.ascent()) / 2.0F);
                canvas.drawText(text, canvas.getWidth() / 2, textY, textPaint);
            }
        }

    }

    @Override
    public void onDraw(Canvas canvas) {
        if (!clipPath.isEmpty()) {
            canvas.clipPath(clipPath);
        }

        // The background fills only the clipped area, so the rounded corners show the parent
        // behind them.
        canvas.drawColor(backgroundColor);
        super.onDraw(canvas);
        // 空路径会把裁剪区域清空，导致进度不可见
        if (!clipPath.isEmpty()) {
            canvas.clipPath(clipPath);
        }
        drawProgress(canvas);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The clip rectangle is the full view size, so the path is rebuilt on every size change.
        updateClipPath();
    }

    public void setProgress(int newProgress) {
        // Unchanged values do no work; values above 100 are stored as 100, and any change triggers
        // a redraw.
        if (progress != newProgress) {

            if (newProgress > 100) {
                progress = 100;
            } else {
                this.progress = newProgress;
            }
            invalidate();

        }
    }

}
