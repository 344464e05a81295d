/*
 * Runs one side of a contact transfer: the sending role reads local contacts and hands them to a
 * ContactTransfer, which reports a code; the receiving role takes a typed code, loads the sender's
 * bundle, previews it and imports it on request. Work runs on a single background thread, and
 * results reach the main thread only through postIfCurrent, which drops them once operationId has
 * moved on or the screen is closing. resetState and onDestroy bump operationId and cancel the
 * session, and each new send or receive calls resetState, so late results of an abandoned attempt
 * never touch the UI. busy, bundle and role together decide which buttons and areas are shown.
 */
package com.velretix.contacts.main.activity;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.hjq.permissions.permission.PermissionLists;
import com.hjq.permissions.permission.base.IPermission;
import com.velretix.contacts.R;
import com.velretix.contacts.base.base.BaseActivity;
import com.velretix.contacts.base.permission.PermissionInterceptor;
import com.velretix.contacts.transfer.TransferBundle;
import com.velretix.contacts.transfer.SrpHandshake;
import com.velretix.contacts.transfer.TransferContacts;
import com.velretix.contacts.transfer.ContactTransfer;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TransferSessionActivity extends BaseActivity {
    /**
     * Intent extra that picks the role; a missing or unknown value falls back to ROLE_SEND in
     * onCreate.
     */
    public static final String EXTRA_TRANSFER_ROLE = "extra_transfer_role";
    public static final int ROLE_SEND = 1;
    public static final int ROLE_RECEIVE = 2;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    TextView statusText;
    TextView codeText;
    View codeArea;
    private ExecutorService executor;
    private ContactTransfer session;
    private TransferBundle bundle;
    private View connectButton;
    private View importButton;
    private View receiveArea;
    private View retryView;
    private Button stopButton;
    private EditText inputEdit;
    private TextView previewText;
    private TextView modeTitle;
    private CheckBox duplicatesBox;
    private ProgressBar progressBar;
    private int role;
    /**
     * Token for the current attempt; background tasks capture it and postIfCurrent compares it. It
     * is only ever incremented.
     */
    private int operationId;
    /**
     * True while a send, receive or import runs; it blocks starting another one and disables
     * input.
     */
    private boolean busy;
    /**
     * Set while a permission request is pending, so repeated taps do not open a second request.
     */
    private boolean requestingPermission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_session);
        role = getIntent().getIntExtra(EXTRA_TRANSFER_ROLE, ROLE_SEND);
        if (role != ROLE_SEND && role != ROLE_RECEIVE) {
            role = ROLE_SEND;
        }
        initTitleBar(role == ROLE_SEND ? "发送联系人" : "接收联系人", true);
        initViews();
        if (role == ROLE_SEND) {
            // Sending starts as soon as read permission is held; receiving waits for the user to
            // enter a code.
            ensurePermissionThen(false, TransferSessionActivity.this::startSend);
        } else {
            statusText.setText("请输入旧手机上的 4 位传输码");
            setBusy(false);
            // Deferred through the view's message queue, so focus and the keyboard are requested
            // once the field is attached.
            inputEdit.post(() -> {
                inputEdit.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(inputEdit, InputMethodManager.SHOW_IMPLICIT);
                }
            });
        }
    }

    private void ensurePermissionThen(boolean write, Runnable action) {
        // Ignored while an operation or a permission request is in progress, so the action cannot
        // be started twice.
        if (busy || requestingPermission) return;
        IPermission[] permissions;
        if (write) {
            // Import always needs write permission; read permission is added when the duplicates
            // box is checked.
            permissions = duplicatesBox.isChecked()
                    ? new IPermission[]{PermissionLists.getReadContactsPermission(), PermissionLists.getWriteContactsPermission()}
                    : new IPermission[]{PermissionLists.getWriteContactsPermission()};
        } else {
            permissions = new IPermission[]{PermissionLists.getReadContactsPermission()};
        }
        // Already granted: the action runs at once, with no dialog.
        if (XXPermissions.isGrantedPermissions(this, permissions)) {
            action.run();
            return;
        }
        requestingPermission = true;
        XXPermissions.with(this)
                .permissions(permissions)
                .interceptor(new PermissionInterceptor())
                .request(new OnPermissionCallback() {
                    @Override
                    public void onResult(@NonNull List<IPermission> granted, @NonNull List<IPermission> denied) {
                        requestingPermission = false;
                        // The flag is cleared before this check, because the result can arrive
                        // after the screen has begun closing.
                        if (isFinishing() || isDestroyed()) return;
                        // A partial grant counts as a denial: every required permission must be in
                        // the granted list.
                        if (granted.containsAll(Arrays.asList(permissions))) {
                            action.run();
                        } else {
                            Toast.makeText(TransferSessionActivity.this, "需要通讯录权限才能继续", Toast.LENGTH_LONG).show();
                            // Only the send side changes its status here; the receive side keeps
                            // its preview and shows only the toast.
                            if (role == ROLE_SEND) {
                                statusText.setText("未授予读取通讯录权限，请点击重新发送并授权");
                                setBusy(false);
                            }
                        }
                    }
                });
    }

    @Override
    public void initViews() {
        // A single thread, so background tasks run one at a time in the order they are submitted.
        executor = Executors.newSingleThreadExecutor();
        connectButton = findViewById(R.id.transfer_connect);
        importButton = findViewById(R.id.transfer_import);
        stopButton = findViewById(R.id.transfer_stop);
        statusText = findViewById(R.id.transfer_status);
        codeText = findViewById(R.id.transfer_code);
        previewText = findViewById(R.id.transfer_preview);
        inputEdit = findViewById(R.id.transfer_input);
        duplicatesBox = findViewById(R.id.transfer_duplicates);
        progressBar = findViewById(R.id.transfer_progress);
        codeArea = findViewById(R.id.transfer_code_area);
        receiveArea = findViewById(R.id.transfer_receive_area);
        modeTitle = findViewById(R.id.transfer_mode_title);
        retryView = findViewById(R.id.transfer_retry);
        modeTitle.setText(role == ROLE_SEND ? "旧手机 · 发送联系人" : "新手机 · 接收联系人");

        connectButton.setOnClickListener(v -> startReceive(inputEdit.getText().toString()));
        importButton.setOnClickListener(v -> ensurePermissionThen(true, this::startImport));
        retryView.setOnClickListener(v -> ensurePermissionThen(false, this::startSend));
        stopButton.setOnClickListener(v -> cancelOrExit());
        inputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The larger bold monospaced style is used only while there is text, so the empty
                // hint keeps the normal style.
                updateInputStyle(s != null && s.length() > 0);
                // 输入满 4 位传输码后自动连接
                if (s != null && s.length() == 4 && !busy && role == ROLE_RECEIVE && bundle == null) {
                    // startReceive already returns when busy; the bundle check here also stops a
                    // new receive while a loaded bundle is shown.
                    startReceive(s.toString());
                }
            }
        });
        updateInputStyle(false);
        inputEdit.setOnEditorActionListener((v, actionId, event) -> {
            // The Go key connects whatever the input length; normalizeCode decides whether the
            // code is valid.
            if (actionId == EditorInfo.IME_ACTION_GO) {
                startReceive(inputEdit.getText().toString());
                return true;
            }
            return false;
        });
        updateButtons();
    }

    @Override
    public void onClick(View v) {
    }

    private void startSend() {
        if (busy) {
            return;
        }
        resetState();
        // Captured after resetState bumps operationId, so only results of this attempt pass
        // postIfCurrent.
        int id = operationId;
        // The application context goes to the background task instead of the activity, so that
        // task does not depend on this screen's lifetime.
        Context appContext = getApplicationContext();
        // Stored in the field so resetState and onDestroy can cancel it, and in a local so the
        // task keeps this exact session.
        ContactTransfer current = session = new ContactTransfer();
        setBusy(true);
        statusText.setText("正在读取联系人...");
        executor.execute(() -> {
            try {
                TransferBundle prepared = new TransferBundle();
                prepared.contacts = TransferContacts.readAll(appContext);
                // Any exception from reading, validating or sending goes to showFailure with its
                // message.
                prepared.validate();
                // The local prepared bundle is sent, not the bundle field, so on the send side the
                // field stays null; cancelOrExit and setBusy rely on that.
                current.send(appContext, prepared, new TransferCallback(this, id, prepared));
            } catch (Exception e) {
                showFailure(id, e.getMessage());
            }
        });
    }

    private void startReceive(String rawCode) {
        if (busy) {
            return;
        }
        final String code;
        try {
            // An invalid code shows the exception's message and changes nothing else, because no
            // state has been reset yet.
            code = SrpHandshake.validatePin(rawCode);
        } catch (IllegalArgumentException e) {
            statusText.setText(e.getMessage());
            return;
        }
        resetState();
        int id = operationId;
        ContactTransfer current = session = new ContactTransfer();
        Context appContext = getApplicationContext();
        setBusy(true);
        statusText.setText("正在寻找发送方，等待连接...");
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Hides the keyboard while the connection is in progress.
            imm.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
        }
        executor.execute(() -> {
            try {
                TransferBundle loaded = current.receive(appContext, code);
                postIfCurrent(id, () -> {
                    // bundle is set before setBusy(false), so updateButtons hides the code input
                    // area.
                    bundle = loaded;
                    setBusy(false);
                    statusText.setText("已收到 " + loaded.contacts.size() + " 位联系人");
                    StringBuilder preview = new StringBuilder();
                    // The preview holds at most 10 contacts, one per line: with 12 contacts it
                    // shows 10 lines and then an ellipsis, and trim drops the trailing newline
                    // when there are 10 or fewer.
                    for (int i = 0; i < Math.min(10, loaded.contacts.size()); i++) {
                        TransferBundle.Contact contact = loaded.contacts.get(i);
                        preview.append(contact.name).append("  ").append(String.join(" / ", contact.phones)).append("\n");
                    }
                    if (loaded.contacts.size() > 10) {
                        preview.append("…");
                    }
                    previewText.setText(preview.toString().trim());
                    previewText.setVisibility(View.VISIBLE);
                    duplicatesBox.setVisibility(View.VISIBLE);
                    importButton.setVisibility(View.VISIBLE);
                });
            } catch (Exception e) {
                showFailure(id, "接收失败，请确认同一 Wi-Fi/热点和传输码有效：" + e.getMessage());
            }
        });
    }

    private void startImport() {
        // Requires a loaded bundle; the permission check reaches this method only after the
        // request completes.
        if (bundle == null || busy) return;
        // Import keeps the current operationId and skips resetState, so the loaded bundle and the
        // preview stay until it finishes.
        int id = operationId;
        TransferBundle current = bundle;
        boolean duplicates = duplicatesBox.isChecked();
        Context appContext = getApplicationContext();
        setBusy(true);
        // This must come after setBusy(true), which sets the bar back to indeterminate; with the
        // contact count as max, done maps straight to progress.
        progressBar.setIndeterminate(false);
        progressBar.setMax(current.contacts.size());
        progressBar.setProgress(0);
        statusText.setText("正在导入联系人...");
        executor.execute(() -> {
            try {
                // Progress callbacks arrive on the background thread and are moved to the main
                // thread with the same id check.
                TransferContacts.Result result = TransferContacts.importBundle(appContext, current, duplicates, (done, total) -> {
                    postIfCurrent(id, () -> {
                        progressBar.setProgress(done);
                        statusText.setText("正在导入 " + done + "/" + total);
                    });
                });
                postIfCurrent(id, () -> {
                    // setBusy runs while bundle is still set, so updateButtons keeps the input
                    // area hidden after the import.
                    setBusy(false);
                    bundle = null;
                    importButton.setVisibility(View.GONE);
                    duplicatesBox.setVisibility(View.GONE);
                    previewText.setVisibility(View.GONE);
                    statusText.setText("导入完成：成功 " + result.imported + "，跳过 " + result.skipped + "，失败 " + result.failed);
                });
            } catch (Exception e) {
                showFailure(id, "导入失败：" + e.getMessage());
            }
        });
    }

    private void cancelOrExit() {
        // Leaving is blocked only during an import, which is busy with a loaded bundle; a running
        // send or receive is cancelled and the screen closes.
        if (busy && bundle != null) {
            Toast.makeText(this, "正在导入联系人，请稍候", Toast.LENGTH_SHORT).show();
            return;
        }
        resetState();
        finish();
    }

    @Override
    public void onBackPressed() {
        cancelOrExit();
    }

    @Override
    protected void onDestroy() {
        // Bumping the id makes results already posted to the handler drop; shutdownNow then
        // interrupts the task that is running.
        operationId++;
        if (session != null) {
            session.cancel();
        }
        if (executor != null) {
            executor.shutdownNow();
        }
        bundle = null;
        super.onDestroy();
    }

    private void resetState() {
        // Pending results are invalidated first, then the old session is cancelled, so nothing it
        // reports late can change the UI.
        operationId++;
        if (session != null) {
            session.cancel();
        }
        bundle = null;
        codeArea.setVisibility(View.GONE);
        importButton.setVisibility(View.GONE);
        duplicatesBox.setVisibility(View.GONE);
        previewText.setText("");
        previewText.setVisibility(View.GONE);
    }

    final void setBusy(boolean value) {
        busy = value;
        connectButton.setEnabled(!value);
        inputEdit.setEnabled(!value);
        importButton.setEnabled(!value);
        duplicatesBox.setEnabled(!value);
        // Stop is hidden only during an import; during a send or receive it shows the cancel
        // label, and when idle the back label.
        stopButton.setVisibility(value && bundle != null ? View.GONE : View.VISIBLE);
        stopButton.setText(value ? "取消连接" : "返回");
        progressBar.setVisibility(value ? View.VISIBLE : View.GONE);
        // Always resets the bar to indeterminate; startImport switches it to determinate after
        // calling this method.
        progressBar.setIndeterminate(true);
        updateButtons();
    }

    private void updateButtons() {
        // The code input area shows only to a receiver with no loaded bundle, and the retry view
        // only to an idle sender.
        receiveArea.setVisibility(role == ROLE_RECEIVE && bundle == null ? View.VISIBLE : View.GONE);
        retryView.setVisibility(role == ROLE_SEND && !busy ? View.VISIBLE : View.GONE);
    }

    private void updateInputStyle(boolean hasInput) {
        if (hasInput) {
            inputEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            inputEdit.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            inputEdit.setLetterSpacing(0.25f);
        } else {
            inputEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            inputEdit.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            inputEdit.setLetterSpacing(0f);
        }
    }

    // 仅在页面存活且操作未被新操作取代时执行
    final void postIfCurrent(int id, Runnable action) {
        mainHandler.post(() -> {
            // These checks run when the main thread executes the runnable, not when it is posted,
            // so a reset in between still drops it.
            if (!isFinishing() && !isDestroyed() && id == operationId) {
                action.run();
            }
        });
    }

    final void showFailure(int id, String message) {
        postIfCurrent(id, () -> {
            // Ends this attempt's session before the screen returns to idle.
            if (session != null) {
                session.cancel();
            }
            setBusy(false);
            codeArea.setVisibility(View.GONE);
            // Shows a generic retry message when the failure has no message.
            statusText.setText(message == null ? "操作失败，请重试" : message);
        });
    }
}
