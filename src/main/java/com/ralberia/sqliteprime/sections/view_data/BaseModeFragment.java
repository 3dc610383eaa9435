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

/**
 * Base for the table display modes. The host must be a ManagerActivity, because every cast below
 * otherwise throws ClassCastException.
 */
public abstract class BaseModeFragment extends Fragment {

    protected Context context;
    private float disabledAlpha;
    protected DatabasePresenter.ViewDataColumn presenter;
    protected ActionBar actionBar;
    protected Toolbar toolbar;

    protected SchemaObject schema;
    protected ArrayList<Column> columns;
    /**
     * True between a presenter.onStart and its matching onStop. y and z check it so the presenter
     * never subscribes twice.
     */
    protected boolean subscribed;

    private void loadDisabledAlpha(){
        Resources resources = p();
        TypedValue outValue = new TypedValue();
        resources.getValue(R.dimen.nav_btn_disabled_alpha, outValue, true);
        // getFloat is only meaningful if nav_btn_disabled_alpha is stored as a float resource.
        disabledAlpha = outValue.getFloat();
    }

    private void setupToolbar(){
        View view = x();
        toolbar = view.findViewById(R.id.toolbar);
        ManagerActivity activity = (ManagerActivity)o();
        activity.a(toolbar);

        actionBar = activity.h();
        actionBar.a(true);
    }

    public abstract void onPositionSelected(Integer position);
    public abstract void onRowCountChanged(int rowCount);
    public abstract void onDataEvent(CellEvent event);
    public abstract void onDeleteResult(OperationResult result, String message);
    public abstract void onInsertResult(OperationResult result, String message);
    public abstract void onUpdateResult(OperationResult result, String message);
    public abstract void onBlobResult(int id, int index, byte[] bytes);
    public abstract void onRefresh();
    public abstract void resetScroll();

    public void onRowSelected(ItemInfo info) {

        // When enabled, the title is the row_search string, ": " and the label; when disabled, it
        // is the bare label. A position of 42 gives the row_count string plus ": 42".
        if(info.isEnabled()){
            actionBar.a(a(R.string.toolbar_title_row_search) + ": " + info.getLabel());
        }else {
            actionBar.a(info.getLabel());
        }

        actionBar.b(a(R.string.toolbar_title_row_count) + ": " + String.valueOf(info.getPosition()));
    }

    @Override
    public void a(Context context) {
        super.a(context);
        this.context = m();
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        loadDisabledAlpha();
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);
        setupToolbar();
    }

    @Override
    public void y() {
        super.y();
        // Presenter calls happen only while v() is false.
        if(!v()){
            if(!subscribed){
                presenter.onStart();
                subscribed = true;
            }
        }
    }

    @Override
    public void z() {
        super.z();
        if(!v()){
            if(subscribed){
                presenter.onStop();
                subscribed = false;
            }
        }
    }

    @Override
    public void e(Bundle outState) {
        super.e(outState);
        boolean inSearchMode = ((ManagerActivity)o()).isInSearchMode();
        // The key must match whatever reads the saved state back.
        outState.putBoolean("IN_SEARCH_MODE", inSearchMode);
    }

    @Override
    public void b(boolean hidden) {
        super.b(hidden);
        // Unlike y and z, this path does not test subscribed. It sets the flag to match the call
        // it has just made.
        if(hidden){
            presenter.onStop();
            subscribed = false;
        }else{
            setupToolbar();
            presenter.onStart();
            subscribed = true;
        }
    }

    @Override
    public void d(Bundle savedInstanceState) {
        super.d(savedInstanceState);
        // presenter stays null until this runs. Any earlier y, z or b call that reaches it throws
        // NullPointerException.
        presenter = ((ManagerActivity)o()).getPresenter();
        schema = presenter.getTableSchema();
        columns = schema.getColumns();
    }

    protected boolean isInSearchMode() {
        return ((ManagerActivity)o()).isInSearchMode();
    }

    protected void disableView(View view, boolean animate){
        view.setEnabled(false);

        // Skipped when the view is already at the target alpha, so repeated calls don't restart
        // the 300 ms fade.
        if(view.getAlpha() != disabledAlpha){
            if(animate){
                // Cancels any running fade first, so an opposite fade still in progress cannot
                // finish after this one and override it.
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

        FragmentManager fragmentManager = q();
        // This tag must match the one used to show the dialog below, or an earlier selector is
        // never found.
        Fragment fragmentInManager = fragmentManager.a("NumberSelectorFragment");

        if (fragmentInManager != null) {
            fragmentManager.a().a(fragmentInManager).c();
        }

        NumberSelectorDialog dialog = NumberSelectorDialog.newInstance(currentPosition, title);
        dialog.a(fragmentManager, "NumberSelectorFragment");
    }

    protected void showMessagePanel(String exceptionMessage) {
        MessagePanelFragment dialog = MessagePanelFragment.newMessageInstance(exceptionMessage);
        dialog.a(q(), "MessagePanelDialog");
    }

    /**
     * Returns true only if a dialog under "MessagePanelDialog" exists. The tag must match
     * showMessagePanel's.
     */
    protected boolean dismissMessagePanel(){
        FragmentManager fragmentManager = q();
        DialogFragment dialog = (DialogFragment)fragmentManager.a("MessagePanelDialog");

        if(dialog != null){
            dialog.c();
            return true;
        }else{
            return false;
        }
    }

    protected void showToast(String message){
        Toast.makeText(o(), message, Toast.LENGTH_SHORT).show();
    }

    protected void showLongToast(String message){
        Toast.makeText(o(), message, Toast.LENGTH_LONG).show();
    }
}
