/*
 * Hosts a ViewPager of child fragments with MaterialTabs showing their titles. Tabs arrive through
 * setTabFragments as a title-to-fragment map, which builds a TabAdapter on the child
 * FragmentManager. If that call comes before attachment, the map is parked in pendingTabs and
 * replayed in onAttach. The adapter is bound to the pager either in setTabFragments, when the view
 * already exists, or later in onCreateView, which also applies the page chosen through
 * setCurrentPage.
 */
package com.dornetix.cda.Fragment;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda.Utils.ScreenUtils;
import com.dornetix.cda3.R;

import io.karim.MaterialTabs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TabbedFragment extends Fragment {


    private MaterialTabs tabs;

    private ViewPager viewPager;
    private TabAdapter adapter;



    /**
     * Pages come from the fragment list in insertion order, and titles is kept parallel to it
     * index for index; the state-saving base class may destroy and restore page state as the user
     * swipes.
     */
    protected class TabAdapter extends FragmentStatePagerAdapter {

        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        TabAdapter(FragmentManager fm) {
            super(fm);

        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        void addTab(Fragment fragment, String title) {

            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        /**
         * Returns the fragment's current index in the list, so a fragment still present keeps its
         * position.
         */
        @Override
        public int getItemPosition(Object object) {
            return fragments.indexOf(object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

    }

    /**
     * Kept so that a page chosen before the view exists is selected in onCreateView.
     */
    private  int currentPage = 0;

    /**
     * Holds tabs passed in before attachment until onAttach replays them.
     */
    private HashMap<String,Fragment> pendingTabs;

    public void setCurrentPage(int page) {
        currentPage = page;
        if(viewPager != null){
            viewPager.setCurrentItem(page, true);
        }
    }

    /**
     * Each call builds a fresh adapter, replacing any earlier tabs. Tab order follows HashMap
     * iteration, which does not keep insertion order, so tabs may not appear in the order they
     * were added.
     */
    public void setTabFragments(HashMap<String,Fragment> frag) {
        // Callers hand the tabs over right after committing this fragment, before it has a child
        // manager; onAttach sets them then.
        if (getHost() == null) {
            pendingTabs = frag;
            return;
        }
        adapter = new TabAdapter(getChildFragmentManager());

        Iterator it = frag.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();

            adapter.addTab((Fragment)pair.getValue(), (String)pair.getKey());
        }

        // Before onCreateView there is no pager; onCreateView binds the adapter then.
        if(viewPager != null){
            viewPager.setAdapter(adapter);
            tabs.setViewPager(viewPager);
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (pendingTabs != null) {
            setTabFragments(pendingTabs);
            pendingTabs = null;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_tab, container, false);

        tabs = rootView.findViewById(R.id.tabs);
        viewPager = rootView.findViewById(R.id.view_pager);

        TextView headerTitle = rootView.findViewById(R.id.title_header_tab);

        tabs.setBackgroundColor(ThemeStorage.getPrimaryColor());
        tabs.setIndicatorColor(ContextCompat.getColor(getActivity(), R.color.white));
        // Text size is 14 dp on tablets and 8 dp otherwise, converted to pixels.
        tabs.setTextSize(ScreenUtils.dpToPx(getActivity(), getResources().getBoolean(R.bool.is_tablet)?14:8));

        Drawable backgroundBottom = ContextCompat.getDrawable(getActivity(), R.drawable.dialog_curve_background);

        backgroundBottom.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(getActivity(), R.color.CDA_BG_grey), PorterDuff.Mode.SRC_ATOP));

        viewPager.setBackground(backgroundBottom);

        // Binds only when this pager has no adapter yet, then selects the stored currentPage with
        // a smooth scroll.
        if (this.adapter != null && viewPager.getAdapter() == null) {

            viewPager.setAdapter(this.adapter);

            tabs.setViewPager(viewPager);

            viewPager.setCurrentItem(currentPage, true);

        }

        return rootView;
    }


}
