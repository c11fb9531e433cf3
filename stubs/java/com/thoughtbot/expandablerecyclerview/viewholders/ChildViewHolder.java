// Stand-in for thoughtbot's expandablerecyclerview (com.thoughtbot:expandablerecyclerview; the one
// served build is on the old support library, which can't run beside AndroidX): the row of a child.
package com.thoughtbot.expandablerecyclerview.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ChildViewHolder extends RecyclerView.ViewHolder {

    public ChildViewHolder(View itemView) {
        super(itemView);
    }
}
