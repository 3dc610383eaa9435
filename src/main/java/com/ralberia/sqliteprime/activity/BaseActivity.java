/*
 * Gives every screen that extends it a set of shared helpers: toolbar setup with an up arrow,
 * short and long toasts, and dialog fragments shown through the support fragment manager. Both
 * message panel variants are shown under the same "MessagePanelDialog" tag, so dismissMessagePanel
 * can find whichever one is showing. The error dialog is instead held in a field, so
 * showErrorDialog can dismiss the earlier one before showing the next. The up arrow that
 * setupToolbar enables is handled in onOptionsItemSelected as a back press. The database field is
 * left for subclasses to assign and is read through getDatabase.
 */
package com.ralberia.sqliteprime.activity;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

import com.ralberia.sqliteprime.R;
import com.ralberia.sqliteprime.dialog.ErrorDialogFragment;
import com.ralberia.sqliteprime.dialog.InfoDialogFragment;
import com.ralberia.sqliteprime.dialog.MessagePanelFragment;
import com.ralberia.sqliteprime.other.StorageUtils;
import com.ralberia.sqliteprime.schema.Database;

/**
 * Shared toolbar, toast and dialog helpers. Only one error dialog is tracked at a time.
 */
public abstract class BaseActivity extends AppCompatActivity {

    private ErrorDialogFragment errorDialog;
    protected Database database;

    /**
     * Does nothing when no action bar is set yet, for example before setupToolbar has run.
     */
    protected void setToolbarTitle(String title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    protected ActionBar getToolbarActionBar() {
        return getSupportActionBar();
    }

    /**
     * Needs a Toolbar with id toolbar in the current layout, so it must run after setContentView.
     */
    protected void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public void showLongToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Shares its tag with showMessagePanel, so either kind of panel can be found and closed by
     * dismissMessagePanel.
     */
    protected void showMessageDialog(String message) {
        MessagePanelFragment dialogfragment = MessagePanelFragment.newMessageInstance(message);
        dialogfragment.show(getSupportFragmentManager(), "MessagePanelDialog");
    }

    /**
     * Finds the panel by tag rather than by a stored reference. Returns true only when a panel was
     * found and dismissed, and false when none is showing.
     */
    protected boolean dismissMessagePanel() {
        DialogFragment dialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag("MessagePanelDialog");
        if (dialog != null) {
            dialog.dismiss();
            return true;
        }
        return false;
    }

    protected void showMessagePanel(String title, String message, StorageUtils.Status status,
                 StorageUtils.MessageSpec messageSpec) {
        MessagePanelFragment dialogfragment = MessagePanelFragment
                .newInstance(title, message, status, messageSpec);
        dialogfragment.show(getSupportFragmentManager(), "MessagePanelDialog");
    }

    public void showInfoFragment(String title, String subTitle, String message) {
        InfoDialogFragment dialogfragment = InfoDialogFragment.newInstance(title, subTitle, message);
        dialogfragment.show(getSupportFragmentManager(), "InfoFragment");
    }

    public void showErrorDialog(String message, boolean cancelable) {
        // The previous dialog is dismissed before its reference in errorDialog is replaced.
        dismissErrorDialog();
        errorDialog = ErrorDialogFragment.Companion.newInstance(message, cancelable);
        FragmentManager fm = getSupportFragmentManager();
        errorDialog.show(fm, ErrorDialogFragment.Companion.getTag());
    }

    /**
     * Only the dialog last shown through showErrorDialog is dismissed; error dialogs shown in any
     * other way are not tracked here.
     */
    public void dismissErrorDialog() {
        if (errorDialog != null) {
            errorDialog.dismiss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow that setupToolbar shows returns to the screen that opened this one.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns null until a subclass assigns database.
     */
    public Database getDatabase() {
        return database;
    }
}
