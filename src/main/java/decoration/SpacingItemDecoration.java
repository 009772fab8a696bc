/*
 * Gives every RecyclerView item the same inset on all four sides through getItemOffsets.
 */
package decoration;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Puts the same gap, in pixels, around every item of a grid.
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int space;

    public SpacingItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Each item gets the full space on every side, so two neighbouring items end up 2 × space
        // apart while the outer edge gets only space.
        outRect.set(space, space, space, space);
    }
}
