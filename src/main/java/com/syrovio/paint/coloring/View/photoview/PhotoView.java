/*
 * Zoomable, pannable image view that draws its drawable through suppMatrix. suppMatrix starts as a
 * fit-center copy of baseMatrix and is then changed by pinch, drag, fling and animations. Touch
 * events go first to a ScaleDragDetector, which is given this view as its GestureTarget, and then
 * to a GestureDetector for taps and long presses. Every change to suppMatrix ends in applyMatrix,
 * which keeps the view center inside the image, installs the matrix and schedules one throttled
 * display-update callback. Loading a drawable, resizing or changing padding rebuilds baseMatrix
 * and discards the current zoom, unless keepPosition is set.
 */
package com.syrovio.paint.coloring.View.photoview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.OverScroller;

import androidx.appcompat.widget.AppCompatImageView;

import gesture.GestureTarget;
import gesture.PhotoViewGestureListener;
import gesture.ScaleDragDetector;
import gesture.ViewPostCompat;

public class PhotoView extends AppCompatImageView implements GestureTarget {
    public static final String TAG    = PhotoView.class.getSimpleName();

    /**
     * Static and mutable; each view copies it into zoomDuration when constructed, so a later
     * change only affects views built afterwards.
     */
    public static int DEFAULT_ZOOM_DURATION = 200;
    /**
     * When false, onTouchEvent returns false at once and no event reaches either detector.
     */
    public               boolean                          interactionEnabled     = true;
    /**
     * Looked up in initView; stays null if the system service lookup throws.
     */
    public               Vibrator                         vibrator               = null;
    public final         RectF                            displayRect;
    /**
     * Created in initView with this view as its target; it sees every touch event before the
     * gesture detector does.
     */
    public               ScaleDragDetector                 scaleDetector;
    /**
     * The current fling. onFling replaces it, and cancelFling stops and clears it.
     */
    public               FlingRunnable flingRunner;
    public               GestureDetector                 gestureDetector;
    /**
     * Cleared on every ACTION_DOWN. While true and a dragListener is set, drag callbacks go to the
     * listener instead of panning the image.
     */
    public               boolean                          dragging               = false;
    /**
     * Scale limits set by updateBaseMatrix: minScale is the fit scale, mediumScale is minScale
     * times scaleFactor, and maxScale is at least 8.
     */
    public               float                            maxScale;
    public               float                            mediumScale;
    public               float                            minScale;
    public               PhotoViewGestureListener         photoViewGestureListener;
    public               DragListener                     dragListener;
    /**
     * Margins subtracted from the view bounds when fitting the drawable and when centering in
     * animateCenterTo; null means no margins.
     */
    public               Rect                             insets;

    /**
     * Stored through setMode and read through getMode; nothing in this class branches on it.
     */
    public enum Mode {
        MODE_NORMAL, MODE_DRAW
    }

    public Mode                              mode             = Mode.MODE_NORMAL;
    public interface OnDisplayUpdateListener {
        /**
         * Called when ImageView's drawable scale, the visible viewport rect of
         * the image, or the scale range changes.
         * @param photoView this
         * @param scale new scale
         * @param viewport new viewport; uses image coordinate system
         * @param minScale the new minimum scale
         * @param maxScale the new maximum scale
         */
        void onUpdate(
            PhotoView photoView, float scale, RectF viewport, float minScale,
            float maxScale);
    }

    /**
     * Gets at most one onUpdate per 33 ms window of matrix changes, batched through updatePending.
     */
    public OnDisplayUpdateListener displayUpdateListener;
    /**
     * Fit-center matrix for the current drawable and view size; also the target of
     * animateToBaseMatrix.
     */
    public final Matrix baseMatrix        = new Matrix();
    /**
     * The matrix installed as the image matrix; all zoom, pan, fling and animation steps write to
     * it.
     */
    public final Matrix      suppMatrix             = new Matrix();
    /**
     * Scratch holder for the inverse of suppMatrix, recomputed on every mapViewToImage call.
     */
    public final Matrix      inverseMatrix          = new Matrix();
    /**
     * When true, updateBaseMatrix does nothing, so the matrices and scale limits survive new
     * drawables, resizes and padding changes.
     */
    public        boolean    keepPosition           = false;
    /**
     * Reported by getScaleType only. The superclass keeps MATRIX, and the base fit always uses
     * CENTER.
     */
    public        ScaleType  scaleType              = ScaleType.FIT_CENTER;
    /**
     * Shared scratch buffer for getMatrixValue; each call overwrites it.
     */
    public final float[]     matrixValues                = new float[9];
    /**
     * Multiplier from minScale to mediumScale, read only when updateBaseMatrix runs.
     */
    public        float      scaleFactor            = 2.0f;
    public        int        zoomDuration           = DEFAULT_ZOOM_DURATION;
    /**
     * Reused rect handed to the display listener. Its contents change on the next notification, so
     * a listener that keeps it must copy it.
     */
    public        RectF      updateRect;

