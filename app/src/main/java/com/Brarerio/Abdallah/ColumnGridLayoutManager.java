package com.Brarerio.Abdallah;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A RecyclerView LayoutManager which manages the number of columns,
 * adjusting them to the view width so that column width is as close as
 * possible to a reference width derived from the initial span count.

 * Usage:
 *     GridLayoutManager gridLayoutManager =
 *         new ColumnGridLayoutManager(getActivity(), NUM_COLUMNS);
 *
 *     mRecyclerView.setLayoutManager(gridLayoutManager);
 * <p>
 * Where NUM_COLUMNS is the default number of columns the layout must have
 * </p>
 */

public class ColumnGridLayoutManager extends GridLayoutManager {

    // We'll search count using the range (spanCount:spanCount+SPAN_RANGE)
    protected static final int SPAN_RANGE = 9;
    protected int spanCount; // default span count
    /**
     * Empty until attached, so calculateSpanCount returns the default; weak so a detached view is
     * not held.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    /**
     * Initializes the GridLayoutManager instance
     *
     * @param context the device's context
     * @param spanCount initial span count
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Calculates the most approximate span count that keeps the column width as close as possible
     * to that indicated for default span count. Only returns a span count different than default
     * one if ScreenUtils.isLandscape is true.
     *
     * @return span count approximating the desired column width
     */
    protected final int calculateSpanCount(int defaultSpanCount) {

        final RecyclerView rv = this.recyclerViewRef.get();

        if (rv == null) {
            return defaultSpanCount; // Not ready yet to determine
        }

        // Width is 0 before the first layout; the listener recalculates once layout has happened.
        if (rv.getWidth() == 0) {
            final ViewTreeObserver treeObserver = rv.getViewTreeObserver();
            treeObserver.addOnGlobalLayoutListener(
                    new ColumnLayoutListener(rv));
            return defaultSpanCount; // Not ready yet
        }

        // This default span count approximates desired nominal column width
        int newSpanCount = defaultSpanCount;

        Context context = rv.getContext();

        // In landscape, use span count to achieve desired column width
        if (ScreenUtils.isLandscape(context)) {
            final int viewWidth = rv.getWidth();
            // Calculate a reference column width
            final int refColWidth = ScreenUtils.getPortraitWidth(context) / defaultSpanCount;
            int minWidthDiff = Integer.MAX_VALUE;
            int lastWidthDiff = Integer.MAX_VALUE;
            // Try a range of span count until the one that most closely
            // replicates reference column width
            for (int i = 0; i < SPAN_RANGE; ++i) {
                // Example: portrait width 1080 with a default of 3 gives a reference of 360. A
                // landscape width of 1920 gives 3→640 (diff 280), 4→480 (120), 5→384 (24), 6→320
                // (40). The difference rises at 6, so the search stops and 5 is chosen.
                final int tmpSpanCount = defaultSpanCount + i;
                final int tmpColumnWidth = viewWidth / tmpSpanCount;
                final int widthDiff = Math.abs(tmpColumnWidth - refColWidth);
                // Go update difference-related variables if a smaller
                // width difference (that is, closer to column reference)
                // has been found
                if (widthDiff < minWidthDiff) {
                    minWidthDiff = widthDiff;
                    newSpanCount = tmpSpanCount;
                } else if (widthDiff > lastWidthDiff) {
                    break;
                }
                lastWidthDiff = widthDiff;
            }
        }

        return newSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerViewRef = new WeakReference<>(view);
        // The reference is stored first because calculateSpanCount reads it.
        setSpanCount(calculateSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Cleared so that later calculations fall back to the default.
        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        // The default stays as given to the constructor, so each calculation starts from it.
        super.setSpanCount(spanCount);
    }

    /**
     * This global layout listener will notice when view is drawn/layout out and its ready to
     * invoke the layout manager again, this time to calculate a better span count
     */
    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Removed first so each registration fires only once; every zero-width calculation
            // adds a new listener.
            final View view = this.recyclerView;
            // Before API 16 only the older method name exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            final GridLayoutManager layoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();
            // Uses the outer instance's spanCount and assumes the view still has a
            // GridLayoutManager.
            layoutManager.setSpanCount(calculateSpanCount(spanCount));
        }

    }

}
