/*
 * Shows the contacts of one group, picked by the "id" and "name" extras, and lets the user select
 * them to remove from the group, export, or text. loadContacts fills the shared contacts list that
 * the adapter, the side letter bar and the scroll listener all read, and it runs again after a
 * removal or after contacts are added. Each action checks its own gate before it runs: a
 * selection, a permission, a login token and VIP status. A permission grant comes back through
 * requestPermission, which reloads the list or reopens the remove dialog.
 */
package com.velretix.contacts.main.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ToastUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.hjq.permissions.permission.PermissionLists;
import com.hjq.permissions.permission.base.IPermission;
import com.velretix.contacts.MyApplication;
import com.velretix.contacts.R;
import com.velretix.contacts.login.LoginActivity;
import com.velretix.contacts.main.adapter.ContactsSelectAdapter;
import com.velretix.contacts.main.room.AppDatabase;
import com.velretix.contacts.main.room.ExportFileRecord;
import com.velretix.contacts.main.room.ExportFileRepository;
import com.velretix.contacts.pay.PayActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import com.velretix.contacts.base.base.BaseActivity;
import com.velretix.contacts.base.contacts.ContactInfo;
import com.velretix.contacts.base.contacts.ContactsExportTask;
import com.velretix.contacts.base.contacts.ContactsGroupsTask;
import com.velretix.contacts.base.permission.PermissionTextHelper;
import com.velretix.contacts.base.permission.PermissionInterceptor;
import com.velretix.contacts.base.utils.FileUtils;
import com.velretix.contacts.base.utils.StringUtils;
import com.velretix.contacts.base.view.CustomView;
import com.velretix.contacts.base.view.SideGameBar;

