/*
 * Every touch event first goes to the platform ScaleGestureDetector, whose listener reports each
 * pinch step through target.onScale with the focus movement. It then goes to processTouchEvent,
 * which follows one active pointer by id, starts a drag once the pointer has moved past the touch
 * slop, and reports drag deltas. On lift it reports onDragEnd and, if the tracker measured enough
 * speed, onFling. The fields are shared across events of one gesture: ACTION_DOWN resets them, and
 * activePointerIndex is refreshed after every event.
 */
package gesture;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * Turns touch events into pinch scales, drags past the touch slop and flings, and reports them to
 * a GestureTarget. A drag follows one pointer; when it lifts, the drag goes on with another.
 */
public class ScaleDragDetector {
    /**
     * Marks that no pointer is being followed; UP and CANCEL set it.
     */
    private static final int INVALID_POINTER_ID = -1;

    private final GestureTarget target;
    private final ScaleGestureDetector scaleDetector;
    /**
     * Distance in pixels a pointer must travel from its down point before a drag begins.
     */
    private final float touchSlop;
    /**
     * Smallest speed, in pixels per second, that counts as a fling when the pointer lifts.
     */
    private final float minimumVelocity;

    /**
     * Obtained on each ACTION_DOWN and recycled on UP or CANCEL; it is null between gestures.
     */
    private VelocityTracker velocityTracker;
    private boolean dragging;
    /**
     * Last position taken as the drag's reference point; each drag delta is measured from it.
     */
    private float lastTouchX, lastTouchY;
    /**
     * Focus of the previous scale step, so onScale can report how far the focus moved.
     */
    private float lastFocusX, lastFocusY;
    private int activePointerId = INVALID_POINTER_ID;
    /**
     * Index of activePointerId within the latest event. Indexes can change between events while
     * ids do not, so this is recomputed at the end of processTouchEvent.
     */
    private int activePointerIndex = 0;

    public ScaleDragDetector(Context context, GestureTarget target) {
        this.target = target;
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minimumVelocity = configuration.getScaledMinimumFlingVelocity();
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Resetting the focus here makes the first step's dx and dy count from where this
                // pinch began, not from an earlier pinch.
                lastFocusX = detector.getFocusX();
                lastFocusY = detector.getFocusY();
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = detector.getScaleFactor();
                // An unusable factor never reaches the target and leaves lastFocus as it was.
                // Returning false tells the detector not to count this step as consumed.
                if (Float.isNaN(scale) || Float.isInfinite(scale) || scale < 0) {
                    return false;
                }
                float focusX = detector.getFocusX();
                float focusY = detector.getFocusY();
                // For example, a focus moving from (100, 200) to (110, 195) is reported as dx 10
                // and dy -5 together with the factor.
                ScaleDragDetector.this.target.onScale(scale, focusX, focusY, focusX - lastFocusX, focusY - lastFocusY);
                lastFocusX = focusX;
                lastFocusY = focusY;
                return true;
            }
        });
    }

    private float getActiveX(MotionEvent ev) {
        return ev.getX(activePointerIndex);
    }

    private float getActiveY(MotionEvent ev) {
        return ev.getY(activePointerIndex);
    }

    /**
     * The event always counts as handled. The scale detector must see it first, so that
     * isInProgress() is current when a move is judged.
     */
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            scaleDetector.onTouchEvent(ev);
            return processTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // a pointer index that went stale between events; the gesture goes on with the next one
            return true;
        }
    }

    private boolean processTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            // A new gesture starts: the first pointer is followed, a fresh tracker is started and
            // lastTouch is anchored at the down point. dragging stays false until the slop is
            // passed.
            case MotionEvent.ACTION_DOWN:
                activePointerId = ev.getPointerId(0);
                activePointerIndex = 0;
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(ev);
                lastTouchX = getActiveX(ev);
                lastTouchY = getActiveY(ev);
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE: {
                float x = getActiveX(ev);
                float y = getActiveY(ev);
                // Before a drag starts, lastTouch still holds the down point, so dx and dy are the
                // total travel. With a slop of 16 px, a move of (10, 12) gives 15.6 px and is not
                // yet a drag, while (12, 12) gives about 17 px and starts one.
                float dx = x - lastTouchX, dy = y - lastTouchY;
                if (!dragging) {
                    dragging = Math.sqrt(dx * dx + dy * dy) >= touchSlop;
                    if (dragging) {
                        target.onDragStart(x, y);
                    }
                }
                if (dragging) {
                    // During a pinch, movement is left to onScale's focus deltas. lastTouch still
                    // moves on, so the drag does not jump when the pinch ends.
                    if (!scaleDetector.isInProgress()) {
                        target.onDrag(dx, dy, x, y);
                    }
                    lastTouchX = x;
                    lastTouchY = y;
                    if (velocityTracker != null) {
                        // Apart from the down event, only moves of an ongoing drag are tracked, so
                        // the fling speed reflects the drag itself.
                        velocityTracker.addMovement(ev);
                    }
                }
                break;
            }
            // Ends any drag without a fling and releases the tracker.
            case MotionEvent.ACTION_CANCEL:
                activePointerId = INVALID_POINTER_ID;
                if (dragging) {
                    target.onDragEnd(getActiveX(ev), getActiveY(ev));
                }
                recycleVelocityTracker();
                break;
            case MotionEvent.ACTION_UP:
                activePointerId = INVALID_POINTER_ID;
                if (dragging) {
                    // The lift point becomes both the end of the drag and the start point of the
                    // fling.
                    lastTouchX = getActiveX(ev);
                    lastTouchY = getActiveY(ev);
                    target.onDragEnd(lastTouchX, lastTouchY);
                    if (velocityTracker != null) {
                        velocityTracker.addMovement(ev);
                        // 1000 gives velocities in pixels per second, the same unit as
                        // minimumVelocity.
                        velocityTracker.computeCurrentVelocity(1000);
                        float vX = velocityTracker.getXVelocity();
                        float vY = velocityTracker.getYVelocity();
                        // Either axis alone is enough: with a minimum of 50, velocities of (-30,
                        // 60) count as a fling.
                        if (Math.max(Math.abs(vX), Math.abs(vY)) >= minimumVelocity) {
                            target.onFling(lastTouchX, lastTouchY, -vX, -vY);
                        }
                    }
                }
                recycleVelocityTracker();
                break;
            case MotionEvent.ACTION_POINTER_UP: {
                int pointerIndex = ev.getActionIndex();
                if (ev.getPointerId(pointerIndex) == activePointerId) {
                    // the dragging pointer lifted: go on with another one
                    int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    // The lifting pointer is still part of this event, so with two or more
                    // pointers the other index, 1 or 0, is valid. Moving lastTouch to the new
                    // pointer keeps the next delta from jumping by the distance between the
                    // fingers.
                    activePointerId = ev.getPointerId(newPointerIndex);
                    lastTouchX = ev.getX(newPointerIndex);
                    lastTouchY = ev.getY(newPointerIndex);
                }
                break;
            }
        }
        // After UP or CANCEL the index falls back to pointer id 0. findPointerIndex gives -1 for
        // an id that is not in the event; reading coordinates with that index raises the exception
        // that onTouchEvent catches.
        activePointerIndex = ev.findPointerIndex(activePointerId != INVALID_POINTER_ID ? activePointerId : 0);
        return true;
    }

    private void recycleVelocityTracker() {
        // The tracker goes back to the platform pool and the field is set to null, so the null
        // checks above skip tracking until the next ACTION_DOWN.
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }
}
