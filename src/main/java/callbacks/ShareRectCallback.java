/*
 * Once the picture's move animation ends, sizes the frame view to surround fragment.shareBounds by
 * the border width on every side, shows it, and starts the fireworks. Nothing happens when the
 * animation starts.
 */
package callbacks;

import android.view.View;
import android.view.ViewGroup;

import com.syrovio.paint.coloring.Fragment.ColoringFragment;
import com.syrovio.paint.coloring.View.photoview.PhotoView;

/**
 * When the finished picture has moved into its share box, the frame is drawn around the box and
 * the fireworks start.
 */
public class ShareRectCallback implements PhotoView.AnimationCallback {
    private final ColoringFragment fragment;
    private final float borderWidth;

    public ShareRectCallback(ColoringFragment fragment, float borderWidth) {
        this.fragment = fragment;
        this.borderWidth = borderWidth;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onEnd() {
        View frame = fragment.frameView;
        if (frame != null) {
            // The border is truncated, not rounded: bounds starting at left 100 with a border of
            // 4.7 give a leftMargin of 96 and a width 8 larger.
            int border = (int) borderWidth;
            // The cast needs the frame's parent to give it margin layout params.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) frame.getLayoutParams();
            params.leftMargin = fragment.shareBounds.left - border;
            params.topMargin = fragment.shareBounds.top - border;
            params.width = fragment.shareBounds.width() + 2 * border;
            params.height = fragment.shareBounds.height() + 2 * border;
            frame.setLayoutParams(params);
            frame.setVisibility(View.VISIBLE);
        }
        // Runs even when the frame view is null.
        fragment.showFireworks();
    }
}
