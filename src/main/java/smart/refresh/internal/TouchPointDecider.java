package smart.refresh.internal;

import android.graphics.PointF;
import android.view.View;

import listener.ScrollBoundaryDecider;

import boundary.ScrollBoundaryUtils;

/**
 * Checks scroll boundaries. A non-null delegate answers both checks. Otherwise the shared utility
 * decides from the last touch point.
 */
public class TouchPointDecider implements ScrollBoundaryDecider {

    public PointF touchPoint;
    public ScrollBoundaryDecider delegate;
    public boolean enabled = true;

    @Override
    public boolean isAtTop(View tape) {
        if (delegate != null) {
            return delegate.isAtTop(tape);
        }
        // Only the top check receives the enabled flag.
        return ScrollBoundaryUtils.isAtTopBoundary(tape, touchPoint, enabled);
    }

    @Override
    public boolean isAtBottom(View tape) {
        if (delegate != null) {
            return delegate.isAtBottom(tape);
        }
        return ScrollBoundaryUtils.isAtBottomBoundary(tape, touchPoint);
    }
}
