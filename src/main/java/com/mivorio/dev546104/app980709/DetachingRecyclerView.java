/*
 * RecyclerView that drops its adapter when it leaves the window; the constructors only forward to
 * RecyclerView's matching constructors.
 */
package com.mivorio.dev546104.app980709;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView which empties its adapter when it is detached from the window.
 */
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
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Runs after the superclass detach; passing null with true removes and recycles the
        // current item views and leaves no adapter attached.
        swapAdapter(null, true);
    }
}
