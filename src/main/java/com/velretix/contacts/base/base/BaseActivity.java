/*
 * Gives every screen the same helpers: a toolbar title bar with an optional back arrow, short
 * toasts, one reusable blocking loading dialog, and an HttpRequestHelper that calls back into this
 * activity. Subclasses call initTitleBar after setting their layout, wrap requests in showLoading
 * and hideLoading, and override onResponse and onAfter to handle results. onError toasts the error
 * by default, and onDestroy dismisses any loading dialog still open.
 */
package com.velretix.contacts.base.base;

import android.app.ProgressDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.velretix.contacts.R;
import com.velretix.contacts.base.utils.HttpRequestHelper;

/**
 * The screens' base: the layout's toolbar as title bar, toast, loading dialog and the HTTP helper, whose answers arrive in
 * onResponse, onError and onAfter.
 */
public class BaseActivity extends AppCompatActivity implements View.OnClickListener, HttpRequestHelper.Callback {

    /**
     * Built when the field is initialised, with this activity as the callback, so requests can be
     * sent from onCreate onward.
     */
    protected HttpRequestHelper httpClient = new HttpRequestHelper(this);
    protected Toolbar toolbar;
    private ProgressDialog loadingDialog;

    /**
     * Empty hook for subclasses; this base class never calls it.
     */
    public void initViews() {
    }

    /**
     * Makes the layout's toolbar the action bar, with the title and, if asked, a back arrow.
     */
    public void initTitleBar(String title, boolean showBack) {
        setTitle(title);
        // Looked up in the current content view, so this must run after setContentView. A layout
        // without R.id.toolbar leaves the action bar that is already in use.
        Toolbar bar = findViewById(R.id.toolbar);
        // Only a newly found toolbar is registered, so calling initTitleBar again on the same
        // layout does not reset the action bar.
        if (bar != null && bar != toolbar) {
            toolbar = bar;
            setSupportActionBar(toolbar);
        }
        // Null when neither the theme nor a toolbar supplies an action bar; the title then comes
        // only from setTitle.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
            actionBar.setDisplayHomeAsUpEnabled(showBack);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // android.R.id.home is the back arrow that setDisplayHomeAsUpEnabled turns on; tapping it
        // closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public void showLoading(String msg) {
        // Showing a dialog on a finishing activity can fail because its window is going away, so
        // the request is dropped.
        if (isFinishing()) {
            return;
        }
        // One dialog is created lazily and reused, so later calls only change its message. The
        // user cannot cancel it.
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setCancelable(false);
        }
        loadingDialog.setMessage(msg);
        loadingDialog.show();
    }

    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before the window is destroyed so that the dialog's window does
        // not leak.
        hideLoading();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onResponse(String response, int id) {
    }

    @Override
    public void onError(String error, int id) {
        // Default handling toasts the error text; a subclass that overrides this loses the toast
        // unless it calls super.
        showToast(error);
    }

    @Override
    public void onAfter(String response, int id) {
    }
}
