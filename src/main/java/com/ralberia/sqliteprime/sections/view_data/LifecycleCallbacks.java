package com.ralberia.sqliteprime.sections.view_data;

/**
 * Lifecycle hooks inherited by every screen's presenter, named after the Android callbacks.
 */
interface LifecycleCallbacks {
    void onCreate();
    void onStart();
    void onStop();
}
