/*
 * Draws a round swatch filled with a tiled pattern bitmap, with a ring around it when selected.
 * setHintPattern stores the pattern, shows its bitmap as the button image and builds a repeating
 * shader for patternPaint. onMeasure records the size, and onDraw paints a border circle and then
 * the inset pattern circle over the normal button drawing.
 */
package com.syrovio.paint.coloring.View;

import android.content.Context;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

import com.syrovio.paint.coloring.R;

import map.markers.MarkerStyle;

public class HintViewPattern extends AppCompatImageButton {
    public Paint patternPaint;
    public Paint borderPaint;
    public int width = 0;
    public int height = 0;
    public int inset = 6;
    /**
     * Kept apart from the framework's selected state: isSelected and setSelected read and write
     * only this field, and setSelected also triggers a redraw.
     */
    public boolean selected = false;

    public MarkerStyle hintPattern;

    public HintViewPattern(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setBackground(null);
        patternPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    public MarkerStyle getHintPattern() {
        return hintPattern;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Don't draw until we've been measured so we have a width to work with
        if (width == 0 || height == 0) {
            return;
        }
        // Draw border
        borderPaint.setColor(selected ? getResources().getColor(R.color.my_hint_shading_border_color) : Color.TRANSPARENT);
        // The border radius is half the width and the pattern radius is inset pixels less, so with
        // width 100 the ring spans radius 44 to 50. When selected is false the border paint is
        // transparent and no ring shows.
        canvas.drawCircle(width / 2, height / 2, width / 2, borderPaint);
        // Draw pattern
        canvas.drawCircle(width / 2, height / 2, (width / 2) - inset, patternPaint);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Stores the sizes from the parent's measure specs, not the final measured size. A zero in
        // either stops onDraw from drawing the circles.
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);
    }

    public void setHintPattern(final MarkerStyle pattern) {
        String patternName = pattern.name;

        hintPattern = pattern;

        setImageBitmap(pattern.getBitmap());

        if (patternPaint != null) {
            patternPaint.setShader(
                    new BitmapShader(pattern.getBitmap(), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        }

        invalidate();
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
        invalidate();
    }

}
