/*
 * Abstract base for the table screen's display modes. It installs the fragment's own toolbar as
 * the hosting ManagerActivity's action bar and takes the shared presenter and table schema from
 * that activity. It starts the presenter when the fragment is resumed or shown and stops it when
 * it is paused or hidden. The lifecycle order matters: onCreate reads the disabled alpha,
 * onViewCreated sets up the toolbar, and onActivityCreated fetches the presenter. Subclasses
 * implement the event callbacks, and the protected helpers dim or restore views and show dialogs
 * and toasts.
 */
package com.ralberia.sqliteprime.sections.view_data;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import com.ralberia.sqliteprime.ItemInfo;
import com.ralberia.sqliteprime.OperationResult;
import com.ralberia.sqliteprime.R;
import com.ralberia.sqliteprime.loader.CellEvent;
import com.ralberia.sqliteprime.schema.Column;
import com.ralberia.sqliteprime.schema.SchemaObject;
import com.ralberia.sqliteprime.dialog.MessagePanelFragment;
import com.ralberia.sqliteprime.dialog.NumberSelectorDialog;

import java.util.ArrayList;

public abstract class BaseModeFragment extends Fragment {

    protected Context context;
    /**
     * Read once in onCreate. disableView compares the current alpha against it, so an already
     * dimmed view is not faded again.
     */
    private float disabledAlpha;
    protected TableDataContract.TableDataPresenter presenter;
    protected ActionBar actionBar;
    protected Toolbar toolbar;

    protected SchemaObject tableInfo;
    protected ArrayList<Column> columns;
    /**
     * True between a presenter.onStart and its matching onStop. onResume and onPause check it so
     * the presenter never subscribes twice.
     */
    protected boolean subscribed;

    /**
     * TypedValue.getFloat reads the raw data bits as a float, so the resource has to be a
     * float-typed item. A dimension with units would read as a wrong number.
     */
    private void loadDisabledAlpha(){
        Resources resources = getResources();
        TypedValue outValue = new TypedValue();
        resources.getValue(R.dimen.nav_btn_disabled_alpha, outValue, true);
        disabledAlpha = outValue.getFloat();
    }

