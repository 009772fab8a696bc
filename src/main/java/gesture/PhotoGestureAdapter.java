/*
 * No-op base for PhotoViewGestureListener, so a listener overrides only the callbacks it needs.
 */
package gesture;

/**
 * Ignores every gesture; subclasses override the ones they handle.
 */
public class PhotoGestureAdapter implements PhotoViewGestureListener {
    @Override
    public void onUp(float x, float y) {
    }

    @Override
    public void onSingleTap(float imgX, float imgY, float x, float y) {
    }

    @Override
    public boolean onLongTap(float imgX, float imgY, float x, float y) {
        // Returning false reports the long tap as unused.
        return false;
    }
}
