/*
 * Stand-in for recyclerview-v7's RecyclerView (real names): a FrameLayout holding a framework
 * GridView. The GridView is fed by a BaseAdapter that asks the RecyclerView adapter for the item
 * count, creates a view holder per row view (reusing the holder of a recycled view) and binds it.
 * The number of columns comes from the layout manager (a GridLayoutManager's span count).
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.FrameLayout;

import java.util.Map;
import java.util.WeakHashMap;

public class RecyclerView extends FrameLayout {

    public static abstract class LayoutManager {
        int columns() {
            return 1;
        }
    }

    public static abstract class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public static abstract class Adapter<VH extends ViewHolder> {

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();
    }

    /** Hands the GridView's requests on to a RecyclerView adapter. */
    private static final class Bridge<VH extends ViewHolder> extends BaseAdapter {

        final Adapter<VH> adapter;
        private final Map<View, VH> holders = new WeakHashMap<>();

        Bridge(Adapter<VH> adapter) {
            this.adapter = adapter;
        }

        @Override
        public int getCount() {
            return adapter.getItemCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            VH holder = convertView == null ? null : holders.get(convertView);
            if (holder == null) {
                holder = adapter.onCreateViewHolder(parent, 0);
                holders.put(holder.itemView, holder);
            }
            adapter.onBindViewHolder(holder, position);
            return holder.itemView;
        }
    }

    private final GridView gridView;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gridView = new GridView(context);
        gridView.setNumColumns(1);
        addView(gridView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setLayoutManager(LayoutManager layout) {
        gridView.setNumColumns(layout.columns());
    }

    @SuppressWarnings("unchecked")
    public void setAdapter(Adapter adapter) {
        gridView.setAdapter(new Bridge<ViewHolder>((Adapter<ViewHolder>) adapter));
    }
}
