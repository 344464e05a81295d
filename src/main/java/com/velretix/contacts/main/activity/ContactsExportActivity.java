/*
 * Shows the address book as a multi-select list. onCreate sets up the views, then loads contacts
 * once read-contacts permission is held; the search button reloads with the keyword, and the
 * action button hands a non-empty selection to onAction. Subclasses change getTitleText,
 * initViews, filter and onAction, while loadContacts stays the shared path that fetches, filters,
 * sorts and resets the selection. The export action needs isVip equal to 1, else it opens the pay
 * screen, and a finished export is saved as an ExportFileRecord before the success dialog appears.
 */
package com.velretix.contacts.main.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ToastUtils;
import com.google.android.material.button.MaterialButton;
import com.hjq.permissions.XXPermissions;
import com.hjq.permissions.permission.PermissionLists;
import com.velretix.contacts.MyApplication;
import com.velretix.contacts.R;
import com.velretix.contacts.base.base.BaseActivity;
import com.velretix.contacts.base.contacts.ContactInfo;
import com.velretix.contacts.base.contacts.ContactsExportTask;
import com.velretix.contacts.base.contacts.ContactsQueryTask;
import com.velretix.contacts.base.permission.PermissionInterceptor;
import com.velretix.contacts.base.utils.StringUtils;
import com.velretix.contacts.main.adapter.ContactsSelectAdapter;
import com.velretix.contacts.main.room.AppDatabase;
import com.velretix.contacts.main.room.ExportFileRecord;
import com.velretix.contacts.main.room.ExportFileRepository;
import com.velretix.contacts.pay.PayActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the address book with multiple selection and exports the picked contacts to an Excel or
 * vCard file, which is recorded in the export history. Also the base of the delete screen, which
 * swaps the action.
 */
public class ContactsExportActivity extends BaseActivity {
    /**
     * Handed to the adapter when it is built, so loadContacts refills this same list in place and
     * then notifies the adapter.
     */
    protected final List<ContactInfo> contacts = new ArrayList<>();
    protected ContactsSelectAdapter adapter;
    protected EditText keywordText;
    protected CheckBox selectAll;
    protected MaterialButton actionButton;
    /**
     * Created in initViews, and loadContacts relies on it, so initViews must run first.
     */
    private ContactsQueryTask queryTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts_select);
        initTitleBar(getTitleText(), true);
        initViews();
        // If any requested permission is denied, no load happens here.
        if (XXPermissions.isGrantedPermission(this, PermissionLists.getReadContactsPermission())) loadContacts();
        else XXPermissions.with(this).permission(PermissionLists.getReadContactsPermission())
                .interceptor(new PermissionInterceptor())
                .request((granted, denied) -> {
                    if (denied.isEmpty()) loadContacts();
                });
    }

    protected String getTitleText() {
        return "通讯录导出";
    }

    @Override
    public void initViews() {
        queryTask = new ContactsQueryTask(this);
        keywordText = findViewById(R.id.et_keyword);
        keywordText.setHint("按姓名查找");
        selectAll = findViewById(R.id.cb);
        actionButton = findViewById(R.id.mb_action);
        actionButton.setText("导出");
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ContactsSelectAdapter(R.layout.item_contacts_multi_select, contacts);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener((a, view, position) -> adapter.toggleSelection(position));
        selectAll.setOnCheckedChangeListener((button, checked) -> adapter.selectAll(checked));
        findViewById(R.id.mb_search).setOnClickListener(this);
        actionButton.setOnClickListener(this);
    }

    protected void loadContacts() {
        queryTask.fetchContacts(keywordText.getText().toString().trim(), result -> {
            contacts.clear();
            contacts.addAll(filter(result));
            // Sorted by ContactInfo's natural ordering.
            Collections.sort(contacts);
            // Old selections are cleared because positions no longer match the new list.
            adapter.clearSelections();
            // If the box was checked, this also fires its listener, which calls
            // adapter.selectAll(false).
            selectAll.setChecked(false);
            adapter.notifyDataSetChanged();
        });
    }

    protected List<ContactInfo> filter(List<ContactInfo> result) {
        return result;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.mb_search) {
            loadContacts();
        } else if (v.getId() == R.id.mb_action) {
            if (adapter.getSelectedItems().isEmpty()) {
                showToast("至少选择一个联系人");
            } else {
                onAction(adapter.getSelectedItems());
            }
        }
    }

    protected void onAction(List<ContactInfo> selected) {
        int isVip = MyApplication.getInstance().getUser().getIsVip();
        // Any value other than exactly 1 counts as not a member and sends the user to the pay
        // screen instead.
        if (isVip != 1) {
            startActivity(new Intent(this, PayActivity.class));
            return;
        }
        // Item 0 picks Excel and item 1 picks VCF; isVip is passed through to the export task.
        new AlertDialog.Builder(this).setTitle("导出为")
                .setItems(new String[]{"EXCEL", "VCF"}, (dialog, which) -> new ContactsExportTask(this, "联系人导出", selected, isVip,
                        which == 0 ? ContactsExportTask.Type.Excel : ContactsExportTask.Type.Vcf, (path, fileName) -> {
                    // An empty path from the export task means it failed, and no record is
                    // written.
                    if (StringUtils.isEmpty(path)) {
                        ToastUtils.showLong("导出失败啦 请联系客服");
                        return;
                    }
                    ExportFileRecord record = new ExportFileRecord();
                    record.setFileName(fileName);
                    record.setFilePath(path);
                    // Epoch milliseconds; the history list orders by this, newest first.
                    record.setCreateTime(System.currentTimeMillis());
                    // The insert runs on the repository's background thread. The success dialog
                    // opens only in its callback, which comes on the main thread, so the record
                    // exists before the user can open the history.
                    new ExportFileRepository(AppDatabase.getInstance(this).exportFileRecordDao()).insertRecord(record, id ->
                            new AlertDialog.Builder(this).setTitle("导出成功").setMessage("文件路径：" + path)
                                    .setNegativeButton("关闭", null)
                                    .setPositiveButton("导出记录", (d, w) -> startActivity(new Intent(this, ContactsExportListActivity.class)))
                                    .show());
                })).show();
    }
}
