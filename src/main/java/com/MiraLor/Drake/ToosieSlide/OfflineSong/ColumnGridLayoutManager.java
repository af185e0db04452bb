package com.MiraLor.Drake.ToosieSlide.OfflineSong;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Adapts the column count so that cells stay close to the width they would have if the base count
 * spanned the whole screen.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * No initializer on purpose: GridLayoutManager's constructor calls the overridden
     * setSpanCount(), and an initializer would overwrite that value.
     */
    protected int spanCount;
    /**
     * Weak, so a detached RecyclerView is not kept alive by its layout manager.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
    }

    /**
     * baseSpanCount must be positive, since it divides the widths. The result is never below
     * baseSpanCount.
     */
    protected final int computeSpanCount(int baseSpanCount) {

        RecyclerView recyclerView = recyclerRef.get();

        if(recyclerView == null) {
            return baseSpanCount;
        }

        // the view has not been laid out yet
        if (recyclerView.getWidth() == 0) {
            // get notified as soon as layout happens
            // and recompute the column count from there
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(recyclerView));
            return baseSpanCount;
        }

        // get the view's context
        Context context = recyclerView.getContext();

        // get the available width
        int width = recyclerView.getWidth();

        if(DisplayUtils.usesAdaptiveColumns(context)) {
            // get the screen width
            int screenWidth = DisplayUtils.getScreenWidth(context);

            // calculate the target view size in pixels
            int targetViewWidth = screenWidth / baseSpanCount;

            // calculate the actual view size for each candidate span count
            // and pick the span count for which the view width is closest to the target
            int bestDelta = Integer.MAX_VALUE;
            int lastDelta = Integer.MAX_VALUE;
            int bestSpanCount = baseSpanCount;

            // Tries at most 9 counts, from baseSpanCount to baseSpanCount + 8.
            for (int candidate = baseSpanCount; candidate < baseSpanCount + 9; candidate++) {
                int viewWidth = width / candidate;
                int delta = Math.abs(viewWidth - targetViewWidth);
                if (delta < bestDelta) {
                    // if new delta is better, store it
                    bestDelta = delta;
                    bestSpanCount = candidate;
                } else if (delta > lastDelta) {
                    // if the new delta is not better, and is even worse than last delta,
                    // we've had the best delta last iteration, so break the loop
                    break;
                }
                lastDelta = delta;
            }

            return bestSpanCount;
        }
        else {
            // fixed column count
            return baseSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerRef = new WeakReference<>(recyclerView);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        @SuppressWarnings("ConstantConditions")
        public SpanCountListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        @SuppressWarnings("ConstantConditions")
        public final void onGlobalLayout() {
            View view = recyclerView;
            // removeOnGlobalLayoutListener() exists only from Jelly Bean on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Recomputes from the current count. That count may already be an adapted value rather
            // than the one passed to the constructor.
            int spanCount = computeSpanCount(ColumnGridLayoutManager.this.spanCount);
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(spanCount);
        }
    }
}
