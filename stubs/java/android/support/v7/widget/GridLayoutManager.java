/*
 * Stand-in for recyclerview-v7's GridLayoutManager (real name): only carries the span count,
 * which the RecyclerView stand-in uses as its GridView's number of columns.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {

    final int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        this.spanCount = spanCount;
    }

    @Override
    int columns() {
        return spanCount;
    }
}
