/*
 * Loads the device contacts on a background thread, narrows them by a search keyword and by the
 * day they were last updated, and lets the user pick some or all of the visible rows. The picked
 * names then get a prefix added, replaced or removed through a preview dialog. loadContacts fills
 * allContacts and dateGroups, and applyFilter rebuilds visibleContacts in place, since the adapter
 * shows that same list. The adapter's selection drives both the select-all box and the apply
 * button. loadToken makes sure only the newest load takes effect, and keyword may lag the search
 * box until the debounce fires. When a PrefixBatchTask finishes, its callback reloads the list.
 */
package com.velretix.contacts.main.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.google.android.material.button.MaterialButton;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.hjq.permissions.permission.PermissionLists;
import com.hjq.permissions.permission.base.IPermission;
import com.velretix.contacts.MyApplication;
import com.velretix.contacts.R;
import com.velretix.contacts.base.base.BaseActivity;
import com.velretix.contacts.base.contacts.ContactInfo;
import com.velretix.contacts.base.permission.PermissionTextHelper;
import com.velretix.contacts.base.permission.PermissionInterceptor;
import com.velretix.contacts.base.utils.StringUtils;
import com.velretix.contacts.base.view.CustomView;
import com.velretix.contacts.base.view.SideGameBar;
import com.velretix.contacts.login.LoginActivity;
import com.velretix.contacts.main.adapter.ContactsSelectAdapter;
import com.velretix.contacts.utils.ContactGrouper;
import com.velretix.contacts.utils.ContactPrefixTransformer;
import com.velretix.contacts.utils.PrefixBatchTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ContactsBatchPrefixActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Each keystroke cancels the pending filterRunnable and posts it again. Typing three letters
     * quickly therefore filters only once, 180 ms after the last letter.
     */
    private static final long SEARCH_DEBOUNCE_MS = 180L;

    //状态面板
    private CustomView stateView;
    //搜索框
    private EditText searchEditText;
    private ImageView clearSearchButton;
    //日期筛选入口
    private LinearLayout dateFilterLayout;
    private ImageView dateFilterIcon;
    private TextView dateFilterText;
    //通讯录显示
    private RecyclerView recyclerView;
    private ContactsSelectAdapter adapter;
    private LinearLayoutManager layoutManager;
    //侧边栏
    private SideGameBar sideBar;
    private TextView sideBarText;
    //底部操作区
    private MaterialButton applyButton;
    private CheckBox selectAllCheckBox;

    //全部现存联系人
    private final List<ContactInfo> allContacts = new ArrayList<>();
    //当前可见联系人
    private final List<ContactInfo> visibleContacts = new ArrayList<>();
    //按日期分组
    private final List<ContactGrouper.DateGroup> dateGroups = new ArrayList<>();

    /**
     * The trimmed search text that was last applied, which is not always what the box shows.
     * Comparing the two tells whether a refilter is still pending.
     */
    private String keyword = "";
    /**
     * Empty means no date filter. Otherwise it is compared with each contact's updateTime
     * formatted as yyyy-MM-dd.
     */
    private String selectedDateKey = "";
    /**
     * True from the start of a load until its result is applied on the main thread. While it is
     * set, updateApplyButton keeps the button disabled.
     */
    private boolean loading = false;
    /**
     * Raised while syncSelectAllCheckBox sets the box in code, so the box's listener does not feed
     * that change back into adapter.selectAll.
     */
    private boolean updatingSelectAll = false;
    /**
     * Bumped on every load. A posted result is used only if the token it captured still equals
     * this field, so an older overlapping load is dropped.
     */
    private int loadToken = 0;

    /**
     * A single worker runs loads one at a time, in the order they were submitted. It is shut down
     * in onDestroy.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Reads the search box when it runs, not when it was posted, so it always uses the latest
     * text.
     */
    private final Runnable filterRunnable = () -> {
        keyword = readSearchText();
        applyFilter();
    };

    /*
    初始化基本控件
     */
    @Override
    public void initViews() {
        // Serves as the adapter's empty view. A click on it asks for read permission again,
        // whatever state it is showing.
        stateView = new CustomView(this);
        stateView.setCustomViewClickListener(viewType ->
                requestPermission(PermissionLists.getReadContactsPermission()));

        searchEditText = findViewById(R.id.et_search);
        clearSearchButton = findViewById(R.id.iv_clear_search);
        dateFilterLayout = findViewById(R.id.ll_date_filter);
        dateFilterIcon = findViewById(R.id.iv_date_icon);
        dateFilterText = findViewById(R.id.tv_date_filter);
        sideBar = findViewById(R.id.sc_game);
        sideBarText = findViewById(R.id.tv_game);
        // 点击筛选条件，进去日期选择框
        dateFilterLayout.setOnClickListener(v -> showDateFilterDialog());
        //快速过滤联系人
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Guards against a null Editable so the trim and compare below always have a
                // string.
                String text = s == null ? "" : s.toString();
                // Uses the untrimmed text, so a box holding only spaces still shows the clear
                // button.
                clearSearchButton.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
                String trimmed = text.trim();
                // The pending filter is cancelled first in both branches. If the user types "ab"
                // and deletes it back to the applied keyword within the window, no refilter runs
                // and the button text is restored.
                mainHandler.removeCallbacks(filterRunnable);
                if (!trimmed.equals(keyword)) {
                    // The button stays disabled while a filter is pending, so the apply step
                    // cannot act on a selection the new keyword is about to reset.
                    applyButton.setEnabled(false);
                    applyButton.setText("正在筛选...");
                    mainHandler.postDelayed(filterRunnable, SEARCH_DEBOUNCE_MS);
                } else {
                    updateApplyButton();
                }
            }
        });
        // The keyboard's search action applies the keyword at once, skipping the debounce.
        searchEditText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                return false;
            }
            mainHandler.removeCallbacks(filterRunnable);
            keyword = readSearchText();
            applyFilter();
            KeyboardUtils.hideSoftInput(searchEditText);
            return true;
        });
        //清除筛选信息
        clearSearchButton.setOnClickListener(v -> {
            // Clearing the text fires afterTextChanged, which may post filterRunnable when keyword
            // is non-empty. The next line cancels that post, and the filter is applied directly
            // here.
            searchEditText.setText("");
            mainHandler.removeCallbacks(filterRunnable);
            // If no keyword was applied, the list already shows everything and needs no refilter.
            if (!keyword.isEmpty()) {
                keyword = "";
                applyFilter();
            }
        });
        //显示联系人
        recyclerView = findViewById(R.id.recyclerView);
        // Kept in a field so the scroll listener can ask it for the first visible position.
        layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        //动态显示联系人，触发监听事件
        adapter = new ContactsSelectAdapter(R.layout.item_contacts_multi_select, visibleContacts);
        //默认全部未选
        adapter.setEmptyView(stateView);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(Objects.requireNonNull(ContextCompat.getDrawable(this, R.drawable.divider_light)));
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setAdapter(adapter);
        // The lambda's adapter parameter shadows the field, which is why this.adapter is used. The
        // position is an index into visibleContacts.
        adapter.setOnItemClickListener((adapter, view, position) -> {
            this.adapter.toggleSelection(position);
            syncSelectAllCheckBox();
            updateApplyButton();
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The bounds check skips -1, returned when nothing is laid out, and any position
                // past a list that was just refilled.
                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                if (firstVisibleItem < 0 || firstVisibleItem >= visibleContacts.size()) {
                    return;
                }
                String firstLetter = visibleContacts.get(firstVisibleItem).getFirstLetter();
                sideBar.setSelect(firstLetter);
                sideBar.invalidate();
            }
        });
        //侧边栏绑定提示文字
        sideBar.setTextView(sideBarText);
        //侧边栏索引监听
        sideBar.setOnChangeLis(new SideGameBar.OnLetterChangeListener() {
            @Override
            public void onLetterSelected(String letter) {
                // Jumps to the first visible contact with that letter. A letter with no contacts
                // returns -1, and the list does not move.
                int position = findPositionByLetter(letter);
                if (position != -1) {
                    recyclerView.scrollToPosition(position);
                }
            }

            @Override
            public void onTouchStateChanged(boolean down) {

            }
        });
        //修改姓名前缀的点击事件
        applyButton = findViewById(R.id.mb_apply);
        applyButton.setOnClickListener(this);
        //全选框
        selectAllCheckBox = findViewById(R.id.cb);
        // Ignores changes made by syncSelectAllCheckBox. Only a user tap selects or deselects
        // every visible row.
        selectAllCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (updatingSelectAll) {
                return;
            }
            adapter.selectAll(isChecked);
            updateApplyButton();
        });
        // Gives the date chip its unselected look and default label before any date is chosen.
        updateDateFilterView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts_batch_prefix);
        initTitleBar("批量修改姓名前缀", true);
        // initView must run first, because loadContacts uses the adapter, the state view and the
        // apply button that it creates.
        initViews();
        loadContacts();
    }

    @Override
    protected void onDestroy() {
        // Drops any pending debounced filter so it cannot run on a destroyed activity. A load
        // result already posted is discarded by the isDestroyed check in loadContacts.
        mainHandler.removeCallbacks(filterRunnable);
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id != R.id.mb_apply) {
            return;
        }
        // The checks run in order: a login token first, then unapplied search text, then an
        // unfinished load, and only then permission and selection in checkWriteAndEdit.
        if (StringUtils.isEmpty(MyApplication.getInstance().getToken())) {
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        String latestKeyword = readSearchText();
        // If the box text differs from the applied keyword, a debounce is still pending. The list
        // is refiltered now, which also resets the selection, and the user must tap again to
        // confirm.
        if (!latestKeyword.equals(keyword)) {
            mainHandler.removeCallbacks(filterRunnable);
            keyword = latestKeyword;
            applyFilter();
            ToastUtils.showLong("已按最新搜索条件刷新列表，请确认后再修改");
            return;
        }
        if (loading) {
            ToastUtils.showShort("正在读取联系人，请稍候");
            return;
        }
        checkWriteAndEdit();
    }

    /*
    申请权限和判断权限
     */
    private void requestPermission(IPermission permissions) {
        // The callback checks read permission first and reloads. Otherwise, if write permission
        // was granted, it returns to checkWriteAndEdit, so a grant from the apply path reopens the
        // prefix dialog.
        XXPermissions.with(this).permission(permissions).interceptor(new PermissionInterceptor()).request(new OnPermissionCallback() {
            @Override
            public void onResult(@NonNull List<IPermission> grantedList, @NonNull List<IPermission> deniedList) {
                if (grantedList.contains(PermissionLists.getReadContactsPermission())) {
                    loadContacts();
                    return;
                }
                if (grantedList.contains(PermissionLists.getWriteContactsPermission())) {
                    checkWriteAndEdit();
                }
            }
        });
    }

    /*
    判断当前是否存在日期筛选或关键字搜索
     */
    private boolean hasFilter() {
        // When either filter is active, applyFilter selects every visible row automatically.
        return !keyword.isEmpty() || !selectedDateKey.isEmpty();
    }

    /*
    判断日期是否存在
     */
    private boolean hasDateKey(String dateKey) {
        // A linear scan that tells whether a remembered day still exists after a reload.
        for (ContactGrouper.DateGroup dateGroup : dateGroups) {
            if (dateGroup.dayKey.equals(dateKey)) {
                return true;
            }
        }
        return false;
    }

    /*
    判断是否存在仅大小写不同的前缀匹配
     */
    private boolean hasCaseOnlyPrefixMatch(List<ContactInfo> targets, String oldPrefix) {
        // Returns true only when a trimmed name fails the case-sensitive match but passes a
        // case-insensitive one. For example, with oldPrefix "VIP", the name " vip-Tom" trims to
        // "vip-Tom" and yields true. Names that already match exactly are skipped, and null names
        // are ignored.
        if (oldPrefix == null || oldPrefix.isEmpty()) {
            return false;
        }
        String oldPrefixLower = oldPrefix.toLowerCase(Locale.ROOT);
        for (ContactInfo contactInfo : targets) {
            String name = contactInfo.getName();
            if (name == null) {
                continue;
            }
            String nameTrimmed = name.trim();
            if (nameTrimmed.startsWith(oldPrefix)) {
                continue;
            }
            if (nameTrimmed.toLowerCase(Locale.ROOT).startsWith(oldPrefixLower)) {
                return true;
            }
        }
        return false;
    }

    /*
    查找按字母索引
     */
    private int findPositionByLetter(String letter) {
        // Returns the first index whose first letter equals the given letter, or -1 when there is
        // none.
        for (int i = 0; i < visibleContacts.size(); i++) {
            if (visibleContacts.get(i).getFirstLetter().equals(letter)) {
                return i;
            }
        }
        return -1;
    }

    /*
    根据当前模式刷新弹窗控件
     */
    public static void updateModeViews(ContactsBatchPrefixActivity activity, ContactPrefixTransformer.Mode[] currentMode, TextView modeAdd,
                                       TextView modeReplace, TextView modeRemove, LinearLayout oldPrefixLayout, LinearLayout newPrefixLayout,
                                       TextView newPrefixLabel, EditText newPrefixEdit, CheckBox avoidDuplicateBox, TextView oldPrefixLabel,
                                       EditText oldPrefixEdit, Runnable updatePreview) {
        // currentMode is a one-element array shared with the dialog's lambdas. The activity is
        // passed in so the chips can be styled. Every branch sets the visibility of both prefix
        // rows and the duplicate box, and the final else handles REMOVE. The preview is recomputed
        // at the end so it matches the new mode.
        activity.styleModeChip(modeAdd, currentMode[0] == ContactPrefixTransformer.Mode.ADD);
        activity.styleModeChip(modeReplace, currentMode[0] == ContactPrefixTransformer.Mode.REPLACE);
        activity.styleModeChip(modeRemove, currentMode[0] == ContactPrefixTransformer.Mode.REMOVE);
        if (currentMode[0] == ContactPrefixTransformer.Mode.ADD) {
            oldPrefixLayout.setVisibility(View.GONE);
            newPrefixLayout.setVisibility(View.VISIBLE);
            newPrefixLabel.setText("要添加的前缀");
            newPrefixEdit.setHint("例如：客户-、VIP_");
            avoidDuplicateBox.setVisibility(View.VISIBLE);
        } else if (currentMode[0] == ContactPrefixTransformer.Mode.REPLACE) {
            oldPrefixLayout.setVisibility(View.VISIBLE);
            oldPrefixLabel.setText("原前缀（从姓名开头匹配，区分大小写）");
            oldPrefixEdit.setHint("例如：老客户-");
            newPrefixLayout.setVisibility(View.VISIBLE);
            newPrefixLabel.setText("替换为新前缀");
            newPrefixEdit.setHint("例如：VIP-（留空等同于移除）");
            avoidDuplicateBox.setVisibility(View.GONE);
        } else {
            oldPrefixLayout.setVisibility(View.VISIBLE);
            oldPrefixLabel.setText("要移除的前缀（从姓名开头匹配，区分大小写）");
            oldPrefixEdit.setHint("例如：客户-");
            newPrefixLayout.setVisibility(View.GONE);
            avoidDuplicateBox.setVisibility(View.GONE);
        }
        updatePreview.run();
    }

    /*
    设置模式选项的选中样式
     */
    private void styleModeChip(TextView modeView, boolean checked) {
        // A checked chip gets the selected background and white text. An unchecked chip gets the
        // secondary text color.
        modeView.setBackgroundResource(checked ? R.drawable.bg_chip_selected : R.drawable.bg_chip_unselected);
        modeView.setTextColor(ContextCompat.getColor(this, checked ? android.R.color.white : R.color.textColorSecondary));
    }

    private String readSearchText() {
        // Returns an empty string when the box is not bound yet or has no text, so callers can
        // compare it with keyword without null checks.
        if (searchEditText == null || searchEditText.getText() == null) {
            return "";
        }
        return searchEditText.getText().toString().trim();
    }

    /*
    从本地通讯录获取联系人信息
     */
    private void loadContacts() {
        // Without read permission, the state view shows the permission prompt and the current
        // lists are left as they are.
        if (!XXPermissions.isGrantedPermission(this, PermissionLists.getReadContactsPermission())) {
            stateView.setPermissionText(PermissionTextHelper.getPermissionText(this,
                    PermissionLists.getReadContactsPermission().getPermissionName()));
            stateView.setViewType(CustomView.ViewType.NO_PERMISSION_VIEW);
            return;
        }
        // This load's token is captured before the worker starts, for the staleness check when its
        // result arrives.
        int currentToken = ++loadToken;
        loading = true;
        // Clears the rows and the selection at once, so stale contacts cannot be selected or
        // applied while loading.
        visibleContacts.clear();
        adapter.clearSelections();
        adapter.notifyDataSetChanged();
        syncSelectAllCheckBox();
        updateApplyButton();
        stateView.setViewType(CustomView.ViewType.LOADING);
        executor.execute(() -> {
            // Fetching and date grouping run on the single worker thread, and both results are
            // posted back to the main thread together.
            List<ContactInfo> loadedContacts = ContactGrouper.fetchContacts(this, false);
            List<ContactGrouper.DateGroup> loadedDateGroups = ContactGrouper.groupByDate(loadedContacts);
            mainHandler.post(() -> {
                // Drops the result if the activity is closing or a newer load has started.
                if (isFinishing() || isDestroyed() || currentToken != loadToken) {
                    return;
                }
                loading = false;
                allContacts.clear();
                allContacts.addAll(loadedContacts);
                dateGroups.clear();
                dateGroups.addAll(loadedDateGroups);
                // If the chosen day no longer has contacts after a reload, for example because all
                // of them were deleted, the date filter resets to all dates before filtering.
                if (!selectedDateKey.isEmpty() && !hasDateKey(selectedDateKey)) {
                    selectedDateKey = "";
                    updateDateFilterView();
                }
                applyFilter();
            });
        });
    }

    /*
    按日期和关键字过滤联系人
     */
    private void applyFilter() {
        // Contacts with no updateTime (zero or below) are excluded whenever a date filter is
        // active. The keyword is lowercased with Locale.ROOT before matching, while the date uses
        // the default locale.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String lowerKeyword = keyword.toLowerCase(Locale.ROOT);
        visibleContacts.clear();
        for (ContactInfo contactInfo : allContacts) {
            if (!selectedDateKey.isEmpty()) {
                long updateTime = contactInfo.getUpdateTime();
                if (updateTime <= 0L || !selectedDateKey.equals(dateFormatter.format(new Date(updateTime)))) {
                    continue;
                }
            }
            if (!lowerKeyword.isEmpty() && !ContactGrouper.matchesKeyword(contactInfo, lowerKeyword)) {
                continue;
            }
            visibleContacts.add(contactInfo);
        }
        // The selection is reset on every filter. While a filter is active and rows remain, every
        // visible row is then selected: a search matching three people selects those three and the
        // button shows three. With no filter, nothing is selected.
        adapter.clearSelections();
        adapter.updateData(keyword);
        // Only the empty case sets the state view; when rows exist the adapter shows them instead
        // of the empty view.
        if (visibleContacts.isEmpty()) {
            stateView.setViewType(CustomView.ViewType.EMPTY_VIEW);
        }
        adapter.selectAll(hasFilter() && !visibleContacts.isEmpty());
        adapter.notifyDataSetChanged();
        syncSelectAllCheckBox();
        updateApplyButton();
    }

    /*
    刷新日期筛选入口的样式和文字
     */
    private void updateDateFilterView() {
        // The chip is filled when a day is chosen and soft when it is not. Text and icon share one
        // content color.
        boolean selected = !selectedDateKey.isEmpty();
        dateFilterLayout.setBackgroundResource(selected
                ? R.drawable.bg_chip_selected : R.drawable.bg_pill_primary_soft);
        int contentColor = ContextCompat.getColor(this, selected ? android.R.color.white : R.color.colorPrimary);
        dateFilterText.setTextColor(contentColor);
        if (dateFilterIcon.getDrawable() != null) {
            // mutate() lets the tint apply to this ImageView's drawable without changing the
            // shared constant state of other users of the same resource.
            DrawableCompat.setTint(dateFilterIcon.getDrawable().mutate(), contentColor);
        }
        // substring(5) drops the "yyyy-" part, so "2024-03-07" is shown as "03-07". The length
        // check keeps substring within range.
        if (selected && selectedDateKey.length() >= 10) {
            dateFilterText.setText(selectedDateKey.substring(5) + " ▾");
        } else {
            dateFilterText.setText("按日期 ▾");
        }
    }

    /*
    日期筛选条件
     */
    private void showDateFilterDialog() {
        if (!XXPermissions.isGrantedPermission(this, PermissionLists.getReadContactsPermission())) {
            requestPermission(PermissionLists.getReadContactsPermission());
            return;
        }
        if (dateGroups.isEmpty()) {
            ToastUtils.showShort("通讯录暂无按日期记录的联系人");
            return;
        }
        // Label 0 stands for all dates, and label i + 1 for dateGroups[i]. checkedIndex stays 0
        // when no day is chosen or the chosen day is not in the list.
        String[] labels = new String[dateGroups.size() + 1];
        labels[0] = "全部日期（共 " + allContacts.size() + " 人）";
        int checkedIndex = 0;
        for (int i = 0; i < dateGroups.size(); i++) {
            ContactGrouper.DateGroup dateGroup = dateGroups.get(i);
            // Groups that contain imported contacts show both the existing and imported counts.
            // Other groups show only the existing count.
            if (dateGroup.importedCount > 0) {
                labels[i + 1] = dateGroup.label + "  ·  现存 " + dateGroup.existingCount
                        + " 人（导入 " + dateGroup.importedCount + " 人）";
            } else {
                labels[i + 1] = dateGroup.label + "  ·  " + dateGroup.existingCount + " 人";
            }
            if (dateGroup.dayKey.equals(selectedDateKey)) {
                checkedIndex = i + 1;
            }
        }
        new AlertDialog.Builder(this)
                .setTitle("按日期筛选（仅显示现存联系人）")
                .setSingleChoiceItems(labels, checkedIndex, (dialog, which) -> {
                    // Choosing row 0 clears the date filter. Any other row maps back to
                    // dateGroups[which - 1]. The dialog closes after a single pick.
                    selectedDateKey = which == 0 ? "" : dateGroups.get(which - 1).dayKey;
                    updateDateFilterView();
                    applyFilter();
                    dialog.dismiss();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /*
    检查写入权限后打开前缀修改弹窗
     */
    private void checkWriteAndEdit() {
        // Without write permission, it requests it and stops. The permission callback calls this
        // method again once the permission is granted.
        if (!XXPermissions.isGrantedPermission(this, PermissionLists.getWriteContactsPermission())) {
            requestPermission(PermissionLists.getWriteContactsPermission());
            return;
        }
        List<ContactInfo> selected = adapter.getSelectedItems();
        if (selected.isEmpty()) {
            ToastUtils.showLong("请至少选择一位联系人");
            return;
        }
        showPrefixDialog(selected);
    }

    /*
    设置全选框的状态
     */
    private void syncSelectAllCheckBox() {
        updatingSelectAll = true;
        // The box is checked only when the list is non-empty and the selected count equals the
        // visible count. An empty list always leaves it unchecked.
        selectAllCheckBox.setChecked(!visibleContacts.isEmpty()
                && adapter.getSelectedItemCount() == visibleContacts.size());
        updatingSelectAll = false;
    }

    /*
    刷新修改按钮的文字和状态
     */
    private void updateApplyButton() {
        // While loading, the button is disabled with a reading label. Otherwise it shows the
        // selected count and is enabled only for a count above zero.
        if (loading) {
            applyButton.setEnabled(false);
            applyButton.setText("正在读取...");
            return;
        }
        int count = adapter.getSelectedItemCount();
        applyButton.setText("修改姓名前缀（" + count + "人）");
        applyButton.setEnabled(count > 0);
    }

    /*
    主弹窗展示前缀工具和修改前缀，联系人数量
     */
    private void showPrefixDialog(List<ContactInfo> targets) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_batch_prefix, null);
        // A one-element array so the chip listeners and the preview lambda can share and change
        // the mode.
        ContactPrefixTransformer.Mode[] currentMode = {ContactPrefixTransformer.Mode.ADD};
        TextView modeAdd = view.findViewById(R.id.tv_mode_add);
        TextView modeReplace = view.findViewById(R.id.tv_mode_replace);
        TextView modeRemove = view.findViewById(R.id.tv_mode_remove);
        LinearLayout oldPrefixLayout = view.findViewById(R.id.ll_old_prefix);
        TextView oldPrefixLabel = view.findViewById(R.id.tv_old_prefix_label);
        EditText oldPrefixEdit = view.findViewById(R.id.et_old_prefix);
        LinearLayout newPrefixLayout = view.findViewById(R.id.ll_new_prefix);
        TextView newPrefixLabel = view.findViewById(R.id.tv_new_prefix_label);
        EditText newPrefixEdit = view.findViewById(R.id.et_new_prefix);
        CheckBox avoidDuplicateBox = view.findViewById(R.id.cb_avoid_duplicate);
        TextView previewSummary = view.findViewById(R.id.tv_preview_summary);
        TextView previewSample = view.findViewById(R.id.tv_preview_sample);

        // An active search keyword is prefilled as the old prefix and switches the dialog to
        // replace mode. With "VIP" applied, the dialog opens ready to replace "VIP".
        if (!keyword.isEmpty()) {
            oldPrefixEdit.setText(keyword);
            oldPrefixEdit.setSelection(keyword.length());
            currentMode[0] = ContactPrefixTransformer.Mode.REPLACE;
        }

        // The positive button is created with a null listener and gets its own listener after
        // show(), so a tap does not always dismiss the dialog.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("批量修改姓名前缀（已选 " + targets.size() + " 人）")
                .setView(view)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定修改", null)
                .create();

        // Rebuilds the preview from the current fields on every edit, mode switch or checkbox
        // change. The button can be null before the dialog is shown, hence the null check.
        Runnable updatePreview = () -> {
            String oldPrefix = oldPrefixEdit.getText() == null ? "" : oldPrefixEdit.getText().toString();
            String newPrefix = newPrefixEdit.getText() == null ? "" : newPrefixEdit.getText().toString();
            boolean avoidDuplicate = avoidDuplicateBox.isChecked();
            ContactPrefixTransformer.PrefixPreview preview = ContactPrefixTransformer.buildPreview(
                    targets, currentMode[0], oldPrefix, newPrefix, avoidDuplicate);
            // The commit button is enabled only when at least one selected contact would change;
            // otherwise it is dimmed to 0.45 alpha.
            boolean canApply = preview.matchedCount > 0;
            View applyView = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (applyView != null) {
                applyView.setEnabled(canApply);
                applyView.setClickable(canApply);
                applyView.setAlpha(canApply ? 1f : 0.45f);
            }
            if (canApply) {
                previewSummary.setText("将更新 " + preview.matchedCount + " 位联系人"
                        + (preview.skippedCount > 0 ? "（" + preview.skippedCount + " 位跳过）" : ""));
                previewSample.setText("示例：" + preview.sampleBefore + "  →  " + preview.sampleAfter);
                previewSample.setVisibility(View.VISIBLE);
            } else if (currentMode[0] == ContactPrefixTransformer.Mode.ADD) {
                previewSummary.setText(newPrefix.isEmpty()
                        ? "请输入要添加的前缀，输入后可实时查看效果"
                        : "所选联系人均已包含该前缀，无需重复添加");
                previewSample.setVisibility(View.GONE);
            } else if (currentMode[0] == ContactPrefixTransformer.Mode.REPLACE) {
                // Replace and remove mode explain an empty match in three ways: no old prefix was
                // typed, a prefix differing only by case was found, or no name starts with it
                // exactly.
                if (oldPrefix.isEmpty()) {
                    previewSummary.setText("请输入需要替换的原前缀（区分大小写）");
                } else if (hasCaseOnlyPrefixMatch(targets, oldPrefix)) {
                    previewSummary.setText("所选联系人中暂无以「" + oldPrefix + "」开头的姓名（注意区分大小写，已检测到大小写不同的前缀）");
                } else {
                    previewSummary.setText("所选联系人中暂无以「" + oldPrefix + "」开头的姓名（区分大小写），或替换后无变化");
                }
                previewSample.setVisibility(View.GONE);
            } else {
                if (oldPrefix.isEmpty()) {
                    previewSummary.setText("请输入需要移除的前缀（区分大小写）");
                } else if (hasCaseOnlyPrefixMatch(targets, oldPrefix)) {
                    previewSummary.setText("所选联系人中暂无以「" + oldPrefix + "」开头的姓名（注意区分大小写，已检测到大小写不同的前缀）");
                } else {
                    previewSummary.setText("所选联系人中暂无以「" + oldPrefix + "」开头的姓名（区分大小写），或移除后姓名为空");
                }
                previewSample.setVisibility(View.GONE);
            }
        };
        // Bundles the many dialog views into one runnable, so each chip click only sets the mode
        // and runs this.
        Runnable updateModeViews = () -> updateModeViews(this, currentMode, modeAdd, modeReplace, modeRemove, oldPrefixLayout,
                newPrefixLayout, newPrefixLabel, newPrefixEdit, avoidDuplicateBox, oldPrefixLabel, oldPrefixEdit, updatePreview);

        modeAdd.setOnClickListener(v -> {
            currentMode[0] = ContactPrefixTransformer.Mode.ADD;
            updateModeViews.run();
        });
        modeReplace.setOnClickListener(v -> {
            currentMode[0] = ContactPrefixTransformer.Mode.REPLACE;
            updateModeViews.run();
        });
        modeRemove.setOnClickListener(v -> {
            currentMode[0] = ContactPrefixTransformer.Mode.REMOVE;
            updateModeViews.run();
        });
        TextWatcher previewWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updatePreview.run();
            }
        };
        // One watcher serves both prefix fields, so any edit refreshes the preview.
        oldPrefixEdit.addTextChangedListener(previewWatcher);
        newPrefixEdit.addTextChangedListener(previewWatcher);
        avoidDuplicateBox.setOnCheckedChangeListener((buttonView, isChecked) -> updatePreview.run());

        // AlertDialog buttons exist only after show(), so the listener is attached below and the
        // first mode refresh waits until here.
        dialog.show();
        View applyView = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (applyView != null) {
            // Builds the preview again from the current fields before committing. If nothing
            // matches, the dialog stays open.
            applyView.setOnClickListener(v -> {
                String oldPrefix = oldPrefixEdit.getText() == null ? "" : oldPrefixEdit.getText().toString();
                String newPrefix = newPrefixEdit.getText() == null ? "" : newPrefixEdit.getText().toString();
                boolean avoidDuplicate = avoidDuplicateBox.isChecked();
                ContactPrefixTransformer.PrefixPreview preview = ContactPrefixTransformer.buildPreview(
                        targets, currentMode[0], oldPrefix, newPrefix, avoidDuplicate);
                if (preview.matchedCount <= 0) {
                    return;
                }
                dialog.dismiss();
                // Starts the batch change with the same inputs the preview used. Its callback
                // reloads contacts whatever the success, fail and skipped counts are.
                new PrefixBatchTask(this, targets, currentMode[0],
                        oldPrefix, newPrefix, avoidDuplicate, (success, fail, skipped) -> loadContacts());
            });
        }
        // Styles the chips for the starting mode and computes the first preview now that the
        // commit button exists.
        updateModeViews.run();
    }

}
