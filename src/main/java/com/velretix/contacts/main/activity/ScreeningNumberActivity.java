/*
 * Shows contacts read from a shared spreadsheet, text file or set of images, lets the user pick a
 * name prefix and suffix mode, and writes the list into the device contacts. onCreate runs
 * initViews and then handleIncomingData, which sends the input to loadExcelFile, loadTxtFile or
 * recognizeImages. Each loader's callback refills the shared contacts list, notifies the adapter
 * and calls refreshImportState. The save button checks login and VIP status, asks for
 * confirmation, then runs importContacts. importContacts requests contact permissions if needed
 * and retries itself once they are granted.
 */
package com.velretix.contacts.main.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ToastUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.google.android.material.button.MaterialButton;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.hjq.permissions.permission.PermissionLists;
import com.hjq.permissions.permission.base.IPermission;
import com.velretix.contacts.MyApplication;
import com.velretix.contacts.R;
import com.velretix.contacts.login.LoginActivity;
import com.velretix.contacts.pay.PayActivity;
import com.velretix.contacts.utils.PaddleOcrImageProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import prefs.ScreeningPrefs;

import com.velretix.contacts.base.base.BaseActivity;
import com.velretix.contacts.base.contacts.ContactInfo;
import com.velretix.contacts.base.contacts.ContactsAddTask;
import com.velretix.contacts.base.contacts.ContactsAddTaskV2;
import com.velretix.contacts.base.excel.BottomSheetParseException;
import com.velretix.contacts.base.excel.ExcelParserTask;
import com.velretix.contacts.base.excel.ScreeningNumberAdapter;
import com.velretix.contacts.base.permission.PermissionInterceptor;
import com.velretix.contacts.base.txt.TxtParserTask;
import com.velretix.contacts.base.utils.CommonUtils;
import com.velretix.contacts.base.utils.StringUtils;
import com.velretix.contacts.base.view.CustomView;

//筛选号码activity

public class ScreeningNumberActivity extends BaseActivity {

    /**
     * Set only when a spreadsheet is loaded and reset to null for text and image input; the sheet
     * spinner listener ignores selections while it is null.
     */
    private Uri excelUri;
    /**
     * File extension ("xlsx" or "xls") kept so a later sheet switch can re-parse the same file.
     */
    private String fileType;
    private CustomView emptyView;
    /**
     * True while the spinner adapter is being replaced, so the selection events fired by
     * setAdapter/setSelection do not start a re-parse.
     */
    private boolean sheetSelectionSuppressed;
    /**
     * The same list instance is handed to the adapter, so every loader must clear and refill it in
     * place; assigning a new list would leave the adapter showing the old one.
     */
    private ArrayList<ContactInfo> contacts = new ArrayList<>();
    private ScreeningNumberAdapter adapter;
    private RecyclerView recyclerView;
    private RadioGroup radioGroup;
    private MaterialButton leftButton, saveButton;
    /**
     * Name prefix loaded from ScreeningPrefs; it is saved trimmed and mirrored into the adapter
     * whenever it changes.
     */
    private String prefix;
    /**
     * Index into SUFFIX_OPTIONS, or -1 when the user chose no suffix; the value NAME_PHONE_MODE
     * switches to phone-appended names.
     */
    private int suffixIndex;
    /**
     * Position of the sheet currently shown, compared in the spinner listener to skip re-selecting
     * the same sheet.
     */
    private int sheetIndex = 0;
    /**
     * Order matters: the index is stored in prefs and passed to the adapter and import tasks, and
     * index 5 is the phone option that NAME_PHONE_MODE refers to.
     */
    private static final String[] SUFFIX_OPTIONS = {"公司", "职位", "地址", "群组", "备注", "电话"};
    /**
     * In this mode names are rewritten locally with copyWithPhonePrefixedName, and the import
     * tasks receive -1 instead of a suffix index.
     */
    private static final int NAME_PHONE_MODE = 5; //姓名-手机号

    private AppCompatSpinner sheetSpinner;
    private View sheetBar;
    /**
     * Filled once from the launching intent in handleIncomingData and read by recognizeImages.
     */
    private final ArrayList<String> imagePaths = new ArrayList<>();

