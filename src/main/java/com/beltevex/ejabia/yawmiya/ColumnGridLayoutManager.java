/*
 * A grid layout manager that can widen the span count to fit the RecyclerView's width. The
 * spanCount field keeps the count set from outside, while calculateSpanCount derives the count
 * actually given to the grid, once on attach and again after the first layout if the view had no
 * width yet. The view is held weakly and dropped on detach.
 */
package com.beltevex.ejabia.yawmiya;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);
    protected int spanCount;

    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView rv) {
            recyclerView = rv;
        }

        @Override
        public final void onGlobalLayout() {
            // Removes itself first so it runs only once; the older removal name is needed before
            // API 16.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final int calculateSpanCount(int colCount) {
        RecyclerView rv = recyclerView.get();
        if (rv == null) {
            return colCount;
        }

        // A zero width means the view is not laid out yet; the listener recomputes after layout
        // and the requested count is used meanwhile.
        if (rv.getWidth() == 0) {
            rv.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(rv));
            return colCount;
        }

        Context context = rv.getContext();

        if (ScreenUtils.shouldAdaptColumns(context)) {
            // pick the column count whose width is closest to the preferred column width
            int width = rv.getWidth();
            int prefWidth = ScreenUtils.getBaseWidth(context) / colCount;
            int diffWidth = Integer.MAX_VALUE;
            int diff;
            int bestCount = colCount;

            // Tries up to nine counts from colCount upward and stops once the difference grows; a
            // tie keeps the smaller count. Example with width 2160, base width 1080 and colCount
            // 2: the preferred width is 540, counts 2, 3 and 4 give widths 1080, 720 and 540, then
            // 5 gives 432, so 4 is chosen.
            for (int b=0; b<9; b++) {
                int c = colCount + b;
                int w = width / c;
                diff = Math.abs(w - prefWidth);
                if (diff < diffWidth)
                {
                    diffWidth = diff;
                    bestCount = c;
                }
                else if (diff > diffWidth)
                {
                    break;
                }
            }

            return bestCount;
        }

        return colCount;
    }

    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);

        // Set before calculating, since calculateSpanCount reads the view through this reference.
        this.recyclerView = new WeakReference<RecyclerView>(recyclerView);
        super.setSpanCount(calculateSpanCount(spanCount));
    }

    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);

        this.recyclerView = new WeakReference<RecyclerView>(null);
    }

    /**
     * Keeps the field at the count set from outside, such as the constructor's, so later
     * calculations start from it. The fitted count goes to the grid alone, through super.
     */
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);

        this.spanCount = spanCount;
    }
}
