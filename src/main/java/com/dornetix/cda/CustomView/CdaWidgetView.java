/*
 * A home-screen card for one WidgetType: it inflates a layout into itself, takes its view id and
 * header title from the type, and sets up a vertical list with dividers. Calling reload() shows
 * the list area, then builds a HomeWidgetAdapter on a new background thread and posts bindItems
 * back to the UI thread. bindItems either attaches the adapter and subscribes to its item clicks,
 * or switches to the empty state with the type's icon. Header and item taps are forwarded, with
 * the widget's type, to the WidgetListener set by setOnWidgetViewListener; with no listener set
 * they are dropped.
 */
package com.dornetix.cda.CustomView;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.cooltechworks.views.shimmer.ShimmerRecyclerView;
import com.dornetix.cda.App;
import com.dornetix.cda.adapters.HomeWidgetAdapter;
import com.dornetix.cda3.R;

import java.util.Date;

public class CdaWidgetView extends LinearLayout {
    /*******************************************************
     ** STATIC
     ********************************************************/
    private static final String TAG = CdaWidgetView.class.getSimpleName();

    /*******************************************************
     ** TYPES
     ********************************************************/
    public enum WidgetType{

        /**
         * Each code becomes this view's id in setupViews, so a parent can find the MEETING_PREVIEW
         * widget with findViewById(101).
         */
        LAST_DOC(100),
        MEETING_PREVIEW(101),
        MEETING_PAST(102);

        int code;

        WidgetType(int code) {
            this.code = code;
        }

        /**
         * Both meeting types share one large icon; the trailing return 0 is reached only by a
         * constant that has no case.
         */
        public int getIconRes() {
            switch (this) {

                case LAST_DOC:       return R.mipmap.ic_document_pdf;
                case MEETING_PREVIEW:
                case MEETING_PAST:   return R.drawable.ic_meetings_dark_big;

            }
            return 0;
        }

        public int getTitleRes() {
            switch (this) {
                case LAST_DOC:       return R.string.label_ULTIMI_DOCUMENTI;
                case MEETING_PREVIEW:return R.string.label_PreviewMeetings;
                case MEETING_PAST:   return R.string.label_RIUNIONI_PASSATE;
            }
            return 0;
        }

        /**
         * Smaller counterpart of getIconRes: LAST_DOC keeps the same image, while the meeting
         * types use the non-big meeting drawable.
         */
        public int getSmallIconRes() {
            switch (this) {
                case LAST_DOC:
                    return R.mipmap.ic_document_pdf;
                case MEETING_PREVIEW:
                case MEETING_PAST:
                    return R.drawable.ic_meetings_dark;
            }
            return 0;
        }
    }


    /*******************************************************
     ** INTERFACE
     ********************************************************/

    // Listener
    public interface WidgetListener {
        /**
         * Called from the header's click handler with this widget's type.
         */
        void onWidgetOpened(WidgetType type);
        /**
         * Called for each item emitted by the adapter's click subject after bindItems subscribed
         * to it.
         */
        void onItemSelected(WidgetType type, WidgetItem item);
    }

    // Items shown in the widget list
    public interface WidgetItem{
        String getTitle();
        String getDesctiption();
        String getId();
        String getOtherInfo();
        Date getDate();
        int getIdIcon();
    }

    /*******************************************************
     ** PRIVATE
     ********************************************************/

    // Class variables
    private WidgetListener listener;
    /**
     * Used for inflation, the layout manager, the divider, the adapter and runOnUiThread, so it
     * must outlive the pending load.
     */
    private final Activity activity;
    private final WidgetType widgetType;

    // images
    private ImageView emptyIcon;

    // Layouts and views
    private LinearLayout emptyList;
    private ShimmerRecyclerView recyclerView;
    private RelativeLayout mainContainer;
    private CDALoadingIndicatorView loadingIndicator;

    // Adapter
    private HomeWidgetAdapter adapter;



    public CdaWidgetView(Activity activity, WidgetType widgetType) {
        super(activity);
        this.activity = activity;
        App.getInstance();
        this.widgetType = widgetType;
        setupViews();
    }