    /**
     * Replaces the list contents in place; a null or empty input leaves the list empty, so the
     * save button is disabled by refreshImportState.
     */
    private void applyContacts(List<ContactInfo> newContacts) {
        contacts.clear();
        if (newContacts != null && !newContacts.isEmpty()) {
            contacts.addAll(newContacts);
        }
        adapter.notifyDataSetChanged();
        refreshImportState();
    }

    /**
     * An out-of-range index, such as -1 after choosing "none", is shown as "not set"; only the
     * positive button goes on to importContacts.
     */
    private void showImportConfirmDialog() {
        String suffixName;
        if (suffixIndex >= 0 && suffixIndex < SUFFIX_OPTIONS.length) {
            suffixName = SUFFIX_OPTIONS[suffixIndex];
        } else {
            suffixName = "未设置";
        }

        String prefixName = !StringUtils.isEmpty(prefix) ? prefix : "未设置";

        new AlertDialog.Builder(this)
                .setTitle("确认导入通讯录")
                .setMessage("姓名前缀：" + prefixName + "\n姓名后缀：" + suffixName)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定开始", (dialog, which) -> importContacts())
                .show();
    }

    /**
     * With total 3 and current 2 the text includes "(2/3)"; a single image gets a generic message
     * with no counter.
     */
    private String buildRecognizingText(int current, int total) {
        if (total > 1) {
            return "正在识别图片（" + current + "/" + total + "）...";
        }
        return "正在识别图片，请稍等...";
    }

    /**
     * importContacts checks that both permissions are held, and the permission callback retries
     * only when both were granted.
     */
    IPermission permissions[] = {PermissionLists.getWriteContactsPermission(),
            PermissionLists.getReadContactsPermission()};

    @Override
    public void initViews() {
        // Prefs are read before the adapter is built, because convert and setIndex/setPrefix
        // depend on these values.
        prefix = ScreeningPrefs.getPrefix();
        suffixIndex = ScreeningPrefs.getSuffixIndex();
        sheetSpinner = findViewById(R.id.spinner);
        sheetBar = findViewById(R.id.layout_sheet_bar);
        sheetBar.setVisibility(View.GONE);
        leftButton = findViewById(R.id.mb_left);
        saveButton = findViewById(R.id.mb_save);
        leftButton.setOnClickListener(this);
        findViewById(R.id.mb_suffix).setOnClickListener(this);
        saveButton.setOnClickListener(this);
        radioGroup = findViewById(R.id.radio_group);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        // The anonymous adapter binds the default row first, then in NAME_PHONE_MODE overwrites
        // the name. With prefix "A", name "Tom" and first phone "123", the row shows "A-Tom-123".
        // This matches what importContacts will write.
        adapter = new ScreeningNumberAdapter(R.layout.item_phone_list, contacts) {
            @Override
            protected void convert(@NonNull BaseViewHolder helper, ContactInfo item) {
                super.convert(helper, item);
                if (suffixIndex != NAME_PHONE_MODE) return;
                ContactInfo preview = copyWithPhonePrefixedName(item);
                String fullName = preview.getName();
                helper.setText(R.id.tv_name, "姓名：" + (!StringUtils.isEmpty(prefix) ? prefix + "-" + fullName : fullName));
            }
        };
        emptyView = new CustomView(this, "空空如也");
        adapter.setEmptyView(emptyView);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);

        Drawable divider = ContextCompat.getDrawable(this, R.drawable.divider_light);
        // Fails fast if the divider drawable resource cannot be loaded, instead of passing null to
        // setDrawable.
        Objects.requireNonNull(divider);
        dividerItemDecoration.setDrawable(divider);
        recyclerView.addItemDecoration(dividerItemDecoration);

