// Stand-in for the PSPDFKit SDK (not served here): an activity showing one PDF document. It sets the
// layout its configuration names (or its own), puts the document view (PdfFragment) into the view
// with id pspdf__activity_fragment_container, and loads the document from its DataProvider after
// onResume, posted; then onDocumentLoaded or onDocumentLoadFailed reach the activity and every
// DocumentListener of the fragment.
package com.pspdfkit.ui;

import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.pspdfkit.R;
import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.configuration.activity.PdfActivityConfiguration;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.document.providers.DataProvider;
import com.pspdfkit.listeners.DocumentListener;
import com.pspdfkit.ui.toolbar.ContextualToolbar;
import com.pspdfkit.ui.toolbar.ToolbarCoordinatorLayout;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PdfActivity extends AppCompatActivity implements DocumentListener {
    /**
     * In this stub the intent carries only a token, and the provider itself waits in
     * DATA_PROVIDERS. After a process restart the lookup finds nothing, and loading fails with "No
     * document to load". The SDK parcels the data provider into the intent instead.
     */
    static final String EXTRA_DATA_PROVIDER = "pspdf__data_provider";
    static final String EXTRA_CONFIGURATION = "pspdf__configuration";
    private static final String STATE_PAGE = "pspdf__page";
    /** Data providers of the intents built here, by the token each intent carries. */
    static final Map<String, DataProvider> DATA_PROVIDERS = new ConcurrentHashMap<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private PdfActivityConfiguration configuration;
    private PdfFragment fragment;
    private DataProvider dataProvider;
    private String password;
    private PdfDocument document;
    private boolean loadPending;
    private ContextualToolbar contextualToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        configuration = (PdfActivityConfiguration) intent.getSerializableExtra(EXTRA_CONFIGURATION);
        if (configuration == null)
            configuration = new PdfActivityConfiguration.Builder(this).build();
        setContentView(configuration.getLayout() != 0 ? configuration.getLayout() : R.layout.pspdf__pdf_activity);
        Toolbar toolbar = findViewById(R.id.pspdf__toolbar_main);
        if (toolbar != null && getSupportActionBar() == null)
            setSupportActionBar(toolbar);
        fragment = new PdfFragment(this, configuration.getConfiguration(), handler);
        fragment.addDocumentListener(this);
        ViewGroup container = findViewById(R.id.pspdf__activity_fragment_container);
        if (container != null)
            container.addView(fragment.getView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        boolean restore = savedInstanceState != null && configuration.isRestoreLastViewedPage();
        fragment.setPageIndex(restore ? savedInstanceState.getInt(STATE_PAGE, configuration.getPage()) : configuration.getPage());
        String token = intent.getStringExtra(EXTRA_DATA_PROVIDER);
        dataProvider = token != null ? DATA_PROVIDERS.get(token) : null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (document == null)
            postLoad();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_PAGE, fragment.getPageIndex());
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (isFinishing() && getIntent().getStringExtra(EXTRA_DATA_PROVIDER) != null)
            DATA_PROVIDERS.remove(getIntent().getStringExtra(EXTRA_DATA_PROVIDER));
        super.onDestroy();
    }

    public PdfFragment getPdfFragment() {
        return fragment;
    }

    public int getPageIndex() {
        return fragment.getPageIndex();
    }

    public void setPageIndex(int pageIndex) {
        fragment.setPageIndex(pageIndex);
    }

    /** Replaces the document shown; the new one opens at its first page once loaded. */
    public void setDocumentFromDataProvider(DataProvider dataProvider, String password) {
        this.dataProvider = dataProvider;
        this.password = password;
        document = null;
        fragment.setDocument(null, 0);
        postLoad();
    }

    private void postLoad() {
        if (loadPending)
            return;
        loadPending = true;
        // This stub reads and parses the document on the main thread in this task, so a large file
        // blocks the UI. The SDK loads documents in the background.
        handler.post(() -> {
            loadPending = false;
            if (isFinishing() || isDestroyed())
                return;
            int page = fragment.getPageIndex();
            try {
                if (dataProvider == null)
                    throw new IllegalStateException("No document to load");
                document = new PdfDocument(dataProvider, password);
            } catch (Exception e) {
                Log.e("PdfActivity", "Document could not be loaded", e);
                fragment.dispatchLoadFailed(e);
                return;
            }
            fragment.setDocument(document, page);
            onSetActivityTitle(configuration, document);
            fragment.dispatchLoaded();
        });
    }

    /** Titles the activity with the document's title. */
    public void onSetActivityTitle(PdfActivityConfiguration configuration, PdfDocument document) {
        if (dataProvider.getTitle() != null)
            setTitle(dataProvider.getTitle());
    }

    @Override
    public void onDocumentLoaded(PdfDocument document) {
        invalidateOptionsMenu();
    }

    @Override
    public void onDocumentLoadFailed(Throwable exception) {
    }

    @Override
    public void onPageChanged(PdfDocument document, int pageIndex) {
    }

    @Override
    public void onDocumentZoomed(PdfDocument document, int pageIndex, float scaleFactor) {
    }

    @Override
    public boolean onPageClick(PdfDocument document, int pageIndex, MotionEvent event, PointF pagePosition, Annotation clickedAnnotation) {
        return false;
    }

    @Override
    public boolean onDocumentClick() {
        return false;
    }

    /** Offers annotation editing when the configuration allows it and a document is shown. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // This stub adds only this item; the SDK's activity also offers items such as search,
        // outline and sharing, as its configuration allows.
        if (configuration.getConfiguration().isAnnotationEditingEnabled())
            menu.add(Menu.NONE, R.id.pspdf__menu_option_edit_annotations, Menu.NONE, R.string.pspdf__edit_annotations)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem edit = menu.findItem(R.id.pspdf__menu_option_edit_annotations);
        if (edit != null)
            edit.setEnabled(document != null);
        return true;
    }

    /** The edit item turns annotation editing (the ink pen) on and off, with its contextual toolbar. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.pspdf__menu_option_edit_annotations)
            return super.onOptionsItemSelected(item);
        ToolbarCoordinatorLayout coordinator = findViewById(R.id.pspdf__toolbar_coordinator);
        if (coordinator == null)
            return false;
        if (contextualToolbar == null) {
            contextualToolbar = new ContextualToolbar(this);
            coordinator.displayContextualToolbar(contextualToolbar);
        } else {
            coordinator.removeContextualToolbar(contextualToolbar);
            contextualToolbar = null;
        }
        // A single pen is all this stub offers, where the SDK's annotation toolbar holds many
        // tools.
        fragment.setDrawing(contextualToolbar != null);
        return true;
    }
}
