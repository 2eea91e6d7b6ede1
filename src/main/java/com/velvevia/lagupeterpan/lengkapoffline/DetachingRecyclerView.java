/*
 * A RecyclerView that lets go of its adapter when it is detached from the window, so the detached
 * view stops holding the adapter and its data.
 */
package com.velvevia.lagupeterpan.lengkapoffline;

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

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDetachedFromWindow() {
        // The superclass detach runs first; passing true to swapAdapter also removes and recycles
        // the current child views.
        super.onDetachedFromWindow();
        // Release the adapter when the view leaves the window
        swapAdapter(null, true);
    }
}
