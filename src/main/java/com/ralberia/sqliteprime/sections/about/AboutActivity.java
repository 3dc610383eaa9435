/*
 * Builds the about screen from its layout and toolbar, then fills the version label with this
 * package's own version name.
 */
package com.ralberia.sqliteprime.sections.about;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.ralberia.sqliteprime.R;
import com.ralberia.sqliteprime.activity.BaseActivity;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        setupToolbar();

        TextView versionView = (TextView) findViewById(R.id.app_version);
        // The lookup is for the app's own package name; if it throws NameNotFoundException, the
        // trace is only printed and the version view keeps whatever text the layout gave it.
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionView.setText(getString(R.string.main_about_version, versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