        recyclerView.setAdapter(adapter);
        // The adapter keeps its own copy of index and prefix, so later changes in the dialogs must
        // also call these setters.
        adapter.setIndex(suffixIndex);
        adapter.setPrefix(prefix);
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {

            }
        });
        // Re-parses only on a real user change of sheet. It skips while suppressed, when no
        // spreadsheet is loaded, and when the position equals sheetIndex, such as the
        // setSelection(0) made after loading.
        sheetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (sheetSelectionSuppressed || excelUri == null) {
                    return;
                }
                if (position == sheetIndex) {
                    return;
                }
                sheetIndex = position;
                // Disabled until the parse callback returns, so a second sheet change cannot start
                // an overlapping parse.
                sheetSpinner.setEnabled(false);
                ExcelParserTask.parserTaskForSheet(ScreeningNumberActivity.this, excelUri, fileType, position,
                        new ExcelParserTask.SheetParseCallback() {
                            @Override
                            public void onResult(List<ContactInfo> contacts, String errorMessage) {
                                sheetSpinner.setEnabled(true);
                                // The callback parameter shadows the field, so the field is
                                // qualified; the list is cleared even when the new sheet yields
                                // nothing.
                                ScreeningNumberActivity.this.contacts.clear();
                                if (contacts != null && !contacts.isEmpty()) {
                                    ScreeningNumberActivity.this.contacts.addAll(contacts);
                                }
                                adapter.notifyDataSetChanged();
                                refreshImportState();
                                // A parser error takes priority over the empty-sheet toast, so
                                // only one message is shown.
                                if (errorMessage != null) {
                                    ToastUtils.showShort(errorMessage);
                                } else if (ScreeningNumberActivity.this.contacts.isEmpty()) {
                                    ToastUtils.showShort("当前工作表无有效联系人");
                                }
                            }
                        });
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * 处理从其他应用传入的文件或图片
     */
    private void handleIncomingData() {
        // A data URI takes priority over image extras, and the method returns after handling it.
        // An extension other than xlsx, xls or txt is ignored silently. An empty extension shows
        // the error sheet with the URI text.
        Intent intent = getIntent();
        Uri data = intent.getData();
        if (data != null) {

            String fileType = CommonUtils.getFileExtension(this, data);
            if (!StringUtils.isEmpty(fileType)) {
                switch (fileType) {
                    case "xlsx":
                    case "xls":
                        loadExcelFile(data, fileType);
                        break;
                    case "txt":
                        loadTxtFile(data);
                        break;
                }
            } else {
                showErrorSheet("请更换文件导入方式", "" + data);
            }

            return;
        }
        // Blank entries from the list extra are dropped; the single "imagePath" extra is used only
        // when the list produced no paths.
        ArrayList<String> listExtras = getIntent().getStringArrayListExtra("imagePaths");
        if (listExtras != null) {
            for (String path : listExtras) {
                if (!StringUtils.isEmpty(path)) {
                    imagePaths.add(path);
                }
            }
        }
        String singlePath = getIntent().getStringExtra("imagePath");
        if (imagePaths.isEmpty() && !StringUtils.isEmpty(singlePath)) {
            imagePaths.add(singlePath);
        }
        if (!imagePaths.isEmpty()) {
            Log.d("ImageRecognition", "selected image count=" + imagePaths.size());
            // Item 0 extracts phone numbers only and item 1 extracts names with numbers. Both the
            // cancel button and dismissing the dialog close the activity, since there is nothing
            // else to show.
            new AlertDialog.Builder(this)
                    .setTitle("选择提取内容")
                    .setItems(new String[]{"提取手机号", "提取姓名+手机号"}, this::onExtractModeSelected)
                    .setNegativeButton("取消", this::onExtractCancelled)
                    .setOnCancelListener(this::onExtractDismissed)
                    .show();
        }
    }

    private void onExtractModeSelected(DialogInterface dialog, int which) {
        // Maps the dialog position to the OCR flag: position 0 gives extractPhoneOnly true.
        recognizeImages(which == 0);
    }

    private void onExtractCancelled(DialogInterface dialog, int which) {
        finish();
    }

    private void onExtractDismissed(DialogInterface dialog) {
        finish();
    }



    private void recognizeImages(boolean extractPhoneOnly) {
        // Hides the sheet bar and clears excelUri so the spinner listener stays inactive for OCR
        // results.
        sheetBar.setVisibility(View.GONE);
        excelUri = null;
        // Shows "1 of N" immediately, before the processor reports its first progress.
        showLoading(buildRecognizingText(1, imagePaths.size()));
        new PaddleOcrImageProcessor().extractContactsFromImages(this, imagePaths, extractPhoneOnly, new PaddleOcrImageProcessor.OcrResultCallback() {
            @Override
            public void onProgress(int current, int total) {
                showLoading(buildRecognizingText(current, total));
            }

            @Override
            public void onComplete(List<ContactInfo> contacts, String errorMessage) {
                // The loading view is hidden before the list is replaced. An empty result still
                // clears the list and shows the error sheet, with a default hint when the
                // processor gave no message.
                hideLoading();
                ScreeningNumberActivity.this.contacts.clear();
                if (contacts != null && !contacts.isEmpty()) {
                    ScreeningNumberActivity.this.contacts.addAll(contacts);
                } else {
                    showErrorSheet("温馨提示", StringUtils.isEmpty(errorMessage) ? "请检查图片中是否有手机号" : errorMessage);
                }
                adapter.notifyDataSetChanged();
                refreshImportState();
            }
        });
    }

    private void loadExcelFile(Uri uri, String fileType) {
        // The URI and type are stored first so later sheet changes can re-parse; sheetIndex resets
        // because the spinner is rebuilt for the new file.
        excelUri = uri;
        this.fileType = fileType;
        sheetIndex = 0;
        sheetBar.setVisibility(View.VISIBLE);
        // The callback delivers all sheet names together with the contacts of the first sheet, so
        // no extra parse is needed for the initial view.
        ExcelParserTask.parserTaskLoadSheets(this, uri, fileType, new ExcelParserTask.LoadSheetsCallback() {
            @Override
            public void onResult(List<String> sheetNames, List<ContactInfo> initialContacts, String errorMessage) {
                ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(ScreeningNumberActivity.this,
                        R.layout.item_sheet_spinner, sheetNames);
                spinnerAdapter.setDropDownViewResource(R.layout.item_sheet_spinner_dropdown);
                // The flag brackets the adapter swap and the selection, so the listener returns
                // early; sheetIndex is reset again to match position 0.
                sheetSelectionSuppressed = true;
                sheetSpinner.setAdapter(spinnerAdapter);
                sheetSpinner.setSelection(0);
                sheetIndex = 0;
                sheetSelectionSuppressed = false;
                // Contacts are applied even when an error is reported, so a partial or empty
                // result is shown along with the message.
                applyContacts(initialContacts);
                if (errorMessage != null) {
                    showErrorSheet("温馨提示", errorMessage);
                }
            }
        });
    }

    private void loadTxtFile(Uri uri) {
        // Text files have no sheets, so the bar is hidden and excelUri cleared to keep the spinner
        // listener inactive.
        sheetBar.setVisibility(View.GONE);
        excelUri = null;
        TxtParserTask.parserTask(this, uri, new TxtParserTask.SyncCallback() {
            @Override
            public void onError(String errorMessage) {
                showErrorSheet("温馨提示", errorMessage);
            }

            @Override
            public void onSuccess(List<ContactInfo> contactInfoList) {
                // Parse errors go to onError and leave the current list untouched; on success the
                // list is replaced, even with an empty result.
                contacts.clear();
                if (contactInfoList != null && contactInfoList.size() > 0) {
                    contacts.addAll(contactInfoList);
                }
                adapter.notifyDataSetChanged();
                refreshImportState();
            }
        });
    }

    private void importContacts() {
        // Without both permissions it requests them, and the request callback calls this method
        // again after both are granted.
        if (XXPermissions.isGrantedPermissions(this, permissions)) {
            if (contacts.size() > 0) {
                // The prefix is read from prefs rather than the field; the prefix dialog updates
                // both together, so they hold the same value.
                String p = ScreeningPrefs.getPrefix();
                List<ContactInfo> contactList = contacts;
                int suffixMode = suffixIndex;
                // NAME_PHONE_MODE builds copies with phone-appended names, leaving the displayed
                // list unchanged. It passes -1 so the task adds no further suffix.
                if (suffixIndex == NAME_PHONE_MODE) {
                    contactList = new ArrayList<>();
                    for (ContactInfo item : contacts) {
                        contactList.add(copyWithPhonePrefixedName(item));
                    }
                    suffixMode = -1;
                }
                // The checked radio button picks the import task. On success the activity closes,
                // and on failure the support page opens. If neither button is checked, nothing
                // happens.
                switch (radioGroup.getCheckedRadioButtonId()) {
                    case R.id.rb_1:
                        new ContactsAddTaskV2(ScreeningNumberActivity.this, contactList, p, suffixMode, (success, successCount, duration) -> {
                            if (success) finish();
                            else
                                CommonUtils.openWebPage(this, "联系客服", "https://service.example/app/service/service.html");
                        }).start();
                        break;
                    case R.id.rb_2:
                        new ContactsAddTask(ScreeningNumberActivity.this, contactList, p, suffixMode, success -> {
                            if (success) finish();
                            else
                                CommonUtils.openWebPage(this, "联系客服", "https://service.example/app/service/service.html");
                        });
                        break;
                }

            } else ToastUtils.showLong("请至少选择一个号码");
        } else requestContactPermissions(permissions);
    }

    private void requestContactPermissions(IPermission[] perms) {
        // Retries importContacts only when both read and write were granted; a partial grant
        // leaves the user on this screen with no further action.
        XXPermissions.with(this)
                .permissions(perms)
                .interceptor(new PermissionInterceptor())
                .request(new OnPermissionCallback() {
                    @Override
                    public void onResult(@NonNull List<IPermission> grantedPermissions, @NonNull List<IPermission> deniedPermissions) {
                        if (grantedPermissions.contains(PermissionLists.getWriteContactsPermission()) &&
                                grantedPermissions.contains(PermissionLists.getReadContactsPermission())) {
                            importContacts();
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mb_left:
                showPrefixDialog();
                break;
            case R.id.mb_suffix:
                showSuffixDialog();
                break;
            case R.id.mb_save:
                // Without a login token the login screen opens. VIP users (isVip == 1) get the
                // confirmation dialog, and everyone else goes to the payment screen.
                if (StringUtils.isEmpty(MyApplication.getInstance().getToken()))
                    startActivity(new Intent(this, LoginActivity.class));
                else if (MyApplication.getInstance().getUser().getIsVip() == 1)
                    showImportConfirmDialog();
                else
                    startActivity(new Intent(this, PayActivity.class));
                break;
        }
    }

    /**
     * The prefix is limited to 15 characters on one line. Saving trims it, stores it in prefs and
     * the adapter, and redraws the rows. The neutral button opens the prefix guide screen.
     */
    private void showPrefixDialog() {

        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_edittext, null);
        EditText editText = dialogView.findViewById(R.id.et);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setText(prefix);
        editText.setHint("请输入姓名前缀");
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
        editText.setSingleLine(true);
        editText.setMaxLines(1);
        //创建AlertDialog.Builder对象
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        //设置自定义视图为对话框的视图
        builder.setView(dialogView).setTitle("姓名前缀");
        builder.setPositiveButton("保存", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Trimming means a whitespace-only entry becomes empty, which the preview and
                // confirm dialog treat as no prefix.
                prefix = editText.getText().toString().trim();
                ScreeningPrefs.setPrefix(prefix);
                adapter.setPrefix(prefix);
                adapter.notifyDataSetChanged();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        //跳转到昵称前缀指南界面
        builder.setNeutralButton("了解昵称前缀", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(ScreeningNumberActivity.this, BigImageActivity.class);
                startActivity(intent);
            }
        });
        builder.show();
    }

    /**
     * Option 0 opens the in-app guide, 1 the tutorial page and 2 the support page; other indexes
     * do nothing.
     */
    private void showErrorSheet(String title, String content) {
        BottomSheetParseException bottomSheet = new BottomSheetParseException(title, content);
        bottomSheet.show(getSupportFragmentManager(), bottomSheet.getTag());
        bottomSheet.setBottomSheetListener(new BottomSheetParseException.BottomSheetListener() {
            @Override
            public void onOptionClicked(int index) {
                if (index == 0) {
                    CommonUtils.openGuide(ScreeningNumberActivity.this);
                } else if (index == 1) {
                    CommonUtils.openWebPage(ScreeningNumberActivity.this, "使用教程", "https://mp.weixin.qq.com/s/M21cw3rjUxDa2wofERVjmA");
                } else if (index == 2) {
                    CommonUtils.openWebPage(ScreeningNumberActivity.this, "联系客服", "https://service.example/app/service/service.html");
                }
            }
        });

    }

    /**
     * Called after every list change, so the count in the button label, the enabled state and the
     * toast always match the list; a count of zero disables importing.
     */
    private void refreshImportState() {
        int count = contacts.size();
        saveButton.setText("导入通讯录（" + count + "）");
        if (count == 0) {
            saveButton.setEnabled(false);
        } else {
            saveButton.setEnabled(true);
        }
        ToastUtils.showLong("识别到" + count + "个号码");
    }

    /**
     * Builds a copy whose name includes the first usable phone, meaning the first that is
     * non-null, not blank and not "-" after trimming. An empty name becomes the phone itself. Name
     * "Tom" with phone " 123 " gives "Tom-123". Names already equal to the phone or ending in
     * "-123" are kept, so a repeated preview never appends twice.
     */
    private ContactInfo copyWithPhonePrefixedName(ContactInfo source) {
        ContactInfo copy = new ContactInfo();
        String baseName = source.getName();
        if (source.getPhoneNumbers() != null) {
            for (String phone : source.getPhoneNumbers()) {
                if (phone == null || phone.trim().isEmpty() || "-".equals(phone.trim())) continue;
                String phoneNumber = phone.trim();
                if (StringUtils.isEmpty(baseName)) {
                    baseName = phoneNumber;
                } else if (!baseName.equals(phoneNumber) && !baseName.endsWith("-" + phoneNumber)) {
                    baseName = baseName + "-" + phoneNumber;
                }
                // Only the first usable phone is considered; the loop stops after it.
                break;
            }
            // The phone list gets a fresh ArrayList, so changes to the copy's list do not affect
            // the displayed item. The other fields are assigned as-is. With a null phone list the
            // name stays unchanged.
            copy.setPhoneNumbers(new ArrayList<>(source.getPhoneNumbers()));
        }
        copy.setName(baseName);
        copy.setCompany(source.getCompany());
        copy.setJobTitle(source.getJobTitle());
        copy.setAddress(source.getAddress());
        copy.setRemarks(source.getRemarks());
        copy.setBirthday(source.getBirthday());
        copy.setGroup(source.getGroup());
        copy.setFollowUpRecords(source.getFollowUpRecords());
        copy.setId(source.getId());
        copy.setContactId(source.getContactId());
        copy.setUpdateTime(source.getUpdateTime());
        return copy;
    }

    public void showSuffixDialog() {
        // 数组保存对话框中当前选中的后缀
        int[] selected = {suffixIndex};
        new AlertDialog.Builder(this)
                .setTitle("选择姓名后缀")
                .setSingleChoiceItems(SUFFIX_OPTIONS, suffixIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selected[0] = which;
                    }
                })
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming stores the index, updates the adapter and redraws, so
                        // NAME_PHONE_MODE previews appear at once.
                        suffixIndex = selected[0];
                        ScreeningPrefs.setSuffixIndex(suffixIndex);
                        adapter.setIndex(suffixIndex);
                        adapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton("取消", null)
                .setNeutralButton("都不选", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // "Neither" stores -1, which the confirm dialog reports as not set and
                        // importContacts passes through as the suffix mode.
                        suffixIndex = -1;
                        ScreeningPrefs.setSuffixIndex(suffixIndex);
                        adapter.setIndex(suffixIndex);
                        adapter.notifyDataSetChanged();
                    }
                })
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screening_number);
        initTitleBar("读取结果", true);
        // initViews must run before handleIncomingData, because the loaders use the sheet bar,
        // adapter and save button it sets up.
        initViews();
        handleIncomingData();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.name, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.action_help) {
            // The help item reuses the error sheet to show the format hint along with its guide
            // and support options.
            showErrorSheet("温馨提示", "请按照规定的格式，可以快速准确的导入");
        }
        return super.onOptionsItemSelected(item);
    }
}
