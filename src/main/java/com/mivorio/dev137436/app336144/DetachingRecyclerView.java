/*
 * RecyclerView that drops its adapter when removed from its window, so the detached view stops
 * holding the adapter; the three constructors only pass their arguments to RecyclerView.
 */
package com.mivorio.dev137436.app336144;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(final Context context) {
        super(context);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the child views already shown.
        swapAdapter(null, true);
    }

}
