/*
 * Grid layout manager that, on large screens, swaps the caller's span count for one whose column
 * width best matches the screen width divided by the caller's count. The caller's count is kept in
 * spanCount, and the computed count is passed only to GridLayoutManager, so every recomputation
 * starts from the caller's value. The count is computed on attach; if the RecyclerView has no
 * width yet, a one-shot global layout listener runs the computation again once layout has given it
 * one. The view is held weakly and dropped on detach.
 */
package com.dallarix.klasikdj.populer;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from Jelly Bean; older versions need the
            // deprecated name. Removing first makes the listener run once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Calls the super method so the stored caller count stays unchanged.
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }

    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /** The count given by the caller; a computed count goes to GridLayoutManager alone. */
    protected int spanCount;

    /**
     * GridLayoutManager's constructor calls the overridden setSpanCount, which fills spanCount.
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // Computed from the stored caller count and not the grid's current count, so repeated
        // attaches do not compound.
        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }


    /**
     * spanCount must be positive, as it is a divisor.
     */
    protected final int calculateSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }
        // Width 0 means layout has not run yet; the caller's count is used for now and the
        // listener applies the computed one later.
        if (recyclerView.getWidth() == 0) {
            ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(new GlobalLayoutListener(recyclerView));
            return spanCount;
        }

        final Context context = recyclerView.getContext();
        if (DisplayUtils.isLargeScreen(context)) {
            final int viewWidth = recyclerView.getWidth();
            int idealSpanWidth = DisplayUtils.getScreenWidth(context) / spanCount;
            int bestSpanCount = spanCount;
            int smallestDifference = Integer.MAX_VALUE;

            int previousDifference = Integer.MAX_VALUE;
            // Tries at most nine counts, from spanCount to spanCount+8, and stops early once the
            // difference grows. Example: screen 1200, spanCount 3 gives ideal 400; view width 1000
            // gives 333 (difference 67) at 3 and 250 (difference 150) at 4, so the loop breaks and
            // 3 is returned.
            for (int count = spanCount, i = 0; i < 9; ++i, ++count) {
                int spanWidth = viewWidth / count;
                int currentDifference = Math.abs(spanWidth - idealSpanWidth);
                if (currentDifference < smallestDifference) {
                    smallestDifference = currentDifference;
                    bestSpanCount = count;
                } else if (currentDifference > previousDifference) {
                    break;
                }
                previousDifference = currentDifference;
            }
            return bestSpanCount;

        } else {
            return spanCount;
        }
    }

}
