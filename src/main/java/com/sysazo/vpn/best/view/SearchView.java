/*
 * A single-line text field that reports every edit to a callback, as a search for the current text
 * or, once the text is empty, as a clear.
 */
package com.sysazo.vpn.best.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The location search field: an empty text clears the search, any other text searches.
 */
public class SearchView extends EditText {
    public interface SearchCallback {
        void onClear();

        void onSearch(String query);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
    }

    /**
     * Each call adds another watcher, so callbacks set earlier keep firing alongside the new one.
     */
    public void setSearchCallback(final SearchCallback callback) {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, so typing ger searches g, ge and ger in turn, and
                // deleting back to nothing calls onClear.
                if (s.length() == 0) callback.onClear();
                else callback.onSearch(s.toString());
            }
        });
    }
}
