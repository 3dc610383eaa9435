package com.ralberia.sqliteprime.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import com.ralberia.sqliteprime.R;

/**
 * Edits the preferences that AppSettings reads from the default SharedPreferences. Each check box
 * shows the stored value (or the default AppSettings uses) and writes every change at once.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        setupToolbar();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        bindCheckBox(prefs, R.id.pref_limit_text_lines, "pref_limit_field_text_lines_in_form_view", true);
        bindCheckBox(prefs, R.id.pref_foreign_keys, "pref_foreign_keys_constraint", false);
    }

    private void bindCheckBox(SharedPreferences prefs, int viewId, String key, boolean defaultValue) {
        CheckBox checkBox = (CheckBox) findViewById(viewId);
        checkBox.setChecked(prefs.getBoolean(key, defaultValue));
        checkBox.setOnCheckedChangeListener((button, isChecked) -> prefs.edit().putBoolean(key, isChecked).apply());
    }
}
