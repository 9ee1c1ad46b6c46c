/*
 * Picks and aligns the snap target for a RecyclerView. The LinearSnapHelper base asks findSnapView
 * which item to snap to. It then asks calculateDistanceToFinalSnap how far to scroll so that
 * item's decorated start meets the padded start of the list. Both methods use the per-axis
 * OrientationHelper getters, which keep one helper per axis and rebuild it when the layout manager
 * changes.
 */
package com.vn.solnotro.vtools.Utility.Extent;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Snaps a list so that, when a fling or scroll ends, the first visible item is aligned with the
 * start of the list. Once the last item is fully shown the list is left where it stopped.
 */
public class SnapUtil extends LinearSnapHelper {

    /**
     * Cached per axis; the getters compare the helper's layout manager by reference and replace
     * the helper on a mismatch.
     */
    private OrientationHelper verticalHelper, horizontalHelper;

    public SnapUtil() {
    }

    @Override
    public int[] calculateDistanceToFinalSnap(@NonNull RecyclerView.LayoutManager layoutManager, @NonNull View targetView) {
        // An axis that cannot scroll keeps 0, so only the scrolling axis moves.
        int[] out = new int[2];
        if (layoutManager.canScrollHorizontally()) {
            OrientationHelper helper = getHorizontalHelper(layoutManager);
            // Signed distance, for example a decorated start of 120 with 16 of start padding gives
            // 104, scrolling forward; a start above the padding gives a negative value.
            out[0] = helper.getDecoratedStart(targetView) - helper.getStartAfterPadding();
        }
        if (layoutManager.canScrollVertically()) {
            OrientationHelper helper = getVerticalHelper(layoutManager);
            out[1] = helper.getDecoratedStart(targetView) - helper.getStartAfterPadding();
        }
        return out;
    }

    @Nullable
    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        if (!(layoutManager instanceof LinearLayoutManager)) {
            // Other layout managers keep LinearSnapHelper's own choice of target.
            return super.findSnapView(layoutManager);
        }
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
        int first = linearLayoutManager.findFirstVisibleItemPosition();
        // Returning null means no snap: nothing is laid out, or the last item is already fully on
        // screen.
        if (first == RecyclerView.NO_POSITION
                || linearLayoutManager.findLastCompletelyVisibleItemPosition() == layoutManager.getItemCount() - 1) {
            return null;
        }
        OrientationHelper helper = layoutManager.canScrollHorizontally()
                ? getHorizontalHelper(layoutManager) : getVerticalHelper(layoutManager);
        // The position can be outside the attached views, which gives null.
        View firstView = layoutManager.findViewByPosition(first);
        if (firstView == null) {
            return null;
        }
        // The first item snaps back when at least half of it is still shown, otherwise the next
        // one snaps to the start.
        int shown = helper.getDecoratedEnd(firstView) - helper.getStartAfterPadding();
        if (shown >= helper.getDecoratedMeasurement(firstView) / 2) {
            return firstView;
        }
        // Null when the next item is not attached, which again leaves the list unsnapped.
        return layoutManager.findViewByPosition(first + 1);
    }

    private OrientationHelper getVerticalHelper(RecyclerView.LayoutManager layoutManager) {
        if (verticalHelper == null || verticalHelper.getLayoutManager() != layoutManager) {
            verticalHelper = OrientationHelper.createVerticalHelper(layoutManager);
        }
        return verticalHelper;
    }

    private OrientationHelper getHorizontalHelper(RecyclerView.LayoutManager layoutManager) {
        if (horizontalHelper == null || horizontalHelper.getLayoutManager() != layoutManager) {
            horizontalHelper = OrientationHelper.createHorizontalHelper(layoutManager);
        }
        return horizontalHelper;
    }
}
