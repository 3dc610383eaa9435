/*
 * Builds the data-access objects once and hands them to screens through presenters. A single
 * registry, created when the class loads, opens the default Realm and wraps it in a DataLayerImpl
 * backend behind a DataLayerDelegate. Each bind method reads the screen's argument Bundle and
 * gives the view a presenter built on that one shared DataLayer. Table screens first select their
 * table on the shared DataLayer.
 */
package com.ralberia.sqliteprime.wiring;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.ralberia.sqliteprime.MyApp;
import com.ralberia.sqliteprime.data.DataLayer;
import com.ralberia.sqliteprime.data.DataLayerDelegate;
import com.ralberia.sqliteprime.data.formatter.DefaultFormatter;
import com.ralberia.sqliteprime.data.formatter.Formatter;
import com.ralberia.sqliteprime.loader.ColumnWidths;
import com.ralberia.sqliteprime.loader.DataLayerBackend;
import com.ralberia.sqliteprime.loader.DataLayerImpl;
import com.ralberia.sqliteprime.schema.Database;
import com.ralberia.sqliteprime.schema.SchemaObject;
import com.ralberia.sqliteprime.sections.view_data.CreateTableContract;
import com.ralberia.sqliteprime.sections.view_data.TableDataContract;
import com.ralberia.sqliteprime.sections.view_data.CreateTablePresenterImpl;
import com.ralberia.sqliteprime.sections.view_data.NewRowPresenterImpl;
import com.ralberia.sqliteprime.sections.view_data.TableDataPresenterImpl;
import com.ralberia.sqliteprime.sections.view_data.NewRowContract;
import com.ralberia.sqliteprime.sections.view_data.DatabaseContract;
import com.ralberia.sqliteprime.sections.view_data.QueryContract;
import com.ralberia.sqliteprime.sections.view_data.QueryPresenterImpl;
import com.ralberia.sqliteprime.sections.view_data.DatabasePresenterImpl;

import io.realm.Realm;

import java.util.NoSuchElementException;

/**
 * Keeps references to objects
 */
@SuppressWarnings("WeakerAccess")
public class SectionRegistry {

    /**
     * Created during class initialization, so the first access to SectionRegistry must come after
     * a default Realm configuration is available.
     */
    public static SectionRegistry instance = new SectionRegistry();

    private Realm realm;

    public Formatter formatter;
    public DataLayerBackend dataLoader;
    public DataLayer dataSource;

    /**
     * Order matters: the loader needs realm, and the data source wraps the loader, so each must
     * exist before the next.
     */
    public SectionRegistry() {
        realm = Realm.getDefaultInstance();
        dataLoader = createDataLoader();
        formatter = createFormatter();
        dataSource = createDataSource();
    }

    /**
     * Only a null bundle throws; a bundle without DATABASE_INFO returns null through the cast.
     */
    @NonNull
    private Database getDatabaseInfo(Bundle bundle) {
        if (bundle == null) {
            throw new NoSuchElementException("Unable to get DatabaseInfo from bundle");
        }
        return (Database) bundle.getSerializable("DATABASE_INFO");
    }

    @NonNull
    private SchemaObject getTableInfo(Bundle bundle) {
        if (bundle == null) {
            throw new NoSuchElementException("Unable to get TableInfo from bundle");
        }
        return (SchemaObject) bundle.getSerializable("TABLE_INFO");
    }

    @NonNull
    private DataLayerBackend createDataLoader() {
        ColumnWidths formData = new ColumnWidths(MyApp.resources);
        // Along with the current realm, the loader gets getRealm as a method reference so it can
        // open more instances with the same configuration.
        return new DataLayerImpl(realm, this::getRealm, formData);
    }

    @NonNull
    private Formatter createFormatter() {
        return new DefaultFormatter();
    }

    @NonNull
    private DataLayer createDataSource() {
        return new DataLayerDelegate(dataLoader);
    }

    /**
     * Each call opens a new Realm reference from the default instance's configuration; as with any
     * Realm.getInstance result, the caller closes it.
     */
    public Realm getRealm() {
        return Realm.getInstance(realm.getConfiguration());
    }

    /**
     * Presenter binders
     */

    public void bindDatabaseScreen(DatabaseContract.DatabaseView view, Bundle bundle, Bundle savedState) {
        // Called for its null check, so a missing bundle throws before any presenter is created.
        getDatabaseInfo(bundle);
        view.setPresenter(new DatabasePresenterImpl(view, dataSource));
    }

    public void bindTableDataScreen(TableDataContract.TableDataView view, Bundle bundle, Bundle savedState) {
        Database databaseInfo = getDatabaseInfo(bundle);
        SchemaObject tableInfo = getTableInfo(bundle);
        // The table is selected before the presenter is built, so the presenter starts with it
        // selected.
        dataSource.selectTable(tableInfo);
        view.setPresenter(new TableDataPresenterImpl(view, dataSource, databaseInfo));
    }

    public void bindNewRowScreen(NewRowContract.NewRowView view, Bundle bundle, Bundle savedState) {
        Database databaseInfo = getDatabaseInfo(bundle);
        SchemaObject tableInfo = getTableInfo(bundle);
        dataSource.selectTable(tableInfo);
        view.setPresenter(new NewRowPresenterImpl(view, dataSource, databaseInfo, tableInfo));
    }

    /**
     * Create-table and query screens read no bundle values, so these binders accept a null bundle.
     */
    public void bindCreateTableScreen(CreateTableContract.CreateTableView view, Bundle bundle, Bundle savedState) {
        view.setPresenter(new CreateTablePresenterImpl(view, dataSource));
    }

    public void bindQueryScreen(QueryContract.QueryView view, Bundle bundle, Bundle savedState) {
        view.setPresenter(new QueryPresenterImpl(view, dataSource));
    }

}