    /**
     * attachToRoot is true, so the layout's views become children of this LinearLayout and
     * findViewById searches them. With a null type, only the layout is inflated, and the id,
     * header, title and every view field stay unset.
     */
    private void setupViews(){
        LayoutInflater.from(activity).inflate(R.layout.layout_cda_widget_view, this, true);

        if (widgetType != null) {

            setId(widgetType.code);

            mainContainer = findViewById(R.id.widgetViewMainContainer);

            View header = findViewById(R.id.widgetViewHeader);
            if (header != null) {
                header.setOnClickListener(this::onHeaderClick);
            }

            TextView title = findViewById(R.id.widgetViewTitle);
            if (title != null) {
                title.setText(widgetType.getTitleRes());
            }

            loadingIndicator = findViewById(R.id.widgetViewLoading);
            emptyList        = findViewById(R.id.widgetViewEmptyList);
            emptyIcon        = findViewById(R.id.widgetViewEmptyIcon);
            recyclerView     = findViewById(R.id.widgetViewList);

            if (recyclerView != null) {
                LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
                recyclerView.setLayoutManager(layoutManager);
                DividerItemDecoration divider = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
                recyclerView.addItemDecoration(divider);
                // Keeps the list from scrolling on its own inside a scrolling parent, so the
                // parent handles the scroll.
                recyclerView.setNestedScrollingEnabled(false);
            }
        }
    }

    /**
     * Before this view has its own params (super returns null), this falls back to the inner
     * container's params. It returns null only when neither exists.
     */
    @Override
    public ViewGroup.LayoutParams getLayoutParams() {
        if( super.getLayoutParams() != null ){
            return super.getLayoutParams();
        }else if( mainContainer != null ){
            return mainContainer.getLayoutParams();
        }
        return null;
    }

    /*******************************************************
     ** CALLBACK
     ********************************************************/
    private void onHeaderClick(View view){
        if( listener != null ){
            listener.onWidgetOpened(widgetType);
        }
    }

    /**
     * Declared to throw Throwable to match rxjava3 Consumer.accept, which lets the method
     * reference be cast to a Consumer.
     */
    private void onItemClick(WidgetItem item) throws Throwable {
        Log.i(TAG, item.getTitle());
        if( listener != null ) listener.onItemSelected(widgetType, item);
    }

    /*******************************************************
     ** PRIVATE
     ********************************************************/

    private void bindItems(){
        // Runs on the UI thread. A non-null adapter with at least one item is attached and its
        // clicks are subscribed. Because every reload builds a new adapter, each subscription
        // targets that new adapter's subject.
        if( adapter != null && adapter.countItems() > 0 ){
            recyclerView.setAdapter(adapter);
            adapter.getClickSubject().subscribe((io.reactivex.rxjava3.functions.Consumer<WidgetItem>) this::onItemClick);
        }else{
            showEmptyState();
            // The empty placeholder shows the type's large icon, for example the PDF mipmap for
            // LAST_DOC.
            emptyIcon.setImageResource(widgetType.getIconRes());
        }
    }

    /**
     * Runs on the background thread started by reload, so the adapter is built off the UI thread.
     * Binding is posted back because views may only be changed on the UI thread.
     */
    private void loadItems(){
        adapter = new HomeWidgetAdapter(activity, widgetType );
        activity.runOnUiThread(this::bindItems);
    }

    private void showEmptyState(){
        if( loadingIndicator != null ){
            loadingIndicator.setVisibility(View.GONE);
        }
        if( recyclerView != null ){
            recyclerView.setVisibility(View.GONE);
        }
        if( emptyList != null ){
            emptyList.setVisibility(View.VISIBLE);
        }
    }

    private void showList(){
        if( loadingIndicator != null ){
            loadingIndicator.setVisibility(View.GONE);
        }
        if( recyclerView != null ){
            recyclerView.setVisibility(View.VISIBLE);
        }
        if( emptyList != null ){
            emptyList.setVisibility(View.GONE);
        }
    }

    /*******************************************************
     ** EXPOSED
     ********************************************************/

    public void reload(){
        // The list is shown and the loading indicator hidden first. bindItems later replaces this
        // with the empty state if the adapter has no items.
        showList();
        // Without a list view no load starts, and the visibility set by showList remains.
        if( recyclerView != null )
            new Thread(this::loadItems).start();
    }

    /**
     * Public way to show the empty placeholder without loading anything. The icon keeps whatever
     * was last set.
     */
    public void showEmpty(){
        showEmptyState();
    }

    public void setOnWidgetViewListener(WidgetListener listener) {
        this.listener = listener;
    }
}
