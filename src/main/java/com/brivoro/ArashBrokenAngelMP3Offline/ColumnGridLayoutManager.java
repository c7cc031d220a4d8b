package com.brivoro.ArashBrokenAngelMP3Offline;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid layout manager that widens its span count to fit the RecyclerView's width when
 * ScreenMetrics reports an adaptive grid.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak, so the manager does not keep a detached RecyclerView alive. It is cleared again on
     * detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    protected int columns;

    /**
     * Creates a vertical GridLayoutManager
     *
     * @param context Current context, will be used to access resources
     * @param columnCount specified number of columns
     */
    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
    }

    /**
     * Computes the span count based on the screen width and the target column width,
     * provided that the width of the view containing the RecyclerView can be determined
     * , or takes the starting span count if no width can be determined.
     *
     * @param spanCount the starting span count
     * @return the computed span count
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }
        // Width is 0 until the first layout pass. The listener recomputes the span once the view
        // has been measured.
        if (recyclerView.getWidth() == 0) {
            // Wait for layout to complete before proceeding.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(recyclerView));
            return spanCount;
        }
        Context context = recyclerView.getContext();
        if (ScreenMetrics.isAdaptiveGrid(context)) {
            // We look for the column count that provides the closest pixels/column to the preferred pixels/column.
            int recyclerViewWidth = recyclerView.getWidth();
            // spanCount must be at least 1, or this divides by zero. Example: preferred grid width
            // 1200 and spanCount 3 give 400 px per column. At width 1080, 3 columns give 360 (off
            // by 40) and 4 give 270 (off by 130). The deviation grows, so the search stops and
            // keeps 3.
            int preferredPixelsPerColumn = ScreenMetrics.getPreferredGridWidth(context) / spanCount;
            int optimalColumnCount = spanCount;
            int smallestDeviation = Integer.MAX_VALUE;
            int previousDeviation = Integer.MAX_VALUE;
            // Tries spanCount to spanCount + 8 columns, never fewer than spanCount, and stops as
            // soon as the deviation starts growing.
            for (int i = 0; i < 9; i++) {
                int columnCount = spanCount + i;
                int actualPixelsPerColumn = recyclerViewWidth / columnCount;
                int deviationPixelsPerColumn = actualPixelsPerColumn - preferredPixelsPerColumn;
                int deviation = Math.abs(deviationPixelsPerColumn);
                if (deviation < smallestDeviation) {
                    smallestDeviation = deviation;
                    optimalColumnCount = columnCount;
                } else {
                    if (deviation > previousDeviation) {
                        break;
                    }
                }
                previousDeviation = deviation;
            }
            return optimalColumnCount;
        }
        return spanCount;
    }

    protected final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public LayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        @Override
        public final void onGlobalLayout() {
            // Recompute the span count.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // removeOnGlobalLayoutListener only exists from API 16. The listener is removed
                // before recomputing, so it fires only once.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columns));
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        super.setSpanCount(computeSpanCount(columns));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int count) {
        super.setSpanCount(count);
        // Only a count set from outside is kept: the recomputes above set the span through super,
        // so each one starts from this count and not from the previous result.
        columns = count;
    }

}
