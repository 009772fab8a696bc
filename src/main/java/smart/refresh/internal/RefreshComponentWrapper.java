/*
 * Turns any View, or another refresh component, into a header or footer for a SmartRefreshLayout
 * by wrapping it. Each callback is forwarded to the wrapped component when it is a separate
 * object; otherwise it falls back to defaults taken from the wrapped view's layout params. When a
 * header is used as a footer, or the reverse, refresh states are translated to the wrapped
 * component's side and a scale-style component is mirrored. Subclasses choose the role by
 * implementing RefreshHeader or RefreshFooter.
 */
package smart.refresh.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.scwang.smart.refresh.layout.listener.OnStateChangedListener;

import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import com.scwang.smart.refresh.layout.api.RefreshComponent;
import com.scwang.smart.refresh.layout.api.RefreshFooter;
import com.scwang.smart.refresh.layout.api.RefreshHeader;
import com.scwang.smart.refresh.layout.api.RefreshKernel;
import com.scwang.smart.refresh.layout.api.RefreshLayout;

import com.scwang.smart.refresh.layout.constant.RefreshState;
import com.scwang.smart.refresh.layout.constant.SpinnerStyle;

public abstract class RefreshComponentWrapper extends RelativeLayout implements RefreshComponent {

    /**
     * Null for a plain view, and possibly this wrapper itself; every forwarding method checks both
     * so a wrapper never calls itself.
     */
    protected RefreshComponent wrappedComponent;
    protected View wrappedView;
    /**
     * Cached spinner style; once getSpinnerStyle sets it, it is returned without recomputing.
     */
    protected SpinnerStyle spinnerStyle;

