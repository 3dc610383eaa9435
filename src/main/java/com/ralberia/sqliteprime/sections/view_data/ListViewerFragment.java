/*
 * List mode of the table screen. It inflates a layout holding a RecyclerView with a vertical
 * LinearLayoutManager and takes toolbar, presenter and lifecycle handling from BaseModeFragment.
 * Each event callback from the base class has an empty body, so presenter events leave this
 * fragment unchanged.
 */
package com.ralberia.sqliteprime.sections.view_data;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralberia.sqliteprime.OperationResult;
import com.ralberia.sqliteprime.R;
import com.ralberia.sqliteprime.loader.CellEvent;

public class ListViewerFragment extends BaseModeFragment{

    private RecyclerView recyclerView;

    public static ListViewerFragment newInstance(){
        return new ListViewerFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view. Passing
        // container still gives the root its layout params.
        View view = inflater.inflate(R.layout.fragment_mode_list, container, false);

        recyclerView = view.findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes never alter its own size, so item updates skip a
        // full relayout.
        recyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);


        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only calls super, so the base class still loads the disabled alpha.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onRowLoaded(CellEvent event) {

    }

    @Override
    public void onPageRequested(Integer position) {

    }

    @Override
    public void onRowCountChanged(Integer rowCount) {

    }

    @Override
    public void onRowDeleted(OperationResult result, String message) {

    }

    @Override
    public void onRowsDeleted(OperationResult result, String message) {

    }

    @Override
    public void onRowUpdated(OperationResult result, String message) {

    }

    @Override
    public void onBlobLoaded(int rowIndex, int columnIndex, byte[] bytes) {

    }

    @Override
    public void refreshTable() {

    }

    @Override
    public void onSearchModeChanged() {

    }
}
