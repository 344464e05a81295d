/*
 * Runs a two-phone contact transfer screen. The sender reads the contacts on a single worker
 * thread and hands them to a ContactTransfer session. The receiver enters a code, receives a
 * bundle, previews it and imports it on the same thread. mode (choices, sending, receiving), busy
 * and pendingBundle decide what every control shows, and setBusy and updateControls redraw them.
 * Background work never touches views itself: each task records generation when it starts and
 * posts results through postIfCurrent, which drops them once generation has moved on.
 */
package com.velretix.contacts.main;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.hjq.permissions.permission.PermissionLists;
import com.hjq.permissions.permission.base.IPermission;
import com.velretix.contacts.R;
import com.velretix.contacts.transfer.ContactTransfer;
import com.velretix.contacts.transfer.SrpHandshake;
import com.velretix.contacts.transfer.TransferBundle;
import com.velretix.contacts.transfer.TransferContacts;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ContactTransferFragment extends Fragment {
    /**
     * Carries every background result to the main thread, where runIfCurrent checks it before
     * touching views.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread per view, created in onCreateView and shut down in onDestroyView, so
     * loading, receiving and importing run one at a time.
     */
    private ExecutorService executor;
    /**
     * A new session replaces this before each send or connect; cancelSession, showError and
     * onDestroyView cancel it.
     */
    private ContactTransfer session;

    private View rootView;

    private View sendButton;
    private View receiveButton;
    private View connectButton;
    private View importButton;
    private Button stopButton;

    TextView statusText;
    TextView codeText;

    private TextView previewText;
    private EditText inputField;
    private CheckBox duplicatesCheckBox;
    private ProgressBar progressBar;

    private View choicesArea;
    private View sessionArea;

    View codeArea;
    private View receiveArea;
    private TextView modeTitle;
    private View retryButton;
    private Toolbar toolbar;

    /**
     * True while a send, connect or import runs; change it through setBusy so the controls follow.
     */
    private boolean busy;
    /**
     * Blocks a second permission request while the library's dialog is still open; cleared in its
     * result callback.
     */
    private boolean requestingPermission;
    // 0 = choosing, 1 = sending, 2 = receiving
    private int mode;

    private OnBackPressedCallback backCallback;

    /**
     * Non-null means the receiver is at the preview/import stage, which changes stop-button
     * visibility, back handling and onStop.
     */
    private TransferBundle pendingBundle;

    // Incremented to invalidate results posted by earlier background operations
    private int generation;

    /**
     * Runs action at once when the permissions are already held, otherwise asks first. Importing
     * with the duplicates box checked asks for read as well as write access. Ignored while busy or
     * while a request is outstanding.
     */
    private void requestPermissionThen(boolean write, Runnable action) {
        if (busy || requestingPermission) return;
        IPermission[] permissions;
        if (write) {
            permissions = duplicatesCheckBox.isChecked()
                    ? new IPermission[]{PermissionLists.getReadContactsPermission(), PermissionLists.getWriteContactsPermission()}
                    : new IPermission[]{PermissionLists.getWriteContactsPermission()};
        } else {
            permissions = new IPermission[]{PermissionLists.getReadContactsPermission()};
        }
        if (XXPermissions.isGrantedPermissions(requireContext(), permissions)) {
            action.run();
            return;
        }
        requestingPermission = true;
        XXPermissions.with(this).permissions(permissions).request(new OnPermissionCallback() {
            @Override
            public void onResult(@NonNull List<IPermission> granted, @NonNull List<IPermission> denied) {
                requestingPermission = false;
                // The fragment may have been detached or its view destroyed while the dialog was
                // up, and action touches views.
                if (!isAdded() || rootView == null) return;
                // A partial grant counts as refusal: read granted but write denied shows the toast
                // and skips the action.
                if (granted.containsAll(Arrays.asList(permissions))) {
                    action.run();
                } else {
                    Toast.makeText(requireContext(), "需要通讯录权限才能继续", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The executor and state are rebuilt with each view because onDestroyView shuts the
        // executor down.
        rootView = inflater.inflate(R.layout.fragment_transfer, container, false);
        executor = Executors.newSingleThreadExecutor();
        mode = 0;
        busy = false;
        pendingBundle = null;

        sendButton = rootView.findViewById(R.id.transfer_send);
        receiveButton = rootView.findViewById(R.id.transfer_receive);
        connectButton = rootView.findViewById(R.id.transfer_connect);
        importButton = rootView.findViewById(R.id.transfer_import);
        stopButton = rootView.findViewById(R.id.transfer_stop);
        statusText = rootView.findViewById(R.id.transfer_status);
        codeText = rootView.findViewById(R.id.transfer_code);
        previewText = rootView.findViewById(R.id.transfer_preview);
        inputField = rootView.findViewById(R.id.transfer_input);
        duplicatesCheckBox = rootView.findViewById(R.id.transfer_duplicates);
        progressBar = rootView.findViewById(R.id.transfer_progress);
        choicesArea = rootView.findViewById(R.id.transfer_choices);
        sessionArea = rootView.findViewById(R.id.transfer_session);
        codeArea = rootView.findViewById(R.id.transfer_code_area);
        receiveArea = rootView.findViewById(R.id.transfer_receive_area);
        modeTitle = rootView.findViewById(R.id.transfer_mode_title);
        retryButton = rootView.findViewById(R.id.transfer_retry);
        toolbar = rootView.findViewById(R.id.transfer_toolbar);
        toolbar.setNavigationContentDescription("返回");
        toolbar.setNavigationOnClickListener(this::onToolbarBack);

        sendButton.setOnClickListener(this::onSendClick);
        receiveButton.setOnClickListener(this::onReceiveClick);
        connectButton.setOnClickListener(this::onConnectClick);
        importButton.setOnClickListener(this::onImportClick);
        retryButton.setOnClickListener(this::onRetryClick);
        stopButton.setOnClickListener(this::onStopClick);
        // Typing the fourth character connects automatically on the receive screen. It does not
        // while busy or while a bundle waits for import. Other lengths go through the connect
        // button or the Go key.
        inputField.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable text) {
                if (text.length() == 4 && !busy && mode == 2 && pendingBundle == null) {
                    connectWithCode(text.toString());
                }
            }
        });
        inputField.setOnEditorActionListener(this::onEditorAction);

        updateControls();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Bumping generation first turns every result the worker still posts into a no-op.
        generation++;
        if (session != null) session.cancel();
        // shutdownNow tries to interrupt the running task; any failure it then posts is dropped by
        // the generation check.
        if (executor != null) executor.shutdownNow();
        backCallback = null;
        rootView = null;
        pendingBundle = null;
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen abandons a pending send or connection. An import (busy with a pending
        // bundle) keeps running.
        if (busy && pendingBundle == null && rootView != null) resetToIdle();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Created disabled; updateControls enables it once mode leaves 0. During an import it
        // refuses to go back and shows a toast.
        backCallback = new OnBackPressedCallback(false) {
            @Override
            public void handleOnBackPressed() {
                if (busy && pendingBundle != null) {
                    Toast.makeText(requireContext(), "正在导入联系人", Toast.LENGTH_SHORT).show();
                    return;
                }
                resetToIdle();
            }
        };
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), backCallback);
    }

    /**
     * cancelSession invalidates outstanding work before setBusy(false) redraws the controls for
     * mode 0.
     */
    private void resetToIdle() {
        cancelSession();
        mode = 0;
        setBusy(false);
        inputField.setText("");
    }

    private void onToolbarBack(View view) {
        resetToIdle();
    }

    private void onSendClick(View view) {
        requestPermissionThen(false, this::startSending);
    }

    /**
     * Only switches to the receive screen; no session starts until a valid code is entered.
     */
    private void onReceiveClick(View view) {
        cancelSession();
        mode = 2;
        statusText.setText("等待连接发送方");
        setBusy(false);
        inputField.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(inputField, InputMethodManager.SHOW_IMPLICIT);
    }

    private void onConnectClick(View view) {
        connectWithCode(inputField.getText().toString());
    }

    private void onImportClick(View view) {
        requestPermissionThen(true, this::startImport);
    }

    private void onRetryClick(View view) {
        requestPermissionThen(false, this::startSending);
    }

    private void onStopClick(View view) {
        resetToIdle();
    }

    private boolean onEditorAction(TextView field, int action, KeyEvent event) {
        // Only the Go key connects; returning false leaves other editor actions to default
        // handling.
        if (action != EditorInfo.IME_ACTION_GO) return false;
        connectWithCode(inputField.getText().toString());
        return true;
    }

    /**
     * Checked again because the permission callback may run after another operation became busy.
     */
    private void startSending() {
        if (busy) return;
        cancelSession();
        mode = 1;
        // Captured after cancelSession bumped generation, so only results from this send pass
        // runIfCurrent.
        int operation = generation;
        Context appContext = requireContext().getApplicationContext();
        // Also kept in a local because session may be replaced before the worker uses it.
        ContactTransfer local = session = new ContactTransfer();
        setBusy(true);
        statusText.setText("正在读取联系人");
        executor.execute(() -> loadContactsAndSend(appContext, local, operation));
    }

    /**
     * Runs on the executor. An exception from reading, validate or send is reported through
     * showFailure. Later events arrive through SessionCallback, tagged with the same operation.
     */
    private void loadContactsAndSend(Context appContext, ContactTransfer local, int operation) {
        try {
            TransferBundle loadedBundle = new TransferBundle();
            loadedBundle.contacts = TransferContacts.readAll(appContext);
            loadedBundle.validate();
            local.send(appContext, loadedBundle, new SessionCallback(this, operation, loadedBundle));
        } catch (Exception e) {
            showFailure(operation, e.getMessage());
        }
    }

    private void connectWithCode(String code) {
        if (busy || rootView == null) return;
        final String pin;
        try {
            // The pin used is the value validatePin returns, not the raw text. An invalid code
            // only updates the status and leaves the current session alone.
            pin = SrpHandshake.validatePin(code);
        } catch (IllegalArgumentException e) {
            statusText.setText(e.getMessage());
            return;
        }
        cancelSession();
        mode = 2;
        int operation = generation;
        ContactTransfer local = session = new ContactTransfer();
        Context appContext = requireContext().getApplicationContext();
        setBusy(true);
        statusText.setText("正在寻找发送方，等待连接");
        InputMethodManager inputManager = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
        executor.execute(() -> receiveBundle(local, appContext, pin, operation));
    }

    private void receiveBundle(ContactTransfer local, Context appContext, String pin, int operation) {
        try {
            TransferBundle loadedBundle = local.receive(appContext, pin);
            // The bundle becomes pendingBundle on the main thread only if nothing was cancelled
            // meanwhile.
            postIfCurrent(operation, () -> showReceivedPreview(loadedBundle));
        } catch (Exception e) {
            showFailure(operation, "接收失败，请确认同一 Wi-Fi 和换机码有效：" + e.getMessage());
        }
    }

    /**
     * pendingBundle is set before setBusy so that updateControls hides the code entry area.
     */
    private void showReceivedPreview(TransferBundle bundle) {
        pendingBundle = bundle;
        setBusy(false);
        statusText.setText("已收到 " + bundle.contacts.size() + " 位联系人");
        StringBuilder preview = new StringBuilder();
        // At most ten contacts are listed: with 12 contacts the first ten lines are shown,
        // followed by an ellipsis.
        for (int i = 0; i < Math.min(10, bundle.contacts.size()); i++) {
            TransferBundle.Contact contact = bundle.contacts.get(i);
            preview.append(contact.name)
                    .append("  ")
                    .append(String.join(" / ", contact.phones))
                    .append("\n");
        }
        if (bundle.contacts.size() > 10) preview.append("…");
        previewText.setText(preview);
        duplicatesCheckBox.setVisibility(View.VISIBLE);
        importButton.setVisibility(View.VISIBLE);
    }

    /**
     * cancelSession is not called here, so generation keeps its value from when the bundle
     * arrived. pendingBundle stays set, which keeps the stop button hidden and back blocked during
     * the import.
     */
    private void startImport() {
        TransferBundle bundle = pendingBundle;
        if (bundle == null || busy) return;
        int operation = generation;
        boolean skipDuplicates = duplicatesCheckBox.isChecked();
        Context appContext = requireContext().getApplicationContext();
        setBusy(true);
        // Must follow setBusy, which resets the bar to indeterminate.
        progressBar.setIndeterminate(false);
        progressBar.setMax(bundle.contacts.size());
        progressBar.setProgress(0);
        statusText.setText("正在导入联系人");
        executor.execute(() -> importContacts(appContext, bundle, skipDuplicates, operation));
    }

    /**
     * Runs on the executor. Progress, result and failure are all posted under the same operation
     * and are dropped if the screen has moved on.
     */
    private void importContacts(Context appContext, TransferBundle bundle, boolean skipDuplicates, int operation) {
        try {
            TransferContacts.Result result = TransferContacts.importBundle(
                    appContext,
                    bundle,
                    skipDuplicates,
                    (done, total) -> postImportProgress(operation, done, total)
            );
            postIfCurrent(operation, () -> showImportResult(result));
        } catch (Exception e) {
            showFailure(operation, "导入失败：" + e.getMessage());
        }
    }

    /**
     * Every path that starts or abandons an operation uses this: bumping generation discards late
     * results, and the session-specific views are cleared. Callers set mode and busy themselves.
     */
    private void cancelSession() {
        generation++;
        if (session != null) session.cancel();
        pendingBundle = null;
        codeArea.setVisibility(View.GONE);
        importButton.setVisibility(View.GONE);
        duplicatesCheckBox.setVisibility(View.GONE);
        previewText.setText("");
    }

    final void setBusy(boolean working) {
        busy = working;
        sendButton.setEnabled(!working);
        receiveButton.setEnabled(!working);
        connectButton.setEnabled(!working);
        inputField.setEnabled(!working);
        importButton.setEnabled(!working);
        duplicatesCheckBox.setEnabled(!working);
        // Hidden only during an import (busy with a pending bundle); otherwise it cancels while
        // working and returns when idle.
        stopButton.setVisibility(working && pendingBundle != null ? View.GONE : View.VISIBLE);
        stopButton.setText(working ? "取消连接" : "返回");
        progressBar.setVisibility(working ? View.VISIBLE : View.GONE);
        // Every busy change puts the bar back to indeterminate; startImport switches it to
        // determinate afterwards.
        progressBar.setIndeterminate(true);
        updateControls();
    }

    /**
     * Derives all visibility from mode, busy and pendingBundle, so it can run after any change to
     * them. Retry shows only in send mode once the sender is idle, after a failure or after the
     * receiver has the contacts.
     */
    private void updateControls() {
        choicesArea.setVisibility(mode == 0 ? View.VISIBLE : View.GONE);
        sessionArea.setVisibility(mode == 0 ? View.GONE : View.VISIBLE);
        modeTitle.setText(mode == 1 ? "我要发送" : "我要接收");
        receiveArea.setVisibility(mode == 2 && pendingBundle == null ? View.VISIBLE : View.GONE);
        retryButton.setVisibility(mode == 1 && !busy ? View.VISIBLE : View.GONE);
        // No navigation icon on the choice screen (a resource id of 0 would not resolve).
        toolbar.setNavigationIcon(mode == 0 ? null : androidx.core.content.ContextCompat.getDrawable(requireContext(), R.drawable.ic_back));
        // Null on the first call from onCreateView, since the callback is built in onViewCreated.
        if (backCallback != null) backCallback.setEnabled(mode != 0);
    }

final void showFailure(int operation, String message) {
        postIfCurrent(operation, () -> showError(message));
    }

    /**
     * Callable from the worker thread: the check runs later on the main thread, not when posting.
     */
    final void postIfCurrent(int operation, Runnable action) {
        mainHandler.post(() -> runIfCurrent(operation, action));
    }

    private void runIfCurrent(int operation, Runnable action) {
        // Drops the action if the view is gone, the fragment is detached, or a newer operation has
        // started. A send begun at generation 3 whose receiver connects after stop was pressed
        // (generation 4) is ignored.
        if (rootView == null || !isAdded() || operation != generation) return;
        action.run();
    }

    /**
     * Cancels the session without bumping generation, so mode and screen stay; in send mode the
     * retry button appears.
     */
    private void showError(String message) {
        if (session != null) session.cancel();
        setBusy(false);
        codeArea.setVisibility(View.GONE);
        statusText.setText(message == null ? "操作失败，请重试" : message);
    }

    /**
     * Clears pendingBundle and hides the import controls, so the same bundle cannot be imported
     * twice.
     */
    private void showImportResult(TransferContacts.Result result) {
        setBusy(false);
        pendingBundle = null;
        importButton.setVisibility(View.GONE);
        duplicatesCheckBox.setVisibility(View.GONE);
        statusText.setText("导入完成：成功 " + result.imported + "，跳过 " + result.skipped + "，失败 " + result.failed);
    }

/**
 * progressBar's max was set to the bundle size in startImport, so done fills it.
 */
private void updateImportProgress(int done, int total) {
        progressBar.setProgress(done);
        statusText.setText("正在导入 " + done + "/" + total);
    }

/**
 * Called by the progress listener given to importBundle; each update is posted on its own and
 * dropped like any stale result.
 */
private void postImportProgress(int operation, int done, int total) {
        postIfCurrent(operation, () -> updateImportProgress(done, total));
    }
}