    /**
     * Constructor for inflation: nothing is wrapped, so getView returns this wrapper.
     */
    protected RefreshComponentWrapper(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    protected RefreshComponentWrapper(View wrapperView) {
        // A view that already implements RefreshComponent is used as the component too; otherwise
        // the component is null.
        this(wrapperView, wrapperView instanceof RefreshComponent ? (RefreshComponent) wrapperView : null);
    }

    protected RefreshComponentWrapper(View wrapperView, RefreshComponent wrapperComponent) {
        super(wrapperView.getContext(), null, 0);
        this.wrappedView = wrapperView;
        this.wrappedComponent = wrapperComponent;
        // a scaling header used as footer (or the reverse) is flipped vertically
        if ((this instanceof RefreshFooter && wrapperComponent instanceof RefreshHeader && wrapperComponent.getSpinnerStyle() == SpinnerStyle.Scale)
                || (this instanceof RefreshHeader && wrapperComponent instanceof RefreshFooter && wrapperComponent.getSpinnerStyle() == SpinnerStyle.Scale)) {
            wrapperComponent.getView().setScaleY(-1);
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Also equal to any RefreshComponent backed by the same view, so a wrapper matches the
        // component it wraps when compared from this side.
        return super.equals(obj) || (obj instanceof RefreshComponent && getView() == ((RefreshComponent) obj).getView());
    }

    /**
     * Resolution order: the cached value, then the wrapped component's style (not cached), then
     * the spinnerStyle in SmartRefreshLayout layout params, then the first scaling style for a
     * view whose height is 0 or MATCH_PARENT, and Translate otherwise. Example: a plain view with
     * MATCH_PARENT height and no style in its params gets the first style in SpinnerStyle.values
     * with scale set, cached for later calls.
     */
    @Override
    public SpinnerStyle getSpinnerStyle() {
        if (spinnerStyle != null) {
            return spinnerStyle;
        }
        if (wrappedComponent != null && wrappedComponent != this) {
            return wrappedComponent.getSpinnerStyle();
        }
        if (wrappedView != null) {
            ViewGroup.LayoutParams lp = wrappedView.getLayoutParams();
            if (lp instanceof SmartRefreshLayout.LayoutParams) {
                spinnerStyle = ((SmartRefreshLayout.LayoutParams) lp).spinnerStyle;
                if (spinnerStyle != null) {
                    return spinnerStyle;
                }
            }
            if (lp != null) {
                if (lp.height == 0 || lp.height == LayoutParams.MATCH_PARENT) {
                    for (SpinnerStyle style : SpinnerStyle.values) {
                        if (style.scale) {
                            return spinnerStyle = style;
                        }
                    }
                }
            }
        }
        return spinnerStyle = SpinnerStyle.Translate;
    }

    /**
     * 获取真实视图
     *
     * @return View
     */
    @Override
    public View getView() {
        // The wrapped view when there is one, else this wrapper itself.
        return wrappedView == null ? this : wrappedView;
    }

    /**
     * With no separate component, a plain view carrying SmartRefreshLayout layout params has its
     * backgroundColor drawn behind this wrapper by the kernel.
     */
    @Override
    public void onInitialized(RefreshKernel kernel, int height, int maxDragHeight) {
        RefreshComponent refreshComponent = wrappedComponent;
        if (refreshComponent != null && refreshComponent != this) {
            refreshComponent.onInitialized(kernel, height, maxDragHeight);
        } else if (wrappedView != null) {
            ViewGroup.LayoutParams lp = wrappedView.getLayoutParams();
            if (lp instanceof SmartRefreshLayout.LayoutParams) {
                SmartRefreshLayout.LayoutParams srlLp = (SmartRefreshLayout.LayoutParams) lp;
                kernel.requestDrawBackgroundFor(this, srlLp.backgroundColor);
            }
        }
    }

    /**
     * Forwarded only; a plain view gets no animation call.
     */
    @Override
    public void onStartAnimator(RefreshLayout refreshLayout, int height, int maxDragHeight) {
        RefreshComponent refreshComponent = wrappedComponent;
        if (refreshComponent != null && refreshComponent != this) {
            refreshComponent.onStartAnimator(refreshLayout, height, maxDragHeight);
        }
    }

    @Override
    public void onHorizontalDrag(float percent, int offset, int maxOffset) {
        RefreshComponent refreshComponent = wrappedComponent;
        if (refreshComponent != null && refreshComponent != this) {
            refreshComponent.onHorizontalDrag(percent, offset, maxOffset);
        }
    }

    /**
     * RefreshLayout状态改变了
     *
     * @param refreshLayout RefreshLayout
     * @param oldState      改变前状态
     * @param newState      改变后状态
     */
    @Override
    public void onStateChanged(RefreshLayout refreshLayout, RefreshState oldState, RefreshState newState) {
        RefreshComponent refreshComponent = wrappedComponent;
        if (refreshComponent != null && refreshComponent != this) {
            // A footer wrapping a header converts each footer state with toHeader before
            // forwarding, and a header wrapping a footer converts header states with toFooter.
            // States belonging to neither side pass unchanged.
            if (this instanceof RefreshFooter && refreshComponent instanceof RefreshHeader) {
                if (oldState.isFooter) {
                    oldState = oldState.toHeader();
                }
                if (newState.isFooter) {
                    newState = newState.toHeader();
                }
            } else if (this instanceof RefreshHeader && refreshComponent instanceof RefreshFooter) {
                if (oldState.isHeader) {
                    oldState = oldState.toFooter();
                }
                if (newState.isHeader) {
                    newState = newState.toFooter();
                }
            }
            OnStateChangedListener stateListener = this.wrappedComponent;
            if (stateListener != null) {
                stateListener.onStateChanged(refreshLayout, oldState, newState);
            }
        }
    }

    /**
     * False whenever there is no separate component to ask.
     */
    @Override
    public boolean isSupportHorizontalDrag() {
        RefreshComponent refreshComponent = wrappedComponent;
        return refreshComponent != null && refreshComponent != this && refreshComponent.isSupportHorizontalDrag();
    }

    @Override
    public void onMoving(boolean isDragging, float percent, int offset, int height, int maxDragHeight) {
        RefreshComponent refreshComponent = wrappedComponent;
        if (refreshComponent != null && refreshComponent != this) {
            refreshComponent.onMoving(isDragging, percent, offset, height, maxDragHeight);
        }
    }

    @Override
    public void setPrimaryColors(int... colors) {
        RefreshComponent refreshComponent = wrappedComponent;
        if (refreshComponent != null && refreshComponent != this) {
            refreshComponent.setPrimaryColors(colors);
        }
    }

    /**
     * Returns 0 when there is no separate component to finish.
     */
    @Override
    public int onFinish(RefreshLayout layout, boolean success) {
        RefreshComponent refreshComponent = wrappedComponent;
        if (refreshComponent != null && refreshComponent != this) {
            return wrappedComponent.onFinish(layout, success);
        }
        return 0;
    }

    @SuppressLint("RestrictedApi")
    public boolean setNoMoreData(boolean noMoreData) {
        RefreshComponent refreshComponent = wrappedComponent;
        // True only when the wrapped component is a footer that accepts the call; a wrapped header
        // or a plain view gives false.
        return refreshComponent instanceof RefreshFooter && ((RefreshFooter) refreshComponent).setNoMoreData(noMoreData);
    }

    @Override
    public void onReleased(RefreshLayout refreshLayout, int height, int maxDragHeight) {
        RefreshComponent refreshComponent = wrappedComponent;
        if (refreshComponent != null && refreshComponent != this) {
            refreshComponent.onReleased(refreshLayout, height, maxDragHeight);
        }
    }
}
