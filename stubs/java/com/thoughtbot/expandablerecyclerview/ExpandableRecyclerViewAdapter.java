// Stand-in for thoughtbot's expandablerecyclerview (com.thoughtbot:expandablerecyclerview; the one
// served build is on the old support library, which can't run beside AndroidX): a RecyclerView
// adapter over groups that shows each group's row, followed by its children's rows while the group
// is expanded; clicking a group row expands or collapses it. Groups start collapsed.
package com.thoughtbot.expandablerecyclerview;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.thoughtbot.expandablerecyclerview.listeners.OnGroupClickListener;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import java.util.List;

public abstract class ExpandableRecyclerViewAdapter<GVH extends GroupViewHolder, CVH extends ChildViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements OnGroupClickListener {

    private static final int CHILD = 1;
    private static final int GROUP = 2;

    private final List<? extends ExpandableGroup> groups;
    private final boolean[] expanded;

    public ExpandableRecyclerViewAdapter(List<? extends ExpandableGroup> groups) {
        this.groups = groups;
        this.expanded = new boolean[groups.size()];
    }

    public List<? extends ExpandableGroup> getGroups() {
        return groups;
    }

    public abstract GVH onCreateGroupViewHolder(ViewGroup parent, int viewType);

    public abstract CVH onCreateChildViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindGroupViewHolder(GVH holder, int flatPosition, ExpandableGroup group);

    public abstract void onBindChildViewHolder(CVH holder, int flatPosition, ExpandableGroup group, int childIndex);

    /**
     * Returns {group index, child index or -1 for the group's own row} of a flat position.
     */
    private int[] unflatten(int flatPos) {
        int pos = flatPos;
        for (int g = 0; g < groups.size(); g++) {
            if (pos == 0)
                return new int[]{g, -1};
            int rows = expanded[g] ? groups.get(g).getItemCount() : 0;
            if (pos <= rows)
                return new int[]{g, pos - 1};
            pos -= rows + 1;
        }
        return null;
    }

    @Override
    public int getItemCount() {
        int count = groups.size();
        for (int g = 0; g < groups.size(); g++)
            if (expanded[g])
                count += groups.get(g).getItemCount();
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        return unflatten(position)[1] < 0 ? GROUP : CHILD;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == CHILD)
            return onCreateChildViewHolder(parent, viewType);
        GVH holder = onCreateGroupViewHolder(parent, viewType);
        holder.setOnGroupClickListener(this);
        return holder;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int[] at = unflatten(position);
        ExpandableGroup group = groups.get(at[0]);
        if (at[1] < 0)
            onBindGroupViewHolder((GVH) holder, position, group);
        else
            onBindChildViewHolder((CVH) holder, position, group, at[1]);
    }

    /**
     * Expands or collapses the group whose row is at flatPos; returns whether it is now expanded.
     */
    public boolean toggleGroup(int flatPos) {
        int[] at = unflatten(flatPos);
        if (at == null || at[1] >= 0)
            return false;
        int rows = groups.get(at[0]).getItemCount();
        expanded[at[0]] = !expanded[at[0]];
        notifyItemChanged(flatPos);
        if (expanded[at[0]])
            notifyItemRangeInserted(flatPos + 1, rows);
        else
            notifyItemRangeRemoved(flatPos + 1, rows);
        return expanded[at[0]];
    }

    @Override
    public boolean onGroupClick(int flatPos) {
        return toggleGroup(flatPos);
    }
}
