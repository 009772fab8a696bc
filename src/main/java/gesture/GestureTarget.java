/*
 * Callback contract that ScaleDragDetector drives. A drag is reported as onDragStart, then a run
 * of onDrag deltas, then onDragEnd, which a fling may follow. Pinch steps come through onScale.
 */
package gesture;

/**
 * Receives the scale, drag and fling gestures that ScaleDragDetector recognises, in view
 * coordinates.
 */
public interface GestureTarget {
    /**
     * @param scale factor since the previous call, about the focus point
     * @param dx    movement of the focus point since the previous call
     */
    void onScale(float scale, float focusX, float focusY, float dx, float dy);

    void onDragStart(float x, float y);

    /**
     * dx and dy are the change since the last reported position; x and y are where the pointer is
     * now.
     */
    void onDrag(float dx, float dy, float x, float y);

    /**
     * The velocities are negated: a finger moving right gives a negative velocityX.
     */
    void onFling(float startX, float startY, float velocityX, float velocityY);

    void onDragEnd(float x, float y);
}
