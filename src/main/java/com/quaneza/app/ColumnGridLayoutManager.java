package com.quaneza.app;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager implementation that automatically manages the number of columns
 * based on an ideal column width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * A weak reference so the layout manager does not keep a detached RecyclerView alive; it is
     * empty before attach and after detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);


    /**
     * Recomputes the span count once the RecyclerView has been laid out and has a width.
     */
    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first, so it runs only once even though setSpanCount can
            // trigger another layout.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            layoutManager.setSpanCount(computeSpanCount(spanCount));
        }

    }


    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Kept as the base span count that later computations start from; note that
        // computeSpanCount's result is also stored here.
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    protected int spanCount;

    protected final int computeSpanCount(int defaultSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return defaultSpanCount;
        }
        // A zero width means the view has not been laid out yet, so the default is kept until the
        // layout listener recomputes it.
        if (recyclerView.getWidth() == 0) {
            // Listen only one time for the layout changed
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
            return defaultSpanCount;
        }

        Context context = recyclerView.getContext();
        if (ScreenUtils.isLargeScreen(context)) {
            // Try span counts starting at one and compare the resulting
            // column width with the ideal column width.
            int pageWidth = recyclerView.getWidth();
            // The ideal width divides the screen width, not the view width, so a narrower view
            // gets fewer columns. For example a screen 1200 wide with a default of 3 gives 400; a
            // view 1000 wide keeps 3 (333, diff 67) over 2 (500, diff 100) and 4 (250, diff 150),
            // and a view 600 wide picks 2 (300, diff 100).
            int idealColumnWidth = ScreenUtils.getScreenWidth(context) / defaultSpanCount;
            int smallestDiff = Integer.MAX_VALUE;
            int spanCount = defaultSpanCount;
            final int candidateCount = 9;
            // Candidates run from one up to defaultSpanCount + 8; because column width only
            // shrinks, the difference first falls and then grows.
            for (int possibleSpanCount = 1; possibleSpanCount < defaultSpanCount + candidateCount;
                        possibleSpanCount++) {
                int columnWidth = pageWidth / possibleSpanCount;
                int absoluteDiff = Math.abs(columnWidth - idealColumnWidth);
                // Keep the span count whose column width is closest to the ideal one
                // and stop as soon as the difference starts growing.
                if (absoluteDiff < smallestDiff) {
                    smallestDiff = absoluteDiff;
                    spanCount = possibleSpanCount;
                } else if (absoluteDiff > smallestDiff) {
                    break;
                }
            }

            return spanCount;
        } else {
            return defaultSpanCount;

        }
    }

}
