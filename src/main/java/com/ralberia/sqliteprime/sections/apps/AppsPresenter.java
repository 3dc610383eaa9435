package com.ralberia.sqliteprime.sections.apps;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import java.util.List;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Loads the installed packages for AppsActivity. It is a retained headless fragment, so a loaded
 * list survives the activity being recreated. The list is handed to the listener on the main
 * thread once the fragment is resumed, that is after the activity has started, and never inside
 * loadPackages.
 */
public class AppsPresenter extends Fragment {

    private static final String TAG = "AppsPresenter";

    private PackagesLoadedListener listener; //waits for the packages, cleared once they are handed on
    private List<PackageInfo> packages; //loaded packages
    private Disposable loadDisposable; //running load

    public static AppsPresenter getInstance(FragmentManager fragmentManager) {
        AppsPresenter presenter = (AppsPresenter) fragmentManager.findFragmentByTag(TAG);
        if (presenter == null) {
            presenter = new AppsPresenter();
            presenter.setRetainInstance(true);
            fragmentManager.beginTransaction().add(presenter, TAG).commitNow();
        }
        return presenter;
    }

    /*
    Loads the installed packages off the main thread, unless they are loaded already
     */
    public void loadPackages(PackagesLoadedListener listener) {
        this.listener = listener;

        if (packages == null && loadDisposable == null) {
            final PackageManager packageManager = getContext().getPackageManager();
            loadDisposable = Single.fromCallable(() -> packageManager.getInstalledPackages(0))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onLoaded, t -> Log.e(TAG, "loadPackages -> error: " + t));
        }
    }

    private void onLoaded(List<PackageInfo> packages) {
        this.packages = packages;
        deliverPackages();
    }

    /*
    Hands the packages to the waiting listener once they are loaded and the fragment is resumed
     */
    private void deliverPackages() {
        if (packages != null && listener != null && isResumed()) {
            PackagesLoadedListener listener = this.listener;
            this.listener = null;
            listener.onPackagesLoaded(packages);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        deliverPackages();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadDisposable != null) {
            loadDisposable.dispose();
        }
    }

    public interface PackagesLoadedListener {
        void onPackagesLoaded(List<PackageInfo> packages);
    }
}
