/*
 * Lets the user type or paste text, parses phone numbers out of it on every edit, and imports them
 * into the device contacts with a name prefix. The contacts list is the shared state: the
 * TextWatcher rebuilds it, updateSaveButton shows its size, and importContacts reads it. Pressing
 * save runs a fixed chain of checks: login first, then VIP status, then the write-contacts
 * permission. Only after all three pass does the prefix dialog open and hand the list to
 * ContactsAddTask.
 */
package com.velretix.contacts.main.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.blankj.utilcode.util.ToastUtils;
import com.google.android.material.button.MaterialButton;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.hjq.permissions.permission.PermissionLists;
import com.hjq.permissions.permission.base.IPermission;
import com.velretix.contacts.MyApplication;
import com.velretix.contacts.R;
import com.velretix.contacts.login.LoginActivity;
import com.velretix.contacts.pay.PayActivity;

import java.util.ArrayList;
import java.util.List;

import prefs.ScreeningPrefs;

import com.velretix.contacts.base.base.BaseActivity;
import com.velretix.contacts.base.contacts.ContactInfo;
import com.velretix.contacts.base.contacts.ContactsAddTask;
import com.velretix.contacts.base.permission.PermissionInterceptor;
import com.velretix.contacts.base.txt.TxtUtil;
import com.velretix.contacts.base.utils.CommonUtils;
import com.velretix.contacts.base.utils.StringUtils;

public class InputPhoneActivity extends BaseActivity {

    private EditText inputText;
    /**
     * Numbers parsed from the current text. The whole list is replaced on each edit, so it never
     * keeps entries from earlier text.
     */
    private List<ContactInfo> contacts = new ArrayList<>();
    private MaterialButton clearButton;
    private MaterialButton saveButton;

    /**
     * 请求通讯录权限
     */
    private void requestWriteContactsPermission(IPermission permission) {
        // The request goes through PermissionInterceptor, and the outcome is handled only in
        // onResult below.
        XXPermissions.with(this)
                .permission(permission)
                .interceptor(new PermissionInterceptor())
                .request(new OnPermissionCallback() {

                    @Override
                    public void onResult(@NonNull List<IPermission> grantedList, @NonNull List<IPermission> deniedList) {
                        // Import continues only if write-contacts is among the granted
                        // permissions; if it is denied, this callback does nothing further.
                        if (grantedList.contains(PermissionLists.getWriteContactsPermission())) {
                            importContacts();
                        }
                    }
                });
    }

    private void importContacts() {
        // An empty list shows a toast instead of the dialog, so the import task is never given
        // zero numbers from here.
        if (contacts.size() > 0) {
            showImportDialog(contacts);
        } else {
            ToastUtils.showLong("没有识别到一个号码");
        }
    }

    private void showImportDialog(List<ContactInfo> contactInfos) {
        // Prefills the prefix that was last saved, so a repeat import reuses it.
        String defaultPrefix = ScreeningPrefs.getNamePrefix();
        View contactsRenamePrefixView = LayoutInflater.from(this).inflate(R.layout.dialog_edittext, null);
        EditText renamePrefixEditText = contactsRenamePrefixView.findViewById(R.id.et);
        renamePrefixEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        renamePrefixEditText.setText(defaultPrefix);
        renamePrefixEditText.setHint("请输入昵称前缀，不输入也可以哟");
        // Limits the prefix to 15 characters.
        renamePrefixEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
        renamePrefixEditText.setSingleLine(true);
        renamePrefixEditText.setMaxLines(1);

        AlertDialog.Builder contactsRenamePrefixDialog = new AlertDialog.Builder(this);
        contactsRenamePrefixDialog.setView(contactsRenamePrefixView).setTitle("昵称前缀");

        contactsRenamePrefixDialog.setPositiveButton("开始导入", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The prefix is trimmed and may be empty, as the hint allows.
                String name = renamePrefixEditText.getText().toString().trim();
                // Saved before the task runs, so the next dialog shows this prefix even if the
                // import fails.
                ScreeningPrefs.setNamePrefix(name);
                // contactInfos is the activity's own contacts field, passed in by importContacts.
                new ContactsAddTask(
                        InputPhoneActivity.this,
                        contactInfos,
                        name,
                        -1,
                        new ContactsAddTask.OnContactsAddListener() {

                            @Override
                            public void onContactsAdd(boolean success) {
                                // On success the screen closes; on failure CommonUtils.openWebPage
                                // opens a customer service page.
                                if (success) {
                                    finish();
                                } else {
                                    CommonUtils.openWebPage(InputPhoneActivity.this,
                                            "联系客服", "https://service.example/app/service/service.html");
                                }
                            }
                        });
            }
        });

        contactsRenamePrefixDialog.setNegativeButton("关闭", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        contactsRenamePrefixDialog.setNeutralButton("了解昵称前缀", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens BigImageActivity to explain what the prefix is for, instead of importing.
                startActivity(new Intent(InputPhoneActivity.this, BigImageActivity.class));
            }
        });
        contactsRenamePrefixDialog.show();
    }

    @Override
    public void initViews() {
        clearButton = findViewById(R.id.mb_clear);
        saveButton = findViewById(R.id.mb_save);
        clearButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        inputText = findViewById(R.id.ed_text);
        inputText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing first keeps the list in step with the text: deleting every number
                // leaves it empty rather than stale.
                contacts.clear();
                // Empty text skips parsing, so the list stays empty and the count drops to 0.
                if (!StringUtils.isEmpty(s.toString())) {
                    contacts.addAll(TxtUtil.getList(s.toString()));
                }
                // The button label and enabled state follow the new count after every edit.
                updateSaveButton();
            }
        });
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.mb_clear) {
            // Setting empty text triggers afterTextChanged, which empties the list and disables
            // save.
            inputText.setText("");
        } else if (id == R.id.mb_save) {

            // With no token the user is sent to log in, and the return skips the VIP and
            // permission checks.
            if (StringUtils.isEmpty(MyApplication.getInstance().getToken())) {
                startActivity(new Intent(this, LoginActivity.class));
                return;
            }

            // Only an isVip value of exactly 1 counts; any other value opens PayActivity.
            if (MyApplication.getInstance().getUser().getIsVip() == 1) {
                // If the permission is already granted, the import starts at once; otherwise it
                // starts from the permission callback.
                if (XXPermissions.isGrantedPermission(this, PermissionLists.getWriteContactsPermission())) {
                    importContacts();
                } else {
                    requestWriteContactsPermission(PermissionLists.getWriteContactsPermission());
                }

            } else {
                startActivity(new Intent(this, PayActivity.class));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_phone);
        initTitleBar("输入号码", true);
        initViews();
    }

    /**
     * Called only from the watcher, so before the first edit the button keeps the text and state
     * set by the layout.
     */
    private void updateSaveButton() {
        int count = contacts.size();
        // For example, 3 parsed numbers show (3) at the end of the label.
        saveButton.setText("导入到通讯录（" + count + "）");
        if (count == 0) {
            saveButton.setEnabled(false);
        } else {
            saveButton.setEnabled(true);
        }
    }
}
