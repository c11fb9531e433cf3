// Stand-in for thoughtbot's expandablerecyclerview (com.thoughtbot:expandablerecyclerview; the one
// served build is on the old support library, which can't run beside AndroidX): told when a group
// row is clicked.
package com.thoughtbot.expandablerecyclerview.listeners;

public interface OnGroupClickListener {
    boolean onGroupClick(int flatPos);
}
