// Stand-in for MaterialSearchView (com.miguelcatalan:materialsearchview, not served here): a
// search box that starts hidden, shows and closes on request, and hands the changes of the query
// text and the submitted query to the listeners the app sets.
package com.miguelcatalan.materialsearchview;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

public class MaterialSearchView extends FrameLayout {

    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);
    }

    public interface SearchViewListener {
        void onSearchViewShown();

        void onSearchViewClosed();
    }

    private final EditText searchText;
    private boolean searchOpen;
    private String query = "";
    private OnQueryTextListener queryTextListener;
    private SearchViewListener searchViewListener;

    public MaterialSearchView(Context context) {
        this(context, null);
    }

    public MaterialSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        searchText = new EditText(context);
        searchText.setSingleLine(true);
        searchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchText.setHint(android.R.string.search_go);
        addView(searchText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString();
                if (queryTextListener != null && !text.equals(query))
                    queryTextListener.onQueryTextChange(text);
                query = text;
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        searchText.setOnEditorActionListener((v, actionId, event) -> {
            // The library's submit handler ignores a blank or whitespace-only query, but this stub
            // passes any query, even an empty one, to onQueryTextSubmit and closes the box when it
            // is not handled.
            if (queryTextListener == null || !queryTextListener.onQueryTextSubmit(searchText.getText().toString()))
                closeSearch();
            return true;
        });
        setVisibility(GONE);
    }

    public boolean isSearchOpen() {
        return searchOpen;
    }

    public void showSearch() {
        if (searchOpen)
            return;
        searchText.setText(null);
        searchText.requestFocus();
        // The box appears at once here, whereas the library's showSearch animates it in by
        // default.
        setVisibility(VISIBLE);
        searchOpen = true;
        if (searchViewListener != null)
            searchViewListener.onSearchViewShown();
    }

    public void closeSearch() {
        if (!searchOpen)
            return;
        searchText.setText(null);
        clearFocus();
        setVisibility(GONE);
        searchOpen = false;
        if (searchViewListener != null)
            searchViewListener.onSearchViewClosed();
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        queryTextListener = listener;
    }

    public void setOnSearchViewListener(SearchViewListener listener) {
        searchViewListener = listener;
    }
}
