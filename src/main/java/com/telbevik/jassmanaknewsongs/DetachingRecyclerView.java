/*
 * A RecyclerView that drops its adapter when it is removed from the window, so a detached list
 * keeps no adapter or child views.
 */
package com.telbevik.jassmanaknewsongs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing null with true removes and recycles the current child views and clears the
        // adapter, so a reattached view shows nothing until an adapter is set again.
        swapAdapter(null, true);
    }
}