    public PhotoView(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    /**
     * The superclass constructor runs before this class's field initializers, so overrides it
     * calls, such as setImageDrawable, see null matrices. initView then installs the scale type
     * and the detectors.
     */
    public PhotoView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        this.displayRect = new RectF();
        this.updateRect = new RectF();
        initView();
    }

    /**
     * Force-finishes the scroller, so an already posted FlingRunnable returns on its next run, and
     * drops the reference; does nothing when there is no fling.
     */
    private void cancelFling() {
        if (flingRunner != null) {
            flingRunner.cancel();
            flingRunner = null;
        }
    }

    /**
     * Copies all nine entries into the shared matrixValues buffer and returns one of them, e.g.
     * Matrix.MSCALE_X for the horizontal scale.
     */
    private float getMatrixValue(Matrix matrix, int valueIndex) {
        matrix.getValues(this.matrixValues);
        return this.matrixValues[valueIndex];
    }

    private boolean hasDrawable() {
        return getDrawable() != null;
    }

    /**
     * Resets suppMatrix to baseMatrix, discarding any zoom and pan, and applies the result.
     */
    @SuppressWarnings("deprecation")
    private void commitBaseMatrix() {
        this.suppMatrix.set(this.baseMatrix);
        applyMatrix();
    }

    /**
     * Must be called to update value of {@code baseMatrix} whenever the bounds
     * of the {@code ImageView}'s drawable change.
     */
    @SuppressWarnings("deprecation")
    private void updateBaseMatrix() {
        // Exits while keepPosition is set, leaving zoom, pan and scale limits as they are.
        if (!this.keepPosition) {
            Drawable drawable = getDrawable();
            // baseMatrix is still null when this runs from the superclass constructor, before
            // field initializers; the check skips that call.
            if (drawable != null && this.baseMatrix != null) {
                this.baseMatrix.reset();

                int drawableWidth = drawable.getIntrinsicWidth();
                int drawableHeight = drawable.getIntrinsicHeight();
                RectF drawableRect = new RectF(0, 0, drawableWidth, drawableHeight);

                // Drawing is not clipped to the padding, so a zoomed image can extend over it.
                setCropToPadding(false);

                RectF viewRect = getViewportRectWithInsets();

                // Fits the drawable into the viewport minus insets, always with CENTER. Example:
                // drawable 2000x1000 in a 1000x1000 view gives scale 0.5, so minScale 0.5,
                // mediumScale 1.0 with scaleFactor 2. maxScale is 8, or minScale when a small
                // drawable is already fitted larger than that.
                this.baseMatrix.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.CENTER);

                // Copied here so minScale can be read from suppMatrix; commitBaseMatrix copies
                // again and applies the matrix.
                this.suppMatrix.set(this.baseMatrix);

                this.minScale = getMatrixValue(this.suppMatrix, Matrix.MSCALE_X);
                this.mediumScale = this.minScale * this.scaleFactor;
                this.maxScale = Math.max(8f, this.minScale);

                commitBaseMatrix();
            }
        }
    }


    /**
     * Pinch step from the detector, also used by AnimatedZoomRunnable. dScale is a ratio to the
     * current scale, applied around the focus (fx, fy); the focus movement (dx, dy) is then added
     * as a pan.
     */
    @Override
    public void onScale(float dScale, float fx, float fy, float dx, float dy) {
        this.suppMatrix.postScale(dScale, dScale, fx, fy);
        this.suppMatrix.postTranslate(dx, dy);
        applyMatrix();
    }

    /**
     * Forwarded only when dragging is set and a listener exists; otherwise a drag start has no
     * effect.
     */
    @Override
    public void onDragStart(float x, float y) {
        if (this.dragging && this.dragListener != null) {
            float[] imgPt = mapViewToImage(x, y);
            this.dragListener.onDragStart(imgPt[0], imgPt[1], x, y);
        }
    }

    /**
     * While dragging with a listener, the step goes to the listener with image and view positions,
     * and the image stays put. Otherwise the delta pans suppMatrix, and applyMatrix may pull it
     * back to keep the view center covered.
     */
    @Override
    public void onDrag(float dx, float dy, float x, float y) {
        if (this.dragging && this.dragListener != null) {
            float[] imgPt = mapViewToImage(x, y);
            this.dragListener.onDrag(dx, dy, imgPt[0], imgPt[1], x, y);
        } else {
            this.suppMatrix.postTranslate(dx, dy);
            applyMatrix();
        }
    }

    /**
     * Starts a new FlingRunnable without cancelling any earlier one; the runner moves suppMatrix
     * on later animation frames.
     */
    @Override
    public void onFling(float startX, float startY, float velocityX, float velocityY) {
        this.flingRunner = new FlingRunnable(getContext());
        this.flingRunner.fling((int) velocityX, (int) velocityY);
        post(this.flingRunner);
    }

    @Override
    public void onDragEnd(float x, float y) {
        if (this.dragging && this.dragListener != null) {
            float[] imgPt = mapViewToImage(x, y);
            this.dragListener.onDragEnd(imgPt[0], imgPt[1], x, y);
        }
    }

    /**
     * Drawable's intrinsic bounds mapped through suppMatrix, in view space without padding, or an
     * empty rect with no drawable. The same RectF is returned each time and refilled on the next
     * call.
     */
    public RectF getDisplayRect() {
        Drawable d = getDrawable();
        if (d == null) {
            this.displayRect.set(0, 0, 0, 0);

        } else {
            this.displayRect.set(0F, 0F, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            this.suppMatrix.mapRect(this.displayRect);
        }

        return this.displayRect;
    }

    public float getMaxScale() {
        return this.maxScale;
    }

    public float getMinScale() {
        return this.minScale;
    }

    public PhotoView.Mode getMode() {
        return mode;
    }

    /**
     * Length of the transformed x axis, so the result stays correct for a rotated matrix. With
     * scale 2 and no rotation it is sqrt(4 + 0) = 2.
     */
    public float getScale() {
        return (float) Math
            .sqrt((float) Math.pow(getMatrixValue(this.suppMatrix, Matrix.MSCALE_X), 2) +
                (float) Math.pow(getMatrixValue(this.suppMatrix, Matrix.MSKEW_Y), 2));
    }

    public float getScaleFactor() {
        return this.scaleFactor;
    }

    /**
     * Returns the stored scaleType, not the superclass's MATRIX.
     */
    @Override
    public android.widget.ImageView.ScaleType getScaleType() {
        return this.scaleType;
    }

    /**
     * Y of the image's bottom edge in view space without padding: translateY plus intrinsic height
     * times scaleY. Example: translateY 100, height 500, scale 0.5 gives 350. Returns -1 with no
     * drawable.
     */
    public float getScaledDrawableBottomToTop(){
        float[] values = new float[9];
        suppMatrix.getValues(values);

        float top = values[Matrix.MTRANS_Y];
        Drawable drawable = getDrawable();
        if(drawable == null)
            return -1;
        float scale = values[Matrix.MSCALE_Y];
        return top + (float)drawable.getIntrinsicHeight( ) * scale;
    }

    /**
     * Same as the bottom edge but for the vertical middle. With translateY 100, height 500 and
     * scale 0.5 it gives 100 + 250 / 2 = 225.
     */
    public float getScaledDrawableCenterToTop(){
        float[] values = new float[9];
        suppMatrix.getValues(values);

        float top = values[Matrix.MTRANS_Y];
        Drawable drawable = getDrawable();
        if(drawable == null)
            return -1;
        float scale = values[Matrix.MSCALE_Y];
        return top + (float)drawable.getIntrinsicHeight( ) * scale / 2F;
    }

    /**
     * Gets the bounds of the view in view space.
     */
    public RectF getViewportRect() {
        return new RectF(0, 0, getWidth(), getHeight());
    }

    /**
     * Gets the bounds of the view reduced by the insets, in view space.
     */
    public RectF getViewportRectWithInsets() {
        RectF rect = getViewportRect();
        if (this.insets != null) {
            rect.set(
                rect.left + this.insets.left,
                rect.top + this.insets.top,
                rect.right - this.insets.right,
                rect.bottom - this.insets.bottom);
        }
        return rect;
    }

    /**
     * New matrix that fits the drawable into rect with CENTER, the same fit updateBaseMatrix uses;
     * it can serve as the target of animateToMatrix. Returns null without a drawable.
     */
    public Matrix getDrawableMatrix(RectF rect) {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return null;
        }
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        RectF drawableRect = new RectF(0, 0, width, height);
        Matrix mtx = new Matrix();
        mtx.setRectToRect(drawableRect, rect, Matrix.ScaleToFit.CENTER);
        return mtx;
    }

    /**
     * Keeps the view's center point within the displayed image. Because the viewport is collapsed
     * to that point, viewRect has zero size, and any image edge that has moved past the center is
     * pulled back onto it. Example: view 1000 wide with the image spanning 600 to 1400; left is
     * past center 500, so deltaX = 500 - 600 = -100. Returns false only when the displayed width
     * is zero, e.g. with no drawable, and applyMatrix then skips installing the matrix.
     */
    public boolean checkAndCenter() {
        RectF rect = getDisplayRect();

        if (rect.width() == 0) {
            return false;
        }
        RectF viewRect = getViewportRect();

        // collapse the viewport to its center point
        viewRect.right = viewRect.left = viewRect.right / 2F;
        viewRect.bottom = viewRect.top = viewRect.bottom / 2F;

        float deltaX = 0;
        float deltaY = 0;

        if (rect.width() <= viewRect.width()) {
            if (rect.left < viewRect.left) {
                deltaX = viewRect.left - rect.left;
            } else if (rect.right > viewRect.right) {
                deltaX = viewRect.right - rect.right;
            }
        }

        if (rect.width() > viewRect.width()) {
            if (rect.left > viewRect.left) {
                deltaX = viewRect.left - rect.left;
            }

            if (rect.right < viewRect.right) {
                deltaX = viewRect.right - rect.right;
            }
        }

        if (rect.height() <= viewRect.height()) {
            if (rect.top < viewRect.top) {
                deltaY = viewRect.top - rect.top;
            }

            if (rect.bottom > viewRect.bottom) {
                deltaY = viewRect.bottom - rect.bottom;
            }
        }

        if (rect.height() > viewRect.height()) {
            if (rect.top > viewRect.top) {
                deltaY = viewRect.top - rect.top;
            }

            if (rect.bottom < viewRect.bottom) {
                deltaY = viewRect.bottom - rect.bottom;
            }
        }

        // direction is nonzero exactly when deltaX is; together with deltaY it decides whether any
        // translation is posted.
        int direction = 0;

        if (deltaX > 0) {
            direction = 1;
        } else if (deltaX != 0) {
            direction = -1;
        }

        if (direction != 0 || deltaY != 0) {
            this.suppMatrix.postTranslate(deltaX, deltaY);
        }

        return true;
    }

    /**
     * Every matrix change ends here. It clamps suppMatrix, installs it as the image matrix, and,
     * if a listener is set and none is pending, schedules one notifyDisplayUpdate 33 ms later.
     * Changes made in between are covered by that single callback, which reads the matrix when it
     * runs.
     */
    public void applyMatrix() {
        if (checkAndCenter()) {
            setImageMatrix(this.suppMatrix);
            if (this.displayUpdateListener != null && !this.updatePending) {
                this.updatePending = true;
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        notifyDisplayUpdate();
                    }
                }, 33);
            }
        }
    }

    /**
     * Puts the superclass in MATRIX scale type so setImageMatrix takes effect, and creates both
     * detectors; a failed vibrator lookup is printed and ignored.
     */
    public void initView() {
        try {
            this.vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.setScaleType(ImageView.ScaleType.MATRIX);
        this.scaleDetector = new ScaleDragDetector(getContext(), this);
        this.gestureDetector = new GestureDetector(getContext(), new GestureListener());
    }

    /**
     * Reports the horizontal scale entry and the visible area in image coordinates, found by
     * mapping the view corners back through suppMatrix. Example: scale 2, translation (-100, -50),
     * no padding and a 1000x800 view give a viewport from (50, 25) to (550, 425). updatePending is
     * cleared last, so the next applyMatrix can schedule another callback.
     */
    public void notifyDisplayUpdate() {
        float scale = getMatrixValue(this.suppMatrix, Matrix.MSCALE_X);
        float[] topleft = this.mapViewToImage(0, 0);
        float[] bottomright = this.mapViewToImage(
            getWidth(), getHeight());
        this.updateRect.set(topleft[0], topleft[1], bottomright[0], bottomright[1]);
        this.displayUpdateListener.onUpdate(
            this, scale, this.updateRect, this.minScale, this.maxScale);
        this.updatePending = false;
    }

    /**
     * True while a notifyDisplayUpdate is posted; keeps more than one from being queued.
     */
    public boolean updatePending = false;

    /**
     * Returns false with no drawable or with interaction off. Otherwise every event goes to the
     * scale detector and then the gesture detector. The result is true if the gesture detector
     * consumed the event, else whatever the scale detector returned.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = false;

        if (this.interactionEnabled && hasDrawable()) {
            // getAction is compared unmasked, so secondary-pointer down and up events do not match
            // these cases.
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    ViewParent parent = getParent();
                    if (parent != null) {
                        // Keep the parent from intercepting touch events
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                    // A new touch stops any fling and leaves drag mode.
                    cancelFling();
                    this.dragging = false;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // onUp receives view coordinates.
                    if (this.dragging && this.photoViewGestureListener != null) {
                        float[] imgPt = mapViewToImage(ev.getX(), ev.getY());
                        this.photoViewGestureListener.onUp(ev.getX(), ev.getY());
                    }
                    // If the user has zoomed less than min scale, zoom back to min scale
                    if (getScale() < this.minScale) {
                        RectF rect = getViewportRect();
                        if (null != rect) {
                            // Over-zoom corrections animate around the viewport center over
                            // zoomDuration.
                            post(new AnimatedZoomRunnable(getScale(), this.minScale,
                                rect.centerX(), rect.centerY()));
                        }
                    } else if (getScale() > this.maxScale) { // If the user has zoomed greater than max scale, zoom back to max scale
                        RectF rect = getViewportRect();
                        if (null != rect) {
                            post(new AnimatedZoomRunnable(getScale(), this.maxScale,
                                rect.centerX(), rect.centerY()));
                        }
                    }
                    break;
            }

            handled = this.scaleDetector.onTouchEvent(ev);
            
            boolean tapUnhandled = true;
            
            if (this.gestureDetector != null) {
                tapUnhandled = !this.gestureDetector.onTouchEvent(ev);
            }
            
            if (tapUnhandled ) {
            	return handled;
            }
            else {
            	return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Removes padding, then applies the inverse of suppMatrix. Example: padding 10, scale 2, no
     * translation: view (30, 30) becomes (20, 20) and then image (10, 10).
     */
    public float[] mapViewToImage(float x, float y) {
        x = x - getPaddingLeft();
        y = y - getPaddingTop();

        this.suppMatrix.invert(this.inverseMatrix);

        float[] result = new float[] { x, y };
        this.inverseMatrix.mapPoints(result);
        return result;
    }

    /**
     * Inverse of mapViewToImage: image (10, 10) with scale 2 and padding 10 maps to view (30, 30).
     */
    public float[] mapImageToView(float x, float y) {
        float[] result = new float[] { x, y };
        this.suppMatrix.mapPoints(result);
        result[0] += getPaddingLeft();
        result[1] += getPaddingTop();
        return result;
    }

    /**
     * Pans so that image point (x, y) lands on the center of the inset viewport, then zooms to
     * maxScale around it. Example: a point at view (200, 300) and a center at (500, 400) need a
     * total pan of (300, 100). The listener posts only the growth since the last frame, so
     * fraction 0.5 posts (150, 50) and fraction 1.0 posts another (150, 50). applyMatrix may clamp
     * the pan, so the point can stop short of the center.
     */
    public void animateCenterTo(float x, float y) {
        float[] screenPoint = this.mapImageToView(x, y);
        float screenX = screenPoint[0];
        float screenY = screenPoint[1];
        RectF centerRect = this.getViewportRectWithInsets();
        ValueAnimator translate = ValueAnimator.ofFloat(0, 1);
        translate.addUpdateListener(new TranslateUpdateListener(
            centerRect.centerX() - screenX,
            centerRect.centerY() - screenY,
            new float[] { 0, 0 }
        ));
        translate.addListener(new ScaleRestoreListener(x, y));
        translate.start();
    }

    /**
     * Sets a listener for PhotoView scale updates.
     * @param displayUpdateListener
     */
    public void setDisplayUpdateListener(
        PhotoView.OnDisplayUpdateListener displayUpdateListener) {
        this.displayUpdateListener = displayUpdateListener;
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean setFrame(int l, int t, int r, int b) {
        final boolean changed = super.setFrame(l, t, r, b);
        if (changed) {
            updateBaseMatrix();
        }
        return changed;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateBaseMatrix();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        updateBaseMatrix();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        updateBaseMatrix();
    }

    public void setInset(Rect rect) {
        this.insets = rect;
    }

    public void setInteraction(boolean interaction) {
        this.interactionEnabled = interaction;
    }

    /**
     * Set keep image position and scale
     * @param keepPosition
     */
    public void setKeepPosition(boolean keepPosition) {
        this.keepPosition = keepPosition;
    }

    public void setMode(PhotoView.Mode mode) {
        this.mode = mode;
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        if (left == getPaddingLeft() && right == getPaddingRight() && top == getPaddingTop()
            && bottom == getPaddingBottom()) {
            return;
        } else {
            super.setPadding(left, top, right, bottom);
            updateBaseMatrix();
        }
    }

    public void setPhotoViewDragListener(
        DragListener dragListener) {
        this.dragListener = dragListener;
    }

    public void setPhotoViewGestureListener(PhotoViewGestureListener photoViewGestureListener) {
        this.photoViewGestureListener = photoViewGestureListener;
    }

    /**
     * Takes effect at the next updateBaseMatrix; mediumScale is not recomputed here.
     */
    public void setScaleFactor(float scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
        updateBaseMatrix();
    }

    /**
     * Animates suppMatrix from its current state to baseMatrix with the ValueAnimator's default
     * duration and interpolator, then calls callback.onEnd. Only scale and translation are
     * interpolated; the other entries keep their starting values. Any running fling is stopped
     * first so it does not move the image during the animation.
     */
    public void animateToBaseMatrix(AnimationCallback callback) {
        cancelFling();
        float[] startValues = new float[9];
        float[] endValues = new float[9];
        float[] updateValues = new float[9];

        this.suppMatrix.getValues(startValues);
        this.suppMatrix.getValues(updateValues);
        this.baseMatrix.getValues(endValues);

        ValueAnimator resetAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        resetAnimator.addUpdateListener(new ResetMatrixUpdateListener(startValues, endValues, updateValues));
        resetAnimator.addListener(new ResetMatrixEndListener(callback));
        resetAnimator.start();
    }

    /**
     * Like animateToBaseMatrix but toward the given matrix, over 1300 ms with ease-in-out, calling
     * both onStart and onEnd. A null matrix does nothing, and the callback is not called.
     */
    public void animateToMatrix(Matrix matrix, AnimationCallback callback) {
        if (matrix != null) {
            cancelFling();
            float[] startValues = new float[9];
            float[] endValues = new float[9];
            float[] updateValues = new float[9];

            this.suppMatrix.getValues(startValues);
            this.suppMatrix.getValues(updateValues);
            matrix.getValues(endValues);
            ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.setDuration(1300);
            animator.addUpdateListener(new AnimateMatrixUpdateListener(startValues, endValues, updateValues));
            animator.addListener(new AnimateMatrixStartEndListener(callback));
            animator.start();
        }
    }

    /**
     * Throws unless minScale <= scale <= maxScale. The animated path scales relative to the
     * current matrix around the focus. The immediate path uses setScale, which replaces suppMatrix
     * entirely and so drops any pan before applyMatrix re-centers the image.
     */
    public void zoomTo(float scale, float focalX, float focalY, boolean animate) {

        if (scale < this.minScale|| scale > this.maxScale) {
            throw new IllegalArgumentException(
                "Scale must be within the range of minScale and maxScale");
        }

        if (animate) {
            post(new AnimatedZoomRunnable(getScale(), scale, focalX, focalY, 0, 0));
        } else {
            this.suppMatrix.setScale(scale, scale, focalX, focalY);
            applyMatrix();
        }

    }

    /**
     * One frame of an animated zoom, reposted on each animation frame until the eased time reaches
     * 1. Each frame computes the desired scale from elapsed time and passes its ratio to the
     * current scale to onScale, so clamping or rounding in earlier frames does not build up. The
     * pan (deltaX, deltaY) is spread the same way, applying only the change since the previous
     * frame.
     */
    public class AnimatedZoomRunnable implements Runnable {
        public final float focalX, focalY;

        public final float                               startScale;         // Scale of image when
        // animation started
        public final float                               targetScale;        // Scale of image when
        // animation finished
        public        float deltaX;       // Translation to apply across iterations
        public        float deltaY;
        /**
         * Part of deltaX and deltaY already applied.
         */
        public        float lastTranslateX;
        public        float lastTranslateY;
        public        Interpolator                       interpolator;

        public AnimatedZoomRunnable(final float currentScale, final float targetScale,
                                    final float focalX, final float focalY) {
            this.interpolator = new AccelerateDecelerateInterpolator();
            this.startTime = System.currentTimeMillis();
            this.focalX = focalX;
            this.focalY = focalY;
            this.startScale = currentScale;
            this.targetScale = targetScale;
        }

        public AnimatedZoomRunnable(final float currentScale, final float targetScale,
                                    final float focalX, final float focalY,
                                    final float deltaX, final float deltaY) {
            this.interpolator = new AccelerateDecelerateInterpolator();
            this.startTime = System.currentTimeMillis();
            this.focalX = focalX;
            this.focalY = focalY;
            this.startScale = currentScale;
            this.targetScale = targetScale;
            this.deltaX = deltaX;
            this.deltaY = deltaY;
        }

        /**
         * Elapsed time over zoomDuration, capped at 1 and eased. Example: 100 ms of 200 gives 0.5,
         * which the accelerate-decelerate curve maps to 0.5.
         */
        public final float interpolate() {
            float t = 1f * (System.currentTimeMillis() - this.startTime) / zoomDuration;
            t = Math.min(1f, t);
            t = interpolator.getInterpolation(t);
            return t;
        }

        public final long startTime;

        @Override
        public void run() {
            float t = interpolate();

            // Example: start 1, target 3 and t 0.5 give desired 2; if the matrix currently shows
            // 1.6, deltaScale is 1.25.
            float desiredScale = this.startScale + (this.targetScale - this.startScale) * t;
            float deltaScale = desiredScale / getScale();

            float newTranslateX = this.deltaX * t;
            float dx = newTranslateX - this.lastTranslateX;

            float newTranslateY = this.deltaY * t;
            float dy = newTranslateY - this.lastTranslateY;

            this.lastTranslateX = newTranslateX;
            this.lastTranslateY = newTranslateY;

            PhotoView.this.onScale(deltaScale, this.focalX, this.focalY, dx, dy);

            // We haven't hit our target scale yet, so post ourselves
            // again
            if (t < 1f) {
                ViewPostCompat.postOnAnimation(PhotoView.this, this);
            }
        }
    }

    /**
     * Receives drag events while dragging is set; the image is not panned during that time.
     */
    public interface DragListener {

        /**
         * Called immediately after drag start
         * @param imgX x position in image coordinate system
         * @param imgY y position in image coordinate system
         * @param screenX x position in screen coordinate system
         * @param screenY y position in screen coordinate system
         */
        void onDragStart(float imgX, float imgY, float screenX, float screenY);

        /**
         *
         * @param dx delta x
         * @param dy delta y
         * @param imgX x position in image coordinate system
         * @param imgY y position in image coordinate system
         * @param screenX x position in screen coordinate system
         * @param screenY y position in screen coordinate system
         */
        void onDrag(float dx, float dy, float imgX, float imgY, float screenX, float screenY);

        /**
         * Called immediately after drag end
         * @param imgX x position in image coordinate system
         * @param imgY y position in image coordinate system
         * @param screenX x position in screen coordinate system
         * @param screenY y position in screen coordinate system
         */
        void onDragEnd(float imgX, float imgY, float screenX, float screenY);
    }

    /**
     * Turns a fling velocity into per-frame pans. fling sets up an OverScroller starting at the
     * image's top-left in view space. Each run reads the scroller's new position and posts the
     * difference since the last frame onto suppMatrix, reposting itself until the scroller
     * finishes or cancel is called.
     */
    public class FlingRunnable implements Runnable {
        public final OverScroller scroller;
        public        float lastX;

        public float lastY;

        public FlingRunnable(Context context) {
            this.scroller = new OverScroller(context);
        }

        public void fling(int velocityX, int velocityY) {
            final RectF rect = getDisplayRect();
            final RectF viewport = getViewportRect();

            if (rect.width() == 0) { // can't fling if this is the case
                return;
            }

            final int startX = Math.round(rect.left);
            final int startY = Math.round(rect.top);

            final int minX, maxX, minY, maxY;

            // An axis is unbounded only when the image is larger than the viewport on it.
            // Otherwise min and max equal the start, so that axis cannot move, and clamping is
            // left to applyMatrix on each frame.
            if (rect.width() > viewport.width()) {
                minX = Integer.MIN_VALUE;
                maxX = Integer.MAX_VALUE;
            } else {
                minX = maxX = startX;
            }

            if (rect.height() > viewport.height()) {
                minY = Integer.MIN_VALUE;
                maxY = Integer.MAX_VALUE;
            } else {
                minY = maxY = startY;
            }

            // Velocities are negated before they reach the scroller.
            velocityX *= -1;
            velocityY *= -1;

            this.lastX = startX;
            this.lastY = startY;

            // Skips the fling when both axes are pinned, i.e. the image fits the viewport both
            // ways: a pinned axis has maxX equal to startX, an unbounded one has
            // Integer.MAX_VALUE. The unstarted scroller then reports finished, so run exits at
            // once.
            if (startX != maxX || startY != maxY) {
                this.scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, 0,
                    0);
            }
        }

        public void cancel() {
            this.scroller.forceFinished(true);
        }

        @Override
        public void run() {
            if (this.scroller.isFinished()) {
                return;
            }

            // computeScrollOffset returns false once the fling is done, which ends the reposting
            // chain.
            if (this.scroller.computeScrollOffset()) {
                final float newX = this.scroller.getCurrX();
                final float newY = this.scroller.getCurrY();

                PhotoView.this.suppMatrix.postTranslate(newX - this.lastX, newY - this.lastY);

                applyMatrix();

                this.lastX = newX;
                this.lastY = newY;

                ViewPostCompat.postOnAnimation(PhotoView.this, this);
            }
        }

    }

    /**
     * Handles taps and long presses only. Scroll and fling return false because panning and
     * flinging arrive through the scale detector's callbacks.
     */
    public class GestureListener implements GestureDetector.OnGestureListener {

        public GestureListener() {
        }

        /**
         * Returning false means a down event alone does not count as consumed by the gesture
         * detector.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        /**
         * Returns true only when the listener ran without throwing; a thrown exception is printed
         * and the tap is reported as unhandled.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (PhotoView.this.photoViewGestureListener != null) {
                try{
                    float x = e.getX();
                    float y = e.getY();
                    float[] imgPt = mapViewToImage(x, y);
                    PhotoView.this.photoViewGestureListener.onSingleTap(imgPt[0], imgPt[1], x, y);
                    return true;
                }
                catch (Exception exception){
                    exception.printStackTrace();
                }

            }
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // The listener gets both image and view coordinates of the long press.
            if (PhotoView.this.photoViewGestureListener != null) {
                float x = e.getX();
                float y = e.getY();
                float[] imgPt = mapViewToImage(x, y);
                PhotoView.this.photoViewGestureListener.onLongTap(imgPt[0], imgPt[1], x, y);
            }
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

    }

    /**
     * Applies a total pan (centerDx, centerDy) in proportion to the animated fraction, posting
     * only the increment since the previous frame; lastOffset holds what has been applied so far.
     */
    public class TranslateUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        public final float centerDx;
        public final float centerDy;
        public final float[] lastOffset;

        public TranslateUpdateListener(float dx, float dy, float[] lastOffset) {
            centerDx = dx;
            centerDy = dy;
            this.lastOffset = lastOffset;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float dx = this.centerDx * animation.getAnimatedFraction();
            float dy = this.centerDy * animation.getAnimatedFraction();
            suppMatrix.postTranslate(dx - this.lastOffset[0], dy - this.lastOffset[1]);

            applyMatrix();

            this.lastOffset[0] = dx;
            this.lastOffset[1] = dy;
        }
    }

    /**
     * When the centering pan ends, finds where the focus image point now sits in the view and
     * zooms to maxScale around it, animated.
     */
    public class ScaleRestoreListener extends AnimatorListenerAdapter {
        public final float focusX;
        public final float focusY;

        public ScaleRestoreListener(float focusX, float focusY) {
            this.focusX = focusX;
            this.focusY = focusY;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            float[] newPoint = mapImageToView(focusX, focusY);
            zoomTo(maxScale, newPoint[0], newPoint[1], true);
        }
    }

    /**
     * Interpolates scale and translation linearly from startValues to endValues. MSCALE_X drives
     * both axes, and skew and perspective keep their starting values because updateValues began as
     * a copy of suppMatrix. Example: scale 2 to 0.5 at fraction 0.5 gives 1.25.
     */
    public class ResetMatrixUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        public final float[] startValues;
        public final float[] endValues;
        public final float[] updateValues;

        public ResetMatrixUpdateListener(float[] startValues, float[] endValues, float[] updateValues) {
            this.startValues = startValues;
            this.endValues = endValues;
            this.updateValues = updateValues;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float fraction = animation.getAnimatedFraction();
            float scale = this.startValues[Matrix.MSCALE_X] + ((this.endValues[Matrix.MSCALE_X] - this.startValues[Matrix.MSCALE_X]) * fraction);
            this.updateValues[Matrix.MSCALE_X] = scale;
            this.updateValues[Matrix.MSCALE_Y] = scale;
            this.updateValues[Matrix.MTRANS_X] = this.startValues[Matrix.MTRANS_X] + ((this.endValues[Matrix.MTRANS_X] - this.startValues[Matrix.MTRANS_X]) * fraction);
            this.updateValues[Matrix.MTRANS_Y] = this.startValues[Matrix.MTRANS_Y] + ((this.endValues[Matrix.MTRANS_Y] - this.startValues[Matrix.MTRANS_Y]) * fraction);
            suppMatrix.setValues(this.updateValues);
            applyMatrix();
        }
    }

    /**
     * Calls only onEnd; animateToBaseMatrix never triggers onStart.
     */
    public class ResetMatrixEndListener extends AnimatorListenerAdapter {

        public final AnimationCallback callback;
        public ResetMatrixEndListener(AnimationCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            if (this.callback != null) {
                this.callback.onEnd();
            }
        }
    }

    /**
     * Relays both the start and the end of animateToMatrix to the callback, when one is set.
     */
    public class AnimateMatrixStartEndListener extends AnimatorListenerAdapter {

        public final AnimationCallback callback;
        public AnimateMatrixStartEndListener(AnimationCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            if (this.callback != null) {
                this.callback.onEnd();
            }
        }

        @Override
        public void onAnimationStart(Animator animation) {
            super.onAnimationStart(animation);
            if (this.callback != null) {
                this.callback.onStart();
            }
        }
    }

    /**
     * Same interpolation as ResetMatrixUpdateListener, used by animateToMatrix.
     */
    public class AnimateMatrixUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        public final float[] startValues;
        public final float[] endValues;
        public final float[] updateValues;

        public AnimateMatrixUpdateListener(float[] startValues, float[] endValues, float[] updateValues) {
            this.startValues = startValues;
            this.endValues = endValues;
            this.updateValues = updateValues;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float fraction = animation.getAnimatedFraction();
            float scale = this.startValues[Matrix.MSCALE_X] + ((this.endValues[Matrix.MSCALE_X] - this.startValues[Matrix.MSCALE_X]) * fraction);
            this.updateValues[Matrix.MSCALE_X] = scale;
            this.updateValues[Matrix.MSCALE_Y] = scale;
            this.updateValues[Matrix.MTRANS_X] = this.startValues[Matrix.MTRANS_X] + ((this.endValues[Matrix.MTRANS_X] - this.startValues[Matrix.MTRANS_X]) * fraction);
            this.updateValues[Matrix.MTRANS_Y] = this.startValues[Matrix.MTRANS_Y] + ((this.endValues[Matrix.MTRANS_Y] - this.startValues[Matrix.MTRANS_Y]) * fraction);
            suppMatrix.setValues(this.updateValues);
            applyMatrix();
        }
    }
    /**
     * Notified around matrix animations: animateToMatrix calls both methods, and
     * animateToBaseMatrix calls only onEnd.
     */
    public interface AnimationCallback {
        void onStart();
        void onEnd();
    }
}
