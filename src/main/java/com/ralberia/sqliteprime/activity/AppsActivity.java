/*
 * Lists the installed application packages that AppsPresenter delivers and filters them live from
 * the search bar. onCreate asks the presenter for packages, and onPackagesLoaded stores them,
 * builds the adapter and starts the search subscription. Each debounced text change is filtered
 * off the main thread, and showFilteredPackages swaps the adapter's list only when the result
 * differs from the one already shown. The subscription is disposed in onPause and recreated in
 * onResume once packages exist. Tapping a row opens PackageInfoActivity for that package.
 */
package com.ralberia.sqliteprime.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.jakewharton.rxbinding2.widget.RxTextView;
import com.ralberia.sqliteprime.R;
import com.ralberia.sqliteprime.adapters.AppListAdapter;
import com.ralberia.sqliteprime.customviews.AppsSearchView;
import com.ralberia.sqliteprime.sections.apps.AppsPresenter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/*
Activity to display applications
 */
public class AppsActivity extends AppCompatActivity implements
        AppListAdapter.AppViewHolder.AppClickListener,
        AppsPresenter.PackagesLoadedListener {

    private RecyclerView recyclerView; //list of applications
    private View progressView; //progress bar
    private AppsSearchView searchView; //search bar
    /**
     * Held so onPause can dispose it; each observeSearch call replaces it.
     */
    private Disposable searchDisposable; //search

    private PackageManager packageManager; //system application info
    /**
     * Full list from the presenter; it stays null until onPackagesLoaded runs, and onResume uses
     * that as its guard.
     */
    private List<PackageInfo> packages; //packages
    /**
     * The list currently handed to the adapter, kept to compare against the next filter result;
     * because it starts empty, the first result that has any packages differs in size and is
     * shown.
     */
    private List<PackageInfo> filteredPackages = Collections.emptyList(); //filtered applications list

    private AppsPresenter sectionsPresenter; //sections presenter
    private AppListAdapter adapter; //apps adapter
    private ActionBar actionBar; //action bar

    /*
    Filters the list of package by application or its package names included in the provided string
     */
    private List<PackageInfo> filterPackages(CharSequence constraint) {

        // Matching ignores case because both the query and each candidate are lower-cased, so
        // typing "Cam" matches a label "Camera" or a package name containing "cam".
        String text = constraint.toString().toLowerCase();

        // An empty query returns the packages list object itself, not a new list.
        if (!TextUtils.isEmpty(text)) {

            List<PackageInfo> filteredPackages = new ArrayList<>();

            for (PackageInfo packageInfo : packages) {

                String label = packageManager.getApplicationLabel(packageInfo.applicationInfo).toString().toLowerCase();

                if (label.contains(text) || packageInfo.packageName.toLowerCase().contains(text)) {

                    filteredPackages.add(packageInfo);
                }
            }

            return filteredPackages;

        } else {

            return packages;
        }
    }

    /*
    Logs an error
     */
    private static void logError(Throwable t) {

        // Error handler of the search stream; once it runs the stream has terminated, so filtering
        // stops until observeSearch is called again from onResume.
        Log.e("AppsActivity", "onPackagesLoaded -> error: " + t);
    }

    /*
    Displays filtered applications onto list
     */
    private void showFilteredPackages(List<PackageInfo> filteredPackages) {

        // Ignores results that arrive before onPackagesLoaded has built the adapter.
        if (adapter == null) {

            return;
        }

        boolean notifyAdapter = false;

        // The adapter is refreshed only when the result differs in size or in the package name at
        // some position; for example, previous [a, b] against new [a, c] differs at index 1, while
        // an identical result leaves the list and scroll position alone.
        if (filteredPackages.size() != this.filteredPackages.size()) {

            notifyAdapter = true;

        } else {

            for (int i = 0; i < filteredPackages.size(); i++) {

                PackageInfo packageInfo = filteredPackages.get(i);
                PackageInfo prevPackageInfo = this.filteredPackages.get(i);

                if (!packageInfo.packageName.equals(prevPackageInfo.packageName)) {

                    notifyAdapter = true;
                    break;
                }
            }
        }

        if (notifyAdapter) {

            // Stores the shown list for the next comparison, jumps back to the top and updates the
            // subtitle; 12 matches give the info_app_count string formatted with 12.
            this.filteredPackages = filteredPackages;
            adapter.setPackages(filteredPackages);
            adapter.notifyDataSetChanged();
            recyclerView.scrollToPosition(0);

            getSupportActionBar().setSubtitle(getString(R.string.info_app_count, filteredPackages.size()));
        }
    }

    /*
    Shows filtered packages through the searching process
     */
    private void observeSearch() {

        // RxBinding's textChanges emits the current text on subscription, so resubscribing
        // re-applies the existing query. debounce waits for 300 ms without typing and emits on the
        // computation scheduler, so filterPackages runs off the main thread, and observeOn brings
        // results back to the main thread for adapter updates.
        searchDisposable = RxTextView.textChanges(searchView.getSearchEditText())
                .debounce(300L, TimeUnit.MILLISECONDS)
                .map(this::filterPackages)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showFilteredPackages, AppsActivity::logError);
    }

    /*
    Applications loaded callback method
    Shows the applications onto the list
     */
    @Override
    public void onPackagesLoaded(List<PackageInfo> packages) {

        this.packages = packages;

        // The adapter starts with the full list; filteredPackages stays empty until the first
        // search emission replaces it.
        adapter = new AppListAdapter(getResources(), getPackageManager(), this.packages, this);
        recyclerView.setAdapter(adapter);

        progressView.setVisibility(View.GONE);

        searchView.setVisibility(View.VISIBLE);

        observeSearch();
    }

    /*
    Application clicked callback
    Shows application's info
     */
    @Override
    public void onAppClick(int position) {

        // Reads from the adapter's list rather than from packages, because showFilteredPackages
        // changes that list through setPackages.
        PackageInfo packageInfo = adapter.getPackages().get(position);

        Intent intent = new Intent(this, PackageInfoActivity.class);
        // PackageInfo is Parcelable, so the whole object travels in the intent under PACKAGE_INFO.
        intent.putExtra("PACKAGE_INFO", packageInfo);
        startActivity(intent);
    }

    //method called on activity created
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sectionsPresenter = AppsPresenter.getInstance(getSupportFragmentManager()); //sections presenter instance

        setContentView(R.layout.activity_apps);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        actionBar = getSupportActionBar();

        recyclerView = (RecyclerView) findViewById(R.id.recycler); //list view
        recyclerView.setHasFixedSize(true); //item changes don't change the list size

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        searchView = (AppsSearchView) findViewById(R.id.search_view); //search bar

        progressView = findViewById(R.id.progressView); //progress bar

        // The presenter answers through onPackagesLoaded, which this activity implements.
        sectionsPresenter.loadPackages(this); //request the installed packages

        packageManager = getPackageManager(); //package manager
    }

    //method called on activity paused
    @Override
    protected void onPause() {
        super.onPause();

        // Null before the first subscription; disposing drops any pending debounced emission while
        // the activity is paused.
        if (searchDisposable != null) {

            searchDisposable.dispose();
        }
    }

    //method called on activity resumed
    @Override
    protected void onResume() {
        super.onResume();

        // packages is assigned only in onPackagesLoaded, so no subscription is made before a list
        // exists; in that case onPackagesLoaded subscribes itself.
        if (packages != null) {

            observeSearch();
        }
    }

    //up arrow returns to the parent screen
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
