/*
 * Chooses a RecyclerView column count from the view's width. The count given to setSpanCount
 * serves as the base, and once the view is attached the manager replaces it with the count whose
 * column width is closest to the width the base gives on the smallest screen width. A view that
 * has no width yet gets a one-shot global layout listener that recomputes after layout.
 */
package com.el.alfa.aslam;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Mirrors the last value that callers give to setSpanCount() and is used as the base for
     * recomputing; the computed counts bypass it, so a recompute never grows its own base.
     */
    protected int spanCount;
    /**
     * Weak, so the manager does not keep a detached RecyclerView alive; detaching clears it.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * baseSpanCount must be positive because smallestWidth is divided by it; each call made at
     * zero width registers one more listener.
     */
    protected final int computeSpanCount(int baseSpanCount) {
        RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null) {
            return baseSpanCount;
        } else if (recyclerView.getWidth() == 0) {
            // not laid out yet: recompute once the layout is known
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(recyclerView));
            return baseSpanCount;
        } else {
            Context context = recyclerView.getContext();

            if (!ScreenUtils.useAdaptiveColumns(context)) {
                return baseSpanCount;
            }

            final int MAXCOLS = 9;
            final int appWidth = recyclerView.getWidth();
            final int smallestWidth = ScreenUtils.getSmallestWidth(context);
            // For example, a base of 2 and smallestWidth 360 give breakWidth 180. With appWidth
            // 720, the loop tries 2 (360, diff 180), 3 (240, 60), 4 (180, 0) and 5 (144, 36); at 5
            // the diff grows, so it stops and returns 4.
            final int breakWidth = smallestWidth / baseSpanCount;
            int newSpanCount = baseSpanCount;

            int oldDiff = Integer.MAX_VALUE;
            int minDiff = Integer.MAX_VALUE;

            // pick the column count whose column width comes closest to breakWidth
            for (int colcount = baseSpanCount; colcount < baseSpanCount + MAXCOLS; colcount++) {
                int newWidth = appWidth / colcount;
                int newDiff = Math.abs(newWidth - breakWidth);
                if (newDiff < minDiff) {
                    minDiff = newDiff;
                    newSpanCount = colcount;
                } else if (newDiff > oldDiff) {
                    break;
                }
                oldDiff = newDiff;
            }

            return newSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<RecyclerView>(view);
        // Recomputes from the stored base right after attaching; at zero width this defers to the
        // listener.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView view) {
            recyclerView = view;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself first, so it runs once per registration; SDKs older
                // than JELLY_BEAN offer only the older method name.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
