/*
 * Search box layout that shows a clear button only while its text input holds text. Once inflation
 * finishes, the button and input are found by id among the inflated children and a text watcher is
 * attached, so every edit re-runs updateClearButtonVisibility, which fades the button in or out
 * over 200 ms. Tapping the button empties the input and fades the button out.
 */
package com.ralberia.sqliteprime.customviews;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.ralberia.sqliteprime.R;

/**
 * Search view that displays a text input and a "clear text" button.
 */
public class AppsSearchView extends FrameLayout implements View.OnClickListener {

    private View clearButton;
    private EditText searchInput;

    public AppsSearchView(Context context) {
        super(context);
    }

    public AppsSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppsSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AppsSearchView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The animated path also re-enables the button, because the animated hide disables it; the
     * immediate path changes only alpha.
     */
    private void showClearButton(boolean animated) {
        if (animated) {
            clearButton.setEnabled(true);
            clearButton.animate().setDuration(200L).alpha(1F).start();
        } else {
            clearButton.setAlpha(1F);
        }
    }

    /**
     * Requires the inflated layout to contain clear_text_btn and search_text_input; otherwise
     * findViewById returns null and the calls after it throw.
     */
    private void bindViews() {
        clearButton = findViewById(R.id.clear_text_btn);
        clearButton.setOnClickListener(this);
        // Starts the button fully transparent without animation; only alpha changes here, not the
        // enabled state.
        hideClearButton(false);
        searchInput = (EditText) findViewById(R.id.search_text_input);
        searchInput.addTextChangedListener(textWatcher);
    }

    private void hideClearButton(boolean animated) {
        if (animated) {
            clearButton.setEnabled(false);
            clearButton.animate().setDuration(200L).alpha(0F).start();
        } else {
            clearButton.setAlpha(0F);
        }
    }

    private void clearSearchText() {
        // Setting the text fires the watcher, which also calls hideClearButton(true), so the fade
        // is started twice.
        searchInput.setText("");
        hideClearButton(true);
    }

    /**
     * TextUtils.isEmpty treats null and zero-length text alike, so both fade the button out; any
     * character, even a space, fades it in.
     */
    public void updateClearButtonVisibility() {
        if (TextUtils.isEmpty(searchInput.getText())) {
            hideClearButton(true);
        } else {
            showClearButton(true);
        }
    }

    /**
     * Looks the input up by id on each call instead of reading searchInput.
     */
    public EditText getSearchEditText() {
        return (EditText) findViewById(R.id.search_text_input);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.clear_text_btn: {
                clearSearchText();
            }
            default:
                break;
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The child views exist only after inflation, so binding waits until here instead of
        // running in the constructors.
        bindViews();
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            updateClearButtonVisibility();
        }
    };

}
