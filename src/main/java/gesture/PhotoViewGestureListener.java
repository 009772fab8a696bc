/*
 * Callbacks for a lift, a single tap and a long tap on a photo view.
 */
package gesture;

/**
 * Taps on a PhotoView: image coordinates first, then view coordinates.
 */
public interface PhotoViewGestureListener {
    /**
     * Takes only view coordinates, unlike the two tap callbacks.
     */
    void onUp(float x, float y);

    void onSingleTap(float imgX, float imgY, float x, float y);

    /**
     * @return whether the long tap was used
     */
    boolean onLongTap(float imgX, float imgY, float x, float y);
}
