/*
 * Decides whether content can be pulled to refresh or to load more. A delegate, when set, answers
 * both questions; otherwise SmartUtil checks the content view at touchPoint. Callers assign the
 * public fields directly.
 */
package smart.refresh.internal;

import android.graphics.PointF;
import android.view.View;

import com.scwang.smart.refresh.layout.listener.ScrollBoundaryDecider;

import com.scwang.smart.refresh.layout.util.SmartUtil;

public class TouchPointDecider implements ScrollBoundaryDecider {

    /**
     * Point of the current touch, passed to both SmartUtil checks.
     */
    public PointF touchPoint;
    public ScrollBoundaryDecider delegate;
    public boolean enabled = true;

    @Override
    public boolean canRefresh(View content) {
        if (delegate != null) {
            return delegate.canRefresh(content);
        }
        return SmartUtil.canRefresh(content, touchPoint);
    }

    @Override
    public boolean canLoadMore(View content) {
        if (delegate != null) {
            return delegate.canLoadMore(content);
        }
        // Only the bottom check receives the enabled flag.
        return SmartUtil.canLoadMore(content, touchPoint, enabled);
    }
}
