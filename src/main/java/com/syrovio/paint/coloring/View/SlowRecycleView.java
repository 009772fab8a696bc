/*
 * While scrollSlowed is true, multiplies fling velocities by scrollFactor before handing them to
 * RecyclerView. With a factor of 1.4, a vertical fling of 1000 px/s becomes 1400, and the int cast
 * truncates any fraction toward zero.
 */
package com.syrovio.paint.coloring.View;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class SlowRecycleView extends RecyclerView {


    public boolean scrollSlowed = true;
    public float scrollFactor = 1.4f;

    public SlowRecycleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean fling(int dx, int dy) {
        if (!scrollSlowed) {
            return super.fling(dx, dy);
        }

        return super.fling((int) (dx * scrollFactor), (int) (dy * scrollFactor));
    }
}
