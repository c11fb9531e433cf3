/*
 * Adapts a list of (id, name) pairs to a list the user can reorder by drag and drop, built on the
 * draglistview library's DragItemAdapter. Each row shows the name, an optional drag icon and a
 * separator that is hidden on the last row. getUniqueItemId hands the pair's Long id to the
 * library so it can track rows while they move, and getItemNames reads the names back in the
 * list's current order.
 */
package com.dornetix.cda.adapters;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.woxthebox.draglistview.DragItemAdapter;
import com.dornetix.cda.Utils.ImageUtils;
import com.dornetix.cda3.R;

import java.util.ArrayList;
import java.util.List;

public class WidgetSortAdapter extends DragItemAdapter<Pair<Long, String>, WidgetSortAdapter.SortViewHolder> {

    private Context context;
    /**
     * View id of the drag handle, read by each SortViewHolder as it is created; the constructor
     * sets it before any holder can exist.
     */
    private int grabHandleId;
    private boolean dragOnLongPress;
    private boolean showDragIcon;

    public class SortViewHolder extends DragItemAdapter.ViewHolder {

        private TextView nameText;
        private ImageView dragIcon;
        private View separator;

        SortViewHolder(View itemView) {
            super(itemView, grabHandleId, dragOnLongPress);

            nameText = (TextView)itemView.findViewById(R.id.tvWidgetName);
            dragIcon = (ImageView)itemView.findViewById(R.id.ivWidgetDragIcon);
            separator = (View)itemView.findViewById(R.id.vWidgetSeparator);
        }

        @Override
        public void onItemClicked(View view) {

        }

        @Override
        public boolean onItemLongClicked(View view) {
            // Returning true reports the long-click as handled.
            return true;
        }
    }

    public WidgetSortAdapter(Context context, ArrayList<Pair<Long, String>> list, int grabHandleId, boolean dragOnLongPress, boolean showDragIcon) {
        this.context = context;
        this.grabHandleId = grabHandleId;
        this.dragOnLongPress = dragOnLongPress;
        this.showDragIcon = showDragIcon;

        // Hands the list to the base class, which stores it as mItemList, the list every other
        // method here reads.
        setItemList(list);
    }

    public List<String> getItemNames() {
        List<String> names = new ArrayList<>();

        // Names come back in mItemList order, so after the user reorders rows the result follows
        // the new order.
        for (int i = 0; i < mItemList.size(); i++) {
            names.add(mItemList.get(i).second);
        }

        return names;
    }

    @Override
    public void onBindViewHolder(SortViewHolder holder, int position) {
        // Runs the DragItemAdapter binding before this row's own fields are set.
        super.onBindViewHolder(holder, position);

        String text = mItemList.get(position).second;
        // Tags the row view with its pair, so code holding only the view can recover the item.
        holder.itemView.setTag(mItemList.get(position));
        holder.nameText.setText(text);

        // Without the drag icon the drawable is cleared, so a recycled row does not keep one; the
        // separator is then hidden only at index size - 1.
        if (showDragIcon) {
            holder.dragIcon.setImageDrawable(ImageUtils.getTintedDrawable(context, R.mipmap.ic_hamburger, ContextCompat.getColor(context, R.color.greyA)));
        } else {
            holder.dragIcon.setImageDrawable(null);
        }

        holder.separator.setVisibility(position == mItemList.size() - 1 ? View.GONE : View.VISIBLE);
    }

    @Override
    public SortViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_widget_sort, parent, false);
        return new SortViewHolder(view);
    }

    @Override
    public long getUniqueItemId(int position) {
        // The Long id is unboxed to a long, and ids need to be distinct for the library to tell
        // rows apart while dragging.
        return mItemList.get(position).first;
    }
}