    /**
     * Throws unless getView() is non-null and the host is a ManagerActivity. Calling it again on
     * show makes this fragment's toolbar the action bar, because setSupportActionBar replaces
     * whatever toolbar was installed before.
     */
    private void setupToolbar(){
        View view = getView();
        toolbar = view.findViewById(R.id.toolbar);
        ManagerActivity activity = (ManagerActivity)getActivity();
        activity.setSupportActionBar(toolbar);

        actionBar = activity.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    public abstract void onPageRequested(Integer position);
    public abstract void onRowCountChanged(Integer rowCount);
    public abstract void onRowLoaded(CellEvent event);
    public abstract void onRowDeleted(OperationResult result, String message);
    public abstract void onRowsDeleted(OperationResult result, String message);
    public abstract void onRowUpdated(OperationResult result, String message);
    public abstract void onBlobLoaded(int rowIndex, int columnIndex, byte[] bytes);
    public abstract void refreshTable();
    public abstract void onSearchModeChanged();

    /**
     * Example: label "users", search active and a row count of 42 give the row-search string + ":
     * users" as the title and the row-count string + ": 42" as the subtitle. With search off, the
     * title is just "users". actionBar must already be set by setupToolbar.
     */
    public void showTitleInfo(ItemInfo info) {

        if(info.isSearchActive()){
            actionBar.setTitle(getString(R.string.toolbar_title_row_search) + ": " + info.getLabel());
        }else {
            actionBar.setTitle(info.getLabel());
        }

        actionBar.setSubtitle(getString(R.string.toolbar_title_row_count) + ": " + String.valueOf(info.getRowCount()));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = getContext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadDisabledAlpha();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupToolbar();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Presenter calls happen only while isHidden() is false.
        if(!isHidden()){
            if(!subscribed){
                presenter.onStart();
                subscribed = true;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A hidden fragment already stopped its presenter in onHiddenChanged(true), so pausing it
        // changes nothing.
        if(!isHidden()){
            if(subscribed){
                presenter.onStop();
                subscribed = false;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the activity's current search-mode flag under the activity's tag, so the flag is
        // in the saved state when the fragment is recreated.
        boolean inSearchMode = ((ManagerActivity)getActivity()).isInSearchMode();
        outState.putBoolean(ManagerActivity.IN_SEARCH_MODE_TAG, inSearchMode);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Unlike onResume and onPause, this path does not test subscribed. It sets the flag to match the call
        // it has just made.
        if(hidden){
            presenter.onStop();
            subscribed = false;
        }else{
            // The toolbar must be installed before presenter.onStart. The presenter's title
            // subject replays its last value to showTitleInfo as soon as it is subscribed, and
            // that writes to actionBar.
            setupToolbar();
            presenter.onStart();
            subscribed = true;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // presenter stays null until this runs. Any earlier onResume, onPause or onHiddenChanged call that reaches it throws
        // NullPointerException.
        presenter = ((ManagerActivity)getActivity()).getPresenter();
        // tableInfo and columns are assigned here and nowhere else in this class.
        tableInfo = presenter.getTableSchema();
        columns = tableInfo.getColumns();
    }

    protected boolean isInSearchMode() {
        return ((ManagerActivity)getActivity()).isInSearchMode();
    }

    /**
     * setEnabled takes effect at once while the fade runs. Cancelling first stops a running fade
     * from enableView from carrying on. If alpha already equals disabledAlpha, nothing is
     * animated.
     */
    protected void disableView(View view, boolean animate){
        view.setEnabled(false);

        if(view.getAlpha() != disabledAlpha){
            if(animate){
                view.animate().cancel();
                view.animate().alpha(disabledAlpha).setDuration(300).start();
            }else{
                view.setAlpha(disabledAlpha);
            }
        }
    }

    protected void enableView(View view, boolean animate){
        view.setEnabled(true);

        if(view.getAlpha() != 1){
            if(animate){
                view.animate().cancel();
                view.animate().alpha(1).setDuration(300).start();
            }else{
                view.setAlpha(1);
            }
        }
    }

    protected void showNumberSelector(String title, int currentPosition){

        // Any earlier selector under the same tag is removed first, so only one is open. commit
        // and show both queue transactions, which run in order, so the removal happens before the
        // new dialog is added.
        FragmentManager fragmentManager = getFragmentManager();
        Fragment fragmentInManager = fragmentManager.findFragmentByTag("NumberSelectorFragment");

        if (fragmentInManager != null) {
            fragmentManager.beginTransaction().remove(fragmentInManager).commit();
        }

        NumberSelectorDialog dialog = NumberSelectorDialog.newInstance(currentPosition, title);
        dialog.show(fragmentManager, "NumberSelectorFragment");
    }

    protected void showError(String exceptionMessage) {
        // Unlike showNumberSelector, no earlier panel is removed, so repeated errors each add a
        // dialog under the same tag.
        MessagePanelFragment dialog = MessagePanelFragment.newMessageInstance(exceptionMessage);
        dialog.show(getFragmentManager(), "MessagePanelDialog");
    }

    /**
     * Returns true only if a dialog under "MessagePanelDialog" exists. The tag must match
     * showError's.
     */
    protected boolean dismissMessagePanel(){
        FragmentManager fragmentManager = getFragmentManager();
        DialogFragment dialog = (DialogFragment)fragmentManager.findFragmentByTag("MessagePanelDialog");

        if(dialog != null){
            dialog.dismiss();
            return true;
        }else{
            return false;
        }
    }

    protected void showToast(String message){
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    protected void showLongToast(String message){
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }
}
