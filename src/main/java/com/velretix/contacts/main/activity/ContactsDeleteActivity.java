/*
 * Reuses the export screen's search, list and selection, and changes only the title, the hint and
 * the action button. The keyword box holds a name prefix: loadContacts passes it to the query as
 * the keyword, then filter keeps only names that start with it. The action asks for confirmation
 * and write-contacts permission, then deletes in one batch on a background thread. It reports the
 * outcome on the main thread and reloads the list.
 */
package com.velretix.contacts.main.activity;

import android.content.ContentProviderOperation;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;

import androidx.appcompat.app.AlertDialog;

import com.hjq.permissions.XXPermissions;
import com.hjq.permissions.permission.PermissionLists;
import com.velretix.contacts.base.contacts.ContactInfo;
import com.velretix.contacts.base.permission.PermissionInterceptor;

import java.util.ArrayList;
import java.util.List;

import prefs.ScreeningPrefs;

/**
 * Finds the contacts whose name starts with a nickname prefix (the one saved on the home screen to
 * begin with) and deletes the picked ones from the address book.
 */
public class ContactsDeleteActivity extends ContactsExportActivity {

    @Override
    protected String getTitleText() {
        return "通讯录删除";
    }

    @Override
    public void initViews() {
        super.initViews();
        keywordText.setHint("请输入昵称前缀");
        // initViews runs before the parent's onCreate loads contacts, so the first load already
        // uses the saved prefix.
        keywordText.setText(ScreeningPrefs.getNicknamePrefix());
        actionButton.setText("删除");
    }

    @Override
    protected List<ContactInfo> filter(List<ContactInfo> result) {
        // An empty prefix matches every fetched name, since startsWith("") is true; the prefix "A"
        // keeps "Anna" and drops "Bob".
        String prefix = keywordText.getText().toString().trim();
        List<ContactInfo> matching = new ArrayList<>();
        for (ContactInfo info : result) {
            if (info.getName().startsWith(prefix)) matching.add(info);
        }
        return matching;
    }

    @Override
    protected void onAction(List<ContactInfo> selected) {
        new AlertDialog.Builder(this).setTitle("确定删除选中的 " + selected.size() + " 个联系人吗？")
                .setMessage("删除后无法恢复")
                .setNegativeButton("取消", null)
                .setPositiveButton("删除", (dialog, which) -> {
                    // With permission already granted the delete starts at once; otherwise it
                    // starts only when the request comes back with nothing denied, and a refusal
                    // leaves the contacts untouched.
                    if (XXPermissions.isGrantedPermission(this, PermissionLists.getWriteContactsPermission())) delete(selected);
                    else XXPermissions.with(this).permission(PermissionLists.getWriteContactsPermission())
                            .interceptor(new PermissionInterceptor())
                            .request((granted, denied) -> {
                                if (denied.isEmpty()) delete(selected);
                            });
                }).show();
    }

    private void delete(List<ContactInfo> selected) {
        showLoading("正在删除，请稍等...");
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            for (ContactInfo info : selected) {
                // Each operation removes every raw contact under the selected contact id, which
                // removes that contact as a whole.
                ops.add(ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI)
                        .withSelection(ContactsContract.RawContacts.CONTACT_ID + "=?", new String[]{String.valueOf(info.getContactId())})
                        .build());
            }
            boolean ok;
            try {
                // All deletes go to the provider in one applyBatch call, and any exception from it
                // is reported as 删除失败.
                getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
                ok = true;
            } catch (Exception e) {
                ok = false;
            }
            // Copied to an effectively final variable so the posted lambda can read it.
            boolean result = ok;
            main.post(() -> {
                hideLoading();
                showToast(result ? "已删除 " + selected.size() + " 个联系人" : "删除失败");
                // Reloading drops the deleted rows and, through loadContacts, clears the
                // selection.
                loadContacts();
            });
        }).start();
    }
}
