/*
 * Gives each fragment toasts, a reusable loading dialog, an HttpRequestHelper that calls back into
 * it, and an onVisible hook. onVisible fires when the fragment resumes while shown and when a
 * resumed fragment is un-hidden. This covers both returning to the screen and switching pages with
 * show and hide transactions. onError toasts the error by default.
 */
package com.velretix.contacts.base.base;

import android.app.ProgressDialog;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.velretix.contacts.base.utils.HttpRequestHelper;

/**
 * The tabs' and login pages' base: onVisible each time the page shows, toast, loading dialog and the
 * HTTP helper, whose answers arrive in onResponse, onError and onAfter.
 */
public class BaseFragment extends Fragment implements HttpRequestHelper.Callback {

    /**
     * Built when the field is initialised, with this fragment as the callback.
     */
    protected HttpRequestHelper httpClient = new HttpRequestHelper(this);
    private ProgressDialog loadingDialog;

    @Override
    public void onResume() {
        super.onResume();
        // A fragment hidden by a transaction still resumes with its activity, so it is skipped
        // here; onHiddenChanged reports it once it is shown.
        if (!isHidden()) {
            onVisible();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // isResumed keeps onVisible from firing for a fragment shown while its activity is paused;
        // onResume reports it later.
        if (!hidden && isResumed()) {
            onVisible();
        }
    }

    protected void onVisible() {
    }

    public void showToast(String msg) {
        // getContext is null once the fragment is detached, for example when a request answers
        // after the page has closed.
        if (getContext() != null) {
            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
        }
    }

    public void showLoading(String msg) {
        // With no activity there is no window to host the dialog, so the call is ignored.
        if (getActivity() == null) {
            return;
        }
        // The dialog is tied to the activity it was first created with and is reused after that.
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(getActivity());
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
    public void onResponse(String response, int id) {
    }

    @Override
    public void onError(String error, int id) {
        showToast(error);
    }

    @Override
    public void onAfter(String response, int id) {
    }
}
