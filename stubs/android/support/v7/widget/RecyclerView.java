// Plain stand-in for the Android support library's RecyclerView, which no reachable registry
// serves: it only holds an adapter and lays out nothing.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class RecyclerView extends ViewGroup {
    private Adapter adapter;

    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
    }

    public Adapter getAdapter() {
        return adapter;
    }

    /** Replaces the adapter; this stand-in keeps no views to recycle either way. */
    public void swapAdapter(Adapter adapter, boolean removeAndRecycleExistingViews) {
        this.adapter = adapter;
    }

    /**
     * Places no children; the support RecyclerView lays them out through its LayoutManager.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }

    public abstract static class Adapter {
    }
}
