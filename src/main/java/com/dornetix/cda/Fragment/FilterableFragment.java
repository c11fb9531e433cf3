/*
 * Abstract screen type that adds a click-listener contract plus loading-state and filter hooks,
 * which take a query, tags and a date range.
 */
package com.dornetix.cda.Fragment;

import android.view.View;

import java.util.Date;
import java.util.List;

public abstract class FilterableFragment extends BaseFragment implements View.OnClickListener {

    public abstract void setLoading(boolean loading);

    public abstract void applyFilter(boolean searchMode, String queryString, List<String> tags, Date from, Date to);
}
