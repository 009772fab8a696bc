/*
 * Lays out one ProgressView button per color item in a row, keys each by color id, and keeps one
 * of them selected and scrolled into view. setProgressList rebuilds the row, and clicks report the
 * button's color id to the listener. A progress update redraws a button; once its item is
 * finished, the panel plays a sound and a check-mark animation, after which the button leaves the
 * row. A selection asked for while the row is empty or an animation runs is held in
 * pendingSelection and applied when the animation ends or 200 ms after a rebuild.
 */
package com.syrovio.paint.coloring.View.colornumber;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import app.soldetor.ColorNumberItem;

import com.syrovio.paint.coloring.R;

import java.util.ArrayList;

import app.util.SoundPlayer;

public class PanelColorNumber extends LinearLayout implements View.OnClickListener {
    public static final String TAG = PanelColorNumber.class.getSimpleName();

    /**
     * Maps color id to button. setProgressList fills it, and an entry stays after its finished
     * button is removed from the row.
     */
    public SparseArray<ProgressView> progressViews = new SparseArray<>();
    public ColorClickListener clickListener;
    /**
     * True from the start of a done animation until its callback runs; while it is set,
     * selectColor only records the request.
     */
    public boolean animating = false;
    public Integer pendingSelection = null;

    public PanelColorNumber(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public PanelColorNumber(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void onProgressUpdated(int colorId) {
        // Color ids with no button are ignored.
        ProgressView progressView = progressViews.get(colorId);
        if (progressView != null) {
            progressView.invalidate();
            ColorNumberItem progress = progressView.getProgress();
            if (progress != null && progress.isFinished()) {
                SoundPlayer.getInstance(getContext()).play("color_section_done");
                playDoneAnimation(progressView);
            }
        }
    }

    /**
     * Deselects every ProgressView child first so that at most one stays selected. A null view, as
     * for an unknown id, leaves the selection unchanged.
     */
    public final void selectProgressView(ProgressView view) {
        if (view == null) return;

        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child instanceof ProgressView) {
                child.setSelected(false);
            }
        }

        view.setSelected(true);
        scrollToView(view);
    }

    public void selectColor(int colorId) {
        // Only the latest deferred request is kept; an earlier one is overwritten.
        if (progressViews.size() == 0 || animating) {
            pendingSelection = colorId;
        } else {
            ProgressView view = progressViews.get(colorId);
            selectProgressView(view);
        }
    }

    public void scrollToView(ProgressView v) {
        if (getParent() instanceof HorizontalScrollView) {
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            // Puts the view's center at the screen center, clamped at 0. With a 1080 px screen, a
            // 120 px wide view at x 2000 gives 2000 - 480 = 1520.
            int target = Math.max((int) v.getX() - (screenWidth - v.getWidth()) / 2, 0);
            final HorizontalScrollView hsv = ((HorizontalScrollView) getParent());
            Rect scrollBounds = new Rect();
            v.getHitRect(scrollBounds);
            int visibleLeft = hsv.getScrollX();
            int visibleRight = visibleLeft + screenWidth;

            // center the view only when both of its edges are out of sight
            if ((scrollBounds.left <= visibleLeft || scrollBounds.left >= visibleRight) &&
                    (scrollBounds.right <= visibleLeft || scrollBounds.right >= visibleRight)) {
                hsv.smoothScrollTo(target, 0);
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Context ctx = getContext();
        if (ctx instanceof Activity) {
            onActivityAttached((Activity) ctx);
        }
    }

    public final void onActivityAttached(Activity hostAct) {}

    @Override
    public void onClick(View v) {
        // Items without data are not reported. The selection itself is not changed here.
        if (!(v instanceof ProgressView)) return;

        ProgressView pv = (ProgressView) v;
        ColorNumberItem progress = pv.getProgress();
        if (clickListener != null && progress != null) {
            clickListener.onColorClick(progress.getColorId());
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        releaseResources();
    }

    public final void releaseResources() {}

    public final ProgressView createProgressButton(ColorNumberItem progress) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated without attaching so the caller adds it. The layout's root must be a
        // ProgressView for the cast to succeed.
        ProgressView btn = (ProgressView) inflater.inflate(R.layout.view_coloring_number, this, false);
        btn.setProgress(progress);
        return btn;
    }

    public final void applyPendingSelection() {
        // Skipped while animating; ProgressDoneListener calls it again when the animation ends.
        if (pendingSelection != null && !animating) {
            selectColor(pendingSelection);

            pendingSelection  = null;
        }
    }

    public final void playDoneAnimation(ProgressView progressView) {
        if (progressView != null) {
            // Set before the animation starts so that selections made during it are deferred.
            animating = true;
            progressView.startMarkAnimation(new ProgressDoneListener(progressView));
        }
    }

    public void setClickListener(ColorClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setExplosionFieldMarginBottom(int marginBottom) {}

    public void setProgressList(ArrayList<ColorNumberItem> data) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            getChildAt(i).setOnClickListener(null);
        }

        // Cleared so a selection on the new row is not held back by an animation of a removed
        // button.
        animating = false;
        removeAllViews();
        progressViews.clear();
        for (ColorNumberItem p : data) {
            ProgressView btn = createProgressButton(p);
            // A repeated color id replaces the earlier map entry, but both buttons are still added
            // to the row.
            progressViews.put(p.getColorId(), btn);
            btn.setOnClickListener(this);
            addView(btn);
        }

        // A selection requested while the row was empty is applied 200 ms later.
        postDelayed(new PendingSelectionRunnable(), 200);
    }

    public interface ColorClickListener {
        void onColorClick(int colorId);
    }

    public class ProgressDoneListener implements ProgressView.MarkDoneCallback {

        public final ProgressView progressView;

        public ProgressDoneListener(ProgressView progressView) {
            this.progressView = progressView;
        }

        /**
         * Ends the animating state, removes the finished button from the row and applies a
         * selection deferred meanwhile. Its entry in progressViews stays.
         */
        @Override
        public void onDone() {
            animating = false;
            removeView(progressView);
            applyPendingSelection();
        }
    }

    public class PendingSelectionRunnable implements Runnable {

        @Override
        public void run() {
            applyPendingSelection();
        }
    }

}