public class ContactsByGroupActivity extends BaseActivity {
    private String groupName;
    /**
     * The adapter is built on this same list object, so it must be cleared and filled in place and
     * never reassigned, or the adapter would keep showing the old list.
     */
    private List<ContactInfo> contacts = new ArrayList<>();
    private ContactsSelectAdapter adapter;
    private LinearLayoutManager layoutManager;
    private SideGameBar sideBar;
    private CheckBox cb;
    private MaterialButton mb_delete, mb_add, mb_export;
    private ExtendedFloatingActionButton fab_sms;
    private ContactsGroupsTask contactsTask;
    /**
     * Passed to startActivityForResult for the add screen and matched again in onActivityResult to
     * decide whether to reload.
     */
    private int requestCode = 0x07E8;
    private CustomView customView;
    private RecyclerView recyclerView;
    /**
     * Defaults to 0 when the starting intent has no "id" extra.
     */
    private long groupId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts_by_group);
        // The group is read from the "id" extra here, while the add screen receives it under
        // "groupId".
        groupId = getIntent().getLongExtra("id", 0);
        groupName = getIntent().getStringExtra("name");
        initTitleBar(groupName, true);
        initViews();
        loadContacts();
    }

    /**
     * Scans from the start and returns the first contact whose first letter matches, or -1 if none
     * does. Because the list is sorted after loading, that first match is the top of the letter's
     * block.
     */
    private int findPositionByLetter(String letter) {
        for (int i = 0; i < contacts.size(); i++) {
            if (contacts.get(i).getFirstLetter().equals(letter)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Whatever the request, the callback checks read permission first, so a read grant always
     * reloads the list. Otherwise a write grant reopens the remove dialog. A storage grant starts
     * no follow-up step, so export runs on the user's next click.
     */
    private void requestPermission(IPermission iPermission) {
        XXPermissions.with(this)
                .permission(iPermission)
                .interceptor(new PermissionInterceptor())
                .request(new OnPermissionCallback() {
                    @Override
                    public void onResult(@NonNull List<IPermission> grantedList, @NonNull List<IPermission> deniedList) {
                        if (grantedList.contains(PermissionLists.getReadContactsPermission()))
                            loadContacts();
                        else {
                            if (grantedList.contains(PermissionLists.getWriteContactsPermission())) {
                                confirmRemoveFromGroup();
                            }
                        }
                    }
                });
    }

    private void loadContacts() {
        // Without read permission the list is left as it is and the status view asks for access.
        // Tapping it calls requestPermission, which reloads on a grant.
        if (XXPermissions.isGrantedPermission(this, PermissionLists.getReadContactsPermission())) {
            // Clearing and notifying before the fetch empties the screen, so the adapter's empty
            // view can show the loading state while the task runs.
            contacts.clear();
            adapter.notifyDataSetChanged();
            customView.setViewType(CustomView.ViewType.LOADING);
            contactsTask.fetchContactsByGroupId(groupId, contactInfos -> {
                // A result replaces the list, so two fetches started one after the other list each contact once.
                contacts.clear();
                contacts.addAll(contactInfos);
                // Selections from the previous list are dropped, then the checked state of the
                // select-all box is applied again. With the box checked, a reload selects every
                // fetched contact.
                adapter.clearSelections();
                // Sorting is skipped for an empty result, which shows the empty view instead.
                if (contacts.size() == 0) {
                    customView.setViewType(CustomView.ViewType.EMPTY_VIEW);
                } else
                    Collections.sort(contacts);
                // 保持全选状态
                adapter.selectAll(cb.isChecked());
                adapter.notifyDataSetChanged();
                // The title shows the count. For example, 12 contacts in a group named "Family"
                // give "Family（12人)".
                initTitleBar(groupName + "（" + contacts.size() + "人)", true);
            });
        } else {
            customView.setPermissionText(PermissionTextHelper.getPermissionText(this, PermissionLists.getReadContactsPermission().getPermissionName()));
            customView.setViewType(CustomView.ViewType.NO_PERMISSION_VIEW);
        }
    }

    private void confirmRemoveFromGroup() {
        // Without write permission this requests it. The grant callback calls this method again,
        // so the dialog then appears.
        if (XXPermissions.isGrantedPermission(this, PermissionLists.getWriteContactsPermission())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("确定要将选中的联系人移出群组吗？")
                    .setMessage("只会移出群组，不会删除联系人本身")
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    removeSelectedFromGroup();
                    dialog.dismiss();
                }
            });
            builder.show();
        } else {
            requestPermission(PermissionLists.getWriteContactsPermission());
        }
    }

    private void removeSelectedFromGroup() {
        // The loading indicator shown here is hidden in onRemoveFromGroupResult, which receives
        // the task's result.
        showLoading("正在移出，请稍等...");
        List<ContactInfo> selectedContacts = adapter.getSelectedItems();
        contactsTask.removeContactsFromGroup(groupId, selectedContacts, this::onRemoveFromGroupResult);
    }

    private void onRemoveFromGroupResult(Boolean result) {
        hideLoading();
        // Only a successful removal reloads the list, and the reload clears the selection. After a
        // failure the selection stays for another try.
        if (result) {
            showToast("联系人已移出群组");
            loadContacts();
        } else {
            showToast("移除联系人失败");
        }
    }

    private void onExportClick() {
        // The gates run in a fixed order: an empty token opens login, then missing storage
        // permission is requested, and only a user whose getIsVip() equals 1 sees the format
        // dialog. Anyone else is sent to the pay screen.
        if (StringUtils.isEmpty(MyApplication.getInstance().getToken()))
            startActivity(new Intent(ContactsByGroupActivity.this, LoginActivity.class));
        else {
            if (XXPermissions.isGrantedPermission(getApplicationContext(), PermissionLists.getWriteExternalStoragePermission())) {
                if (MyApplication.getInstance().getUser().getIsVip() == 1) {
                    showExportFormatDialog();
                } else
                    startActivity(new Intent(ContactsByGroupActivity.this, PayActivity.class));
            } else {
                requestPermission(PermissionLists.getWriteExternalStoragePermission());
            }
        }
    }

    private void showExportFormatDialog() {
        // The VIP value is read once, when the dialog opens, and passed unchanged to the export
        // task.
        int isVip = MyApplication.getInstance().getUser().getIsVip();
        String[] formats = {"EXCEL", "VCF"};
        new AlertDialog.Builder(this)
                .setTitle("导出为")
                .setItems(formats, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ContactsExportTask.Type type = null;
                        // This local list holds the current selection and hides the contacts
                        // field. Only selected contacts are exported.
                        List<ContactInfo> contacts = adapter.getSelectedItems();
                        // The index follows the order of the formats array: 0 is EXCEL and 1 is
                        // VCF.
                        switch (which) {
                            case 0: // EXCEL
                                type = ContactsExportTask.Type.Excel;
                                break;
                            case 1: // VCF
                                type = ContactsExportTask.Type.Vcf;
                                break;
                        }
                        // The file name is a fixed prefix, an underscore and the group name. An
                        // empty path in the callback means the export failed, and then no record
                        // is saved.
                        new ContactsExportTask(ContactsByGroupActivity.this, "联系人导出" + "_" + groupName, contacts
                                , isVip, type, new ContactsExportTask.OnContactsExportListener() {
                            @Override
                            public void onContactsExport(String path, String fileName) {
                                if (!StringUtils.isEmpty(path)) {
                                    showExportSuccessDialog(path);
                                    saveExportRecord(path, fileName);
                                } else {
                                    ToastUtils.showLong("导出失败啦 请联系客服");
                                }
                            }
                        });
                    }
                })
                .create().show();

    }

    private void showExportSuccessDialog(String filePath) {
        new AlertDialog.Builder(this)
                .setTitle("导出成功")
                .setMessage("文件路径：" + filePath)
                .setCancelable(false)
                .setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("分享", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FileUtils.shareFile(ContactsByGroupActivity.this, filePath, "com.velretix.contacts");
                    }
                })
                .setNeutralButton("导出记录", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(ContactsByGroupActivity.this, ContactsExportListActivity.class));
                        // Opening the export list also closes this screen.
                        finish();
                    }
                })
                .create().show();
    }

    private void saveExportRecord(String path, String fileName) {
        ExportFileRecord record = new ExportFileRecord();
        record.setFileName(fileName);
        record.setFilePath(path);
        // The record's creation time is the save time in epoch milliseconds, not the time the file
        // was written.
        record.setCreateTime(System.currentTimeMillis());

        AppDatabase appDatabase = AppDatabase.getInstance(this);
        ExportFileRepository repository = new ExportFileRepository(appDatabase.exportFileRecordDao());
        // The insert reports through a callback, and the toast shows only once that callback runs.
        repository.insertRecord(record, v -> {
            // 插入完成的回调
            ToastUtils.showShort("导出记录已保存");
        });
    }

    public void sendSms() {
        // 获取选中的联系人
        List<ContactInfo> selectedContacts = adapter.getSelectedItems();

        // onClick checks the selection already, but this method is public, so it checks again.
        if (selectedContacts == null || selectedContacts.isEmpty()) {
            showToast("至少选择一个号码");
            return;
        }
        StringBuilder phoneNumbersBuilder = new StringBuilder();
        // Only the first number of each contact is used. Null contacts, empty number lists and
        // blank numbers are skipped. For example, A with ["123","456"], B with [] and C with
        // ["789"] give "123;789;".
        for (ContactInfo contact : selectedContacts) {
            if (contact != null && contact.getPhoneNumbers() != null && !contact.getPhoneNumbers().isEmpty()) {
                String phone = contact.getPhoneNumbers().get(0);  // 获取第一个电话号码
                if (phone != null && !phone.trim().isEmpty()) {
                    phoneNumbersBuilder.append(phone).append(";");
                }
            }
        }
        if (phoneNumbersBuilder.length() == 0) {
            showToast("选中的联系人没有有效号码");
            return;
        }
        String recipientPhoneNumbers = phoneNumbersBuilder.toString();
        // Drops the trailing separator, so "123;789;" becomes "123;789".
        if (recipientPhoneNumbers.length() > 0 && recipientPhoneNumbers.charAt(recipientPhoneNumbers.length() - 1) == ';') {
            recipientPhoneNumbers = recipientPhoneNumbers.substring(0, recipientPhoneNumbers.length() - 1);
        }
        String smsBody = ""; // 短信内容为空
        sendSmsTo(recipientPhoneNumbers, smsBody);
    }

    public void sendSmsTo(String recipientPhoneNumbers, String smsBody) {
        try {
            // 创建通用的 Intent
            Intent intent = new Intent(Intent.ACTION_SENDTO);

            // 设置收件人的手机号码（多个号码用分号分隔）
            intent.setData(Uri.parse("smsto:" + recipientPhoneNumbers));

            // 设置短信内容
            intent.putExtra("sms_body", smsBody);

            // 确保 Intent 能够启动新的 Activity
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // 检查是否有应用支持该 Intent
            if (intent.resolveActivity(getPackageManager()) != null) {

                // 启动短信应用
                startActivity(intent);
            } else {
                showToast("未找到短信应用");
            }

        } catch (Exception e) {
            // Any exception from building or starting the intent is caught, and its message is
            // shown to the user.
            e.printStackTrace();    // 记录堆栈信息
            showToast("发送短信失败：" + e.getMessage());
        }
    }

    @Override
    public void initViews() {
        contactsTask = new ContactsGroupsTask(this);
        customView = new CustomView(this, "本群组空空如也");
        // Any tap on the status view requests read permission, whichever state it shows.
        customView.setCustomViewClickListener(new CustomView.OnStatusClickListener() {
            @Override
            public void onActionClick(CustomView.ViewType clickViewType) {
                requestPermission(PermissionLists.getReadContactsPermission());
            }
        });
        sideBar = findViewById(R.id.sc_game);
        recyclerView = findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        // The adapter gets the contacts field itself, which is why loadContacts refreshes it with
        // notifyDataSetChanged.
        adapter = new ContactsSelectAdapter(R.layout.item_contacts_multi_select, contacts);
        adapter.setEmptyView(customView);
        DividerItemDecoration dividerDecoration = new DividerItemDecoration(this,
                DividerItemDecoration.VERTICAL);
        dividerDecoration.setDrawable(Objects.requireNonNull(ContextCompat.getDrawable(this, R.drawable.divider_light)));
        recyclerView.addItemDecoration(dividerDecoration);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
                // The listener's parameter hides the adapter field, so the field is named through
                // the activity.
                ContactsByGroupActivity.this.adapter.toggleSelection(position);
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            /********************************************列表滚动时，同步侧边栏字母的高亮********************************************/
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                // The position is checked against the list size before the list is read, because
                // it comes from the RecyclerView's rows.
                if (firstVisibleItemPosition < contacts.size()) {
                    // The side bar highlights the first letter of the top visible contact as the
                    // list scrolls.
                    String currentLetter = contacts.get(firstVisibleItemPosition).getFirstLetter();
                    sideBar.setSelect(currentLetter);
                    sideBar.invalidate();
                }
            }
        });
        sideBar.setTextView(findViewById(R.id.tv_game));
        sideBar.setOnChangeLis(new SideGameBar.OnLetterChangeListener() {
            @Override
            public void onLetterSelected(String letter) {
                // Jumps to the first contact with the chosen letter. A letter with no contacts
                // leaves the list where it is.
                int index = findPositionByLetter(letter);
                if (index != -1) {
                    recyclerView.scrollToPosition(index);
                }
            }

            @Override
            public void onTouchStateChanged(boolean isTouching) {
            }
        });
        fab_sms = findViewById(R.id.fab_sms);
        mb_export = findViewById(R.id.mb_export);
        mb_add = findViewById(R.id.mb_add);
        mb_delete = findViewById(R.id.mb_delete);
        // The four buttons share the activity's onClick, which tells them apart by view id.
        mb_delete.setOnClickListener(this);
        mb_add.setOnClickListener(this);
        mb_export.setOnClickListener(this);
        fab_sms.setOnClickListener(this);
        cb = findViewById(R.id.cb);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Checking the box selects every contact and unchecking clears all. loadContacts
                // applies the same state again after each reload.
                adapter.selectAll(isChecked);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a matching request code with RESULT_OK reloads. A cancelled add screen leaves the
        // list untouched.
        if ((requestCode == this.requestCode) && (resultCode == RESULT_OK)) {
            loadContacts();
        }
    }

    @Override
    public void onClick(View v) {
        // Read once for all buttons. Remove, export and SMS need at least one selected contact,
        // while add works with none selected.
        List<ContactInfo> contacts = adapter.getSelectedItems();
        switch (v.getId()) {
            case R.id.mb_delete:
                if (contacts.size() > 0) {
                    confirmRemoveFromGroup();
                } else {
                    showToast("至少选择一个号码");
                }
                break;
            case R.id.mb_export:
                if (contacts.size() > 0) {
                    onExportClick();
                } else {
                    showToast("至少选择一个号码");
                }
                break;
            case R.id.mb_add: {
                Intent intent = new Intent(ContactsByGroupActivity.this, SelectContactsToGroupActivity.class);
                // The group is passed under the "groupId" key, and the result comes back to
                // onActivityResult through the same request code.
                intent.putExtra("groupId", groupId);
                startActivityForResult(intent, requestCode);
                break;
            }
            case R.id.fab_sms:
                if (contacts.size() > 0) {
                    sendSms();
                } else {
                    showToast("至少选择一个号码");
                }
                break;
        }
    }
}
