package com.ralberia.sqliteprime.wiring;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.ralberia.sqliteprime.MyApp;
import com.ralberia.sqliteprime.data.DataSource;
import com.ralberia.sqliteprime.data.DefaultDataSource;
import com.ralberia.sqliteprime.data.formatter.DefaultFormatter;
import com.ralberia.sqliteprime.data.formatter.Formatter;
import com.ralberia.sqliteprime.data.loader.DataLoader;
import com.ralberia.sqliteprime.data.loader.FormData;
import com.ralberia.sqliteprime.data.loader.RealmDataLoader;
import com.ralberia.sqliteprime.model.DatabaseInfo;
import com.ralberia.sqliteprime.model.TableInfo;
import com.ralberia.sqliteprime.sections.view_data.CreateTableContract;
import com.ralberia.sqliteprime.sections.view_data.CreateTablePresenter;
import com.ralberia.sqliteprime.sections.view_data.DatabaseContract;
import com.ralberia.sqliteprime.sections.view_data.DatabasePresenter;
import com.ralberia.sqliteprime.sections.view_data.TableContract;
import com.ralberia.sqliteprime.sections.view_data.TablePresenter;
import com.ralberia.sqliteprime.sections.view_data.ViewDataContract;
import com.ralberia.sqliteprime.sections.view_data.ViewDataPresenter;
import com.ralberia.sqliteprime.sections.view_data.ViewDataScreenContract;
import com.ralberia.sqliteprime.sections.view_data.ViewDataScreenPresenter;

import io.realm.Realm;

import java.util.NoSuchElementException;

/**
 * Keeps references to objects
 */
@SuppressWarnings("WeakerAccess")
public class SectionRegistry {

    /**
     * Created when the class loads, and the constructor opens the default Realm. Realm and its
     * default configuration must be set up before this class is first touched.
     */
    public static SectionRegistry instance = new SectionRegistry();

    private Realm realm;

    public Formatter formatter;
    public DataLoader dataLoader;
    public DataSource dataSource;

    /**
     * dataLoader must be created before dataSource, because createDataSource passes the field
     * along. Swapping these calls would hand it null.
     */
    public SectionRegistry() {
        realm = Realm.getDefaultInstance();
        dataLoader = createDataLoader();
        formatter = createFormatter();
        dataSource = createDataSource();
    }

    @NonNull
    private DatabaseInfo getDatabaseInfo(Bundle bundle) {
        // Only a null bundle throws here. A bundle without the key makes getSerializable return
        // null, and that null is returned.
        if (bundle == null) {
            throw new NoSuchElementException("Unable to get DatabaseInfo from bundle");
        }
        return (DatabaseInfo) bundle.getSerializable("DATABASE_INFO");
    }

    @NonNull
    private TableInfo getTableInfo(Bundle bundle) {
        if (bundle == null) {
            throw new NoSuchElementException("Unable to get TableInfo from bundle");
        }
        return (TableInfo) bundle.getSerializable("TABLE_INFO");
    }

    @NonNull
    private DataLoader createDataLoader() {
        FormData formData = new FormData(MyApp.resources);
        // The loader gets the shared Realm and also a supplier that opens fresh instances on the
        // same configuration.
        return new RealmDataLoader(realm, this::getRealm, formData);
    }

    @NonNull
    private Formatter createFormatter() {
        return new DefaultFormatter();
    }

    @NonNull
    private DataSource createDataSource() {
        return new DefaultDataSource(dataLoader);
    }

    /**
     * Each call opens a new Realm instance on the shared configuration. The caller must close it.
     */
    public Realm getRealm() {
        return Realm.getInstance(realm.getConfiguration());
    }

    /**
     * Presenter binders
     */

    public void bindViewDataScreen(ViewDataContract.View view, Bundle bundle, Bundle savedState) {
        // The result is discarded. The call only makes a null bundle throw before a presenter is
        // bound.
        getDatabaseInfo(bundle);
        view.setPresenter(new ViewDataPresenter(view, dataSource));
    }

    public void bindDatabaseScreen(DatabaseContract.View view, Bundle bundle, Bundle savedState) {
        DatabaseInfo databaseInfo = getDatabaseInfo(bundle);
        TableInfo tableInfo = getTableInfo(bundle);
        // dataSource is one shared object, so this replaces the table info for every presenter
        // using it, not just the new one.
        dataSource.setTableInfo(tableInfo);
        view.setPresenter(new DatabasePresenter(view, dataSource, databaseInfo));
    }

    public void bindTableScreen(TableContract.View view, Bundle bundle, Bundle savedState) {
        DatabaseInfo databaseInfo = getDatabaseInfo(bundle);
        TableInfo tableInfo = getTableInfo(bundle);
        dataSource.setTableInfo(tableInfo);
        view.setPresenter(new TablePresenter(view, dataSource, databaseInfo, tableInfo));
    }

    public void bindCreateTableScreen(CreateTableContract.View view, Bundle bundle, Bundle savedState) {
        view.setPresenter(new CreateTablePresenter(view, dataSource));
    }

    public void bindViewDataPresenterScreen(ViewDataScreenContract.View view, Bundle bundle, Bundle savedState) {
        view.setPresenter(new ViewDataScreenPresenter(view, dataSource));
    }

}
