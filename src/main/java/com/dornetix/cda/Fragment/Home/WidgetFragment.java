/*
 * Shows one home widget: a titled list of items for the widget type held in ViewHolderRegistry, or
 * that type's icon when it has no items. newInstance registers the type and listener in the shared
 * static registry, and onCreateView reads the registry instance back, binds the views and calls
 * updateWidgetView. Item clicks from the adapter's click subject are forwarded to the registry's
 * secondary view, together with the primary widget type.
 */
package com.dornetix.cda.Fragment.Home;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cooltechworks.views.shimmer.ShimmerRecyclerView;
import com.dornetix.cda.CustomView.CdaWidgetView;
import com.dornetix.cda.Fragment.BaseFragment;
import com.dornetix.cda.Helpers.ViewHolderRegistry;
import com.dornetix.cda.adapters.HomeWidgetAdapter;
import com.dornetix.cda3.R;

import io.reactivex.rxjava3.functions.Consumer;

public class WidgetFragment extends BaseFragment {
    private LinearLayout dataLayout;
    private ShimmerRecyclerView widgetShimmer;
    private RecyclerView widgetList;
    private ImageView noDataImage;
    /**
     * Registry obtained in onCreateView. getPrimaryView supplies the widget type (title, icon,
     * items) and getSecondaryView receives item selections.
     */
    private ViewHolderRegistry widgetManager;

    /**
     * The type and listener are stored in the static registry, not in the fragment or its
     * arguments. Registering again before this fragment's onCreateView runs changes what it will
     * read.
     */
    public static WidgetFragment newInstance(CdaWidgetView.WidgetType type, CdaWidgetView.WidgetListener listener)
    {
        ViewHolderRegistry.register(type, listener);
        WidgetFragment result = new WidgetFragment();



        return result;
    }

    /**
     * widgetManager is assigned in onCreateView, so this returns a type only after the view has
     * been created.
     */
    public CdaWidgetView.WidgetType getWidgetType()
    {
        return widgetManager.getPrimaryView();
    }


    private void onWidgetItemClick(CdaWidgetView.WidgetItem selected) throws Throwable
    {
        // Clicks that arrive while the registry has not yet been read are ignored.
        if (widgetManager != null)
            widgetManager.getSecondaryView().onItemSelected(widgetManager.getPrimaryView(), selected);
    }

    public void updateWidgetView()
    {
        // The adapter's items come from the primary widget type; countItems decides which of the
        // two layouts below is shown.
        HomeWidgetAdapter adapter = new HomeWidgetAdapter<>(this.getActivity(), widgetManager.getPrimaryView());
        if (adapter.countItems() > 0) {
            widgetList.setAdapter(adapter);
            // A new subscription is made on every updateWidgetView call that has items. The cast
            // selects RxJava's Consumer, whose accept may throw, which matches onWidgetItemClick's
            // throws clause.
            adapter.getClickSubject().subscribe((Consumer<CdaWidgetView.WidgetItem>) s-> onWidgetItemClick(s));
            dataLayout.setVisibility(View.VISIBLE);
            widgetList.setVisibility(View.VISIBLE);
            noDataImage.setVisibility(View.GONE);
            widgetShimmer.setVisibility(View.GONE);
        } else {
            // With no items, the data layout is hidden and the no-data image takes the widget
            // type's icon resource.
            dataLayout.setVisibility(View.GONE);
            Drawable d = ContextCompat.getDrawable(this.getActivity(), widgetManager.getPrimaryView().getIconRes());
            noDataImage.setImageDrawable(d);
            noDataImage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStatus(int status, String msg) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_widget, container, false);

        // This must come before the title and list are set up, because both read the primary view
        // from the registry.
        widgetManager = ViewHolderRegistry.getInstance();

        dataLayout = result.findViewById(R.id.llWidgetData);
        widgetShimmer = result.findViewById(R.id.srvWidget);
        noDataImage = result.findViewById(R.id.ivWidgetNoData);

        widgetList = result.findViewById(R.id.rvWidget);
        // The layout manager is set before updateWidgetView attaches an adapter.
        widgetList.setLayoutManager(new LinearLayoutManager(this.getActivity()));

        ((TextView)result.findViewById(R.id.tvWidgetTitle)).setText((widgetManager.getPrimaryView().getTitleRes()!=0)?getString(widgetManager.getPrimaryView().getTitleRes()):"");

        updateWidgetView();

        return result;
    }
}
