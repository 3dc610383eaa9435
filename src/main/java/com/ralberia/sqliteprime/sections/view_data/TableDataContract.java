package com.ralberia.sqliteprime.sections.view_data;

import com.ralberia.sqliteprime.ItemInfo;
import com.ralberia.sqliteprime.OperationResult;
import com.ralberia.sqliteprime.ValueCallback;
import com.ralberia.sqliteprime.loader.CellEvent;
import com.ralberia.sqliteprime.schema.Column;
import com.ralberia.sqliteprime.schema.Database;
import com.ralberia.sqliteprime.schema.SchemaObject;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Contract for the table data screen. TableDataView receives results, and TableDataPresenter does
 * the work against the data layer.
 */
public interface TableDataContract {

    interface TableDataView extends ValueCallback<TableDataPresenter>{

        void onDatabaseOpenFailed();

        //Callbacks
        void onRowLoaded(CellEvent event);
        void onRowCountChanged(Integer rowCount);
        void onPageRequested(Integer position);
        void showTitleInfo(ItemInfo itemInfo);

        //Operation results
        void onRowsDeleted(OperationResult result, String message);
        /**
         * TableDataPresenterImpl sends row updates here for both outcomes. SUCCESS always comes with a
         * null message, and ERROR carries the data layer's text.
         */
        void onRowUpdated(OperationResult result, String message);
        void onRowDeleted(OperationResult result, String message);
        void onBlobLoaded(int rowIndex, int columnIndex, byte[] bytes);
        void showError(String message);

    }

    /**
     * Presenter side. In TableDataPresenterImpl, each onStart adds subscriptions and onStop acts on
     * the same container, so the two calls must stay paired.
     */
    interface TableDataPresenter extends LifecycleCallbacks{


        //Getters
        Database getDatabase();
        List<Column> getColumns();
        SchemaObject getTableSchema();

        //Functionality
        void refreshTable();
        void saveTitleWidth(int width);
        /**
         * Unlike deleteRowAsync, this reports no result to the view in TableDataPresenterImpl.
         */
        void requestRow(final int position);
        void requestPage(int newPageNumber);
        void clearTable(String tableName);
        void deleteRowAsync(int rowID);
        void updateRow(int rowID, Map<Integer, ?> update);
        void updateRowByKey(List<String> values, Map<Integer, ?> update);
        void saveColumnWidths(List<Column> columns);
        void deleteRowByKey(List<String> values);
        void deleteRowsAt(Set<Integer> positions);
        void requestBlob(int rowIndex, int columnIndex);
    }

}
