/*
 * Grid layout manager that, on large screens, raises the requested span count so that columns in
 * the RecyclerView come out about as wide as they would if the whole screen width were split into
 * the requested number of columns. The count passed to setSpanCount is kept as the base, and each
 * recomputation applies its result through the superclass so the base stays unchanged. The
 * RecyclerView is held weakly while attached, and when it has no width yet the recomputation waits
 * for a one-shot global layout listener.
 */
package com.norverex.kesayangankusamudracinta;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /*
     * Picks the span count whose column width comes closest to the screen width
     * divided by the given span count.
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null) {
            return spanCount;
        }
        // Width is 0 before the first layout pass, so the base count is used for now and the
        // listener recomputes once a width exists.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
            return spanCount;
        }
        final Context context = recyclerView.getContext();
        if (ScreenUtils.isLargeScreen(context)) {
            final int recyclerViewW = recyclerView.getWidth();
            final int screenW = ScreenUtils.getScreenWidth(context);
            // Target width per column, for example screen 1200 px with span 3 gives 400 px.
            final int columnWidth = screenW / spanCount;
            final int maxSteps = 9;
            int bestSpanCount = spanCount, minDiffW = Integer.MAX_VALUE, lastDiffW = Integer.MAX_VALUE;
            // Tries at most 9 counts, from the base up to base + 8, and stops once the difference
            // starts growing. Example: target 400 and view 1200 px gives span 3 a difference of 0
            // and span 4 a difference of 100, so the loop stops and 3 is kept.
            for (int tempSpanCount = spanCount; tempSpanCount < spanCount + maxSteps; tempSpanCount++) {
                int tempColumnWidth = recyclerViewW /tempSpanCount;
                int diffW = Math.abs(tempColumnWidth - columnWidth);
                if (diffW < minDiffW) {
                    minDiffW = diffW;
                    bestSpanCount = tempSpanCount;
                } else if (diffW > lastDiffW) {
                    break;
                }
                lastDiffW = diffW;
            }
            spanCount = bestSpanCount;
        }
        return spanCount;
    }

    protected final class SpanUpdateListener implements android.view.ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView mRecyclerView) {
            recyclerView = mRecyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself, so it runs once; the older method name is needed
                // below API 16.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Recomputes from the stored base and applies the result through super, so the base
            // field is not overwritten.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // The view is held weakly so the manager does not keep it alive; the span is recomputed on
        // every attach.
        recyclerRef = new WeakReference<>(view);

        super.setSpanCount(computeSpanCount(spanCount));
   }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // With the reference cleared, computeSpanCount returns the base count until the next
        // attach.
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // The count asked for; recomputations apply theirs through super, so each starts from it.
        this.spanCount = spanCount;
    }
}
