/*
 * Grid layout manager that adjusts its column count to the RecyclerView's actual width. When the
 * view is attached, it keeps a weak reference to it and computes a count starting from the base
 * count. If the view has no width yet, a one-shot global layout listener repeats the computation
 * after layout.
 */
package com.velvevia.lagupeterpan.lengkapoffline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerViewRef;

    /**
     * One-shot listener: it unregisters itself before recomputing, so it runs only on the first
     * global layout after it is added.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Before API 16 the removal method has the older name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Applies the result through the superclass setter, so spanCount stays at the base
            // count.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Picks the column count (from the given count up to eight more) whose column width
     * comes closest to the reference column width.
     */
    protected final int computeSpanCount(int baseSpanCount) {
        RecyclerView recyclerView = this.recyclerViewRef.get();
        // While detached there is no view to measure, so the base count is used unchanged.
        if (recyclerView == null) {
            return baseSpanCount;
        }
        // A zero width means the view has not been laid out yet, so the real computation is
        // deferred until layout.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return baseSpanCount;
        }
        Context context = recyclerView.getContext();
        if (!LayoutUtils.useAdaptiveColumns(context)) {
            return baseSpanCount;
        }
        int width = recyclerView.getWidth();
        int targetColumnWidth = LayoutUtils.getReferenceWidth(context) / baseSpanCount;
        int bestDiff = Integer.MAX_VALUE;
        int previousDiff = Integer.MAX_VALUE;
        int bestCount = baseSpanCount;
        // Example: width 1080, target 300, base 2 gives diffs 240, 60, 30, then 84 at five
        // columns, which stops the loop and yields 4.
        for (int offset = 0; offset < 9; offset++) {
            int candidate = baseSpanCount + offset;
            int diff = Math.abs((width / candidate) - targetColumnWidth);
            if (diff < bestDiff) {
                bestDiff = diff;
                bestCount = candidate;
            } else if (diff > previousDiff) {
                break;
            }
            previousDiff = diff;
        }
        return bestCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<>(recyclerView);
        // The adapted count is set past this class's setSpanCount, so spanCount keeps the base
        // count and each recompute starts from it again.
        super.setSpanCount(computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        // Clears the reference so that later computations fall back to the base count.
        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
