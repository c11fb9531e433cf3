/*
 * Groups SubItemExpandable children for an expandable list. Each group gets a sequential id from a
 * counter shared by all instances, and getCountItems counts only the children that are not
 * folders.
 */
package com.dornetix.cda.Models;

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ItemExpandable extends ExpandableGroup<SubItemExpandable> {

    /**
     * Shared by every instance, so ids keep rising across groups until ResetCounter sets the
     * counter back to 0.
     */
    private static final AtomicInteger COUNTER = new AtomicInteger(0);

    private int _id;
    private String _itemName;
    private List<SubItemExpandable> _items;

    private boolean _bozza;
    private boolean _delibera;


    public ItemExpandable(String name, String itemName, boolean bozza, boolean delibera, List<SubItemExpandable> items) {
        // A null list becomes an empty one, so getItems and getCountItems never see null.
        super(name, items == null ? new ArrayList<SubItemExpandable>() : items);
        this._id = COUNTER.getAndIncrement();
        this._itemName = itemName;

        this._bozza = bozza;
        this._delibera = delibera;

        this._items = getItems();
    }


    public ItemExpandable(String name, String itemName,  List<SubItemExpandable> items) {
        this(name, itemName, false, false , items);
    }


    public static void ResetCounter() {
        COUNTER.set(0);
    }


    public boolean getBozza(){

        return this._bozza;
    }

    public boolean getDelibera(){

        return this._delibera;
    }

    public int getCountItems(){

        // Starts from all children and subtracts each folder; for example, five children with two
        // folders give 3.
        int countF = _items.size();

        if (_items.size() == 0)
            return countF;

        for(SubItemExpandable item : _items) {
            if (item._isFolder)
                countF--;
        }

        return countF;
    }


    public int getId() {
        return _id;
    }


    public String getItemName() {
        // Returns an empty string instead of a null name.
        return _itemName == null ? "" : _itemName;
    }

}
