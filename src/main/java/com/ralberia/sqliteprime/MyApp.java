/*
 * Sets up app-wide state when the process starts: onCreate stores the application and its
 * resources in static fields, initializes Realm, then makes a named, versioned database with a
 * migration the default Realm configuration.
 */
package com.ralberia.sqliteprime;

import android.app.Application;
import android.content.res.Resources;

import com.ralberia.sqliteprime.migration.Migration;
import com.ralberia.sqliteprime.wiring.SectionRegistry;

import io.realm.Realm;
import io.realm.RealmConfiguration;

public class MyApp extends Application {

    private   SectionRegistry component;

    public static Resources resources;
    public static MyApp instance;



    /**
     * Returns null until onCreate has run.
     */
    public static MyApp getInstance() {
        return instance;
    }

    private void initRealm() {
        RealmConfiguration realmConfiguration = new RealmConfiguration.Builder()
                .name("database.realm")
                .schemaVersion(1L)
                .migration(new Migration())
                .build();
        Realm.setDefaultConfiguration(realmConfiguration);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Realm must be initialized before initRealm builds its configuration.
        Realm.init(this);
        initRealm();

        resources = getResources();
        component = SectionRegistry.instance;
    }
}
